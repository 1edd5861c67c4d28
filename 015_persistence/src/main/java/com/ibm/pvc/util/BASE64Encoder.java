package com.ibm.pvc.util;

/**
 * BASE64 encoding (RFC 2045 alphabet, no line breaks).
 */
public class BASE64Encoder {

	private BASE64Encoder() {
	}

	public static byte[] encode(byte[] data) {
		// Returns ASCII bytes, not a String; every 3 input bytes become 4.
		return java.util.Base64.getEncoder().encode(data);
	}
}
