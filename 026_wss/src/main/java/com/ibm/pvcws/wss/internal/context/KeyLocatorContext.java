package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.internal.config.Configuration;

import java.security.cert.X509Certificate;

import javax.xml.namespace.QName;

/**
 * This class is the container for the information about the key 
 * locator.  Security tokens expect a KeyLocatorContext, which 
 * they use to query for and communicate OUT information about 
 * key locator resolution.
 */
public class KeyLocatorContext extends KeyInfoContext
{
    /**
     * Expected to be one of the KEYINFOTYPE_ constants, but it is stored without a check.
     */
    private final int _kitype;
    private final String _tokenRef;
    private final String _keyName;

    private final QName _etype;
    private final QName _vtype;

    /**
     * This is the token configuration. The superclass configuration is deliberately passed as
     * null, so it must not be confused with that.
     */
    private final Configuration _config;
    
    /**
     * These two fields are out values; they stay null until a locator fills them in through the
     * setters.
     */
    private X509Certificate _cert;
    private String _vinmes;
    
    /**
     * Constructor.   
     * 
     * @param context Context object
     * @param ktype Key info type.
     * @param mode Mode type
     * @param tokenRef token reference
     * @param keyName key name
     * @param etype encoding type
     * @param vtype value type
     * @param config configuration information
     */
    public KeyLocatorContext(Context context, int ktype, byte mode, String tokenRef, String keyName, QName etype, QName vtype, Configuration config)
    {
        // Passes null as the configuration; getTokenConfiguration returns the one given here
        // instead.
        super(context, null, mode);
        
        _kitype = ktype;
        _tokenRef = tokenRef;
        _keyName = keyName;
        _etype = etype;
        _vtype = vtype;
        _config = config;
    }

    /**
     * Gets the key info type. 
     * 
     * @return The key info type.
     */
    public int getKeyInfoType()
    {
        return _kitype;
    }
    
    /**
     * Gets the key name. 
     * 
     * @return The key name
     */
    public String getKeyName()
    {
        return _keyName;
    }
    
    /**
     * Gets the encoding type for the key. 
     * 
     * @return the encoding type
     */
    public QName getEncodingType()
    {
        return _etype;
    }
    
    /**
     * Gets the value type for the key. 
     * 
     * @return the value type
     */
    public QName getValueType()
    {
        return _vtype;
    }
    
    /**
     * Gets the configuration for the token. 
     * 
     * @return the configuration for the token. 
     */
    public Configuration getTokenConfiguration()
    {
        return _config;
    }

    /**
     * Gets the X509Certificate.
     * 
     * @return Returns the X509Certificate certificate.
     */
    public X509Certificate getCertificate()
    {
        // Returns null until setCertificate has been called.
        return _cert;
    }
    
    /**
     * Sets the X509Certificate.
     * 
     * @param cert X509Certificate certificate.
     */
    public void setCertificate(X509Certificate cert)
    {
        _cert = cert;
    }

    /**
     * Gets the token String reference.
     * 
     * @return Returns the token reference.
     */
    public String getTokenReference()
    {
        return _tokenRef;
    }
    
    /**
     * Gets the value in the message.
     * 
     * @return Returns the value in the message.
     */
    public String getValueInMessage()
    {
    	// Returns null until setValueInMessage has been called.
    	return _vinmes;
    }
    
    
    /**
     * Sets the value in the message.
     * 
     * @param vinmes the value in the message.
     */
    public void setValueInMessage(String vinmes)
    {
    	_vinmes = vinmes;
    }
    
}
