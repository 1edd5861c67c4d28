/*
 * Base checked exception of this package, carrying only a message.
 */
package com.ibm.crypto.microedition;

public class GeneralSecurityException extends Exception {

    public GeneralSecurityException (String msg)
    {
        super (msg);
    }

}
