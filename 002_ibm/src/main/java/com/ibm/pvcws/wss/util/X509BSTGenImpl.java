package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.handler.BSTGenerator;
import com.ibm.pvcws.wss.param.BSTParameter;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Generates one X509v3 binary security token under a Security element; both prepend calls must run
 * before commit, and clear resets it for reuse.
 */
public class X509BSTGenImpl implements BSTGenerator {
    private final WSSConstants _constants;
    private BSTParameter _bp;
    private Elem         _p;
    private boolean      _isCommit;
    
    public X509BSTGenImpl(WSSFactory factory) {
        _constants = factory.getConstants();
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
    
    /** clears this generator
     */
    public void clear() {
        // Resetting _isCommit lets the same generator build another token after clear.
        _bp = null;
        _p  = null;
        _isCommit = false;
    }
    
    /**
     * Sets the parameter
     * @param param  parameter for this implementation
     */
    public void prepend(WSSParameter param) throws WSSException {
        if (param==null) {
            throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
        }    
        // Any other parameter type is rejected, so _bp is always a BSTParameter or null.
        if (param instanceof BSTParameter) {
            _bp = (BSTParameter)param;
            return;
        } else {
            throw new WSSException(new StringBuffer().append("FaultCode:220, unexpected parameter [ ").append(param.getClass().getName()).append("].").toString());
        }
    }
            
    /**
     * Sets the parent Security element for the implementation
     * @param p  target Elem of this implementation
     */
    public void prepend(Elem p) throws WSSException {
        if (p==null) {
            throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
        }
        // Only a Security element is accepted as parent; the token is always built beneath it.
        if (p.getQName().equals(_constants.QNAME_SECURITY)) {
            _p = p;
            return;
        } else {
            throw new WSSException(new StringBuffer().append("FaultCode:220,unexpected element [").append(p.getQName()).append("].").toString());
        }        
    }
            
    /**
     * Builds the binary security token; may be invoked only once
     */
    public void commit() throws WSSException {
        if (_bp==null) {
            throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
        }
        if (_p==null) {
            throw new WSSException("FaultCode:220, null is not allowed to the parent element.");
        }
        // Checked after the null checks, so a missing parameter is reported even on a second call.
        if (_isCommit) {
            throw new WSSException("FaultCode:220, already invoked.");
        }
        
        constructMessage();
        
        // Set only after constructMessage returns, so a failed build can be retried without clear.
        _isCommit = true;
    }

    /**
     * Adds a binary security token element under the parent element,
     * based on the parameter set in this class.
     */
    private void constructMessage() throws WSSException {
    // add <resp:BinarySecurityToken>
    
        NSDecl[] decls = new NSDecl[]{new NSDecl("u", _constants.URI_WSUTILITY), new NSDecl("w", _constants.URI_WSSECURITY)};
        // Passed with decls to WSSUtils.constructElement, one flag per declaration in the same
        // order.
        boolean[] mdecls = new boolean[] {false, false};
        Elem el = WSSUtils.constructElement(_p, _constants.QNAME_BST, decls, mdecls);
        QName et = _bp.getEncoidngType();
        String value;
        try {
            // The QName is written in prefixed form resolved against el, so the declarations above
            // must already be on el.
            value = NamespaceResolver.toXMLString(et, el);
            el.addAttribute(new Attribute(WSSConstants.ATTR_ENCODING_TYPE, value));
            value = NamespaceResolver.toXMLString(_bp.getValueType(), el);
            el.addAttribute(new Attribute(WSSConstants.ATTR_VALUE_TYPE, value));
        } catch (SAXException ex) {
            throw new WSSException("FaultCode:211, SAX exception.", ex);
        }
        // The wsu id comes from the parameter as given; there is no check for null or duplicates
        // here.
        el.addAttribute(new Attribute(_constants.ATTR_WSUID, _bp.getId()));
        String str = null;
        // For an encoding type other than base64 or hex, str stays null and a Text built from null
        // is added.
        if (et.equals(_constants.VALUE_BASE64BINARY)) {
            str = WSSUtils.encode_base64(_bp.getContent());
        } else if (et.equals(_constants.VALUE_HEXBINARY)) {
            str = WSSUtils.encode_hex(_bp.getContent());
        }
        Text tx = new Text(str,null);
        el.addChild(tx, true);
    }
}
