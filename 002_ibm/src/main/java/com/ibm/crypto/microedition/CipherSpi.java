/*
 * Abstract engine that Cipher forwards to. Cipher calls engineSetMode and engineSetPadding at
 * construction, then engineInit, then engineUpdate and engineDoFinal with ranges it has already
 * bounds-checked. Subclasses must supply every operation except engineGetKeySize.
 */
package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;

public abstract class CipherSpi
{

    protected CipherSpi () { }

    protected abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

    protected abstract void engineSetPadding(String padding) throws NoSuchAlgorithmException;

    protected abstract int engineGetBlockSize();

    protected abstract int engineGetOutputSize(int inputLen);

    protected abstract byte[] engineGetIV();

    protected abstract AlgorithmParameterSpec engineGetParameterSpec();

    protected abstract void engineInit(int opmode, Key key)
        throws InvalidKeyException;

    protected abstract void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    protected abstract byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

    /**
     * Cipher's no-argument doFinal calls this with a null input and an offset and length of zero.
     */
    protected abstract byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws GeneralSecurityException;

    /**
     * By default every key is rejected with InvalidKeyException; subclasses that can size keys
     * override this.
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        throw new InvalidKeyException(unscramble(""));
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            // The key character depends on position mod 5, and XOR applied twice with the same key
            // gives back the input.
            switch (i % 5) {
            case 0 : x = '^'; break;
            case 1 : x = '\t'; break;
            case 2 : x = '"'; break;
            case 3 : x = 'P'; break;
            default: x = ' ';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
