/*
 * Produces 128-bit AES keys from SecureRandom output. The constructor sets the size and creates
 * the random source. setKeySize accepts only 128. createKey fills keySize / 8 random bytes and
 * wraps them in an AesKey.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.KeyGeneratorSpi;
import com.ibm.crypto.microedition.SecureRandom;

/**
 * Generates AES keys.
 * 
 */
final class AesKeyGenerator extends KeyGeneratorSpi
{

  private SecureRandom random = null;

  private int          keySize;

  public AesKeyGenerator()
  {
    super();

    keySize = 128;
    random = new SecureRandom();
  }

  protected void setKeySize(int keysize)
  {
    // Any size other than 128 is refused, so keySize stays 128 for the whole life of the
    // generator.
    if (keysize != 128) throw new IllegalArgumentException(decodeString(""));

    keySize = keysize;
  }

  protected Key createKey()
  {
    // 128 / 8 gives 16 bytes, which passes AesKey's length check of 16 to 32 bytes in multiples of
    // 8.
    byte[] b = new byte[keySize / 8];
    random.nextBytes(b);
    Key key = null;
    try
    {
      key = new AesKey(b);
    }
    catch (InvalidKeyException exc)
    {/* just in case */}

    // If the AesKey constructor threw anyway, key would still be null here and createKey would
    // return null.
    return key;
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

      char ch = 126;
      switch (index % 5)
      {
        case 0: {
          ch = 20;
          break;
        }
        case 1: {
          ch = 66;
          break;
        }
        case 2: {
          ch = 4;
          break;
        }
        case 3: {
          ch = 67;
          break;
        }
      }
      chars[index] = (char) (dChar ^ ch);
      ++index;
      go = true;
    }
  }
}
