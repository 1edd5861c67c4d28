/*
 * Builds an XML Signature KeyInfo element under a parent element of an outgoing message. Callers
 * prepend a signature, encrypted-key or reference-list parameter and a Signature, EncryptedKey or
 * EncryptedData parent, then call commit once. The parameter type decides the content. A signature
 * gets a SecurityTokenReference pointing by URI to its token. An encrypted key gets a
 * KeyIdentifier or a KeyName depending on its key type. A reference list gets the KeyName of its
 * data-encryption key. clear resets the state so the generator can be reused.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.param.BSTParameter;
import com.ibm.pvcws.wss.param.EncKeyParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;

import javax.xml.namespace.QName;

/**
 * The generator for the <code>KeyInfo</code> element.
 */
public class KeyInfoGenImpl implements WSSGenerator {
    /**
     * The only value kept from the factory; it supplies the WS-Security namespace URI and element
     * names.
     */
    private final WSSConstants _constants;
    
    /**
     * Each of these is replaced by the next prepend and reset by clear.
     */
    private WSSParameter _wp;
    private Elem _p;
    /**
     * Set after a successful commit so that a second commit fails until clear is called.
     */
    private boolean _isCommit;
    
    static String copyright(){
        return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
    }
    
    /**
     * Construct an KeyInfo generator.
     * @param factory an instance of the factory which holds this generator
     */
    public KeyInfoGenImpl(WSSFactory factory){
        _constants = factory.getConstants();
        
        clear();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#getBaseQName()
     */
    public QName getBaseQName(){
        return WSSConstants.QNAME_KEY_INFO;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#clear()
     */
    public void clear(){
        // Allows one instance to build many KeyInfo elements, each preceded by clear.
        _wp = null;
        _p = null;
        _isCommit = false;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#prepend(com.ibm.pvcws.wss.WSSParameter)
     */
    public void prepend(WSSParameter param) throws WSSException{
        if(param == null)
            throw new WSSException
                    ("FaultCode:220, null is not allowed to the parameter.");
        
        // Only these three parameter types are accepted, which is why constructMessage needs no
        // fallback branch.
        if(!(param instanceof SignatureParameter)
                && !(param instanceof EncKeyParameter)
                && !(param instanceof RefListParameter))
            throw new WSSException
                    ("FaultCode:220, unexpected parameter [ " 
                            + param.getClass().getName() + "].");
        
        _wp = param;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#prepend(com.ibm.pvcws.jaxrpc.msg.Elem)
     */
    public void prepend(Elem element) throws WSSException{
        if(element == null)
            throw new WSSException
                    ("FaultCode:220, null is not allowed to the parameter.");
        // The parent must be a Signature, EncryptedKey or EncryptedData element.
        if(!element.getQName().equals(WSSConstants.QNAME_SIGNATURE)
                && !element.getQName().equals(WSSConstants.QNAME_ENC_KEY)
                && !element.getQName().equals(WSSConstants.QNAME_ENC_DATA))
            throw new WSSException
                    ("FaultCode:220, unexpected element [" 
                            + element.getQName() + "].");
        
        _p = element;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#commit()
     */
    public void commit() throws WSSException{
        if(_wp == null)
            throw new WSSException
                    ("FaultCode:220, null is not allowed to the parameter.");
        if(_p == null)
            throw new WSSException
                    ("FaultCode:220, null is not allowed to the parent element.");
        // Prevents a second KeyInfo from being added under the same parent.
        if(_isCommit)
            throw new WSSException
                    ("FaultCode:220, already invoked.");
        
        constructMessage();
        
        _isCommit = true;
    }
    
    private void constructMessage() throws WSSException{
        // Declares prefix d for the XML Signature namespace on the new KeyInfo; each declaration
        // is paired with a boolean flag passed to constructElement.
        NSDecl[] decls = new NSDecl[1];
        decls[0] = new NSDecl
                ("d", "http://www.w3.org/2000/09/xmldsig#");
        boolean[] mdecls = new boolean[1]; 
        mdecls[0] = false;
        
        Elem kinfo = WSSUtils.constructElement(_p, WSSConstants.QNAME_KEY_INFO,
                decls, mdecls);
        
        // The branch is chosen by parameter type; the parent element is not used to decide.
        if(_wp instanceof SignatureParameter){
            BSTParameter bst = ((SignatureParameter)_wp).getSecToken();
            constructReference(kinfo, bst);
        }
        else if(_wp instanceof EncKeyParameter){
            WSSKey key = ((EncKeyParameter)_wp).getKeyEncKey();
            
            int type = key.getType();
            // Key type 4 goes to constructReference and, not being a BSTParameter, becomes a
            // KeyIdentifier. Type 11 becomes a KeyName, and any other type is rejected.
            if(type == 4)
                constructReference(kinfo, key);
            else if(type == 11)
                constructKeyName(kinfo, key);
            else
                throw new WSSException
                        ("FaultCode:220, unexpected type of a key [" 
                                + type + "].");
        }
        else if(_wp instanceof RefListParameter){
            // A reference list always names its data-encryption key.
            WSSKey key = ((RefListParameter)_wp).getDataEncKey();
            constructKeyName(kinfo, key);
        }
    }
    
    /*
     * <d:KeyInfo>
     *     <w:SecurityTokenReference>
     *         <w:Reference URI='#...'/>
     *     </w:SecurityTokenReference>
     * </d:KeyInfo>
     * 
     * <d:KeyInfo>
     *     <w:SecurityTokenReference>
     *         <w:KeyIdentifier>...</w:KeyIdentifier>
     *     </w:SecurityTokenReference>
     * </d:KeyInfo>
     */
    private void constructReference(Elem kinfo, Object object) throws WSSException{
        // Binds prefix w to the WS-Security URI from the constants on the SecurityTokenReference
        // element.
        NSDecl[] decls = new NSDecl[1];
        decls[0] = new NSDecl(
                "w", _constants.URI_WSSECURITY);
        boolean[] mdecls = new boolean[1]; 
        mdecls[0] = false;
        
        Elem el = WSSUtils.constructElement(kinfo, _constants.QNAME_SEC_TOKEN_REF,
                decls, mdecls);
        
        // A token with id "tok1" gives Reference URI="#tok1". Any other object must be a WSSKey,
        // or the cast throws ClassCastException.
        if(object instanceof BSTParameter){
            el = WSSUtils.constructElement(el, _constants.QNAME_WSS_REFERENCE, null, null);
            el.addAttribute(new Attribute(WSSConstants.ATTR_URI,
                    "#" + ((BSTParameter)object).getId()));
        }
        else{
            el = WSSUtils.constructElement(el, _constants.QNAME_KEY_IDENTIFIER, null, null);
            WSSKey wsskey = (WSSKey)object;
            
            // The text is the key's id from KeyStoreSupport, base64-encoded.
            Text tx = new Text(
                    WSSUtils.encode_base64(KeyStoreSupport.getKey2Id((WSSKey)object)),
                    null);
            el.addChild(tx, true);
        }
    }
    
    /*
     * <d:KeyInfo>
     *      <d:KeyName>...</d:KeyName>
     * </d:KeyInfo>
     */
    private void constructKeyName(Elem kinfo, WSSKey key) throws WSSException{
        // The KeyName text is taken straight from the key's name.
        Elem el = WSSUtils.constructElement(kinfo, WSSConstants.QNAME_KEY_NAME, null, null);
        
        Text tx = new Text(key.getKeyName(), null);
        el.addChild(tx, true);
    }
}
