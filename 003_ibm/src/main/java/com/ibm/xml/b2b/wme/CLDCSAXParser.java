/*
 * Parser for CLDC devices: before parsing, it opens a stream for an input source that has only a
 * system ID.
 */
package com.ibm.xml.b2b.wme;

import com.ibm.xml.b2b.j2me.J2MESAXParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;

import org.xml.sax.InputSource;

public final class CLDCSAXParser extends J2MESAXParser {

  public CLDCSAXParser(boolean isValidating, boolean isNamespaceAware, Hashtable features) {
    super(isValidating, isNamespaceAware, features);
  }

  protected void checkInputSource(InputSource source) throws IOException {
    String systemId = source.getSystemId();
    InputStream stream = source.getByteStream();

    if (stream == null && systemId != null) {
      // An ID with no scheme is treated as a file path, e.g. "doc.xml" becomes "file:doc.xml",
      // before the Connector opens it.
      if (systemId.indexOf(':') == -1) {
        systemId = "file:" + systemId;
      }
      source.setByteStream(Connector.openInputStream(systemId));
    }
  }
}
