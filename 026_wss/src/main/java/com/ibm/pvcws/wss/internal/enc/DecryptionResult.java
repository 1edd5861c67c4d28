/*
 * Holds what one decryption under a single EncryptionConsumerConfig produced, namely the token,
 * the decrypted parts and the key-encryption details, as a Result placed in the object pool for
 * later consumer components. The fields are protected and have no setters here, so code in the
 * same package fills them in. DecryptedPartChecker reads _config, _token, _parts, _identities and
 * _kresults. The static initializers cache Class objects in resultClass and partClass.
 */
package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.config.EncryptionConsumerConfig;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * This Class manages detail information of decryption.
 * 
 */
public class DecryptionResult implements Result {

    private static final String clsName = DecryptionResult.class.getName();

    // ========================================================
    // Public Methods
    // ========================================================

    /**
     * Constructor
     * 
     */
    public DecryptionResult(EncryptionConsumerConfig config) {
        // The lock starts false and both tables start empty, so lookups by checkBinding return
        // null until entries are added. _token and _parts stay null until assigned.
        _config = config;
        _locked = false;
        _identities = new Hashtable();
        _kresults = new Hashtable();
    }

    /**
     * {@inheritDoc}
     */
    public Token getToken() {
        return _token;
    }

    /**
     * {@inheritDoc}
     */
    public void setLocked(boolean lock) {
        _locked = lock;
    }

    /**
     * {@inheritDoc}
     */
    public boolean getLocked() {
        return _locked;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        // Each decrypted part is followed by a comma, including the last one. The byte arrays
        // print through Object.toString, so they show the array's identity rather than its bytes.
        StringBuffer sb = new StringBuffer(clsName).append(" [");

        sb.append("token=<").append(_token).append(">, ");

        sb.append("decryptedParts=<");
        if (_parts == null || _parts.length == 0) {
            sb.append("null");
        } else {
            int pn = _parts.length;
            for (int i = 0; i < pn; i++) {
                DecryptedPart part = _parts[i];
                sb.append(part).append(", ");
            }
        }
        sb.append(">, ");

        sb.append("keyEncryptionMethod=<").append(_algoKEM).append(">, ");
        sb.append("keyEncryptionParam=<"
                + (_paramKEM == null ? null : _paramKEM.qName) + ">, ");
        sb.append("cipherValue=<").append(_cipV).append(">, ");
        sb.append("encKey=<").append(_encKey).append(">]");

        return sb.toString();
    }

    // ========================================================
    // Package Fields
    // ========================================================

    protected EncryptionConsumerConfig _config;

    protected Token _token;

    /**
     * DecryptedPartChecker reads this array's length directly, so it must be set before that check
     * runs.
     */
    protected DecryptedPart[] _parts;

    protected boolean _locked;

    /**
     * Maps an EncryptionConsumerConfig to its KeyInfoResult; checkBinding looks up bound configs
     * here.
     */
    protected final Hashtable _identities;

    /**
     * Maps a KeyInfoResult from _identities to the Token resolved from it.
     */
    protected final Hashtable _kresults;

    protected String _algoDEM;

    protected String _algoKEM;

    protected Elem _paramKEM;

    protected byte[] _cipV;

    protected WSSKey _encKey;

    // ========================================================
    // Static Inner Classes
    // ========================================================

    static protected class DecryptedPart {
        private static final String clsName;

        static {
            // Reuses the Class cached in the outer partClass when set; otherwise it loads the
            // class by name and stores it there. A ClassNotFoundException becomes a
            // NoClassDefFoundError, so this class fails to initialize.
            Class cls = DecryptionResult.partClass;
            if (cls == null) {
                try {
                    cls = Class.forName("com.ibm.pvcws.wss.internal.enc.DecryptionResult$DecryptedPart");
                } catch (ClassNotFoundException cE) {
                    throw (new java.lang.NoClassDefFoundError(cE.getMessage()));
                }
                DecryptionResult.partClass = cls;
            }
            clsName = cls.getName();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(clsName).append(" [");

            sb.append("encContent=<").append(_type).append(">, ");
            sb.append("uri=<").append(_uri).append(">, ");
            sb.append("object=<").append(_object == null ? null : _object.qName).append(">, ");
            sb.append("dataEncryptionMethod=<").append(_algoDEM).append(">, ");
            sb.append("dataEncryptionParam=<"
                    + (_paramDEM == null ? null : _paramDEM.qName) + ">, ");
            sb.append("cipherValue=<").append(_cipV).append(">, ");
            sb.append("encKey=<").append(_encKey).append(">]");

            return sb.toString();
        }

        // ========================================================
        // Package Fields
        // ========================================================

        protected boolean _type;

        protected String _uri;

        /**
         * DecryptedPartChecker compares this element with a required part's element when
         * hasSameUri does not match.
         */
        protected Elem _object;

        protected Elem _edata;

        protected String _algoDEM;

        protected Elem _paramDEM;

        protected byte[] _cipV;

        protected WSSKey _encKey;
    }

    // ========================================================
    // Static Fields
    // ========================================================

    static Class resultClass;

    static {
        // resultClass has no initializer, so it is still null here and the class is always loaded
        // by name at this point.
        Class cls = resultClass;
        if (cls == null) {
            try {
                cls = Class.forName("com.ibm.pvcws.wss.internal.enc.DecryptionResult");
            } catch (ClassNotFoundException cE) {
                throw (new java.lang.NoClassDefFoundError(cE.getMessage()));
            }
            resultClass = cls;
        }
    }

    static Class partClass;
}
