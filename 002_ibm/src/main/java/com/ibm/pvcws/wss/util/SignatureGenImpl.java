/*
 * Builds an XML Signature block inside a WS-Security header element. The prepend calls collect a
 * signature parameter, the security header element and the SOAP envelope, and commit then builds
 * the Signature. It adds SignedInfo, resolves each reference part through procPart into envelope
 * elements, and has constructReference give each target an identifier and a digested Reference.
 * SignedInfo is then canonicalized, signed with the parameter's handler and stored in base64 as
 * SignatureValue, after which a KeyInfo generator from the factory is committed. All three inputs
 * are required, and commit succeeds at most once until clear resets the state.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.ExcC14N;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.dsig.DigestHandler;
import com.ibm.pvcws.wss.dsig.SignatureHandler;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

public class SignatureGenImpl implements WSSGenerator {
    
    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
    }

    private final WSSConstants _constants;
    private final WSSFactory _factory;
    /**
     * Signature settings given through prepend; null until then and again after clear.
     */
    protected SignatureParameter _sp;
    private Envelope _envelope;
    /**
     * The security header element, under which the Signature is found or created.
     */
    private Elem _p;
    /**
     * Set only after a successful commit so that a second commit fails; only clear resets it.
     */
    private boolean _isCommit;

    /*
     *****************************************************************************
     * WSSGenerator
     *****************************************************************************
     */
    public SignatureGenImpl(WSSFactory factory) {
        _factory = factory;
        _constants = factory.getConstants();
        // Starts with no parameter, header or envelope, so commit fails until all three are
        // prepended.
        clear();
    }

    public QName getBaseQName() {
        return WSSConstants.QNAME_SIGNATURE;
    }

    public void clear() {
        _sp = null;
        _envelope = null;
        _p = null;
        _isCommit = false;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#prepend(com.ibm.pvcws.wss.WSSParameter)
     */
    public void prepend(WSSParameter param) throws WSSException {
        if (param == null)
            throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
        // A later call replaces an earlier parameter; any other WSSParameter type is refused.
        if (param instanceof SignatureParameter)
            _sp = (SignatureParameter)param;
        else
            throw new WSSException("FaultCode:220, unexpected parameter [ " + param.getClass().getName() + "]." );
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#prepend(com.ibm.pvcws.jaxrpc.msg.Elem)
     */
    public void prepend(Elem element) throws WSSException {
        if (element == null ) throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
        // Elements are told apart only by qualified name: the security header goes to _p and the
        // SOAP envelope to _envelope, and a repeated call overwrites the earlier value.
        if (element.getQName().equals(_constants.QNAME_SECURITY) ) 
            _p = element;
        else if (element.getQName().equals(Message.envelopeName) ) 
            _envelope = (Envelope)element;
        else
            throw new WSSException("FaultCode:220, unexpected element [" + element.getQName() + "].");
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.WSSGenerator#commit()
     */
    public void commit() throws WSSException {
        // The checks run in this order, so the first missing input is the one reported. The commit
        // flag is set only after constructMessage returns, so a failure during construction does
        // not block a later commit.
        if (_sp == null) throw new WSSException("FaultCode:220, null is not allowed to the paremeter.");
        if (_p == null) throw new WSSException("FaultCode:220, null is not allowed to the parent element.");
        if (_envelope == null) throw new WSSException("FaultCode:220, null is not allowed to the envelope element.");
        if (_isCommit) throw new WSSException("FaultCode:220, already invoked.");
        
        constructMessage();
        _isCommit = true;
        
    }

    /*
     *****************************************************************************
     * Prvate Methods
     *****************************************************************************
     */
    private void constructMessage() throws WSSException {
        // look up an existing Signature element
        Elem sig = _p.getChild(WSSConstants.QNAME_SIGNATURE);
        String prefix;
        NSDecl[] decls;
        boolean[] mdecls;
        // Reuses a Signature that already sits under the header; otherwise it creates one that
        // declares the signature namespace under prefix d, with the flag false here and true for
        // SignedInfo below.
        if (sig == null) {
            // eager construction
            decls = new NSDecl[1];
            decls[0] = new NSDecl("d", "http://www.w3.org/2000/09/xmldsig#");
            mdecls = new boolean[1];
            mdecls[0] = false;
            sig = WSSUtils.constructElement(_p, WSSConstants.QNAME_SIGNATURE, decls, mdecls);
        }
        // SignedInfo is canonicalized and signed by itself below, so it gets its own declaration
        // of the signature namespace, using a prefix that getNewPrefix picks with d as the
        // preferred choice.
        prefix = WSSUtils.getNewPrefix(sig, "d", "http://www.w3.org/2000/09/xmldsig#");
        // construct SignedInfo
        decls = new NSDecl[1];
        decls[0] = new NSDecl(prefix, "http://www.w3.org/2000/09/xmldsig#");
        mdecls = new boolean[1];
        mdecls[0] = true;

        Elem sinfo = WSSUtils.constructElement(sig, WSSConstants.QNAME_SIGNED_INFO, decls, mdecls);

        // add Canonicalization method node
        Elem el = WSSUtils.constructElement(sinfo, WSSConstants.QNAME_C14N_METHOD, null, null);
        // Names exclusive canonicalization, which matches the ExcC14N call applied to SignedInfo
        // before signing.
        el.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, "http://www.w3.org/2001/10/xml-exc-c14n#"));

        // add Signature method node
        el = WSSUtils.constructElement(sinfo, WSSConstants.QNAME_SIG_METHOD, null, null);
        // The algorithm identifier comes from the parameter's signature handler.
        el.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, _sp.getAlgorithm()));

        // add a Reference for each part
        Enumeration references = _sp.getReferences();
        while(references.hasMoreElements()) {
            Object obj = references.nextElement();
            // Each reference must be a PartParameter; a null entry or any other type stops
            // construction, and the elements already added stay in the header.
            if (obj == null || ((obj instanceof PartParameter) == false))
                throw new WSSException("FaultCode:220, not the instance of PartParemeter.");
            PartParameter pp = (PartParameter)obj;
            // References are added in parameter order, and all of them must be in SignedInfo
            // before it is canonicalized and signed, because the signature covers them.
            procPart(sinfo, pp);
        }

        // sign the SignedInfo node
        // get signature handler
        SignatureHandler h = _sp.getHandler();
        // The handler is checked only after every Reference and digest has been built.
        if ( h == null ) throw new WSSException("FaultCode:260, not registered basic signature handler.");
        // set key
        h.setKey(_sp.getSigningKey());

        byte[] td = null;
        String ts;
        try {
            // excC14N returns the canonicalized element, which replaces sinfo; its XML string
            // encoded as UTF-8 is the exact byte input to the signer.
            sinfo = ExcC14N.excC14N(sinfo);
            ts = sinfo.toXMLString(false, true);
            td = ts.getBytes("utf-8");
        } catch (SAXException ex) {
            throw new WSSException("FaultCode:260, SAX exception.", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new WSSException("FaultCode:260, encoding exception.", ex);
        } catch (Exception ex) {
            throw new WSSException("FaultCode:260, " + ex.getMessage(), ex);
        }
        Logger.log((byte) 7, "signing the SignedInfo element=[" + ts + "].\n" );
        // do sign
        String sigvalue = WSSUtils.encode_base64(h.sign(td, 0, td.length));

        // append the SignatureValue element.
        el = WSSUtils.constructElement(sig, WSSConstants.QNAME_SIG_VALUE, null, null);
        Text tx = new Text(sigvalue, null);
        el.addChild(tx, true);

        // attach KeyInfo into the Signature element
        WSSGenerator g = _factory.getGenerator(WSSConstants.QNAME_KEY_INFO, null);
        if (g == null) throw new WSSException("FaultCode:220, not registered generator for [" + WSSConstants.QNAME_KEY_INFO + "].");
        g.prepend(sig);
        g.prepend(_sp);
        g.commit();
        
    }

    /**
     * Turns one part into References by its type code: 0 selects elements by qualified name up to
     * the part's count, 1 selects one element by identifier, and 3 selects the children of the
     * first timestamp header. Any other code, 2 included, is refused.
     */
    private void procPart(Elem sinfo, PartParameter pp) throws WSSException {
        Enumeration elements;
        Elem el;

        switch(pp.getType()) {
        case 0:
            // Only a null result fails here; an empty enumeration adds no Reference and raises no
            // error.
            elements = WSSUtils.getElementByQN(_envelope, pp.getQname(), pp.getNumber());
            if (elements == null ) throw new WSSException("FaultCode:240, no element [" + pp.getQname() + "].");
            while(elements.hasMoreElements()) {
                el = (Elem)elements.nextElement();
                constructReference(sinfo, el, pp);
            }
            break;
            
        case 1:
            // The part's qualified name and URI are both passed to the lookup; security tokens
            // from SignatureParamImpl use the wsu identifier attribute name as the qualified name.
            el = WSSUtils.getElementById(_envelope, pp.getQname(), pp.getURI());
            if (el == null ) throw new WSSException("FaultCode:240, no element that has the identifier [" + pp.getURI() + "].");
            constructReference(sinfo, el, pp);
            break;
            
        case 3:
            // pickup timestamp child in the timestamp header in the SOAP envelope
            elements = WSSUtils.getElementByQN(_envelope, _constants.QNAME_TIMESTAMP, 1/* only first one */);
            if (elements == null || !elements.hasMoreElements()  ) throw new WSSException("FaultCode:240, no timestamp in the request SOAP message.");
            el = (Elem)elements.nextElement();
            elements = el.getChildren();
            while(elements.hasMoreElements()) {
                el = (Elem)elements.nextElement();
                constructReference(sinfo, el, pp);
            }
            break;
            
        default:
            throw new WSSException("FaultCode:240, unknown type [" + pp.getType() + "].");
            
        }
    }
    
    /**
     * Gives the target an identifier and builds one Reference for it. An existing wsu identifier
     * attribute is reused; otherwise a new id made from "sign" is added, and the utility namespace
     * is declared on the target first only when it is not already in scope. The Reference URI is #
     * followed by the id, so an attribute value abc gives #abc.
     */
    private void constructReference(Elem sinfo, Elem target, PartParameter pp) throws WSSException {
        String id = null;
        Attribute attr = target.getAttribute(_constants.ATTR_WSUID);
        if (attr != null)
            id = attr.value;
        else {
            id = WSSUtils.makeUniqueId("sign");
            // new prefix
            if (NamespaceResolver.isDefinedNamespaceURI(_constants.URI_WSUTILITY, target) == false) {
                // not exist
                String prefix = WSSUtils.getNewPrefix(target, "u", _constants.URI_WSUTILITY);
                NSDecl nsdecl = new NSDecl(prefix, _constants.URI_WSUTILITY);
                target.addNSDecl(nsdecl);
            }
            // The attribute is added before digesting, so the new id is part of the canonicalized
            // target and of its digest.
            target.addAttribute(new Attribute(_constants.ATTR_WSUID, id));
        }
                
        // add the ds:Reference
        Elem ref = WSSUtils.constructElement(sinfo, WSSConstants.QNAME_DS_REFERENCE, null, null);
        ref.addAttribute(new Attribute(WSSConstants.ATTR_URI, "#" + id));

        // Transforms
        Elem el = WSSUtils.constructElement(ref, WSSConstants.QNAME_TRANSFORMS, null, null);
        el = WSSUtils.constructElement(el, WSSConstants.QNAME_TRANSFORM, null, null);
        el.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, "http://www.w3.org/2001/10/xml-exc-c14n#"));

        // DigestMethod
        el = WSSUtils.constructElement(ref, WSSConstants.QNAME_DIG_METHOD, null, null);
        el.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, pp.getAlgorithm()));

        // get digest handler
        WSSBasicHandler h = pp.getHandler();
        // The part's handler must be a DigestHandler; a missing one fails after Reference,
        // Transforms and DigestMethod have already been added.
        if (h == null || ((h instanceof DigestHandler)==false)) throw new WSSException("FaultCode:260, not registered basic digest handler.");
        DigestHandler dh = (DigestHandler)h;
        // c14n target and do digest
        byte[] td = null;
        String ts;
        try {
            // The canonical XML string of the target, encoded as UTF-8, is the digest input.
            target = ExcC14N.excC14N(target);
            ts = target.toXMLString(false, true);
            td = ts.getBytes("utf-8");
        } catch (SAXException ex) {
            throw new WSSException("FaultCode:240, SAX exception.", ex);
        } catch (UnsupportedEncodingException ex) {
            throw new WSSException("FaultCode:240, encoding exception.", ex);
        } catch (Exception ex) {
            throw new WSSException("FaultCode:240, exception.", ex);
        }
        Logger.log((byte) 7, "signing the target=[" + ts + "].\n" );
        // do digest
        String digest = WSSUtils.encode_base64(dh.digest(td, 0, td.length));

        // append the ds:DigestValue element.
        el = WSSUtils.constructElement(ref, WSSConstants.QNAME_DIG_VALUE, null, null);
        Text tx = new Text(digest, null);
        el.addChild(tx, true);
        
    }
}
