/*
 * Describes a named event kind linked to an optional supertype, forming a chain that ends where
 * the supertype is null. The dispatcher looks listeners up by name while walking this chain,
 * whereas isAssignable walks it comparing instances.
 */
package com.lanvebex.elorn.event;

import java.io.Serializable;

public class EventType<E extends Event> implements Serializable {
   private static final long serialVersionUID = 5569699365268141855L;

   protected String name;
   
   protected EventType<? extends Event> superType;
   
   public EventType() {
   }

   public EventType(String name, EventType<? extends Event> superType) {
      super();
      this.name = name;
      this.superType = superType;
   }

   public String getName() {
      return name;
   }

   public EventType<? extends Event> getSuperType() {
      return superType;
   }


   /**
    * @param other A EventType
    * @return true if the EventType parameter is this eventType or one of its supertypes.
    */
   public boolean isAssignable(EventType<? extends Event> other) {
      // Compares references, not names, so KeyEvent.KeyDownType.isAssignable(KeyEvent.Type) is
      // true and the reverse is false.
      EventType<? extends Event> currentType = this;
      while (currentType != null) {
         if (currentType == other)
            return true;
         currentType = currentType.getSuperType();
      }
      return false;
   }

   @Override
   public String toString() {
      return "EventType[" + name + "]";
   }
}
