package com.ibm.pvc.util;

/**
 * BASE64 decoding; text that is not BASE64 throws IllegalArgumentException.
 */
public class BASE64Decoder {

	private BASE64Decoder() {
	}

	public static byte[] decode(String data) {
		// Basic decoder: line breaks or any other character outside the alphabet throw.
		return java.util.Base64.getDecoder().decode(data);
	}
}
