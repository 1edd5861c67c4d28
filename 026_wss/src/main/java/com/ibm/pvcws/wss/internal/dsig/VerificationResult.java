package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.config.SignatureConsumerConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * This object represents the result of a signature verification.
 */

public class VerificationResult implements Result //{{{
{
    ////////////////
    // Class name constant
    private final static String clsName = VerificationResult.class.getName();

    /*************************************************************************
     * Create a VerificationResult instance. The initial "locked" property is
     * false and the token is null.
     * @param config A SignatureConsumerConfig instance.
     ************************************************************************/
    protected VerificationResult(SignatureConsumerConfig config)
    {
        // The two tables are created here and are final, so they are never null. The token and the
        // parts stay null until they are set from outside.
        _config = config;
        _identities = new Hashtable();
        _kresults = new Hashtable();
    }


    /*************************************************************************
     * Retrieve the token used for verification.
     * @return A Token instance.
     ************************************************************************/
    public Token getToken()
    {
        return _token;
    }


    /*************************************************************************
     * Set the "locked" property.
     * @param locked A boolean value.
     ************************************************************************/
    public void setLocked(boolean locked)
    {
        // This is a plain flag, and nothing in this class reads it apart from the getter.
        _locked = locked;
    }


    /*************************************************************************
     * Retrieve the "locked" property.
     * @return A boolean value.
     ************************************************************************/
    public boolean getLocked()
    {
        return _locked;
    }





    ///////////////////////////////////////////////////////
    // Override Object methods

    /*************************************************************************
     * Retrieve the string representation of this object.
     ************************************************************************/
    public String toString()
    {
        StringBuffer strbuf = new StringBuffer(clsName).append(" [");

        // Token
        strbuf.append("token=<").append(_token).append(">, ");

        // Verified parts
        strbuf.append("verifiedParts=<");
        // A null array and an empty array both print as "null".
        if (_parts == null || _parts.length == 0) {
            strbuf.append("null");
        } else {
            for ( int i=0, k=_parts.length; i<k; i++ ) {
                strbuf.append( _parts[i] ).append( ", " );
            }
        }
        strbuf.append(">, ");

        // Canonicalization method
        strbuf.append("canonicalizationMethod=<").append( _algoCM ).append(">, ");

        // Canonicalization paramter
        QName qName = _paramCM == null ?
           null : _paramCM.qName;
        strbuf.append("canonicalizationParam=<").append( qName ).append(">, ");

        // SignatureMethod
        strbuf.append("signatureMethod=<").append( _algoSM ).append(">, ");

        // Signature paramter
        qName = _paramSM == null ?
           null : _paramSM.qName;
        strbuf.append("signatureParam=<").append( qName ).append(">, ");

        // Signature value
        String sigvalue = null;
        // An encoding failure leaves the signature value printed as null, so toString does not
        // throw a WSSException.
        try {
            sigvalue = WSSUtils.encode_base64(_sigV);
        } catch (WSSException e) {
            if (Logger.isDebugLogged()) {
                Logger.log(4, clsName, e.getMessage());
                e.printStackTrace();
            }
        }
        strbuf.append("signatureValue=<").append( sigvalue ).append(">, ");

        // Signing key
        strbuf.append("signingKey=<").append( _sigKey ).append(">]");

        // Return the string representation
        return strbuf.toString();

    } // }}}







    /**
     * This object represents a section of a verified signature (a.k.a.
     * reference).
     */
    protected static class VerifiedPart //{{{
    {
        ////////////////
        // Class name constant
        private final static String clsName = VerifiedPart.class.getName();


        ///////////////////////////////////////////////////////
        // Override Object method

        /*********************************************************************
         * Retrieve the string representation of this object.
         ********************************************************************/
        public String toString()
        {
            StringBuffer strbuf = new StringBuffer( clsName ).append(" [");

            // Referenced object
            QName qName = _object == null ?
               null : _object.qName;
            strbuf.append("object=<").append(qName).append(">, ");

            // Digest method
            strbuf.append("digestMethod=<").append(_algoDM).append(">, ");

            // Digest parameter
            qName = _paramDM == null ?
               null : _paramDM.qName;
            strbuf.append("digestParam=<").append(qName).append(">, ");

            // Transform method and parameter
            for ( int i=0, k=_algoT.length; i<k; i++ ) {
                strbuf.append("transform=<").append(_algoT[i]).append(": ");
                // With no parameter array, each transform prints param=null. Otherwise _paramT is
                // indexed together with _algoT, so it must be at least as long.
                qName = _paramT == null ?
                   null : _paramT[i].qName;
                strbuf.append("param=").append(qName).append(">, ");
            }

            // Whether needed to copy element on transformation
            strbuf.append("elementShouldBeCopied=<").append(_reqcopy).append(">, ");

            // Encoded digest
            String digvalue = null;
            try {
                digvalue = WSSUtils.encode_base64(_digV);
            } catch (WSSException e) {
                if (Logger.isDebugLogged()) {
                    Logger.log(4, clsName, e.getMessage());
                    e.printStackTrace();
                }
            }
            strbuf.append("digestValue=<").append(digvalue).append(">]");

            // Return string representation
            return strbuf.toString();

        } // }}}


        ///////////////////////////////////////////////////////
        // Instance variables

        // The signing reference configuration
        protected SigningReferenceConfig _srconfig;

        // The reference URI
        protected String _uri;

        // Protected modifier is used here
        protected Elem     _object;
        /**
         * _algoT and _paramT are parallel arrays, and entry i of one matches entry i of the other.
         */
        protected String[] _algoT; // transform algrorithms
        protected Elem[]   _paramT; // transform parameters
        protected boolean  _reqcopy; // whether needed to copy the target for modification
        protected String   _algoDM; // digest method
        protected Elem     _paramDM; // digest parameters
        protected byte[]   _digV; // digest value

    } // }}} // end of VerifiedPart


    // End of VerifiedPart


    ///////////////////////////////////////////////////////
    // Instance variables

    // Consumer configuration
    protected SignatureConsumerConfig _config;

    // The verification token
    protected Token _token;

    // The verified parts; protected modifier is used here
    protected VerifiedPart[] _parts;

    // The "locked" property
    protected boolean  _locked;

    protected final Hashtable _identities;

    protected final Hashtable _kresults;


    // The signature information; protected modifier is used here
    protected Elem     _object;
    /**
     * The CM fields describe the canonicalization method and the SM fields describe the signature
     * method, as their labels in toString show.
     */
    protected String   _algoCM;
    protected Elem     _paramCM;
    protected String   _algoSM;
    protected Elem     _paramSM;
    protected byte[]   _sigV;
    protected WSSKey   _sigKey;

} // }}}
