/*
 * Supplies keys for signature verification and decryption, using the X.509 binary security token
 * in the object pool that tref names. getKey reads the mode and token reference from the
 * KeyLocatorContext, sends mode 3 to getVerifyingKey and mode 1 to getDecryptingKey, and rejects
 * all other modes. Both helpers look up and check the token in the same way. Verification builds
 * the key from the token's certificate, while decryption asks the inherited key store for the
 * private key that matches the certificate and token bytes. Each helper stores its result in the
 * context's property table under the same class key, and later calls on that context reuse it.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.X509BSToken;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.util.ByteArray;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class X509TokenKeyLocator extends KeyStoreKeyLocator {
    private final static String clsName = X509TokenKeyLocator.class.getName();

    public WSSKey getKey(Context context) throws WSSException {
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "> getKey(Context context)");
        }
        KeyLocatorContext keyLocatorContext = (KeyLocatorContext) context;
        WSSConstants consts = keyLocatorContext.getFactory().getConstants();
        ObjectPool objpool = keyLocatorContext.getObjectPool();
        byte mode = keyLocatorContext.getMode();
        // The reference identifier names the token in the pool; it is logged and passed unchanged
        // to whichever helper the mode selects.
        String tref = keyLocatorContext.getTokenReference();
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("The operation type: ").append(mode);
            Logger.log(4, clsName, strbuf.toString());
            strbuf = new StringBuffer("The reference identifier to the token: ").append(tref);
            Logger.log(4, clsName, strbuf.toString());
        }
        WSSKey wssKey = null;
        // Mode 3 selects verification and mode 1 decryption; for example, mode 0 reaches the
        // default branch and throws message 8132 with the mode byte.
        switch (mode) {
            case 3 :
                wssKey = getVerifyingKey(tref, consts, objpool, keyLocatorContext);
                break;
            case 1 :
                wssKey = getDecryptingKey(tref, consts, objpool, keyLocatorContext);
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

    private WSSKey getVerifyingKey(String tref, WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> getVerifyingKey(");
            strbuf.append("String tref[").append(tref).append("], ");
            strbuf.append("WSSConstants consts, ObjectPool pool, KeyLocatorContext context)");
            Logger.log(4, clsName, strbuf.toString());
        }
        // The context's property table acts as a per-context cache. The entry is keyed by the
        // runtime class, so a subclass gets its own entry, and this method shares the entry with
        // getDecryptingKey.
        Hashtable ht = context.getProperties();
        WSSKey wssKey = (WSSKey) ht.get(this.getClass());
        if (wssKey == null) {
            // The token is looked up with the context's token configuration, cast to
            // TokenConsumerConfig, so that configuration must be a consumer configuration.
            Token token = pool.getToken((TokenConsumerConfig) context.getTokenConfiguration(), tref);
            if (token == null) {
                String msg = Messages.getString("8432", tref);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
            // Only X509BSToken carries a certificate; any other token type fails with message
            // 8047, which names both class names.
            if (!(token instanceof X509BSToken)) {
                String msg = Messages.getString("8047", new Object[] { token.getClass().getName(),
                        X509BSToken.class.getName() });
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
            X509BSToken xt = (X509BSToken) token;
            X509Certificate cert = xt.getCert(consts);
            // The verifying key comes straight from the token's certificate; no key-store lookup
            // is needed.
            wssKey = KeyStoreSupport.getKeyFromCert(cert, consts);
            ht.put(this.getClass(), wssKey);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< getVerifyingKey(String, WSSConstants, ");
            strbuf.append("ObjectPool, KeyLocatorContext) returns WSSKey[");
            strbuf.append(wssKey).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }
        return wssKey;
    }

    private WSSKey getDecryptingKey(String tref, WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("> getDecryptingKey(");
            strbuf.append("String tref[").append(tref).append("], ");
            strbuf.append("WSSConstants consts, ObjectPool pool, KeyLocatorContext context)");
            Logger.log(4, clsName, strbuf.toString());
        }
        Hashtable ht = context.getProperties();
        // If getVerifyingKey already ran on this context, its key is returned here, because both
        // methods read the same cache entry.
        WSSKey wssKey = (WSSKey) ht.get(this.getClass());
        if (wssKey == null) {
            Token token = pool.getToken((TokenConsumerConfig) context.getTokenConfiguration(), tref);
            if (token == null) {
                String msg = Messages.getString("8432", tref);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
            if (!(token instanceof X509BSToken)) {
                String msg = Messages.getString("8047", new Object[] { token.getClass().getName(),
                        X509BSToken.class.getName() });
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }
            X509BSToken xt = (X509BSToken) token;
            X509Certificate cert = xt.getCert(consts);
            // The token's raw bytes are wrapped in a ByteArray and passed with the certificate, so
            // the key-store lookup can match on both.
            ByteArray ba = new ByteArray(xt.getBytes());
            // _kstore is inherited from KeyStoreKeyLocator; the private key comes from the
            // key-info entry that matches the certificate.
            wssKey = _kstore.getKeyInfoByCert(cert, ba).getPrivateKey();
            // The decrypting key is cached under the same class key, so a later getVerifyingKey on
            // this context returns it instead of building a new key from the certificate.
            ht.put(this.getClass(), wssKey);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer strbuf = new StringBuffer("< getDecryptingKey(String, WSSConstants, ");
            strbuf.append("ObjectPool, KeyLocatorContext) returns WSSKey[");
            strbuf.append(wssKey).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }
        return wssKey;
    }

}
