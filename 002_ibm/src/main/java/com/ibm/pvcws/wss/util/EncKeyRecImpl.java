/*
 * Parses a received EncryptedKey element and collects its results in a shared EncKeyParamImpl.
 * Callers pass in the security parameter, the EncryptedKey element and the envelope through the
 * prepend methods, then call commit. commit walks the children in document order and gives
 * EncryptionMethod, KeyInfo, CipherData and ReferenceList each to its own helper, allowing each at
 * most once. EncryptionMethod picks the encryption handler, and KeyInfo and ReferenceList are
 * handed to receivers from the factory along with the shared parameter. CipherData is decrypted
 * into the data-encryption key. clear resets every field so the instance can handle another
 * element.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.handler.ReceiverSetter;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.param.SecurityParameter;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * The receiver for the <code>EncryptedKey</code> element.
 */
public class EncKeyRecImpl implements WSSReceiver, STAnalyzer {
    private final WSSConstants _constants;
    /**
     * Kept so commit can look up encryption handlers and the KeyInfo and ReferenceList receivers
     * by name.
     */
    private final WSSFactory   _factory;
    
    /**
     * Collects results across all children of one EncryptedKey; sub-receivers are handed this same
     * object to fill in.
     */
    private EncKeyParamImpl _ep;
    /**
     * Required before commit; set by prepend(Elem) when the element's QName matches QNAME_ENC_KEY.
     */
    private Elem _ekey;
    /**
     * Never checked for null here; whatever was prepended, or null, is passed on to the KeyInfo
     * and ReferenceList receivers.
     */
    private SecurityParameter _secp;
    /**
     * Required before commit; passed only to the ReferenceList receiver.
     */
    private Elem _envelope;
    
    static String copyright(){
        return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
    }
    
    /**
     * Construct an encrypted key receiver.
     * @param factory an instance of the factory which holds this receiver
     */
    protected EncKeyRecImpl(WSSFactory factory){
        _factory = factory;
        _constants = factory.getConstants();
        
        // Also creates the parameter object, because _ep is still null on this first call.
        clear();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#getBaseQName()
     */
    public QName getBaseQName(){
        return WSSConstants.QNAME_ENC_KEY;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#clear()
     */
    public void clear(){
        // The parameter object is created once and later reset in place, so the same instance is
        // reused across messages.
        if(_ep == null){
            _ep = new EncKeyParamImpl(_constants);
        }
        else{
            _ep.clear();
        }
        
        _ekey = null;
        _secp = null;
        _envelope = null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.handler.STAnalyzer#prepend(com.ibm.pvcws.wss.param.SecurityParameter)
     */
    public void prepend(SecurityParameter param) throws WSSException{
        if(param == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        // Only stored here; commit forwards it to the sub-receivers.
        _secp = param;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#prepend(com.ibm.pvcws.jaxrpc.msg.Elem)
     */
    public void prepend(Elem element) throws WSSException{
        if(element == null)
            throw new WSSException
                    ("FaultCode:221, null is not allowed to the parameter.");
        
        // The element is chosen by QName alone, and a second element with the same name replaces
        // the first.
        if(element.getQName().equals(Message.envelopeName))
            _envelope = element;
        else if(element.getQName().equals(WSSConstants.QNAME_ENC_KEY))
            _ekey = element;
        else
            throw new WSSException
                    ("FaultCode:221, unexpected element [" 
                            + element.getQName() + "].");
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSReceiver#commit()
     */
    public void commit() throws WSSException{
        if(_ekey == null)
            throw new WSSException
                    ("FaultCode:221, the encrypted key in response SOAP message is not set.");
        if(_envelope == null)
            throw new WSSException
                    ("FaultCode:221, the envelope element in response SOAP message is not set.");
        
        // One flag per child kind, so a repeated child is rejected. A missing child is not caught
        // here and is left to the final isValid check.
        boolean finEM = false;
        boolean finKI = false;
        boolean finCD = false;
        boolean finRL = false;
        
        // A null enumeration is rejected, but an empty one skips the loop and depends on isValid
        // to fail.
        Enumeration children = _ekey.getChildren();
        if(children == null)
            throw new WSSException
                    ("FaultCode:221, no child element in EncryptedKey element.");
        
        while(children.hasMoreElements()){
            Elem el = (Elem)children.nextElement();
            QName qn = el.getQName();
            // Children without a QName are skipped, not rejected.
            if(qn == null)
                continue;
            
            // CipherData decryption uses whatever handler and key-encryption key _ep holds when it
            // is reached. EncryptionMethod, and whatever supplies the key, must therefore come
            // before CipherData in the element.
            if(qn.equals(WSSConstants.QNAME_ENC_METHOD)){
                if(finEM) 
                    throw new WSSException
                            ("FaultCode:221, too many EncryptionMethod element.");
                procEncMethod(el);
                finEM = true;
            }
            else if(qn.equals(WSSConstants.QNAME_KEY_INFO)){
                if(finKI) 
                    throw new WSSException
                            ("FaultCode:221, too many KeyInfo element.");
                procKeyInfo(el);
                finKI = true;
            }
            else if(qn.equals(WSSConstants.QNAME_CIP_DATA)){
                if(finCD) 
                    throw new WSSException
                            ("FaultCode:221, too many CipherData element.");
                procCipherData(el);
                finCD = true;
            }
            else if(qn.equals(WSSConstants.QNAME_REF_LIST)){
                if(finRL) 
                    throw new WSSException
                            ("FaultCode:221, too many ReferenceList element.");
                procRefList(el);
                finRL = true;
            }
            else
                throw new WSSException
                        ("FaultCode:221, unexpected element [" 
                                + qn + "] in the EncryptedKey element.");
        }
        
        // Final check on everything the children stored in _ep.
        if(!_ep.isValid())
            throw new WSSException
                    ("FaultCode:221, the encrypted key in response SOAP message is not correct.");
    }
    
    /*
     *  <d:EncryptionMethod Algorithm='...'/>
     */
    private void procEncMethod(Elem emethod) throws WSSException{
        // Requires an Algorithm attribute and no child elements.
        Attribute tmp = emethod.getAttribute(WSSConstants.ATTR_ALGORITHM);
        if(tmp == null)
            throw new WSSException
                    ("FaultCode:221, no algorithm attribute in the EncryptionMethod element.");
        
        if(emethod.getNbrChildren(true) > 0)
            throw new WSSException
                    ("FaultCode:221, chile element exists in the EncryptionMethod element.");
        
        // Accepts only the XML Encryption RSA 1.5 key-transport and Triple DES key-wrap URIs; any
        // other value fails before the factory is consulted.
        if(!tmp.value.equals("http://www.w3.org/2001/04/xmlenc#rsa-1_5")
                && !tmp.value.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
            throw new WSSException
                    ("FaultCode:221, unsupported algorithm as key transport or symmetric key wrap [" 
                            + tmp.value + "].");
        
        // The handler is looked up by the algorithm URI and must be an EncryptionHandler, because
        // decrypt later reads it back from _ep.
        WSSBasicHandler h = _factory.getBasicHandler(tmp.value);
        if(h != null && h instanceof EncryptionHandler)
            _ep.setHandler((EncryptionHandler)h);
        else
            throw new WSSException
                    ("FaultCode:221, not registered basic encryption handler for [" 
                            + tmp.value + "].");
    }
    
    /*
     *  <d:KeyInfo>
     *      ...
     *  </d:KeyInfo>
     */
    private void procKeyInfo(Elem kinfo) throws WSSException{
        // The receiver must implement both STAnalyzer and ReceiverSetter so it can accept the
        // security parameter and the shared _ep.
        WSSReceiver r = _factory.getReceiver(WSSConstants.QNAME_KEY_INFO, null);
        if(r == null) 
            throw new WSSException
                    ("FaultCode:221, not registered receiver for [" 
                            + WSSConstants.QNAME_KEY_INFO + "].");
        if(!(r instanceof STAnalyzer))
            throw new WSSException
                    ("FaultCode:221, no implementation of STAnalyzer interface [" 
                            + r.getClass().getName() + "].");
        if(!(r instanceof ReceiverSetter))
            throw new WSSException
                    ("FaultCode:221, no implementation of ReceiverSetter interface [" 
                            + r.getClass().getName() + "].");
        
        // Feeds the element, then the security parameter, then _ep. commit writes into _ep, and
        // clear resets the shared factory receiver for its next use.
        r.prepend(kinfo);
        ((STAnalyzer)r).prepend(_secp);
        ((ReceiverSetter)r).prepend(_ep);
        
        r.commit();
        r.clear();
    }
    
    /*
     *  <d:CipherData>
     *      <d:CipherValue>...</d:CipherValue>
     *  </d:CipherData>
     */
    private void procCipherData(Elem cdata) throws WSSException{
        // Exactly one counted child is required, and it must be CipherValue; zero children fails
        // here as well.
        if(cdata.getNbrChildren(true) != 1)
            throw new WSSException
                    ("FaultCode:221, too many elements in the CipherData element.");
        
        Elem el = cdata.getChild(WSSConstants.QNAME_CIP_VALUE);
        if(el == null)
            throw new WSSException
                    ("FaultCode:221, no CipherValue element in the CipherData element.");
        
        // The CipherValue text is base64-decoded into the wrapped key bytes.
        String cv = WSSUtils.getTextValue(el);
        byte[] data = WSSUtils.decode_base64(cv);
        
        decrypt(data);
    }
    
    /*
     *  <e:ReferenceList>
     *      ...
     *  </e:ReferenceList>
     */
    private void procRefList(Elem rlist) throws WSSException{
        // Handled the same way as KeyInfo, except this receiver also gets the envelope element.
        WSSReceiver r = _factory.getReceiver(WSSConstants.QNAME_REF_LIST, null);
        if(r == null) 
            throw new WSSException
                    ("FaultCode:221, not registered receiver for [" 
                            + WSSConstants.QNAME_REF_LIST + "].");
        if(!(r instanceof STAnalyzer))
            throw new WSSException
                    ("FaultCode:221, no implementation of STAnalyzer interface [" 
                            + r.getClass().getName() + "].");
        if(!(r instanceof ReceiverSetter))
            throw new WSSException
                    ("FaultCode:221, no implementation of ReceiverSetter interface [" 
                            + r.getClass().getName() + "].");
        
        r.prepend(rlist);
        r.prepend(_envelope);
        ((STAnalyzer)r).prepend(_secp);
        ((ReceiverSetter)r).prepend(_ep);
        
        r.commit();
        r.clear();
    }
    
    /*
     *  decrypt a data encryption key.
     */
    private void decrypt(byte[] data) throws WSSException{
        EncryptionHandler eh = _ep.getHandler();
        // A null here means no EncryptionMethod came before CipherData.
        if(eh == null)
            throw new WSSException
                    ("FaultCode:250, no basic encryption handler.");
        
        // Sets the key-encryption key from _ep on the handler, then decrypts the whole buffer from
        // offset 0; a null result is treated as failure.
        eh.setKey(_ep.getKeyEncKey());
        Logger.log((byte)7, "decrypting the encrypted key.\n");
        byte[] row = eh.decrypt(data, 0, data.length);
        if(row == null)
            throw new WSSException
                    ("FaultCode:250, decryption of the encrypted key failed.");
        
        // The decrypted bytes are wrapped as a symmetric key of type 11 and stored in _ep as the
        // data-encryption key.
        _ep.setDataEncKey(
                KeyStoreSupport.getSymmetricKey(
                        11, row));
        Logger.log((byte)7, "decrypting the encrypted key is OK!\n");
    }
}
