/*
 * Keeps items in a list with a top index; get returns null for any out-of-range index, so peek on
 * an empty stack yields null instead of throwing.
 */
package app;

import java.util.ArrayList;

public final class BoundedStack<T> {
	
	public ArrayList<T> items;
	public int top;
	public int capacity = 10;
	
	public BoundedStack(int maxSize) {
		
		clear();
	}
	
	public final void clear() {
		
		items = new ArrayList<T>(this.capacity + 1);
		top = 0;
	}
	
	public final T get(int aIndex) {
		
		if (aIndex < 0 || aIndex >= items.size()) {
			return null;
		} else {
			return items.get(aIndex);
		}
	}
	
	public final T peek() {
		return get(top - 1);
	}
}
