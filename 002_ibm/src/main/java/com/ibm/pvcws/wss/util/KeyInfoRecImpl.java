/*
 * Resolves the key named by a KeyInfo element on the receiving side and stores it into the
 * parameter being built. Callers hand in the KeyInfo element, the target parameter and, when
 * needed, the part and security parameters through the prepend overloads, then call commit, which
 * checks the element's shape and dispatches on the parameter's class. Reference-list and
 * encrypted-key parameters take a KeyName looked up in the keystore or a SecurityTokenReference.
 * Signature parameters take only a SecurityTokenReference whose Reference URI names a binary
 * security token. The clear method drops all of this per-message state so the receiver can be
 * reused.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.handler.ReceiverSetter;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.param.BSTParameter;
import com.ibm.pvcws.wss.param.EncKeyParameter;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.STParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;

import javax.xml.namespace.QName;

/**
 * The receiver for the <code>KeyInfo</code> element.
 */
public class KeyInfoRecImpl implements WSSReceiver, ReceiverSetter, STAnalyzer{
    /**
     * Taken from the factory at construction and kept for the receiver's lifetime; it supplies the
     * SecurityTokenReference, Reference and KeyIdentifier names.
     */
    private final WSSConstants _constants;
    /**
     * Keystore used to turn a KeyName text or a decoded KeyIdentifier into a key.
     */
    private final KeyStoreSupport _keystore;
    
    /**
     * Target parameter; commit writes the resolved key or token into it, and its class picks which
     * KeyInfo children are accepted.
     */
    private WSSParameter _wp;
    private PartParamImpl _pp;
    private Elem _kinfo;
    /**
     * Source of security tokens; only the Reference path reads it, so it must be set before commit
     * when a signature parameter is used.
     */
    private SecurityParameter _secp;
    
    static String copyright(){
        return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
    }
    
    /**
     * Construct an KeyInfo receiver.
     * @param factory an instance of the factory which holds this receiver
     */
    protected KeyInfoRecImpl(WSSFactory factory){
        _constants = factory.getConstants();
        _keystore = factory.getKeyStore();
        
        // Starts every per-message field as null, so commit fails until both the KeyInfo element
        // and the parameter have been set.
        clear();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#getBaseQName()
     */
    public QName getBaseQName(){
        return WSSConstants.QNAME_KEY_INFO;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#clear()
     */
    public void clear(){
        _wp = null;
        _pp = null;
        _kinfo = null;
        _secp = null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.handler.STAnalyzer#prepend(com.ibm.pvcws.wss.param.SecurityParameter)
     */
    public void prepend(SecurityParameter param) throws WSSException{
        if(param == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        _secp = param;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.handler.ReceiverSetter#prepend(com.ibm.pvcws.wss.WSSParameter)
     */
    public void prepend(WSSParameter param) throws WSSException{
        if(param == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        // Only reference-list, signature and encrypted-key parameters are accepted; any other kind
        // is rejected here with fault 220 instead of failing later in commit.
        if(!(param instanceof RefListParameter) 
                && !(param instanceof SignatureParameter)
                && !(param instanceof EncKeyParameter))
            throw new WSSException
                    ("FaultCode:220, unexpected parameter [ " 
                            + param.getClass().getName() + "].");
        
        _wp = param;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.handler.ReceiverSetter#prepend(com.ibm.pvcws.wss.param.PartParameter)
     */
    public void prepend(PartParameter param) throws WSSException{
        if(param == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        // The cast means a PartParameter that is not a PartParamImpl fails here with a
        // ClassCastException rather than a WSSException.
        _pp = (PartParamImpl)param;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#prepend(com.ibm.pvcws.jaxrpc.msg.Elem)
     */
    public void prepend(Elem element) throws WSSException{
        if(element == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        // Only an element whose QName equals the KeyInfo QName is stored; any other name raises
        // fault 221.
        if(element.getQName().equals(WSSConstants.QNAME_KEY_INFO))
            _kinfo = element;
        else
            throw new WSSException
                    ("FaultCode:221, unexpected element [" 
                            + element.getQName() + "].");
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#commit()
     */
    public void commit() throws WSSException{
        if(_kinfo == null)
            throw new WSSException
                    ("FaultCode:221, the encrypted data in response SOAP message is not set.");
        if(_wp == null)
            throw new WSSException
                    ("FaultCode:221, the parameter is not set.");
        
        // KeyInfo must hold exactly one child element, so the getChild lookups below can only find
        // that single child.
        if(_kinfo.getNbrChildren(true) != 1)
            throw new WSSException
                    ("FaultCode:221, too many elements in the KeyInfo element.");
        
        Elem el;
        // The KeyName fallback is tried only when no SecurityTokenReference is present.
        if(_wp instanceof RefListParamImpl || _wp instanceof EncKeyParamImpl){
            el = _kinfo.getChild(_constants.QNAME_SEC_TOKEN_REF);
            if(el == null){
                el = _kinfo.getChild(WSSConstants.QNAME_KEY_NAME);
                if(el == null)
                    throw new WSSException
                            ("FaultCode:221, unexpected element in the KeyInfo element.");
                procKeyName(el);
            }
            else
                procSecTokenReference(el);
        }
        else if(_wp instanceof SignatureParamImpl){
            el = _kinfo.getChild(_constants.QNAME_SEC_TOKEN_REF);
            if(el == null)
                throw new WSSException
                        ("FaultCode:221, unexpected element in the KeyInfo element.");
            procSecTokenReference(el);
        }
    }
    
    
    private void procSecTokenReference(Elem str) throws WSSException{
        // Like KeyInfo, the SecurityTokenReference must hold exactly one child element.
        if(str.getNbrChildren(true) != 1)
            throw new WSSException
                    ("FaultCode:221, too many elements in the SecurityTokenReference element.");
        Elem el;
        
        // A signature reference resolves a Reference URI, an encrypted-key reference resolves a
        // KeyIdentifier, and a reference-list parameter that reaches here ends in fault 220.
        if(_wp instanceof SignatureParamImpl){
            el = str.getChild(_constants.QNAME_WSS_REFERENCE);
            if(el == null)
                throw new WSSException
                        ("FaultCode:221, no Reference element in the SecurityTokenReference element.");
            procReference(el);
        }
        else if(_wp instanceof EncKeyParamImpl){
            el = str.getChild(_constants.QNAME_KEY_IDENTIFIER);
            if(el == null)
                throw new WSSException
                        ("FaultCode:221, no KeyIdentifier element in the SecurityTokenReference element.");
            procKeyIdentifier(el);
        }
        else
            throw new WSSException
                    ("FaultCode:220, unexpected parameter [ " 
                            + _wp.getClass().getName() + "].");
    }
    
    /*
     * <d:KeyInfo>
     *     <d:KeyName>...</d:KeyName>
     * </d:KeyInfo>
     */
    private void procKeyName(Elem kname) throws WSSException{
        // The element's text is used unchanged as the keystore lookup name.
        String cv = WSSUtils.getTextValue(kname);
        WSSKey key = _keystore.getKey(cv);
        
        // Only reached from commit's first branch, so the parameter here is either an
        // encrypted-key or a reference-list implementation; the first receives the key-encrypting
        // key, the second the data-encrypting key.
        if(_wp instanceof EncKeyParamImpl)
            ((EncKeyParamImpl)_wp).setKeyEncKey(key);
        else
            ((RefListParamImpl)_wp).setDataEncKey(key);
    }
    
    /*
     * <d:KeyInfo>
     *     <k:SecurityTokenReference>
     *         <w:Reference URI='#uuid:...'/>
     *     </k:SecurityTokenReference>
     * </d:KeyInfo>
     */
    private void procReference(Elem ref) throws WSSException{
        Attribute tmp = ref.getAttribute(WSSConstants.ATTR_URI);
        if(tmp == null)
            throw new WSSException
                    ("FaultCode:221, no URI attribute in the Reference element.");
        
        // Reference must be empty; any child element is a fault.
        if(ref.getNbrChildren(true) > 0)
            throw new WSSException
                    ("FaultCode:221, chile element exists in the Reference element.");
        
        // The first character of the URI is dropped before the lookup, so URI "#tok1" looks up
        // token "tok1".
        STParameter sp = _secp.getSecurityToken(tmp.value.substring(1));
        // A token that exists but is not a binary security token is rejected with the same fault
        // as a missing one.
        if(sp == null || !(sp instanceof BSTParameter))
            throw new WSSException
                    ("FaultCode:221, no binary security token [" 
                            + tmp.value.substring(1) + "].");
        
        ((SignatureParamImpl)_wp).setSecToken((BSTParameter)sp);
    }
    
    /*
     * <d:KeyInfo>
     *     <k:SecurityTokenReference>
     *         <k:KeyIdentifier>...</k:KeyIdentifier>
     *     </k:SecurityTokenReference>
     * </d:KeyInfo>
     */
    private void procKeyIdentifier(Elem kid) throws WSSException{
        String ki = WSSUtils.getTextValue(kid);
        
        // The KeyIdentifier text is base64-decoded, and those raw bytes are the key passed to the
        // keystore's identifier lookup.
        byte[] data = WSSUtils.decode_base64(ki);
        WSSKey key = _keystore.getId2Key(data);
        // An identifier with no matching key raises fault 201, unlike the KeyName path, which
        // stores whatever the keystore returns.
        if(key == null)
            throw new WSSException
                    ("FaultCode:201, not matched private key in the keystore.");
        
        ((EncKeyParamImpl)_wp).setKeyEncKey(key);
    }
}
