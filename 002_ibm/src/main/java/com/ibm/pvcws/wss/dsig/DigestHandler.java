package com.ibm.pvcws.wss.dsig;

import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSException;

/**
 * A handler for one digest algorithm. Data is passed as a slice (array, offset, length), so
 * callers need not copy it out first. In verify, a value whose length differs from the computed
 * digest counts as no match, not as an error.
 */
public interface DigestHandler extends WSSBasicHandler {
    /**
     * @return A digest method (algorithm) that this handler supports.
     */
    String getAlgorithm();

    /**
     * Converts the given byte array into a digest value.
     * 
     * @param source The given byte array.
     * @param offset The offset in 'source' where the data to digest should start.
     * @param length The length of the data to digest.
     * @return a byte array that contains the calculated digest value.
     * @throws WSSException if it fails to convert.
     */
    byte[] digest(byte[] source, int offset, int length)
            throws WSSException;

    /**
     * Checks a digest value in a given byte array.
     * 
     * @param target A byte array to be digest.
     * @param toffset The offset in 'target' where the data to digest should start.
     * @param tlength The length of the data to digest in the 'target'.
     * @param value The digest value that the caller wants to test.
     * @param voffset The offset in 'value' where the digest value should start.
     * @param vlength The length digest value in the 'value'. Any two digest values won't be matched
     *            if the lengths are different.
     * @return true if the given digest value matches the calculated value, otherwise false.
     * @throws WSSException if this value can't be verified
     */
    boolean verify(byte[] target, int toffset, int tlength, byte[] value,
            int voffset, int vlength) throws WSSException;
}
