/*
 * Holds a DSA public key as four byte arrays: public value, prime, subprime and base. The
 * constructor copies each input, and each getter returns a new copy, so the stored arrays are
 * never shared with callers. As a Key, its algorithm and format strings come from the private
 * decrypt helper, and its encoded form is null.
 */
package com.ibm.crypto.microedition.spec;

import com.ibm.crypto.microedition.Key;

/**
 * A DSA Public Key.
 * @see        DSAPrivateKeySpec
 */
public class DSAPublicKeySpec  implements Key, KeySpec {

    private byte[] p, q, g, y;

    public DSAPublicKeySpec(byte[] publicValue, byte[] prime, byte[] subprime,
			    byte[] basegen) {
	// Each array is sized from its input before copying, so a null input throws a
	// NullPointerException here at .length.
	y = new byte[publicValue.length];
	p = new byte[prime.length];
	q = new byte[subprime.length];
	g = new byte[basegen.length];
	ArrayUtil.copyBytes(publicValue, 0, publicValue.length, y, 0);
	ArrayUtil.copyBytes(prime, 0, prime.length, p, 0);
	ArrayUtil.copyBytes(subprime, 0, subprime.length, q, 0);
	ArrayUtil.copyBytes(basegen, 0, basegen.length, g, 0);
    }
    /**
     * Return the public value.
     */
    public byte[] getY() {
	byte[] result = new byte[y.length];
	ArrayUtil.copyBytes(y, 0, y.length, result, 0);
	return result;
    }
    /**
     * Return the prime.
     */
    public byte[] getP() {
	byte[] result = new byte[p.length];
	ArrayUtil.copyBytes(p, 0, p.length, result, 0);
	return result;
    }
    /**
     * Return the sub-prime.
     */
    public byte[] getQ() {
	byte[] result = new byte[q.length];
	ArrayUtil.copyBytes(q, 0, q.length, result, 0);
	return result;
    }
    /**
     * Return the base.
     */
    public byte[] getG() {
	byte[] result = new byte[g.length];
	ArrayUtil.copyBytes(g, 0, g.length, result, 0);
	return result;
    }
    public String getAlgorithm() { return decrypt(""); }
    public String getFormat()    { return decrypt(""); }
    public byte[] getEncoded()  { return null; }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decrypt(String encoded) {
	char[] toCharArray = encoded.toCharArray();
	int length = toCharArray.length;
	int index = 0;
	// the first character is decoded before the length is checked
	do {
	    char c = toCharArray[index];
	    int c2;
	    // Picks one of five XOR values by position, repeating every five chars; index 7 gives 7 %
	    // 5 = 2, which selects the third case.
	    switch (index % 5) {
	    case 0:
		c2 = 10;
		break;
	    case 1:
		c2 = 4;
		break;
	    case 2:
		c2 = 29;
		break;
	    case 3:
		c2 = 124;
		break;
	    default:
		c2 = 47;
		break;
	    }
	    // The chosen value is XORed into the char in place. Applying the same values at the same
	    // positions a second time restores the input.
	    toCharArray[index] = (char) (c ^ c2);
	    index++;
	} while (index < length);
	return new String(toCharArray);
    }
}
