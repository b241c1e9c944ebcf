package com.garbenor.app.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Evicts keys in put order, oldest first, so the map never holds more than nMaxSize keys.
 */
public class FixedSizeHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
	
	private final int mSizeMax;
	
	private List<K>	mListKey;
	
	public FixedSizeHashMap(int nMaxSize) {
		super(nMaxSize);
		mSizeMax = nMaxSize;
		mListKey = new LinkedList<K>();
	}

	@Override
	public V put(K key, V value) {
		// a key put again moves to the newest place instead of being listed twice
		this.mListKey.remove(key);
		this.mListKey.add(key);
		// For example, with nMaxSize 2, putting a, b and then c removes a and leaves b and c.
		if( this.mListKey.size() > this.mSizeMax ) {
			// over the limit: remove the oldest added key
			K keyRemove = this.mListKey.get(0);
			this.mListKey.remove(0);
			super.remove(keyRemove);
		}
		return super.put(key, value);
	}
	
	@Override
	public V remove(Object key) {
		this.mListKey.remove(key);
		return super.remove(key);
	}
}
