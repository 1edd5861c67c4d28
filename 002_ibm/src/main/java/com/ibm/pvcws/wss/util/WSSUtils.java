package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.CharUtils;
import com.ibm.pvcws.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSException;

import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * This is the Utility Class for WSS interfaces.
 */
public abstract class WSSUtils {
  static String copyright() {
    return("\n\n(C) Copyright Example Vendor 2003, 2004.\n\n");
  }
  
  // for the parsing time
  public static final byte YEAR   = 0;
  public static final byte MONTH  = 1;
  public static final byte DAY    = 2;
  public static final byte HOUR   = 3;
  public static final byte MINUTE = 4;
  public static final byte SECOND = 5;

  private static java.util.Random _randomgen = new java.util.Random();

  /** This function compares the values of the binaries. */
  public static boolean equals(byte[] a, int aoffset, int alen, byte[] b, int boffset, int blen) {
    if (a == null || b == null) {
      return false;
    }
    if (alen != blen) {
      return false;
    }
    // A range that runs past the end of its array yields false instead of an
    // ArrayIndexOutOfBoundsException. Negative offsets are not checked.
    if ((a.length < aoffset + alen) || (b.length < boffset + blen)) {
      return false;
    }
    for (int i=0; i<alen; ++i) {
      if (a[aoffset + i] != b[boffset + i]) {
        return false;
      }
    }
    return true;
  }
  
  /** This function compares the values of the binaries. */
  public static boolean equals(byte[] a, byte[] b) {
    // Returning early here means two references to the same array, including both null, compare as
    // equal.
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return equals(a, 0, a.length, b, 0, b.length);
  }
  
  /** This function compares the values of the character arrays. */
  public static boolean equals(char[] a, int aoffset, int alen, char[] b, int boffset, int blen) {
    if (a == null || b == null) {
      return false;
    }
    if (alen != blen) {
      return false;
    }
    if ((a.length < aoffset + alen) || (b.length < boffset + blen)) {
      return false;
    }
    for (int i=0; i<alen; ++i) {
      if (a[aoffset + i] != b[boffset + i]) {
        return false;
      }
    }
    return true;
  }

  /** This function compares the values of the character arrays. */
  public static boolean equals(char[] a, char[] b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    return equals(a, 0, a.length, b, 0, b.length);
  }
  
  /**
   * This function gets the value of Inputstream as binary data and builds a
   * byte array.
   * 
   * @params is This is the target InputStream.
   * <p>
   * @return This returns the value stored in the InputStream in a byte array.
   * <p>
   * @exception java.io.IOException Thrown when an I/O error occurs.
   */
  public static byte[] readInputStream(java.io.InputStream is)
      throws java.io.IOException {
    if (is == null) {
      return null;
    }
    java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
    byte[] data = new byte[1024];
    int read;
    // The loop reads until end of stream but does not close the stream; the caller keeps ownership
    // of it.
    while ((read = is.read(data)) != -1) {
      os.write(data, 0, read);
    }
    os.close();
    return os.toByteArray();
  }
  
  /**
   * This makes a unique id from a random number and the current time.
   * If this API takes null, the id has no base prefix.
   * 
   * @params base The character string which concatenate unique number for the
   * result.
   * <p>
   * @return This returns a character string of a unique number.
   */
  public static String makeUniqueId(String base) {
    if (base == null) {
      base = "";
    } else {
      // Example: base "sig" gives "sig_<random>_<millis>". A null base drops both the prefix and
      // the underscore.
      base += "_";
    }
    // Math.abs(Long.MIN_VALUE) stays negative, so in that one case the number carries a '-' sign.
    return base + String.valueOf(Math.abs(_randomgen.nextLong())) + "_" + String.valueOf(System.currentTimeMillis());
  }

  /**
   * Return a character string of the text under this element, concatenating
   * all its text children.
   * 
   * @return This returns a character string.
   */
  public static String getTextValue(Elem element) throws WSSException {
    if (element == null) {
      throw new WSSException("FaultCode:221, null not allowed.");
    }
    // An element with no children fails, so an empty value is never returned as "".
    switch (element.getNbrChildren()) {
    case 0:
      throw new WSSException("FaultCode:221, null not allowed.");
    default:

      String ts = "";
      java.util.Enumeration children = element.getChildren();

      while (children.hasMoreElements()) {
        Elem el = (Elem) children.nextElement();
        // Mixed content is rejected; every child must be Text.
        if (!(el instanceof Text)) {
          throw new WSSException("FaultCode:221, unexpected element [" + el.getQName() + "].");
        }
        ts += ((Text) el).getValue();
      }
      return ts;
    }
  }
  
  
  /**
   * Remove all space characters from input character string.
   * 
   * @params str This is the character string to be converted.
   * <p>
   * @return This returns a character string removing all spaces.
   */
  public static String eraseSpaces(String str) throws WSSException {
    if (str == null) {
      throw new WSSException("FaultCode:221, null not allowed.");
    }
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<str.length(); ++i) {
      char c = str.charAt(i);
      if (!CharUtils.isSpace(c)) {
        buf.append(c);
      }
    }
    return buf.toString();
  }
  
  
  /**
   * Find a element with the key and the value.
   * If many elements are found, this function returns the first one.
   * 
   * @params root This is the pointer to the target element.
   * @params key This is the QName of the key.
   * @params value This is the value of the key.
   * <p>
   * @return This returns the elem with attribute which has the key and the value.
   * If not found, return null.
   */
  public static Elem getElementById(Elem root, QName key, String value) {
    if (root != null ) {
      Attribute attr = root.getAttribute(key);
      // attr.value is assumed to be non-null when the attribute is present.
      if (attr != null && attr.value.equals(value)) {
        return root;
      }

      java.util.Enumeration children = root.getChildren();
      Elem element = null;
      if (children != null) {
        while (children.hasMoreElements()) {
          // The search is depth-first in pre-order, so the first match in document order is the
          // one returned.
          if ((element = getElementById((Elem) children.nextElement(), key, value)) != null) {
            return element;
          }
        }
      }
    }
    return null;
  }
  
    
  /**
   * Find elements with the QName.
   * 
   * @params root This is the pointer to the target element.
   * @params key This is the QName of the elements.
   * @params serial If 0, all matching elements are returned; otherwise only
   * the serial-th matching element.
   * <p>
   * @return This returns the matching elements. If root is null, return null.
   */
  public static java.util.Enumeration getElementByQN(
			Elem root,
			QName key,
			int serial) {
    if (root != null) {
      if (serial == 0) {
        // 0 is mapped to -1 so that getElementByQNin collects every match. A positive serial n
        // selects only the n-th match in pre-order.
        serial = -1;
      }
      java.util.Vector list = new java.util.Vector();
      getElementByQNin(list, root, key, serial);
      return list.elements();
    }
    return null;
  }
    
    
  /**
   * Find elements with the QName.
   * 
   * @params list The elements are returned in the vector.
   * @params root This is the pointer to the target element.
   * @params key This is the QName of the elements.
   * <p>
   * @return This returns the number of the remained serial.
   */
  private static int getElementByQNin(
  			java.util.Vector list, 
			Elem root,
			QName key,
			int serial) {
    if (root != null ) {
      QName qn = (QName) root.getQName();
      if (qn != null && qn.equals(key)) {
        // A negative serial means "collect all". The counter is never decremented in that mode, so
        // it can never reach 0.
        if (serial < 0) {
          list.addElement(root);
        } else {
          --serial;
          if (serial == 0) {
            list.addElement(root);
            return 0;
          }
        }
      }
      java.util.Enumeration children = root.getChildren();
      if (children != null) {
        while (children.hasMoreElements()) {
          serial = getElementByQNin(list, (Elem) children.nextElement(), key, serial);
          // Reaching 0 means the n-th match has been found, so the search stops climbing back up
          // the tree.
          if (serial == 0) {
            return 0;
          }
        }
      }
    }
    // The count of matches still to be found is passed back so that the next sibling continues the
    // count.
    return serial;
  }
  

  /**
   * This function checks whether the element is SOAPHeader or not.
   * 
   * @params el This is the pointer to the target element.
   * <p>
   * @return If the element is included in the SOAP Header, returns true.
   * otherwise, returns false.
   */
  public static boolean isHeaderElement(Elem el) {
    // Walking up the ancestors means an element counts as being in the header when it is the
    // header element itself or lies anywhere beneath it.
    for (Elem e = el; e != null; e = e.getParent()) {
      QName qn = (QName)e.getQName();
      if (qn != null && qn.equals(Message.headerName)) {
        return true;
      }
    }
    return false;
  }


  /**
   * This function gets a pointer to Envelope from SOAProot.
   * 
   * @params el This is the pointer to the target element.
   * <p>
   * @return If found, returns the pointer to Envelope, otherwise, returns null.
   */
  public static Elem getEnvelope(Elem el) {
    for (Elem e = el; e != null; e = e.getParent()) {
      QName qn = (QName)e.getQName();
      if (qn != null && qn.equals(Message.envelopeName)) {
        return e;
      }
    }
    return null;
  }



  /**
   * This function converts String to Calendar.
   * 
   * @params exp This is String to be converted.
   * <p>
   * @return This returns Calendar based on the input String in "UTC".
   * <p>
   * @exception NumberFormatException Thrown when the input String does not
   * match the format.
   */
  public static Calendar str2cal(String exp) {
    // The string parts are parsed exactly as written and are not range-checked. Calendar is
    // lenient by default, so a value such as month 13 rolls over into the next year.
    int[] n = parseDate(exp);
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.set(Calendar.YEAR, n[YEAR]);
    // The parsed month is 1-based but Calendar.MONTH is 0-based, so "2004-03-..." sets 2.
    cal.set(Calendar.MONTH, n[MONTH] - 1);
    cal.set(Calendar.DATE, n[DAY]);
    cal.set(Calendar.HOUR_OF_DAY, n[HOUR]);
    cal.set(Calendar.MINUTE, n[MINUTE]);
    // MILLISECOND is not cleared, so the result keeps the milliseconds of the current time.
    cal.set(Calendar.SECOND, n[SECOND]);
    return cal;
  }

  /**
   * Expects the form "YYYY-MM-DDTHH:MM:SSZ". For example "2004-03-05T07:08:09Z" gives
   * {2004,3,5,7,8,9}. Fractional seconds make the SECOND parse throw, and only a 'Z' offset is
   * accepted.
   */
  public static final int[] parseDate(String date) {
    int[] cal = new int[6];
    int ind = 0, lind = 0;
    
    ind = date.indexOf('-');
    if (ind == -1) {
      throw new NumberFormatException("Not found year.");
    }
    // A null date throws NullPointerException at the indexOf call above, not
    // NumberFormatException.
    cal[YEAR] = Integer.parseInt(date.substring(lind, ind));
    lind = ind + 1;
    ind = date.indexOf('-', lind);
    if (ind == -1) {
      throw new NumberFormatException("Not found month.");
    }
    cal[MONTH]= Integer.parseInt(date.substring(lind, ind));
    lind = ind + 1;
    ind = date.indexOf('T', lind);
    if (ind == -1) {
      throw new NumberFormatException("Not found day.");
    }
    cal[DAY]= Integer.parseInt(date.substring(lind, ind));
    lind = ind + 1;
    ind = date.indexOf(':', lind);
    if (ind == -1) {
      throw new NumberFormatException("Not found hour.");
    }
    cal[HOUR]= Integer.parseInt(date.substring(lind, ind));
    lind = ind + 1;
    ind = date.indexOf(':', lind);
    if (ind == -1) {
      throw new NumberFormatException("Not found minute.");
    }
    cal[MINUTE]= Integer.parseInt(date.substring(lind, ind));
    lind = ind + 1;
    ind = date.indexOf('Z', lind);
    if (ind == -1) {
      throw new NumberFormatException("Not found second.");
    }
    cal[SECOND]= Integer.parseInt(date.substring(lind, ind));
    
    return cal;
  }
  

  /**
   * This function converts Calendar to String.
   * 
   * @params cal This is a Calendar to be converted.
   * <p>
   * @return This returns String.
   */
  public static final String cal2str(Calendar cal) {
    // Each field is left-padded with zeros. Year 987, March, day 5 gives "0987-03-05T...". The
    // fields are read in cal's own time zone, but 'Z' is appended regardless.
    StringBuffer buf = new StringBuffer();
    char zero = '0';
    String tmp;
    int i = 0;
    tmp = String.valueOf(cal.get(Calendar.YEAR));
    for (i=tmp.length(); i<4; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append('-');
    tmp = String.valueOf(cal.get(Calendar.MONTH) + 1);
    for (i=tmp.length(); i<2; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append('-');
    tmp = String.valueOf(cal.get(Calendar.DATE));
    for (i=tmp.length(); i<2; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append('T');
    tmp = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
    for (i=tmp.length(); i<2; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append(':');
    tmp = String.valueOf(cal.get(Calendar.MINUTE));
    for (i=tmp.length(); i<2; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append(':');
    tmp = String.valueOf(cal.get(Calendar.SECOND));
    for (i=tmp.length(); i<2; ++i) {
      buf.append(zero);
    }
    buf.append(tmp).append('Z');
    return buf.toString();
  }

  
  /**
   * This encode the input binary data based on "base64Binary" schema definitions
   * (RFC 2045).
   * 
   * @params data This is the binary data as an input.
   * <p>
   * @return This returns a character string encoded based on "base64Binary" schema
   * definitions (RFC 2045).
   */
  public static String encode_base64(byte[] data) throws WSSException {
    try {
      byte[] enc = PrimitiveSerializer.encode_base64(data);
      return new String(enc, "utf-8");
    } catch (Exception ex) {
      throw new WSSException("FaultCode:220, unexpected error occurs.", ex);
    }
  }

  
  
  /**
   * This decodes the input UTF-8 character string as base64Binary schema definitions
   * (RFC 2045).
   * 
   * @params data This is the character string to be decoded.
   * <p>
   * @return This returns the byte array decoded.
   */
  public static byte[] decode_base64(String data) throws WSSException {
    try {
      byte[] enc = data.getBytes("utf-8");
      return PrimitiveSerializer.decode_base64(enc);
    } catch (Exception ex) {
      throw new WSSException("FaultCode:221, unexpected error occurs.", ex);
    }
  }

  
  
  /**
   * This encode the input binary data based on "hexBinary" schema definitions.
   * 
   * @params data This is the binary data as an input.
   * <p>
   * @return This returns a character string encoded based on "hexBinary" schema
   * definitions.
   */
  public static String encode_hex(byte[] data) throws WSSException {
    if (data == null) {
      throw new WSSException("FaultCode:221, null is not allowed.");
    }
    int vl = data.length;
    try {
      char[] buf = new char[vl * 2];
      for (int i = 0, j = 0; i < vl; ++j, ++i) {
        // The high nibble comes first. For example 0xAB becomes 'A' then 'B', and masking with
        // 0x0f removes the sign extension of negative bytes.
        buf[i * 2] = PrimitiveSerializer.int2Hex(data[i] >> 4 & 0x0f);
        buf[i * 2 + 1] = PrimitiveSerializer.int2Hex(data[i] & 0x0f);
      }
      return new String(buf);
    } catch (Exception ex) {
      throw new WSSException("FaultCode:221, unexpected error occurs.", ex);
    }
  }

  
  
  /**
   * This decodes the input UTF-8 character string as hexBinary schema definitions.
   * 
   * @params data This is the character string to be decoded.
   * <p>
   * @return This returns the byte array decoded.
   */
  public static byte[] decode_hex(String data) throws WSSException {
    if (data == null) {
      throw new WSSException("FaultCode:221, null is not allowed.");
    }
    int vl = data.length();
    // An odd length is rejected up front, so the loop below always reads characters in complete
    // pairs.
    if (vl % 2 != 0) {
      throw new WSSException("FaultCode:221, hex binary string must have even length");
    }
    try {
      byte[] buf = new byte[vl / 2];
      for (int i = 0, j = 0; i < vl; ++j) {
        // The index i advances twice per byte: the first character is the high nibble and the
        // second is the low nibble. "1f" becomes 1*16+15 = 31.
        buf[j] = (byte) (PrimitiveSerializer.hex2Int(data.charAt(i++)) * 16 + PrimitiveSerializer.hex2Int(data.charAt(i++)));
      }
      return buf;
    } catch (Exception ex) {
      throw new WSSException("FaultCode:221, unexpected error occurs.", ex);
    } 
  }

  
  
  /**
   * Construct an element and return it.
   * 
   * @params parent The parent of the new element to be constructed.
   * @param  name The name of the new element to be constructed.
   * @params mustdecls This indicates the decls under this parent.
   * True means this element always declare the decl in NSDecls[]. If false,
   * it depends on the parent element.
   * <p>
   * @return This returns pointer to the Element.
   */
  public static Elem constructElement(Elem parent, QName name, NSDecl[] decls, boolean[] mustdecls)
      throws WSSException {
    java.util.Vector ds = null;
    if (decls != null && mustdecls != null) {
      for (int i = 0; i < decls.length; ++i) {
        // mustdecls must be at least as long as decls. A declaration is emitted when it is forced
        // or when its URI is not yet in scope at parent.
        if (mustdecls[i]
            || !NamespaceResolver.isDefinedNamespaceURI(decls[i].getURL(),
                parent)) {
          if (ds == null) {
            ds = new java.util.Vector();
          }
          ds.addElement(new NSDecl(decls[i].getPrefix(), decls[i]
              .getURL()));
        }
      }
    }
    Elem el = new Elem(name, parent, ds);
    // parent must be non-null. The element is added to the tree as well as returned.
    parent.addChild(el);
    return el;
  }

  
  
  /**
   * Get a new prefix. If "bp" is defined in the scope of "root",
   * this function appends the next number to "bp" to avoid the conflict.
   * 
   * @params root The element to check if the "bp" is defined the scope or not.
   * @params bp The prefix to be checked in the scope of "root".
   * @params uri The target namespace.
   * <p>
   * @return This returns the new prefix, or null if root is null.
   */
  public static String getNewPrefix(Elem root, String bp, String uri) {
    if (root != null) {
      String duri = null;
      String prefix = bp;
      int number = 0;
      // The first free prefix wins. If "wsse" and "wsse1" are already defined, the result is
      // "wsse2". The uri argument plays no part.
      while(NamespaceResolver.isDefinedPrefix(prefix, root)) {
        prefix = bp + (++number);
      }
      return prefix;
    }
    return null;
  }
  
}
