/*
 * Defines the configuration property names for keystore, signature, authentication, encryption and
 * decryption settings, each in a requester and a responder form. It also defines algorithm
 * identifier URIs from the W3C XML Signature and XML Encryption standards. The only logic is
 * checkPropertyName, which tells whether a string is one of the recognised property names. Most
 * names are matched exactly, but the decryption alias, password and distinguished-name settings
 * are matched by prefix, so any suffixed variant of them is accepted.
 */
package com.ibm.pvcws.wss.proxy;

/**
 * Property names for keystore, signature, authentication and encryption settings.
 */
public class WSSAttributeType {
	/**
	 * Because this is a compile-time constant, the compiler drops any branch that tests it while
	 * it stays false.
	 */
	protected static final boolean DEBUG = false;
	
	// keystore location
	public static final String REQUESTER_KEYSTORE_FILE	= "WSS_REQUESTER_KEYSTORE_CONTENTS"; 
	/**
	 * The keystore contents and password keys form a requester and a responder pair, and
	 * checkPropertyName accepts all four by exact match.
	 */
	public static final String REQUESTER_KEYSTORE_PASS	= "WSS_REQUESTER_KEYSTORE_PASSWORD";

	public static final String RESPONDER_KEYSTORE_FILE	= "WSS_RESPONDER_KEYSTORE_CONTENTS";
	public static final String RESPONDER_KEYSTORE_PASS	= "WSS_RESPONDER_KEYSTORE_PASSWORD";

	// signature algorithm
	public static final String REQUESTER_SIG_ALG	    	 = "WSS_REQUESTER_SIGNATURE_ALGORITHM";
	public static final String REQUESTER_DIGEST_ALG	    	 = "WSS_REQUESTER_DIGEST_ALGORITHM";
	
	public static final String REQUESTER_SIG_ALIAS		= "WSS_REQUESTER_SIGNATURE_ALIAS"; 
	public static final String REQUESTER_SIG_PASS		= "WSS_REQUESTER_SIGNATURE_PASSWORD";

	public static final String RESPONDER_SIG_ALG	     = "WSS_RESPONDER_SIGNATURE_ALGORITHM"; 
	public static final String RESPONDER_DIGEST_ALG	     = "WSS_RESPONDER_DIGEST_ALGORITHM"; 
	
	public static final String RESPONDER_SIG_ALIAS		= "WSS_RESPONDER_SIGNATURE_ALIAS"; 
	public static final String RESPONDER_SIG_PASS		= "WSS_RESPONDER_SIGNATURE_PASSWORD";

	public static final String REQUESTER_LOGIN_TYPE	    = "WSS_REQUESTER_AUTHENTICATION_TYPE";
	public static final String REQUESTER_LOGIN_UNAME	= "WSS_REQUESTER_LOGIN_USERNAME";
	public static final String REQUESTER_LOGIN_PASS		= "WSS_REQUESTER_LOGIN_PASSWORD";
	/**
	 * Unlike the other keys, these two strings have no WSS_ prefix, yet checkPropertyName still
	 * accepts them as property names by exact match.
	 */
	public static final String REQUESTER_AUTH_BASICAUTH	= "REQUESTER_BasicAuth";
	public static final String REQUESTER_AUTH_SIGNATURE	= "REQUESTER_Signature";

	public static final String RESPONDER_LOGIN_TYPE		= "WSS_RESPONDER_AUTHENTICATION_TYPE";
	public static final String RESPONDER_LOGIN_UNAME	= "WSS_RESPONDER_LOGIN_USERNAME";
	public static final String RESPONDER_LOGIN_PASS		= "WSS_RESPONDER_LOGIN_PASSWORD";
	/**
	 * The responder variants mirror the requester ones and are also accepted by exact match.
	 */
	public static final String RESPONDER_AUTH_BASICAUTH	= "RESPONDER_BasicAuth";
	public static final String RESPONDER_AUTH_SIGNATURE	= "RESPONDER_Signature";
	public static final String REQUESTER_ENC_KEY_ALG    		= "WSS_REQUESTER_ENCRYPTION_KEY_ALGORITHM";
	public static final String REQUESTER_ENC_DATA_ALG   		= "WSS_REQUESTER_ENCRYPTION_DATA_ALGORITHM";
	public static final String REQUESTER_ENC_ALIAS      		= "WSS_REQUESTER_ENCRYPTION_ALIAS";
	public static final String REQUESTER_ENC_PASS       		= "WSS_REQUESTER_ENCRYPTION_PASSWORD";
	public static final String REQUESTER_ENC_DNAME     		= "WSS_REQUESTER_ENCRYPTION_DNAME";

	public static final String RESPONDER_ENC_KEY_ALG   		= "WSS_RESPONDER_ENCRYPTION_KEY_ALGORITHM";
	public static final String RESPONDER_ENC_DATA_ALG  		= "WSS_RESPONDER_ENCRYPTION_DATA_ALGORITHM";
	public static final String RESPONDER_ENC_ALIAS      		= "WSS_RESPONDER_ENCRYPTION_ALIAS";
	public static final String RESPONDER_ENC_PASS       		= "WSS_RESPONDER_ENCRYPTION_PASSWORD";
	public static final String RESPONDER_ENC_DNAME     		= "WSS_RESPONDER_ENCRYPTION_DNAME";

	public static final String REQUESTER_DEC_KEY_NUM   		= "WSS_REQUESTER_DECRYPTION_NUMKEYS";
	public static final String REQUESTER_DEC_ALIAS      		= "WSS_REQUESTER_DECRYPTION_ALIAS";
	public static final String REQUESTER_DEC_PASS       		= "WSS_REQUESTER_DECRYPTION_PASSWORD";
	public static final String REQUESTER_DEC_DNAME      		= "WSS_REQUESTER_DECRYPTION_DNAME";

	/**
	 * The responder decryption keys follow the same rule: exact NUMKEYS and prefix-matched ALIAS,
	 * PASSWORD and DNAME.
	 */
	public static final String RESPONDER_DEC_KEY_NUM   		= "WSS_RESPONDER_DECRYPTION_NUMKEYS";
	public static final String RESPONDER_DEC_ALIAS      		= "WSS_RESPONDER_DECRYPTION_ALIAS";
	public static final String RESPONDER_DEC_PASS       		= "WSS_RESPONDER_DECRYPTION_PASSWORD";
	public static final String RESPONDER_DEC_DNAME      		= "WSS_RESPONDER_DECRYPTION_DNAME";

	/**
	 * These are the identifiers for the SHA-1 digest, DSA-SHA1 and RSA-SHA1 signatures, Triple DES
	 * CBC encryption and RSA PKCS#1 v1.5 key transport. checkPropertyName does not accept any of
	 * them as a property name.
	 */
	public static final String URI_DSIG_SHA1			= "http://www.w3.org/2000/09/xmldsig#sha1";
	public static final String URI_DSIG_DSA_SHA1		= "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	public static final String URI_DSIG_RSA_SHA1		= "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	public static final String URI_ENC_3DES			    = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
	public static final String URI_ENC_RSA15         	= "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
	
	/**
	 * Package-private; it returns a fixed notice string padded with blank lines on both sides.
	 */
	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
	}
	
	/**
	 * Returns true when name is a recognised property key and false otherwise. The tests run top
	 * to bottom and stop at the first hit, but no key passes more than one test, so their order
	 * does not change the result. It is an instance method even though it reads only static
	 * constants, so callers need a WSSAttributeType object. Example:
	 * WSS_RESPONDER_DECRYPTION_PASSWORD_1 fails the 32 exact tests, the requester decryption
	 * tests, the NUMKEYS test and the alias prefix, then matches the password prefix and returns
	 * true. The shorter WSS_RESPONDER_DECRYPTION matches no test and returns false.
	 */
	public boolean checkPropertyName(String name) {
		// The first 32 tests call equals on the constant, so a null name passes through them. The
		// decryption tests then call name.equals and name.startsWith, so a null name throws
		// NullPointerException rather than returning false.
		if(REQUESTER_KEYSTORE_FILE.equals(name))
			return true;
		else if(REQUESTER_KEYSTORE_PASS.equals(name))
			return true;
		else if(RESPONDER_KEYSTORE_FILE.equals(name))
			return true;
		else if(RESPONDER_KEYSTORE_PASS.equals(name))
			return true;
		else if(REQUESTER_SIG_ALG.equals(name))
			return true;
		else if(REQUESTER_DIGEST_ALG.equals(name))
			return true;
		else if(REQUESTER_SIG_ALIAS.equals(name))
			return true;
		else if(REQUESTER_SIG_PASS.equals(name))
			return true;
		else if(RESPONDER_SIG_ALG.equals(name))
			return true;
		else if(RESPONDER_DIGEST_ALG.equals(name))
			return true;
		else if(RESPONDER_SIG_ALIAS.equals(name))
			return true;
		else if(RESPONDER_SIG_PASS.equals(name))
			return true;
		else if(REQUESTER_LOGIN_TYPE.equals(name))
			return true;
		else if(REQUESTER_LOGIN_UNAME.equals(name))
			return true;
		else if(REQUESTER_LOGIN_PASS.equals(name))
			return true;
		else if(REQUESTER_AUTH_BASICAUTH.equals(name))
			return true;
		else if(REQUESTER_AUTH_SIGNATURE.equals(name))
			return true;
		else if(RESPONDER_LOGIN_TYPE.equals(name))
			return true;
		else if(RESPONDER_LOGIN_UNAME.equals(name))
			return true;
		else if(RESPONDER_LOGIN_PASS.equals(name))
			return true;
		else if(RESPONDER_AUTH_BASICAUTH.equals(name))
			return true;
		else if(RESPONDER_AUTH_SIGNATURE.equals(name))
			return true;
		else if(REQUESTER_ENC_KEY_ALG.equals(name))
			return true;
		else if(REQUESTER_ENC_DATA_ALG.equals(name))
			return true;
		else if(REQUESTER_ENC_ALIAS.equals(name))
			return true;
		else if(REQUESTER_ENC_PASS.equals(name))
			return true;
		else if(REQUESTER_ENC_DNAME.equals(name))
			return true;
		else if(RESPONDER_ENC_KEY_ALG.equals(name))
			return true;
		else if(RESPONDER_ENC_DATA_ALG.equals(name))
			return true;
		else if(RESPONDER_ENC_ALIAS.equals(name))
			return true;
		else if(RESPONDER_ENC_PASS.equals(name))
			return true;
		else if(RESPONDER_ENC_DNAME.equals(name))
			return true;
		else if(name.equals(REQUESTER_DEC_KEY_NUM))
			return true;
		else if(name.startsWith(REQUESTER_DEC_ALIAS))
			return true;
		else if(name.startsWith(REQUESTER_DEC_PASS))
			return true;
		else if(name.startsWith(REQUESTER_DEC_DNAME))
			return true;
		else if(name.equals(RESPONDER_DEC_KEY_NUM))
			return true;
		else if(name.startsWith(RESPONDER_DEC_ALIAS))
			return true;
		else if(name.startsWith(RESPONDER_DEC_PASS))
			return true;
		else if(name.startsWith(RESPONDER_DEC_DNAME))
			return true;
		else
			return false;
	}
}
