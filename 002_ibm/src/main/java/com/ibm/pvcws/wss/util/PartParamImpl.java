package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.dsig.DigestHandler;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.PartParameter;

import javax.xml.namespace.QName;

/**
 * The storage of parameters for the parts of the message.
 * 
 * This is used in the parameter passing from a receiver to a handler.
 */
public class PartParamImpl implements PartParameter {
    /**
     * At most one of _dhandler and _ehandler is non-null, and setHandler() keeps this.
     */
    private DigestHandler _dhandler;
    private EncryptionHandler _ehandler;
    private byte _type;
    private QName _qname;
    private int _number;
    private String _URI;
    private byte[] _bdata;
    private String _inclusiveNamespaces;
    private String _encryptionType;
    
    static String copyright(){
        return "\n\n(C) Copyright Example Vendor 2003, 2004.\n\n";
    }
    
    /**
     * Construct a parameter.
     * @param handler a reference to a handler
     * @param type type of the part
     * @param qname name of the part
     * @param number a sequential number
     * @param URI URI of the message element
     */
    protected PartParamImpl(
            WSSBasicHandler handler,
            byte type,
            QName qname,
            int number,
            String URI){
        
        // The constructor goes through setHandler(), so a handler of any other kind throws
        // ClassCastException here too.
        setHandler(handler);
        _type = type;
        _qname = qname;
        _number = number;
        _URI = URI;
        
        _bdata = null;
        _inclusiveNamespaces = null;
        _encryptionType = null;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getHandler()
     */
    public WSSBasicHandler getHandler(){
        // Returns the digest handler if one is set, otherwise the encryption handler, which may be
        // null.
        if(_dhandler != null)
            return _dhandler;
        else
            return _ehandler;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getAlgorithm()
     */
    public String getAlgorithm(){
        // With no handler set, _ehandler is null and this throws NullPointerException.
        if(_dhandler != null)
            return _dhandler.getAlgorithm();
        else
            return _ehandler.getAlgorithm();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getType()
     */
    public byte getType(){
        return _type;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getQname()
     */
    public QName getQname(){
        return _qname;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getNumber()
     */
    public int getNumber(){
        return _number;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getURI()
     */
    public String getURI(){
        return _URI;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getByteData()
     */
    public byte[] getByteData(){
        return _bdata;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getInclusiveNamespaces()
     */
    public String getInclusiveNamespaces(){
        return _inclusiveNamespaces;
    }
    
    /*  (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#getEncryptionType()
     */
    public String getEncryptionType(){
        return _encryptionType;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#setHandler(com.ibm.pvcws.wss.WSSBasicHandler)
     */
    public void setHandler(WSSBasicHandler handler){
        // A null handler clears both fields.
        if(handler == null){
            _dhandler = null;
            _ehandler = null;
        }
        else if(handler instanceof DigestHandler){
            _dhandler = (DigestHandler)handler;
            _ehandler = null;
        }
        else if(handler instanceof EncryptionHandler){
            _dhandler = null;
            _ehandler = (EncryptionHandler)handler;
        }
        else
            throw new ClassCastException
                    ("Class cast exception: " + handler.getClass().getName() 
                            + ".");
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#setByteData(byte[])
     */
    public void setByteData(byte[] bdata){
        _bdata = bdata;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#setInclusiveNamespaces(java.lang.String)
     */
    public void setInclusiveNamespaces(String inclusiveNamespaces){
        _inclusiveNamespaces = inclusiveNamespaces;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.pvcws.wss.param.PartParameter#setEncryptionType(java.lang.String)
     */
    public void setEncryptionType(String encryptionType){
        _encryptionType = encryptionType;
    }
    
    /**
     * Checks whether this parameter is ready to return to the caller.<br>
     * @return <code>true</code> if this parameter is ready
     */
    protected boolean isValid(){
        // Ready means a non-empty URI and non-null byte data, so an empty byte array passes.
        // Handler, type and name are not checked.
        if(_URI == null || _URI.length() == 0
                ||  _bdata == null)
            return false;
        return true;
    }
}
