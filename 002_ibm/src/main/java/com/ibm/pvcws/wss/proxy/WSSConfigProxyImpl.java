/*
 * Turns a flat Hashtable of WSS_REQUESTER_* and WSS_RESPONDER_* string properties into a
 * SecurityParameter that describes message-level security. setProperty parses both sides into two
 * WSSConfigProperties holders and derives availability flags for keystore, login, signature and
 * encryption. setResponder decides which holder getConfiguration copies into the shared prop
 * field. getConfiguration then loads the keystore into the factory's KeyStoreSupport and always
 * adds a timestamp. When a keystore is present it also adds a signature over the body and
 * timestamp and/or an encrypted key for the body, plus a username token when login data is set.
 * Callers must call setProperty and setResponder before getConfiguration, because the private
 * builders read prop and the parsed fields.
 */
package com.ibm.pvcws.wss.proxy;

import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConfig;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.dsig.DigestHandler;
import com.ibm.pvcws.wss.dsig.SignatureHandler;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.STParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;
import com.ibm.pvcws.wss.util.EncKeyParamImpl;
import com.ibm.pvcws.wss.util.SecurityParamImpl;
import com.ibm.pvcws.wss.util.SignatureParamImpl;
import com.ibm.pvcws.wss.util.TimestampParamImpl;
import com.ibm.pvcws.wss.util.UNTParamImpl;
import com.ibm.pvcws.wss.util.WSSFactory;
import com.ibm.pvcws.wss.util.X509BSTParamImpl;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * Holds the raw properties plus one parsed holder per side; prop points at whichever holder the
 * current getConfiguration call reads, so the private builders must only run after
 * getConfiguration has assigned it.
 */
public class WSSConfigProxyImpl implements WSSConfig {

    /**
     * Kept as passed in; every value read from it is cast to String, so a non-String value under
     * any WSS_ key throws ClassCastException in setProperty.
     */
    Hashtable properties;
    /* Requester properties */
    WSSConfigProperties clprop;
    /* Responder properties */
    WSSConfigProperties svprop;

    static String copyright() {
        return "\n\n(C) Copyright Sample Vendor 2003, 2004.\n\n";
    }

    /**
     *  This class includes the configuration information for WSSecurity.
     */
    class WSSConfigProperties {
        /* properties for keystore */
        public String KEYSTORE_PATH = null;
        public String KEYSTORE_PASSWORD = null;
        /**
         * Starts as the empty string rather than null, but setProperty overwrites it with the
         * table value, which is null when the key is absent.
         */
        public String KEYSTORE_CONTENTS = "";
        /* properties for signature */
        public String SIGNATURE_ALIAS = null;
        public String SIGNATURE_KEYPASS = null;
        public String SIGNATURE_ALGORITHM = null;
        public String DIGEST_ALGORITHM = null;
        /* properties for encryption */
        public String ENCRYPTION_ALIAS = null;
        public String ENCRYPTION_KEYPASS = null;
        public String ENCRYPTION_NAME = null;
        public String ENCRYPTION_DATA_ENCRYPTION_ALGORITHM = null;
        public String ENCRYPTION_KEY_ENCRYPTION_ALGORITHM = null;
        /* properties for decryption */
        public String[] DECRYPTION_ALIASES = null;
        public String[] DECRYPTION_KEYPASSES = null;
        public String[] DECRYPTION_NAMES = null;
        /* properties for login */
        public String LOGIN_USERNAME = null;
        public String LOGIN_PASSWORD = null;
        /* flag for availability */
        public boolean isKeystore = false;
        public boolean isSignature = false;
        public boolean isEncryption = false;
        public boolean isLogin = false;
        /* number of decryption keys */
        public int numDecryptionKeys = 0;
        /* local keystore contents */ 
        public byte[] keystoreValue = null;
    }


    public WSSConfigProxyImpl() {
        this.clprop = new WSSConfigProperties();
        this.svprop = new WSSConfigProperties();
    }

    public String getServerType() {
        return SERVER_TYPE;
    }

    /**
     * Defaults to false, so getConfiguration uses the requester holder unless setResponder(true)
     * was called first.
     */
    boolean isResponder = false;
    public void setResponder(boolean isResponder) {
        this.isResponder = isResponder;
    }
    /**
     * Parses both requester and responder settings on every call, regardless of isResponder, so
     * switching sides later needs no re-parse.
     */
    public void setProperty(Hashtable properties) {
        this.properties = properties;

        this.clprop.KEYSTORE_CONTENTS = (String)properties.get("WSS_REQUESTER_KEYSTORE_CONTENTS");
        this.clprop.KEYSTORE_PASSWORD = (String)properties.get("WSS_REQUESTER_KEYSTORE_PASSWORD");
        // The keystore counts as available only when both the contents and the password are
        // non-null and non-empty; isKeystore is then the gate for loading the keystore and for any
        // signature or encryption.
        if ((this.clprop.KEYSTORE_CONTENTS != null)  && (this.clprop.KEYSTORE_CONTENTS.length() > 0) 
            && (this.clprop.KEYSTORE_PASSWORD != null) && (this.clprop.KEYSTORE_PASSWORD.length() > 0)){
            /* keystore is available */
        	this.clprop.isKeystore = true;
            // Equivalent to calling getBytes on the string directly, using the platform default
            // charset; the bytes are then run through decode_base64.
            byte[] ksenc = new StringBuffer(this.clprop.KEYSTORE_CONTENTS).toString().getBytes();
            try {
                this.clprop.keystoreValue = PrimitiveSerializer.decode_base64(ksenc);
            } catch (Exception e) {
            }
        }

        this.clprop.LOGIN_USERNAME = (String)properties.get("WSS_REQUESTER_LOGIN_USERNAME");
        this.clprop.LOGIN_PASSWORD = (String)properties.get("WSS_REQUESTER_LOGIN_PASSWORD");
        // Both username and password must be non-empty to enable the username token; a username
        // with an empty password leaves isLogin false.
        if ((this.clprop.LOGIN_USERNAME != null)  && (this.clprop.LOGIN_USERNAME.length() > 0) 
            && (this.clprop.LOGIN_PASSWORD != null) && (this.clprop.LOGIN_PASSWORD.length() > 0)) {
            /* login is available */
        	this.clprop.isLogin = true;
        }
        this.clprop.SIGNATURE_ALGORITHM = (String)properties.get("WSS_REQUESTER_SIGNATURE_ALGORITHM");
        this.clprop.DIGEST_ALGORITHM = (String)properties.get("WSS_REQUESTER_DIGEST_ALGORITHM");
        this.clprop.SIGNATURE_ALIAS = (String)properties.get("WSS_REQUESTER_SIGNATURE_ALIAS");
        this.clprop.SIGNATURE_KEYPASS = (String)properties.get("WSS_REQUESTER_SIGNATURE_PASSWORD");
        // The signature needs algorithm, alias and password; DIGEST_ALGORITHM is not part of this
        // check, yet setSignature throws unless the factory maps it to a DigestHandler.
        if ((this.clprop.SIGNATURE_ALGORITHM != null)  && (this.clprop.SIGNATURE_ALGORITHM.length() > 0) 
            && (this.clprop.SIGNATURE_ALIAS != null)  && (this.clprop.SIGNATURE_ALIAS.length() > 0)
            && (this.clprop.SIGNATURE_KEYPASS != null) && (this.clprop.SIGNATURE_KEYPASS.length() > 0)) {
            /* signature is available */
        	this.clprop.isSignature = true;
        }
        this.clprop.ENCRYPTION_ALIAS = (String)properties.get("WSS_REQUESTER_ENCRYPTION_ALIAS");
        this.clprop.ENCRYPTION_KEYPASS = (String)properties.get("WSS_REQUESTER_ENCRYPTION_PASSWORD");
        this.clprop.ENCRYPTION_NAME = (String)properties.get("WSS_REQUESTER_ENCRYPTION_DNAME");
        this.clprop.ENCRYPTION_DATA_ENCRYPTION_ALGORITHM = (String)properties.get("WSS_REQUESTER_ENCRYPTION_DATA_ALGORITHM");
        this.clprop.ENCRYPTION_KEY_ENCRYPTION_ALGORITHM = (String)properties.get("WSS_REQUESTER_ENCRYPTION_KEY_ALGORITHM");
        // Only the alias is required for encryption; the key password, distinguished name and both
        // algorithms may be null and are passed on as they are.
        if ((this.clprop.ENCRYPTION_ALIAS != null)  && (this.clprop.ENCRYPTION_ALIAS.length() > 0)) {
            /* encryption is available */
        	this.clprop.isEncryption = true;
        }

        // An absent key leaves the count at 0; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of setProperty.
        String numDK = (String)properties.get("WSS_REQUESTER_DECRYPTION_NUMKEYS");
        if(numDK != null){
            this.clprop.numDecryptionKeys = Integer.parseInt(numDK);
            // Zero or negative counts leave the arrays null, which setKeyStoreConfiguration treats
            // as no decryption keys.
            if(this.clprop.numDecryptionKeys > 0){
                /* there is one or more decryption keys */
            	this.clprop.DECRYPTION_ALIASES = new String[this.clprop.numDecryptionKeys];
            	this.clprop.DECRYPTION_KEYPASSES = new String[this.clprop.numDecryptionKeys];
            	this.clprop.DECRYPTION_NAMES = new String[this.clprop.numDecryptionKeys];
                for(int i=0; i < this.clprop.numDecryptionKeys; i++){
                    // Keys are numbered from 1: with NUMKEYS "2" the loop reads ALIAS1, PASSWORD1,
                    // DNAME1 into index 0 and ALIAS2, PASSWORD2, DNAME2 into index 1; a missing
                    // numbered key leaves a null entry.
                    String alias = "WSS_REQUESTER_DECRYPTION_ALIAS"+(i+1);
                    this.clprop.DECRYPTION_ALIASES[i] = (String)properties.get(alias);
                    String keypass = "WSS_REQUESTER_DECRYPTION_PASSWORD"+(i+1);
                    this.clprop.DECRYPTION_KEYPASSES[i] = (String)properties.get(keypass);
                    String name = "WSS_REQUESTER_DECRYPTION_DNAME"+(i+1);
                    this.clprop.DECRYPTION_NAMES[i] = (String)properties.get(name);
                }
            }
        }do{
        
	        // Responder parsing mirrors the requester block key for key, with the WSS_RESPONDER_
	        // prefix, and fills svprop with the same availability rules.
	        this.svprop.KEYSTORE_CONTENTS = (String)properties.get("WSS_RESPONDER_KEYSTORE_CONTENTS");
	        this.svprop.KEYSTORE_PASSWORD = (String)properties.get("WSS_RESPONDER_KEYSTORE_PASSWORD");
	        if ((this.svprop.KEYSTORE_CONTENTS != null)  && (this.svprop.KEYSTORE_CONTENTS.length() > 0)
	        && (this.svprop.KEYSTORE_PASSWORD != null) && (this.svprop.KEYSTORE_PASSWORD.length() > 0)){
	            /* keystore is available */
	        	this.svprop.isKeystore = true;
	            byte[] ksenc = new StringBuffer(this.svprop.KEYSTORE_CONTENTS).toString().getBytes();
	            try {
	                this.svprop.keystoreValue = PrimitiveSerializer.decode_base64(ksenc);
	            } catch (Exception e) {
	            }
	        }
	                
	        this.svprop.LOGIN_USERNAME = (String)properties.get("WSS_RESPONDER_LOGIN_USERNAME");
	        this.svprop.LOGIN_PASSWORD = (String)properties.get("WSS_RESPONDER_LOGIN_PASSWORD");
	        if ((this.svprop.LOGIN_USERNAME != null)  && (this.svprop.LOGIN_USERNAME.length() > 0)
	            && (this.svprop.LOGIN_PASSWORD != null) && (this.svprop.LOGIN_PASSWORD.length() > 0)) {
	                    /* login is available */
	            	this.svprop.isLogin = true;
	        }
	                
	        this.svprop.SIGNATURE_ALGORITHM = (String)properties.get("WSS_RESPONDER_SIGNATURE_ALGORITHM");
	        this.svprop.DIGEST_ALGORITHM = (String)properties.get("WSS_RESPONDER_DIGEST_ALGORITHM");
	        this.svprop.SIGNATURE_ALIAS = (String)properties.get("WSS_RESPONDER_SIGNATURE_ALIAS");
	        this.svprop.SIGNATURE_KEYPASS = (String)properties.get("WSS_RESPONDER_SIGNATURE_PASSWORD");
        
                if ((this.svprop.SIGNATURE_ALGORITHM != null)  && (this.svprop.SIGNATURE_ALGORITHM.length() > 0)
                    && (this.svprop.SIGNATURE_ALIAS != null)  && (this.svprop.SIGNATURE_ALIAS.length() > 0)
                    && (this.svprop.SIGNATURE_KEYPASS != null) && (this.svprop.SIGNATURE_KEYPASS.length() > 0)) {
                    /* signature is available */
                	this.svprop.isSignature = true;
                }
                this.svprop.ENCRYPTION_ALIAS = (String)properties.get("WSS_RESPONDER_ENCRYPTION_ALIAS");
                this.svprop.ENCRYPTION_KEYPASS = (String)properties.get("WSS_RESPONDER_ENCRYPTION_PASSWORD");
                this.svprop.ENCRYPTION_NAME = (String)properties.get("WSS_RESPONDER_ENCRYPTION_DNAME");
                this.svprop.ENCRYPTION_DATA_ENCRYPTION_ALGORITHM = (String)properties.get("WSS_RESPONDER_ENCRYPTION_DATA_ALGORITHM");
                this.svprop.ENCRYPTION_KEY_ENCRYPTION_ALGORITHM = (String)properties.get("WSS_RESPONDER_ENCRYPTION_KEY_ALGORITHM");
                    if ((this.svprop.ENCRYPTION_ALIAS != null)  && (this.svprop.ENCRYPTION_ALIAS.length() > 0)) {
                        /* encryption is available */
                        this.svprop.isEncryption = true;
                    }
                
                    // Same rules as the requester count: absent means 0, non-numeric throws, and a
                    // positive count allocates three parallel arrays read with suffixes 1 to N.
                    String numDecryptionKeys = (String)properties.get("WSS_RESPONDER_DECRYPTION_NUMKEYS");
                    if(numDecryptionKeys != null){
                        this.svprop.numDecryptionKeys = Integer.parseInt(numDecryptionKeys);
                        if(this.svprop.numDecryptionKeys > 0){
                            /* there is one or more decryption keys */
                            this.svprop.DECRYPTION_ALIASES = new String[this.svprop.numDecryptionKeys];
                            this.svprop.DECRYPTION_KEYPASSES = new String[this.svprop.numDecryptionKeys];
                            this.svprop.DECRYPTION_NAMES = new String[this.svprop.numDecryptionKeys];
                            for(int i=0; i < this.svprop.numDecryptionKeys; i++){
                                String alias = "WSS_RESPONDER_DECRYPTION_ALIAS"+(i+1);
                                this.svprop.DECRYPTION_ALIASES[i] = (String)properties.get(alias);
                                String keypass = "WSS_RESPONDER_DECRYPTION_PASSWORD"+(i+1);
                                this.svprop.DECRYPTION_KEYPASSES[i] = (String)properties.get(keypass);
                                String name = "WSS_RESPONDER_DECRYPTION_DNAME"+(i+1);
                                this.svprop.DECRYPTION_NAMES[i] = (String)properties.get(name);
                    }
                }
            }
        }while(false);
    }

    /**
     * Builds a new parameter set from the chosen side's settings; the steps are ordered so the
     * keystore is loaded and mapped before setSignature and setEncryption look up certificates and
     * keys in it.
     */
    public SecurityParameter getConfiguration(WSSFactory factory) throws WSSException {
            if (isResponder == false) 
            	prop = this.clprop;
            else
            	prop = this.svprop;

        // Without a keystore, loading is skipped and setWSSConfiguration also skips signature and
        // encryption, leaving only the timestamp and an optional username token.
        if(prop.isKeystore)  setKeyStoreConfiguration(factory);
        setCallbackConfiguration(factory);

        // The result is also stored in the static _config, so every instance sees the parameter
        // built by the most recent call on any instance.
        _config = setWSSConfiguration(factory);
        return _config;
    }

    public static SecurityParameter _config;

    /**
     * Assembles the SecurityParamImpl in a fixed order: timestamp first, then signature and
     * encryption, then the username token.
     */
    private SecurityParameter setWSSConfiguration(WSSFactory factory) throws WSSException {
        SecurityParamImpl sp = SecurityParamImpl.getInstance(factory.getConstants());
        // The timestamp is added unconditionally, even when no other feature is enabled.
        setTimestampConfiguration(sp);
        if(prop.isKeystore) setOperationConfiguration(factory, sp, null);
        /* for username token profile */
        if(prop.isLogin) setLoginConfiguration(factory, sp);
        return sp;
    }

    /**
     * Assigned only by getConfiguration; every private builder below dereferences it.
     */
    WSSConfigProperties prop;

    /**
     * Loads the decoded keystore bytes with the keystore password, then registers the encryption
     * alias and each decryption alias with its password and distinguished name.
     */
    private void setKeyStoreConfiguration(WSSFactory factory) throws WSSException {
        KeyStoreSupport keystore = factory.getKeyStore();
        ByteArrayInputStream bais=new ByteArrayInputStream(prop.keystoreValue);
        keystore.load(bais, prop.KEYSTORE_PASSWORD); // For Encoded keystore
        if(prop.isEncryption)
            keystore.addMapping(prop.ENCRYPTION_ALIAS, prop.ENCRYPTION_KEYPASS, prop.ENCRYPTION_NAME);
        // Null when NUMKEYS was absent or not positive, in which case only the encryption mapping,
        // if any, is registered.
        if(prop.DECRYPTION_ALIASES == null)  return;
        for (int i=0; i < prop.DECRYPTION_ALIASES.length; i++){
            // Entries can be null when a numbered property was missing; they are passed to
            // addMapping unchanged.
            keystore.addMapping(prop.DECRYPTION_ALIASES[i], prop.DECRYPTION_KEYPASSES[i], prop.DECRYPTION_NAMES[i]);
        }
    }

    private void setCallbackConfiguration(WSSFactory factory) throws WSSException {
        // do nothing
    }

    /**
     * Marks the timestamp as present and gives it a fixed expiry string; a NumberFormatException
     * from parsing that string is rethrown as a WSSException with fault code 200.
     */
    private void setTimestampConfiguration(SecurityParamImpl sp) throws WSSException {
        TimestampParamImpl timestamp = (TimestampParamImpl)sp.getTimestamp();
        timestamp.setExsitence(true);
        try {
            timestamp.setExpires("0-1-0T0:0:0Z");
        } catch (java.lang.NumberFormatException ex) {
            throw new WSSException("FaultCode:200, number formatting failed.", ex);
        }
    }

    /**
     * Signature runs before encryption, so the signature entry is added to sp ahead of the
     * encrypted-key entry.
     */
    private void setOperationConfiguration(WSSFactory factory, SecurityParamImpl sp, STParameter st) throws WSSException {
        if(prop.isSignature) setSignature(factory, sp);
        if(prop.isEncryption) setEncryption(factory, sp, st);
    }

    /**
     * Adds one signature whose security token is an X.509 binary token holding the DER encoding of
     * the certificate under SIGNATURE_ALIAS; the same token object is registered on sp and
     * attached to the signature.
     */
    private void setSignature(WSSFactory factory, SecurityParamImpl sp) throws WSSException {
        KeyStoreSupport keystore = factory.getKeyStore();
        SignatureParamImpl param = (SignatureParamImpl)sp.addSignature(null);
            byte[] cert = keystore.getCertificateByAlias(prop.SIGNATURE_ALIAS).getEncoded();
            X509BSTParamImpl x509 = new X509BSTParamImpl(factory.getConstants());
            x509.setContent(cert);
            x509.setEncoidngType(factory.getConstants().VALUE_BASE64BINARY);
            x509.setId(null);
            x509.setUsed(true);
            sp.addSecurityToken(x509);
            param.setSecToken(x509);
            // The XML-DSig rsa-sha1 algorithm URI selects key type 3 for the signing key lookup;
            // any other algorithm string selects type 1.
            if(prop.SIGNATURE_ALGORITHM.equals("http://www.w3.org/2000/09/xmldsig#rsa-sha1"))
                    param.setSigningKey(keystore.getKey(3, prop.SIGNATURE_ALIAS, prop.SIGNATURE_KEYPASS));
            else  param.setSigningKey(keystore.getKey(1, prop.SIGNATURE_ALIAS, prop.SIGNATURE_KEYPASS));
            // Throws instead of continuing when the factory does not return a SignatureHandler for
            // the configured signature algorithm, so the signature entry is never left without a
            // handler.
            WSSBasicHandler h = factory.getBasicHandler(prop.SIGNATURE_ALGORITHM);
            if(h instanceof SignatureHandler){
                param.setHandler((SignatureHandler)h);
            } else {
                throw new WSSException("FaultCode:200, not instanciation of signature basic handler ["+prop.SIGNATURE_ALGORITHM+"].");
            }
            h = factory.getBasicHandler(prop.DIGEST_ALGORITHM);
            if(h instanceof DigestHandler){
                // The digest handler is used for two references, the SOAP body (Message.bodyName,
                // with 1 passed through) and the timestamp, so both parts are covered by the
                // signature.
                param.addQName((DigestHandler)h, Message.bodyName, 1);
                param.addTimestamp((DigestHandler)h);
            } else {
                throw new WSSException("FaultCode:200, not instanciation of digest basic handler ["+prop.DIGEST_ALGORITHM+"].");
            }
    }

    /**
     * Adds one encrypted-key entry: the key-encryption handler and key come from
     * ENCRYPTION_KEY_ENCRYPTION_ALGORITHM and ENCRYPTION_ALIAS, and the data key is generated by
     * the data-encryption handler.
     */
    private void setEncryption(WSSFactory factory, SecurityParamImpl sp, STParameter st) throws WSSException {
        KeyStoreSupport keystore = factory.getKeyStore();
        EncKeyParamImpl param = (EncKeyParamImpl)sp.addEncreptedKey(null);
        WSSBasicHandler h = factory.getBasicHandler(prop.ENCRYPTION_KEY_ENCRYPTION_ALGORITHM);
        if(h instanceof EncryptionHandler){
            param.setHandler((EncryptionHandler)h);
        } else {
            throw new WSSException("FaultCode:200, not instanciation of encryption basic handler [" 
                                    +prop.ENCRYPTION_KEY_ENCRYPTION_ALGORITHM+"].");
        }
        // The lookup uses key type 4 and a null password, so ENCRYPTION_KEYPASS is only used
        // through the keystore mapping registered earlier.
        param.setKeyEncKey(keystore.getKey(4, prop.ENCRYPTION_ALIAS, null));
        h = factory.getBasicHandler(prop.ENCRYPTION_DATA_ENCRYPTION_ALGORITHM);
        if(h instanceof EncryptionHandler){
            // The data key comes from the handler itself rather than the keystore; the same
            // handler is then registered to encrypt the body content.
            param.setDataEncKey(((EncryptionHandler)h).getGeneratedKey());
            param.addBodyContent((EncryptionHandler)h);
            // A security token is added to the encrypted parts only when st is non-null.
            if(st != null) param.addSecToken((EncryptionHandler)h, st);
        } else {
            throw new WSSException("FaultCode:200, not instanciation of encryption basic handler [" 
                                    +prop.ENCRYPTION_DATA_ENCRYPTION_ALGORITHM+"].");
        }
    }

    /**
     * Creates a username token from the login settings, registers it on sp with use set to false,
     * unlike the signature's X.509 token, and returns it to the caller.
     */
    private STParameter setLoginConfiguration(WSSFactory factory, SecurityParamImpl sp) throws WSSException {
        UNTParamImpl param = new UNTParamImpl(factory.getConstants());
        param.setUsername(prop.LOGIN_USERNAME);
        param.setPassword(prop.LOGIN_PASSWORD);
        param.setId(null);
        param.setUsed(false);
        sp.addSecurityToken(param);
        return param;
    }
    /**
     * Constant returned by getServerType for every instance, whichever side is selected.
     */
    private static final String SERVER_TYPE = "WAS";
}
