/*
 * Checked exception for digest failures, carrying only a message.
 */
package com.ibm.crypto.microedition;

public class DigestException extends GeneralSecurityException
{

    public DigestException(String msg)
    {
        super(msg);
    }
}
