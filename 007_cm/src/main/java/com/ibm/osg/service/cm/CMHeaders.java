package com.ibm.osg.service.cm;

import java.lang.reflect.Array;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The properties of a configuration: String keys found whatever their case, each kept in the case
 * it was put with.
 */
public class CMHeaders extends Dictionary implements Cloneable {
	private final Hashtable values; /* key as put -> value */
	private final Hashtable keys; /* lower case key -> key as put */

	public CMHeaders(int initialCapacity) {
		values = new Hashtable(initialCapacity);
		keys = new Hashtable(initialCapacity);
	}

	/**
	 * Copies a dictionary; a key that is no String, or two keys differing only in case, throw
	 * IllegalArgumentException.
	 */
	public CMHeaders(Dictionary props) {
		this(props.size() + 2);
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// A copy refuses keys that differ only in case, while put would replace them;
			// non-String keys fail in put.
			if (key instanceof String && keys.containsKey(((String) key).toLowerCase())) {
				throw new IllegalArgumentException(Text.format(Text.HEADER_DUPLICATE_KEY_EXCEPTION, new Object[] {key}));
			}
			put(key, props.get(key));
		}
	}

	public Object get(Object key) {
		// A non-String key throws IllegalArgumentException rather than returning null. E.g. after
		// put("Port", v), get("PORT") returns v.
		Object real = keys.get(lower(key));
		return real == null ? null : values.get(real);
	}

	/**
	 * A key present in another case is replaced, key and value.
	 */
	public Object put(Object key, Object value) {
		// Removing first drops an old key in another case, so only one spelling stays. A null
		// value throws after that entry is already gone.
		Object old = remove(key);
		if (value == null) {
			throw new NullPointerException();
		}
		keys.put(lower(key), key);
		values.put(key, value);
		return old;
	}

	public Object remove(Object key) {
		Object real = keys.remove(lower(key));
		return real == null ? null : values.remove(real);
	}

	public int size() {
		return values.size();
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public Enumeration keys() {
		// Keys come back in the case they were put with.
		return values.keys();
	}

	public Enumeration elements() {
		return values.elements();
	}

	/**
	 * Arrays and Vectors are copied, so the copy can be changed without touching this one.
	 */
	public Object clone() {
		CMHeaders copy = new CMHeaders(values.size() + 2);
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = values.get(key);
			if (value instanceof Vector) {
				// A Vector clone is shallow: its elements stay shared.
				value = ((Vector) value).clone();
			} else if (value.getClass().isArray()) {
				int n = Array.getLength(value);
				Object array = Array.newInstance(value.getClass().getComponentType(), n);
				// Only one level is copied; arrays nested inside stay shared.
				System.arraycopy(value, 0, array, 0, n);
				value = array;
			}
			copy.put(key, value);
		}
		return copy;
	}

	/**
	 * Returns the entries of other that are new or hold another value than here.
	 */
	public CMHeaders diff(CMHeaders other) {
		CMHeaders delta = new CMHeaders(other.size() + 1);
		// Only keys of other are checked, so entries removed in other never show in the delta.
		for (Enumeration e = other.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (!same(get(key), other.get(key))) {
				delta.put(key, other.get(key));
			}
		}
		return delta;
	}

	private static boolean same(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		// Arrays are compared element by element, since their equals is identity.
		if (a.getClass().isArray() && b.getClass().isArray()) {
			int n = Array.getLength(a);
			if (n != Array.getLength(b)) {
				return false;
			}
			for (int i = 0; i < n; i++) {
				if (!same(Array.get(a, i), Array.get(b, i))) {
					return false;
				}
			}
			return true;
		}
		return a.equals(b);
	}

	private static String lower(Object key) {
		if (!(key instanceof String)) {
			throw new IllegalArgumentException(Text.format(Text.HEADER_ILLEGAL_ARGUMENT_EXCEPTION, new Object[] {key}));
		}
		return ((String) key).toLowerCase();
	}

	public String toString() {
		return values.toString();
	}
}
