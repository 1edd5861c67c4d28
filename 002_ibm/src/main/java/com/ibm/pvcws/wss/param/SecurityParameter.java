/*
 * Gathers the security header contents: one timestamp, security tokens that can be fetched by
 * string id, and added reference lists, encrypted keys and signatures. The transactions are read
 * through getTransactions. The add methods and setTimestamp each return a parameter of the type
 * passed in.
 */
package com.ibm.pvcws.wss.param;

import com.ibm.pvcws.wss.WSSException;

import java.util.Enumeration;

public interface SecurityParameter {
	
	//
	// Interfaces for manipulating the list of transactions
	//
    public void isValid() throws WSSException;
    
    public void clear();
    
	public Enumeration getTransactions();
	
	//
	// Interfaces for manipulating the security header blocks
	//
	
	public TimestampParameter getTimestamp();
	
	/**
	 * Both getSecurityTokens and getTransactions return untyped Enumerations, so callers must cast
	 * each element.
	 */
	public Enumeration getSecurityTokens();
	
	public STParameter getSecurityToken(String id);
	
	public RefListParameter addReferenceList(RefListParameter ref);
	
	public EncKeyParameter addEncreptedKey(EncKeyParameter key);
	
	public SignatureParameter addSignature(SignatureParameter param);
	
	public TimestampParameter setTimestamp(TimestampParameter key);
	
	public void addSecurityToken(STParameter st);
}
