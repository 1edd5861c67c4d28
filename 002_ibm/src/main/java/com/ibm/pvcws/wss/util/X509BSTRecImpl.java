/*
 * Receives a binary security token element from a SOAP security header, decodes its certificate
 * bytes into an X509BSTParamImpl, and checks that certificate. A caller passes the token element
 * to prepend and then calls commit. commit reads the encoding type attribute, resolves it against
 * the element's namespace declarations, records the optional wsu id, strips whitespace from the
 * text content and decodes it as base64 or hex. It then runs verify, which looks up the issuer
 * certificate in the factory's keystore, checks both validity windows, and checks the
 * certificate's signature with the issuer's public key. getSecToken returns the filled parameter,
 * and clear resets the element and the parameter.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.crypto.microedition.SignatureException;
import com.ibm.crypto.microedition.cert.Certificate;
import com.ibm.crypto.microedition.cert.X509Certificate;
import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.QNameUtils;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.handler.BSTReceiver;
import com.ibm.pvcws.wss.param.STParameter;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class X509BSTRecImpl implements BSTReceiver {
    private final WSSConstants  _constants; 
    private final KeyStoreSupport _keystore;
    /**
     * Holds the decoded token; its class fixes the value type to X509v3 while commit fills in the
     * encoding type, id and content.
     */
    private X509BSTParamImpl _bp;
    private Elem _bst;
    
    public X509BSTRecImpl(WSSFactory factory) {
        _constants = factory.getConstants();
        _keystore  = factory.getKeyStore();
        clear();
    }
    
    /**
     * returns the QName of the binary security token element
     * @return the QName of the binary security token element
     */    
    public QName getBaseQName() {
        return _constants.QNAME_BST;
    }

    /**
     * returns the X509v3 value type handled by this implementation
     * @return the X509v3 value type handled by this implementation
     */
    public QName getValueType() {
        return _constants.VALUE_X509V3;
    }
    
    /** clears this receiver
     */
    public void clear() {
        // A fresh parameter is created rather than set to null, so getSecToken never returns null;
        // calling clear after commit discards the decoded token.
        _bp = new X509BSTParamImpl(_constants);
        _bst  = null;
    }
    
    /**
     * Returns the parameter holding the received security token.
     * @return  parameter holding the received security token
     */
    public STParameter getSecToken() {
        return _bp;
    }
            
    /**
     * Sets the binary security token element for the implementation
     * @param p  target Element of this implementation
     */
    public void prepend(Elem p) throws WSSException {
        if (p==null) {
            throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
        }
        // Only an element whose QName equals the binary security token name is accepted; any other
        // element raises fault 221 and leaves the previously set element in place.
        if (p.getQName().equals(_constants.QNAME_BST)) {
            _bst = p;
            return;
        } else {
            throw new WSSException(new StringBuffer().append("FaultCode:221,unexpected element [").append(p.getQName()).append("].").toString());
        }        
    }
            
    /**
     * Set security token value to the parameter and verifies its certificate.
     */
    public void commit() throws WSSException {
        if (_bst==null) {
            throw new WSSException("FaultCode:221, the binary security token in response SOAP message is not set.");
        }
        Attribute tmp = _bst.getAttribute(WSSConstants.ATTR_ENCODING_TYPE);
        if (tmp==null) {
            throw new WSSException("FaultCode:211, no encoding type in binary security token.");
        }
        QName et = null;
        try {
            // The attribute holds a prefixed name of the form prefix:local, resolved with the
            // declarations in scope at the token element; an undeclared prefix becomes fault 221
            // naming that prefix.
            et = NamespaceResolver.createQName(tmp.value, false, _bst);
        } catch (SAXException ex) {
            throw new WSSException(new StringBuffer().append("FaultCode:221, no namespace declaration [").append(QNameUtils.getPfx(tmp.value)).append("].").toString());
        }
        // Only the two supported encodings pass this check, so one of the decoding branches below
        // always sets the content.
        if (et.equals(_constants.VALUE_BASE64BINARY) || et.equals(_constants.VALUE_HEXBINARY)) {
            _bp.setEncoidngType(et);
        } else {
            throw new WSSException(new StringBuffer().append("FaultCode:211, unsupported encoding type [").append(tmp.value).append("].").toString());
        }
        
        // The wsu id is optional; when it is absent, the parameter keeps the id it already had.
        tmp = _bst.getAttribute(_constants.ATTR_WSUID);
        if (tmp!=null) {
            _bp.setId(tmp.value);
        }
        String content = WSSUtils.getTextValue(_bst);
        // Whitespace is removed before decoding so that base64 or hex text wrapped across lines in
        // the message decodes as one string.
        content = WSSUtils.eraseSpaces(content);
        
        if (et.equals(_constants.VALUE_BASE64BINARY)) {
            _bp.setContent(WSSUtils.decode_base64(content));
        } else if (et.equals(_constants.VALUE_HEXBINARY)) {
            _bp.setContent(WSSUtils.decode_hex(content));
        }
        // The parameter's own check runs before any certificate work, so a malformed token fails
        // here with fault 211.
        if (!_bp.isValid()) {
            throw new WSSException("FaultCode:211, the X509BST in response SOAP message is not correct.");
        }
        verify();
    }
        
    /**
     * Checks the validity period of the certificate and its issuer, and
     * verifies the certificate signature with the issuer's public key.
     */
    private boolean verify() throws WSSException {
        Certificate c = KeyStoreSupport.getCertificate(_bp.getContent());
        if (c==null || ((c instanceof X509Certificate) == false)) {
            throw new WSSException("FaultCode:211, the certificate in the message is not X509.");
        }
        X509Certificate xc1 = (X509Certificate)c;
        // Only times strictly before notBefore or strictly after notAfter fail, so a current time
        // equal to either bound still passes.
        long now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime().getTime();
        long created = xc1.getNotBefore().getTime();
        long expires = xc1.getNotAfter().getTime();
        if (now < created || now > expires) {
            throw new WSSException("FaultCode:211, the certificate is not valid.");
        }
        Object issuerName  = xc1.getIssuer();
        Object subjectName = xc1.getSubject();
        if (issuerName==null) {
            throw new WSSException("FaultCode:211, Null is not allowed to the issuer bane of the certificate.");
        }
        if (subjectName==null) {
            throw new WSSException("FaultCode:211, Null is not allowed to the subject bane of the certificate.");
        }
        X509Certificate xc2;
        // The keystore certificate whose subject name matches this certificate's issuer name is
        // used; only this one level is checked, and the issuer's own issuer is not traced.
        c = _keystore.getCertificateBySDN(xc1.getIssuer());
        if (c==null) {
            throw new WSSException("FaultCode:211, there is no issuer certificate in the keystore.");
        }
        if ((c instanceof X509Certificate) == false) {
            throw new WSSException("FaultCode:211, the issuer certificate is not X509.");
        }
        xc2 = (X509Certificate)c;
        created = xc2.getNotBefore().getTime();
        expires = xc2.getNotAfter().getTime();
        if (now < created || now > expires) {
            throw new WSSException("FaultCode:211, the issuer certificate is not valid.");
        }
        try {
            // A false result and a SignatureException both end as the same fault 211; only the
            // exception case keeps a cause.
            if (!xc1.verify(xc2.getPublicKey())) {
                throw new WSSException("FaultCode:211, signature verification of the certificate failed.");
            }
        } catch (SignatureException ex) {
            throw new WSSException("FaultCode:211, signature verification of the certificate failed.", ex);
        }
        return true;
    }
        
        
    static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
	}
}
