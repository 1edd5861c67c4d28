package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.internal.NonceManager;

/**
 * Factory for NonceManager objects.
 */

public class NonceManagerFactory
{
    /**
     * Each role is created at most once. Later init calls are ignored, even if they pass different
     * parameters.
     */
    private static NonceManager _clientInstance;
    private static boolean _clientInitialized;
    private static NonceManager _providerInstance;
    /**
     * The provider can be initialized yet still hold null when caching is off, so this flag, not a
     * null check, marks initialization.
     */
    private static boolean _providerInitialized;

    private static final String clsName = NonceManagerFactory.class.getName();

    static {
        _clientInitialized = false;
        _providerInitialized = false;
    }

    private NonceManagerFactory() {
    };

    /**
     * Gets the NonceManager for client.
     * 
     * @return The NonceManager for client usage.
     */
    public static NonceManager getClientInstance() {
        NonceManager nonceMgr = null;

        // The getters are not synchronized and these fields are not volatile, so a thread may not
        // see a manager set by another thread without other synchronization.
        if (!_clientInitialized) {
            Logger.log(2, clsName, Messages
                .getString("8453"));
        } else {
            nonceMgr = _clientInstance;
        }

        return nonceMgr;
    }

    /**
     * Gets the NonceManager for service provider.
     * 
     * @return The NonceManager for service provider usage.
     */
    public static NonceManager getProviderInstance() {
        NonceManager nonceMgr = null;

        if (!_providerInitialized) {
            Logger.log(2, clsName, Messages
                .getString("8453"));
        } else {
            nonceMgr = _providerInstance;
        }

        return nonceMgr;
    }

    /**
     * Initializes the client nonce manager instance if it is not initialized.
     * 
     * @param nonceLength
     *                The length in bytes for nonce generation.
     */
    public static synchronized void initClientInstance(int nonceLength) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> init(");
            methodName.append("int nonceLength[").append(nonceLength).append("])");
            Logger.log(4, clsName, methodName.toString());
        }

        if (!_clientInitialized) {
            _clientInstance = new NonceManagerImpl(nonceLength);
            _clientInitialized = true;
        }

        if (Logger.isDebugLogged()) {
            StringBuffer resultBuf = new StringBuffer("< init(boolean, int)");
            Logger.log(4, clsName, resultBuf.toString());
        }
    }

    /**
     * Initializes the service provider nonce manager instance if it is not
     * initialized.
     * 
     * @param useNonceCache
     *                indicates whether to use nonceCache or not.
     * @param nonceCacheSize
     *                The initial size of the cache.
     * @param nonceCacheTimeOut
     *                The frequency of the cache cleanup in seconds.
     * @param nonceLength
     *                The length in bytes for nonce generation.
     */
    public static synchronized void initProviderInstance(boolean useNonceCache, int nonceCacheSize, int nonceCacheTimeOut, int nonceLength) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> init(");
            methodName.append("boolean useCache[").append(useNonceCache).append("],");
            methodName.append("int cacheSize[").append(nonceCacheSize).append("],");
            methodName.append("int cacheTimeout[").append(nonceCacheTimeOut).append("],");
            methodName.append("int nonceLength[").append(nonceLength).append("])");

            Logger.log(4, clsName, methodName.toString());
        }

        if (!_providerInitialized) {
            if (useNonceCache) {
                _providerInstance = new NonceManagerImpl(nonceCacheSize, nonceCacheTimeOut, nonceLength);
            } else {
                // With caching off the provider has no manager at all, so getProviderInstance
                // returns null even after initialization.
                _providerInstance = null;
            }

            _providerInitialized = true;
        }

        if (Logger.isDebugLogged()) {
            StringBuffer resultBuf = new StringBuffer("< init(boolean, int, int, int)");
            Logger.log(4, clsName, resultBuf.toString());
        }
    }

    public String toString() {
        return clsName;
    }
}
