// Stand-in for Google Play services' DataBuffer: the items of one answer, closed by its reader.
package com.google.android.gms.common.data;

import java.util.List;

public class DataBuffer<T> {
	private final List<T> items;

	public DataBuffer(List<T> items) {
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public T get(int i) {
		return items.get(i);
	}

	/**
	 * Unlike Play services, items here stay readable after close.
	 */
	public void close() {
		// a list in memory: nothing to release
	}
}
