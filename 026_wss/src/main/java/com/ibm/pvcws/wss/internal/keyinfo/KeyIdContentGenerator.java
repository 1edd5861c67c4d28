/*
 * Builds an outgoing <ds:KeyInfo> element that names a key by key identifier, and returns the key
 * object found by the configured key locator. getKey first rejects any configured key info type
 * that WSSUtils.isKeyInfoType does not map to zero, then picks the ValueType. It appends an empty
 * KeyInfo to the parent, lets an optional token generator work on it and report a reference, and
 * then asks the locator for the key. The SecurityTokenReference/KeyIdentifier pair is appended
 * only after the locator has run, because the identifier text may come from the locator's context.
 * On the server, the value type can repeat the one that KeyIdContentConsumer cached in the message
 * context while reading the request.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyInfoGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Creates <wsse:SecurityTokenReference> element in the <ds:KeyInfo> 
 * element, and supplies the key object.
 */
public class KeyIdContentGenerator implements KeyInfoGeneratorComponent {

    /*
     * Trace-aid.
     */
    private static final String clsName = KeyIdContentGenerator.class.getName();

    /*
     * Copyright notice.
     */
    static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }


////////////////////////////////////////////////////////////////////
// WSST Internal COMPONENT Implementation
////////////////////////////////////////////////////////////////////

   /**
    * Creates <wsse:SecurityTokenReference> element in the <ds:KeyInfo> 
    * element, and supplies the key object.
    */
    public WSSKey getKey(Elem parent, Context context) throws WSSException {
       if (Logger.isDebugLogged()) {
           StringBuffer msg = new StringBuffer();
           msg.append("> getKey(");
           QName qn = (parent == null) ? null : parent.qName;
           msg.append("Elem parent[").append(qn).append("],");
           msg.append("Context context)");
           Logger.log(4, clsName, msg.toString());
       }

       // A null parent is rejected before any other work, so createKeyInfo can append to it
       // without its own check; unlike the later failures, this exception is built without an
       // error-code QName.
       if (parent == null) {
           throw new WSSException(
                       Messages.getString("8530", clsName+".invoke()"));
       } // end-if

       // The context must be a KeyInfoContext; any other Context type fails here with a
       // ClassCastException.
       KeyInfoContext kcontext = (KeyInfoContext)context;
       WSSConstants consts = (kcontext.getFactory()).getConstants();
       KeyInfoGeneratorConfig kconfig = 
          (KeyInfoGeneratorConfig)kcontext.getConfiguration();
       if (Logger.isDebugLogged()) {
          Logger.log(4, clsName, 
                     "The configuraion: " + kconfig);
       } // end-if

       TokenGeneratorConfig tkconfig = kconfig.getTokenGenerator();
       MessageContext msgctxt = kcontext.getMessageContext();
       boolean server = msgctxt.isServer();
       // The mode byte goes to the locator context unchanged, and together with server it selects
       // the message text for a rejected key info type below.
       byte mep = kcontext.getMode();

       // checks the configured key info type
       String keyInfoType = kconfig.getKeyInfoType();
       // Only a zero result lets processing continue; for a nonzero result, mode 2 reports message
       // 160 on the server and 161 on a client, while any other mode reports 162 on the server and
       // 163 on a client.
       int behavior = WSSUtils.isKeyInfoType(keyInfoType);
       if (0 != behavior) {
           boolean isRsp = (2 == mep);
           String msgid = 
               isRsp ? (server ? "160":"161") : (server ? "162":"163");
           String reason = 
               Messages.getString(msgid, 
                                  new Object[] {clsName, "KEYID", keyInfoType});
           throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
       } // end-if

       // determines the value type of the key identifier
       Hashtable props = kcontext.getProperties();

       // Configured properties take priority: a non-empty local name wins, and with no namespace
       // property set it gets the empty namespace, so a local name X alone gives the unqualified
       // QName X.
       String valueTypeLN = (String)props.get("com.ibm.pvcws.wss.keyinfo.valueTypeLN");
       String valueTypeNS = (String)props.get("com.ibm.pvcws.wss.keyinfo.valueTypeNS");
       QName valueType = consts.VALUE_X509SKI[0]; // default
       if (null != valueTypeLN && valueTypeLN.length() > 0) {
           if (null == valueTypeNS) {
               valueType = new QName("", valueTypeLN);
           } else {
               valueType = new QName(valueTypeNS, valueTypeLN);
           } // end-if
       } else if (server) {
           // uses the value type cached by the consumer of the request
           valueType = 
               (QName)msgctxt.getProperty(
                          "com.ibm.pvcws.wss.keyinfo.consumedValueType");
           // This branch runs only on the server when no local name is configured, and it reuses
           // the value type cached while the request was consumed; if nothing was cached, the
           // property lookup has just overwritten valueType with null, so the X509 SKI default
           // must be restored here.
           if (null != valueType) {
               if (Logger.isDebugLogged()) {
                   StringBuffer msg = new StringBuffer();
                   msg.append("Cached X509v3 key idendifier [");
                   msg.append(valueType).append("] is found.  ");
                   msg.append("It is used for value type.");
                   Logger.log(4, clsName, msg.toString());
               } // end-if
           } else {
               valueType = consts.VALUE_X509SKI[0]; // default
           } // end-if
       } // end-if

       // KeyInfo is attached to the parent before the token generator runs because the generator
       // receives this element as its target; anything the generator appends therefore comes
       // before the SecurityTokenReference added at the end.
       Elem keyInfo = createKeyInfo(parent, consts);

       String keyid = null;
       if (null != tkconfig) {
           TokenGeneratorComponent token = tkconfig.getInstance();
           // A configured token generator whose instance is null is treated as an error rather
           // than skipped.
           if (null == token) {
               String reason = 
                   Messages.getString("8164", clsName+".getKey()");
               throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
           } // end-if
           // The TokenContext gets no locator, locator context or key identifier, only the
           // behavior and the configured key name; the reference it holds after invoke becomes
           // keyid, which may still be null.
           TokenContext tkcontext =
               new TokenContext(kcontext, tkconfig, null, null,
                                null, behavior, kconfig.getKeyName());
           token.invoke(keyInfo, tkcontext);
           keyid = tkcontext.getTokenReference();
       } // end-if

       // sets WSSKey appropriately
       KeyLocator locator = kconfig.getKeyLocator();
       // The locator sees keyid as known so far (null when no token generator is configured or
       // none reported a reference), along with the configured key name, Base64Binary as the
       // encoding type and the chosen value type.
       KeyLocatorContext lcontext = 
           new KeyLocatorContext(
                     kcontext, behavior, mep, keyid, kconfig.getKeyName(),
                     consts.VALUE_BASE64BINARY, valueType, tkconfig);

       WSSKey key = locator.getKey(lcontext);

       // If token generator is not set and key identifier is not generated,
       // uses key identifier in message.
       if (null == keyid) {
           // The value the locator left in its context is used as it is, even if null, as the
           // KeyIdentifier text.
           keyid = lcontext.getValueInMessage();
       } // end-if

       // The contents are written last so that they carry the final keyid and valueType.
       createKeyInfoContents(keyInfo, valueType, keyid, consts);

       if (Logger.isDebugLogged()) {
           StringBuffer msg = new StringBuffer();
           msg.append("< getKey(Elem, Context) returns WSSKey[");
           msg.append(key).append("]");
           Logger.log(4, clsName, msg.toString());
       } // end-if

       // returns the key obtained.
       return key;
    }


////////////////////////////////////////////////////////////////////
// WSST INTERNAL
////////////////////////////////////////////////////////////////////

    /**
     * Creates <ds:KeyInfo> element.
     *
     * @param parent parent Elem object.
     * @param consts WSSConstants object.
     * @return <ds:KeyInfo> element.
     * @exception WSSException
     */
    private static Elem createKeyInfo(Elem parent, WSSConstants consts) 
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("> createKeyInfo(");
            QName qn = (parent == null) ? null : parent.qName;
            msg.append("Elem parent[").append(qn).append("], ");
            msg.append("WSSConstants consts)");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        // This stays null unless a new namespace declaration is needed, so the KeyInfo element
        // declares nothing when a prefix is already in scope.
        Vector nsdecls = null;

        // <ds:KeyInfo> element
        String dsuri = "http://www.w3.org/2000/09/xmldsig#";
        String dsprf = null;
        if (null != parent) {
            // Any prefix already bound to the XML Signature namespace in the parent's scope is
            // reused.
            dsprf = NamespaceResolver.getPrefix(dsuri, parent);
        } // end-if
        if (dsprf == null) {
            // Otherwise a new prefix based on d is generated and declared on the KeyInfo element
            // itself, which puts the binding in scope for KeyInfo and its children.
            dsprf = WSSUtils.getNewPrefix(parent, "d", dsuri);
            nsdecls = new Vector();
            nsdecls.addElement(new NSDecl(dsprf, dsuri));
        } // end-if
        QName qn = new QName(dsuri, "KeyInfo", dsprf);
        Elem keyInfo = new Elem(qn, parent, nsdecls);
        parent.addChild(keyInfo);

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("< createKeyInfo(Elem, QName, String, Context)");
            qn = (keyInfo == null) ? null : keyInfo.qName;
            msg.append(" returns Elem[").append(qn).append("]");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        return keyInfo;
    }

    /**
     * Create content of <ds:KeyInfo> element.
     *
     * @param keyInfo <ds:KeyInfo> element.
     * @param vtype value type.
     * @param keyid key identifier string.
     * @param consts WSSConstants object.
     * @exception WSSException
     */
    private static void createKeyInfoContents(Elem keyInfo, QName vtype, 
                                              String keyid, WSSConstants consts) 
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("> createKeyInfo(");
            QName qn = (keyInfo == null) ? null : keyInfo.qName;
            msg.append("Elem keyInfo[").append(qn).append("], ");
            msg.append("QName vtype[").append(vtype).append("], ");
            msg.append("String keyid[").append(keyid).append("], ");
            msg.append("WSSConstants consts)");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        Vector nsdecls = null;

        // <wsse:SecurityTokenReference> element
        String wssuri = consts.URI_WSSECURITY;
        String wssprf = null;
        QName qn;

        if (null != keyInfo) {
            // The lookup starts at KeyInfo, so a WS-Security prefix bound on KeyInfo or on any of
            // its ancestors is reused.
            wssprf = NamespaceResolver.getPrefix(wssuri, keyInfo);
        } // end-if
        if (null == wssprf) {
            // A new prefix based on w is declared on SecurityTokenReference; KeyIdentifier below
            // reuses the same prefix and relies on this declaration from its parent.
            wssprf = WSSUtils.getNewPrefix(keyInfo, "w", wssuri);
            nsdecls = new Vector();
            nsdecls.addElement(new NSDecl(wssprf, wssuri));
        } // end-if
        qn = new QName(wssuri, "SecurityTokenReference", wssprf);
        Elem str = new Elem(qn, keyInfo, nsdecls);
        keyInfo.addChild(str);

        // <wsse:KeyIdentifier> element
        Elem parent = str;
        qn = new QName(wssuri, "KeyIdentifier", wssprf);
        Elem key = new Elem(qn, parent, null);
        parent.addChild(key);

        // EncodingType and ValueType attributes
        String vt;
        // toXMLString turns the QName into its prefixed attribute form as seen from the
        // KeyIdentifier element; a null result stops the build with message 8417, which names the
        // QName and the SecurityTokenReference.
        vt = NamespaceResolver.toXMLString(consts.VALUE_BASE64BINARY, key);
        if (null == vt) {
            throw new WSSException(
                consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8417", 
                                   new Object[] {
                                       consts.VALUE_BASE64BINARY, 
                                       parent
                                   }));
        } // end-if
        key.addAttribute(new Attribute(WSSConstants.ATTR_ENCODING_TYPE, vt));

        // The same conversion is applied to the chosen value type, whether it was configured,
        // cached from the request or left at the default.
        vt = NamespaceResolver.toXMLString(vtype, key);
        if (null == vt) {
            throw new WSSException(
                consts.ERROR_INVALID_SECURITY, 
                Messages.getString("8417", 
                                   new Object[] {
                                       vtype, 
                                       parent
                                   }));
        } // end-if
        key.addAttribute(new Attribute(WSSConstants.ATTR_VALUE_TYPE, vt));
        // keyid can be null here when neither the token generator nor the locator supplied one;
        // the Text child is added in either case.
        key.addChild(new Text(keyid, key), true);

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("< createKeyInfo(Elem, QName, String, Context)");
            Logger.log(4, clsName, msg.toString());
        } // end-if
    }
}
