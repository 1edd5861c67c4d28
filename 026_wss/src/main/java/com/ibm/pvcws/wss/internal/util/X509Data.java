package com.ibm.pvcws.wss.internal.util;

/**
 * X509Data converts an X.500 distinguished name between the backslash-escaped
 * form (special characters escaped with "\", control characters as "\xx" hex)
 * and the Java form (values containing special characters enclosed in quotes).
 * The input is assumed to be a well formed type=value,type=value string; no
 * error checking is done.
 */
public abstract class X509Data {
    static String copyright() { return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n"; }

/**
 * encodeXS appends an attribute value to the buffer in the backslash-escaped form.
 * A leading "#" and the characters ,+"\&lt;&gt;; are preceded by a backslash,
 * control characters are written as a backslash followed by two hex digits,
 * and a trailing space is written as "\20".
 */
    private static void encodeXS(StringBuffer xs, StringBuffer name) {
         int i = 0;
         int n = name.length();
         if (n < 1)
              return;
         // Only a leading "#" is escaped; a "#" later in the value is copied unchanged.
         if (name.charAt(i) == '#') {
              xs.append('\\');
         }
         for (; i < n; i++) {
              char c = name.charAt(i);
              if (",+\"\\<>;".indexOf(c) >= 0) { // special character
                   xs.append('\\');
                   xs.append(c);
              } else if (c <= 0x1F) { // control character
                   xs.append('\\');
                   xs.append("0123456789abcdef".charAt((c >> 4) & 0xf));
                   xs.append("0123456789abcdef".charAt(c & 0xf));
              } else if (c == ' ') { // space character
                   // Only the last space is escaped as "\20" so a trailing blank is not lost when
                   // the string is trimmed; inner spaces stay as they are.
                   if (i == n - 1) // trailing space
                        xs.append("\\20"); // encode as hex 20 instead
                   else
                        xs.append(c);
              } else
                   xs.append(c);
         }
    }

/**
 * encodeJ appends an attribute value to the buffer in the Java form.
 * The value is enclosed in quotes if it starts with "#" or a space, ends
 * with a space, or contains one of the characters ,=+&lt;&gt;#;.
 * Backslashes and quote characters are preceded by a backslash.
 */
    private static void encodeJ(StringBuffer xs, StringBuffer name) {
         int i = 0;
         int n = name.length();
         if (n < 1)
              return;
         boolean quoted = false;
         // The scan below is skipped once quoting is already decided, leaving i as set there; the
         // copy loop resets i to 0.
         if (name.charAt(0) == '#' || name.charAt(0) == ' ' || name.charAt(n - 1) == ' ')
              quoted = true;
         else {
              for (i = 0; i < n; i++) {
                   if (",=+<>#;".indexOf(name.charAt(i)) >= 0) {
                        quoted = true;
                        break;
                   }
              }
         }
         if (quoted) { // quoted string
              xs.append('"');
         }
         for (i = 0; i < n; i++) {
              char c = name.charAt(i);
              if (c == '\\' || c == '"')
                   xs.append('\\'); // quote the slash or quote character
              xs.append(c);
         }
         if (quoted) { // quoted string
              xs.append('"');
         }
    }

/**
 * decodeAttributeType skips leading spaces, appends the attribute type and
 * the "=" to the buffer and returns the position after the "=".
 */
    private static int decodeAttributeType(StringBuffer buffer, String name, int pos) {
         int n = name.length();
         // If the string runs out before "=", the partial type is not appended and the returned
         // position ends the caller's loop.
         for (; pos < n && name.charAt(pos) == ' '; pos++) {} // leading spaces
         if (pos >= n)
              return pos;
         int start = pos;
         for (; pos < n && name.charAt(pos) != '='; pos++)
              /* nothing */ ;
         if (pos >= n)
              return pos;

         buffer.append(name.substring(start, pos));
         buffer.append('=');
         pos++;
         return pos;
    }

/**
 * decodeAttributeValue parses a text representation of an AttributeValue style.
 * This method handles both quoted and non-quoted forms, and decodes
 * backslash escapes including two-digit hex escapes.
 */
    private static int decodeAttributeValue(StringBuffer buffer, String name, int pos) {
         int n = name.length();
         if (pos >= n)
              return pos;
         boolean quote = false;
         // Only an opening quote at the very start of the value turns on quoted mode; the quote
         // itself is not copied.
         if (name.charAt(pos) == '"') {
              quote = true;
              pos++;
         }
         for (; pos < n;) {
              char c = name.charAt(pos++);
              if (c == '\\') {
                   // A backslash at the end of input is kept literally.
                   if (pos >= n) {
                        buffer.append(c);
                        continue; // while
                   }
                   char h = name.charAt(pos++);
                   // A backslash followed by a non-hex character yields just that character, so
                   // "\," decodes to ",".
                   if ("0123456789abcdefABCDEF".indexOf(h) < 0) {
                        buffer.append(h);
                        continue; // while
                   }
                   // Example: "\4A" gives h1 = 0x40, then adds 0xA for the character 0x4A.
                   char h1 = (char) ("0123456789abcdef".indexOf(Character.toLowerCase(h)) << 4);
                   // A single hex digit with no second character keeps the backslash and digit as
                   // written.
                   if (pos >= n) {
                        buffer.append('\\');
                        buffer.append(h);
                        continue; // while
                   }
                   char l = name.charAt(pos++);
                   if ("0123456789abcdefABCDEF".indexOf(l) < 0) {
                        buffer.append('\\');
                        buffer.append(h);
                        buffer.append(l);
                        continue; // while
                   } else {
                        buffer.append((char) (h1 + "0123456789abcdef".indexOf(Character.toLowerCase(l))));
                        continue; // while
                   }

              } else if (quote == true && c == '"') {
                   break; // done
              }
              else if (quote == false && c == ',') {
                   // The comma is left unread so the caller can see it and emit its own separator.
                   pos--;
                   break; // next attribute
              }
              else
                   buffer.append(c);
         }
         return pos;
    }

/**
 * encodeDName converts a distinguished name into the backslash-escaped form.
 * Components are separated by exactly one comma character.
 */
    public static String encodeDName(String name) {
         int n = name.length();
         // The capacity of twice the input length is only an initial size; StringBuffer grows if
         // escaping needs more.
         StringBuffer buf = new StringBuffer(n * 2);
         StringBuffer nm = new StringBuffer(n);
         for (int i = 0; i < n;) {
              i = decodeAttributeType(buf, name, i); // write name to buf
              if (i >= n)
                   break;
              nm.setLength(0);
              i = decodeAttributeValue(nm, name, i);
              encodeXS(buf, nm);
              // The comma is reproduced with no following space, so "CN=a, O=b" becomes "CN=a,O=b"
              // once decodeAttributeType skips the leading space.
              if (i < n && name.charAt(i) == ',') {
                   buf.append(',');
                   i++;
              }
         }
         return new String(buf);
    }

/**
 * decodeDName converts a backslash-escaped distinguished name into the Java form.
 * Components are separated by ", ".
 */
    public static String decodeDName(String name) {
         int n = name.length();
         StringBuffer buf = new StringBuffer(n * 2);
         StringBuffer nm = new StringBuffer(n);
         for (int i = 0; i < n;) {
              i = decodeAttributeType(buf, name, i); // write name to buf
              if (i >= n)
                   break;
              nm.setLength(0);
              i = decodeAttributeValue(nm, name, i);
              encodeJ(buf, nm);
              if (i < n && name.charAt(i) == ',') {
                   // Each separating comma is written as ", ", so output uses a comma plus space
                   // even if the input had none.
                   buf.append(", ");
                   i++;
              }
         }
         return new String(buf);
	}
}
