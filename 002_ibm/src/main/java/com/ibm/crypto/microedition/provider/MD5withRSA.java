/*
 * Signs and verifies data by feeding it to an MD5Digest and passing the finished digest to
 * RsaUtil. An init method must run first: it copies RSA key values into the instance fields, from
 * either a key object or a key spec, and restarts the digest. engineUpdate only feeds the digest.
 * engineSign hands the digest, the CRT key values and a static 14-byte prefix to
 * RsaUtil.signDigest, while engineVerify hands the digest, the modulus and exponent bytes, and the
 * signature to RsaUtil.verifySignature.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.NoSuchAlgorithmException;
import com.ibm.crypto.microedition.SignatureException;
import com.ibm.crypto.microedition.SignatureSpi;
import com.ibm.crypto.microedition.spec.RSAPrivateCrtKeySpec;
import com.ibm.crypto.microedition.spec.RSAPublicKeySpec;

public final class MD5withRSA extends SignatureSpi
{
  private int unusedCounter;
  private MD5Digest digest = new MD5Digest();

  /**
   * Key values set by the init methods; the signing path needs all eight, while the verifying path
   * reads only the modulus and public exponent.
   */
  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;
  private boolean signing;
  private static String algorithmName = decode("");

  /**
   * A fourteen-byte table passed unchanged to every signDigest call; the static block sets indices
   * 0 to 12 and leaves index 13 at zero.
   */
  private static byte[] digestInfoPrefix = new byte[14];

  public MD5withRSA()
    throws NoSuchAlgorithmException
  {
  }

  /**
   * Parameters are not supported: setting one does nothing and getting one always returns null.
   */
  protected void setParameter(String param, Object value)
  {
  }

  protected Object getParameter(String param)
  {
    return null;
  }

  /**
   * Accepts a CRT private key object, whose values are used directly, or a CRT private key spec,
   * whose values are each wrapped in a new BigInteger. Any other key throws InvalidKeyException
   * before the digest is restarted.
   */
  protected void engineInitSign(Key key) throws InvalidKeyException {
    if ((key instanceof RsaPrivateCrtKey)) {
      RsaPrivateCrtKey privateKey = (RsaPrivateCrtKey)key;
      this.signing = true;
      this.modulus = privateKey.getModulus();
      this.publicExponent = privateKey.getPublicExponent();
      this.primeP = privateKey.getPrimeP();
      this.primeQ = privateKey.getPrimeQ();
      this.primeExponentP = privateKey.getPrimeExponentP();
      this.primeExponentQ = privateKey.getPrimeExponentQ();
      this.crtCoefficient = privateKey.getCrtCoefficient();
      this.privateExponent = privateKey.getPrivateExponent();
    } else if ((key instanceof RSAPrivateCrtKeySpec)) {
      this.signing = true;
      RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec)key;
      this.modulus = new BigInteger(spec.getModulus());
      this.publicExponent = new BigInteger(spec.getPublicExponent());
      this.primeP = new BigInteger(spec.getPrimeP());
      this.primeQ = new BigInteger(spec.getPrimeQ());
      this.primeExponentP = new BigInteger(spec.getPrimeExponentP());
      this.primeExponentQ = new BigInteger(spec.getPrimeExponentQ());
      this.crtCoefficient = new BigInteger(spec.getCrtCoefficient());
      this.privateExponent = new BigInteger(spec.getPrivateExponent());
    } else {
      throw new InvalidKeyException(decode(""));
    }
    this.digest.init();
  }

  /**
   * Loads the modulus and public exponent from a public key object or spec, then restarts the
   * digest with init.
   */
  protected void engineInitVerify(Key key) throws InvalidKeyException
  {
    if ((key instanceof RsaPublicKey)) {
      RsaPublicKey publicKey = (RsaPublicKey)key;
      this.modulus = publicKey.getModulus();
      this.publicExponent = publicKey.getPublicExponent();
    } else if ((key instanceof RSAPublicKeySpec)) {
      RSAPublicKeySpec spec = (RSAPublicKeySpec)key;
      this.modulus = new BigInteger(spec.getModulus());
      this.publicExponent = new BigInteger(spec.getPublicExponent());
    }

    this.digest.init();
  }

  protected void engineUpdate(byte[] data, int offset, int length) {
    this.digest.update(data, offset, length);
  }

  protected byte[] engineSign() throws SignatureException {
    // The digest covers the bytes given to engineUpdate since the last init.
    byte[] hash = this.digest.digest();
    byte[] signature = RsaUtil.signDigest(this.modulus, this.publicExponent, this.privateExponent, this.primeP, this.primeQ, this.primeExponentP, this.primeExponentQ, this.crtCoefficient, hash, 0, hash.length, digestInfoPrefix);

    return signature;
  }

  protected boolean engineVerify(byte[] signature) throws SignatureException {
    // Passes the public key as its modulus and exponent bytes, along with the whole signature
    // array and true as the last flag; the boolean from verifySignature is returned as is.
    byte[][] prefixes = { this.modulus.toByteArray(), this.publicExponent.toByteArray() };

    byte[] hash = this.digest.digest();
    boolean valid = RsaUtil.verifySignature(prefixes, hash, 0, hash.length, signature, 0, signature.length, true);

    return valid;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    int index = 0;
    do {
      int key;
      switch (index % 5) {
      case 0:
        key = 111;
        break;
      case 1:
        key = 90;
        break;
      case 2:
        key = 67;
        break;
      case 3:
        key = 23;
        break;
      default:
        key = 43;
        break;
      }
      chars[index] = (char)(chars[index] ^ key);
      index++;
    } while (index < chars.length);
    return new String(chars);
  }

  /**
   * Runs once when the class loads, so the prefix table is filled before any instance can sign.
   */
  static
  {
    digestInfoPrefix[0] = 48;

    digestInfoPrefix[1] = 12;

    digestInfoPrefix[2] = 6;

    digestInfoPrefix[3] = 8;

    digestInfoPrefix[4] = 42;

    digestInfoPrefix[5] = -122;

    digestInfoPrefix[6] = 72;

    digestInfoPrefix[7] = -122;

    digestInfoPrefix[8] = -9;

    digestInfoPrefix[9] = 13;

    digestInfoPrefix[10] = 2;

    digestInfoPrefix[11] = 5;

    digestInfoPrefix[12] = 5;
  }
}
