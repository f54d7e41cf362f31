package com.welteren.gcd10000.utils.register;

/**
 * Derives a key of type K from a value of type V; implementers decide how.
 */
public  interface KeySort<K,V> {
	 public K getKey(V value);
}
