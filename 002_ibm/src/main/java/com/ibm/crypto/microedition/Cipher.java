/*
 * Wraps one engine per instance: getInstance compares the requested transformation against a fixed
 * set of names and builds a Cipher around a new DESedeCipherB, AESCipherB or RSA engine, whose
 * mode and padding are set at construction. Callers then call init with ENCRYPT_MODE or
 * DECRYPT_MODE and a key, feed data through update, and finish with doFinal. getOutputSize, update
 * and doFinal throw IllegalStateException until some init has succeeded. The class forwards these
 * calls to the engine, so it only validates arguments and tracks whether init has run.
 */
package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.AESCipherB;
import com.ibm.crypto.microedition.provider.DESedeCipherB;
import com.ibm.crypto.microedition.provider.RSA;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;

public class Cipher
{
    /**
     * Assigned at class load; getInstance passes these as the algorithm name, so the
     * transformation string starts with one of them.
     */
    public static String Cipher_DESede = unscramble("");
    public static String Cipher_AES = unscramble("");
    public static String Cipher_RSA = unscramble("");
    /**
     * The only two opmode values init accepts; any other value throws InvalidKeyException before
     * the engine sees it.
     */
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;
    private CipherSpi spi;
    private String algorithmName;
    private String mode;
    private String padding;
    private String transformation;
    /**
     * Becomes true after the first successful init and is never reset here, so the checks keep
     * passing after doFinal; whether the engine can go on is up to the engine.
     */
    private boolean initialized = false;
    private int opMode = 0;

    private Cipher (CipherSpi impl, String algorithm, String mode, String padding)
    throws NoSuchAlgorithmException
    {

        spi = impl;
        algorithmName = algorithm;
        this.mode = mode;
        this.padding = padding;
        // getAlgorithm returns this combined string rather than algorithmName alone.
        transformation = new StringBuffer(String.valueOf(algorithmName)).append("").append(mode).append("").append(padding).toString();
        // Mode then padding go to the engine before any init; if the engine rejects either,
        // NoSuchAlgorithmException leaves getInstance and no Cipher is returned.
        spi.engineSetMode(mode);
        spi.engineSetPadding(padding);
    }



    public final static Cipher getInstance(String transformation)
        throws NoSuchAlgorithmException
    {
        if (transformation == null)
            throw new NoSuchAlgorithmException(unscramble(""));

        // Names are tried in order and the first match wins; each match creates a fresh engine, so
        // instances never share engine state.
        if (transformation.equals(unscramble(""))) {
            return new Cipher(new DESedeCipherB(),Cipher.Cipher_DESede,unscramble(""),unscramble(""));
        }

        if (transformation.equals(unscramble(""))) {
            return new Cipher(new AESCipherB(),Cipher.Cipher_AES,unscramble(""),unscramble(""));
        }

        // All three RSA branches pass an empty mode and differ only in the padding handed to the
        // engine.
        if (transformation.equals(unscramble(""))) {
            return new Cipher(new RSA(),Cipher.Cipher_RSA,"",unscramble(""));
        }

        if (transformation.equals(unscramble(""))) {
            return new Cipher(new RSA(),Cipher.Cipher_RSA,"",unscramble(""));
        }

        if (transformation.equals(unscramble(""))) {
            return new Cipher(new RSA(),Cipher.Cipher_RSA,"",unscramble(""));
        }

        // Any name that matched nothing ends up here, and the requested name leads the message.
        throw new NoSuchAlgorithmException(transformation.concat(unscramble("")));
    }

    public final String getAlgorithm()
    {
        return transformation;
    }

    public final int getBlockSize()
    {
        return spi.engineGetBlockSize();
    }

    public final int getOutputSize(int in_len) throws IllegalStateException
    {
        // The init check comes first, so an uninitialized cipher reports IllegalStateException
        // even for a negative length.
        if (!initialized)
            throw new IllegalStateException(unscramble(""));
        if (in_len < 0)
            throw new IllegalArgumentException(unscramble(""));

        return spi.engineGetOutputSize(in_len);
    }

    public final byte[] getIV()
    {
        return spi.engineGetIV();
    }

    public final AlgorithmParameterSpec getParameterSpec()
    {
        return spi.engineGetParameterSpec();
    }

    public final void init(int opmode, Key key)
        throws InvalidKeyException
    {
        if ( (opmode != ENCRYPT_MODE) && (opmode != DECRYPT_MODE) )
            throw new InvalidKeyException(unscramble(""));

        // If engineInit throws, the two fields below keep their old values, so an earlier
        // successful init still counts.
        spi.engineInit(opmode, key);

        initialized = true;
        opMode = opmode;
    }

    public final void init(int opmode, Key key, AlgorithmParameterSpec param)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ( (opmode != ENCRYPT_MODE) && (opmode != DECRYPT_MODE) )
            throw new InvalidKeyException(unscramble(""));

        spi.engineInit(opmode, key, param);
        initialized = true;
        opMode = opmode;
    }

    public final byte[] update(byte[] in)
        throws IllegalStateException
    {

        if (initialized == false) {
            throw new IllegalStateException(unscramble(""));
        }
        if (in == null) {
            throw new IllegalArgumentException(unscramble(""));
        }
        // Empty input returns null without calling the engine, so callers must handle a null
        // result.
        if (in.length == 0) return null;

        byte[] outbuf = spi.engineUpdate(in, 0, in.length);
        return outbuf;
    }

    public final byte[] update(byte[] in, int offset, int inLen)
        throws IllegalStateException
    {

        if (initialized == false)
            throw new IllegalStateException(unscramble(""));

        // in.length - offset is the room left after offset: with length 10 and offset 4, inLen 6
        // passes and 7 throws. An offset past the end makes the room negative, so every inLen of
        // zero or more is rejected.
        if ((in == null) || (offset<0) || (inLen > (in.length - offset)) || (inLen < 0)) {
            throw new IllegalArgumentException(unscramble(""));
        }

        if (inLen == 0) return null;

        byte[] outbuf = spi.engineUpdate(in, offset, inLen);
        return outbuf;
    }

    public final byte[] doFinal()
        throws IllegalStateException, GeneralSecurityException
    {
        if (!initialized)
            throw new IllegalStateException(unscramble(""));
        // Passes a null input with zero offset and length, so the engine must accept a null array
        // when the length is zero.
        return spi.engineDoFinal(null, 0, 0);
    }

    public final byte[] doFinal(byte[] in)
        throws IllegalStateException, GeneralSecurityException

    {
        if (!initialized)
            throw new IllegalStateException(unscramble(""));
        if (in == null)
            throw new IllegalArgumentException(unscramble(""));
        // Unlike update, an empty array is not short-circuited here; it still reaches the engine's
        // final step.
        return spi.engineDoFinal(in, 0, in.length);
    }

    public final byte[] doFinal(byte[] in, int offset, int inLen)
        throws IllegalStateException, GeneralSecurityException {

        if (!initialized)
        throw new IllegalStateException(unscramble(""));
        if ((in == null) || (offset < 0) || (inLen < 0) || (inLen > (in.length - offset)))
            throw new IllegalArgumentException(unscramble(""));

        return spi.engineDoFinal(in, offset, inLen);
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            // The XOR key character is picked by position mod 5, so positions 0, 5 and 10 share
            // one character; applying the same key twice restores the input.
            switch (i % 5) {
            case 0 : x = '['; break;
            case 1 : x = '['; break;
            case 2 : x = 'i'; break;
            case 3 : x = '#'; break;
            default: x = 'W';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
