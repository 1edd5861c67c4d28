/*
 * Wraps a key-generation engine chosen by name. getInstance either throws for a refused name or
 * builds a DESedeKeyGenerator. init then forwards a key size, and generateKey forwards to the same
 * engine.
 */
package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.DESedeKeyGenerator;

public class KeyGenerator
{
    private KeyGeneratorSpi spi;
    private String algorithm;

    protected KeyGenerator (KeyGeneratorSpi keyGenSpi, String algorithm)
    {
        spi = keyGenSpi;
        this.algorithm = algorithm;
    }

    public final String getAlgorithm()
    {
        return algorithm;
    }

    /**
     * A null algorithm throws NullPointerException from equals, not NoSuchAlgorithmException.
     */
    public final static KeyGenerator getInstance(String algorithm)
        throws NoSuchAlgorithmException
    {
        // This name is tested first and refused with its own message before the supported name is
        // checked.
        if (algorithm.equals(unscramble(""))) {
            throw new NoSuchAlgorithmException(unscramble(""));
        }

        if (algorithm.equals(unscramble(""))) {
            return new KeyGenerator(new DESedeKeyGenerator(), unscramble(""));
        }

        throw new NoSuchAlgorithmException(algorithm.concat(unscramble("")));
    }

    /**
     * There is no range check here; the engine decides which key sizes it accepts.
     */
    public final void init(int keysize)
    {
        spi.setKeySize(keysize);
    }

    public final Key generateKey()
    {
        return spi.generateKey();
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            switch (i % 5) {
            case 0 : x = ','; break;
            case 1 : x = '\u0010'; break;
            case 2 : x = '\u0015'; break;
            case 3 : x = '5'; break;
            default: x = '\u001c';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
