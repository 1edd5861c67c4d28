package com.ibm.crypto.microedition.spec;

import com.ibm.crypto.microedition.Key;

/**
 * This class specifies a secret key in a
 * provider-independent fashion.
 *
 * The key material is copied on construction and on access.
 *
 */
public class SecretKeySpec implements Key, KeySpec
{
  private String algorithm;
  private byte[] key;


  /**
   * Create a secret key specification.
   *
   * @param key the key material of the secret key
   * @param algorithm the name of the secret-key
   * algorithm to be associated with the given key material
   */
  public SecretKeySpec(byte[] key, String algorithm)
  {
    this(key, 0, key.length, algorithm);
  }

  /**
   * Create a secret key
   * specification using a portion of the
   * byte array
   *
   * @param key the buffer with the key material.
   * The contents of the array are copied to protect against
   * subsequent modification.
   * @param offset the position in <code>key</code> where the key material starts
   * @param len the number of key bytes
   * @param algorithm the name of the secret-key
   * algorithm to be associated with the given key material
   */
  public SecretKeySpec(byte[] key, int offset, int len, String algorithm)
  {
    this.key = new byte[len];
    ArrayUtil.copyBytes(key, offset, len, this.key, 0);
    this.algorithm = algorithm;
  }


  public String getFormat() { return decrypt(""); }

  public byte[] getEncoded() {
    byte[] r = new byte[key.length];
    ArrayUtil.copyBytes(key, 0, key.length, r, 0);
    return r;
  }

  public String getAlgorithm() { return algorithm; }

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
      switch (index % 5)
      {
      case 0: 
        c2 = 53;
        break;
      case 1: 
        c2 = 1;
        break;
      case 2: 
        c2 = 123;
        break;
      case 3: 
        c2 = 116;
        break;
      default: 
        c2 = 68;
        break;
      }
      toCharArray[index] = ((char)(c ^ c2));
      index++;
    } while (index < length);
    return new String(toCharArray);
  }
}
