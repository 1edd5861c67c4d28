package com.ibm.crypto.microedition;

public abstract class MessageDigestSpi {

    protected MessageDigestSpi() {
    }

    protected int engineGetDigestLength() {
        return 0;
    }

    protected abstract void engineUpdate(byte input);

    protected abstract void engineUpdate(byte[] input, int offset, int len);

    protected abstract byte[] engineDigest();

    protected int engineDigest(byte[] buf, int offset, int len)
        throws DigestException {

        byte[] tmpDigest;

        // get the entire digest
        tmpDigest = engineDigest();

        // see if this will fit into the given buffer
        if (len < tmpDigest.length) {
            throw new DigestException(unscramble(""));
        }


        // see if this will fit into buf after the offset
        if ((buf.length - offset) < tmpDigest.length) {
            throw new DigestException(unscramble(""));
        }

        // fill output buffer
        System.arraycopy(tmpDigest, 0, buf, offset, tmpDigest.length);
        return tmpDigest.length;
    }

    protected abstract void engineReset();

    // Decodes an encoded string literal with a repeating 5-char XOR key.
    private static String unscramble(String s) {
        char chars[] = s.toCharArray();
        int n = chars.length;
        int i = 0;
        do {
            char x = 0;
            switch (i % 5) {
            case 0 : x = 'B'; break;
            case 1 : x = 'g'; break;
            case 2 : x = 'p'; break;
            case 3 : x = '&'; break;
            default: x = 'U';
            }
            chars[i] = (char)(chars[i] ^ x);
            ++i;
        } while (i < n);
        return new String(chars);
    }
}
