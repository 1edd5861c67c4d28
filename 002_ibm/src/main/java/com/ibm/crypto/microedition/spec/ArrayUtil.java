/*
 * Static helpers for byte and int arrays: element-by-element clone, fill and ranged copy, plus one
 * shared random generator. The key specs in this package use copyBytes to keep private copies of
 * caller arrays.
 */
package com.ibm.crypto.microedition.spec;

import com.ibm.crypto.microedition.SecureRandom;

/**
 * Internal utility class to simplify dealing with byte and integer arrays.
 *
 */
class ArrayUtil {
 
    public static SecureRandom random = new SecureRandom();

    public static byte[] cloneBytes(byte[] a) {
	byte[] r = new byte[a.length];
	for (int i=0;i<a.length; i++) {
	   r[i] = a[i];
	}
	return r;
    }
    public static int[] cloneInts(int [] a) {
	int[] r = new int[a.length];
	for (int i=0;i<a.length; i++) {
	   r[i] = a[i];
	}
	return r;
    }
    public static void fillBytes(byte[] a, byte b) {
	for (int i=0;i<a.length; i++) {
  	   a[i] = b;
	}
    }
    public static void copyBytes(byte[] src, int start_src, int length_src,
			  byte[] dest, int start_dest) {
      int i = length_src;
      // Exactly length_src bytes are copied, starting at each start index; a length of zero or
      // less copies nothing.
      while (--i >= 0) {
  	 dest[start_dest++] = src[start_src++];
      }
    }
}
