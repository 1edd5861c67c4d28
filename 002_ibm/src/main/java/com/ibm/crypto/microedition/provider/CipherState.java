/*
 * Checks a key and stores its 24 encoded bytes in the inherited key field. The DES key schedule
 * later reads that field one 8 byte part at a time, so this class makes it run three DES passes
 * per block. Parameter specs are ignored.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;

/**
 * DES engine variant that takes a 24 byte key.
 *
 */
class CipherState extends DesEngine
{

  /**
   * Checks run in order: null key, algorithm name, format, null encoding, then length. The first
   * failure throws and keeps any earlier key.
   */
  void setKey(com.ibm.crypto.microedition.Key key)
  throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException(xorString2(""));
    }
    // Either of two algorithm names is accepted.
    if (!(key.getAlgorithm().equals(xorString2("")) ||
      key.getAlgorithm().equals(xorString2("")))) {
      throw new InvalidKeyException(xorString2(""));
    }
    if (!key.getFormat().equals(xorString2(""))) {
      throw new InvalidKeyException(xorString2(""));
    }
    byte[] b = key.getEncoded();
    if (b == null) {
      throw new InvalidKeyException(xorString2(""));
    }
    // Three 8 byte parts give 96 subkeys, so processBlocks loops three times.
    if (b.length != 24) {
      throw new InvalidKeyException(xorString2(""));
    }
    // The returned array is stored without a copy made here.
    this.key = b;
  }
  
  void setKeyWithParams(com.ibm.crypto.microedition.Key key, AlgorithmParameterSpec param)
  throws InvalidKeyException  
  {
    // The parameter spec is ignored.
    setKey( key );
  }
  
    /**
   * xor string
   *
   *@param str String to be decoded by xor method
   */
  private static String xorString2(String str)
  {
    char[] c = str.toCharArray();
    int len = c.length;
    boolean u = len > 1;
    int i = 0, n = 4;
    char k;
    
    do
    {
      if(!u)
      {
        // Character i is XORed with one of five values chosen by i % 5, so the values repeat every
        // five characters.
        switch(i % 5)
        {
          case 0 :
            n = 112;
          break;
          case 1 :
            n = 65;
          break;
          case 2 :
            n = 18;
          break;
          case 3 :
            n = 51;
          break;
          default :
            n = 15;
          break;
        }
        k = c[i];
        c[i++] = (char)(k ^ n);
        u = len != 0;
      }
      else
      {
        u = false;
      }
    } while(u || i < len);

    return new String(c);
  }
}
