package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.DSAKeyFactory;
import com.ibm.crypto.microedition.provider.RSAKeyFactory;
import com.ibm.crypto.microedition.spec.KeySpec;

public class KeyFactory
{
    private KeyFactorySpi spi;
    private String algorithm;

    KeyFactory (KeyFactorySpi kfSpi, String algorithm)
    {
        spi = kfSpi;
        this.algorithm = algorithm;
    }

    public static KeyFactory getInstance(String algorithm)
    throws NoSuchAlgorithmException
    {
        if (algorithm.equals(unscramble(""))) {
            return new KeyFactory(new RSAKeyFactory(), unscramble(""));
        }
        else if (algorithm.equals(unscramble(""))) {
            return new KeyFactory(new DSAKeyFactory(), unscramble(""));
        } else {
            throw new NoSuchAlgorithmException(algorithm.concat(unscramble("")));
        }
    }

    public Key generatePrivate(KeySpec keySpec)
    throws InvalidKeyException
    {
        return spi.engineGeneratePrivate(keySpec);
    }

    public Key generatePublic(KeySpec keySpec)
    throws InvalidKeyException
    {
        return spi.engineGeneratePublic(keySpec);
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            switch (i % 5) {
            case 0 : x = 'J'; break;
            case 1 : x = '@'; break;
            case 2 : x = 's'; break;
            case 3 : x = '\u0007'; break;
            default: x = 'Q';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
