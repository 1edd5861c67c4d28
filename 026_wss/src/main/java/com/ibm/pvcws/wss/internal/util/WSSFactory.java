/*
 * Keeps a registry that maps string aliases to the security components a message processor needs:
 * generators, consumers, element selectors, digest, signature, data-encryption, key-encryption,
 * canonicalization and transform handlers, authenticators, authorizers and callback handlers. The
 * static initializer builds one set of built-in instances that every factory shares. Each factory
 * made by newInstance also keeps its own maps of custom generators, consumers and algorithm
 * handlers, loaded by class name through createInstance. Algorithm lookups check the factory's
 * custom map first and fall back to the shared built-ins, so a custom handler with a built-in
 * alias overrides it for that factory only. Authenticator, authorizer and callback handler lookups
 * go to separate factory singletons when no built-in matches, and setServerType decides which
 * constants set getConstants returns.
 */
package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSComponent;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.Authenticator;
import com.ibm.pvcws.wss.auth.Authorizer;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.WSSBasicHandler;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConstants_200207;
import com.ibm.pvcws.wss.internal.WSSConstants_200306;
import com.ibm.pvcws.wss.internal.WSSConstants_200401;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSGeneratorComponent;
import com.ibm.pvcws.wss.internal.auth.callback.LTPAInCookieCallbackHandler;
import com.ibm.pvcws.wss.internal.auth.callback.NonPromptCallbackHandler;
import com.ibm.pvcws.wss.internal.auth.callback.X509CallbackHandler;
import com.ibm.pvcws.wss.internal.auth.module.BasicAuthenticator;
import com.ibm.pvcws.wss.internal.auth.module.BasicAuthorizer;
import com.ibm.pvcws.wss.internal.core.WSSConsumer;
import com.ibm.pvcws.wss.internal.core.WSSGenerator;
import com.ibm.pvcws.wss.internal.dsig.DigestHandler;
import com.ibm.pvcws.wss.internal.dsig.ExcC14nHandler;
import com.ibm.pvcws.wss.internal.dsig.SHA1Handler;
import com.ibm.pvcws.wss.internal.dsig.SHA1withDSAHandler;
import com.ibm.pvcws.wss.internal.dsig.SHA1withRSAHandler;
import com.ibm.pvcws.wss.internal.dsig.STRDTHandler;
import com.ibm.pvcws.wss.internal.dsig.SignatureConsumer;
import com.ibm.pvcws.wss.internal.dsig.SignatureGenerator;
import com.ibm.pvcws.wss.internal.dsig.SignatureHandler;
import com.ibm.pvcws.wss.internal.dsig.TransformHandler;
import com.ibm.pvcws.wss.internal.dsig.VerifiedPartChecker;
import com.ibm.pvcws.wss.internal.enc.AES128Handler;
import com.ibm.pvcws.wss.internal.enc.DecryptedPartChecker;
import com.ibm.pvcws.wss.internal.enc.EncryptionConsumer;
import com.ibm.pvcws.wss.internal.enc.EncryptionGenerator;
import com.ibm.pvcws.wss.internal.enc.EncryptionHandler;
import com.ibm.pvcws.wss.internal.enc.KWTripleDESHandler;
import com.ibm.pvcws.wss.internal.enc.RSAHandler;
import com.ibm.pvcws.wss.internal.enc.TripleDESHandler;
import com.ibm.pvcws.wss.internal.time.TimestampConsumer;
import com.ibm.pvcws.wss.internal.time.TimestampGenerator;
import com.ibm.pvcws.wss.internal.token.LoginProcessor;
import com.ibm.pvcws.wss.internal.tracker.AuthenticatorFactory;
import com.ibm.pvcws.wss.internal.tracker.AuthorizerFactory;
import com.ibm.pvcws.wss.internal.tracker.CallbackHandlerFactory;

import java.util.Hashtable;

import javax.security.auth.callback.CallbackHandler;

/**
 * Utility factory class for WSS.
 */

public class WSSFactory {
    /**
     * Passed to Logger.log as the source name of every debug message written by this class.
     */
    private final static String clsName = WSSFactory.class.getName();

    /**
     * The only process type that newInstance accepts; compared with equals, so case and spacing
     * must match exactly.
     */
    public final static String PROCESSTYPE_DOM = "DOM";

    public final static String SERVERTYPE_ETTK = "ETTK";
    /**
     * setServerType accepts only these two values, and each one selects a different WSSConstants
     * singleton.
     */
    public final static String SERVERTYPE_WAS5X = "WAS 5.X";
    public final static String SERVERTYPE_WAS60 = "WAS 6.0";

    /**
     * Built-in generators keyed by the alias each one reports. The map is static, so every factory
     * instance and thread gets the same generator objects.
     */
    private final static Hashtable _htG;
    /**
     * Per-factory cache of custom generators keyed by class name, filled lazily by
     * getCustomGenerator and never cleared.
     */
    private final Hashtable _htCG;
    /**
     * Built-in consumers keyed by their own alias and shared by all factories; getConsumer reads
     * only this map.
     */
    private final static Hashtable _htC;
    /**
     * Per-factory cache of custom consumers keyed by class name, kept apart from _htCG so one
     * class can be cached as both a generator and a consumer.
     */
    private final Hashtable _htCC;

    /**
     * Built-in element selectors; there is no setter, so getElementSelector can only return one of
     * the four registered in the static block.
     */
    private final static Hashtable _htES;

    /**
     * Built-in authenticators and authorizers; an alias not found here is passed on to
     * AuthenticatorFactory or AuthorizerFactory.
     */
    private final static Hashtable _htAuthent;
    private final static Hashtable _htAuthori;
    /**
     * Holds the built-in callback handler class names, with each name stored as both key and
     * value.
     */
    private final static Hashtable _htCBH;

    // Server type defaults to WAS 6.0
    private String _serverType = SERVERTYPE_WAS60;
    /**
     * Starts as the 200401 constants to match the default server type; setServerType changes both
     * fields together.
     */
    private WSSConstants _constants = WSSConstants_200401.getInstance();

    /**
     * Built-in digest handlers. The paired per-factory map _htCDH holds custom handlers keyed by
     * the alias each handler reports, and lookups check it first.
     */
    private final static Hashtable _htDH;
    private final Hashtable _htCDH;
    /**
     * Built-in signature handlers; _htCSH holds this factory's custom ones and takes precedence.
     */
    private final static Hashtable _htSH;
    private final Hashtable _htCSH;
    /**
     * Built-in data-encryption handlers; _htCDEH holds this factory's custom ones and takes
     * precedence.
     */
    private final static Hashtable _htDEH;
    private final Hashtable _htCDEH;
    /**
     * Built-in key-encryption handlers; _htCKEH holds this factory's custom ones and takes
     * precedence.
     */
    private final static Hashtable _htKEH;
    private final Hashtable _htCKEH;
    /**
     * Canonicalization and transform handlers have no per-factory map, so only the built-ins below
     * can ever be found.
     */
    private final static Hashtable _htCH;

    private final static Hashtable _htTH;

    static {
        // Add default Canonicalization, Transform
        _htCH = new Hashtable();

        // This single ExcC14nHandler instance is put in both the canonicalization and the
        // transform tables. A lookup for its alias in either table returns the same shared object.
        WSSBasicHandler handler = new ExcC14nHandler();
        _htCH.put(handler.getAlias(), handler);

        // Add default Transform
        _htTH = new Hashtable();

        _htTH.put(handler.getAlias(), handler);
        // Registered only as a transform, so allowCanonicalization is false for its alias while
        // allowTransform is true.
        handler = new STRDTHandler();
        _htTH.put(handler.getAlias(), handler);

        // Add default hash, signature, encryption algorithms
        _htDH = new Hashtable();

        handler = new SHA1Handler();
        _htDH.put(handler.getAlias(), handler);

        _htSH = new Hashtable();

        handler = new SHA1withDSAHandler();
        _htSH.put(handler.getAlias(), handler);
        handler = new SHA1withRSAHandler();
        _htSH.put(handler.getAlias(), handler);

        _htDEH = new Hashtable();

        handler = new TripleDESHandler();
        _htDEH.put(handler.getAlias(), handler);
        handler = new AES128Handler();
        _htDEH.put(handler.getAlias(), handler);

        _htKEH = new Hashtable();

        handler = new RSAHandler();
        _htKEH.put(handler.getAlias(), handler);
        handler = new KWTripleDESHandler();
        _htKEH.put(handler.getAlias(), handler);

        // Each table is keyed by getAlias(). A later put with an equal alias would replace the
        // earlier entry, so aliases must be distinct within a table. Hashtable keeps no insertion
        // order, so the order of these puts does not matter.
        _htG = new Hashtable();

        WSSGeneratorComponent generator = new WSSGenerator();
        _htG.put(generator.getAlias(), generator);
        generator = new TimestampGenerator();
        _htG.put(generator.getAlias(), generator);
        generator = new SignatureGenerator();
        _htG.put(generator.getAlias(), generator);
        generator = new EncryptionGenerator();
        _htG.put(generator.getAlias(), generator);

        _htC = new Hashtable();

        WSSConsumerComponent consumer = new WSSConsumer();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new TimestampConsumer();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new SignatureConsumer();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new VerifiedPartChecker();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new EncryptionConsumer();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new DecryptedPartChecker();
        _htC.put(consumer.getAlias(), consumer);
        consumer = new LoginProcessor();
        _htC.put(consumer.getAlias(), consumer);

        // Add default element selectors
        _htES = new Hashtable();

        // These selectors are created once and shared by every factory, so any state they hold is
        // seen by all callers.
        ElementSelector es = new TimestampElementSelector();
        _htES.put(es.getAlias(), es);
        es = new IntegralElementSelector();
        _htES.put(es.getAlias(), es);
        es = new ConfidentialElementSelector();
        _htES.put(es.getAlias(), es);
        es = new XPathLikeElementSelector();
        _htES.put(es.getAlias(), es);

        // Add default callback handlers
        _htCBH = new Hashtable();

        // Key and value are the same class name, which lets isCustomCallbackHandler test values
        // with Hashtable.contains.
        _htCBH.put(NonPromptCallbackHandler.class.getName(), NonPromptCallbackHandler.class.getName());
        _htCBH.put(X509CallbackHandler.class.getName(), X509CallbackHandler.class.getName());
        _htCBH.put(LTPAInCookieCallbackHandler.class.getName(), LTPAInCookieCallbackHandler.class.getName());

        // Add default authenticators
        _htAuthent = new Hashtable();

        // One BasicAuthenticator and one BasicAuthorizer are registered; getAuthenticator and
        // getAuthorizer prefer them over the external factories.
        Authenticator authentor = new BasicAuthenticator();
        _htAuthent.put(authentor.getAlias(), authentor);

        // Add default authorizers
        _htAuthori = new Hashtable();

        Authorizer authorizer = new BasicAuthorizer();
        _htAuthori.put(authorizer.getAlias(), authorizer);
    }

    /**
     * Private, so newInstance is the only way to get a factory. Each factory starts with empty
     * custom maps, so custom registrations never reach other factories.
     */
    private WSSFactory() {
        _htCG = new Hashtable();
        _htCC = new Hashtable();

        _htCDH = new Hashtable();
        _htCSH = new Hashtable();
        _htCDEH = new Hashtable();
        _htCKEH = new Hashtable();
    }

    static String copyright() {
        return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n";
    }

    /**
     * First loads the class with Class.forName, which uses the loader that defined this class. On
     * any failure it retries with the system class loader. The class needs an accessible
     * no-argument constructor. If both attempts fail, the second exception is wrapped in a
     * WSSException with message 8634. For example, a null name raises NullPointerException twice
     * and ends in that WSSException. Each call returns a new object; caching is left to callers
     * such as getCustomGenerator.
     */
    public static Object createInstance(String clsName) throws WSSException {
        Object obj = null;

        ClassLoader cl = null;
        try {
            obj = Class.forName(clsName).newInstance();
        } catch (Exception e) {
            try {
                cl = ClassLoader.getSystemClassLoader();
                obj = Class.forName(clsName, true, cl).newInstance();
            } catch (Exception ee) {
                throw new WSSException(Messages.getString("8634", clsName), ee);
            }
        }
        return obj;
    }

    /**
     * @return WSSFactory - return a WSSFactory instance.
     * @param String
     *            - processType, the only value available now is "DOM"
     * @exception WSSException
     */

    public static WSSFactory newInstance(String processType) throws WSSException {
        // Calling equals on the constant means a null processType takes the exception branch
        // instead of throwing NullPointerException.
        if (PROCESSTYPE_DOM.equals(processType)) {
            return new WSSFactory();
        } else {
            throw new WSSException(Messages.getString("8631", processType));
        }
    }

    /**
     * Indicate if the callback handler is custom or not
     * 
     * @return boolean - true for yes, false otherwise
     */

    public static boolean isCustomCallbackHandler(String alias) {
        // Hashtable.contains tests values, not keys; because each value equals its key, the result
        // is the same as a key test. Any name other than the three built-in handler class names
        // yields true. A null alias makes Hashtable throw NullPointerException.
        return !_htCBH.contains(alias);
    }

    /**
     * Get server type.
     * 
     * @return String - return server type.
     */

    public String getServerType() {
        return _serverType;
    }

    /**
     * Set server type.
     * 
     * @param String
     *            - serverType
     */

    public void setServerType(String serverType) throws WSSException {
        // Only the two accepted types get through. For example, "WAS 5.X" stores the type and
        // selects the 200306 constants. Any other string, including "ETTK" or null, throws with
        // message 8630 and leaves both the type and the constants unchanged.
        if (SERVERTYPE_WAS5X.equals(serverType) || SERVERTYPE_WAS60.equals(serverType)) {

            _serverType = serverType;

            if (SERVERTYPE_WAS60.equals(_serverType)) {
                _constants = WSSConstants_200401.getInstance();
            } else if (SERVERTYPE_WAS5X.equals(_serverType)) {
                _constants = WSSConstants_200306.getInstance();
            } else if (SERVERTYPE_ETTK.equals(_serverType)) {
                _constants = WSSConstants_200207.getInstance();
            }
        } else {
            throw new WSSException(Messages.getString("8630", serverType));
        }
    }

    /**
     * Get constants.
     * 
     * @return WSSConstants - return constants.
     */

    public WSSConstants getConstants() {
        return _constants;
    }

    /**
     * Get the WSSGeneratorComponent by WSSGeneratorComponent alias.
     * 
     * @param String
     *            - alias
     * @return WSSGeneratorComponent - WSSGeneratorComponent instance.
     * @exception WSSException
     */

    public WSSGeneratorComponent getGenerator(String alias) throws WSSException {
        // Searches only the shared built-in table; custom generators are reached through
        // getCustomGenerator. A missing alias throws with message 8632, and a null alias throws
        // NullPointerException from Hashtable.
        WSSGeneratorComponent generator = (WSSGeneratorComponent) _htG.get(alias);

        if (generator == null) {
            throw new WSSException(Messages.getString("8632", alias));
        }
        return generator;
    }

    /**
     * Get a custom generator by class name, creating and caching it on first use.
     * 
     * @param String
     *            - class name
     * @return WSSComponent - WSSComponent instance.
     * @exception WSSException
     */

    public WSSComponent getCustomGenerator(String alias) throws WSSException {
        // The alias here is a class name. The first call instantiates it through createInstance
        // and caches it in this factory, so later calls with the same name return the same
        // instance.
        WSSComponent generator = (WSSComponent) _htCG.get(alias);
        Object obj = null;

        if (generator == null) {
            obj = createInstance(alias);

            if (obj instanceof WSSComponent) {
                generator = (WSSComponent) obj;
                // Caching only after the type check means a rejected class is never stored, and
                // each later call loads and checks it again.
                _htCG.put(alias, obj);
            } else {
                Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                              WSSComponent.class.getName() };
                // Message 8047 carries the actual class name and the expected interface name, in
                // that order.
                throw new WSSException(Messages.getString("8047", args));
            }
        }
        return generator;
    }

    /**
     * Get the WSSConsumerComponent by WSSConsumerComponent alias.
     * 
     * @param String
     *            - alias
     * @return WSSConsumerComponent - WSSConsumerComponent instance.
     * @exception WSSException
     */

    public WSSConsumerComponent getConsumer(String alias) throws WSSException {
        // Searches only the shared built-in consumers. A missing alias throws with message 8633,
        // and a null alias throws NullPointerException.
        WSSConsumerComponent consumer = (WSSConsumerComponent) _htC.get(alias);

        if (consumer == null) {
            throw new WSSException(Messages.getString("8633", alias));
        }
        return consumer;
    }

    /**
     * Get a custom consumer by class name, creating and caching it on first use.
     * 
     * @param String
     *            - class name
     * @return WSSComponent - WSSComponent instance.
     * @exception WSSException
     */

    public WSSComponent getCustomConsumer(String alias) throws WSSException {
        // Works the same way as getCustomGenerator but uses _htCC. The same class name used here
        // and there produces two separate instances.
        WSSComponent consumer = (WSSComponent) _htCC.get(alias);
        Object obj = null;

        if (consumer == null) {
            obj = createInstance(alias);

            if (obj instanceof WSSComponent) {
                consumer = (WSSComponent) obj;
                _htCC.put(alias, obj);
            } else {
                Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                              WSSComponent.class.getName() };
                throw new WSSException(Messages.getString("8047", args));
            }
        }
        return consumer;
    }

    /**
     * Indicate if the digest is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowDigest(String alias) {
        // Returns true if either the custom map or the built-in map holds the alias. A null alias
        // throws NullPointerException from containsKey.
        boolean rtn = _htCDH.containsKey(alias);

        if (!rtn) {
            rtn = _htDH.containsKey(alias);
        }
        return rtn;
    }

    /**
     * Set local digest handler class name.
     * 
     * @param String
     *            - class name
     * @exception WSSException
     */

    public void setDigestHandler(String className) throws WSSException {
        // Registers the handler under the alias it reports through getAlias, not under the class
        // name. A handler reporting a built-in alias therefore shadows that built-in in
        // allowDigest and getDigestHandler for this factory only. A second handler with the same
        // alias replaces the first.
        Object obj = createInstance(className);

        if (obj instanceof DigestHandler) {
            _htCDH.put(((WSSBasicHandler) obj).getAlias(), obj);
        } else {
            Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                          DigestHandler.class.getName() };
            throw new WSSException(Messages.getString("8047", args));
        }
    }

    /**
     * Get digest handler by alias.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return DigestHandler
     */

    public DigestHandler getDigestHandler(String alias) throws WSSException {
        // Checks the same maps in the same order as allowDigest, so an alias it reports as allowed
        // always resolves here. If neither map has the alias, it throws with message 8635.
        DigestHandler handler = (DigestHandler) _htCDH.get(alias);

        if (handler == null) {
            handler = (DigestHandler) _htDH.get(alias);

            if (handler == null) {
                throw new WSSException(Messages.getString("8635", alias));
            }
        }
        return handler;
    }

    /**
     * Indicate if the signature is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowSignature(String alias) {
        // Custom signature handlers are checked first, then the two built-in ones.
        boolean rtn = _htCSH.containsKey(alias);

        if (!rtn) {
            rtn = _htSH.containsKey(alias);
        }
        return rtn;
    }

    /**
     * Set local signature handler class name.
     * 
     * @param String
     *            - class name
     * @exception WSSException
     */

    public void setSignatureHandler(String className) throws WSSException {
        // As with digests, the handler's own alias is the key. An object that is not a
        // SignatureHandler is rejected with message 8047 and nothing is stored.
        Object obj = createInstance(className);

        if (obj instanceof SignatureHandler) {
            _htCSH.put(((WSSBasicHandler) obj).getAlias(), obj);
        } else {
            Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                          SignatureHandler.class.getName() };
            throw new WSSException(Messages.getString("8047", args));
        }
    }

    /**
     * Get signature handler.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return SignatureHandler
     */

    public SignatureHandler getSignatureHandler(String alias) throws WSSException {
        // The custom handler wins over a built-in with the same alias. If neither map has the
        // alias, it throws with message 8636.
        SignatureHandler handler = (SignatureHandler) _htCSH.get(alias);

        if (handler == null) {
            handler = (SignatureHandler) _htSH.get(alias);

            if (handler == null) {
                throw new WSSException(Messages.getString("8636", alias));
            }
        }
        return handler;
    }

    /**
     * Indicate if the data encryption is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowDataEncryption(String alias) {
        // Custom data-encryption handlers are checked first, then the built-in ones.
        boolean rtn = _htCDEH.containsKey(alias);

        if (!rtn) {
            rtn = _htDEH.containsKey(alias);
        }
        return rtn;
    }

    /**
     * Set local data encryption handler class name.
     * 
     * @param String
     *            - class name
     * @exception WSSException
     */

    public void setDataEncryptionHandler(String className) throws WSSException {
        // The handler is stored under its reported alias, replacing any earlier custom handler
        // with that alias in this factory.
        Object obj = createInstance(className);

        if (obj instanceof EncryptionHandler) {
            _htCDEH.put(((WSSBasicHandler) obj).getAlias(), obj);
        } else {
            Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                          EncryptionHandler.class.getName() };
            throw new WSSException(Messages.getString("8047", args));
        }
    }

    /**
     * Get data encryption handler by alias.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return EncryptionHandler
     */

    public EncryptionHandler getDataEncryptionHandler(String alias) throws WSSException {
        // Resolves in the same order as allowDataEncryption. If neither map has the alias, it
        // throws with message 8637.
        EncryptionHandler handler = (EncryptionHandler) _htCDEH.get(alias);

        if (handler == null) {
            handler = (EncryptionHandler) _htDEH.get(alias);

            if (handler == null) {
                throw new WSSException(Messages.getString("8637", alias));
            }
        }
        return handler;
    }

    /**
     * Indicate if the key encryption is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowKeyEncryption(String alias) {
        // Custom key-encryption handlers are checked first, then the built-in ones.
        boolean rtn = _htCKEH.containsKey(alias);

        if (!rtn) {
            rtn = _htKEH.containsKey(alias);
        }
        return rtn;
    }

    /**
     * Set local key encryption handler class name.
     * 
     * @param String
     *            - class name
     * @exception WSSException
     */

    public void setKeyEncryptionHandler(String className) throws WSSException {
        // This requires the same EncryptionHandler interface as data encryption. Key and data
        // handlers stay apart only because each setter writes to its own map.
        Object obj = createInstance(className);

        if (obj instanceof EncryptionHandler) {
            _htCKEH.put(((WSSBasicHandler) obj).getAlias(), obj);
        } else {
            Object[] args = new Object[] { obj == null ? "null" : obj.getClass().getName(),
                                          EncryptionHandler.class.getName() };
            throw new WSSException(Messages.getString("8047", args));
        }
    }

    /**
     * Get key encryption handler.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return EncryptionHandler
     */

    public EncryptionHandler getKeyEncryptionHandler(String alias) throws WSSException {
        // The custom map wins over the built-ins. If neither map has the alias, it throws with
        // message 8638.
        EncryptionHandler handler = (EncryptionHandler) _htCKEH.get(alias);

        if (handler == null) {
            handler = (EncryptionHandler) _htKEH.get(alias);

            if (handler == null) {
                throw new WSSException(Messages.getString("8638", alias));
            }
        }
        return handler;
    }

    /**
     * Indicate if the c14n is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowCanonicalization(String alias) {
        // Only the single built-in handler can match, since there is no setter for
        // canonicalization handlers.
        return _htCH.containsKey(alias);
    }

    /**
     * Get canonicalization handler.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return TransformHandler
     */

    public TransformHandler getCanonicalizationHandler(String alias) throws WSSException {
        // A missing alias throws with message 8639; the returned handler is the shared instance
        // also listed among transforms.
        TransformHandler handler = (TransformHandler) _htCH.get(alias);

        if (handler == null) {
            throw new WSSException(Messages.getString("8639", alias));
        }
        return handler;
    }

    /**
     * Indicate if the transform is supported or not
     * 
     * @return boolean - true for supported, false otherwise
     */

    public boolean allowTransform(String alias) {
        // The transform table holds both the ExcC14nHandler alias and the STRDTHandler alias.
        return _htTH.containsKey(alias);
    }

    /**
     * Get transform handler.
     * 
     * @param String
     *            - alias
     * @exception WSSException
     * @return TransformHandler
     */

    public TransformHandler getTransformHandler(String alias) throws WSSException {
        // A missing alias throws with message 8640; no per-factory override exists for transforms.
        TransformHandler handler = (TransformHandler) _htTH.get(alias);

        if (handler == null) {
            throw new WSSException(Messages.getString("8640", alias));
        }
        return handler;
    }

    /**
     * Get the ElementSelector instance by the ElementSelector alias.
     * 
     * @param String
     *            - alias
     * @return ElementSelector - ElementSelector instance.
     * @exception WSSException
     */

    public ElementSelector getElementSelector(String alias) throws WSSException {
        // A missing alias throws with message 8641; all factories get the same selector instance.
        ElementSelector es = (ElementSelector) _htES.get(alias);

        if (es == null) {
            throw new WSSException(Messages.getString("8641", alias));
        }
        return es;
    }

    /**
     * Get the Authenticator instance by the Authenticator alias.
     * 
     * @param String
     *            - alias
     * @return Authenticator - Authenticator instance.
     * @exception WSSException
     */

    public Authenticator getAuthenticator(String alias) throws WSSException {
        // Built-in authenticators take precedence, and the AuthenticatorFactory singleton is asked
        // only when the alias is not built in. A null result from it throws with message 8642. The
        // debug messages are built only when Logger.isDebugLogged is true, and they record which
        // source supplied the instance.
        Authenticator authentor = (Authenticator) _htAuthent.get(alias);

        if (authentor != null) {
            if (Logger.isDebugLogged()) {
                StringBuffer sb = new StringBuffer();

                sb.append("Got a default authenticator: ");
                sb.append(alias);
                Logger.log(4, clsName, sb.toString());
            }
        } else {
            authentor = AuthenticatorFactory.getInstance().getAuthenticator(alias);

            if (authentor == null) {
                throw new WSSException(Messages.getString("8642", alias));
            } else {
                if (Logger.isDebugLogged()) {
                    StringBuffer sb = new StringBuffer();

                    sb.append("Got an authenticator from the OSGi framework as ");
                    sb.append(authentor.getClass().getName());
                    Logger.log(4, clsName, sb.toString());
                }
            }
        }
        return authentor;
    }

    /**
     * Get the deprecated Authenticator instance by the Authenticator alias.
     * 
     * @param String
     *            - alias
     * @return Authenticator - Authenticator instance.
     * @exception WSSException
     */

    public com.ibm.pvcws.wss.internal.Authenticator getDeprecatedAuthenticator(String alias) throws WSSException {
        // Skips the built-in table and asks AuthenticatorFactory directly for the older internal
        // Authenticator type. A null result throws with message 8642.
        com.ibm.pvcws.wss.internal.Authenticator authentor = AuthenticatorFactory.getInstance()
                .getDeprecatedAuthenticator(alias);

        if (authentor == null) {
            throw new WSSException(Messages.getString("8642", alias));
        } else {
            if (Logger.isDebugLogged()) {
                StringBuffer sb = new StringBuffer();

                sb.append("Got an authenticator from the OSGi framework as ");
                sb.append(authentor.getClass().getName());
                Logger.log(4, clsName, sb.toString());
            }
        }

        return authentor;
    }

    /**
     * Get the Authorizer instance by the Authorizer alias.
     * 
     * @param String
     *            - alias
     * @return Authorizer - Authorizer instance.
     * @exception WSSException
     */

    public Authorizer getAuthorizer(String alias) throws WSSException {
        // Built-in authorizers take precedence, and AuthorizerFactory is consulted only when the
        // alias is not built in. A null result from it throws with message 8643.
        Authorizer authorizer = (Authorizer) _htAuthori.get(alias);

        if (authorizer != null) {
            if (Logger.isDebugLogged()) {
                StringBuffer sb = new StringBuffer();

                sb.append("Got a default authorizer: ");
                sb.append(alias);
                Logger.log(4, clsName, sb.toString());
            }
        } else {
            authorizer = AuthorizerFactory.getInstance().getAuthorizer(alias);

            if (authorizer == null) {
                throw new WSSException(Messages.getString("8643", alias));
            } else {
                if (Logger.isDebugLogged()) {
                    StringBuffer sb = new StringBuffer();

                    sb.append("Got an authorizer from the OSGi framework as ");
                    sb.append(authorizer.getClass().getName());
                    Logger.log(4, clsName, sb.toString());
                }
            }
        }
        return authorizer;
    }

    /**
     * Get the deprecated authorizer by alias, looked up through the
     * deprecated authenticator registry.
     * 
     * @param String
     *            - alias
     * @return com.ibm.pvcws.wss.internal.Authenticator - deprecated instance.
     * @exception WSSException
     */

    public com.ibm.pvcws.wss.internal.Authenticator getDeprecatedAuthorizer(String alias) throws WSSException {
        // Makes the same AuthenticatorFactory call as getDeprecatedAuthenticator, so for a given
        // alias both return the same registry entry. Only the error message 8643 and the log
        // wording differ.
        com.ibm.pvcws.wss.internal.Authenticator authorizer = AuthenticatorFactory.getInstance()
                .getDeprecatedAuthenticator(alias);

        if (authorizer == null) {
            throw new WSSException(Messages.getString("8643", alias));
        } else {
            if (Logger.isDebugLogged()) {
                StringBuffer sb = new StringBuffer();

                sb.append("Got an authorizer from the OSGi framework as ");
                sb.append(authorizer.getClass().getName());
                Logger.log(4, clsName, sb.toString());
            }
        }

        return authorizer;
    }

    /**
     * Get the CallbackHandler by the alias.
     * 
     * @param String
     *            - alias
     * @return CallbackHandler - CallbackHandler instance, or null if none.
     * @exception WSSException
     */

    public CallbackHandler getCallbackHandler(String alias) throws WSSException {
        // Unlike the authenticator and authorizer lookups, this never throws for a missing
        // handler. It returns null when the CallbackHandlerFactory singleton is absent or has
        // nothing for the alias, so callers must check for null. The built-in names in _htCBH are
        // not consulted here.
        CallbackHandlerFactory factory = CallbackHandlerFactory.getInstance();

        if (factory == null) {
            return null;
        }

        CallbackHandler cbh = factory.getCallbackHandler(alias);

        // Both branches log only at debug level; a null result is recorded so that a missing
        // registration can be traced without an exception.
        if (Logger.isDebugLogged()) {
            if (cbh == null) {
                StringBuffer sb = new StringBuffer();

                sb.append("There is no registered authenticator associated with the alias: ");
                sb.append(alias);
                Logger.log(4, clsName, sb.toString());
            } else {
                StringBuffer sb = new StringBuffer();

                sb.append("Got an callback handler from the OSGi framework as ");
                sb.append(cbh.getClass().getName());
                Logger.log(4, clsName, sb.toString());
            }
        }

        return cbh;
    }

}
