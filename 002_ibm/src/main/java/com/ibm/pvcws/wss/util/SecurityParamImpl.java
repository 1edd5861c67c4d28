package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.param.EncKeyParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.STParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;
import com.ibm.pvcws.wss.param.TimestampParameter;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This parameter represents the security header in SOAP message.
 *
 */
public class SecurityParamImpl implements SecurityParameter {

	private SecurityParamImpl(WSSConstants constants) {
		_constants = constants;

		// The timestamp always exists, so isValid and getTimestamp never see null.
		_transactions = new Vector(T_BLOCK_SIZE);
		_timestamp = new TimestampParamImpl(_constants);
		_secTokens = new Vector(S_BLOCK_SIZE);
	}

	/**
	 * @return an instance.
	 */
	public static SecurityParamImpl getInstance(WSSConstants constants) {
		return new SecurityParamImpl(constants);
	}

	/**
	 * Verify a set of parameters.
	 * @throws WSSException if there is no valid setting.
	 */
   	public void isValid() throws WSSException {
   		Enumeration e;
   		WSSParameter wp;

	    /** Transactions */
	    if (_transactions.isEmpty() == false) {
	    	e = _transactions.elements();
	    	while (e.hasMoreElements()) {
	    		wp = (WSSParameter)e.nextElement();
	    		// Any invalid parameter that is not a signature is reported as an encryption
	    		// error, which covers reference lists and encrypted keys.
	    		if (wp.isValid() == false) {
	    			if (wp instanceof SignatureParameter) {
	    				throw new WSSException("FaultCode:200, not valid parameter of signature.");
	    			} else {
	    				throw new WSSException("FaultCode:200, not valid parameter of encryption.");
	    			}
	    		}
	    	}
	    }

	    /** Timestamp */
	    if (_timestamp.isValid() == false) {
	    	throw new WSSException("FaultCode:200, not valid parameter of timestamp.");
	    }

	    /** Security tokens */
	    if (_secTokens.isEmpty() == false) {
	    	e = _secTokens.elements();
	    	while (e.hasMoreElements()) {
	    		wp = (WSSParameter)e.nextElement();
	    		if (wp.isValid() == false) {
	    			throw new WSSException("FaultCode:200, not valid parameter of security token.");
	    		}
	    	}
	    }
  	}

	/**
	 * Clear parameter to reuse.
	 */
	public void clear() {
   		Enumeration e;
   		WSSParameter p;

	    // Contained parameters are cleared before removal, so callers still holding them also see
	    // them reset.
	    if (_transactions.isEmpty() == false) {
	    	e = _transactions.elements();
	    	while (e.hasMoreElements()) {
	    		p = (WSSParameter)e.nextElement();
	    		p.clear();
	    	}
	    }
		_transactions.removeAllElements();

		_timestamp.clear();

	    if (_secTokens.isEmpty() == false) {
	    	e = _secTokens.elements();
	    	while (e.hasMoreElements()) {
	    		p = (WSSParameter)e.nextElement();
	    		p.clear();
	    	}
	    }
		_secTokens.removeAllElements();
	}

	/**
	 * @return an enumeration of transactions.
	 */
	public Enumeration getTransactions() {
		if (_transactions == null) {
			return null;
		} else {
			return _transactions.elements();
		}
	}

	/**
 	 * @return the timestamp parameter.
  	 */
	public TimestampParameter getTimestamp() {
		return _timestamp;
	}

	/**
	 * @return an enumeration of security tokens.
	 */
	public Enumeration getSecurityTokens() {
		return _secTokens.elements();
	}

	/**
	 * Get an security token parameter with the specified ID.
	 * @param id the id of the security token to retrieve.
	 * @return an security token parameter if the specified id is found, and null otherwise.
	 */
	public STParameter getSecurityToken(String id) {
		Enumeration securityTokens = getSecurityTokens();
		while (securityTokens.hasMoreElements()) {
			Object o = securityTokens.nextElement();
			if (o instanceof STParameter) {
				STParameter sp = (STParameter)o;
				// A token without an id is skipped; null id
				// never matches.
				if (id != null && id.equals(sp.getId())) {
					return sp;
				}
			}
		}
		return null;
	}

	/**
	 * @return an instance of RefListParameter.
	 */
	public RefListParameter addReferenceList(RefListParameter refList) {
		// Passing null creates and registers a fresh parameter, which is returned for the caller
		// to fill in. The same rule applies to the other add and set methods.
		if (refList == null) {
			refList = new RefListParamImpl(_constants);
		}

		_transactions.addElement(refList);
		return refList;
	}

	/**
	 * @return an instance of EncKeyParameter.
	 */
	public EncKeyParameter addEncreptedKey(EncKeyParameter encKey) {
		if (encKey == null) {
			encKey = new EncKeyParamImpl(_constants);
		}

		_transactions.addElement(encKey);
		return encKey;
	}

	/**
	 * @return an instance of SignatureParameter.
	 */
	public SignatureParameter addSignature(SignatureParameter signature) {
		if (signature == null) {
			signature = new SignatureParamImpl(_constants);
		}

		_transactions.addElement(signature);
		return signature;
	}

	/**
	 * @return an instance of TimestampParameter.
	 */
	public TimestampParameter setTimestamp(TimestampParameter timestamp) {
		if (timestamp == null) {
			timestamp = new TimestampParamImpl(_constants);
		}

		// Replaces the previous timestamp; clear resets whichever one is current.
		_timestamp = timestamp;
		return _timestamp;
	}

	/**
	 * Add a security token parameter.
	 */
	public void addSecurityToken(STParameter st) {
		_secTokens.addElement(st);
	}

	private final WSSConstants _constants;

	/** Initial capacities of the parameter lists. */
	private static final byte T_BLOCK_SIZE = 3;
	private static final byte S_BLOCK_SIZE = 5;

	/** Reference List, Signature, Encrypted Key. */
	private final Vector _transactions;

	private TimestampParameter _timestamp;

	/** Security Token. */
	private final Vector _secTokens;

}
