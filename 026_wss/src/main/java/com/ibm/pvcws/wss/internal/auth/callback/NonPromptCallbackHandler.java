/*
 * Answers name and password requests without asking anyone. handle sorts the incoming callbacks by
 * type, takes the configuration from the context callback, and writes the configured user name and
 * password into the name and password callbacks. Any other callback type ends the call with an
 * exception before anything is filled in.
 */
package com.ibm.pvcws.wss.internal.auth.callback;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.auth.CallbackContext;
import com.ibm.pvcws.wss.auth.CallbackHandlerConfig;
import com.ibm.pvcws.wss.auth.callback.ContextCallback;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class NonPromptCallbackHandler implements CallbackHandler {
    
    private static final String clsName = NonPromptCallbackHandler.class.getName();
    
    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }
    
    /**
     * @inheritDoc
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        if (Logger.isDebugLogged()) {
            // Builds a trace such as "> handle(Callback[]
            // callbacks[javax.security.auth.callback.NameCallback,
            // javax.security.auth.callback.PasswordCallback])". Class names are joined by ", "
            // with no separator after the last, and "null" is written for a null or empty array.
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
        
        PasswordCallback pwdCb = null;
        NameCallback nmCb = null;
        
        CallbackContext cbcontext = null;
        // If a type appears more than once, the last one wins. The array must include a
        // ContextCallback, a NameCallback and a PasswordCallback, because each is used below
        // without a null check.
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                nmCb = (NameCallback) cb;
            } else if (cb instanceof PasswordCallback) {
                pwdCb = (PasswordCallback) cb;
            } else if (cb instanceof ContextCallback) {
                ContextCallback cxtcb = (ContextCallback) cb;
                cbcontext = cxtcb.getContext();
            } else {
                String message = Messages.getString("8430",
                        new Object[]{cb.getClass().getName(),
                        clsName + ".handle()"});
                throw new UnsupportedCallbackException(cb, message);
            }
        }
        
        // The context's configuration is cast to CallbackHandlerConfig, so any other configuration
        // type raises ClassCastException.
        CallbackHandlerConfig config = (CallbackHandlerConfig) cbcontext.getConfiguration();
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: " + config);
        }
        
        //
        // Fill the callbacks with the configured user name and password.
        //
        nmCb.setName(config.getUserName());
        pwdCb.setPassword(config.getUserPassword());
        
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("< handle(Callback[])");
            Logger.log(4, clsName, sb.toString());
        }
    }
    
}
