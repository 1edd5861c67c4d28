package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.SecureRandom;
import com.ibm.crypto.microedition.ShortBufferException;

/**
 * Implements block padding with random bytes whose last byte holds the number
 * of padding bytes.
 * 
 */
class PaddingScheme implements BlockPadding
{

  // The default block size is 8 bytes.
  private int         padBlockSize = 8;

  // Pseudo-random number generator.
  private SecureRandom random;

  // The constructor.
  public PaddingScheme()
  {
    random = new SecureRandom();
  }

  public PaddingScheme(int padBlockSize)
  {
    this.padBlockSize = padBlockSize;
    random = new SecureRandom();
  }

  /**
   * Pad the last block of the buffer and return the number of padding bytes
   * added.
   * 
   * @param in
   *            The input and output byte buffer
   * @param lastBlockOffset
   *            The offset of the very last block in the buffer
   * @param lastBlockLength
   *            The length of the very last block in the buffer
   */
  public int pad(byte[] in, int lastBlockOffset, int lastBlockLength)
      throws com.ibm.crypto.microedition.ShortBufferException
  {

    if (in == null)
    {
      return 0;
    }

    int numOfPads = padBlockSize
        - (lastBlockLength % padBlockSize);

    if (lastBlockOffset + lastBlockLength + numOfPads > in.length)
    {
      throw new com.ibm.crypto.microedition.ShortBufferException(decodeString(""));
    }

    byte[] pad = new byte[numOfPads];
    random.nextBytes(pad);
    pad[numOfPads - 1] = (byte) numOfPads;

    for (int i = 0; i < pad.length; i++)
    {
      in[lastBlockOffset + lastBlockLength + i] = pad[i];
    }

    return numOfPads;

  }

  /**
   * Pads the additional footer information that contains a length of the padded
   * data. Actual value of the byte is set to random to increase the security.
   * 
   * @param in
   *            The input and output byte buffer
   * @param lastSrcBlockOffset
   *            The offset of the very last block in the buffer
   * @param lastSrcBlockLength
   *            The length of the very last block in the buffer
   * @exception ShortBufferException
   *                If the given output buffer is too small to hold the result
   */
  public void padLen(byte[] in, int lastSrcBlockOffset, int lastSrcBlockLength)
      throws ShortBufferException
  {
    if (in == null)
    {
      return;
    }

    if (lastSrcBlockOffset + lastSrcBlockLength > in.length)
    {
      throw new ShortBufferException(decodeString(""));
    }

    int numOfPads = lastSrcBlockLength & 0xff;

    byte[] pad = new byte[numOfPads];
    random.nextBytes(pad);
    pad[numOfPads - 1] = (byte) numOfPads;

    for (int i = 0; i < lastSrcBlockLength; i++)
    {
      in[lastSrcBlockOffset + i] = pad[i];
    }
  }

  /**
   * Unpad the input data and return the end offset of the data without pad
   * bytes, or -1 if the padding is invalid.
   */
  public int unpad(byte[] in, int offset, int len)
  {
    if (in == null || len == 0) return 0;

    int oldLength = len;
    int padLength = in[offset + oldLength - 1];

    if (((padLength & 0xff) >= 1) && ((padLength & 0xff) <= padBlockSize))
    {
      int newOffset = oldLength - (padLength & 0xff);
      if (newOffset >= 0)
        newOffset += offset;
      else
        newOffset = -1;
      return newOffset;
    }
    else
    {
      return -1;
    }
  }

  public int padLength(int lastBlockLength)
  {
    int numOfPads = padBlockSize
        - (lastBlockLength % padBlockSize);
    return numOfPads;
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

      char ch = 80;
      switch (index % 5)
      {
        case 0: {
          ch = 67;
          break;
        }
        case 1: {
          ch = 105;
          break;
        }
        case 2: {
          ch = 73;
          break;
        }
        case 3: {
          ch = 89;
          break;
        }
      }
      chars[index] = (char) (dChar ^ ch);
      ++index;
      go = true;
    }
  }
}
