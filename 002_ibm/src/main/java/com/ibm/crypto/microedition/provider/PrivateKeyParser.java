/*
 * Decodes a DER-encoded PKCS#8 private key into a Key. parseKey checks the outer SEQUENCE, its
 * length and a zero version, reads the AlgorithmIdentifier, then passes the same stream to
 * parseKeyBody, which picks a reader by comparing the OID with the class constants. Each reader
 * consumes the OCTET STRING wrapper around the key material, and parseKey then accepts at most one
 * trailing SET. All steps share one stream, so each relies on the previous one stopping exactly at
 * the next element.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.spec.SecretKeySpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class PrivateKeyParser
{
  public static final BigInteger version = BigInteger.ZERO;

  private static final byte unusedFlag = 0;

  private static final byte[] rsaOid = { 2, 1, 0 };

  private static final byte[] dhOid = {};

  private static final byte[] dsaOid = {};

  private static final byte[] ecOid = {};

  private static final byte[] secretOid = {};

  //implicit constructor

  /**
   * Parses a DER encoded PKCS#8 PrivateKeyInfo structure. <br>
   * <br>
   * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
   * privateKey OCTET STRING, attributes SET OPTIONAL }
   */
  public static Key parseKey(byte[] encodedKeyInfo) throws IOException
  {
    Key prk;
    ByteArrayInputStream bins;
    int bite;
    int length;
    byte[] data;
    //PrivateKeyInfo:SEQUENCE
    bins = new ByteArrayInputStream(encodedKeyInfo);
    bite = bins.read();
    if (bite != 48)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    // The declared length must equal the bytes left after tag and length, so both truncated input
    // and trailing bytes are rejected.
    if (length != bins.available())
      throw new IOException(decodeString(""));
    //PrivateKeyInfo:version
    data = DerDecoder.readStuff(2, bins);
    // isAllZero accepts any all-zero content, such as a single 00 byte, as version 0.
    if (!isAllZero(data))
      throw new IOException(decodeString(""));
    SignatureAlgorithmId algorithm = null;
    algorithm = DerDecoder.readAlgID(bins);
    try
    {
      // Reader failures are rethrown as IOException with the same message, so callers of parseKey
      // handle one exception type.
      prk = parseKeyBody(algorithm, bins);
    } catch (InvalidKeyException e)
    {
      throw new IOException(e.getMessage());
    }
    // optional attributes, read and discarded
    if (bins.available() > 0)
    {
      DerDecoder.readStuff(49, bins);
      if (bins.available() != 0)
        throw new IOException(decodeString(""));
    }
    return prk;
  }
  
  /**
   * Checks the OID against the RSA, DH, secret and EC constants in that order and returns from the
   * first match; only the DH reader receives the algorithm parameters, and no match ends in
   * InvalidKeyException.
   */
  static Key parseKeyBody(SignatureAlgorithmId algorithm, ByteArrayInputStream bins) throws IOException, InvalidKeyException
  {
    //check 'algorithm' against the known oids
    if (ArrayUtil.compare(algorithm.oid, 0, rsaOid, 0))
      return readRsaPrivateKey(bins);
    if (ArrayUtil.compare(algorithm.oid, 0, dhOid, 0))
      return readDhPrivateKey(bins, algorithm.params);
    if (ArrayUtil.compare(algorithm.oid, 0, secretOid, 0))
      return readRawKey(bins);
    if (ArrayUtil.compare(algorithm.oid, 0, ecOid, 0))
      return readOctetKey(bins);
    throw new InvalidKeyException(decodeString(""));
  }

  private static Key readOctetKey(ByteArrayInputStream bins) throws IOException, InvalidKeyException
  {
    int length;
    byte bite;
    byte[] data;
    // Expects the privateKey OCTET STRING header (tag 4), then an inner element also tagged 4
    // whose bytes become the SecretKeySpec material.
    bite = (byte) bins.read();
    if (bite != 4)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    data = DerDecoder.readStuff(4, bins);
    return new SecretKeySpec(data, decodeString(""));
  }

  private static Key readRawKey(ByteArrayInputStream bins) throws IOException, InvalidKeyException
  {
    int length;
    byte bite;
    byte[] data;
    bite = (byte) bins.read();
    if (bite != 4)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    data = DerDecoder.readStuff(4, bins);
    return new SecretKeySpec(data, decodeString(""));
  }

  private static Key readRsaPrivateKey(ByteArrayInputStream bins) throws IOException, InvalidKeyException
  {
    RsaPrivateKey rsapk;
    byte bite;
    int length;
    //
    // OCTET STRING wrapper
    //
    bite = (byte) bins.read();
    if (bite != 4)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    //
    // field RSAPrivateKey
    //
    bite = (byte) bins.read();
    if (bite != 48)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    byte[] version = DerDecoder.readStuff(2, bins);
    if (!isAllZero(version))
      throw new IOException(decodeString(""));
    byte[] modulus = DerDecoder.readStuff(2, bins);
    byte[] publicExponent = DerDecoder.readStuff(2, bins);
    byte[] privateExponent = DerDecoder.readStuff(2, bins);
    BigInteger p = new BigInteger(DerDecoder.readStuff(2, bins));
    BigInteger q = new BigInteger(DerDecoder.readStuff(2, bins));
    BigInteger pe = new BigInteger(DerDecoder.readStuff(2, bins));
    BigInteger qe = new BigInteger(DerDecoder.readStuff(2, bins));
    BigInteger coeff = new BigInteger(DerDecoder.readStuff(2, bins));
    rsapk =
        new RsaPrivateKey(
            new BigInteger(modulus),
            new BigInteger(publicExponent),
            new BigInteger(privateExponent),
            p,
            q,
            pe,
            qe,
            coeff);
    // The stream must be empty after the coefficient; as this runs before parseKey looks for
    // attributes, an RSA key followed by an attributes SET is rejected here.
    if (bins.available() != 0)
      throw new InvalidKeyException(decodeString(""));
    return rsapk;
  }

  private static Key readDhPrivateKey(ByteArrayInputStream bins, byte[] parameters) throws IOException, InvalidKeyException
  {
    int length;
    byte bite;
    ByteArrayInputStream bins2;
    // The three INTEGERs from the AlgorithmIdentifier parameters come from their own stream and go
    // to DhParameters in encoded order.
    bins2 = new ByteArrayInputStream(parameters);
    DhParameters dhspec =
        new DhParameters(
            new BigInteger(DerDecoder.readStuff(2, bins2)),
            new BigInteger(DerDecoder.readStuff(2, bins2)),
            new BigInteger(DerDecoder.readStuff(2, bins2)));
    bite = (byte) bins.read();
    if (bite != 4)
      throw new IOException(decodeString(""));
    length = DerDecoder.getLength(bins.read(), bins);
    DhPrivateKey dk = new DhPrivateKey(new BigInteger(DerDecoder.readStuff(2, bins)), dhspec);
    // Both streams must be fully consumed, so extra parameter fields or trailing key bytes raise
    // InvalidKeyException.
    if (bins2.available() != 0)
      throw new InvalidKeyException(decodeString(""));
    if (bins.available() != 0)
      throw new InvalidKeyException(decodeString(""));
    return dk;
  }

  private static boolean isAllZero(byte[] data)
  {
    for (int n = 0; n < data.length; n++)
      if (data[n] != 0)
        return false;
    return true;
  }


  // XOR with a five-value rotating key; the first character is always processed
  private static String decodeString(String encodedString)
  {
    char[] chars = encodedString.toCharArray();
    int length = chars.length;
    int i = 0;
    do
    {
      int key;
      // The key cycles every five characters: index 7 gives 7 % 5 = 2, so key 0x62, and index 5
      // reuses the key of index 0.
      switch (i % 5)
      {
        case 0:
          key = 0x05;
          break;
        case 1:
          key = 0x7a;
          break;
        case 2:
          key = 0x62;
          break;
        case 3:
          key = 0x24;
          break;
        default:
          key = 0x11;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < length);
    return new String(chars);
  }
}
