package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSBasicHandler;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A data or key encryption algorithm of XML Encryption.
 */
public interface EncryptionHandler extends WSSBasicHandler {

	/**
	 * Returns the algorithm URI.
	 */
	public String getAlgorithm();

	/**
	 * Writes the parameters of the algorithm into the given method element.
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Reads the parameters of the algorithm from the given method element.
	 */
	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Generates a new key for the algorithm.
	 */
	public WSSKey generateKey() throws WSSException;

	/**
	 * Makes a key of the algorithm from its octets.
	 */
	public WSSKey generateKey(byte[] octets) throws WSSException;

	/**
	 * Encrypts length bytes of data starting at offset with key, as made by generateKey. param
	 * holds the algorithm parameters, such as those that unmarshalParameter read.
	 */
	public byte[] encrypt(WSSKey key, AlgorithmParameterSpec param, byte[] data, int offset,
			int length) throws WSSException;

	/**
	 * Reverses encrypt; it needs the same key and the same parameters that were used to encrypt.
	 */
	public byte[] decrypt(WSSKey key, AlgorithmParameterSpec param, byte[] data, int offset,
			int length) throws WSSException;
}
