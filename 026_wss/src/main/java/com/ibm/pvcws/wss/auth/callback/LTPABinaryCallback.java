package com.ibm.pvcws.wss.auth.callback;

import javax.security.auth.callback.Callback;

/**
 * Callback for passing LTPA token binary.
 * 
 */
public class LTPABinaryCallback implements Callback {
    /**
     * Kept as the String it was given; unlike X509BSCallback, this callback has no object form and
     * does no conversion.
     */
    private String _binary;

    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }
    
    /**
     * Sets the binary.
     * @param binary the binary
     */
    public void setBinary(String binary) {
        _binary = binary;
    }
    
    /**
     * Returns the binary.
     * @return the binary
     */
    public String getBinary() {
        return _binary;
    }
}
