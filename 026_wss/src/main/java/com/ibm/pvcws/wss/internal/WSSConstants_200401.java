/*
 * Supplies the 2004/01 flavour of the WS-Security constants. A private constructor copies element
 * names, attribute names, value-type URIs and fault codes into the fields inherited from
 * WSSConstants, and getInstance hands out the one object built when the class is initialized.
 * Element names and fault codes use the first security namespace, and timestamp names use the
 * first utility namespace of the inherited URI lists. Value types are QNames with an empty
 * namespace whose local part is the whole URI. Callers read the inherited fields only through the
 * returned instance.
 */
package com.ibm.pvcws.wss.internal;

import javax.xml.namespace.QName;

public class WSSConstants_200401 extends WSSConstants {
    /*
     * WSS specification namespaces issued by OASIS under the 2004/01 suffix.
     */
    private static final String UWSS = URIS_WS_SECURITY[0];
    private static final String UWSU = URIS_WS_UTILITY[0];
    
    /**
     * Each of these three base URIs is joined with a fragment such as #Base64Binary to form the
     * value-type identifiers further down.
     */
    private static final String UWSS_V     = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0";
    private static final String UWSS_VX509 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0";
    private static final String UWSS_VUNT  = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0";
    
    private static final QName QBST    = new QName(UWSS, "BinarySecurityToken"); 
    private static final QName QEMB    = new QName(UWSS, "Embedded"); 
    private static final QName QKID    = new QName(UWSS, "KeyIdentifier"); 
    private static final QName QN      = new QName(UWSS, "Nonce"); 
    private static final QName QPWD    = new QName(UWSS, "Password"); 
    private static final QName QWR     = new QName(UWSS, "Reference"); 
    private static final QName QSEC    = new QName(UWSS, "Security"); 
    private static final QName QSTR    = new QName(UWSS, "SecurityTokenReference"); 
    private static final QName QTP     = new QName(UWSS, "TransformationParameters");
    private static final QName QUN     = new QName(UWSS, "Username"); 
    private static final QName QUNT    = new QName(UWSS, "UsernameToken"); 
    
    private static final QName QC      = new QName(UWSU, "Created"); 
    private static final QName QE      = new QName(UWSU, "Expires"); 
    private static final QName QR      = new QName(UWSU, "Received"); 
    private static final QName QTS     = new QName(UWSU, "Timestamp"); 
    private static final QName QUID    = new QName(UWSU, "Id");
    
    /**
     * Each row pairs a namespace with "*" and the inherited ATTR_ID, and the rows are handed over
     * unchanged as ATTR_IDS.
     */
    private static final Object[][] IDS = {
        { UWSS, "*", ATTR_ID },
        { "http://www.w3.org/2000/09/xmldsig#", "*", ATTR_ID },
        { "http://www.w3.org/2001/04/xmlenc#", "*", ATTR_ID },
        { "http://www.w3.org/1999/xhtml", "*", ATTR_ID },
    };
    
    /**
     * This single-entry list holds the utility Id attribute and is published as ATTR_GIDS.
     */
    private static final QName[] GIDS  = { QUID };
    
    /**
     * Value types have an empty namespace, so the full URI is the local part and can be compared
     * as one string; for example, UWSS_V plus "#Base64Binary".
     */
    private static final QName VDT         = new QName("", "http://www.w3.org/2001/XMLSchema#dateTime");
    private static final QName VB64        = new QName("", UWSS_V + "#Base64Binary");
    private static final QName VHEX        = new QName("", UWSS_V + "#HexBinary");
    private static final QName VUNT        = new QName("", UWSS_VUNT + "#UsernameToken");
    private static final QName VPD         = new QName("", UWSS_VUNT + "#PasswordDigest");
    private static final QName VPT         = new QName("", UWSS_VUNT + "#PasswordText");
    private static final QName VX509       = new QName("", UWSS_VX509 + "#X509v3");
    private static final QName VSKI        = new QName("", UWSS_VX509 + "#X509SubjectKeyIdentifier");
    private static final QName VSKI2       = new QName("", UWSS_VX509 + "#X509v3SubjectKeyIdentifier");
    
    private static final QName EUST        = new QName(UWSS, "UnsupportedSecurityToken");
    private static final QName EUA         = new QName(UWSS, "UnsupportedAlgorithm");
    private static final QName EIS         = new QName(UWSS, "InvalidSecurity");
    private static final QName EIST        = new QName(UWSS, "InvalidSecurityToken");
    private static final QName EFA         = new QName(UWSS, "FailedAuthentication");
    private static final QName EFC         = new QName(UWSS, "FailedCheck");
    private static final QName ESTU        = new QName(UWSS, "SecurityTokenUnavailable");
    private static final QName EME         = new QName(UWSS, "MessageExpired");
    
    /**
     * This is declared after every constant above, so static initialization has already set them
     * when the constructor runs. If it were moved higher, the constructor would copy nulls.
     */
    private static final WSSConstants _instance = new WSSConstants_200401();
    
    private WSSConstants_200401() {
        URI_WSSECURITY         = UWSS;
        URI_WSUTILITY          = UWSU;
        
        QNAME_BST              = QBST;
        QNAME_EMBEDDED         = QEMB;
        QNAME_KEY_IDENTIFIER   = QKID;
        QNAME_NONCE            = QN;
        QNAME_PASSWORD         = QPWD;
        QNAME_WSS_REFERENCE    = QWR;
        QNAME_SECURITY         = QSEC;
        QNAME_SEC_TOKEN_REF    = QSTR;
        QNAME_TRANSFORM_PARAM  = QTP;
        QNAME_USERNAME         = QUN;
        QNAME_UNT              = QUNT;
        
        QNAME_CREATED          = QC;
        QNAME_EXPIRES          = QE;
        QNAME_RECEIVED         = QR;
        QNAME_TIMESTAMP        = QTS;
        
        // Collects the Security element in every other namespace of the list. The array size
        // assumes the current URI appears exactly once, and because it is the first entry it
        // appears at least once. With three URIs, for example, the array holds two QNames, built
        // from the second and third.
        int leng = URIS_WS_SECURITY.length;
        int j = 0;
        QNAME_OTHER_SECURITIES = new QName[leng - 1];
        for (int i = 0; i < leng; i++) {
            String uri = URIS_WS_SECURITY[i];
            if (!URI_WSSECURITY.equals(uri))
                QNAME_OTHER_SECURITIES[j++] = new QName(uri, "Security");
        }  
        
        ATTR_WSUID             = QUID;
        ATTR_IDS               = IDS;
        ATTR_GIDS              = GIDS;

        VALUE_DATETIME         = VDT;
        VALUE_BASE64BINARY     = VB64;
        VALUE_HEXBINARY        = VHEX;
        VALUE_UNT              = VUNT;
        VALUE_PWDDIGEST        = VPD;
        VALUE_PWDTEXT          = VPT;
        VALUE_X509V3           = VX509;
        
        // Two accepted spellings of the subject key identifier value type are kept as an array,
        // the X509SubjectKeyIdentifier form first and the X509v3 form second.
        VALUE_X509SKI          = new QName[2]; 
        VALUE_X509SKI[0]       = VSKI;
        VALUE_X509SKI[1]       = VSKI2;
        
        ERROR_UNSUPPORTED_SECURITY_TOKEN
                               = EUST;
        ERROR_UNSUPPORTED_ALGORITHM
                               = EUA;
        ERROR_INVALID_SECURITY = EIS;
        ERROR_INVALID_SECURITY_TOKEN
                               = EIST;
        ERROR_FAILED_AUTHENTICATION
                               = EFA;
        ERROR_FAILED_CHECK     = EFC;
        ERROR_SECURITY_TOKEN_UNAVAILABLE
                               = ESTU;
        ERROR_MESSAGE_EXPIRED  = EME;
    }

    /**
     * The instance getter.
     * 
     * @return the instance of this constants implementor
     */
    public static WSSConstants getInstance() {
        // Every call returns the same object, which is never rebuilt.
        return _instance;
    }
}
