/*
 * Checks a received WS-Security Signature element and verifies it against the SOAP envelope.
 * Callers pass the envelope and the Signature element through prepend(Elem) and the security
 * parameter through prepend(SecurityParameter), then call commit. commit walks Signature,
 * SignedInfo, each Reference and their children, and records algorithms, handlers, referenced ids,
 * inclusive-namespace prefixes and the decoded digest and signature bytes in one
 * SignatureParamImpl. KeyInfo goes to a separate receiver that is handed that same object. verify
 * then recomputes each reference digest from the envelope and checks the signature over the
 * canonicalized SignedInfo, and clear resets every field for the next message.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.crypto.microedition.cert.Certificate;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.ExcC14N;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.dsig.DigestHandler;
import com.ibm.pvcws.wss.dsig.SignatureHandler;
import com.ibm.pvcws.wss.handler.ReceiverSetter;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Receiver that checks and verifies the signature element in WS-Security.
 * 
 */
public class SignatureRecImpl implements WSSReceiver, STAnalyzer{
  static String copyright() {
    return "\n\nLicensed Materials - Property of Example Vendor\nWeb Services\n(C) Copyright Example Vendor 2003, 2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
  }
  
  private final WSSConstants _constants;

  private final WSSFactory   _factory;

  /**
   * Collects everything parsed from the Signature; it is created once and afterwards only emptied
   * by clear, so the same object is used for every message.
   */
  private SignatureParamImpl _sp;

  /**
   * Tree that verify searches for the elements each Reference points to.
   */
  private Elem               _envelope;

  private Elem               _signature;

  /**
   * SignedInfo element found by commit; verify replaces it with its canonical form before the
   * signature check.
   */
  private Elem               _sinfo;

  /**
   * Passed unchanged to the KeyInfo receiver.
   */
  private SecurityParameter  _secp;

  /**
   * Calling clear here creates the first SignatureParamImpl, because _sp is still null at this
   * point.
   */
  protected SignatureRecImpl(WSSFactory factory) {
    _factory = factory;
    _constants = factory.getConstants();
    clear();
  }

  public QName getBaseQName() {
    return WSSConstants.QNAME_SIGNATURE;
  }

  /**
   * The first call allocates _sp and later calls empty it; the element references and the security
   * parameter are dropped either way.
   */
  public void clear() {
    if(_sp == null) {
      _sp = new SignatureParamImpl(_constants);
    } else {
      _sp.clear();
    }
    _envelope = null;
    _signature = null;
    _sinfo = null;
    _secp = null;
  }

  public void prepend(SecurityParameter secParam) throws WSSException {
    if(secParam == null) {
      throw new WSSException(
          "FaultCode:221, null is not allowed to the parameter.");
    }
    _secp = secParam;
  }

  /**
   * Called once per element: the envelope and the Signature are told apart by QName, and any other
   * element is rejected. A second call with the same kind of element replaces the first.
   */
  public void prepend(Elem element) throws WSSException {
    if(element == null) {
      throw new WSSException(
          "FaultCode:221, null is not allowed to the parameter.");
    }
    if(element.getQName().equals(Message.envelopeName)) {
      _envelope = element;
    } else if(element.getQName().equals(WSSConstants.QNAME_SIGNATURE)) {
      _signature = element;
    } else {
      throw new WSSException("FaultCode:221, unexpected element ["
          + element.getQName() + "].");
    }
  }

  public void commit() throws WSSException {
    if(_signature == null) {
      throw new WSSException(
          "FaultCode:221, the signature in response SOAP message is not set.");
    }
    // These flags allow each of SignedInfo, SignatureValue and KeyInfo at most once. Children with
    // no QName are skipped, and any other element fails the whole commit.
    boolean finSI = false;
    boolean finSV = false;
    boolean finKI = false;
    Enumeration children = _signature.getChildren();
    if(children == null) {
      throw new WSSException(
          "FaultCode:221, no child element in Signature element.");
    }
    while(children.hasMoreElements()) {
      Elem el = (Elem) children.nextElement();
      QName qn = el.getQName();
      if(qn == null) {
        continue;
      } else if(qn.equals(WSSConstants.QNAME_SIGNED_INFO)) {
        if(finSI) {
          throw new WSSException("FaultCode:221, too many SignedInfo element.");
        }
        _sinfo = el;
        procSignedInfo(el);
        finSI = true;
      } else if(qn.equals(WSSConstants.QNAME_SIG_VALUE)) {
        if(finSV) {
          throw new WSSException(
              "FaultCode:221, too many SignatureValue element.");
        }
        procSignatureValue(el);
        finSV = true;
      } else if(qn.equals(WSSConstants.QNAME_KEY_INFO)) {
        if(finKI) {
          throw new WSSException("FaultCode:221, too many KeyInfo element.");
        }
        procKeyInfo(el);
        finKI = true;
      } else {
        throw new WSSException("FaultCode:221, unexpected element [" + qn
                               + "] in the signature element.");
      }
    }
    // _sp's own check runs only after all children are read, so missing parts are caught before
    // any certificate lookup or digest work.
    if(!_sp.isValid()) {
      throw new WSSException(
          "FaultCode:221, the signature element in response SOAP message is not correct.");
    }
    verify();
  }

  /**
   * CanonicalizationMethod and SignatureMethod may each appear at most once, while Reference may
   * appear any number of times and each one becomes its own PartParameter.
   */
  private void procSignedInfo(Elem sinfo) throws WSSException {
    boolean finCM = false;
    boolean finSM = false;
    Enumeration children = sinfo.getChildren();
    if(children == null) {
      throw new WSSException(
          "FaultCode:221, no child element in SignedInfo element.");
    }
    while(children.hasMoreElements()) {
      Elem el = (Elem) children.nextElement();
      QName qn = el.getQName();
      if(qn == null) {
        continue;
      } else if(qn.equals(WSSConstants.QNAME_C14N_METHOD)) {
        if(finCM) {
          throw new WSSException(
              "FaultCode:221, too many CanonicalizationMethod element.");
        }
        procC14nMethod(el);
        finCM = true;
      } else if(qn.equals(WSSConstants.QNAME_SIG_METHOD)) {
        if(finSM) {
          throw new WSSException(
              "FaultCode:221, too many SignatureMethod element.");
        }
        procSigMethod(el);
        finSM = true;
      } else if(qn.equals(WSSConstants.QNAME_DS_REFERENCE)) {
        procReference(el);
      } else {
        throw new WSSException("FaultCode:221, unexpected element [" + qn
                               + "] in the SignedInfo element.");
      }
    }
  }

  /**
   * Requires an Algorithm attribute, no child elements and the exclusive canonicalization URI.
   * Nothing is recorded, because verify canonicalizes with ExcC14N in every case.
   */
  private void procC14nMethod(Elem cmethod) throws WSSException {
    Attribute tmp = cmethod.getAttribute(WSSConstants.ATTR_ALGORITHM);
    if(tmp == null) {
      throw new WSSException(
          "FaultCode:221, no algorithm attribute in the CanonicalizationMethod element.");
    }
    if(cmethod.getNbrChildren(true) > 0) {
      throw new WSSException(
          "FaultCode:221, chile element exists in the CanonicalizationMethod element.");
    }
    if(!tmp.value.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) {
      // only exclusive-c14n is supported
      throw new WSSException("FaultCode:221, unsupported algorithm ["
                             + tmp.value
                             + "] in the CanonicalizationMethod element.");
    }
  }

  /**
   * Accepts three algorithm URIs, then asks the factory for the handler registered under that same
   * URI. The handler must be a SignatureHandler, and it is stored in _sp for verify.
   */
  private void procSigMethod(Elem smethod) throws WSSException {
    Attribute tmp = smethod.getAttribute(WSSConstants.ATTR_ALGORITHM);
    if(tmp == null) {
      throw new WSSException(
          "FaultCode:221, no algorithm attribute in the SignatureMethod element.");
    }
    if(smethod.getNbrChildren(true) > 0) {
      throw new WSSException(
          "FaultCode:221, chile element exists in the SignatureMethod element.");
    }
    if(!tmp.value.equals("http://www.w3.org/2000/09/xmldsig#dsa-sha1") &&
       !tmp.value.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1") &&
       !tmp.value.equals("http://www.w3.org/2000/09/xmldsig#hmac-sha1")){
      throw new WSSException(
          "FaultCode:221, unsupported algorithm as signature [" + tmp.value 
          + "].");
    }
    WSSBasicHandler h = _factory.getBasicHandler(tmp.value);
    if(h != null && h instanceof SignatureHandler) {
      _sp.setHandler((SignatureHandler)h);
    } else {
      throw new WSSException(
          "FaultCode:221, not registered basic signature handler for ["
          + tmp.value + "].");
    }
  }

  private void procReference(Elem reference) throws WSSException {
    Attribute tmp = reference.getAttribute(WSSConstants.ATTR_URI);
    if(tmp == null) {
      throw new WSSException(
          "FaultCode:221, no URI attribute in the Reference element.");
    }
    // The first character of the URI is dropped, so "#body-1" is registered as id "body-1" under
    // the wsu Id attribute. The returned PartParameter then receives the transforms, the digest
    // handler and the digest bytes below.
    PartParameter p = _sp.addID(null, 
                                _constants.ATTR_WSUID, 
                                tmp.value.substring(1));
    // Transforms, DigestMethod and DigestValue are each allowed at most once per Reference.
    boolean finTS = false;
    boolean finDM = false;
    boolean finDV = false;
    Enumeration children = reference.getChildren();
    if(children == null) {
      throw new WSSException(
          "FaultCode:221, no child element in Reference element.");
    }
    while(children.hasMoreElements()) {
      Elem el = (Elem) children.nextElement();
      QName qn = el.getQName();
      if(qn == null) {
        continue;
      } else if(qn.equals(WSSConstants.QNAME_TRANSFORMS)) {
        if(finTS) {
          throw new WSSException(
              "FaultCode:221, too many Transforms element.");
        }
        procTransforms(el, p);
        finTS = true;
      } else if(qn.equals(WSSConstants.QNAME_DIG_METHOD)) {
        if(finDM) {
          throw new WSSException(
              "FaultCode:221, too many DigesteMethod element.");
        }
        procDigMethod(el, p);
        finDM = true;
      } else if(qn.equals(WSSConstants.QNAME_DIG_VALUE)) {
        if(finDV) {
          throw new WSSException(
              "FaultCode:221, too many DigesteValue element.");
        }
        procDigValue(el, p);
        finDV = true;
      } else {
        throw new WSSException("FaultCode:221, unexpected element [" + qn
                               + "] in the SignedInfo element.");
      }
    }
  }

  /**
   * Every Transform must name exclusive canonicalization; children with no QName are skipped.
   */
  private void procTransforms(Elem tforms, PartParameter pp)
      throws WSSException {
    Enumeration children = tforms.getChildren();
    if(children == null) {
      throw new WSSException(
          "FaultCode:221, no child element in Transforms element.");
    }
    while(children.hasMoreElements()) {
      Elem el = (Elem) children.nextElement();
      QName qn = el.getQName();
      if(qn == null) {
        continue;
      } else if(!qn.equals(WSSConstants.QNAME_TRANSFORM)) {
        throw new WSSException("FaultCode:221, unexpected element [" + qn
                               + "] in the Transforms element.");
      }
      Attribute tmp = el.getAttribute(WSSConstants.ATTR_ALGORITHM);
      if(tmp == null) {
        throw new WSSException(
            "FaultCode:221, no algorithm attribute in the Transform element.");
      }
      if(!tmp.value.equals("http://www.w3.org/2001/10/xml-exc-c14n#")) {
        // only exclusive-c14n is supported
        throw new WSSException("FaultCode:221, unsupported algorithm ["
                               + tmp.value + "] in the Transform element.");
      }
      // InclusiveNamespaces children of a Transform supply the PrefixList that verify later passes
      // to ExcC14N; setInclusiveNamespaces is called once for each such child.
      Enumeration subChildren = el.getChildren();
      if(subChildren != null) {
        while(subChildren.hasMoreElements()) {
          el = (Elem) subChildren.nextElement();
          qn = el.getQName();
          if(qn == null) {
            continue;
          } else if(!qn.equals(WSSConstants.QNAME_INCLUSIVENS)) {
            throw new WSSException("FaultCode:221, unexpected element [" + qn
                                   + "] in the Transform element.");
          }
          tmp = el.getAttribute(WSSConstants.ATTR_PREFIX_LIST);
          if(tmp == null) {
            throw new WSSException(
                "FaultCode:221, no prefix-list attribute in the Transform element.");
          }
          pp.setInclusiveNamespaces(tmp.value);
        }
      }
    }
  }

  /**
   * Only the sha1 digest URI is accepted, and the handler the factory registers under it must be a
   * DigestHandler before it is attached to this reference.
   */
  private void procDigMethod(Elem dmethod, PartParameter pp)
      throws WSSException {
    Attribute tmp = dmethod.getAttribute(WSSConstants.ATTR_ALGORITHM);
    if(tmp == null) {
      throw new WSSException(
          "FaultCode:221, no algorithm attribute in the DigestMethod element.");
    }
    if(dmethod.getNbrChildren(true) > 0) {
      throw new WSSException(
          "FaultCode:221, chile element exists in the DigestMethod element.");
    }
    if(!tmp.value.equals("http://www.w3.org/2000/09/xmldsig#sha1")){
      throw new WSSException("FaultCode:221, unsupported algorithm as digest ["
                             + tmp.value + "].");
    }
    WSSBasicHandler h = _factory.getBasicHandler(tmp.value);
    if(h != null && h instanceof DigestHandler) {
      pp.setHandler(h);
    } else {
      throw new WSSException(
          "FaultCode:221, not registered basic digest handler for ["
          + tmp.value + "].");
    }
  }

  /**
   * The text goes through eraseSpaces before Base64 decoding, and the decoded bytes become the
   * expected digest that verify compares against.
   */
  private void procDigValue(Elem dvalue, PartParameter pp)
      throws WSSException {
    String dv = WSSUtils.getTextValue(dvalue);
    dv = WSSUtils.eraseSpaces(dv);
    pp.setByteData(WSSUtils.decode_base64(dv));
  }

  /**
   * Decoded the same way as a digest value; the bytes are the signature that verify checks over
   * SignedInfo.
   */
  private void procSignatureValue(Elem svalue) throws WSSException {
    String sv = WSSUtils.getTextValue(svalue);
    sv = WSSUtils.eraseSpaces(sv);
    _sp.setSigValue(WSSUtils.decode_base64(sv));
  }

  /**
   * The KeyInfo receiver comes from the factory and must also implement STAnalyzer and
   * ReceiverSetter, because it is handed both the security parameter and _sp.
   */
  private void procKeyInfo(Elem kinfo) throws WSSException {
    WSSReceiver r = _factory.getReceiver(WSSConstants.QNAME_KEY_INFO, null);
    if(r == null) {
      throw new WSSException(
          "FaultCode:221, not registered receiver for [" + WSSConstants.QNAME_KEY_INFO 
          + "].");
    } else if(!(r instanceof STAnalyzer)) {
      throw new WSSException(
          "FaultCode:221, no implementation of STAnalyzer interface ["
          + r.getClass().getName() + "].");
    } else if(!(r instanceof ReceiverSetter)) {
      throw new WSSException(
          "FaultCode:221, no implementation of ReceiverSetter interface ["
          + r.getClass().getName() + "].");
    }
    // The receiver gets the KeyInfo element, _secp and _sp in that order, is committed, and is
    // then cleared so it keeps no state from this message. verify later reads the security token
    // from _sp.
    r.prepend(kinfo);
    ((STAnalyzer)r).prepend(_secp);
    ((ReceiverSetter)r).prepend(_sp);
    r.commit();
    r.clear();
  }

  private void verify() throws WSSException {
    // The certificate is built from the content of the security token held in _sp, and the key
    // taken from it is set on the signature handler before any check runs.
    Certificate cert = KeyStoreSupport.getCertificate(_sp.getSecToken()
        .getContent());
    WSSKey key = KeyStoreSupport.getKey(cert);
    SignatureHandler sh = _sp.getHandler();
    if(sh == null) {
      throw new WSSException("FaultCode:270, basic signature handler is null.");
    }
    sh.setKey(key);
    Enumeration references = _sp.getReferences();
    String ts;
    byte[] tb;
    byte[] b;
    int i = 0;
    // References are checked in the order _sp returns them, and the first mismatch stops
    // verification.
    while(references.hasMoreElements()) {
      PartParameter pp = (PartParameter) references.nextElement();
      WSSBasicHandler h = pp.getHandler();
      if(h == null || !(h instanceof DigestHandler)) {
        throw new WSSException(
            "FaultCode:221, not registered basic digest handler for ["
            + (h == null ? null : h.getClass().getName()) + "].");
      }
      DigestHandler dh = (DigestHandler) h;
      // Each reference is resolved in the envelope by its wsu Id, and a missing target fails the
      // whole check.
      Elem el = WSSUtils.getElementById(_envelope, 
                                        _constants.ATTR_WSUID, 
                                        pp.getURI());
      if(el == null) {
        throw new WSSException(
            "FaultCode:221, no element that has the identifier ["
            + pp.getURI() + "].");
      }
      // The target is canonicalized with its recorded inclusive prefixes, serialized and encoded
      // as UTF-8, and these bytes are what the digest handler hashes.
      try {
        el = ExcC14N.excC14N(el, pp.getInclusiveNamespaces());
        ts = el.toXMLString(false, true);
        tb = ts.getBytes("utf-8");
      } catch(SAXException ex) {
        throw new WSSException("FaultCode:270, XML serialization failed.", ex);
      } catch(UnsupportedEncodingException ex) {
        throw new WSSException("FaultCode:270, Unsupported encoding [utf-8].",
                               ex);
      } catch(Exception ex) {
        // Other failures in this step report code 240, while the same step on SignedInfo reports
        // 270.
        throw new WSSException("FaultCode:240, " + ex.getMessage(), ex);
      }
      b = pp.getByteData();
      Logger.log((byte) 7, 
                 "verifing the refered element["
                 + i + "].\n");
      Logger.log((byte) 7, 
                 "verifing the target=[" + ts + "].\n");
      // The digest handler compares its hash of tb with the decoded DigestValue; i only numbers
      // references in the log lines and the error text.
      if(!dh.verify(tb, 0, tb.length, b, 0, b.length)) {
        throw new WSSException(
            "FaultCode:270verify NG: digest value of the refered element["
            + i + "] is different.");
      }
      Logger.log((byte) 7, 
                 "verifing the refered target[" + i + "] is OK!\n");
      i++;
    }
    try {
      // SignedInfo is canonicalized without a prefix list, and the result replaces _sinfo.
      _sinfo = ExcC14N.excC14N(_sinfo);
      ts = _sinfo.toXMLString(false, true);
      tb = ts.getBytes("utf-8");
    } catch(SAXException ex) {
      throw new WSSException("FaultCode:270, XML serialization failed.", ex);
    } catch(UnsupportedEncodingException ex) {
      throw new WSSException("FaultCode:270, Unsupported encoding [utf-8].", ex);
    } catch(Exception ex) {
      throw new WSSException("FaultCode:270, " + ex.getMessage(), ex);
    }
    b = _sp.getSigValue();
    Logger.log((byte) 7, 
               "verifing the SignedInfo element\n.");
    Logger.log((byte) 7, 
               "verifing target=[" + ts + "]\n.");
    // The decoded SignatureValue is checked against the canonical SignedInfo bytes with the key
    // set at the start.
    if(!sh.verify(tb, 0, tb.length, b, 0, b.length)){
      throw new WSSException(
          "FaultCode:270, verify NG: signature value is different.");
    }
    Logger.log((byte) 7, 
               "verifing the SignedInfo target is OK!\n");
  }
}
