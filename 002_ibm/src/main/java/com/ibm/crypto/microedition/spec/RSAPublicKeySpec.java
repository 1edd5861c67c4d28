/*
 * Holds an RSA public key as a modulus and a public exponent. It stores copies of the
 * constructor's arrays and hands back a new copy from each getter, so callers cannot change the
 * stored key through a shared array. Its Key methods take algorithm and format strings from the
 * private decrypt helper and give null as the encoded form.
 */
package com.ibm.crypto.microedition.spec;

import com.ibm.crypto.microedition.Key;

/**
 * A RSA Public Key.
 * @see       RSAPrivateKeySpec
 */
public class RSAPublicKeySpec implements Key, KeySpec {
    private byte[] modulus;
    private byte[] publicExponent;

    public RSAPublicKeySpec(byte[] modulus, byte[] publicExponent) {
	// Both arrays are allocated before either is copied, so a null in either argument fails before
	// any copy begins.
	this.modulus = new byte[modulus.length];
	this.publicExponent = new byte[publicExponent.length];
	ArrayUtil.copyBytes(modulus, 0, modulus.length, this.modulus, 0);
	ArrayUtil.copyBytes(publicExponent, 0, publicExponent.length, this.publicExponent, 0);
    }
    /**
     * Returns the modulus.
     *
     * @return the modulus.
     */
    public byte[] getModulus() {
	byte[] r = new byte[modulus.length];
	ArrayUtil.copyBytes(modulus, 0, modulus.length, r, 0);
	return r;
    }
    /**
     * Returns the public exponent.
     *
     * @return the public exponent.
     */
    public byte[] getPublicExponent() {
	byte[] r = new byte[publicExponent.length];
	ArrayUtil.copyBytes(publicExponent, 0, publicExponent.length, r, 0);
	return r;
    }
    public String getAlgorithm() { return decrypt(""); }
    public String getFormat()    { return decrypt(""); }
    public byte[] getEncoded()  { return null; }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decrypt(String encoded)
    {
      char[] toCharArray = encoded.toCharArray();
      int length = toCharArray.length;
      int index = 0;
      // the first character is decoded before the length is checked
      do
      {
        char c = toCharArray[index];
        int c2;
        // The cycle length is five, so index 12 uses 12 % 5 = 2, the same case as indexes 2 and 7.
        switch (index % 5)
        {
        case 0: 
          c2 = 105;
          break;
        case 1: 
          c2 = 14;
          break;
        case 2: 
          c2 = 57;
          break;
        case 3: 
          c2 = 26;
          break;
        default: 
          c2 = 13;
          break;
        }
        toCharArray[index] = ((char)(c ^ c2));
        index++;
      } while (index < length);
      return new String(toCharArray);
    }
}
