package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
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

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * This class provides a method to write a keyInfoElement which contains
 * an embedded Token, returning the key in a WSSKey for use by the
 * calling security component.
 */
public class EmbeddedContentGenerator implements KeyInfoGeneratorComponent {

    private final static String clsName;

    /**
     * Cache the class name
     */
    static {
        // Process any fatal exception and throw an error.
        Class c = EmbeddedContentGenerator.ownClass;
        if (c == null) {
            try {
                c = Class.forName("com.ibm.pvcws.wss.internal.keyinfo.EmbeddedContentGenerator");
            } catch (ClassNotFoundException e) {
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
     * Writes a ds:KeyInfo element with an embedded token into the parent and
     * returns the key located for that token.
     * 
     * @param parent
     *            the message element into which token should be written
     * @param context
     *            this message context
     */
    public WSSKey getKey(Elem parent, Context context) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> getKey(");

            QName parentQName = (parent == null) ? null : parent.qName;
            debug.append("Elem parent[").append(parentQName).append("],");

            debug.append("Context context)");
            Logger.log(4, clsName, debug.toString());
        }

        /* check the inputs */
        if (parent == null) {
            // A null parent fails before the context cast and without an error code, unlike the
            // other checks in this method.
            String msg = clsName + ".invoke()";

            throw new WSSException(Messages.getString("8530", msg));
        }

        // The caller must pass a KeyInfoContext; another Context type fails here with a
        // ClassCastException.
        KeyInfoContext keyInfoContext = (KeyInfoContext) context;

        WSSConstants consts = keyInfoContext.getFactory().getConstants();

        /* The configuration */
        KeyInfoGeneratorConfig kigc = (KeyInfoGeneratorConfig) keyInfoContext
                .getConfiguration();
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: " + kigc);
        }

        /* get the necessary information */
        boolean isServer = keyInfoContext.getMessageContext().isServer();
        byte mode = keyInfoContext.getMode();

        /* check the key info type (3 is the embedded type) */
        String type = kigc.getKeyInfoType();
        int typeVal = WSSUtils.isKeyInfoType(type);
        if (typeVal != 3) {
            /* message id */
            boolean isSigning = (mode == 2);
            String msgId;
            // Signing mode is mode 2; ids 160 and 161 cover signing on server and client, 162 and
            // 163 every other mode.
            if (isSigning && isServer) {
                msgId = "160";
            } else if (isSigning) {
                msgId = "161";
            } else if (isServer) {
                msgId = "162";
            } else {
                msgId = "163";
            }

            /* error message */
            String msg = Messages.getString(msgId, new Object[] {
                    clsName,
                    "EMB",
                    type
                    });

            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }

        /* Create the ds:KeyInfo structure; keyInfo is its wsse:Embedded element */
        Elem keyInfo = createKeyInfo(parent, consts);
        String tid;
        String stid = null;

        /* Invoke Token Generator to create token, get back its Id and value */

        TokenGeneratorConfig tokenGenCfg = kigc.getTokenGenerator();
        if (tokenGenCfg == null) {
            String mn = clsName + ".getKey()";
            String msg = Messages.getString("8171", new Object[] {
                    "EMB",
                    mn
                    });

            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        TokenGeneratorComponent tokenGen = tokenGenCfg.getInstance();
        if (tokenGen == null) {
            String msg = clsName + ".getKey()";

            throw new WSSException(consts.ERROR_INVALID_SECURITY, Messages.getString("8164", msg));
        }
        TokenContext tokenContext = new TokenContext(keyInfoContext, tokenGenCfg, null, null,
                null, typeVal, kigc.getKeyName());
        // The generator writes its token directly into wsse:Embedded and reports the token
        // reference and the in-message value through tokenContext.
        tokenGen.invoke(keyInfo, tokenContext);
        tid = tokenContext.getTokenReference();
        stid = tokenContext.getValueInMessage();

        /* Use the configured key locator to get the key */
        KeyLocator keyLoc = kigc.getKeyLocator();
        // The locator looks the key up by the token reference from the generator, not by the
        // in-message value.
        KeyLocatorContext keyLocatorContext = new KeyLocatorContext(keyInfoContext, typeVal, mode,
                tid, kigc.getKeyName(), consts.VALUE_BASE64BINARY, null, tokenGenCfg);

        WSSKey key = keyLoc.getKey(keyLocatorContext);

        // If the generator gave no in-message value, the locator's value is used as the wsu:Id
        // instead.
        if (stid == null) {
            stid = keyLocatorContext.getValueInMessage();
        }

        /* Add the wsu:Id attribute to the wsse:Embedded element */
        keyInfo.addAttribute(new Attribute(consts.ATTR_WSUID, stid));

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
     * Creates a ds:KeyInfo element with nested wsse:SecurityTokenReference
     * and wsse:Embedded elements and returns a reference to the created
     * wsse:Embedded element.
     * </p>
     * 
     * @param target
     *            The element to which the ds:KeyInfo element is appended.
     */
    private static Elem createKeyInfo(Elem target, WSSConstants consts) throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("> createKeyInfo(");

            QName targetQName = (target == null) ? null : target.qName;
            debug.append("Elem parent[").append(targetQName).append("], ");

            debug.append("WSSConstants consts)");
            Logger.log(4, clsName, debug.toString());
        }

        Vector defns = null;

        /*
         * Locate an existing declaration prefix bound to
         * http://www.w3.org/2000/09/xmldsig# or create a new prefix
         */
        String nsUri = "http://www.w3.org/2000/09/xmldsig#";
        String nsPrefix = null;

        // With a null target the prefix lookup is skipped, but the addChild call below still needs
        // a non-null target.
        if (target != null)
            nsPrefix = NamespaceResolver.getPrefix(nsUri, target);

        // A prefix for the namespace is declared on the new element only when none is in scope at
        // the target, which avoids duplicate declarations.
        if (nsPrefix == null) {
            nsPrefix = WSSUtils.getNewPrefix(target, "d", nsUri);
            defns = new Vector();
            defns.addElement(new NSDecl(nsPrefix, nsUri));
        }

        /* Create the ds:KeyInfo child element */
        QName qName = new QName(nsUri, "KeyInfo", nsPrefix);
        Elem keyInfoElem = new Elem(qName, target, defns);

        /* Append the ds:KeyInfo child to the target element */
        target.addChild(keyInfoElem);

        // Reset so the wsse declaration list does not reuse the ds one.
        defns = null;

        /*
         * Locate an existing declaration prefix bound to the WS-Security
         * namespace or create a new prefix
         */
        nsUri = consts.URI_WSSECURITY;
        nsPrefix = null;

        // The lookup is made from target, not from keyInfoElem, so a prefix declared just above
        // for ds is not seen here.
        if (target != null)
            nsPrefix = NamespaceResolver.getPrefix(nsUri, target);

        if (nsPrefix == null) {
            nsPrefix = WSSUtils.getNewPrefix(target, "w", nsUri);
            defns = new Vector();
            defns.addElement(new NSDecl(nsPrefix, nsUri));
        }

        /* Create the wsse:SecurityTokenReference child element */
        qName = new QName(nsUri, "SecurityTokenReference", nsPrefix);
        // The wsse declaration, when needed, sits on SecurityTokenReference and so is in scope for
        // wsse:Embedded below it.
        Elem tokenRefElem = new Elem(qName, keyInfoElem, defns);

        /* Append the wsse:SecurityTokenReference child */
        keyInfoElem.addChild(tokenRefElem);

        /* Create the wsse:Embedded child element */
        Elem embElem;
        Elem parent = tokenRefElem;
        qName = new QName(nsUri, "Embedded", nsPrefix);
        embElem = new Elem(qName, parent, null);

        /*
         * Import the wsu namespace if necessary find out if this wsu prefix is
         * already declared
         */
        nsUri = consts.URI_WSUTILITY;
        nsPrefix = null;

        if (target != null)
            nsPrefix = NamespaceResolver.getPrefix(nsUri, target);
        // The fixed prefix "u" is declared without checking for a clash, unlike the generated
        // prefixes used above.
        if (nsPrefix == null)
            embElem.addNSDecl(new NSDecl("u", nsUri));

        /* Append the wsse:Embedded child */
        parent.addChild(embElem);

        /* return the Elem for the Embedded element */
        if (Logger.isDebugLogged()) {
            StringBuffer debug = new StringBuffer("< createKeyInfo(Elem, QName, String, Context)");
            debug.append(" returns Elem[").append(embElem).append("]");
            Logger.log(4, clsName, debug.toString());
        }
        return embElem;
    }
    static Class ownClass;
}
