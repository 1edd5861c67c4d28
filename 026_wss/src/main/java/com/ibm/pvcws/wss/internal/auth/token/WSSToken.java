package com.ibm.pvcws.wss.internal.auth.token;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;

import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * &lt;p&gt;An abstract WS-Security Token&lt;p&gt;&lt;/p&gt;
 */

public abstract class WSSToken implements Token {
	
    protected String _id = null;
    protected Elem _elem = null;
    protected QName _vtype = null;
    /**
     * Stays -1 until setKeyInfoType is called.
     */
    protected int _kitype = -1;
    protected boolean _usedToLogin = false;
    protected boolean _callerChecked = false;
    protected boolean _referenced = false;
    protected boolean _processed = false;
    protected WSSException _error = null;
    /**
     * Hashtable rejects null keys and values. Null names are filtered by the accessors below, but
     * setProperty with a null value throws NullPointerException.
     */
    protected final Hashtable _props = new Hashtable();
    protected TokenGeneratorConfig _usedtg = null;
    protected TokenConsumerConfig _usedtc  = null;

    
	/**
	 * Gets and sets the ID of the token.
	 */
    public String getId() { return _id; }
	
	/**
	 * Unlike the subclass constructors, this stores null as given.
	 */
	public void setId(String id){ _id = id; }


	/**
	 * Gets and sets the Elem of the token, which represents the token 
	 * in the SOAP header.
	 */
	public Elem getElement() { return _elem; }
	
	public void setElement (Elem elem) { _elem = elem; }
	
	
	/**
	 * Gets and sets the Elem's type.
	 */
	public QName getType() { return _vtype; }

	public void setType(QName type) { _vtype = type; }
	
	/**
	 * Sets the Elem's type from the Namespace URI and local part of the val type. 
	 *
	 * @param String namespaceUri, localPart 
	 */
	public void setType(String namespaceUri, String localPart) { 
		// QName turns a null namespace URI into the empty namespace and throws
		// IllegalArgumentException for a null local part.
		_vtype = new QName(namespaceUri, localPart);
	}

	/**
	 * Gets the KeyInfo type of the <ds|xenc:KeyInfoType> representing the token.  
	 */
	public int getKeyInfoType() { return _kitype; }

	/**
	 * Sets the KeyInfo type of the <ds|xenc:KeyInfoType> representing the token.  
	 */
	public void setKeyInfoType(int kitype) { _kitype = kitype; }

	/**
	 * Marks whether the token was used to log in the caller.
	 */
	public void setUsedToLogin(boolean used) { _usedToLogin = used; }
	
	/**
	 * Returns true iff token used_to_login.
	 */
	public boolean getUsedToLogin() { return _usedToLogin; }

	/**
	 * Marks whether the Subject associated with the token has been 
	 * checked against the caller.
	 */
	public void setCallerChecked(boolean checked) { _callerChecked = checked; }
	
	/**
	 * Returns true iff token caller_checked.
	 */
	public boolean getCallerChecked() { return _callerChecked; }


	/**
	 * Whether the token has been referenced.
	 */
	public boolean isReferenced() { return _referenced; }
	public void setReferenced(boolean referenced) { _referenced = referenced; }

	/**
	 * The token generator and token consumer configurations used for the token.
	 */
	public TokenGeneratorConfig getUsedTokenGenerator() { return _usedtg; }
	public void setUsedTokenGenerator(TokenGeneratorConfig tg) { _usedtg = tg; }
	public TokenConsumerConfig getUsedTokenConsumer() { return _usedtc; }
	public void setUsedTokenConsumer(TokenConsumerConfig tc) { _usedtc = tc; }

	/**
	 * Whether the token has been processed.
	 */
	public boolean isProcessed() { return _processed; }
	public void setProcessed(boolean _b) { _processed = _b; }


	/**
	 * The error recorded for the token, if any.
	 */
	public WSSException getError() { return _error; }
	public void setError(WSSException _e) { _error = _e; }

	/**
	 * Named string properties attached to the token.
	 */
	public String getProperty(String _n) {
		// A null name is treated as an absent property rather than passed to the Hashtable.
		if (_n == null) return null;
		return (String) _props.get(_n);
	}

	public void setProperty(String _n, String _v) {
		// A null name is ignored silently, with no exception.
		if (_n == null) return;
		_props.put(_n, _v);
	}

}
