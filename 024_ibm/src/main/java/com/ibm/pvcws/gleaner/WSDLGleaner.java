package com.ibm.pvcws.gleaner;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/*
 * The class that does the work of storing the information gathered while
 * traversing the WSDL.
 */
public class WSDLGleaner {

  /**
   * Maps each XSD primitive key to a Java wrapper class simple name; primTypes below maps the same
   * keys to primitive names. String has no primitive form, so it maps to "String" in both tables.
   */
  private static Hashtable objTypes = new Hashtable(10);
  private static Hashtable primTypes = new Hashtable(10);
  static {
    // populate the types maps..
    objTypes.put(PrimitiveSerializer.xsdBoolean, "Boolean");
    objTypes.put(PrimitiveSerializer.xsdByte, "Byte");
    objTypes.put(PrimitiveSerializer.xsdShort, "Short");
    objTypes.put(PrimitiveSerializer.xsdInt, "Integer");
    objTypes.put(PrimitiveSerializer.xsdLong, "Long");
    objTypes.put(PrimitiveSerializer.xsdFloat, "Float");
    objTypes.put(PrimitiveSerializer.xsdDouble, "Double");
    objTypes.put(PrimitiveSerializer.xsdString, "String");

    primTypes.put(PrimitiveSerializer.xsdBoolean, "bool");
    primTypes.put(PrimitiveSerializer.xsdByte, "byte");
    primTypes.put(PrimitiveSerializer.xsdShort, "short");
    primTypes.put(PrimitiveSerializer.xsdInt, "int");
    primTypes.put(PrimitiveSerializer.xsdLong, "long");
    primTypes.put(PrimitiveSerializer.xsdFloat, "float");
    primTypes.put(PrimitiveSerializer.xsdDouble, "double");
    primTypes.put(PrimitiveSerializer.xsdString, "String");

  }

  public Hashtable elements = new Hashtable(12);
  public Hashtable ports = new Hashtable(5);
  public Hashtable types = new Hashtable(12);
  public Hashtable messages = new Hashtable(12);

  private static SAXParserFactory saxFac = null;

  static {
    try {
      saxFac = SAXParserFactory.newInstance();
      saxFac.setNamespaceAware(true);
      try {
        // Turns off external entity resolution. A parser that rejects either feature is still
        // used, with its default entity behaviour.
        saxFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception fe) {
        // the parser does not support these features
      }
    } catch (Exception e) {
      // If the factory cannot be created, saxFac stays null, and glean(InputStream) needs it set.
      Logger.log(1, e.getMessage(), e.fillInStackTrace());
    }
  }

  public Hashtable extensions = new Hashtable(12);

  /**
   * The glean method for taking in the WSDL file and filling the internal data
   * structures.
   */
  public void glean(String wsdl) throws IOException, SAXException {

    // A malformed URL string raises MalformedURLException, which is an IOException, so it reaches
    // the caller.
    URL url = new URL(wsdl);
    InputStream wsdlInputStream = url.openStream();
    this.glean(wsdlInputStream);
  }

  /**
   * The glean method for taking in the WSDL file as an inputStream and
   * filling the internal data structures.
   */
  public void glean(InputStream inputStream) throws IOException, SAXException {

    Tracer.log(4, "WSDLGleaner:parsing the input stream for WSDL");

    SAXParser parser = null;
    try {
      parser = saxFac.newSAXParser();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e.toString());
    }

    InputSource inputSource = new InputSource(inputStream);
    // The byte stream is always decoded as UTF-8.
    inputSource.setEncoding("UTF-8");
    try {
      // Handler fills this gleaner's public tables. Parse and I/O failures are logged and then
      // passed on to the caller.
      parser.parse(inputSource, new Handler(this));
    } catch (IOException ioe) {
      Logger.log(1, Messages.getString("4039"), ioe);
      throw ioe;
    } catch (SAXException se) {
      Logger.log(1, Messages.getString("4039"), se);
      throw se;
    } catch (Exception e) {
      Logger.log(1, Messages.getString("4039"), e);
      throw new SAXException(e);
    }
  }

  /** 
  * Changes the supplied qname to a java name by correctly capitalizing the first letter of each word. 
  * @param name The code fragment that is being correctly cased. 
  * @param firstLower whether to decapitalize the first letter.
  * @return the new name number of chars, in case the incoming name had spaces etc. that the java name
  * does not have. 
  */
  public static int javafyName(char[] name, boolean firstLower) {
    // Compacts name in place and returns the kept length; characters past that length are
    // leftovers. Example: "my-name_x" becomes "MyName_x" and returns 8. Digits force the next
    // letter up, so "a1b" becomes "A1B".
    if (name.length == 0)
      return 0;
    // Counts removed characters first, then is reused below as the kept length.
    int newlen = 0;//characters being removed..
    boolean capNext = true;
    boolean remove;
    for (int i = 0; i < name.length; i++) {
      remove = false;
      char num = name[i];
      if (Character.isDigit(num))
        capNext = true;
      else {
        if ((num == '_') || Character.isLetter(num)) {
          if (capNext && Character.isLowerCase(num))
            num = Character.toUpperCase(num);
          capNext = false;
        } else {
          capNext = true;
          remove = true;
          newlen++;
        }
      }
      if (!remove)
        name[i - newlen] = num;
    }
    newlen = name.length - newlen;
    // lower the first letter if requested and anything is left
    if (newlen > 0 && firstLower)
      name[0] = Character.toLowerCase(name[0]);
    return newlen;
  }
}
