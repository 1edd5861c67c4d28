package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

public class WSSKey {
    /**
     * Constants for the key type.
     */
    public static final int NONE             = 0;

    public static final int DSA_PRIVATE      = 1;
    public static final int DSA_PUBLIC       = 2;
    public static final int RSA_PRIVATE      = 3;
    public static final int RSA_PUBLIC       = 4;
    public static final int CUSTOM_PRIVATE   = 5;
    public static final int CUSTOM_PUBLIC    = 6;

    public static final int TRIPLE_DES       = 11;
    public static final int AES128           = 12;
    public static final int AES256           = 13;

    public static final int HMACSHA1         = 21;

    public static final int CUSTOM_SECRET    = 30;

    /**
     * Constants for the key algorithm.
     */
    public static final String ALGORITHM_DSA     = "DSA";
    public static final String ALGORITHM_RSA     = "RSA";
    public static final String ALGORITHM_3DES    = "TripleDES";
    public static final String ALGORITHM_AES     = "AES";
    public static final String ALGORITHM_HMAC    = "HMAC";

    /**
     * Constants for the key format.
     */
    public static final String FORMAT_X509   = "X.509";
    public static final String FORMAT_PKCS8  = "PKCS #8";

    /***
     * Initializers
     ***/
    private final int _type;
    private final Key _key;

    /**
     * The type is derived once from the key; an unsupported DSA, RSA or AES key throws here.
     */
    public WSSKey( Key key, WSSConstants consts ) throws WSSException {
        _type = WSSKey.getKeyType(key, consts);
        _key  = key;
    }

    /**
     * The type is taken as given and not checked against the key.
     */
    public WSSKey( Key key, int type ) throws WSSException {
        _key  = key;
        _type = type;
    }

    /***
     * Methods wrapping Key methods.
     ***/
    /**
     * Returns the key type in a human-readable string.
     */
    public static String toTypeString(int type) {
        switch (type) {
        case DSA_PRIVATE   : return Messages.getString("0800");
        case DSA_PUBLIC    : return Messages.getString("0801");
        case RSA_PRIVATE   : return Messages.getString("0802");
        case RSA_PUBLIC    : return Messages.getString("0803");
        case TRIPLE_DES    : return Messages.getString("0806");
        case CUSTOM_PRIVATE: return Messages.getString("0804");
        case CUSTOM_PUBLIC : return Messages.getString("0805");
        case AES128        : return Messages.getString("0807");
        case AES256        : return Messages.getString("0808");
        case HMACSHA1      : return Messages.getString("0809");
        case CUSTOM_SECRET : return Messages.getString("0810");
        default            : return Messages.getString("0811");
        }
    }

    /**
     * Returns the key type.
     */
    public int getType() {
        return _type;
    }

    /**
     * Returns the underlying cryptographic key.
     */
    public Key getKey() {
        return _key;
    }

    /***
     * Methods to get the key type.
     ***/
    public static int getKeyType( Key key, WSSConstants consts ) throws WSSException {
        /*
         * Get the key algorithm.
         */
        String alg = key.getAlgorithm();

        /**
         * Get the key type by comparing the algorithm.
         * If, however, the key is not of DSA nor RSA nor Triple DES nor AES nor HMAC, we see if
         * the key is private or public; if the key is neither, then the key type is 
         * CUSTOM_SECRET for any other token that is neither a private nor public key. 
         */
        if (ALGORITHM_DSA.equals(alg)) {
            if (key instanceof PrivateKey) return DSA_PRIVATE;
            if (key instanceof PublicKey)  return DSA_PUBLIC;
            else {
                String message = Messages.getString("8117", key.getClass().getName());
                throw new WSSException(
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
            }
        }
        if (ALGORITHM_RSA.equals(alg)) {
            if (key instanceof PrivateKey) return RSA_PRIVATE;
            if (key instanceof PublicKey)  return RSA_PUBLIC;
            else {
                String message = Messages.getString("8117", key.getClass().getName());
                throw new WSSException(
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
            }
        }
        // Any key with algorithm "HMAC" is reported as HMACSHA1, whatever its length.
        if (ALGORITHM_HMAC.equals(alg)) return HMACSHA1;
        if (ALGORITHM_3DES.equals(alg)) return TRIPLE_DES;
        if (ALGORITHM_AES.equals(alg)) {
            // The AES size comes from the encoded byte length: 16 bytes is AES-128, 32 bytes is
            // AES-256; any other length, such as 24, throws.
            int keyLen = key.getEncoded().length; 
            if (keyLen==16) return AES128;
            if (keyLen==32) return AES256;
            else {
                String message = Messages.getString("8118", new Integer(keyLen));
                throw new WSSException(
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
            }                            
                        
        }       
        if (key instanceof PrivateKey) return CUSTOM_PRIVATE;
        if (key instanceof PublicKey) return CUSTOM_PUBLIC;
        // Reached for any other algorithm, including a null one, whenever the key is neither
        // private nor public.
        return CUSTOM_SECRET;
    }
}
