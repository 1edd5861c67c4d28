/*
 * Supplies an X.509 certificate for a binary security token callback. handle picks out the
 * X509BSCallback and the context callback, and resolves the context's key name through the key
 * store held by the configuration. It then writes the certificate, key store path and alias into
 * the callback. Lookup failures and non-X.509 certificates surface as IOException, and an
 * unsupported callback type ends the call before anything is filled in.
 */
package com.ibm.pvcws.wss.internal.auth.callback;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.callback.ContextCallback;
import com.ibm.pvcws.wss.auth.callback.X509BSCallback;
import com.ibm.pvcws.wss.internal.config.CallbackHandlerConfig;
import com.ibm.pvcws.wss.internal.context.CallbackContext;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

public class X509CallbackHandler implements CallbackHandler {
    
    private static final String clsName = X509CallbackHandler.class.getName();
    
    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }
    
    /**
     * @inheritDoc
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (Logger.isDebugLogged()) {
            // The trace lists the callback class names separated by ", ", or "null" when there are
            // none.
            StringBuffer sb = new StringBuffer("> handle(")
                .append("Callback[] callbacks[");
            
            if (callbacks == null || callbacks.length == 0) {
                sb.append("null");
            } else {
                int callbackslen = callbacks.length;
                for (int i = 0; i < callbackslen - 1; i++) {
                    sb.append(callbacks[i].getClass().getName()).append(", ");
                }
                sb.append(callbacks[callbackslen - 1].getClass().getName());
            }
            sb.append("])");
            
            Logger.log(4, clsName, sb.toString());
        }
        
        // Null or empty input is refused with a null callback in the exception, because no single
        // callback is at fault.
        if (callbacks == null || callbacks.length == 0) {
            String message = Messages.getString("8430", clsName + ".handle()");
            throw new UnsupportedCallbackException(null, message);
        }
        
        X509BSCallback x509cb = null;
        
        CallbackContext cbcontext = null;
        // The last callback of each type wins. Both an X509BSCallback and a ContextCallback are
        // required, because each is used below without a null check. The context must also be the
        // internal CallbackContext, or the cast fails.
        for (Callback cb : callbacks) {
            if (cb instanceof X509BSCallback) {
                x509cb = (X509BSCallback) cb;
            } else if (cb instanceof ContextCallback) {
                ContextCallback cxtcb = (ContextCallback) cb;
                cbcontext = (CallbackContext) cxtcb.getContext();
            } else {
                String message = Messages.getString("8430",
                        new Object[]{cb.getClass().getName(),
                        clsName + ".handle()"});
                throw new UnsupportedCallbackException(cb, message);
            }
        }
        
        CallbackHandlerConfig config = (CallbackHandlerConfig) cbcontext.getConfiguration();
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: " + config);
        }
        
        //
        // Get certificate from the configured key store.
        //
        KeyStoreSupport keyStoreSPI = config.getKeyStore();
        
        // The key name reference from the context selects which key store entry is read.
        String keyNameRef = cbcontext.getKeyNameRef();
        
        Certificate cert;
        String alias;
        try {
            KeyStoreSupport.KeyInformation info = keyStoreSPI.getKeyInfoByKeyName(keyNameRef);
            cert = info.getCertificate();
            alias = info.getAlias();
        } catch (WSSException e) {
            throw new IOException(e.getMessage());
        }

        // The callback's setter takes an X509Certificate, so any other certificate type is
        // reported with both class names before the cast is reached.
        if (!(cert instanceof X509Certificate)) {
            String message = Messages.getString("8047",
                    new Object[]{cert.getClass().getName(),
                    X509Certificate.class.getName()});
            throw new IOException(message);
        }
        
        //
        // Fill the callback with the certificate, key store path and alias.
        //
        x509cb.setCert((X509Certificate) cert);
        // The path comes from the same KeyStoreSupport object the certificate and alias were read
        // from.
        x509cb.setKeyStorePath(keyStoreSPI.getKeystorePath());
        x509cb.setAlias(alias);
        
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("< handle(Callback[])");
            Logger.log(4, clsName, sb.toString());
        }
    }
    
}
