package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.SignatureException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

// Utility class for RSA
final class RsaUtil
{

  private static byte[] rsaCrtPrivateOp(BigInteger n, // modulus
      BigInteger e, // publicExponent
      BigInteger d, // privateExponent
      BigInteger p, // prime1
      BigInteger q, // prime2
      BigInteger dp, // exponent1 = d mod (p-1)
      BigInteger dq, // exponent2 = d mod (q-1)
      BigInteger qInv, // coefficient = inv(q) mod (p)
      byte[] b,      // bytes to work
      int off, int len // length
      )
  {

    int nLenOc = (n.bitLength() + 7) / 8;
    // Build 00 01 FF .. FF 00 followed by the data, with an extra leading
    // zero byte.
    byte[] preamBytes = new byte[nLenOc + 1];

    // Check if len is too long, exit w/o illegal access exception.
    if ((nLenOc + 1) - len < 0) return null;

    System.arraycopy(b, off, preamBytes, (nLenOc + 1) - len, len);

    int count = nLenOc - len - 3;
    int curIdx = 3;
    preamBytes[2] = (byte) 1;
    while (count-- > 0)
      preamBytes[curIdx++] = (byte) -1;

    BigInteger message = new BigInteger(preamBytes);

    BigInteger m = message;

    BigInteger m1 = m.remainder(p);
    m1 = m1.modPow(dp, p);

    BigInteger m2 = m.remainder(q);
    m2 = m2.modPow(dq, q);

    BigInteger h = m1.add(p);
    h = h.subtract(m2.remainder(p));
    h = h.multiply(qInv);
    h = h.remainder(p);

    h = h.multiply(q);
    h = h.add(m2);

    // Fit the result to the modulus length.
    byte a[] = h.toByteArray();
    if (a.length - nLenOc == 0) return a;

    int diff, startIdx;
    diff = a.length - nLenOc;

    if (diff < 0)
    {
      diff = -diff;
      startIdx = 0;
    }
    else
    {
      startIdx = diff;
      diff = 0;
    }

    len = nLenOc;

    byte[] out = new byte[len];
    System.arraycopy(a, startIdx, out, diff, len - diff);

    return out;
  }

  private static byte[] rsaPublicOp(byte[][] p, // [n, e]
      byte[] b,
      int len
      )
  {

    BigInteger[] pk = new BigInteger[p.length]; // [n, e]
    pk[0] = new BigInteger(p[0]);
    pk[1] = new BigInteger(p[1]);

    int nLenOc = (pk[0].bitLength() + 7) / 8;
    byte[] preamBytes = new byte[nLenOc + 1];

    // Check if len is too long, exit w/o illegal access exception.
    if ((nLenOc + 1) - len < 0) return null;

    System.arraycopy(b, 0, preamBytes, (nLenOc + 1) - len, len);
    BigInteger clearPad = new BigInteger(preamBytes);

    BigInteger f = clearPad.modPow(pk[1], pk[0]);
    byte a[] = f.toByteArray();

    int diff, startIdx;
    diff = 0;
    startIdx = 0;

    if (a.length != nLenOc - 1 || a[0] != 0x01)
    {
      // Not a block of type 01.
      return null;
    }

    // Skip the padding up to and including the zero separator.
    int idx = 1;
    while (idx < a.length && a[idx] == (byte) 0xFF)
      idx++;

    // The padding must consist of FF bytes followed by a zero separator.
    if (idx == 1 || idx >= a.length || a[idx] != 0x00) return null;
    idx++;

    len = a.length - idx;
    if (len == 0) return null;

    byte[] out = new byte[len];
    System.arraycopy(a, idx, out, diff, len - diff);

    return out;
  }

  static byte[] signDigest(BigInteger n,
      BigInteger e, // public key
      BigInteger d, // private key
      BigInteger p,
      BigInteger q,
      BigInteger dp,
      BigInteger dq,
      BigInteger qInv, byte[] ib, // digested data to sign
      int len, int blockLen, byte[] algId)
      throws com.ibm.crypto.microedition.SignatureException
  {

    byte resultDig[];

    int realLen = (blockLen > 20) ? 20 : blockLen; // at most a SHA-1 digest
    byte digest[] = new byte[realLen];

    ByteArrayOutputStream data2Sign;
    try
    {
      data2Sign = new ByteArrayOutputStream();

      //
      // Make digest DER-form
      //
      System.arraycopy(ib, len, digest, 0, realLen);

      ByteArrayOutputStream digestDerised = new ByteArrayOutputStream();
      digestDerised.write(4); // OCTET STRING tag
      writeLength(digestDerised, realLen);
      digestDerised.write(digest);
      byte digestDerisedArray[] = digestDerised.toByteArray();

      // Length of the signature information
      int signInfoLen = digestDerisedArray.length + algId.length;

      //
      // Do DER of signature root
      //
      data2Sign.write(48); // SEQUENCE tag
      writeLength(data2Sign, signInfoLen);

      data2Sign.write(algId);

      data2Sign.write(digestDerisedArray);
    }
    catch (Exception ee)
    {
      throw new com.ibm.crypto.microedition.SignatureException(
          decodeString(""));
    }

    //
    // Prepare signed array.
    //
    resultDig = rsaCrtPrivateOp(n, e, d, p, q, dp, dq, qInv, data2Sign
        .toByteArray(), 0, data2Sign.toByteArray().length);

    return resultDig;
  }

  static boolean verifySignature(byte[][] p, // [n, e]
      byte[] ib, // digest to compare with
      int off, int len1, byte[] ib1, // signature to verify
      int off1, int len2, boolean derEncoded) throws SignatureException
  {

    byte digest[] = new byte[len1];

    // Compute the clear context from the signature's own bytes
    byte[] sig = new byte[len2];
    System.arraycopy(ib1, off1, sig, 0, len2);
    byte[] clear = rsaPublicOp(p, sig, len2);

    byte[] resultDig;

    if (!derEncoded) resultDig = clear;
    else // DERed signature
    // Extract signature itself
    try
    {
      ByteArrayInputStream dataDerised = new ByteArrayInputStream(clear);

      if ((byte) dataDerised.read() != 48) throw new com.ibm.crypto.microedition.SignatureException(
          decodeString(""));

      // The outer sequence length must cover exactly the remaining bytes
      int outerLen = readLength(dataDerised.read(), dataDerised);
      if (outerLen != dataDerised.available()) return false;

      // Skip the algorithm identifier sequence
      if ((byte) dataDerised.read() != 48) return false;
      int paramLen = readLength(dataDerised.read(), dataDerised);
      if (paramLen < 0 || paramLen > dataDerised.available()) return false;

      for (int ii = 0; ii < paramLen; ii++)
        dataDerised.read();

      if ((byte) dataDerised.read() != 4) throw new com.ibm.crypto.microedition.SignatureException(
          decodeString(""));

      // Extract the digest...
      int len = readLength(dataDerised.read(), dataDerised);
      if (len < 0 || len != dataDerised.available()) return false;
      resultDig = new byte[len];
      if (dataDerised.read(resultDig) != len) return false;

    }
    catch (Exception e)
    {
      return false; // the signature didn't match if there is an exception
      // here.
    }

    try
    {
      System.arraycopy(ib, off, digest, 0, len1);
    }
    catch (Exception e)
    {
      return false; // the signature didn't match if there is an exception
      // here.
    }

    // Malformed signature block
    if (resultDig == null) return false;

    if (!arraysEqual(digest, resultDig)) // digested data to signed data
      // verification
      return false;

    return true;
  }

  // Write length to stream in DER format.
  private static void writeLength(ByteArrayOutputStream out, int len)
      throws IOException
  {

    if (len < 128)
    {
      out.write((byte) len);
    }
    else if (len < (1 << 8))
    {
      out.write((byte) 0x81);
      out.write((byte) len);
    }
    else if (len < (1 << 16))
    {
      out.write((byte) 0x82);
      out.write((byte) (len >> 8));
      out.write((byte) len);
    }
    else if (len < (1 << 24))
    {
      out.write((byte) 0x83);
      out.write((byte) (len >> 16));
      out.write((byte) (len >> 8));
      out.write((byte) len);
    }
    else
    {
      out.write((byte) 0x84);
      out.write((byte) (len >> 24));
      out.write((byte) (len >> 16));
      out.write((byte) (len >> 8));
      out.write((byte) len);
    }
  }

  // Get length from DER format byte array.
  private static int readLength(int fc, ByteArrayInputStream in)
      throws IOException
  {

    int result = 0;
    int b, tmp;

    b = fc;

    //
    // Short form: 0 to 127
    //
    if ((b & 0x80) == 0x00)
    {
      result = b;
      return result;
    }

    //
    // Long form: If bit 8 has value 1, bits 7-1 give the number of additional
    // length
    // bytes. Extract that number of bytes into byte array.
    //
    tmp = b & 0x7f;

    // Indefinite form.
    if (tmp == 0) return -1;

    if (tmp < 0 || tmp > 4) { throw new IOException(decodeString("")
        + tmp + decodeString("")
        + (tmp < 0 ? decodeString("") : decodeString(""))); }

    // Convert length bytes into integer.
    result = 0;
    while (tmp-- > 0)
    {
      result <<= 8;
      result += 0x00ff & in.read();
    }

    return result;
  }

  /**
   * Compares two digests for equality.
   * 
   * @param digest1
   *            digest to compare.
   * @param digest2
   *            digest to compare.
   * @return whether digests are equal.
   */
  private static boolean arraysEqual(final byte[] digest1,
      final byte[] digest2)
  {
    if (digest1.length != digest2.length ) return (false);
    for (int i = 0; i < digest1.length; i++)
    {
      if (digest1[i] != digest2[i]) return (false);
    }
    return (true);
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

      char ch = 114;
      switch (index % 5)
      {
        case 0: {
          ch = 63;
          break;
        }
        case 1: {
          ch = 84;
          break;
        }
        case 2: {
          ch = 67;
          break;
        }
        case 3: {
          ch = 52;
          break;
        }
      }
      chars[index] = (char) (dChar ^ ch);
      ++index;
      go = true;
    }
  }

}
