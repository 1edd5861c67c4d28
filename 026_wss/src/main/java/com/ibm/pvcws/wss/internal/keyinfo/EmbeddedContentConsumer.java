package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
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
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * This class provides a method to process a keyInfoElement which contains
 * an embedded Token, returning the raw key data in a WSSKey for use by the
 * calling security component.
 */
public class EmbeddedContentConsumer implements KeyInfoConsumerComponent {

    /**
     * Fully qualified name of this class, used as the source tag in every trace entry and to build
     * the method names shown in error messages.
     */
    private final static String clsName;

    /**
     * Cache the class name
     */
    static {
        // Process any fatal exception and throw an error.
        Class c = EmbeddedContentConsumer.ownClass;
        // The cached Class is normally null at first load, so the lookup by name fills it once;
        // later uses read the cached value.
        if (c == null) {
            try {
                c = Class.forName("com.ibm.pvcws.wss.internal.keyinfo.EmbeddedContentConsumer");
            } catch (ClassNotFoundException e) {
                // A missing own class is fatal, so it is rethrown as an Error rather than left as
                // a checked exception the initializer cannot declare.
                throw new NoClassDefFoundError(e.getMessage());
            }
            ownClass = c;
        }
        clsName = c.getName();
    }

    static String copyright() {
        return "\n\n(C) Copyright Example Company 2003, 2006.\n\n";
    }

    /**
     * Processes the ds:KeyInfo element holding an embedded token and returns
     * the key located for that token.
     * 
     * @param target
     *            this message element
     * @param context
     *            this message context
     */
    public WSSKey getKey(Elem target, Context context) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> getKey(");

            QName targetQName = (target == null) ? null : target.qName;
            debug.append("Elem target[").append(targetQName).append("],");

            debug.append("Context context)");
            Logger.log(4, clsName, debug.toString());
        }

        // The caller must pass a KeyInfoContext; any other Context type fails here with a
        // ClassCastException before any input check runs.
        KeyInfoContext keyInfoContext = (KeyInfoContext) context;

        WSSConstants consts = keyInfoContext.getFactory().getConstants();

        /* checking the inputs */
        if (target == null) {
            String mn = clsName + ".invoke";
            String msg = Messages.getString("8504", mn);
            // A null target is rejected only after the context cast, so a wrong context type
            // surfaces first even when target is also null.
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }

        /* the configuration */
        KeyInfoConsumerConfig kicc = (KeyInfoConsumerConfig) keyInfoContext
                .getConfiguration();
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: " + kicc);
        }

        /* get the necessary information */
        MessageContext msgContext = keyInfoContext.getMessageContext();
        ObjectPool pool = keyInfoContext.getObjectPool();
        byte mode = keyInfoContext.getMode();

        /* key result */
        KeyInfoResult result = new KeyInfoResult(kicc);
        // The result goes into the pool before the type check, so it stays registered even when
        // this call throws below.
        pool.add(result);

        /* check the key info type (3 is the embedded type) */
        String type = kicc.getKeyInfoType();
        int typeVal = WSSUtils.isKeyInfoType(type);
        // Only type value 3 (embedded) is accepted; any other configured key info type is a
        // configuration mismatch and is rejected.
        if (typeVal != 3) {
            /* message id */
            boolean isEncrypt = (mode == 3);
            boolean isServer = msgContext.isServer();
            // Message id depends on two flags: encrypt mode (mode 3) picks 150 or 151, any other
            // mode 152 or 153, server side taking the lower id in each pair.
            String msgId = (isEncrypt ? (isServer ? "150"
                    : "151") : (isServer ? "152" : "153"));

            /* error message */
            String msg = Messages.getString(msgId, new Object[] {
                    clsName,
                    "EMB",
                    type
                    });

            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }

        /* Get a reference Elem to the wsse:SecurityTokenReference. */
        Elem elem = EmbeddedContentConsumer.procKeyInfo(target, consts);
        // The token child is taken from the element procKeyInfo returns, which is the
        // wsse:Embedded element rather than the reference itself.
        Elem token = getEmbeddedToken(elem, consts);
        // The identifier comes from the same element the token was taken from, so token and Id
        // always describe one wsse:Embedded element.
        String stid = getTokenIdentifier(token, consts);
        // set Id associated with each element in the pool
        result.setPoolId(stid);

        KeyLocator keyloc = kicc.getKeyLocator();
        TokenConsumerConfig tokencc = kicc.getTokenConsumer();
        // The key locator context is built before the null check on the token consumer config, so
        // it exists even on the failure path.
        KeyLocatorContext keyLocContext = new KeyLocatorContext(keyInfoContext,
                typeVal, mode, stid, null, null, null, tokencc);

        /*
         * Invoke the token consumer with the embedded token and the Token ID as
         * input.
         */
        if (tokencc == null) {
            String mn = clsName + ".getKey()";
            String msg = Messages.getString("8172", new Object[] {
                    "EMB",
                    mn
                    });

            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        TokenContext tokenContext = new TokenContext(keyInfoContext, tokencc, keyloc,
                keyLocContext, stid, typeVal, null);
        // The token consumer must run before the key locator, since the locator reads what the
        // consumer leaves in the shared contexts under the token Id.
        tokencc.getInstance().invoke(token, tokenContext);

        /* Invoke the key locator to get the key */
        WSSKey key = keyloc.getKey(keyLocContext);

        // drop the key locator's entry from the context properties
        keyLocContext.getProperties().remove(keyloc.getClass());

        /* return the key */
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("< getKey(Elem, Context) returns ");
            debug.append("WSSKey[").append(key).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return key;
    }

    /**
     * <p>
     * Processes the ds:KeyInfo element.
     * </p>
     * 
     * @param target
     *            the ds:KeyInfo element
     * @param consts
     *            the utility class that we use to do various things
     * @return the wsse:Embedded element found below the
     *         wsse:SecurityTokenReference element
     * @throws WSSException
     *             if there was a problem processing the ds:KeyInfo element
     */
    private static Elem procKeyInfo(Elem target, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> procKeyInfo(");

            QName targetQName = (target == null) ? null : target.qName;
            debug.append("Elem target[").append(targetQName).append("],");

            debug.append("WSSConstants consts)");
            Logger.log(4, clsName, debug.toString());
        }
        /* Look for the wsse:SecurityTokenReference child of the ds:KeyInfo */
        Elem secTokenRef = null;

        // Scans every child: children with a null QName are skipped, others are logged and
        // ignored, and exactly one wsse:SecurityTokenReference is required.
        for (Enumeration e = target.getChildren(); e.hasMoreElements();) {
            Elem elem = (Elem) e.nextElement();
            QName qName = elem.qName;
            if (qName == null)
                continue;
            if (consts.QNAME_SEC_TOKEN_REF.equals(qName)) {
                if (secTokenRef == null) {
                    // The reference is unwrapped immediately, so a bad wsse:Embedded inside it
                    // fails before later siblings are examined.
                    secTokenRef = EmbeddedContentConsumer.procSTR(elem, consts);
                } else {
                    /* duplicated; raise WSSException */
                    String mn = clsName + ".procKeyInfo()";
                    String mqn = target.qName.getLocalPart();
                    String eqn = qName.getLocalPart();
                    String msg = Messages.getString("8002", new Object[] {
                            mqn,
                            eqn,
                            mn
                            });
                    // A second reference child is rejected rather than choosing one, so the key
                    // source is never ambiguous.
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
            } else {
                if (Logger.isDebugLogged()) {
                    StringBuffer debug = new StringBuffer("There is an unknown element \"");
                    debug.append(qName).append("\" in the \"").append(target.qName).append(
                            "\" element.");
                    Logger.log(4, clsName, debug.toString());
                }
            }
        }

        if (secTokenRef == null) {
            String mn = clsName + ".procKeyInfo()";
            String mqn = target.qName.getLocalPart();
            String eqn = consts.QNAME_SEC_TOKEN_REF.getLocalPart();
            String msg = Messages.getString("8003", new Object[] {
                    mqn,
                    eqn,
                    mn
                    });
            // Zero reference children is an error with message 8003; the returned element is never
            // null.
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (Logger.isDebugLogged()) {
            QName targetQName = (secTokenRef == null) ? null : secTokenRef.qName;
            StringBuffer debug = new StringBuffer("< procKeyInfo(Elem, WSSConstants) returns ");
            debug.append("Elem[").append(targetQName).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return secTokenRef;
    }

    /**
     * <p>
     * Processes the wsse:SecurityTokenReference element.
     * </p>
     * 
     * @param token
     *            the wsse:SecurityTokenReference element
     * @param consts
     *            the utility class that we use to do various things
     * @return the wsse:Embedded element
     * @throws WSSException
     *             if there was a problem processing the
     *             wsse:SecurityTokenReference element
     */
    private static Elem procSTR(Elem token, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> procSTR(");

            QName targetQName = (token == null) ? null : token.qName;
            debug.append("Elem target[").append(targetQName).append("],");

            debug.append("WSSConstants consts)");
            Logger.log(4, clsName, debug.toString());
        }
        /*
         * Look for the wsse:Embedded child of the wsse:SecurityTokenReference
         */
        Elem kidToken = null;

        // Same scan rule one level down: exactly one wsse:Embedded child, other named children are
        // ignored.
        for (Enumeration e = token.getChildren(); e.hasMoreElements();) {
            Elem elem = (Elem) e.nextElement();
            QName qName = elem.qName;
            if (qName == null)
                continue;
            if (consts.QNAME_EMBEDDED.equals(qName)) {
                if (kidToken == null) {
                    kidToken = elem;
                } else {
                    /* duplicated; raise WSSException */
                    String mn = clsName + ".procSTR()";
                    String mqn = token.qName.getLocalPart();
                    String eqn = qName.getLocalPart();
                    String msg = Messages.getString("8002", new Object[] {
                            mqn,
                            eqn,
                            mn
                            });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
            } else {
                if (Logger.isDebugLogged()) {
                    StringBuffer debug = new StringBuffer("There is an unknown element \"");
                    debug.append(qName).append("\" in the \"").append(token.qName).append(
                            "\" element.");
                    Logger.log(4, clsName, debug.toString());
                }
            }
        }

        if (kidToken == null) {
            String mn = clsName + ".procSTR()";
            String mqn = token.qName.getLocalPart();
            String eqn = consts.QNAME_EMBEDDED.getLocalPart();
            String msg = Messages.getString("8003", new Object[] {
                    mqn,
                    eqn,
                    mn
                    });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("< procSTR(Elem, WSSConstants) returns ");
            debug.append("Elem[").append(kidToken).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return kidToken;
    }

    /**
     * <p>
     * Determines the token identifier from the embelem.
     * </p>
     * 
     * @param embElem
     *            The element to parse.
     * @return The token identifier.
     */
    private String getTokenIdentifier(Elem embElem, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> getTokenIdentifier(");

            QName targetQName = (embElem == null) ? null : embElem.qName;
            debug.append("Elem embelem[").append(targetQName).append("], ");

            debug.append("WSSConstants consts)");
            Logger.log(4, clsName, debug.toString());
        }
        /* Find the value of the wsu:Id attribute */
        Attribute att = embElem.getAttribute(consts.ATTR_WSUID);
        // A wsse:Embedded without wsu:Id cannot be referenced, so it fails with message 8000; the
        // method name in that message reads procSTR.
        if (att == null) {
            String mn = clsName + ".procSTR()";
            String mqn = embElem.qName.getLocalPart();
            String eqn = consts.ATTR_WSUID.toString();
            String msg = Messages.getString("8000", new Object[] {
                    mqn,
                    eqn,
                    mn
                    });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }

        // The Id is trimmed, so surrounding whitespace in the attribute does not change the pool
        // and locator key.
        String stid = WSSUtils.trim(att.value);
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("< getTokenIdentifier(Elem, WSSConstants)");
            debug.append(" returns String[").append(stid).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return stid;
    }

    /**
     * Extracts the embedded token from the EmbeddedElement
     * 
     * @param embElem
     *            the wsse:Embedded element
     * @param consts
     *            the WSS constants being used
     * @return the embedded token stored in <code>embElem</code>
     */
    private static Elem getEmbeddedToken(Elem embElem, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> getEmbeddedToken(");

            QName targetQName = (embElem == null) ? null : embElem.qName;
            debug.append("Elem embelem[").append(targetQName).append("])");

            Logger.log(4, clsName, debug.toString());
        }
        /* Look for the token element */
        Elem token = null;

        // Unlike the scans above, any named child counts: the first becomes the token, a second
        // one of any name is a duplicate error.
        for (Enumeration e = embElem.getChildren(); e.hasMoreElements();) {
            Elem elem = (Elem) e.nextElement();
            QName qName = elem.qName;
            if (qName == null)
                continue;
            if (token == null) {
                token = elem;
            } else {
                /* duplicated; raise WSSException */
                String mn = clsName + ".getEmbeddedToken()";
                String mqn = embElem.qName.getLocalPart();
                String eqn = qName.getLocalPart();
                String msg = Messages.getString("8002", new Object[] {
                        mqn,
                        eqn,
                        mn
                        });
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
        }

        // An empty wsse:Embedded, or one holding only unnamed nodes, fails with message 8010.
        if (token == null) {
            String mn = clsName + ".getEmbeddedToken()";
            String mqn = embElem.qName.getLocalPart();
            String msg = Messages.getString("8010", new Object[] {
                    mqn,
                    mn
                    });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("< getEmbeddedToken(Elem, WSSConstants) returns ");
            debug.append("Elem[").append(token).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return token;
    }
    static Class ownClass;
}
