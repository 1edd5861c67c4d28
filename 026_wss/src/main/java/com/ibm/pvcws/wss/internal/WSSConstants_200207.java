/*
 * Supplies the WSSConstants values for one WS-Security namespace version. Static finals build
 * URIs, element QNames, value-type QNames and fault QNames from entry 2 of the inherited URI
 * arrays, and the private constructor copies them into the inherited fields. One instance is made
 * during class initialization and handed out by getInstance.
 */
package com.ibm.pvcws.wss.internal;

import javax.xml.namespace.QName;

/**
 * This class defines WSS related constants.
 */
public class WSSConstants_200207 extends WSSConstants {
	
	//---------------------
	// WSS namespaces
	//---------------------
	private static final String UWSS = WSSConstants_200207.URIS_WS_SECURITY[2];
	/**
	 * Must name the same version as UWSS above, because every QName below is built from one of
	 * these two strings.
	 */
	private static final String UWSU = WSSConstants_200207.URIS_WS_UTILITY[2];
	
	//---------------------
	// WSS QNames
	//---------------------
	private static final QName QBST   = new QName(UWSS, "BinarySecurityToken");
	private static final QName QEMB   = new QName(UWSS, "Embedded");
	private static final QName QKID   = new QName(UWSS, "KeyIdentifier");
	private static final QName QN     = new QName(UWSS, "Nonce");
	private static final QName QPWD   = new QName(UWSS, "Password");
	private static final QName QWR    = new QName(UWSS, "Reference");
	private static final QName QSEC   = new QName(UWSS, "Security");
	private static final QName QSTR   = new QName(UWSS, "SecurityTokenReference");
	private static final QName QTP    = new QName(UWSS, "TransformationParameters");
	private static final QName QUN    = new QName(UWSS, "Username");
	private static final QName QUNT   = new QName(UWSS, "UsernameToken");
	private static final QName QC     = new QName(UWSU, "Created");
	private static final QName QE     = new QName(UWSU, "Expires");
	private static final QName QR     = new QName(UWSU, "Received");
	private static final QName QTS    = new QName(UWSU, "Timestamp");
	private static final QName QUID   = new QName(UWSU, "Id");
	
	/**
	 * Each row holds a namespace URI, the literal "*" and the inherited ATTR_ID. This version's
	 * security namespace comes first, then the signature, encryption and XHTML namespaces.
	 */
	private static final Object[][] IDS = { {UWSS,  "*",  ATTR_ID}, 
			                                {"http://www.w3.org/2000/09/xmldsig#", "*", ATTR_ID}, 
			                                {"http://www.w3.org/2001/04/xmlenc#",  "*", ATTR_ID},
			                                {"http://www.w3.org/1999/xhtml",       "*", ATTR_ID} };
	
	private static final QName[] GIDS = { QUID };
	
	//---------------------
	// WSS values
	//---------------------

	private static final QName VDT    = new QName("http://www.w3.org/2001/XMLSchema", "dateTime");
	private static final QName VB64   = new QName(UWSS, "Base64Binary");
	private static final QName VHEX   = new QName(UWSS, "HexBinary");
	private static final QName VPD    = new QName(UWSS, "PasswordDigest");
	private static final QName VPT   = new QName(UWSS, "PasswordText");
	private static final QName VX509  = new QName(UWSS, "X509v3");

	//---------------------
	// WSS errors
	//---------------------
	
	private static final QName EUST   = new QName(UWSS, "UnsupportedSecurityToken");
	private static final QName EUA    = new QName(UWSS, "UnsupportedAlgorithm");
	private static final QName EIS    = new QName(UWSS, "InvalidSecurity");
	private static final QName EIST   = new QName(UWSS, "InvalidSecurityToken");
	private static final QName EFA    = new QName(UWSS, "FailedAuthentication");
	private static final QName EFC    = new QName(UWSS, "FailedCheck");
	private static final QName ESTU   = new QName(UWSS, "SecurityTokenUnavailable");
    private static final QName EME    = new QName(UWSS, "MessageExpired");
	
    /**
     * Kept below every other static field: static initializers run in textual order, so the
     * constructor finds the QNames already built. Declared above them, it would copy nulls.
     */
    private static final WSSConstants _instance = new WSSConstants_200207();
    
	/*
	 * Constructor.
	 */
	private WSSConstants_200207() {
		URI_WSSECURITY                = UWSS;
		URI_WSUTILITY                 = UWSU;
		QNAME_BST                     = QBST;
		QNAME_EMBEDDED                = QEMB;
		QNAME_KEY_IDENTIFIER          = QKID;
		QNAME_NONCE                   = QN;
		QNAME_PASSWORD                = QPWD;
		QNAME_WSS_REFERENCE           = QWR;
		QNAME_SECURITY                = QSEC;
		QNAME_SEC_TOKEN_REF           = QSTR;
		QNAME_TRANSFORM_PARAM         = QTP;
		QNAME_USERNAME                = QUN;
		QNAME_UNT                     = QUNT;
		QNAME_CREATED                 = QC;
		QNAME_EXPIRES                 = QE;
		QNAME_RECEIVED                = QR;
		QNAME_TIMESTAMP               = QTS;
		// One slot shorter than the URI list, since it gets a Security QName for every security
		// URI except this class's own. Example: with three URIs and index 2 chosen, entries 0 and
		// 1 fill slots 0 and 1. If the chosen URI were absent, j would run past the end and throw
		// ArrayIndexOutOfBoundsException; if duplicated, the last slot would stay null.
		QNAME_OTHER_SECURITIES        = new QName[URIS_WS_SECURITY.length-1];
		for (int i = 0, j = 0; i < URIS_WS_SECURITY.length; i++) {
			String uri = URIS_WS_SECURITY[i];
			if (URI_WSSECURITY.equals(uri)) {
				continue;
			}
			QNAME_OTHER_SECURITIES[j++] = new QName(uri, "Security");
		}
		
		ATTR_WSUID                    = QUID;
		ATTR_IDS                      = IDS;
		ATTR_GIDS                     = GIDS;
		
		VALUE_DATETIME        = VDT;
		VALUE_BASE64BINARY    = VB64;
		VALUE_HEXBINARY       = VHEX;
		VALUE_PWDDIGEST       = VPD;
		VALUE_PWDTEXT         = VPT;
		VALUE_X509V3          = VX509;
		// A one-element array whose only entry is the X509v3 value type.
		VALUE_X509SKI         = new QName[1];
		VALUE_X509SKI[0]      = VX509;
		// Must stay after the QNAME_UNT assignment, since it copies that field's current value.
		VALUE_UNT             = QNAME_UNT;
		
		ERROR_UNSUPPORTED_SECURITY_TOKEN     = EUST;
		ERROR_UNSUPPORTED_ALGORITHM          = EUA;
		ERROR_INVALID_SECURITY               = EIS;
		ERROR_INVALID_SECURITY_TOKEN         = EIST;
		ERROR_FAILED_AUTHENTICATION          = EFA;
		ERROR_FAILED_CHECK                   = EFC;
		ERROR_SECURITY_TOKEN_UNAVAILABLE     = ESTU;
        ERROR_MESSAGE_EXPIRED                = EME;
	}
	
	/**
	 * Returns the instance built at class load; the private constructor keeps it the only one.
	 */
	public static WSSConstants getInstance() {
		return _instance;
	}
	
}
