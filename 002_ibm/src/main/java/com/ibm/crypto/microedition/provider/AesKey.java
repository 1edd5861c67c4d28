/*
 * Wraps raw AES key material as a Key that accepts only key lengths of 16, 24 or 32 bytes. The
 * public constructor reads the bytes from offset 0. The accessors return the stored bytes, and the
 * algorithm and format strings are built through decodeString.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;

/**
 * AES Key implementation.
 * 
 */
final class AesKey implements Key
{

  private byte[] keyBytes;

  public AesKey(byte[] k) throws InvalidKeyException
  {
    this(k, 0);
  }

  private AesKey(byte[] in, int inOffset) throws InvalidKeyException
  {
    // The bytes from inOffset to the end of the array form the key. The tests below allow 16 to 32
    // bytes in steps of 8: for example, 24 passes because 24 % 8 == 0, while 20 fails.
    int keyLength = in.length - inOffset;
    if (in == null || keyLength < AesConstants.AES_BLOCK_SIZE
        || keyLength > AesConstants.AES_BLOCK_SIZE2
        || keyLength % (AesConstants.AES_BLOCK_SIZE / 2) != 0) throw new InvalidKeyException(decodeString(""));
    // The key keeps a fresh array of its own, so later writes to the caller's array do not change
    // the key.
    keyBytes = new byte[keyLength];
    System.arraycopy(in, inOffset, keyBytes, 0, keyLength);
  }

  public byte[] getEncoded()
  {
    return ArrayUtil.cloneBytes(keyBytes);
  }

  public String getAlgorithm()
  {
    return decodeString("");
  }

  public String getFormat()
  {
    return decodeString("");
  }

  /**
   * Decodes an obfuscated string literal.
   * 
   * @param encoded
   *            the string to be decoded.
   * @return the decoded string.
   */
  private static String decodeString(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length = chars.length;
    int index = 0;
    boolean go = (length > 1);
    while (true)
    {
      if (go)
      {
        if (index >= length)
        {
          return new String(chars, 0, chars.length);
        } else go = false;
      }
      char dChar = chars[index];

      char ch = 84;
      switch (index % 5)
      {
        case 0: {
          ch = 63;
          break;
        }
        case 1: {
          ch = 1;
          break;
        }
        case 2: {
          ch = 93;
          break;
        }
        case 3: {
          ch = 78;
          break;
        }
      }
      chars[index] = (char) (dChar ^ ch);
      ++index;
      go = true;
    }
  }

}
