/*
 * Overrides input-source preparation. When a source has a system id but no byte stream, it opens a
 * stream from that id. An id with no colon is treated as a local path: "doc.xml" becomes
 * "file:doc.xml". Sources that already have a byte stream are left unchanged.
 */
package com.ibm.xml.b2b.wce;

import com.ibm.xml.b2b.j2me.J2MESAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.xml.sax.InputSource;

final public class WCESAXParser extends J2MESAXParser {
	public WCESAXParser(boolean isValidating, boolean isNamespaceAware, Hashtable features) {
		super(isValidating, isNamespaceAware, features);
	}

	protected void checkInputSource(InputSource source) throws IOException {
		String systemId = source.getSystemId();
		InputStream stream = source.getByteStream();
		if (stream == null && systemId != null) {
			// no scheme given: treat as a local file path
			if (systemId.indexOf(':') == -1)
				systemId = "file:" + systemId; //$NON-NLS-1$
			source.setByteStream(new URL(systemId).openStream());
		}
	}
}
