package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.config.Configuration;

/**
 * This class represents the context information necessary for security token
 * creation.
 * 
 * TokenContext is the container for state to be shared between the 
 * security token and the key locator.
 */
public class TokenContext extends Context
{
    /**
     * Both the locator and its context are held as given, so state a locator sets on the
     * KeyLocatorContext is visible through this token context.
     */
    private final KeyLocator _kloc;
    private final KeyLocatorContext _klctx;
    private final String _tokenId;
    /**
     * Expected to be one of the KeyInfoContext KEYINFOTYPE_ values; it is not validated here.
     */
    private final int _kitype; //Key reference type
    private final String _knref; //Key name reference

    /**
     * The assignment to null in the constructor only spells out the default value. The element is
     * set later by whoever builds the KeyInfo.
     */
    private Elem _kielem;

    /**
     * These two are mutable and start null; unlike the KeyLocatorContext values, they are set
     * separately.
     */
    private String _tref;  // This is the token reference
    private String _vinmes;

    /**
     * Constructor.
     * @param keyLocator key locator
     * @param klocCxt keyLocator context
     * @param tokenId token ID
     * @param kitype key reference type
     * @param knref key name reference
     * @param config configuration information
     * @param context current security header context
     */
    public TokenContext(Context context, Configuration config, KeyLocator keyLocator, KeyLocatorContext klocCxt, String tokenId, int kitype, String knref)
    {
        super(context, config);
        
        _kloc    = keyLocator;
        _klctx   = klocCxt;
        _tokenId = tokenId;
        _kitype  = kitype;
        _knref   = knref;
        
        // Only makes the default explicit; it stays null until setKeyInfoElement is called.
        _kielem = null;
    }
    
    /**
     * Gets the KeyLocater. 
     * 
     * @return The KeyLocater
     */
    public KeyLocator getKeyLocator()
    {
        return _kloc;
    }
    
    /**
     * Gets the KeyLocaterContext. 
     * 
     * @return The KeyLocaterContext
     */
    public KeyLocatorContext getKeyLocatorContext()
    {
        return _klctx;
    }

    /**
     * Gets the tokenId. 
     * 
     * @return The tokenId
     */
    public String getTokenId()
    {
        return _tokenId;
    }

    /**
     * Gets the KeyInfo Type. 
     * 
     * @return The KeyInfo Type
     */
    public int getKeyInfoType()
    {
        return _kitype;
    }
    
    /**
     * Gets the Key Name Reference. 
     * 
     * @return The KeyName Reference
     */
    public String getKeyNameRef()
    {
        return _knref;
    }
    
    /**
     * Gets the key info element. 
     * 
     * @return the key info element.
     */
    public Elem getKeyInfoElement()
    {
        // Returns null until setKeyInfoElement has been called.
        return _kielem;
    }
    
    /**
     * Puts the key info element into the token context.
     * 
     * @param kielem KeyInfoElement
     */
    public void setKeyInfoElement(Elem kielem)
    {
    	_kielem = kielem;
    }
    
    /**
     * Gets the token reference.
     * 
     * @return The token reference
     */
    public String getTokenReference()
    {
    	// Returns null until setTokenReference has been called.
    	return _tref;
    }
    
    /**
     * Sets the token reference.
     * 
     * @param tref The token reference
     */
    public void setTokenReference(String tref)
    {
    	_tref = tref;
    }
    
    /**
     * Gets the value in the message.
     * 
     * @return Returns the value in the message.
     */
    public String getValueInMessage()
    {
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
