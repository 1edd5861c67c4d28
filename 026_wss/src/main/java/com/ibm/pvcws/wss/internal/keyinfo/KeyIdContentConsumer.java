package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * Processes <wsse:SecurityTokenReference> element in the <ds:KeyInfo> 
 * element, and obtains the key object.
 */
public class KeyIdContentConsumer implements KeyInfoConsumerComponent {

    /*
     * Trace-aid.
     */
    private static final String clsName = KeyIdContentConsumer.class.getName();

    /*
     * Copyright notice.
     */
    static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }


////////////////////////////////////////////////////////////////////
// WSST Internal COMPONENT Implementation
////////////////////////////////////////////////////////////////////

   /**
    * Processes <wsse:SecurityTokenReference> element in the <ds:KeyInfo> 
    * element, and obtains the key object.
    */
    public WSSKey getKey(Elem target, Context context) throws WSSException {
       if (Logger.isDebugLogged()) {
           StringBuffer msg = new StringBuffer();
           msg.append("> getKey(");
           QName qn = (target == null) ? null : target.qName;
           msg.append("Elem target[").append(qn).append("],");
           msg.append("Context context)");
           Logger.log(4, clsName, msg.toString());
       }

       // The context is cast without a check, so a caller passing any other Context type gets a
       // ClassCastException here rather than a WSSException.
       KeyInfoContext kcontext = (KeyInfoContext)context;
       WSSFactory factory = kcontext.getFactory();
       WSSConstants consts = factory.getConstants();
       QName errCode = consts.ERROR_INVALID_SECURITY;

       // validates target Elem
       if (target == null) {
           String reason = Messages.getString("8504", clsName+".invoke");
           throw new WSSException(errCode, reason);
       }

       // extracts info from KeyInfoContext
       KeyInfoConsumerConfig kconfig = (KeyInfoConsumerConfig)
                            kcontext.getConfiguration();
       if(Logger.isDebugLogged()){
           Logger.log(4, clsName, 
                      "The configuraion: " + kconfig);
       } // end-if

       MessageContext msgctxt = kcontext.getMessageContext();
       ObjectPool pool = kcontext.getObjectPool();
       boolean server = msgctxt.isServer();
       // This compares references, not string contents, so it is true only when getServerType
       // returns this same literal instance; an equal but separately built string leaves it false.
       boolean wkeyName = "WAS 6.0" == factory.getServerType();

       // The mode byte is passed unchanged to the key locator context; 3 is read below as the
       // request case when choosing the error message.
       byte mep = kcontext.getMode();

       // creates a KeyInfoResult
       KeyInfoResult kresult = new KeyInfoResult(kconfig);

       // stores the result into the object pool with an empty id.
       pool.add(kresult);

       // checks the configured key info type
       String keyInfoType = kconfig.getKeyInfoType();
       // Any nonzero result rejects the configured key info type, so only the behavior value 0
       // reaches the key locator and token consumer.
       int behavior = WSSUtils.isKeyInfoType(keyInfoType);

       if (0 != behavior) {
           // Message ids 150 to 153 select the wording by request or response and by server or
           // client side.
           boolean isReq = (3 == mep);
           String msgid = 
               isReq ? (server ? "150":"151") : (server ? "152":"153");
           String reason = 
               Messages.getString(msgid, 
                                  new Object[] {clsName, "KEYID", keyInfoType});
           throw new WSSException(errCode, reason);
       } // end-if

       // processes <ds:KeyInfo> element and finds the key identifier element.
       Elem str = procKeyInfo(target, consts);

       // retrieves the key identifier value
       String keyid = getKeyIdentifier(str);
       // The pool id is replaced only after procKeyInfo has confirmed exactly one
       // SecurityTokenReference holding exactly one KeyIdentifier.
       kresult.setPoolId(keyid);
       // The second argument of getValueType depends on the server type, so the value type may be
       // read differently under the "WAS 6.0" type.
       QName valueType = WSSUtils.getValueType(str, wkeyName, consts);
       QName encodingType = WSSUtils.getEncodingType(str, false, consts);

       if (wkeyName && server) {
           if (Logger.isDebugLogged()) {
               StringBuffer msg = new StringBuffer();
               msg.append("The ").append(valueType).append(" ");
               msg.append("key idendifier is found.  It is cached ");
               msg.append("in order to use it for response generator.");
               Logger.log(4, clsName, msg.toString());
           } // end-if

           // The value type is stored in the message context so the generator building the
           // response can reuse it; KeyIdContentGenerator reads this same property name when no
           // value type is configured.
           msgctxt.setProperty(
                       "com.ibm.pvcws.wss.keyinfo.consumedValueType", 
                       valueType);
       } // end-if

       // sets WSSKey appropriately
       KeyLocator locator = kconfig.getKeyLocator();
       TokenConsumerConfig tkconfig = kconfig.getTokenConsumer();
       KeyLocatorContext lcontext = 
           new KeyLocatorContext(
                     kcontext, behavior, mep, keyid, 
                     null, encodingType, valueType, tkconfig);

       // invokes the token consumer first, without a token element
       if (null != tkconfig) {
           // The token consumer runs before the locator, with a null token element, so that
           // anything it records is in place when locator.getKey reads lcontext.
           tkconfig.getInstance().invoke(null,
                   new TokenContext(kcontext, tkconfig, 
                                    locator, lcontext, keyid, 
                                    behavior, null));
       } // end-if

       // The locator may leave a value under its own class in the context properties; it is
       // removed next so it does not carry over to later use of those properties.
       WSSKey key = locator.getKey(lcontext);

       // removes the value which was set by the key locator.
       (lcontext.getProperties()).remove(locator.getClass());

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
     * Processes <ds:KeyInfo> element.
     * This method searches <wsse:SecurityTokenReference> element in the
     * <ds:KeyInfo> element.  The <ds:KeyInfo> element should contain only
     * the <wsse:SecurityTokenReference> element.
     *
     * @param target <ds:KeyInfo> element to be processed.
     * @param consts WSSConstants object.
     * @return <wsse:KeyIdentifier> element found in the
     *         <wsse:SecurityTokenReference> element.
     * @exception WSSException
     */
    private static Elem procKeyInfo(Elem target, WSSConstants consts) 
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("> procKeyInfo(");
            QName qn = (target == null) ? null : target.qName;
            msg.append("Elem target[").append(qn).append("],");
            msg.append("WSSConstants consts)");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        Elem str = null;
        // targetQN is read when building error messages, so a KeyInfo element with a null qName
        // would fail with a NullPointerException instead of a WSSException.
        QName targetQN = target.qName;

        // retrieves all children of the target ds:KeyInfo element
        Enumeration entry = target.getChildren();

        // processes each child
        Elem kinfoElem;
        while (entry.hasMoreElements()) {
            kinfoElem = ((Elem)entry.nextElement());
            QName qname = kinfoElem.qName;
            // Children without a qName, such as text nodes, are skipped and never counted as
            // unknown elements.
            if (qname == null) continue;

            // wsse:SecurityTokenReference Element
            if (consts.QNAME_SEC_TOKEN_REF.equals(qname)) {
                // A second SecurityTokenReference is rejected (message 8002) instead of being
                // ignored, so the reference to use is never ambiguous.
                if (null != str) {
                    String reason = 
                        Messages.getString(
                            "8002", 
                            new Object[] {
                                targetQN.getLocalPart(),
                                qname.getLocalPart(),
                                clsName + ".procKeyInfo()"
                            });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
                } // end-if
                // The nested KeyIdentifier is validated right away, so a bad first reference fails
                // before any later sibling is examined.
                str = procSTR(kinfoElem, consts);
            // other unknown Elements
            } else {
                // Unknown siblings are only logged at debug level and never rejected.
                if (Logger.isDebugLogged()) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("There is an unknown element \"");
                    msg.append(qname).append("\" in the \"");
                    msg.append(targetQN).append("\" element.");
                    Logger.log(4, clsName, msg.toString());
                } // end-if
            } // end-if
        } // end-children

        // An empty KeyInfo, or one holding only unknown elements, fails with message 8003.
        if (null == str) {
            String reason = 
                Messages.getString(
                    "8003", 
                    new Object[] {
                        targetQN.getLocalPart(),
                        consts.QNAME_SEC_TOKEN_REF.getLocalPart(),
                        clsName + ".procKeyInfo()"
                    });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
        } // end-if

        if (Logger.isDebugLogged()) {
            QName qn = (str == null) ? null : str.qName;
            StringBuffer msg = new StringBuffer();
            msg.append("< procKeyInfo(Elem, WSSConstants) returns Elem[");
            msg.append(qn).append("]");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        return str;
    }

    /**
     * Processes <wsse:SecurityTokenReference> element.
     * This method searches <wsse:KeyIdentifier> element which is the only one
     * allowed child element of the <wsse:SecurityTokenReference> element.
     *
     * @param target <wsse:SecurityTokenReference> element to be processed.
     * @param consts WSSConstants object.
     * @return <wsse:KeyIdentifier> element.
     * @exception WSSException
     */
    private static Elem procSTR(Elem target, WSSConstants consts) 
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("> procSTR(");
            QName qn = (target == null) ? null : target.qName;
            msg.append("Elem target[").append(qn).append("],");
            msg.append("WSSConstants consts)");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        Elem keyid = null;
        QName targetQN = target.qName;

        // retrieves all children of the target
        Enumeration entry = target.getChildren();

        // processes each child
        Elem child;
        while (entry.hasMoreElements()) {
            child = ((Elem)entry.nextElement());
            QName qname = child.qName;
            if (qname == null) continue;

            // wsse:KeyIdentifier Element
            if (consts.QNAME_KEY_IDENTIFIER.equals(qname)) {
                // A duplicate KeyIdentifier is an error, matching the one-reference rule in
                // procKeyInfo.
                if (null != keyid) {
                    String reason = 
                        Messages.getString(
                            "8002", 
                            new Object[] {
                                targetQN.getLocalPart(),
                                qname.getLocalPart(),
                                clsName + ".procSTR()"
                            });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
                } // end-if
                keyid = child;

                // other unknown Elements
            } else {
                if (Logger.isDebugLogged()) {
                    StringBuffer msg = new StringBuffer();
                    msg.append("There is an unknown element \"");
                    msg.append(qname).append("\" in the \"");
                    msg.append(targetQN).append("\" element.");
                    Logger.log(4, clsName, msg.toString());
                } // end-if
            } // end-if
        } // end-children

        // A reference without a KeyIdentifier child fails with message 8003.
        if (null == keyid) {
            String reason = 
                Messages.getString(
                    "8003", 
                    new Object[] {
                        targetQN.getLocalPart(),
                        consts.QNAME_KEY_IDENTIFIER.getLocalPart(),
                        clsName + ".procSTR()"
                    });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
        } // end-if

        if (Logger.isDebugLogged()) {
            QName qn = (keyid == null) ? null : keyid.qName;
            StringBuffer msg = new StringBuffer();
            msg.append("< procSTR(Elem, WSSConstants) returns Elem[");
            msg.append(qn).append("]");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        return keyid;
    }

    /**
     * Retrieves the key identifier from the <wsse:KeyIdentifier> element.
     *
     * @param target <wsse:KeyIdentifier> element to be processed.
     * @return key identifier string.
     * @exception WSSException
     */
    private static String getKeyIdentifier(Elem target) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("> getKeyIdentifier(");
            QName qn = (target == null) ? null : target.qName;
            msg.append("Elem target[").append(qn).append("])");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        // retrieves the value
        String keyid = WSSUtils.trim(WSSUtils.getTextValue(target));

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer();
            msg.append("< getKeyIdentifier(Elem) returns String[");
            msg.append(keyid).append("]");
            Logger.log(4, clsName, msg.toString());
        } // end-if

        return keyid;
    }
}
