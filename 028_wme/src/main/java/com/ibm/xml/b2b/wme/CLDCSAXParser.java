/*
 * Adapts the inherited SAX parser to CLDC devices by opening a byte stream for the system
 * identifier through the Generic Connection Framework when the input source lacks one.
 */
package com.ibm.xml.b2b.wme;

import com.ibm.xml.b2b.j2me.J2MESAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

import org.xml.sax.InputSource;

public final class CLDCSAXParser extends J2MESAXParser
{

    public CLDCSAXParser(boolean validating, boolean namespaceAware, Hashtable params)
    {
        super(validating, namespaceAware, params);
    }

    protected void checkInputSource(InputSource inputsource)
        throws IOException
    {
        String systemId = inputsource.getSystemId();
        InputStream inputstream = inputsource.getByteStream();
        // An existing byte stream wins; a source with neither stream nor systemId is left
        // unchanged, and any IOException from opening the connection reaches the caller.
        if(inputstream == null && systemId != null)
            inputsource.setByteStream(Connector.openInputStream(systemId));
    }
}
