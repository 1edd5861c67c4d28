/*
 * Holds the XML names the WS-Security runtime matches and writes. Fixed static QNames cover XML
 * Signature, XML Encryption, exclusive canonicalization and unqualified attributes. Public,
 * mutable instance fields hold the names that differ by version. Those fields start null, so code
 * that reads them needs an instance built by a subclass that has assigned them.
 */
package com.ibm.pvcws.wss.internal;

import javax.xml.namespace.QName;

/**
 * Names of the XML Signature, XML Encryption and WS-Security vocabularies. The static
 * fields are the same for every WS-Security version; each version's subclass
 * (WSSConstants_200207, _200306, _200401) fills the instance fields with its own names.
 */
public abstract class WSSConstants {

	/**
	 * WS-Security namespaces: [0] OASIS 2004/01, [1] 2003/06, [2] 2002/07.
	 */
	public static final String[] URIS_WS_SECURITY = {
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"http://schemas.xmlsoap.org/ws/2003/06/secext",
		"http://schemas.xmlsoap.org/ws/2002/07/secext", };

	/**
	 * WS-Security utility namespaces, in the order of URIS_WS_SECURITY.
	 */
	public static final String[] URIS_WS_UTILITY = {
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
		"http://schemas.xmlsoap.org/ws/2003/06/utility",
		"http://schemas.xmlsoap.org/ws/2002/07/utility", };

	/**
	 * Local names of the WS-Addressing headers.
	 */
	public static final String[] LOCALNAMES_WS_ADDRESSING = { "To", "From", "ReplyTo",
		"FaultTo", "Action", "MessageID", "RelatesTo", };

	/**
	 * The namespace URIs are private, so outside code reaches them only through the QNames built
	 * from them.
	 */
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
	private static final String EXC14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

	// XML Signature
	public static final QName QNAME_SIGNATURE = new QName(DS, "Signature");
	/**
	 * The static QNames are shared by every instance whichever subclass is in use, so they can be
	 * compared with equals against parsed element names without an instance.
	 */
	public static final QName QNAME_SIGNED_INFO = new QName(DS, "SignedInfo");
	public static final QName QNAME_C14N_METHOD = new QName(DS, "CanonicalizationMethod");
	public static final QName QNAME_SIG_METHOD = new QName(DS, "SignatureMethod");
	public static final QName QNAME_DS_REFERENCE = new QName(DS, "Reference");
	public static final QName QNAME_TRANSFORMS = new QName(DS, "Transforms");
	public static final QName QNAME_TRANSFORM = new QName(DS, "Transform");
	public static final QName QNAME_DIG_METHOD = new QName(DS, "DigestMethod");
	public static final QName QNAME_DIG_VALUE = new QName(DS, "DigestValue");
	public static final QName QNAME_SIG_VALUE = new QName(DS, "SignatureValue");
	public static final QName QNAME_KEY_INFO = new QName(DS, "KeyInfo");
	public static final QName QNAME_KEY_NAME = new QName(DS, "KeyName");

	// XML Encryption
	public static final QName QNAME_ENC_DATA = new QName(XENC, "EncryptedData");
	public static final QName QNAME_ENC_KEY = new QName(XENC, "EncryptedKey");
	public static final QName QNAME_ENC_METHOD = new QName(XENC, "EncryptionMethod");
	public static final QName QNAME_CIP_DATA = new QName(XENC, "CipherData");
	public static final QName QNAME_CIP_VALUE = new QName(XENC, "CipherValue");
	public static final QName QNAME_REF_LIST = new QName(XENC, "ReferenceList");
	public static final QName QNAME_DATA_REF = new QName(XENC, "DataReference");

	// Exclusive XML Canonicalization
	public static final QName QNAME_INCLUSIVENS = new QName(EXC14N, "InclusiveNamespaces");

	// Unqualified attributes
	public static final QName ATTR_PREFIX_LIST = new QName("", "PrefixList");
	/**
	 * An empty namespace URI makes these names match only unprefixed attributes, not attributes
	 * qualified by any vocabulary.
	 */
	public static final QName ATTR_ALGORITHM = new QName("", "Algorithm");
	public static final QName ATTR_URI = new QName("", "URI");
	public static final QName ATTR_TYPE = new QName("", "Type");
	public static final QName ATTR_VALUE_TYPE = new QName("", "ValueType");
	public static final QName ATTR_ENCODING_TYPE = new QName("", "EncodingType");
	/**
	 * This is a plain Id with no namespace, unlike ATTR_WSUID, which the version subclass fills
	 * in.
	 */
	public static final QName ATTR_ID = new QName("", "Id");

	/**
	 * Value type of the LTPA binary security token, as the configuration names it.
	 */
	public static final QName VALUE_LTPA = new QName(
			"http://www.ibm.com/wct/webservices/wssecurity/tokentype", "LTPA");

	// Filled by the version's subclass
	public String URI_WSSECURITY;
	/**
	 * These fields are public and not final, so any holder of the instance can reassign them, and
	 * they stay null until a subclass sets them.
	 */
	public String URI_WSUTILITY;

	public QName QNAME_BST;
	public QName QNAME_EMBEDDED;
	public QName QNAME_KEY_IDENTIFIER;
	public QName QNAME_NONCE;
	public QName QNAME_PASSWORD;
	public QName QNAME_WSS_REFERENCE;
	public QName QNAME_SECURITY;
	public QName QNAME_SEC_TOKEN_REF;
	public QName QNAME_TRANSFORM_PARAM;
	public QName QNAME_USERNAME;
	public QName QNAME_UNT;
	public QName QNAME_CREATED;
	public QName QNAME_EXPIRES;
	public QName QNAME_RECEIVED;
	public QName QNAME_TIMESTAMP;
	public QName[] QNAME_OTHER_SECURITIES;

	public QName ATTR_WSUID;
	public QName[] ATTR_GIDS;
	/**
	 * Declared as Object[][], so neither the element types nor the row length is fixed by the
	 * type; readers must cast each entry.
	 */
	public Object[][] ATTR_IDS;

	public QName VALUE_DATETIME;
	public QName VALUE_BASE64BINARY;
	public QName VALUE_HEXBINARY;
	public QName VALUE_UNT;
	public QName VALUE_PWDDIGEST;
	public QName VALUE_PWDTEXT;
	public QName VALUE_X509V3;
	/**
	 * An array rather than a single QName, so a version may hold more than one name for this value
	 * type.
	 */
	public QName[] VALUE_X509SKI;

	/**
	 * Fault codes for the version, null like the other instance fields until the subclass assigns
	 * them.
	 */
	public QName ERROR_UNSUPPORTED_SECURITY_TOKEN;
	public QName ERROR_UNSUPPORTED_ALGORITHM;
	public QName ERROR_INVALID_SECURITY;
	public QName ERROR_INVALID_SECURITY_TOKEN;
	public QName ERROR_FAILED_AUTHENTICATION;
	public QName ERROR_FAILED_CHECK;
	public QName ERROR_SECURITY_TOKEN_UNAVAILABLE;
	public QName ERROR_MESSAGE_EXPIRED;

	/**
	 * Protected, so only a subclass can create an instance; the abstract class on its own supplies
	 * no values for the instance fields.
	 */
	protected WSSConstants() {
	}
}
