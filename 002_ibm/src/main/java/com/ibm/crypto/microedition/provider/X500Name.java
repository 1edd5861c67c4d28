/*
 * Holds a distinguished name as an array of RDNs decoded from a DER SEQUENCE, one RDN constructor
 * call per element, kept in encoded order. The string forms are built lazily from the last RDN
 * back to the first and cached, while equals, getParentDn and isAbove work on the array directly:
 * a parent drops the last RDN, and isAbove trims the other name to this name's size before
 * comparing RDN by RDN.
 */
package com.ibm.crypto.microedition.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class X500Name
{
  private RDN rdns[];

  /**
   * Built on the first toString call and cached; null means not built yet.
   */
  private String displayName;

  private String rfc1779Name;

  private String unusedA;

  private String unusedB;

  // Unused internal byte array constants.
  static final byte[] unusedBytes1 = {};

  static final byte[] unusedBytes2 = {};

  static final byte[] unusedBytes3 = {};

  static final byte[] unusedBytes4 = {};

  static final byte[] unusedBytes5 = {};

  static final byte[] unusedBytes6 = {};

  static final byte[] unusedBytes7 = {};

  static final byte[] unusedBytes8 = {};

  static final byte[] unusedBytes9 = {};

  static final byte[] unusedBytes10 = {};

  static final byte[] unusedBytes11 = {};

  static final byte[] unusedBytes12 = {};

  static final byte[] unusedBytes13 = {};

  static final byte[] unusedBytes14 = {};

  static final byte[] unusedBytes15 = {};

  static final byte[] unusedBytes16 = {};

  static final byte[] unusedBytes17 = {};

  static final byte[] unusedBytes18 = {};

  static final byte[] unusedBytes19 = {};

  /**
   * Create a X500Name from an InputStream.
   * 
   * @param in --
   *          Inputstream with the der encoded X500Name object.
   */
  public X500Name(InputStream in) throws IOException
  {
    displayName = null;
    parse(in);
  }

  public boolean equals(Object other)
  {
    if (other instanceof X500Name)
      return equals((X500Name) other);
    return false;
  }

  public synchronized boolean equals(X500Name other)
  {
    // Check the easy path first
    if (this == other)
      return true;
    // Names match only with the same RDN count and a match at every index, so the same RDNs in
    // another order are unequal.
    if (rdns.length != other.rdns.length)
      return false;
    for (int rn = 0; rn < rdns.length; rn++)
      if (!rdns[rn].matches(other.rdns[rn]))
        return false;
    return true;
  }

  public String toString()
  {
    if (displayName == null)
      buildName();
    return displayName;
  }

  public String getName()
  {
    return toString();
  }

  public int size()
  {
    return rdns.length;
  }

  /**
   * Needs at least one RDN: with none, the array length is -1 and the allocation throws
   * NegativeArraySizeException. The new name shares the remaining RDN objects.
   */
  public X500Name getParentDn()
  {
    RDN partialRDN[] = new RDN[rdns.length - 1];
    System.arraycopy(rdns, 0, partialRDN, 0, rdns.length - 1);
    return new X500Name(partialRDN);
  }

  public String getRFC1779Name()
  {
    if (rfc1779Name == null)
      buildRfc1779Name();
    return rfc1779Name;
  }

  private void buildRfc1779Name()
  {
    String tempRfc1779Name = null;
    if (rdns != null)
    {
      // Walks from the last RDN to the first, so RDNs encoded as A, B, C yield C, then B, then A,
      // joined by the separator.
      for (int n = rdns.length - 1; n >= 0; n--)
        if (tempRfc1779Name == null)
          tempRfc1779Name = rdns[n].toRFC1779String();
        else
          tempRfc1779Name = tempRfc1779Name
              + decodeString("")
              + rdns[n].toRFC1779String();
    }
    // With no RDNs the cached result is the empty string.
    if (tempRfc1779Name == null)
      tempRfc1779Name = "";
    rfc1779Name = tempRfc1779Name;
  }

  /**
   * Example: this name has 2 RDNs and the other 4, so two getParentDn calls drop its last two
   * before equals compares; if this name is longer, nothing is trimmed and the count check in
   * equals returns false.
   */
  public boolean isAbove(X500Name name)
  {
    // Go up the tree from the input name until we hit the size of this name
    while (this.size() < name.size())
      name = name.getParentDn();
    // Now, compare the two names
    return this.equals(name);
  }

  public X500Name(RDN[] rdns)
  {
    displayName = null;
    this.rdns = rdns;
  }

  private int countQuotes(String text, int start, int end)
  {
    int count = 0;
    for (int index = start; index < end; index++)
      if (text.charAt(index) == '"')
        count++;
    return count;
  }

  private void buildName()
  {
    displayName = null;
    // Same reverse order as buildRfc1779Name; with zero RDNs displayName stays null, so toString
    // rebuilds on each call and returns null.
    for (int i = rdns.length - 1; i >= 0; i--)
      if (displayName == null)
        displayName = rdns[i].toString();
      else
        displayName = displayName
            + decodeString("")
            + rdns[i].toString();
  }

  private void parse(InputStream in) throws IOException
  {
    byte bite = (byte) in.read();
    if (bite != 48)
      throw new IOException(decodeString(""));
    int length = DerDecoder.getLength(in.read(), in);
    // Reading exactly the declared length leaves the caller's stream just past this name, which
    // X509CertificateImpl relies on when it reads issuer, validity and subject back to back from
    // one stream.
    byte data[] = readBytes(in, length);
    ByteArrayInputStream bins = new ByteArrayInputStream(data);
    Vector rdnv = new Vector(5);
    // Each RDN constructor consumes one element from bins; a failure is rethrown with a prefix
    // added to its message.
    while (bins.available() > 0)
    {
      RDN rdn = null;
      try
      {
        rdn = new RDN(bins);
      } catch (IOException e)
      {
        throw new IOException(decodeString("")
            + e.getMessage());
      }
      rdnv.addElement(rdn);
    }
    rdns = new RDN[rdnv.size()];
    for (int localInt = 0; localInt < rdnv.size(); localInt++)
      rdns[localInt] = (RDN) rdnv.elementAt(localInt);
    rdnv.removeAllElements();
    rdnv = null;
    bins = null;
    data = null;
  }

  private static byte[] readBytes(InputStream in, int length) throws IOException
  {
    if (length < 0)
      throw new IOException();
    // The buffer is capped at 4096 and refilled because read may return fewer bytes than asked: a
    // length of 10000 takes at least three reads, of up to 4096, 4096 and 1808 bytes. Zero returns
    // an empty array; end of stream before the count is met throws.
    byte buffer[] = new byte[Math.min(length, 4096)];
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

  private boolean startsWith(X500Name issuer)
  {
    if (this == issuer)
      return true;
    if (issuer == null)
      return false;
    if (issuer.rdns.length == 0)
      return true;
    if (rdns.length == 0)
      return false;
    if (rdns.length < issuer.rdns.length)
      return false;
    for (int counter = 0; counter < issuer.rdns.length; counter++)
    {
      if (!rdns[counter].matches(issuer.rdns[counter]))
        return false;
    }
    return true;
  }

  // XOR with a five-value rotating key; the first character is always processed
  private static String decodeString(String encodedString)
  {
    // The key cycles every five characters: index 6 gives 6 % 5 = 1, so key 0x0b.
    char[] chars = encodedString.toCharArray();
    int length = chars.length;
    int i = 0;
    do
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 0x16;
          break;
        case 1:
          key = 0x0b;
          break;
        case 2:
          key = 0x56;
          break;
        case 3:
          key = 0x15;
          break;
        default:
          key = 0x69;
          break;
      }
      chars[i] ^= key;
      i++;
    } while (i < length);
    return new String(chars);
  }
}
