package com.talsarex.android.majorforms.tracklog;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map that keeps at most maxEntries, dropping the least recently used. */
public class RecordCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private final int maxEntries;

	public RecordCache(int initialCapacity, float loadFactor, int maxEntries) {
		// Access order is on, so get moves an entry to the end and the eldest is the least
		// recently used.
		super(initialCapacity, loadFactor, true);
		this.maxEntries = maxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after every put. With maxEntries 0, each new entry is dropped at once.
		return size() > maxEntries;
	}
}
