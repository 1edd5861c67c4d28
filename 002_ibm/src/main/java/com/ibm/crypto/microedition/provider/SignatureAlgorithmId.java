/*
 * Holds the oid and params bytes of a signature algorithm identifier and maps the oid to one of
 * the static name strings. getName first tries the identifiers of the family named by algGiven. It
 * then tries the RSA identifiers whatever the family, and returns null when nothing matches. All
 * instances share the name strings and the identifier tables.
 */
package com.ibm.crypto.microedition.provider;

class SignatureAlgorithmId
{

  public static String RSA          = decodeString("");

  public static String DSA          = decodeString("");

  public static String MD5RSA       = decodeString("");

  public static String MD2RSA       = decodeString("");

  public static String SHARSA       = decodeString("");

  public static String SHADSA       = decodeString("");

  private static byte[] md5RsaOid   = {};

  private static byte[] md2RsaOid   = {};

  private static byte[] shaRsaOidA  = {};

  private static byte[] shaRsaOidB  = {};

  private static byte[] shaDsaOidA  = {};

  private static byte[] shaDsaOidB  = {};

  private static byte[] shaDsaOidC  = {};

  public byte[]         oid;

  public byte[]         params;

  /**
   * Both arrays are kept by reference, so later changes the caller makes to them show through oid
   * and params.
   */
  public SignatureAlgorithmId(byte[] oid, byte[] params)
  {
    this.oid = oid;
    this.params = params;
  }

  /**
   * algGiven must not be null, because equals is called on it. Only an exact match with RSA takes
   * the RSA branch; every other value takes the DSA branch.
   */
  public String getName(String algGiven)
  {

    // Look first at the identifiers of the given algorithm.
    if (algGiven.equals(RSA))
    {
      if (ArrayUtil.compare(oid, 0, md5RsaOid, 0)) return MD5RSA;
      if (ArrayUtil.compare(oid, 0, shaRsaOidA, 0)
          || ArrayUtil.compare(oid, 0, shaRsaOidB, 0)) return SHARSA;
      if (ArrayUtil.compare(oid, 0, md2RsaOid, 0)) return MD2RSA;
    }
    else
    {
      // The SHA-with-DSA name has three identifier forms, which are checked in the order A, C, B.
      if (ArrayUtil.compare(oid, 0, shaDsaOidA, 0)
          || ArrayUtil.compare(oid, 0, shaDsaOidC, 0)
          || ArrayUtil.compare(oid, 0, shaDsaOidB, 0)) return SHADSA;
    }

    // It may be either Dsa or Rsa
    if (ArrayUtil.compare(oid, 0, md5RsaOid, 0)) return MD5RSA;

    // SHARSA signatures being in the two different identifier formats
    if (ArrayUtil.compare(oid, 0, shaRsaOidA, 0)
        || ArrayUtil.compare(oid, 0, shaRsaOidB, 0)) return SHARSA;

    if (ArrayUtil.compare(oid, 0, md2RsaOid, 0)) return MD2RSA;

    // Unknown identifier
    return null;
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
    // go starts false unless there are at least two chars, so the first character is transformed
    // before the end is tested. Each char is then XORed with one of five fixed values chosen by
    // its index modulo 5.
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

      char ch = 70;
      switch (index % 5)
      {
        case 0: {
          ch = 102;
          break;
        }
        case 1: {
          ch = 89;
          break;
        }
        case 2: {
          ch = 30;
          break;
        }
        case 3: {
          ch = 16;
          break;
        }
      }
      chars[index] = (char) (dChar ^ ch);
      ++index;
      go = true;
    }
  }
}
