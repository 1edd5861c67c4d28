package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSBasicHandler;
import com.ibm.pvcws.wss.internal.context.Context;

import java.security.spec.AlgorithmParameterSpec;

/**
 * A transform or canonicalization algorithm of XML Signature.
 */
public interface TransformHandler extends WSSBasicHandler {

	/**
	 * Writes the parameters of the algorithm into the given method element.
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Reads the parameters of the algorithm from the given method element.
	 */
	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context ctx) throws WSSException;

	/**
	 * Transforms the target the parameters name and returns the result.
	 */
	public Elem transform(AlgorithmParameterSpec spec) throws WSSException;
}
