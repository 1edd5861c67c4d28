package com.ibm.pvcws.wss.internal.util;

import java.util.Arrays;

/**
 * A byte array usable as a Hashtable key: equal when the contents are equal.
 */
public class ByteArray {

	private final byte[] _bytes;

	public ByteArray(byte[] bytes) {
		// The array is kept, not copied. Changing it while it is a Hashtable key changes the hash
		// and strands the entry.
		_bytes = bytes;
	}

	public boolean equals(Object o) {
		return (o instanceof ByteArray) && Arrays.equals(_bytes, ((ByteArray) o)._bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(_bytes);
	}
}
