/*
 * Generates random 24-byte keys for DesEdeKey, parity-adjusting each 8-byte part. A 168-bit size
 * fills all three parts independently, while a 112-bit size draws 16 bytes and repeats the first
 * part as the third. The random source is created once in the constructor and reused by every
 * createKey call.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.KeyGeneratorSpi;
import com.ibm.crypto.microedition.SecureRandom;

public final class DESedeKeyGenerator extends KeyGeneratorSpi
{
  private SecureRandom random;
  private int keySize;

  public DESedeKeyGenerator()
  {
    this.keySize = 168;

    this.random = new SecureRandom(); }

  /**
   * Only 112 and 168 are accepted; any other size throws IllegalArgumentException and leaves the
   * previous size in place.
   */
  protected void setKeySize(int size) {
    if ((size != 112) && (size != 168))
      throw new IllegalArgumentException(decode(""));
    this.keySize = size;
  }

  protected Key createKey() {
    DesEdeKey key = null;
    byte[] keyBytes;
    if (this.keySize == 168) {
      keyBytes = new byte[24];
      this.random.nextBytes(keyBytes);
      DesKeyUtil.adjustParity(keyBytes, 0);
      DesKeyUtil.adjustParity(keyBytes, 8);
      DesKeyUtil.adjustParity(keyBytes, 16);
    } else {
      // two-key variant: the first 8 bytes are reused as the third key
      byte[] twoKeyBytes = new byte[16];
      keyBytes = new byte[24];
      this.random.nextBytes(twoKeyBytes);
      DesKeyUtil.adjustParity(twoKeyBytes, 0);
      DesKeyUtil.adjustParity(twoKeyBytes, 8);
      System.arraycopy(twoKeyBytes, 0, keyBytes, 0, twoKeyBytes.length);
      // Copies bytes 0 to 7 into positions 16 to 23, giving the layout part one, part two, part
      // one.
      System.arraycopy(twoKeyBytes, 0, keyBytes, 16, 8);
      ArrayUtil.fillBytes(twoKeyBytes, (byte)0);
    }

    // A failure to construct the key is rethrown unchecked with its message, and keyBytes is
    // zeroed only after the key object has been built.
    try {
      key = new DesEdeKey(keyBytes);
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e.getMessage());
    }
    ArrayUtil.fillBytes(keyBytes, (byte)0);
    return key;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
      case 0:
        key = 99;
        break;
      case 1:
        key = 101;
        break;
      case 2:
        key = 117;
        break;
      case 3:
        key = 85;
        break;
      default:
        key = 123;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String(chars);
  }
}
