package com.ibm.pvcws.wss.dsig;

import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

/**
 * A handler for one signature algorithm. A key must be set with setKey before sign or verify is
 * called. Data and signature values are passed as array slices (array, offset, length). verify
 * answers whether the value matches, and throws only when verification cannot be carried out.
 */
public interface SignatureHandler extends WSSBasicHandler {
    /**
     * @return A signature method (algorithm) that this handler supports.
     */
    String getAlgorithm();

    /**
     * set a key to generate a signature value or to verify a signature value.
     * 
     * @param key A WSSKey object
     * @throws WSSException if this key is not supported
     */
    void setKey(WSSKey key) throws WSSException;

    /**
     * Generates a signature from the given byte array.
     * 
     * @param source The given byte array.
     * @param offset The offset in 'source' where the data to sign should start.
     * @param length The length of the data to sign.
     * @return a byte array that contains the calculated signature value.
     * @throws WSSException if it fails to generate a signature value.
     */
    byte[] sign(byte[] source, int offset, int length) throws WSSException;

    /**
     * Verifies and checks a signature in a given byte array.
     * 
     * @param target A byte array to be signed.
     * @param toffset The offset in 'target' where the signed data should start.
     * @param tlength The length of the signed data in the 'target'.
     * @param value The signature value that the caller wants to test.
     * @param voffset The offset in 'value' where the signature value should start.
     * @param vlength The length signature value in the 'value'.
     * @return true if the given signature value matches the calculated value, otherwise false.
     * @throws WSSException if this value can't be verified
     */
    boolean verify(byte[] target, int toffset, int tlength, byte[] value,
            int voffset, int vlength) throws WSSException;
}
