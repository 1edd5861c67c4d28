/*
 * Finds the key for encrypting a server's outbound response, using the X.509 certificate stored in
 * the message context under a request-certificate property. getKey first rejects any client-side
 * or inbound-request use, then sends mode 0 to getEncryptingKey and rejects every other mode.
 * getEncryptingKey gets the certificate through getCertInRequest and builds a key from it with
 * KeyStoreSupport. It then derives a token reference according to the key-info type and checks the
 * context's object pool through KeyStoreKeyLocator.getToken. If no pooled token matches, the
 * reference is either recorded for writing into the message or causes a failure. The class keeps
 * no state between calls.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyLocatorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import java.security.cert.X509Certificate;

import org.osgi.framework.Bundle;

public class SignerCertKeyLocator implements KeyLocator {
    /**
     * Class name passed to every log call and used as an argument of error messages.
     */
    private final static String clsName = SignerCertKeyLocator.class.getName();

    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }

    /**
     * Only writes debug trace lines; nothing from bundle, config or consts is stored, so getKey
     * does not depend on init having run.
     */
    public void init(Bundle bundle, KeyLocatorConfig config, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> init(");
            strbuf.append("Bundle bundle[").append(bundle).append("], ");
            strbuf.append("KeyLocatorConfig config[").append(config).append("], ");
            strbuf.append("WSSConstants consts)");
            Logger.log(4, clsName, strbuf.toString());
        }
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< init(Bundle, KeyLocatorConfig, " + "WSSConstants)");
        }
    }

    public WSSKey getKey(Context context) throws WSSException {
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "> getKey(Context context)");
        }
        // Assumes the caller passes a KeyLocatorContext; any other Context type fails here with a
        // ClassCastException.
        KeyLocatorContext keyLocatorContext = (KeyLocatorContext) context;
        WSSConstants consts = keyLocatorContext.getFactory().getConstants();

        MessageContext mcontext = context.getMessageContext();
        boolean isServer = mcontext.isServer();
        boolean isRequest = mcontext.isRequest();
        // The operation mode is read before the side and direction checks, but is only acted on
        // after both checks pass.
        byte mode = keyLocatorContext.getMode();
        /**
         * This key locator takes the encrypting key from the certificate the client sent with its request,
         * so it may only be used by the server for its outbound response.
         * Otherwise a WSSException is raised.
         */
        if (!isServer) {
            String msg = Messages.getString("8134", clsName);
            // The Client can not use SignerCertKeyLocator class
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (isRequest) {
            String msg = Messages.getString("8135", clsName);
            // The server can not use SignerCertKeyLocator class for an inbound request
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        WSSKey wssKey = null;
        // Only mode 0 is handled; for example, mode 1 reaches the default branch and throws
        // message 8132, which carries the mode byte and the method name.
        switch (mode) {
            case 0 :
                wssKey = getEncryptingKey(mcontext, consts, keyLocatorContext);
                break;
            default :
                String msg = Messages.getString("8132", new Object[] { new Byte(mode), clsName + ".getKey()" });
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< getKey(Context) returns WSSKey[");
            strbuf.append(wssKey).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }
        return wssKey;
    }

    private WSSKey getEncryptingKey(MessageContext mcontext, WSSConstants consts,
            KeyLocatorContext context) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> getEncryptingKey(");
            strbuf.append("MessageContext mcontext, WSSConstants consts, ");
            strbuf.append("KeyLocatorContext context)");
            Logger.log(4, clsName, strbuf.toString());
        }
        WSSKey wssKey = null;
        // getCertInRequest either returns a certificate or throws, so the key is built from
        // whatever certificate the request property holds.
        X509Certificate cert = getCertInRequest(mcontext, consts);
        if (cert != null)
            wssKey = KeyStoreSupport.getKeyFromCert(cert, consts);

        ObjectPool objpool = context.getObjectPool();
        String tref = null;
        // The key-info type selects how the reference string tref is built; a type outside 0 to 3
        // leaves tref null.
        int ktype = context.getKeyInfoType();
        switch (ktype) {
            case 0 :
                // Type 0: the reference is the Base64 text of the key identifier that
                // KeyStoreSupport.getKeyId computes from the key's encoded bytes.
                byte[] rawKey = wssKey.getKey().getEncoded();
                byte[] keyId = KeyStoreSupport.getKeyId(rawKey, consts);
                tref = WSSUtils.encode_base64(keyId);
                break;
            case 1 :
                // Type 1: the reference is the certificate's subject distinguished name, in the
                // form produced by X509Data.encodeDName.
                String issName = cert.getSubjectDN().getName();
                tref = X509Data.encodeDName(issName);
                break;
            case 2 :
            case 3 :
                // Types 2 and 3 take the reference from the context instead of deriving it from
                // the certificate.
                tref = context.getTokenReference();
                break;
        }

        // no token for this reference in the pool
        if (KeyStoreKeyLocator.getToken(tref, objpool) == null) {
            // This branch runs only when the pool has no token for tref. Types 0 and 1 can still
            // go ahead because the derived value itself is placed in the message. Types 2 and 3
            // refer to a token that must already exist, so they fail with message 8170, tagged
            // STRREF or EMB. When a token is found, nothing is written to the context.
            switch (ktype) {
                case 0 :
                case 1 :
                    // the value is written into the message
                    context.setValueInMessage(tref);
                    break;
                case 2 :
                    String msg = Messages.getString("8170", new Object[] { "STRREF", clsName + ".getEncryptingKey()" });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                case 3 :
                    msg = Messages.getString("8170", new Object[] { "EMB", clsName + ".getEncryptingKey()" });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
        }
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< getEncryptingKey(MessageContext, ");
            strbuf.append("WSSConstants, KeyLocatorContext) returns WSSKey[");
            strbuf.append(wssKey).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }
        return wssKey;
    }


    /**
     * Reads the certificate from the message-context property set for the request; a missing value
     * or a value of any other type fails the instanceof test and raises message 8136.
     */
    private X509Certificate getCertInRequest(MessageContext mcontext, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> getCertInRequest(");
            strbuf.append("MessageContext mcontext)");
            Logger.log(4, clsName, strbuf.toString());
        }
        X509Certificate cert = null;
        Object certobj = mcontext.getProperty("com.ibm.pvcws.wss.token.requestCert");
        if (certobj instanceof X509Certificate)
            cert = (X509Certificate) certobj;
        else {
            String msg = Messages.getString("8136", clsName + ".getCertInRequest()");
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< getCertInRequest(MessageContext) ");
            strbuf.append(" returns X509Certificate[").append(cert).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }
        return cert;
    }
}
