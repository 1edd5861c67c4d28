package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSBasicHandler;
import com.ibm.pvcws.wss.internal.context.Context;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A digest algorithm of XML Signature.
 */
public interface DigestHandler extends WSSBasicHandler {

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
	 * Digests length bytes of array starting at offset. params are those that marshalParameter or
	 * unmarshalParameter returned for this algorithm.
	 */
	public byte[] digest(AlgorithmParameterSpec params, byte[] array, int offset, int length)
			throws WSSException;

	/**
	 * Returns whether the digest of the range of array equals dLength bytes of digest starting at
	 * dOffset.
	 */
	public boolean verify(AlgorithmParameterSpec params, byte[] array, int offset, int length,
			byte[] digest, int dOffset, int dLength) throws WSSException;
}
