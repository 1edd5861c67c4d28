/*
 * Holds a single 8-byte DES key copied out of a larger array at a given offset. The length is
 * checked here and DesUtil.checkKey examines the bytes before the copy. Bytes past the eight are
 * ignored.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;

class DesKey implements Key {
	public static final int DES_KEY_LEN = 8;		// Bytes
	static final long serialVersionUID = 3275551846378258804L;
	private byte[] keyBytes;
    DesKey (byte[] key) throws InvalidKeyException {
        this (key, 0);
    }
    /**
     * At least eight bytes must remain after offset. For example, a 10-byte array allows offsets
     * up to 2.
     */
    DesKey (byte[] key, int offset) throws InvalidKeyException {
        if ((key == null) || (key.length - offset) < DES_KEY_LEN)
            throw new InvalidKeyException(unscramble(""));
        keyBytes = new byte[DES_KEY_LEN];
        DesUtil.checkKey(key, offset);
        System.arraycopy(key, offset, keyBytes, 0, DES_KEY_LEN);
    }
	public byte[] getEncoded() {
		return ArrayUtil.cloneBytes(keyBytes);
	}
	public String getAlgorithm() {
		return unscramble("");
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
              case 0: mask = 3; break;
              case 1: mask = 56; break;
              case 2: mask = 109; break;
              case 3: mask = 50; break;
              default: mask = 72; break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars);
    }
}
