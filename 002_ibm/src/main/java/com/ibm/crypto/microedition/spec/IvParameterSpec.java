package com.ibm.crypto.microedition.spec;

/**
 *
 * This class
 * specifies an IV (initialization vector) to be used with a
 * block encryption cipher. That is, the IV bytes are used to initialize
 * the feedback mechanism in the cipher.
 *
 */
public class IvParameterSpec implements AlgorithmParameterSpec
{
  private byte[] iv;


  /**
   * Create a new IV
   *
   * @param iv the buffer with the IV. The contents of the
   * buffer are copied to protect against subsequent modification.
   */
  public IvParameterSpec(byte[] iv)
  {
    this(iv, 0, iv.length);
  }

  /**
   * Create an IV from a portion of a byte array.
   *
   * @param iv the array with the IV. The contents of
   * the array are copied to protect against subsequent
   * modification.
   * @param offset the offset in <code>iv</code> where the
   * IV starts
   * @param len the number of IV bytes
   */
  public IvParameterSpec(byte[] iv, int offset, int len)
  {
    if (iv == null)
      throw new IllegalArgumentException(decrypt(""));

    if (iv.length - offset < len)
      throw new IllegalArgumentException(decrypt(""));

    this.iv = new byte[len];
    System.arraycopy(iv, offset, this.iv, 0, len);
  }


  /**
   * Return the IV
   */
  public byte[] getIV()
  {
    byte[] r = new byte[iv.length]; // copy to preserve immutability
    for (int i = 0; i < iv.length; i++)
      r[i] = iv[i];
    return r;
  }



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
        c2 = 124;
        break;
      case 1: 
        c2 = 33;
        break;
      case 2: 
        c2 = 91;
        break;
      case 3: 
        c2 = 113;
        break;
      default: 
        c2 = 57;
        break;
      }
      toCharArray[index] = ((char)(c ^ c2));
      index++;
    } while (index < length);
    return new String(toCharArray);
  }
}
