/*
 * Checked keystore failure, a GeneralSecurityException subtype carrying only a message.
 */
package com.ibm.crypto.microedition;

public class KeyStoreException extends GeneralSecurityException
{

    public KeyStoreException (String msg)
    {
        super(msg);
    }
}
