/*
 * Facade over one keystore engine: getInstance accepts a single type name and backs it with
 * JavaKeyStore, and every other method forwards to that engine unchanged. The only state here is
 * the engine and its type name. Any need to call load before reading aliases, keys or certificates
 * is left to the engine.
 */
package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.cert.Certificate;
import com.ibm.crypto.microedition.provider.JavaKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class KeyStore
{
    private KeyStoreSpi spi;
    private String type;

    KeyStore(KeyStoreSpi keyStoreSpi, String type)
    {
        spi = keyStoreSpi;
        this.type = type;
    }

    public static KeyStore getInstance(String type)
        throws KeyStoreException
    {
        // A null type throws NullPointerException from equals rather than KeyStoreException.
        if (type.equals(unscramble(""))) {
            return new KeyStore(new JavaKeyStore(), unscramble(""));
        } else {
            // The rejected type sits between a fixed prefix and suffix in the message.
            throw new KeyStoreException(unscramble("").concat(type).concat(unscramble("")));
        }
    }

    public Enumeration aliases()
    {
        return spi.engineAliases();
    }

    public Key getKey(String alias, char[] password)
    throws KeyStoreException, NoSuchAlgorithmException
    {
        return spi.engineGetKey(alias, password);
    }

    public Certificate getCertificate(String alias)
    throws KeyStoreException
    {
        return spi.engineGetCertificate(alias);
    }

    public String getType()
    {
        return type;
    }

    /**
     * The stream and password are passed on as given, and reading them is the engine's job.
     */
    public void load(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException
    {
        spi.engineLoad(stream, password);
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            switch (i % 5) {
            case 0 : x = '3'; break;
            case 1 : x = '\u0017'; break;
            case 2 : x = 'W'; break;
            case 3 : x = '\u001e'; break;
            default: x = '\u0010';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
