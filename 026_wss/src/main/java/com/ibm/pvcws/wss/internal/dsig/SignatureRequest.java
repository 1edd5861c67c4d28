package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.wss.internal.Request;

/**
 * A sign request represents one part in signature generation process.
 */

public class SignatureRequest implements Request //{{{
{
    /*************************************************************************
     * Constructor.
     * @param  elem The element being signed.
     * @param  timestamp An indication if a timestamp is to be added.
     ************************************************************************/
    public SignatureRequest(Elem elem, boolean timestamp)
    {
        // The values are stored as given, with no check, so a null element is kept as null.
        _elem = elem;
        _timestamp = timestamp;
    }


    /*************************************************************************
     * Retrieve the element being signed.
     * @return The Element representing the object to be signed.
     ************************************************************************/
    public Elem getElement()
    {
        return _elem;
    }


    /*************************************************************************
     * Retrieve an indication if a timestamp is to be added.
     * @return A boolean indicating if a timestamp is to be added.
     ************************************************************************/
    public boolean isTimestamp()
    {
        return _timestamp;
    }


    ///////////////
    // Instance variable

    // The element being signed
    private Elem _elem;

    // An indication if a timestamp is to be added
    private boolean _timestamp;

} // }}}
