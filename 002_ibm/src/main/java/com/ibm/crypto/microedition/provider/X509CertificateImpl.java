package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.Signature;
import com.ibm.crypto.microedition.SignatureException;
import com.ibm.crypto.microedition.cert.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

class X509CertificateImpl extends X509Certificate
{
  private Key publicKey;

  private BigInteger version;

  private BigInteger serialNumber;

  private SignatureAlgorithmId algorithm = null;

  private byte[] signatureBits = null;

  private String signatureAlgName = null;

  private long notBeforeTime;

  private long notAfterTime;

  private X500Name issuer;

  private X500Name subject;

  private byte[] tbsPrefixBytes = null;

  private byte[] tbsBytes = null;

  private byte[] sigAlgBytes = null;

  /**
   * Parses a DER encoded X509 Certificate.
   * 
   * <pre>
   * Certificate  ::=  SEQUENCE  {
   *         tbsCertificate       TBSCertificate,
   *         signatureAlgorithm   AlgorithmIdentifier,
   *         signatureValue       BIT STRING  }
   *</pre>
   * 
   * The tbsCertificate is only partially parsed. Note: Extensions are not currently parsed.
   * 
   */
  public X509CertificateImpl(InputStream in) throws IOException
  {
    // Certificate class can recognize its own TLV
    RecordingInputStream bin = new RecordingInputStream(true, in);
    byte bite = (byte) bin.read();
    if (bite != 48)
      throw new IOException(decodeString(""));
    int length = DerDecoder.getLength(bin.read(), bin);
    tbsPrefixBytes = bin.getBytes();
    bin.done();
    bin = null;
    // and then pass the rest of the bytes to the tbscertificate
    byte[] data = readBytes(in, length);
    ByteArrayInputStream bins = new ByteArrayInputStream(data);
    int distinguishedLength = parseTbs(bins);
    bin = new RecordingInputStream(true, bins);
    // add the byte we already read off the wire from parseTbs
    bin.write((byte) distinguishedLength);
    // Sequence (Signature)
    algorithm = DerDecoder.readAlgID(distinguishedLength, bin);
    signatureAlgName = algorithm.getName(publicKey.getAlgorithm());
    distinguishedLength = distinguishedLength + parseSignature(bin);
    sigAlgBytes = bin.getBytes();
    bin.done();
    bin = null;
    if (bins.available() > 0)
      throw new IOException(decodeString(""));
  }

  /**
   * Parses the TBSCertificate and records its encoding.
   * 
   * @param in
   *          input stream to decode TBS out of
   * @return the first byte read after the TBSCertificate, the tag of the signature algorithm
   * @throws IOException
   */
  private int parseTbs(InputStream in) throws IOException
  {
    RecordingInputStream bin = new RecordingInputStream(true, in);
    int result = 0;
    byte[] data = null;
    int tlength = 0;
    // SEQUENCE
    int distinguishedLength;
    distinguishedLength = bin.read();
    if (distinguishedLength != 48)
      throw new IOException(decodeString("")
          + distinguishedLength);
    result += DerDecoder.getLength(distinguishedLength, bin);
    // Version
    distinguishedLength = bin.read();
    if (DerDecoder.isContextSpecific(distinguishedLength, (byte) 0))
    {
      result += DerDecoder.getLength(bin.read(), bin);
      data = DerDecoder.readStuff(2, bin);
      version = new BigInteger(data);
      distinguishedLength = bin.read();
    }
    // Serial number
    if (distinguishedLength != 2)
      throw new IOException(decodeString("")
          + distinguishedLength);
    result += (tlength = DerDecoder.getLength(bin.read(), bin));
    data = readBytes(bin, tlength);
    serialNumber = new BigInteger(data);
    result += 2 + tlength;
    data = null;
    // Signature algorithm, read and discarded
    DerDecoder.readAlgID(bin);
    // Issuer
    issuer = new X500Name(bin);
    // Validity
    result += parseValidity(bin);
    // Subject
    subject = new X500Name(bin);
    // SubjectPublicKeyInfo
    publicKey = PublicKeyParser.parseKey(bin);
    // optional context specific fields, skipped
    distinguishedLength = in.read();
    // issuerUniqueID
    if (DerDecoder.isContextSpecific(distinguishedLength, (byte) 1))
    {
      bin.write((byte) distinguishedLength);
      readBytes(bin, DerDecoder.getLength(bin.read(), bin));
      distinguishedLength = in.read();
    }
    // subjectUniqueID
    if (DerDecoder.isContextSpecific(distinguishedLength, (byte) 2))
    {
      bin.write((byte) distinguishedLength);
      readBytes(bin, DerDecoder.getLength(bin.read(), bin));
      distinguishedLength = in.read();
    }
    // extensions
    if (DerDecoder.isContextSpecific(distinguishedLength, (byte) 3))
    {
      bin.write((byte) distinguishedLength);
      readBytes(bin, DerDecoder.getLength(bin.read(), bin));
      distinguishedLength = in.read();
    }
    tbsBytes = bin.getBytes();
    data = null;
    bin = null;
    return distinguishedLength;
  }

  private static byte[] readBytes(InputStream in, int length) throws IOException
  {
    if (length < 0)
      throw new IOException();
    byte[] buffer = new byte[Math.min(length, 4096)];
    ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
    int remaining = length;
    while (remaining > 0)
    {
      int count = in.read(buffer, 0, Math.min(remaining, buffer.length));
      if (count < 0)
        throw new IOException();
      out.write(buffer, 0, count);
      remaining -= count;
    }
    return out.toByteArray();
  }

  private int parseValidity(InputStream in) throws IOException
  {
    byte[] data = DerDecoder.readStuff(48, in);
    ByteArrayInputStream bins = new ByteArrayInputStream(data);
    // Validity ::= SEQUENCE {
    //    notBefore      Time ,
    //    notAfter       Time }
    // 
    // Time ::= CHOICE {
    //    utcTime        UTCTime,
    //    generalTime    GeneralizedTime }
    int tag = bins.read();
    if (tag == 23)
      notBeforeTime = DerDecoder.readUTC(bins);
    else if (tag == 24)
      notBeforeTime = DerDecoder.readGnT(bins);
    else
      throw new IOException(decodeString("")
          + tag);
    tag = bins.read();
    if (tag == 23)
      notAfterTime = DerDecoder.readUTC(bins);
    else if (tag == 24)
      notAfterTime = DerDecoder.readGnT(bins);
    else
      throw new IOException(decodeString("")
          + tag);
    if (bins.available() > 0)
      throw new IOException(decodeString(""));
    data = null;
    bins = null;
    return 0;
  }

  private int parseSignature(InputStream inData) throws IOException
  {
    int tag = inData.read();
    if (tag != 3)
      throw new IOException(decodeString("")
          + tag);
    signatureBits = DerDecoder.getBitString(inData);
    return signatureBits.length;
  }

  /**
   * Gets the publicKey attribute of the X509CertificateImpl object
   * 
   * @return The publicKey value
   */
  public Key getPublicKey()
  {
    return (publicKey);
  }

  /**
   * Gets the notBefore attribute of the X509CertificateImpl object
   * 
   * @return The notBefore value
   */
  public Date getNotBefore()
  {
    Date dt = new Date();
    dt.setTime(notBeforeTime);
    return (dt);
  }

  /**
   * Gets the notAfter attribute of the X509CertificateImpl object
   * 
   * @return The notAfter value
   */
  public Date getNotAfter()
  {
    Date dt = new Date();
    dt.setTime(notAfterTime);
    return (dt);
  }

  public Object getSubject()
  {
    return subject;
  }

  public Object getIssuer()
  {
    return issuer;
  }

  public byte[] getEncoded()
  {

    byte[] hold = new byte[tbsPrefixBytes.length + tbsBytes.length + sigAlgBytes.length];
    System.arraycopy(tbsPrefixBytes, 0, hold, 0, tbsPrefixBytes.length);
    System.arraycopy(tbsBytes, 0, hold, tbsPrefixBytes.length, tbsBytes.length);
    System.arraycopy(sigAlgBytes, 0, hold, tbsPrefixBytes.length + tbsBytes.length,
        sigAlgBytes.length);
    return hold;
  }

  public boolean verify(Key key) throws SignatureException
  {

    Signature signature = null;
    try
    {
      signature = Signature.getInstance(signatureAlgName);
      signature.initVerify(key);
      signature.update(tbsBytes);
      if (signature.verify(signatureBits))
        return true;
    } catch (Exception e)
    {
      throw new SignatureException(e.getMessage());
    }
    return false;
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
      switch (i % 5)
      {
        case 0:
          key = 0x32;
          break;
        case 1:
          key = 0x38;
          break;
        case 2:
          key = 0x34;
          break;
        case 3:
          key = 0x71;
          break;
        default:
          key = 0x6a;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < length);
    return new String(chars);
  }
}
