/*
 * Encrypts and decrypts byte slices with an RSA Cipher, using a WSSKey from setKey. encrypt needs
 * a type-4 key and decrypt a type-3 key, each checked at call time with fault 202. The slice goes
 * straight to doFinal(array, offset, length), so no copy is made.
 */
package com.ibm.pvcws.wss.enc;

import com.ibm.crypto.microedition.Cipher;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

public class RSAHandler implements EncryptionHandler {

    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
    }

    private static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";

    // key used for the encryption/decryption
    private WSSKey _key = null;

    public String getAlias() {
        return ALGORITHM;
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    /**
     * Accepting both key types here lets one instance be switched between the encrypt and decrypt
     * roles by calling setKey again.
     */
    public void setKey(WSSKey key) throws WSSException {
        if (key == null) {
            throw new WSSException("FaultCode:202" + ", null is not allowed to the parameter.");
        } else if (key.getType() != 3 && key.getType() != 4) {
            // only RSA private (3) or public (4) keys are accepted
            throw new WSSException("FaultCode:202" + ", unexpected type of the key [" + key.getType() + "]");
        }
        _key = key;
    }

    /**
     * The key must always come from setKey, because generation is refused.
     */
    public WSSKey getGeneratedKey() throws WSSException {
        throw new WSSException("FaultCode:202" + ", not supported key generation.");
    }

    public WSSKey getKey() {
        return _key;
    }

    public byte[] encrypt(byte[] source, int offset, int length) throws WSSException {
        if (source == null) {
            throw new WSSException("FaultCode:240" + ", null is not allowed to the encryption target.");
        }
        if (_key == null) {
            throw new WSSException("FaultCode:202" + ", null is not allowed to the key for RSA encryption");
        } else if (_key.getType() != 4) {
            throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            // 1 = encrypt mode
            cipher.init(1, _key.getKey());
            // Input too long for the key size, or any other Cipher error, is printed and wrapped
            // as fault 240.
            return cipher.doFinal(source, offset, length);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WSSException("FaultCode:240" + ", RSA encryption failed", ex);
        }
    }

    public byte[] decrypt(byte[] target, int offset, int length) throws WSSException {
        if (target == null) {
            throw new WSSException("FaultCode:250" + ", null is not allowed to the encryption target.");
        }

        if (_key == null) {
            throw new WSSException("FaultCode:202" + ", null is not allowed to the key for RSA decryption");
        } else if (_key.getType() != 3) {
            throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            // 2 = decrypt mode
            cipher.init(2, _key.getKey());
            // Library errors, such as cipher text that fails to decrypt with this key, are printed
            // and wrapped as fault 250.
            return cipher.doFinal(target, offset, length);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WSSException("FaultCode:250" + ", RSA decryption failed", ex);
        }
    }
}
