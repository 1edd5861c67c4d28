package com.ibm.pvcws.wss.internal.context;

import com.ibm.pvcws.wss.internal.config.Configuration;

/**
 * This class represents the context for KeyInfo element decisions.
 */
public class KeyInfoContext extends Context
{
    /**
     * These mode values match the MODE_ constants in ElementSelectorContext, so the same byte
     * means the same operation in both classes.
     */
    public static final byte MODE_SIGNATURE     = 2;
    public static final byte MODE_VERIFICATION  = 3;
    public static final byte MODE_ENCRYPTION    = 0;
    public static final byte MODE_DECRYPTION    = 1;

    /**
     * Marks that no key info type is set. The other values 0 to 3 line up, in order, with the
     * KEYINFOTYPESTR_ names below.
     */
    public static final int KEYINFOTYPE_NONE    = -1;
    public static final int KEYINFOTYPE_KEYID   = 0;
    public static final int KEYINFOTYPE_KEYNAME = 1;
    public static final int KEYINFOTYPE_STRREF  = 2;
    public static final int KEYINFOTYPE_EMB     = 3;

    public static final String KEYINFOTYPESTR_KEYID   = "KEYID";
    public static final String KEYINFOTYPESTR_KEYNAME = "KEYNAME";
    public static final String KEYINFOTYPESTR_STRREF  = "STRREF";
    public static final String KEYINFOTYPESTR_EMB     = "EMB";

    /**
     * The constructor accepts any byte, so a value outside the MODE_ constants is stored as is.
     */
    private final byte _mode;

    /**
     * Constructor.
     * 
     * @param context current encryption or decryption context
     * @param config current configuration information
     * @param mode current context mode   
     */
    public KeyInfoContext(Context context, Configuration config, byte mode)
    {
        super(context, config);    
        _mode = mode;
    }   

    /**
     * Get the key info context mode.
     * 
     * @return Returns the mode of the key info context.
     */
    public byte getMode()
    {
        return _mode;
    }
}
