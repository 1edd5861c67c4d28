package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.SHA;

public class MessageDigest
{
    private String algorithm;
    private MessageDigestSpi spi;
    private boolean initialized = false;

    private MessageDigest(MessageDigestSpi impl, String algorithm)
    {
        this.spi = impl;
        this.algorithm = algorithm;

    }

    public static MessageDigest getInstance(String algorithm)
        throws NoSuchAlgorithmException
    {
        if(algorithm.equals(unscramble(""))){
            return  new MessageDigest(new SHA(), algorithm);
        } else {
            throw new NoSuchAlgorithmException(algorithm.concat(unscramble("")));
        }
    }

    public void update(byte input)
    {
        spi.engineUpdate(input);
        initialized = true;
    }

    public void update(byte[] input, int offset, int len)
    {
        if (input == null) {
            throw new IllegalArgumentException(unscramble(""));
        }
        if (input.length - offset < len){
            throw new IllegalArgumentException(unscramble(""));
        }

        spi.engineUpdate(input, offset,len);
        initialized = true;
    }

    public void update(byte[] input)
    {
        spi.engineUpdate(input, 0, input.length);
        initialized = true;
    }

    public byte[] digest(){
        byte[] digest = spi.engineDigest();
        initialized = false;
        return digest;
    }

    public int digest(byte[] buf, int offset, int length)
        throws DigestException
    {
        int engLen;
        if (buf == null) {
            throw new IllegalArgumentException(unscramble(""));
        }
        if (buf.length - offset < length){
            throw new IllegalArgumentException(unscramble(""));
        }

        engLen = spi.engineDigest(buf, offset, length);
        initialized = true;
        return engLen;
    }

    public byte[] digest(byte[] input)
    {
        update(input);
        return  digest();
    }

    public static boolean isEqual(byte[] digesta, byte[] digestb)
    {
        if (digesta.length != digestb.length) {
            return false;
        }

        for (int i = 0; i < digesta.length; i++) {
            if (digesta[i] != digestb[i])
                return false;
        }

        return true;
    }

    public void reset()
    {
        spi.engineReset();
        initialized = false;
    }

    public final String getAlgorithm()
    {
        return algorithm;
    }
    public final int getDigestLength()
    {
        return spi.engineGetDigestLength();
    }

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            switch (i % 5) {
            case 0 : x = 'e'; break;
            case 1 : x = '\u0006'; break;
            case 2 : x = '"'; break;
            case 3 : x = ','; break;
            default: x = 'Y';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
