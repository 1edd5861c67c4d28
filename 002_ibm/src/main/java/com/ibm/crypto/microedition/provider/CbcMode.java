package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.IllegalBlockSizeException;
import com.ibm.crypto.microedition.InvalidAlgorithmParameterException;
import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;
import com.ibm.crypto.microedition.spec.IvParameterSpec;

/**
 * Introduces Cipher Block Chaining (CBC) mode to block cipher.
 * 
 */

/**
 * <P>
 * Cipher Block Chaining (CBC) mode for cipher blocks is defined as follows:
 * 
 * <PRE>
 * Encryption: C 1 = E(P 1 ^ IV)
 *             C i = E(P i ^ C i-1)
 * Decryption: P 1 = E -1(C 1) ^ IV
 *             P i = E -1(C i) ^ C i-1
 * </PRE>
 * 
 * <P>
 * where E and E -1 represents the underlying block cipher's encryption and
 * decryption operations, ^ represents a bitwise exclusive-or operation. C i is
 * the ith resulting ciphertext block and IV is an Initialization Vector.
 * 
 */
class CbcMode implements BlockCipher
{

  private static String modeName = decodeString("");

  // The Algorithm used in CBC mode.
  private CipherEngine      blockCipher;

  // Size of the cipher block.
  private int               blockSize;

  // Individual fields for CBC
  private byte[]            iv;

  private byte[]            chainBlock;

  // The constructor.
  public CbcMode(CipherEngine c)
  {
    blockCipher = c;
    blockSize = blockCipher.getBlockSize();
  }

  // Interfaces
  public void init(Key key) throws InvalidKeyException
  {

    // Set a random IV if none is provided.
    iv = new byte[blockSize];
    ArrayUtil.random.nextBytes(iv);
    chainBlock = ArrayUtil.cloneBytes(iv);

    blockCipher.init(key);
  }

  public void init(Key key, AlgorithmParameterSpec param)
      throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Do we have an IV here?
    if (!(param instanceof IvParameterSpec)) throw new InvalidAlgorithmParameterException(
        decodeString("") + param);
    IvParameterSpec ivSpec = (IvParameterSpec) param;

    // Is the IV length the same as the cipher's block size?
    if (ivSpec.getIV().length != blockSize) throw new InvalidAlgorithmParameterException(
        decodeString("")
            + blockSize + decodeString(""));

    iv = ArrayUtil.cloneBytes(ivSpec.getIV());
    chainBlock = ArrayUtil.cloneBytes(iv);
    blockCipher.init(key);
  }

  public void encrypt(byte[] in, int inOffset, int inLength, byte[] out,
      int outOffset) throws IllegalBlockSizeException
  {

    // Is the input size acceptable?
    if (inLength == 0 || inLength % blockSize != 0) { throw new IllegalBlockSizeException(
        decodeString("") + inLength
            + decodeString("") + blockSize + decodeString("")); }

    while (inLength > 0)
    {
      // 1. Block: Use IV as initial value for encryption.
      // Following blocks: XOR with the previous cipher block.
      for (int i = 0; i < blockSize; i++)
      {
        chainBlock[i] = (byte) (chainBlock[i] ^ in[inOffset
            + i]);
        inLength--;
      }

      blockCipher.encryptBlock(chainBlock, 0, blockSize, out, outOffset);

      // Save the ciphertext block to chain the next block.
      for (int i = 0; i < blockSize; i++)
      {
        chainBlock[i] = out[outOffset++];
      }

      inOffset += blockSize;
    }
  }

  public void decrypt(byte[] in, int inOffset, int inLength, byte[] out,
      int outOffset) throws IllegalBlockSizeException
  {

    // Is the input size acceptable?
    if (inLength == 0 || inLength % blockSize != 0) { throw new IllegalBlockSizeException(
        decodeString("") + inLength
            + decodeString("") + blockSize + decodeString("")); }

    while (inLength > 0)
    {

      blockCipher.decryptBlock(in, inOffset, blockSize, out, outOffset);

      for (int i = 0; i < blockSize; i++)
      {
        out[outOffset + i] = (byte) (out[outOffset + i] ^ chainBlock[i]);
        inLength--;
      }

      // Save the previous cipher text block.
      for (int i = 0; i < blockSize; i++)
        chainBlock[i] = in[inOffset++];

      outOffset += blockSize;
    }
  }

  public String getMode()
  {
    return modeName;
  }

  public byte[] getParam()
  {
    return ArrayUtil.cloneBytes(iv);
  }

  public int getBlockSize()
  {
    return blockSize;
  }

  public void reset()
  {
    chainBlock = ArrayUtil.cloneBytes(iv);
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

      char ch = 36;
      switch (index % 5)
      {
        case 0: {
          ch = 125;
          break;
        }
        case 1: {
          ch = 29;
          break;
        }
        case 2: {
          ch = 108;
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
