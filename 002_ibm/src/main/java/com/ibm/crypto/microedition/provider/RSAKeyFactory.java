/*
 * Checks the key spec passed for RSA key creation: each method accepts only an EncodedKeySpec
 * whose format string passes a fixed comparison. Otherwise it throws InvalidKeyException with the
 * spec or its format added to the message. Once both checks pass, each method returns null and
 * builds no key object.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.KeyFactorySpi;
import com.ibm.crypto.microedition.spec.EncodedKeySpec;
import com.ibm.crypto.microedition.spec.KeySpec;

public class RSAKeyFactory extends KeyFactorySpi {

    /**
     * A null keySpec fails the instanceof test, so it also ends in InvalidKeyException with "null"
     * in the message.
     */
    public Key engineGeneratePrivate(KeySpec keySpec) throws InvalidKeyException {
        if (!(keySpec instanceof EncodedKeySpec))
            throw new InvalidKeyException(decodeString("") + keySpec);
        EncodedKeySpec encKeySpec = (EncodedKeySpec) keySpec;
        String format = encKeySpec.getFormat();
        // equals is called on the returned format, so a spec reporting a null format throws
        // NullPointerException instead.
        if (!format.equals(decodeString(""))) {
            throw new InvalidKeyException(decodeString("") + encKeySpec.getFormat());
        }

        return null;
    }

    /**
     * Applies the same two checks as engineGeneratePrivate.
     */
    public Key engineGeneratePublic(KeySpec keySpec) throws InvalidKeyException {
        if (!(keySpec instanceof EncodedKeySpec))
            throw new InvalidKeyException(decodeString("") + keySpec);
        EncodedKeySpec encKeySpec = (EncodedKeySpec) keySpec;
        String format = encKeySpec.getFormat();
        if (!format.equals(decodeString(""))) {
            throw new InvalidKeyException(decodeString("") + encKeySpec.getFormat());
        }
        return null;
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
                    j = 56;
                    break;
                case 1:
                    j = 3;
                    break;
                case 2:
                    j = 52;
                    break;
                case 3:
                    j = 12;
                    break;
                default:
                    j = 88;
                    break;
            }
            // The same XOR applied a second time restores the input.
            c[i] = (char) (c[i] ^ j);
            i++;
        } while (i < k);
        return new String(c);
    }
}
