/*
 * Wraps a Gc so that opacity and transform can be set outright, not only composed onto the current
 * value, by recording each such call in an action list and replaying it when needed. Each save()
 * pushes a copy of the current list ending in a SavedState marker and also saves the real gc. Each
 * restore() pops that list and restores the real gc once. An absolute call drops earlier entries
 * of its type from the top list, then unwinds the real gc's saves and replays what remains.
 * Drawing calls go straight to the wrapped gc.
 */
package com.lanvebex.elorn.ngcwmf;

import com.lanvebex.elorn.ngc.Gc;
import com.lanvebex.elorn.ngc.StrokeAttrs;
import com.lanvebex.elorn.ngc.TextAttrs;
import com.lanvebex.elorn.ngc.impl.GcBaseImpl;

import java.util.ArrayList;

public class AbsoluteGc extends GcBaseImpl implements Gc {

	/**
	 * Support operations on drawing context queue states
	 *
	 */
	
	enum ActionType {
		/**
		 * An absolute call discards recorded entries of its own kind only, so resetTransform keeps
		 * earlier opacity changes and resetOpacity keeps earlier transforms.
		 */
		TRANSFORM,
		OPACITY
	}

	interface GcAction {
		void apply(Gc gc);
	}

	/**
	 * SavedState keeps these defaults, so it never matches a type in handle(); resetGcState turns
	 * it into gc.save() instead of calling apply.
	 */
	static abstract class State {
		boolean hasActionType(ActionType type) {
			return false;
		}
		
		void apply(Gc gc) {
		}
	}
	
	/**
	 * restore() rebuilds from the parent list whenever the popped level holds one of these, since
	 * the absolute call may have dropped entries recorded below that level's marker.
	 */
	static class AbsoluteState extends State {
		final ActionType type;
		final GcAction action;

		public AbsoluteState(ActionType type, GcAction action) {
			this.type = type;
			this.action = action;
		}

		boolean hasActionType(ActionType type) {
			return this.type == type;
		}

		void apply(Gc gc) {
			action.apply(gc);
		}

		@Override
		public String toString() {
			return "Absolute " + type.name();
		}
	}

	static class RelativeState extends State {
		final ActionType type;
		final GcAction action;

		public RelativeState(ActionType type, GcAction action) {
			this.type = type;
			this.action = action;
		}

		boolean hasActionType(ActionType type) {
			return this.type == type;
		}

		void apply(Gc gc) {
			action.apply(gc);
		}

		@Override
		public String toString() {
			return "Relative " + type.name();
		}
	}

	static class SavedState extends State {
		@Override
		public String toString() {
			return "Saved";
		}
	}

	/**
	 * Real Gc queue state (may be different (more) from that of this wrapper)
	 */
	final Gc gc;

	/**
	 * Context operation queues layed out as stacks (subarrays) split
	 * by save() calls
	 */
	final ArrayList<ArrayList<State>> states;

	/**
	 * dept counter for save/restore stack
	 */
	int externalDepth;
	// target ctx save()-ed depth value
	int depth;

	/**
	 * reset Gc of children and restore nested state, also when has been
	 * applied non relative operations
	 */
	protected void resetGcState() {
		// Undoes every save this wrapper made on the real gc, then opens one extra save as a base
		// and replays the top list. Example: top list [Saved, translate, Saved, scale] with depth
		// 2 gives two restores, then save, save, translate, save, scale, leaving depth 3.
		final ArrayList<State> list = Utils.peek(states);
		while (this.depth > 0 ) {
			gc.restore();
			--depth;
		}
		// With no save() open nothing is replayed and all of this wrapper's saves on the gc stay
		// undone.
		if (externalDepth > 0) {
			gc.save();
			depth = 1;
			for (final State s : list) {
				if (s instanceof SavedState) {
					gc.save();
					++this.depth;
				} else {
					s.apply(gc);
				}
			}
		}
	}
	
	/**
	 * The single empty list is the base level, so peek and replace find a list before any save().
	 */
	public AbsoluteGc(final Gc gc) {
		this.gc = gc;
		this.states = new ArrayList<>();
		this.states.add(new ArrayList<>());
		this.externalDepth = 0;
		this.depth = 0;
	}
	
	@Override
	public void save() {
		// The copy lets changes at this level leave the parent list untouched, so restore()
		// returns to it just by popping.
		++this.externalDepth;
		final ArrayList<State> list = new ArrayList<>(Utils.peek(states));
		list.add(new SavedState());
		states.add(list);
		gc.save();
		++this.depth;
	}

	@Override
	public void restore() {
		// Walks back to this level's own SavedState, which is the last marker because handle()
		// never removes markers; the single gc.restore() matches the gc.save() made by save().
		boolean absoluteFound = false;
		final ArrayList<State> list = Utils.pop(states);
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i) instanceof AbsoluteState) {
				absoluteFound = true;
			} else if (list.get(i) instanceof SavedState) {
				this.gc.restore();
				--this.depth;
				break;
			}
		--this.externalDepth;
		if (absoluteFound) {
			resetGcState();
		}
	}

	/**
	 * apply state transitions it being relative or absolute
	 *
	 * @param type action operation type discriminant
	 * @param absolute set absolute transform intead of wrap existing one
	 * @param func operation to perform
	 */
	protected void handle(final ActionType type, final boolean absolute, final GcAction func) {
		// Absolute calls rewrite the top list through a copy and replace(), while relative calls
		// append to it in place; either way the new entry ends the top list.
		if (absolute) {
			// Finds the actions of the same type in the top list. SavedState never matches, so the
			// search crosses save levels.
			boolean typeFound = false;
			ArrayList<State> list = new ArrayList<>(Utils.peek(states));
			for (int i = list.size() - 1; i >= 0; i--)
				if (list.get(i).hasActionType(type)) {
					typeFound = true;
					// Drops only the actions of that type; SavedState markers and actions of the
					// other type stay. Example: [Saved, translate, Saved, opacity, scale] followed
					// by resetTransform becomes [Saved, Saved, opacity, resetTransform].
					list.remove(i);
				}
			list.add(new AbsoluteState(type, func));
			Utils.replace(states, list);
			// With no entry of that type recorded, the type still holds its value from before any
			// recorded call, so applying the action directly matches a full replay and skips the
			// unwind.
			if (typeFound) {
				resetGcState();
			} else {
				func.apply(gc);
			}
		} else {
			Utils.peek(states).add(new RelativeState(type, func));
			func.apply(gc);
		}
	}
	
	public void resetOpacity(final float opacity) {
		handle(ActionType.OPACITY, true, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.opacity(opacity);
			}
		});
	}
	
	@Override
	public void opacity(final float opacity) {
		handle(ActionType.OPACITY, false, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.opacity(opacity);
			}
		});
	}

	/**
	 * Replaces the recorded transform chain with this one matrix: earlier transform, translate,
	 * scale and rotate entries in the top list are dropped.
	 */
	public void resetTransform(final float m11, final float m12, final float m21, final float m22, final float tx, final float ty) {
		handle(ActionType.TRANSFORM, true, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.transform(m11, m12, m21, m22, tx, ty);
			}
		});
	}
	
	@Override
	public void transform(final float m11, final float m12, final float m21, final float m22, final float tx, final float ty) {
		handle(ActionType.TRANSFORM, false, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.transform(m11, m12, m21, m22, tx, ty);
			}
		});
	}

	@Override
	public void translate(final float tx, final float ty) {
		handle(ActionType.TRANSFORM, false, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.translate(tx, ty);
			}
		});
	}

	@Override
	public void scale(final float sx, final float sy) {
		handle(ActionType.TRANSFORM, false, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.scale(sx, sy);
			}
		});
	}
	
	@Override
	public void rotate(final double angle) {
		handle(ActionType.TRANSFORM, false, new GcAction() {
			@Override
			public void apply(Gc gc) {
				gc.rotate(angle);
			}
		});
	}
	
	/*
	 *
	 * The rest of the interface is just forwarding calls ot the gc
	 *
	 */
	
	@Override
	public void beginPath() {
		// Path, fill, stroke, text and image calls are never recorded, so a replay never repeats
		// them.
		gc.beginPath();
	}

	@Override
	public void moveTo(final float x, final float y) {
		gc.moveTo(x, y);
	}

	@Override
	public void lineTo(final float x, final float y) {
		gc.lineTo(x, y);
	}

	@Override
	public void arcTo(final float x1, final float y1, final float x2, final float y2, final float r) {
		gc.arcTo(x1, y1, x2, y2, r);
	}

	@Override
	public void arc(final float x, final float y, final float radiusX, final float radiusY, final float startAngle, final float angleDelta) {
		gc.arc(x, y, radiusX, radiusY, startAngle, angleDelta);
	}
	
	@Override
	public void cubicTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
		gc.cubicTo(x1, y1, x2, y2, x3, y3);
	}

	@Override
	public void quadTo(final float x1, final float y1, final float x2, final float y2) {
		gc.quadTo(x1, y1, x2, y2);
	}

	@Override
	public void closePath() {
		gc.closePath();
	}

	@Override
	public void clip() {
		gc.clip();
	}
	
	@Override
	public void fill(final int color, final int fillRule) {
		gc.fill(color, fillRule);
	}
	
	@Override
	public void fillLinearGradient(final int color1, final float x1, final float y1, final int color2, final float x2, final float y2) {
		gc.fillLinearGradient(color1, x1, y1, color2, x2, y2);
	}
	
	@Override
	public void stroke(final int color, final StrokeAttrs sa) {
		gc.stroke(color, sa);
	}
	
	@Override
	public void text(final String text, final float x, final float y, final int color, final int hAlign, final int vAlign, final float angle, final TextAttrs ta) {
		gc.text(text, x, y, color, hAlign, vAlign, angle, ta);
	}
	
	@Override
	public void image(final String b64Url, final float x, final float y, final int hAlign, final int vAlign) {
		gc.image(b64Url, x, y, hAlign, vAlign);
	}
	
	@Override
	public void image(final String ref, final float x, final float y, final int hAlign, final int vAlign, final float width, final float height, final int scaling) {
		gc.image(ref, x, y, hAlign, vAlign, width, height, scaling);
	}
	
	@Override
	public void rect(final float x, final float y, final float width, final float height) {
		gc.rect(x, y, width, height);
	}
	
	@Override
	public void roundedRect(final float x, final float y, final float width, final float height, final float radius) {
		gc.roundedRect(x, y, width, height, radius);
	}

	@Override
	public void text(String str, float x, float y, int color, int hAlign, TextAttrs ta) {
		gc.text(str, x, y, color, hAlign, ta);
	}

	@Override
	public void text(String str, float x, float y, int color, TextAttrs ta) {
		gc.text(str, x, y, color, ta);
	}

}
