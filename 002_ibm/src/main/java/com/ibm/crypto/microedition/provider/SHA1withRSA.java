package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.NoSuchAlgorithmException;
import com.ibm.crypto.microedition.SignatureException;
import com.ibm.crypto.microedition.SignatureSpi;
import com.ibm.crypto.microedition.spec.RSAPrivateCrtKeySpec;
import com.ibm.crypto.microedition.spec.RSAPublicKeySpec;

/**
 * RSA signature using SHA hash algorithm.
 */
public final class   SHA1withRSA
    extends SignatureSpi
{
    /** RSA private key. */
    private BigInteger            privateExponent;

    /** Value for Chinese Remainder Theorem (CRT). */
    private BigInteger            primeP;

    /** Value for Chinese Remainder Theorem. */
    private BigInteger            primeQ;

    /** Value for Chinese Remainder Theorem. */
    private BigInteger            primeExponentP;

    /** Value for Chinese Remainder Theorem. */
    private BigInteger            primeExponentQ;

    /** Value for Chinese Remainder Theorem. */
    private BigInteger            crtCoefficient;

    /** True if this is a private key. */
    private boolean               isPrivateKey;

    /** RSA modulus. */
    private BigInteger            modulus;

    /** RSA public exponent. */
    private BigInteger            publicExponent;

    /** Current key type. */
    private int                   keyType;

    /** SHA message digest. */
    private SHA digest;

    /** SHA digest algorithm object identifier. */
    private static byte[] digestInfoPrefix;

    private static String algorithmName = decodeString3("");

    static {
        digestInfoPrefix = new byte[11];

        digestInfoPrefix[0] = 48;
        digestInfoPrefix[1] = 9;
        digestInfoPrefix[2] = 6;
        digestInfoPrefix[3] = 5;
        digestInfoPrefix[4] = 43;
        digestInfoPrefix[5] = 14;
        digestInfoPrefix[6] = 3;
        digestInfoPrefix[7] = 2;
        digestInfoPrefix[8] = 26;
        digestInfoPrefix[9] = 5;
    }

    /**
     * Construct a RSA signature algorithm.
     */
    public
    SHA1withRSA()
        throws NoSuchAlgorithmException
    {
        // Initialize signature algorithm.
        digest = new SHA();
    }

    protected void
    setParameter(String paramName, Object param)
    {
    }
    protected Object
    getParameter(String paramName)
    {
        return null;
    }

    /**
     * Initialize for signature.
     *
     * @param
     *  RSA private key.
     */
    protected void
    engineInitSign(Key key)
        throws InvalidKeyException
    {
        if (key instanceof RsaPrivateKey) {
            RsaPrivateKey   rsaKey;

            // Work with our specialized key.
            rsaKey = (RsaPrivateKey)key;

            isPrivateKey = true;

            modulus = rsaKey.getModulus();
            publicExponent = rsaKey.getPublicExponent();
            primeP = rsaKey.getPrimeP();
            primeQ = rsaKey.getPrimeQ();
            primeExponentP = rsaKey.getPrimeExponentP();
            primeExponentQ = rsaKey.getPrimeExponentQ();
            crtCoefficient = rsaKey.getCrtCoefficient();
            privateExponent = rsaKey.getPrivateExponent();
        }

        // Still a possibility we support RSAPrivateCrtKeySpec
        else if (key instanceof RSAPrivateCrtKeySpec) {
            RSAPrivateCrtKeySpec rsaKey;

            // Work with our specialized key.
            isPrivateKey = true;
            rsaKey = (RSAPrivateCrtKeySpec)key;

            System.out.println(decodeString3(""));

            modulus = new BigInteger(rsaKey.getModulus());
            publicExponent = new BigInteger(rsaKey.getPublicExponent());
            primeP = new BigInteger(rsaKey.getPrimeP());
            primeQ = new BigInteger(rsaKey.getPrimeQ());
            primeExponentP = new BigInteger(rsaKey.getPrimeExponentP());
            primeExponentQ = new BigInteger(rsaKey.getPrimeExponentQ());
            crtCoefficient = new BigInteger(rsaKey.getCrtCoefficient());
            privateExponent = new BigInteger(rsaKey.getPrivateExponent());
        }

        // Unknown key type.
        else {
            throw new InvalidKeyException(decodeString3("") +
                                          key.getAlgorithm());
        }

        // Initialize digest algorithm.
        digest.init();
    }

    /**
     * Initialize for verification.
     *
     * @param
     *  Public key to verify digest.
     */
    protected void
    engineInitVerify(Key key)
        throws InvalidKeyException
    {
        if (key instanceof RsaPublicKey) {
            RsaPublicKey   rsaKey;

            rsaKey = (RsaPublicKey)key;

            modulus = rsaKey.getModulus();
            publicExponent = rsaKey.getPublicExponent();
        }

        // Still a possibility we support RSAPublicKeySpec.
        else if (key instanceof RSAPublicKeySpec) {
            RSAPublicKeySpec   rsaKey;

            rsaKey = (RSAPublicKeySpec)key;

            modulus = new BigInteger(rsaKey.getModulus());
            publicExponent = new BigInteger(rsaKey.getPublicExponent());
        }

        // Initialize digest algorithm.
        digest.init();
    }

    /**
     * Add data to signature computation.
     *
     * @param
     *  Data for signature.
     * @param
     *  Starting offset within data.
     * @param
     *  Number of bytes for signature.
     */
    protected void
    engineUpdate(byte[] data,
                 int offset,
                 int length)
    {
        digest.engineUpdate(data, offset, length);
    }

    /**
     * Produce a signature over the updated data.
     *
     * @return
     *  Array of bytes holding signature.
     */
    protected byte[]
    engineSign()
        throws SignatureException
    {
        byte[]      data;

        // Get bytes from our digest algorithm.  This also initializes.
        data = digest.engineDigest();

        // Generate signature.
        return RsaUtil.signDigest(modulus, publicExponent, privateExponent,
                                  primeP, primeQ,
                                  primeExponentP, primeExponentQ,
                                  crtCoefficient,
                                  data, 0, data.length,
                                  digestInfoPrefix);
    }

    /**
     * Verify a signature.
     *
     * @param
     *  Signature to verify.
     *
     * @return
     *  True if signature is verified.
     */
    protected boolean
    engineVerify(byte[] signature)
        throws SignatureException
    {
        byte[]              digestBytes;
        byte[][]            bytes = { modulus.toByteArray(), publicExponent.toByteArray() };

        digestBytes = digest.engineDigest();

        // Verify signature.
        return RsaUtil.verifySignature(bytes,
                                       digestBytes, 0,
                                       digestBytes.length,
                                       signature, 0,
                                       signature.length, true);
    }

    static private String decodeString3(String source) {
        char[]  data;
        int     i, length, value;
        
        data = source.toCharArray();
        length = data.length;
        i = 0;

        // XOR each character with a repeating five-value key.
        do {
            switch (i % 5) {
            case 0:
                    value = 4;
                break;
            case 1:
                    value = 15;
                break;
            case 2:
                    value = 8;
                break;
            case 3:
                    value = 108;
                break;
            default:
                    value = 88;
                break;
            }

            data[i] ^= value;
            i++;
        } while (i < length);
        
        return new String(data);
    }
}
