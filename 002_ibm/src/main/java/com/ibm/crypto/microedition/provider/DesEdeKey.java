/*
 * Holds a 24-byte triple-DES key and accepts it only if each of its three 8-byte DES parts has odd
 * parity in every byte. The constructor checks length and parity, then copies the first 24 bytes
 * into its own array. isParityAdjusted runs checkParity at offsets 0, 8 and 16 and can also be
 * called on other arrays with an offset.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;

class DesEdeKey implements Key {
	static final long serialVersionUID = -7197786037005065777L;
	public static final int DES_EDE_KEY_LEN = 24;			// Bytes
	public static final int DES_KEY_LEN = 8;		// Bytes
	private byte[] keyBytes;
	private static final byte[] parityMasks = { (byte)0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02 };

    public DesEdeKey(byte[] key) throws InvalidKeyException {
        // Longer arrays are accepted, but only their first 24 bytes are checked and kept.
        if (key == null || key.length < DES_EDE_KEY_LEN)
            throw new InvalidKeyException(unscramble(""));
        keyBytes = new byte[DES_EDE_KEY_LEN];
        if (! isParityAdjusted(key, 0))
          throw new InvalidKeyException(unscramble(""));
        System.arraycopy(key, 0, keyBytes, 0, DES_EDE_KEY_LEN);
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

	/**
	 * Throws, instead of returning false, when fewer than 24 bytes remain after offset.
	 */
	public static boolean isParityAdjusted(byte[] keyBits, int offset) throws InvalidKeyException{
        if (keyBits.length - offset < DES_EDE_KEY_LEN)
           throw new InvalidKeyException(unscramble(""));

       return (checkParity(keyBits, offset) &&
               checkParity(keyBits, offset+DES_KEY_LEN) &&
               checkParity(keyBits, offset+2*DES_KEY_LEN));
	}
    private static boolean checkParity(byte[] keyBits, int offset) throws InvalidKeyException
    {
        if (keyBits == null)
           throw new InvalidKeyException(unscramble(""));

        if (keyBits.length - offset < DES_KEY_LEN)
           throw new InvalidKeyException(unscramble(""));

         // The set bits among the top seven are counted, and bit 0 must make the total odd. 0x01
         // and 0x02 pass, but 0x03 fails because one upper bit plus bit 0 gives an even count. Any
         // failing byte returns false at once.
         for (int i = 0; i < DES_KEY_LEN; i++) {
            int onBits = 0;
            for(int j = 0; j < parityMasks.length; j++) {
               if ((keyBits[i+offset] & parityMasks[j]) ==
                   parityMasks[j])
                  onBits++;
            }
            if ((onBits & 0x01) == 1) {
               if ((keyBits[i+offset] & 0x01) == 1)
                  return false;
            } else
               if ((keyBits[i+offset] & 0x01) != 1)
                  return false;
         }
         return true;
    }

    /** Decodes an obfuscated string literal. */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 5) {
              case 0: mask = 12; break;
              case 1: mask = 21; break;
              case 2: mask = 123; break;
              case 3: mask = 3; break;
              default: mask = 33; break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars);
    }
}
