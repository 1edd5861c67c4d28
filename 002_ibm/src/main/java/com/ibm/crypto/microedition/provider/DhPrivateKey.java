package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.PrivateKey;

final class DhPrivateKey implements PrivateKey {
	/**
	 * The private value.
	 */
	private BigInteger x;
	/**
	 * The parameters for a DH private key.
	 */
	private DhParameters params;

	private byte[] encodedKey;

	public DhPrivateKey(byte[] keydata, BigInteger x, DhParameters params)
			throws InvalidKeyException {
		this(x, params);
		encodedKey = keydata;
	}

	/**
	 * Constructor that takes the DH private value x and the DH params
	 */
	public DhPrivateKey(BigInteger x, DhParameters params)
			throws InvalidKeyException {
		this.x = x;
		this.params = params;
	}
	
	public DhParameters getParams(){
		return params;
	}

	public BigInteger getX() {
		return this.x;
	}

	/**
	 * Return printable string for this key
	 */
	public String toString() {
		StringBuffer keyVal = new StringBuffer(unscramble(""));
		keyVal.append(this.getX().toString()).append("\n");				   //$NON-NLS-1$
		return keyVal.toString();
	}

	public String getAlgorithm() {
		return unscramble("");
	}

	public byte[] getEncoded() {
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
			case 0: mask = 64; break;
			case 1: mask = 16; break;
			case 2: mask = 50; break;
			case 3: mask = 1; break;
			default: mask = 115; break;
			}
			chars[pos] = (char) (chars[pos] ^ mask);
			pos++;
		} while (pos < chars.length);
		return new String(chars);
	}
}
