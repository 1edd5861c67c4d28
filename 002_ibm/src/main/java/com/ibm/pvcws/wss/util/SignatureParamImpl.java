/*
 * Holds the settings the signature generator reads: a signature handler, a signing key or security
 * token, and an ordered list of PartParamImpl references. Each add method records one part with a
 * type code: 0 for a qualified name and count, 1 for an identifier, 3 for the timestamp.
 * SignatureGenImpl.procPart then resolves these parts against the envelope. isValid reports
 * whether a handler, some key source and at least one reference are present.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.dsig.DigestHandler;
import com.ibm.pvcws.wss.dsig.SignatureHandler;
import com.ibm.pvcws.wss.param.BSTParameter;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.STParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

public class SignatureParamImpl implements SignatureParameter {

    /*
     *****************************************************************************
     * Constnas
     *****************************************************************************
     */
    private static final byte BLOCK_SIZE = 4;

    /*
     *****************************************************************************
     * Data Access
     *****************************************************************************
     */
    private final WSSConstants _constants;
    private SignatureHandler _handler;
    private WSSKey _signingKey;
    private BSTParameter _secToken;
    /**
     * Parts in the order they were added, which is the order their References appear in
     * SignedInfo.
     */
    private Vector _references;
    /**
     * Set only through setSigValue and not read anywhere else in this class.
     */
    private byte[] _sigvalue;
    /*
     *****************************************************************************
     * SignatureParameter
     *****************************************************************************
     */
    /**
     * Constructor
     * @param constants
     */
    protected SignatureParamImpl(WSSConstants constants) {
        _constants = constants;
        _references = new Vector(BLOCK_SIZE);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getBaseQName()
     */
    public QName getBaseQName() {
        return WSSConstants.QNAME_SIGNATURE;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#isValid()
     */
    public boolean isValid() {
        if (_handler == null ) return false;
        // Either a signing key or a security token is enough; only both null fails.
        if (_signingKey == null && _secToken == null ) return false;
        if (_references.isEmpty() ) return false;
        return true;
    }

    /**
     * Resets the handler, key, token and references, so the object fails isValid until it is
     * filled again; the vector is emptied in place rather than replaced.
     */
    public void clear() {
        _handler = null;
        _signingKey = null;
        _secToken = null;
        _references.removeAllElements();
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getHandler()
     */
    public SignatureHandler getHandler() {
        return _handler;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getAlgorithm()
     */
    public String getAlgorithm() {
        // Delegates to the handler, so setHandler must be called first.
        return _handler.getAlgorithm();
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getReferences()
     */
    public Enumeration getReferences() {
        // The enumeration yields the parts in the order they were added.
        return _references.elements();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getSigningKey()
     */
    public WSSKey getSigningKey() {
        return _signingKey;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getSecToken()
     */
    public BSTParameter getSecToken() {
        return _secToken;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#getSigValue()
     */
    public byte[] getSigValue() {
        return _sigvalue;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#setHandler(com.ibm.pvcws.wss.dsig.SignatureHandler)
     */
    public void setHandler(SignatureHandler handler) {
        _handler = handler;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#setSigningKey(com.ibm.pvcws.wss.WSSKey)
     */
    public void setSigningKey(WSSKey signingKey) {
        _signingKey = signingKey;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#setSecToken(com.ibm.pvcws.wss.param.BSTParameter)
     */
    public void setSecToken(BSTParameter secToken) {
        _secToken = secToken;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#setSigValue(byte[])
     */
    public void setSigValue(byte[] sigvalue) {
        _sigvalue = sigvalue;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#removePart(com.ibm.pvcws.wss.param.PartParameter)
     */
    public void removePart(PartParameter part) {
        // Removes the first part equal to the given one; a part not in the list is ignored.
        _references.removeElement(part);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#addQName(com.ibm.pvcws.wss.dsig.DigestHandler, javax.xml.namespace.QName, int)
     */
    public void addQName(DigestHandler handler, QName qname, int number) throws WSSException {
        // The envelope and header elements themselves are refused, since either one encloses the
        // security header where the Signature is built.
        if (qname.equals(Message.envelopeName) || qname.equals(Message.headerName) )
            throw new WSSException("FaultCode:200, not sign SOAP envelope and header.");
        // A type 0 part carries a qualified name and count, resolved by getElementByQN, and no
        // URI.
        PartParamImpl part = new PartParamImpl(handler, (byte) 0, qname, number, null);
        _references.addElement(part);
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#addID(com.ibm.pvcws.wss.dsig.DigestHandler, javax.xml.namespace.QName, java.lang.String)
     */
    public PartParameter addID(DigestHandler handler, QName key, String URI) {
        // A type 1 part passes its qualified name and URI to getElementById, with the count unused
        // at 0; unlike the other add methods, it returns the part, which can later go to
        // removePart.
        PartParamImpl part = new PartParamImpl(handler, (byte) 1, key, 0, URI);
        _references.addElement(part);
        return part;
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#addTimestamp(com.ibm.pvcws.wss.dsig.DigestHandler)
     */
    public void addTimestamp(DigestHandler handler) {
        // A type 3 part carries no name, count or URI; the generator finds the timestamp header
        // itself.
        PartParamImpl part = new PartParamImpl(handler, (byte) 3, null, 0, null);
        _references.addElement(part);
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#addSecToken(com.ibm.pvcws.wss.dsig.DigestHandler, com.ibm.pvcws.wss.param.STParameter)
     */
    public void addSecToken(DigestHandler handler, STParameter param) {
        // A security token becomes a type 1 part keyed by the wsu identifier attribute and the
        // token's id.
        PartParamImpl part = new PartParamImpl(handler, (byte) 1, _constants.ATTR_WSUID, 0, param.getId());
        _references.addElement(part);
    }

    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.SignatureParameter#addBody(com.ibm.pvcws.wss.dsig.DigestHandler)
     */
    public void addBody(DigestHandler handler) {
        // The body is a type 0 part limited to the first Body element by a count of 1.
        PartParamImpl part = new PartParamImpl(handler, (byte) 0, Message.bodyName, 1, null);
        _references.addElement(part);
    }

}
