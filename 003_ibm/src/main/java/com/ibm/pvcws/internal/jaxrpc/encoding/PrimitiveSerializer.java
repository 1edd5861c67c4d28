/*
 * Maps the XML Schema simple types to QName constants and converts between SOAP element text and
 * Java values. Each deserialize method goes through deserializeString, which joins an element's
 * Text children and unescapes them once; the numeric and boolean readers then trim and parse that
 * text, and bad text surfaces as NumberFormatException. On the writing side, encode_base64 hands
 * off to Base64 and date2Str gives a fixed local-time text form.
 */
package com.ibm.pvcws.internal.jaxrpc.encoding;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * XML Schema names of the simple types, and the text forms of their values.
 * Text content in the SOAP tree is kept in its escaped (character data) form; the deserializers
 * read it back unescaped.
 */
public class PrimitiveSerializer {

    public static final String XSD_NS="http://www.w3.org/2001/XMLSchema";

    public static final QName xsdBoolean=new QName(XSD_NS, "boolean");
    public static final QName xsdByte=new QName(XSD_NS, "byte");
    public static final QName xsdShort=new QName(XSD_NS, "short");
    public static final QName xsdInt=new QName(XSD_NS, "int");
    public static final QName xsdInteger=new QName(XSD_NS, "integer");
    public static final QName xsdLong=new QName(XSD_NS, "long");
    public static final QName xsdFloat=new QName(XSD_NS, "float");
    public static final QName xsdDouble=new QName(XSD_NS, "double");
    public static final QName xsdString=new QName(XSD_NS, "string");
    public static final QName xsdBase64Binary=new QName(XSD_NS, "base64Binary");
    public static final QName xsdQName=new QName(XSD_NS, "QName");
    /**
     * xsdObject lies outside XSD_NS; it names the Java object type in a namespace of its own.
     */
    public static final QName xsdObject=new QName("http://lang.java", "Object");

    /** @return the text of the element's Text children, unescaped; "" when there is none */
    public static String deserializeString(Elem elem) {
        StringBuffer sb=new StringBuffer();
        Enumeration e=elem.getChildren();
        if (e!=null) {
            while (e.hasMoreElements()) {
                Object child=e.nextElement();
                // Only Text children count; nested elements are skipped, so mixed content yields
                // just the text around them.
                if (child instanceof Text)
                    sb.append(((Text) child).getValue());
            }
        }
        // Unescaping runs once, after joining, so an entity split over two Text nodes still
        // decodes, e.g. "&am" followed by "p;" gives "&".
        return unescape(sb.toString());
    }

    public static boolean deserializeBoolean(Elem elem) {
        // Trimming drops the white space that indented XML puts around the value.
        String s=deserializeString(elem).trim();
        // Only the four forms of xsd:boolean are accepted; anything else, including "" or "TRUE",
        // throws NumberFormatException.
        if (s.equals("true") || s.equals("1"))
            return true;
        if (s.equals("false") || s.equals("0"))
            return false;
        throw new NumberFormatException(s);
    }

    public static byte deserializeByte(Elem elem) {
        // Out-of-range text throws NumberFormatException, e.g. "200" for a byte.
        return Byte.parseByte(deserializeString(elem).trim());
    }

    public static short deserializeShort(Elem elem) {
        return Short.parseShort(deserializeString(elem).trim());
    }

    public static int deserializeInt(Elem elem) {
        return Integer.parseInt(deserializeString(elem).trim());
    }

    public static long deserializeLong(Elem elem) {
        return Long.parseLong(deserializeString(elem).trim());
    }

    public static byte[] encode_base64(byte[] data) {
        return Base64.encode(data);
    }

    /** @return the date as "yyyy-MM-dd HH:mm:ss.SSS" in local time */
    public static String date2Str(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    /** Replaces the predefined entities and character references by their characters. */
    public static String unescape(String s) {
        // Text without '&' has nothing to replace and is returned as is.
        if (s.indexOf('&')<0)
            return s;
        StringBuffer sb=new StringBuffer(s.length());
        for (int i=0; i<s.length(); ++i) {
            char c=s.charAt(i);
            // end is the next ';' after this '&'; when there is none, the '&' is copied as a
            // literal character.
            int end=(c=='&') ? s.indexOf(';', i) : -1;
            if (end<0) {
                sb.append(c);
                continue;
            }
            String ent=s.substring(i+1, end);
            if (ent.equals("lt")) sb.append('<');
            else if (ent.equals("gt")) sb.append('>');
            else if (ent.equals("amp")) sb.append('&');
            else if (ent.equals("quot")) sb.append('"');
            else if (ent.equals("apos")) sb.append('\'');
            else if (ent.startsWith("#x")) sb.append((char) Integer.parseInt(ent.substring(2), 16));
            else if (ent.startsWith("#")) sb.append((char) Integer.parseInt(ent.substring(1)));
            else {
                // An unknown entity name is left in place: only the '&' is appended and the loop
                // goes on with the next character, so "&nbsp;" stays as written.
                sb.append(c);
                continue;
            }
            // Jumps to the ';'; the loop's ++i then moves past it.
            i=end;
        }
        return sb.toString();
    }
}
