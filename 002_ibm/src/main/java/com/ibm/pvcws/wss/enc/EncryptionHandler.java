package com.ibm.pvcws.wss.enc;

import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

/**
 * A handler for one XML Encryption algorithm. A key must be set with setKey before encrypt or
 * decrypt is called. getGeneratedKey returns a new key suited to the algorithm, or throws when the
 * handler offers no key generation. Input is passed as an array slice (array, offset, length).
 */
public interface EncryptionHandler extends WSSBasicHandler {
    /**
     * @return An encryption algorithm that this handler supports.
     */
    String getAlgorithm();

    /**
     * Sets a key instance that is used exclusively for encryption and decryption with this cipher
     * suite.
     * 
     * @param key a WSSKey instance that this cipher suite uses internally.
     * @throws WSSException if this cipher suite supports no specified WSSKey instance.
     */
    void setKey(WSSKey key) throws WSSException;

    /**
     * @return a WSSKey that this handler is currently using to encrypt/decrypt data, null if no one
     *         was set.
     */
    WSSKey getKey();

    /**
     * Generates a new key suited to this handler.
     * 
     * @return a newly generated key.
     * @throws WSSException if key generation fails or is not supported.
     */
    WSSKey getGeneratedKey() throws WSSException;

    /**
     * Encrypts a given byte array.
     * 
     * @param source The given byte array.
     * @param offset The offset in 'source' where a plain text should start.
     * @param length The length of the plain text.
     * @return a byte array that contains the cipher text.
     * @throws WSSException if it fails to encrypt.
     */
    byte[] encrypt(byte[] source, int offset, int length) throws WSSException;

    /**
     * Decrypts a given byte array.
     * 
     * @param target A byte array to be decrypted.
     * @param offset The offset in 'target' where the cipher text should start.
     * @param length The length of the cipher text.
     * @return a byte array that contains a decrypted plain text or shared key.
     * @throws WSSException if the ciphertext can't be decoded
     */
    byte[] decrypt(byte[] target, int offset, int length) throws WSSException;
}
