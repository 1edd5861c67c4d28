/*
 * Holds an RSA private key as a modulus and a private exponent. Each is kept as a private byte
 * copy made in the constructor and copied again on every getter call. As a Key, it reports an
 * algorithm and format through the private decrypt helper and returns null as its encoded form.
 * The raw key bytes can therefore only be reached through the two getters.
 */
package com.ibm.crypto.microedition.spec;

import com.ibm.crypto.microedition.Key;

/**
 * A RSA Private Key.
 * @see        RSAPublicKeySpec
 */
public class RSAPrivateKeySpec  implements Key, KeySpec {
    private byte[] modulus;
    private byte[] privateExponent;

    public RSAPrivateKeySpec(byte[] modulus, byte[] privateExponent) {
	this.modulus = new byte[modulus.length];
	ArrayUtil.copyBytes(modulus, 0, modulus.length, this.modulus, 0);
	this.privateExponent = new byte[privateExponent.length];
	ArrayUtil.copyBytes(privateExponent, 0, privateExponent.length,
			this.privateExponent, 0);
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
     * Returns the private exponent.
     *
     * @return the private exponent.
     */
    public byte[] getPrivateExponent() {
	byte[] r = new byte[privateExponent.length];
	ArrayUtil.copyBytes(privateExponent, 0, privateExponent.length,
							r, 0);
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
        // The XOR value cycles through five entries by index mod 5; index 5 wraps back to case 0,
        // the same as index 0.
        switch (index % 5)
        {
        case 0: 
          c2 = 89;
          break;
        case 1: 
          c2 = 65;
          break;
        case 2: 
          c2 = 104;
          break;
        case 3: 
          c2 = 55;
          break;
        default: 
          c2 = 78;
          break;
        }
        // Applying the same XOR with the same position values a second time restores the input
        // char.
        toCharArray[index] = ((char)(c ^ c2));
        index++;
      } while (index < length);
      return new String(toCharArray);
    }
}
