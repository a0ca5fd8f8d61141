/*
 * Keeps objects in numbered slots, and each add fills the lowest free slot, which the offset field
 * tracks.
 */
package com.lanvebex.elorn.ngcwmf;

import java.util.Arrays;

public class WmfTable<T> {
	T[] objects;
	int offset = 0;
	boolean isDynamic;
	
	public WmfTable(T[] objects, boolean isDynamic) {
		this.objects = objects;
		this.isDynamic = isDynamic;
	}
	
	int add(T object) {
		int result = offset;
		if (isDynamic) {
			// Only dynamic tables grow, from n to 2n + 1 slots (4 becomes 9); adding to a full
			// fixed table fails on the array store.
			if (offset >= objects.length) {
				objects = java.util.Arrays.copyOf(objects, objects.length*2 + 1);
			}
		}
		objects[offset] = object;
		offset++;
		while ( (offset < objects.length) && objects[offset] != null )
			offset++;
		return result;
	}
	
    T get(int index) {
		if (index < 0 || index >= objects.length)
			return null;
		return objects[index];
	}
	
	public void delete(int index) {
		if (index < 0 || index >= objects.length)
			return;
		objects[index] = null;
		this.offset = Math.min(this.offset, index);
	}
}
