package com.ibm.crypto.microedition.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A Relative Distinguished Name -- one or more AVAs (Attribute Value Assertions).
 */
public class RDN {

    /** The Attribute Value Assertions that make up this Relative Distinguished Name */
    AVA[] avas;

    /**
     * Constructs a new RDN from an input stream of DER-encoded data.
     *
     * @param in InputStream of a DER-encoded set of AVAs.
     * @exception IOException if the data is not a valid encoding
     */
    RDN(InputStream in) throws IOException {
        // read tag; must have 0x31 (SET OF) for RDN tag
        if (in.read() != 0x31) {
            throw new IOException(decodeString(""));
        }
        int len = in.read();
        len = DerDecoder.getLength(len, in);
        if (len < 0) {
            throw new IOException("Invalid RDN length");
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        byte[] chunk = new byte[Math.min(len, 1024)];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new IOException("Truncated RDN encoding");
            }
            encoded.write(chunk, 0, n);
            remaining -= n;
        }
        byte[] AVAEncoding = encoded.toByteArray();

        Vector allavas = new Vector(5);
        ByteArrayInputStream ava_bis = new ByteArrayInputStream(AVAEncoding);
        while (ava_bis.available() > 0) {
            AVA ava = null;
            try {
                ava = new AVA(ava_bis); 
            }  catch (IOException e) {
                throw new IOException(decodeString("") + e.getMessage());
            }
            allavas.addElement(ava);
        }
        avas = new AVA[allavas.size()];
        for (int i = 0; i < allavas.size(); i++) {
            avas[i] = (AVA)allavas.elementAt(i);
        }
        ava_bis = null;
    }

    /**
     * Constructs a new RDN from a set of AVAs.
     *
     * @param theavas the AVAs that make up the RDN. 
     */
    public RDN(AVA[] theavas) {

        avas = new AVA[theavas.length];
        for (int i=0; i < theavas.length; i++) {
            avas[i] = theavas[i];
        }
    }

    /**
     * Constructs a new RDN with room for the given number of AVAs.
     *
     * @param size the number of AVAs in the RDN. 
     */
    RDN(int size) {
        avas = new AVA[size];
    }
    
    /**
     * Compares this RDN with another object.
     * 
     * @return true if the object is an RDN with the same AVAs.
     */
    public boolean equals(Object object) {
        if (object instanceof RDN) {
            return matches((RDN) object);
        }
        else
            return false;
    }

    /**
     * Checks whether the given RDN has the same AVAs in the same order.
     *
     * @return true if both RDNs match.
     */
    boolean matches(RDN rdn) {
        if (rdn == this) return true;

        if (avas.length != rdn.avas.length) return false;

        for (int i = 0; i < avas.length; i++) {
            if (!avas[i].sameAs(rdn.avas[i])) return false;
        }
        return true;
    }

    /**
     * Returns a string representation of this RDN.
     *
     * @return the string representation of this RDN.
     */
    public String toString() {
        String temp = null;
       
        for (int i = 0; i < avas.length; i++) {
            if (temp == null) {
                temp = avas[i].toString();
            } else {
                temp = temp + decodeString("") + avas[i];
            }
        }
        return temp;
    }

    public int size() {
        return avas.length;
    }

    public AVA getAVA(int i) {
        return avas[i];
    }

    /**
     * Output this AVA set in RFC1779 format
     * @return string in RFC1779 format
     */
    public String toRFC1779String() {
        String temp = null;

        for (int i = 0; i < avas.length; i++) {
            if (temp == null)
                temp = avas[i].toRFC1779String();
            else
                temp = temp + decodeString("") + avas[i];
        }
        return temp;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        int k = c.length;
        int i = 0;
        do {
            int j;
            switch (i % 5) {
                case 0:
                    j = 55;
                    break;
                case 1:
                    j = 92;
                    break;
                case 2:
                    j = 33;
                    break;
                case 3:
                    j = 10;
                    break;
                default:
                    j = 5;
                    break;
            }
            c[i] = (char) (c[i] ^ j);
            i++;
        } while (i < k);
        return new String(c);
    }
}
