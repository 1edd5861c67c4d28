/*
 * Holds a Diffie-Hellman public value y with its domain parameters and, optionally, the encoded
 * form it came from. Only the first constructor records the encoding, so getEncoded returns null
 * for keys built from y and params alone. Accessors return the stored objects directly, while the
 * encoding is copied on each call.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.PublicKey;

final class DhPublicKey implements PublicKey {

	/**
	 * The public value y.
	 */
	private BigInteger y;

	/**
	 * The DH domain parameters.
	 */
	private DhParameters params;

	private byte[] encodedKey;

	/**
	 * Keeps the given array reference as the encoding. Copies are made only when getEncoded is
	 * called.
	 */
	public DhPublicKey(byte[] keydata, BigInteger y, DhParameters params)
			throws InvalidKeyException {
		this(y, params);
		encodedKey = keydata;
	}

	/**
	 * Stores both values without checking them. This body never throws the declared
	 * InvalidKeyException.
	 */
	public DhPublicKey(BigInteger y, DhParameters params) throws InvalidKeyException {
		this.y = y; //set it without any key validation check
		this.params = params;
	}

	public BigInteger getY() {
		return y;
	}

	public DhParameters getParams() {
		return params;
	}

	/**
	 * Return printable string for this key
	 */
	public String toString() {

		// Builds the text from a fixed prefix, then y's own toString and a newline.
		StringBuffer keyVal = new StringBuffer(unscramble(""));
		keyVal.append(y.toString()).append("\n");						   //$NON-NLS-1$

		return keyVal.toString();

	}

	public String getAlgorithm() {
		return unscramble("");
	}

	public byte[] getEncoded() {
		// A key created without encoded data has nothing to return, so the result is null, not an
		// empty array.
		if (encodedKey == null)
			return null;

		byte r[] = new byte[encodedKey.length];

		System.arraycopy(encodedKey, 0, r, 0, r.length);

		return r;
	}

	public String getFormat() {
		return unscramble("");
	}

	/** Decodes an obfuscated string literal. */
	private static String unscramble(String s) {
		char[] chars = s.toCharArray();
		int pos = 0;
		do {
			int mask;
			switch (pos % 5) {
			case 0: mask = 77; break;
			case 1: mask = 26; break;
			case 2: mask = 5; break;
			case 3: mask = 108; break;
			default: mask = 50; break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
			pos++;
		} while (pos < chars.length);
		return new String(chars);
	}

}
