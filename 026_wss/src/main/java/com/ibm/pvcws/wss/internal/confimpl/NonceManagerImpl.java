package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.util.ByteArray;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.SecureRandom;

/**
 * Generate and manage nonces for the security references to identify the
 * security claims.
 * 
 */
public class NonceManagerImpl implements NonceManager {

    private static final String clsName = NonceManagerImpl.class.getName();

    /**
     * A null value means this manager was built without replay detection, and validate() always
     * rejects.
     */
    private final NonceCache _cache;

    private final int _nonceLength;

    /**
     * Constructor - The nonce manager is constructed without a nonce cache.
     * 
     * @param nonceLength
     *                The length in bytes for nonce generation; 64 if not
     *                positive.
     */
    protected NonceManagerImpl(int nonceLength) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> NonceManagerImpl(");
            methodName.append("int nonceLength[").append(nonceLength).append("])");
            Logger.log(4, clsName, methodName.toString());
        }

        _cache = null;

        if (nonceLength > 0) {
            _nonceLength = nonceLength;
        } else {
            _nonceLength = 64;
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< NonceManagerImpl(boolean, int)");
        }
    }

    /**
     * Constructor with nonce cache parameters.
     * 
     * @param nonceCacheSize
     *                The initial size of the cache.
     * @param nonceCacheTimeOut
     *                The frequency of the cache cleanup in seconds.
     * @param nonceLength
     *                The length in bytes for nonce generation.
     */
    protected NonceManagerImpl(int nonceCacheSize, int nonceCacheTimeOut, int nonceLength) {
        if (Logger.isDebugLogged()) {
            StringBuffer methodName = new StringBuffer("> NonceManagerImpl(");
            methodName.append("int cacheSize[").append(nonceCacheSize).append("],");
            methodName.append("int cacheTimeout[").append(nonceCacheTimeOut).append("],");
            methodName.append("int nonceLength[").append(nonceLength).append("])");
            Logger.log(4, clsName, methodName.toString());
        }

        // Passing true means the oldest generation of nonces is discarded at each timeout instead
        // of kept.
        _cache = new NonceCache(nonceCacheSize, nonceCacheTimeOut, true);

        if (nonceLength > 0) {
            _nonceLength = nonceLength;
        } else {
            _nonceLength = 64;
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< NonceManagerImpl(boolean, int, int, int)");
        }
    }

    // RANDOM NONCE GENERATOR
    static final private SecureRandom RANDOMGENERATOR = new SecureRandom();

    /**
     * Validates nonces sent by clients and this makes sure the nonces do not
     * repeat.
     */
    public boolean validate(WSSConstants consts, byte[] nonce) throws WSSException {
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "> validate(byte[] nonce)");
        }
        boolean result = true;
        if (nonce == null || nonce.length == 0) {
            throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, Messages
                .getString("8450"));
        } else {
            if (_cache != null) {
                if (Logger.isDebugLogged()) {
                    Logger.log(4, clsName, "validating a nonce: " + WSSUtils.encode_base64(nonce));
                }
                // Wraps the nonce so that the cache compares by content. Raw byte arrays would
                // compare by identity.
                ByteArray key = new ByteArray(nonce);
                // This inverts the cache result, because contains() reports true for a replay.
                result = !_cache.contains(key);
            } else {
                // This is the case where the run time is not caching nonces
                // and so the service provider should reject this message.
                throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, Messages
                    .getString("451"));
            }
            if (Logger.isDebugLogged()) {
                StringBuffer resultBuf = new StringBuffer("< validate(byte[]) returns boolean[");
                resultBuf.append(result).append("])");
                Logger.log(4, clsName, resultBuf.toString());
            }
        }
        return result;
    }

    /**
     * Generates nonces while processing wsse responses and these nonces should
     * never repeat for a given client.
     */
    public byte[] generate() throws WSSException {

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "> generate()");
        }

        byte[] nonce = new byte[_nonceLength];
        RANDOMGENERATOR.nextBytes(nonce);

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "generated nonce: " + WSSUtils.encode_base64(nonce));
        }
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< generate() returns byte[]");
        }
        return nonce;
    }

    public String toString() {
        return clsName;
    }
}
