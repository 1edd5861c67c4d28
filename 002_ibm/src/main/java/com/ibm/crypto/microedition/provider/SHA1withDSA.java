/*
 * Signs and verifies data with DSA over a SHA digest. An init method takes the secret x or public
 * y, plus the group values p, q and g, from either a DH-style key object or a DSA spec. It records
 * the mode and resets the shared SHA instance. Updates then feed that digest, and engineSign or
 * engineVerify finishes it, which also resets it for the next message. Signatures are written and
 * read as a sequence of two integers r and s, each with a one-byte length.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.SecureRandom;
import com.ibm.crypto.microedition.SignatureException;
import com.ibm.crypto.microedition.SignatureSpi;
import com.ibm.crypto.microedition.spec.DSAPrivateKeySpec;
import com.ibm.crypto.microedition.spec.DSAPublicKeySpec;

/**
 * Implementation of the digital signature algorithm with SHA hash.
 */
public class  SHA1withDSA
    extends SignatureSpi
{
    /**
     * The three mode values also serve as indexes into stateNames, so toString relies on them
     * staying 0, 1 and 2.
     */
    private static final int    STATE_NONE = 0;
    private static final int    STATE_SIGN = 1;
    private static final int    STATE_VERIFY = 2;
     private static final String[]   stateNames = {decodeString2(""), decodeString2(""), decodeString2("")};
    
    /** Current message for digest. */
    private SHA digest;

    /** Current digest algorithm state. */
    private int state;

    /** Parameters used with DSA. */
    private DsaParams params;

    /** DSA public key. */
    private BigInteger publicKeyY;

    /** DSA private key. */
    private BigInteger privateKey;

    /** Prime for DSA calculations. */
    private BigInteger prime;

    /** Sub-prime for DSA calculations. */
    private BigInteger subprime;

    /** Generator for DSA calculations. */
    private BigInteger generator;

    /**
     * Construct digital signature algorithm.
     */
    public
    SHA1withDSA()
    {
        state = STATE_NONE;
        digest = new SHA();
    }

    /**
     * Initialize for signature.
     *
     * @param
     *  Private key to sign digest.
     */
    protected void
    engineInitSign(Key key) throws InvalidKeyException
    {
        // Records signing mode, which toString later reports.
        state = STATE_SIGN;

        //  DH private key object.
        if (key instanceof DhPrivateKey) {
            DhPrivateKey   dhKey;

            //  Get instance of DH private key.
            dhKey = (DhPrivateKey)key;
            
            // Both key branches fill the same fields, the secret x plus p, q and g, which
            // engineSign reads.
            privateKey = dhKey.getX();

            params = dhKey.getParams();

            // Without group parameters the key cannot supply p, q and g, so it is rejected.
            if (params == null) {
                throw new InvalidKeyException(decodeString2(""));
            }

            prime = params.getP();
            subprime = params.getQ();
            generator = params.getG();
        }
        
        //  DSA private key object.
        else if (key instanceof DSAPrivateKeySpec) {
            DSAPrivateKeySpec   dsaKey;
            
            //  Get instance of DSA private key.
            dsaKey = (DSAPrivateKeySpec)key;
            
            privateKey = new BigInteger(dsaKey.getX());
            prime = new BigInteger(dsaKey.getP());
            subprime = new BigInteger(dsaKey.getQ());
            generator = new BigInteger(dsaKey.getG());
        }

        // Unknown key type.
        else {
            throw new InvalidKeyException(decodeString2("") +
                                          key.getAlgorithm());
        }

        // Initialize digest algorithm.
        digest.init();
    }

    /**
     * Initialize for verification.
     *
     * @param
     *  Key used for signature verification.
     */
    protected void
    engineInitVerify(Key key)
        throws InvalidKeyException
    {
        state = STATE_VERIFY;

        // DH public key object.
        if (key instanceof DhPublicKey) {
            DhPublicKey     dhKey;

            // Get instance of DH public key.
            dhKey = (DhPublicKey)key;
            
            // Verification needs y together with p, q and g. Private-key fields set by an earlier
            // sign init are left as they were.
            publicKeyY = dhKey.getY();

            params = dhKey.getParams();

            if (params == null) {
                throw new InvalidKeyException(decodeString2(""));
            }

            prime = params.getP();
            subprime = params.getQ();
            generator = params.getG();
        }

        // DSA public key object.
        else if (key instanceof DSAPublicKeySpec) {
            DSAPublicKeySpec    dsaKey;

            // Get instance of DSA public key.
            dsaKey = (DSAPublicKeySpec)key;
            
            publicKeyY = new BigInteger(dsaKey.getY());
            prime = new BigInteger(dsaKey.getP());
            subprime = new BigInteger(dsaKey.getQ());
            generator = new BigInteger(dsaKey.getG());
        }

        // Unknown key type.
        else {
            throw new InvalidKeyException(decodeString2("") +
                                          key.getAlgorithm());
        }

        // Initialize digest algorithm.
        digest.init();
    }

    /**
     * Compute the inverse of a modulo m with the extended Euclidean
     * algorithm.
     */
    private BigInteger
    modInverse(BigInteger a, BigInteger m)
    {
        BigInteger q;
        BigInteger x1;
        BigInteger x2;
        BigInteger y1;
        BigInteger y2;
        BigInteger x;
        BigInteger y;

        x2 = BigInteger.ZERO;
        y2 = BigInteger.ONE;
        y = a;
        x = m;

        // Each pass is one division step of the extended Euclidean algorithm. y holds the running
        // remainder and x2 the coefficient of a, and the loop ends when the remainder reaches
        // zero. Example with a=3, m=7: q=2 gives y=1 and x2=1, then q=3 gives y=0 and x2=-2.
        do {
            q = x.divide(y);

            x1 = y;
            y = x.subtract(q.multiply(x1));
            x = x1;
            y1 = y2;
            y2 = x2.subtract(q.multiply(y1));
            x2 = y1;
        } while(y.compareTo(BigInteger.ZERO) > 0);

        // The remainder keeps the sign of x2, so the result can be negative (-2 in the example
        // above). engineSign adds the modulus afterwards: -2+7=5, and 3*5=15 is 1 mod 7.
        return x2.remainder(m);
    }

    /**
     * Sign previous updates.
     *
     * @return
     *  Signature.
     */
    protected byte[]
    engineSign()
        throws SignatureException
    {
        SecureRandom        random;
        BigInteger          H;
        BigInteger          k;
        BigInteger          r;
        BigInteger          s;
        BigInteger          x;
        BigInteger          invK;
        byte[]      bytes;
        byte[]      rBytes;
        byte[]      sBytes;
        int                 bitLength;

        // Get digest as bytes.
        bytes = digest.engineDigest();

        // Initialize random number generator.
        random = new SecureRandom();

        // Draws again until 1 < k < q, so k lies in 2..q-1 and is never zero mod q.
        do {
            // Pick a random k.
            bitLength = subprime.bitLength();
            k = BigInteger.random(subprime, random);

            // Check random number for validity.
        } while((k.compareTo(subprime) >= 0) ||
                (k.compareTo(BigInteger.ONE) <= 0));

        invK = modInverse(k, subprime);

        if (invK.compareTo(BigInteger.ZERO) < 0) {
            invK = invK.add(subprime);
        }

        // r = (g^k mod p) mod q.
        r = generator.modPow(k, prime);
        r = r.remainder(subprime);

        // The digest is read as an unsigned number so that a set top bit does not make H negative.
        H = new BigInteger(1, bytes);
        x = privateKey;

        // s = k^-1 * (H + x*r) mod q, using the inverse found above.
        s = H.add(x.multiply(r)).multiply(invK).remainder(subprime);

        rBytes = r.toByteArray();
        sBytes = s.toByteArray();
        // Six header bytes are added: a sequence tag and body length, then a tag and a length for
        // each integer. Example: rBytes of 20 and sBytes of 21 give 47 bytes, with bytes[1] = 45.
        bytes = new byte[rBytes.length + sBytes.length + 6];

        bytes[0] = 0x30;
        bytes[1] = (byte)(bytes.length - 2);
        bytes[2] = 0x2;
        bytes[3] = (byte)rBytes.length;

        System.arraycopy(rBytes, 0, bytes, 4, rBytes.length);

        bytes[4 + rBytes.length] = 0x2;
        bytes[5 + rBytes.length] = (byte)sBytes.length;

        System.arraycopy(sBytes, 0, bytes, 6 + rBytes.length, sBytes.length);

        return bytes;
    }

    /**
     * Update DSA calculation with byte array.
     *
     * @param
     *  New date to include in signature.
     * @param
     *  Starting offset in array.
     * @param
     *  Number of bytes to include.
     */
    protected void
    engineUpdate(byte[] b, int off, int len)
        throws SignatureException
    {
        // Data goes only into the digest; the key is applied when signing or verifying.
        digest.engineUpdate(b, off, len);
    }

    /**
     * Verify a DER-encoded signature against the updated data.
     *
     * @param
     *  Signature to verify.
     * @return
     *  True if signature is verified.
     */
    protected boolean
    engineVerify(byte[] signature)
        throws SignatureException
    {
        BigInteger      H;
        BigInteger      q;
        BigInteger      s_1;
        BigInteger      u1;
        BigInteger      u2;
        BigInteger      zero;
        BigInteger      r;
        BigInteger      s;
        BigInteger      v;
        byte[]          bytes;
        byte            rByteLength;
        byte            sByteLength;
        byte[]          rBytes;
        byte[]          sBytes;
        int             index;

        zero = BigInteger.ZERO;
        index = 0;

        // At least two bytes are needed before signature[1] can be read below.
        if (signature.length < 2) {
            return false;
        }

        // A single zero byte may come before the sequence tag; index then becomes 1 and shifts
        // every later position.
        if (signature[index] != 0x30) {
            if (signature[0] != 0 || signature[1] != 0x30) {
                throw new SignatureException(decodeString2(""));
            }

            index = 1;
        }

        if (signature.length < 4 + index) {
            return false;
        }

        // The layout from index is: sequence tag, sequence length, integer tag, length of r, r
        // itself, then tag and length of s. Only the lengths are read; the sequence length and the
        // integer tags are not checked.
        rByteLength = signature[3 + index];

        // Lengths are signed bytes, so any value above 127 reads negative and fails here. Example:
        // rByteLength 20 with index 0 needs at least 26 bytes, so the length of s at position 25
        // exists.
        if (rByteLength < 0 || signature.length < 6 + rByteLength + index) {
            return false;
        }

        rBytes = new byte[rByteLength];
        ByteUtil.copyBytes(signature, 4 + index, rBytes.length, rBytes, 0);
        // r and s are read as unsigned values, so a leading zero byte does not change them.
        r = new BigInteger(1, rBytes);
        sByteLength = signature[5 + rBytes.length + index];

        if (sByteLength < 0 ||
            signature.length < 6 + rByteLength + index + sByteLength) {
            return false;
        }

        sBytes = new byte[sByteLength];
        ByteUtil.copyBytes(signature, 6 + rByteLength + index, sBytes.length, sBytes, 0);
        s = new BigInteger(1, sBytes);

        // Both values must lie in 1..q-1 before any inverse is taken; an s of zero would have no
        // inverse mod q.
        if (r.compareTo(zero) <= 0) {
            return false;
        }

        if (s.compareTo(zero) <= 0) {
            return false;
        }

        if (r.compareTo(subprime) >= 0) {
            return false;
        }

        if (s.compareTo(subprime) >= 0) {
            return false;
        }

        q = subprime;

        // get bytes of calculated digest
        bytes = digest.engineDigest();
        // Finishing the digest here also resets it, just as in engineSign.
        H = new BigInteger(1, bytes);

        // u1 = H/s mod q and u2 = r/s mod q, both using the same inverse of s.
        s_1 = s.modInverse(q);
        u1 = H.multiply(s_1).remainder(q);
        u2 = r.multiply(s_1).remainder(q);

        // v = ((g^u1 * y^u2) mod p) mod q. The signature is accepted only when v equals r.
        v = generator.modPow(u1, prime);
        v = v.multiply(publicKeyY.modPow(u2, prime)).remainder(prime);
        v = v.remainder(q);

        if (r.compareTo(v) != 0) {
            return (false);
        }

        return (true);
    }

    /**
     * Print information.
     *
     * @return
     *  Information string.
     */
    public String
    toString()
    {
        StringBuffer    buffer;

        buffer = new StringBuffer(128);

        buffer.append(decodeString2(""));
        // The mode indexes stateNames directly, so it must stay within 0..2.
        buffer.append(stateNames[state]);
        buffer.append(')');

        // Before any init there is no key, so only the mode is reported.
        if (state == STATE_NONE) {
            return buffer.toString();
        }
        
        buffer.append(decodeString2(""));
        buffer.append(decodeString2(""));
        buffer.append(decodeString2(""));
        buffer.append(decodeString2(""));
        buffer.append(decodeString2(""));
        buffer.append(decodeString2(""));
        buffer.append("\n");

        return buffer.toString();
    }

    private static String decodeString2(String source) {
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
                    value = 32;
                break;
            case 2:
                    value = 74;
                break;
            case 3:
                    value = 26;
                break;
            default:
                    value = 3;
                break;
            }

            data[i] ^= value;
            i++;
        } while (i < length);
        
        return new String(data);
    }
}
