/*
 * Finds keys for WS-Security operations in a key store. init builds a KeyStoreSupport from the
 * configuration. getKey reads the operation mode from a KeyLocatorContext and passes it to one of
 * four helpers. Encrypting and signing pick an entry by key name and, when no token is referenced,
 * write back onto the context the value to place in the message. Decrypting and verifying find the
 * entry from a key id, a subject DN or a referenced X.509 binary security token, set its
 * certificate on the context and cache the key in the context properties. init must run before
 * getKey, because every lookup goes through the key store support that init creates.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.X509BSToken;
import com.ibm.pvcws.wss.internal.config.KeyLocatorConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.util.ByteArray;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.osgi.framework.Bundle;

/**
 * An implementation of a KeyLocator that locates the signing, verifying,
 * encrypting and decrypting keys in a key store.
 */
public class KeyStoreKeyLocator implements KeyLocator {

    /**
     * Fully qualified class name. It is the source of every trace line and appears as the
     * "Class.method()" text inside error messages.
     */
    private static final String clsName = KeyStoreKeyLocator.class.getName();

    /**
     * The key store support.
     */
    protected KeyStoreSupport _kstore = null;

	static String copyright() {
		return "\n\n(C) Copyright IBM Corp. 2003, 2006.\n\n";
	}

    /**
     * init
     * @param bundle The bundle.
     * @param cfg The key locator configuration.
     * @param consts The WS-Security constants.
     * @throws WSSException
     */ 
    public void init(Bundle bundle, KeyLocatorConfig cfg, WSSConstants consts)
            throws WSSException
    {
        // mn names the method in the entry and exit trace. The parameter strings are built only
        // when debug logging is on, so normal runs skip the concatenation.
        String mn = "init";
        if (Logger.isDebugLogged()) {
            Object[] parms = { "Bundle bundle["+bundle+"]", "KeyLocatorConfig config["+cfg+"]", "WSSConstants consts"};
            Logger.log(4, clsName, "> " + mn + "(" + parms[0] + ", " + parms[1] + ", " + parms[2] + ")");
        }    

        // A null configuration is rejected before any other work, so _kstore is left exactly as it
        // was.
        if (cfg == null) {
            String s = "8130";
            throw new WSSException(Messages.getString(s));
        }
        
        // warningDays defaults to 0 and is passed to KeyStoreSupport.init. It stays 0 when there
        // are no properties, when the property is absent or empty after WSSUtils.trim, or when it
        // does not parse. For example, "30" gives 30. "30d" throws NumberFormatException, which is
        // caught and logged with the property name and raw value, and the value stays 0.
        long warningDays = 0;
        if (cfg.getProperties() != null) {
            String prop = WSSUtils.trim((String)cfg.getProperties().get("com.ibm.pvcws.wss.keyinfo.warningDays"));
            if (prop != null && prop.length() > 0) {
                try {
                    warningDays = Long.parseLong(prop);
                }
                catch (NumberFormatException e) {
                    String s = "8046";
                    Object[] plist = { "com.ibm.pvcws.wss.keyinfo.warningDays", prop };
                    String msg = Messages.getString(s, plist);
                    Logger.log(2, clsName, msg);
                }
            }
        }
        // A fresh KeyStoreSupport is created on every init, so calling init again replaces the
        // previous key store rather than adding to it. The key store, the key information list and
        // warningDays are handed over in one call.
        this._kstore = KeyStoreSupport.newInstance();   
        this._kstore.init(bundle, consts, cfg.getKeyStore(), 
                        cfg.getKeyInformationList(), warningDays);
       
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< " + mn + "(Bundle, KeyLocatorConfig, WSSConstants)");
        }
    }
    
    /**
     * Returns the key located in the key store for the operation type
     * encoded in the context.
     * @param context
     *            The key locator context.
     * @return The key which has been located, stored in a <code>WSSKey</code>
     *         object.
     * @throws WSSException
     *             In case an error occurred locating the key.
     * 
     * This method calls either getEncryptingKey, getDecryptingKey,
     * getSigningKey, or getVerifyingKey, depending on the operation
     * type encoded in the context.
     */
    public WSSKey getKey(Context context) throws WSSException {
        String mn = "getKey";
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "> " + mn + "(Context context)");
        }
        
        // The cast requires a KeyLocatorContext; any other Context throws ClassCastException here.
        // Every input for the lookup is read once from the context. The helpers also receive the
        // context so they can write results back to it.
        KeyLocatorContext localContext = (KeyLocatorContext)context;
        WSSConstants consts = localContext.getFactory().getConstants();
        ObjectPool pool = localContext.getObjectPool();
        byte operation = localContext.getMode();
        int keyInfoType = localContext.getKeyInfoType();
        String referenceValue = localContext.getTokenReference();
        String keyName = localContext.getKeyName();
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The type of key information: " + keyInfoType);
            Logger.log(4, clsName, "The operation type: " + operation);
            Logger.log(4, clsName, "The reference to the token: " + referenceValue);
            Logger.log(4, clsName, "The reference name of a key: " + keyName);            
        }
        
        WSSKey result = null;
        // Mode 0 goes to getEncryptingKey, 1 to getDecryptingKey, 2 to getSigningKey and 3 to
        // getVerifyingKey. Any other byte throws an invalid-security error whose message includes
        // the mode value, for example 7.
        switch (operation) {
        // Encrypting and signing choose the entry only by key name, so a null key name is rejected
        // before the helper runs. Decrypting and verifying derive the entry from the reference and
        // never read keyName.
        case 0 :
            if( keyName == null) {
                String errMsg = Messages.getString("8131",
                            clsName + "." + mn + "()");
                throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
            }    
            result = this.getEncryptingKey(keyInfoType, keyName, referenceValue, consts, pool, localContext);
            break;
        case 1 :
            result = this.getDecryptingKey(keyInfoType, referenceValue, consts, pool, localContext);
            break;
        case 2 :
            if( keyName == null) {
                String errMsg = Messages.getString("8131",
                            clsName + "." + mn + "()");
                throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
            }
            result = this.getSigningKey(keyInfoType, keyName, referenceValue, consts, pool, localContext);
            break;
        case 3 :
            result = this.getVerifyingKey(keyInfoType, referenceValue, consts, pool, localContext);
            break;
        default :
            String s = "8132";
            Object[] plist = { new Byte(operation), clsName + "." + mn + "()" };
            String errMsg = Messages.getString(s, plist);
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< " + mn + "(Context) returns WSSKey["+result+"]");
        }
        return result;
    }
    
    /*
     * Looks up the key store entry by key name and returns its private key
     * stored within a <code>WSSKey</code>. This is a helper method for
     * <code>getKey()</code>.
     */
    private WSSKey getSigningKey(int keyInfoType, String keyName, String referenceValue,
            WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        String mn = "getSigningKey";
        
        if (Logger.isDebugLogged()) {
            Object[] parms = { "int keyInfoType["+keyInfoType+"]", 
                                "String keyName["+keyName+"]", 
                                "String tokenReference["+referenceValue+"]", 
                                "WSSConstants consts, ObjectPool pool, KeyLocatorContext context"};
            Logger.log(4, clsName, "> " + mn + "(" + parms[0] + ", " + parms[1]
                                             + ", " + parms[2] + ", " + parms[3]+")");
        }
        
        WSSKey result = null;
        // The entry is chosen by keyName alone. keyInfoType and referenceValue decide only what is
        // written to the context, not which key comes back.
        KeyStoreSupport.KeyInformation keyInfo = _kstore.getKeyInfoByKeyName( keyName );
        // Signing returns the entry's private key, while getEncryptingKey returns the public key
        // of an entry found the same way.
        result = keyInfo.getPrivateKey();
        // if no token is referenced, the value to be put in the message
        // is set on the context
        Token token = getToken(referenceValue, pool);
        // getToken returns null when the reference is null or the pool has no token for it. When a
        // token is found, nothing is set on the context. Without a token, type 0 puts the entry's
        // base64 key id on the context and type 1 puts the key name. Types 2 and 3 cannot be
        // served without a token and throw. Any other type sets nothing.
        if (token == null) {
            switch (keyInfoType) {
            case 0:
                context.setValueInMessage(keyInfo.getB64KeyId());
                break;
            case 1:
                context.setValueInMessage(keyName);
                break;
            // Type 2 is reported as "STRREF" and type 3 as "EMB" in the same message, with this
            // method's name as the location.
            case 2:
                    String s = "8170";
                    Object[] strref = { "STRREF", clsName + "." + mn + "()" };
                    String msg = Messages.getString(s, strref);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            case 3:
                    s = "8170";
                    Object[] emb = { "EMB", clsName + "." + mn + "()" };
                    msg = Messages.getString(s, emb);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            default:
                break;
            }
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,"< " + mn + "(int, String, String, WSSConstants, ObjectPool, KeyLocatorContext) returns WSSKey["+result+"]");
        }
         
        return result;
    }
        
    /*
     * Retrieves from the key store the verifying key, stored within a
     * <code>WSSKey</code>, and sets the matching certificate on the context.
     * The located key is cached in the context properties.
     */
    private WSSKey getVerifyingKey(int keyInfoType, String referenceValue,
            WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        String mn = "getVerifyingKey";
        if (Logger.isDebugLogged()) {
            Object[] parms = { "int keyInfoType["+keyInfoType+"]", 
                             "String tokenReference["+referenceValue+"]", 
                             "WSSConstants consts, ObjectPool pool, KeyLocatorContext context"};
            Logger.log(4, clsName, "> " + mn + "(" + parms[0] + ", " + parms[1] + ", " + parms[2] +")");
        }
        
        
        // The token consumer configuration is used only by types 2 and 3, where it is passed to
        // the pool together with the reference.
        TokenConsumerConfig tokenConfig =  (TokenConsumerConfig)context.getTokenConfiguration();
        Hashtable hashProps = context.getProperties();
        // The located key is cached in the context properties, keyed by this object's runtime
        // class. When an entry is already present, the lookup, the certificate check and
        // setCertificate are all skipped and the cached key is returned. getDecryptingKey reads
        // and writes the same key in the same table.
        WSSKey key = (WSSKey)hashProps.get(getClass());
        
        if (key == null) {
            KeyStoreSupport.KeyInformation keyInfo = null;
           
            // keyInfoType decides how referenceValue is read: 0 as a key id, 1 as a subject DN,
            // and 2 and 3 as the id of a pooled token whose certificate identifies the entry.
            switch (keyInfoType) {
            case 0: {
                // When the context names an encoding type, it must equal VALUE_BASE64BINARY. A
                // null encoding type passes this check.
                QName valueType = context.getEncodingType();
                if (valueType != null && !consts.VALUE_BASE64BINARY.equals(valueType)) {
                    String msg3 = Messages.getString("8407", new Object[] {
                            valueType, clsName + "." + mn + "()" });
    
                    throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN,
                                           msg3);
                }
                
                // Only when the factory reports that particular server type is the value type
                // checked as well. It must equal one of the VALUE_X509SKI entries, which are
                // scanned in order; if none matches, an invalid-security-token error names the
                // value type.
                boolean wasValueType = "WAS 6.0" == context.getFactory().getServerType();
                if (wasValueType) {
                    valueType = context.getValueType();
                    
                    boolean found = false;
                    int i = 0, length = consts.VALUE_X509SKI.length;
                    for (; i < length; i++) {
                        if (consts.VALUE_X509SKI[i].equals(valueType)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String msg = Messages.getString("8459", new Object[] {
                                valueType, clsName + "." + mn + "()" });
    
                        throw new WSSException(
                                consts.ERROR_INVALID_SECURITY_TOKEN, msg);
                    }
                }      
                // Once the checks above pass, every server type reaches this key id lookup.
                keyInfo = _kstore.getKeyInfoByKeyId(referenceValue);
                break;
            } // end-case
            case 1: {
                keyInfo = _kstore.getKeyInfoBySubjectDN( referenceValue );
                break;
            }
            case 2: {
                
                // For the same server type, a type 2 reference must carry exactly VALUE_X509V3.
                // Other server types skip this check.
                boolean wasValueType = "WAS 6.0" == context.getFactory().getServerType();
                if (wasValueType) {
                    QName valueType = context.getValueType();
                    if (!consts.VALUE_X509V3.equals(valueType)) {
                        String msg = Messages.getString("8459", new Object[] {
                                valueType, clsName + "." + mn + "()" });
                        throw new WSSException(consts.ERROR_INVALID_SECURITY,
                                               msg);
                    }
                }
                
                // The pool is searched with the token configuration as well as the reference,
                // whereas getToken passes only the reference. A missing token and a token that is
                // not an X509BSToken each raise an invalid-security error. The second error names
                // both classes.
                Token token = pool.getToken(tokenConfig, referenceValue);
                if (token == null) {
                    String msg = Messages.getString("8432", referenceValue);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
                if (!(token instanceof X509BSToken)) {
                    String s = "8047";
                    Object[] x509 = { token.getClass().getName(),
                            X509BSToken.class.getName() };
                    String msg = Messages.getString(s, x509);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
                X509BSToken x509Token = (X509BSToken) token;
                // The entry is matched on both the parsed certificate and the token's raw bytes,
                // which are wrapped in a ByteArray.
                X509Certificate cert = x509Token.getCert(consts);
                ByteArray baToken = new ByteArray(x509Token.getBytes());
                keyInfo = _kstore.getKeyInfoByCert(cert, baToken);
                break;
            }
            case 3: {
                // Type 3 repeats the type 2 token lookup and checks, without any value-type test.
                Token token = pool.getToken(tokenConfig, referenceValue);
                if (token == null) {
                    String msg = Messages.getString("8432", referenceValue);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
                if (!(token instanceof X509BSToken)) {
                    String s = "8047";
                    Object[] x509 = { token.getClass().getName(),
                            X509BSToken.class.getName() };
                    String msg = Messages.getString(s, x509);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
                }
                X509BSToken x509Token = (X509BSToken) token;
                X509Certificate cert = x509Token.getCert(consts);
                ByteArray baToken = new ByteArray(x509Token.getBytes());
                keyInfo = _kstore.getKeyInfoByCert(cert, baToken);
                break;
            } // end-case
            default:
                break;
            } // end-switch

           
            // Verifying returns the entry's public key.
            key = keyInfo.getPublicKey();
            
            // The entry's certificate must be an X509Certificate, because setCertificate accepts
            // only that type. Any other Certificate subclass raises an error naming both classes,
            // and nothing is then cached.
            Certificate x509Cert = keyInfo.getCertificate();
            if ( !(x509Cert instanceof X509Certificate) ) {
                String s = "8047";
                Object[] x509 = { x509Cert.getClass().getName(),
                        X509Certificate.class.getName() };
                String msg = Messages.getString(s, x509);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);    
            }
            context.setCertificate((X509Certificate) x509Cert);
            
                
            // The key is cached only after the certificate is set. A failure above leaves the
            // table without an entry, so the next call repeats the whole lookup.
            hashProps.put(getClass(), key);
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, 
                               clsName,
                               "< " + mn + "(int, String, WSSConstants, ObjectPool, KeyLocatorContext) returns WSSKey["+key+"]");
        }
        return key;
    }
    
    /*
     * Retrieves from the key store the decrypting key, stored within a
     * <code>WSSKey</code>, and sets the matching certificate on the context.
     * The located key is cached in the context properties.
     */
    private WSSKey getDecryptingKey(int keyInfoType, String referenceValue,
            WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        String mn = "getDecryptingKey";
        if (Logger.isDebugLogged()) {
            Object[] parms = { "int keyInfoType["+keyInfoType+"]", 
                                    "String tokenReference["+referenceValue+"]",
                                    "WSSConstants consts, ObjectPool pool, KeyLocatorContext context"};
            Logger.log(4, clsName, "> " + mn + "(" + parms[0] + ", "  + parms[1] + 
                                                ", " + parms[2] +")");
        }
        
        TokenConsumerConfig tokenConfig = (TokenConsumerConfig) context
                .getTokenConfiguration();
        Hashtable hashProps = context.getProperties();
        // This is the same cache slot, keyed by getClass(), that getVerifyingKey uses. Whichever
        // helper fills it first on a given properties table supplies the key that later calls of
        // either helper return.
        WSSKey key = (WSSKey)hashProps.get(getClass());
        
        if (key == null) {
            KeyStoreSupport.KeyInformation keyInfo = null;

            // Reference handling matches getVerifyingKey: key id for 0, subject DN for 1, and a
            // referenced X509BSToken for 2 and 3, with the same encoding and value-type checks.
            switch (keyInfoType) {
            case 0: {
                // A null encoding type is accepted; a non-null one other than VALUE_BASE64BINARY
                // raises an invalid-security-token error.
                QName valueType = context.getEncodingType();
                if (valueType != null
                        && !consts.VALUE_BASE64BINARY.equals(valueType)) {
                    String msg3 = Messages.getString("8407", new Object[] {
                            valueType, clsName + "." + mn + "()" });

                    throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN,
                            msg3);
                }

                boolean wasValueType = "WAS 6.0" == context
                        .getFactory().getServerType();
                if (wasValueType) {
                    valueType = context.getValueType();

                    boolean found = false;
                    int i = 0, length = consts.VALUE_X509SKI.length;
                    for (; i < length; i++) {
                        if (consts.VALUE_X509SKI[i].equals(valueType)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        String msg = Messages.getString("8459", new Object[] {
                                valueType, clsName + "." + mn + "()" });

                        throw new WSSException(
                                consts.ERROR_INVALID_SECURITY_TOKEN, msg);
                    }
                }
                
                keyInfo = _kstore.getKeyInfoByKeyId(referenceValue);
                break;
            }
            case 1: {
                keyInfo = _kstore.getKeyInfoBySubjectDN(referenceValue);
                break;
            }
            // Case 3 is listed before case 2 here. The order of case labels does not change which
            // branch a given value reaches.
            case 3: {   
                // find the referenced token and get the certificate from it
                Token token = pool.getToken(tokenConfig, referenceValue);
                if (token == null) {
                    String msg = Messages.getString("8432", referenceValue);
                    throw new WSSException(
                            consts.ERROR_INVALID_SECURITY, msg);
                }

                if (!(token instanceof X509BSToken)) {
                    String s = "8047";
                        
                    Object[] x509 = { token.getClass().getName(),
                            X509BSToken.class.getName() };
                    String msg = Messages.getString(s, x509);
                    throw new WSSException(
                            consts.ERROR_INVALID_SECURITY, msg);
                }
                X509BSToken x509Token = (X509BSToken) token;
                // The certificate and the raw token bytes together select the key store entry,
                // just as in the verifying path.
                X509Certificate cert = x509Token.getCert(consts);
                ByteArray baToken = new ByteArray(x509Token.getBytes());
                keyInfo = _kstore.getKeyInfoByCert(cert, baToken);
                break;
            }
            // For that server type, a type 2 reference must carry VALUE_X509V3; otherwise an
            // invalid-security error names the value type found.
            case 2: {
                boolean wasValueType = "WAS 6.0" == context
                        .getFactory().getServerType();
                if (wasValueType) {
                    QName valueType = context.getValueType();
                    if (!consts.VALUE_X509V3.equals(valueType)) {
                        String msg = Messages.getString("8459", new Object[] {
                                valueType, clsName + "." + mn + "()" });
                        throw new WSSException(consts.ERROR_INVALID_SECURITY,
                                               msg);
                    }
                }

                // if STR reference, find the corresponding token and get the
                // certificate from it
                Token token = pool.getToken(tokenConfig, referenceValue);
                if (token == null) {
                    String msg = Messages.getString("8432", referenceValue);
                    throw new WSSException(
                            consts.ERROR_INVALID_SECURITY, msg);
                }

                if (!(token instanceof X509BSToken)) {
                    String s = "8047";
                        
                    Object[] x509 = { token.getClass().getName(),
                            X509BSToken.class.getName() };
                    String msg = Messages.getString(s, x509);
                    throw new WSSException(
                            consts.ERROR_INVALID_SECURITY, msg);
                }
                X509BSToken x509Token = (X509BSToken) token;
                X509Certificate cert = x509Token.getCert(consts);
                ByteArray baToken = new ByteArray(x509Token.getBytes());
                keyInfo = _kstore.getKeyInfoByCert(cert, baToken);
                break;
            }
            default:
                break;
            } // end-switch
        
            // Decrypting returns the entry's private key, where verifying returns the public key.
            key = keyInfo.getPrivateKey();
        
            Certificate x509Cert = keyInfo.getCertificate();
            // A non-X.509 certificate stops the call before setCertificate and before caching, so
            // the context is left unchanged.
            if ( !(x509Cert instanceof X509Certificate) ) {
                String s = "8047";
                Object[] x509 = { x509Cert.getClass().getName(),
                        X509Certificate.class.getName() };
                String msg = Messages.getString(s, x509);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);    
            }
            context.setCertificate((X509Certificate) x509Cert);
            
            // The private key is stored only after the certificate is set, and later calls on this
            // table return it straight away.
            hashProps.put(getClass(), key);
        }
    
        if (Logger.isDebugLogged()) {
            Logger.log(4, 
                           clsName,
                           "< " + mn + "(int, String, WSSConstants, ObjectPool, KeyLocatorContext) returns WSSKey["+key+"]");
        }
        return key;
    }
 
    /*
     * Looks up the key store entry by key name and returns its public key
     * stored within a <code>WSSKey</code>. This is a helper method for
     * <code>getKey()</code>.
     */
    private WSSKey getEncryptingKey(int keyInfoType, String keyName, String referenceValue,
            WSSConstants consts, ObjectPool pool, KeyLocatorContext context)
            throws WSSException {
        String mn = "getEncryptingKey";
        if (Logger.isDebugLogged()) {
            Object[] parms = { "int keyInfoType["+keyInfoType+"]", 
                                "String  keyName["+keyName+"]",
                                "String  tokenReference["+referenceValue+"]",
                                "WSSConstants consts, ObjectPool pool, KeyLocatorContext context"};
            Logger.log(4, clsName, "> " + mn + "(" + parms[0] + ", "  + parms[1] + ", " + parms[2]  
                                                + ", " + parms[3] + ")");
        }
        
        WSSKey result = null;
        // As in getSigningKey, the entry is chosen by keyName alone. Here the public key is
        // returned, for encryption.
        KeyStoreSupport.KeyInformation keyInfo = _kstore.getKeyInfoByKeyName( keyName );
        result = keyInfo.getPublicKey();
        
        // if no token is referenced, the value to be put in the message
        // is set on the context
        Token token = getToken(referenceValue, pool);
        // With a referenced token, the key is returned and the context is left untouched. Without
        // one, type 0 writes the base64 key id and type 1 writes the key name. Types 2 and 3 throw
        // because they need a token, and other types write nothing.
        if (token == null) {
            switch (keyInfoType) {
            case 0:
                context.setValueInMessage(keyInfo.getB64KeyId());
                break;
            case 1:
                context.setValueInMessage(keyName);
                break;
            case 2:
                    String s = "8170";
                    Object[] strref = { "STRREF", clsName + "." + mn + "()" };
                    String msg = Messages.getString(s, strref);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            case 3:
                    s = "8170";
                    Object[] emb = { "EMB", clsName + "." + mn + "()" };
                    msg = Messages.getString(s, emb);
                    throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            default:
                break;
            }
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,"< " + mn + "(int, String, String, WSSConstants, ObjectPool, KeyLocatorContext) returns WSSKey["+result+"]");
        }
         
        return result;
    }

    /**
     * Resolves a token reference for the sign and encrypt paths, without a token configuration. A
     * null reference returns null without touching the pool. A token that carries a recorded error
     * causes that error to be thrown instead of returned, so callers receive either null or a
     * token with no error.
     */
    protected static Token getToken(String referenceValue, ObjectPool pool)
            throws WSSException
    {
        String mn = "getToken";
        if (Logger.isDebugLogged()) {
            Object[] parms = { "String tokenReference["+referenceValue+"]", 
                    "ObjectPool pool"};
            Logger.log(4, clsName, "> " + mn + "(" 
                    + parms[0] + ", "  + parms[1] + ")");
        }
        
        Token result = null;
        if (referenceValue != null) {
            // This pool lookup takes the reference alone, unlike the configuration-aware lookup
            // used when decrypting and verifying.
            result = pool.getToken(referenceValue);
            // A token whose getError is set is never returned. Its stored WSSException propagates
            // straight to the caller of getSigningKey or getEncryptingKey.
            if (result != null && result.getError() != null)
                throw result.getError();
        }
        
        if (Logger.isDebugLogged()) {
            // The exit trace is assembled only when debug logging is on, so the StringBuffer is
            // not built otherwise.
            StringBuffer rmethod = new StringBuffer("< ");
            rmethod.append(mn)
                   .append("(TokenConsumerConfig, String, ObjectPool) returns Token[")
                   .append(result).append("]");
                   
            Logger.log(4, clsName, rmethod.toString());
        }
        return result;
    }
}
