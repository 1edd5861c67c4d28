/*
 * Parses and writes HTTP/1.x messages over raw streams. getHdr reads header lines until a blank
 * line or end of stream and returns them as a Vector of trimmed strings. getHdrField,
 * getContentLength, getContentType and getSetCookie then look values up in that Vector. getBody
 * uses the same Vector to choose between chunked decoding, a fixed-length read, or draining
 * whatever bytes are available. getStatus parses the numeric code out of a status line.
 */
package com.ibm.pvcws.internal.util;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class HTTP {
  /**
   * States for emptyLineDetect; getHdr stops once the state reaches SAW_LFCRLF.
   */
  private static final byte SAW_ANY     = 0;
  private static final byte SAW_LF      = 1;
  private static final byte SAW_LFCR    = 2;
  private static final byte SAW_LFCRLF  = 3;
  
  /**
   * getHdr uses these to recognise a continuation line by its first raw character.
   */
  private static final int TAB = 0x9;
  private static final int SP  = 0x20;

  public static final int   OK = 200;
  public static final int   CONTINUE = 100;
  public static final int   INTERNAL_SERVER_ERROR = 500;

  public static final String SET_COOKIE = "Set-Cookie:";
  public static final String SET_COOKIE2 = "Set-Cookie2:";

  /**
   * Writes the given bytes as they are, header first and then body, and flushes so the request
   * leaves at once.
   */
  public static void send(OutputStream out, byte[] hdr, byte[] body) throws IOException {
    out.write(hdr, 0, hdr.length);
    out.write(body, 0, body.length);
    out.flush();
  }

  // Tracks whether an empty line (LF, optional whitespace/CR, LF) has been seen,
  // which marks the end of the HTTP header.
  private static byte emptyLineDetect(byte state, char c) {
    switch (state) {
      case SAW_ANY:
        if (c == '\n')
          state = SAW_LF;
        break;
      // A CR after the LF advances the state only if CharUtils.isSpace also accepts it; any
      // character that isSpace rejects sends the state back to SAW_ANY.
      case SAW_LF:
        if (c == '\r')
          state = SAW_LFCR;
        if (!CharUtils.isSpace(c))
          state = SAW_ANY;
        break;
      case SAW_LFCR:
        if (c == '\n')
          state = SAW_LFCRLF;
        if (!CharUtils.isSpace(c))
          state = SAW_ANY;
        break;
    }
    return state;
  }

  

  private static boolean hdrIsEmpty(Vector hdr) {
    if (hdr == null) return true;
    if (hdr.size() == 0) return true;
    return false;
  }
  
  public static final int DEF_PORT = 80;
  
  /**
   * Returns null instead of an empty Vector when no header line was collected.
   */
  public static Vector getHdr(InputStream in) throws IOException {
    // Maximum length of a single header line.
    final int MAX_HEADER_LENGTH = 10000;
    Vector hdr = new Vector();
    // Kept across lines, so a terminating LF at the end of one line can pair with the CR LF of the
    // next line.
    byte endOfHdr = SAW_ANY;
    for (;;) {
      StringBuffer sb = new StringBuffer();
      for (int c = 0;;) {
        c = in.read();
        // End of stream counts as end of header; a partial line read before it is discarded.
        if (c == -1) {
          endOfHdr = SAW_LFCRLF;
          break;
        }
        endOfHdr = emptyLineDetect(endOfHdr, (char) c);
        sb.append((char) (c & 0xFF));
        if (c == '\n') break;
      }
      
      Logger.log(4, Messages.getString("HTTP.header_line", sb.toString()));

      // Checked before the length limit, so the line that ends the header is never added or
      // size-checked.
      if (endOfHdr == SAW_LFCRLF) {
        if (hdrIsEmpty(hdr)) 
          hdr = null;
          
        return hdr;  // end of header
      }
      
      if (sb.length() > MAX_HEADER_LENGTH)
        throw new IOException(Messages.getString("HTTP.HTTP_header_long", sb.length()));
      
      String l = sb.toString().trim();

      // Blank or whitespace-only lines are dropped.
      if (l.length() > 0) {
        char first = sb.charAt(0);
        // A folded line is joined to the previous entry without a separator, e.g. "X: a" then " b"
        // gives "X: ab"; with no previous entry it becomes a new line.
        if ((first == SP || first == TAB) && hdr.size() > 0) {
          // Continuation line
          int hl = hdr.size() - 1;
          String lh = (String) hdr.elementAt(hl);
          hdr.removeElementAt(hl);
          hdr.addElement(lh + l);
        } else
          // Header line
          hdr.addElement(l);
      }
    }
  }

  /**
   * Finds the first line that starts with fn, ignoring case, and returns the rest trimmed, e.g.
   * "Content-Length: 42" with "content-length:" gives "42"; returns null if nothing matches.
   */
  public static String getHdrField(Vector hdr, String fn) {
    if (hdr == null) return null;
    
    int fnl = fn.length();
    Enumeration e = hdr.elements();
    while (e.hasMoreElements()) {
      String l = (String) e.nextElement();
      if (l.regionMatches(true, 0, fn, 0, fnl)) {
        String n = l.substring(fnl);
        return n.trim();
      }
    }
    return null;
  }

  /**
   * Returns -1 when the header or the field is absent; a non-numeric value makes parseInt throw
   * NumberFormatException.
   */
  public static int getContentLength(Vector hdr) {
    if (hdr == null) return -1;
    
    String s = getHdrField(hdr, "content-length:");
    if (s == null)
      return -1;

    return (Integer.parseInt(s));
  }

  public static String getContentType(Vector hdr) {
    return getHdrField(hdr, "content-type:");
  }

  /**
   * Only the first Set-Cookie line is returned; Set-Cookie2 is consulted only when no Set-Cookie
   * line exists.
   */
  public static String getSetCookie(Vector hdr) {
    String c = getHdrField(hdr, SET_COOKIE);
    if (c == null)
      c = getHdrField(hdr, SET_COOKIE2);
    return c;
  }
  
  public static byte[] getBody(InputStream in, Vector hdr) throws IOException {
    int cl = getContentLength(hdr);
    byte[] b = null;

    boolean chunked = false;

    if (hdr != null) {
      // The name has no colon, so the returned value still begins with ':'; indexOf finds
      // "chunked" regardless.
      String transferEncoding = getHdrField(hdr, "Transfer-Encoding");
      if (transferEncoding != null && transferEncoding.indexOf("chunked") > -1)
        chunked = true;
    }

    // Chunked encoding wins over any Content-Length.
    if (chunked) {
      b = getChunkedBody(in, hdr);
    } else { // Without a content length, read whatever data is available.
      if (cl <= 0) b = readAll(in);
      else b = readAll(in, 0, cl);
    }

    // The body is logged decoded with the platform default charset.
    Logger.log(4, Messages.getString("HTTP.HTTP_Body", new String(b)));

    return b;
  }

  /**
   * For "HTTP/1.1 200 OK" the digits after the skipped spaces give 200; any other prefix throws
   * with the line itself as the message.
   */
  public static int getStatus(String s) throws IOException {

    int sl = 0;
    if (s == null || (sl = s.length()) == 0)
      throw new IOException(Messages.getString("HTTP.no_HTTP_status_line"));

    if (!s.startsWith("HTTP/1.1", 0) && !s.startsWith("HTTP/1.0", 0))
      throw new IOException(s);

    StringBuffer sb = new StringBuffer();
    int pos = 8; // Skip HTTP/1.[01]

    // Skip sp
    while (pos < sl && CharUtils.isSpace(s.charAt(pos)))
      pos++;
    
    while (pos < sl) {
      char c = s.charAt(pos);
      if (CharUtils.isSpace(c)) break;
      pos++;
      sb.append(c);
    }

    try {
      return Integer.parseInt(sb.toString());
    } catch(NumberFormatException e) {
      throw new IOException(Messages.getString("HTTP.no_HTTP_status", s));
    }
  }

  /**
   * Decodes chunks of the form "1A\r\n" followed by 26 data bytes and CR LF, until a chunk size of
   * zero.
   */
  static byte[] getChunkedBody(InputStream in, Vector hdr) throws IOException {
    String transferEncoding = getHdrField(hdr, "Transfer-Encoding");
    if (transferEncoding.indexOf("chunked") == -1)
      throw new IOException(Messages.getString("HTTP.chunked_expected"));

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];

    for (;;) {

      int chunkSize = 0;
      for (;;) {
        int c = in.read();
        int d = 0;

        if (c == -1)
          throw new IOException(Messages.getString("HTTP.unexpeted_EOF"));

        // Is there a chunk-extension?
        if (c == ';') {
          // Skip it.
          while (c != '\r') {
            c = in.read();
            if (c == -1)
              throw new IOException(Messages.getString("HTTP.unexpeted_EOF"));
          }
        }

        if (c == '\r') {
          // Assumes the byte after CR is LF without checking it.
          in.read(); // skip \n
          if (chunkSize == 0) {
            // end of body
            return body.toByteArray(); // end of loop
          }

          // Copies the chunk in pieces of at most buf.length bytes, failing if the stream ends
          // early.
          int len = chunkSize;
          while (len > 0) {
            int n = in.read(buf, 0, len < buf.length ? len : buf.length);
            if (n <= 0) throw new IOException(Messages.getString("HTTP.unexpeted_EOF"));
            body.write(buf, 0, n);
            len -= n;
          }
          in.read(); // cr
          in.read(); // lf
          break;
        } else if (c >= 'a' && c <= 'f')
          d = c - 'a' + 10;
        else if (c >= 'A' && c <= 'F')
          d = c - 'A' + 10;
        else if (c >= '0' && c <= '9')
          d = c - '0';
        else
          throw new IOException("Invalid chunk size");

        // Rejects a size whose next hex digit would push it past Integer.MAX_VALUE.
        if (chunkSize > (Integer.MAX_VALUE - d) / 16)
          throw new IOException("Invalid chunk size");

        chunkSize = 16 * chunkSize + d;

      }
    }
  }

  /**
   * Loops until exactly len bytes have arrived, because a single read may return fewer; end of
   * stream throws.
   */
  static byte[] readAll(InputStream in, int off, int len) throws IOException {
    byte[] b = new byte[len];
    for (; len > 0;) {
      int n = in.read(b, off, len);
      if (n <= 0) throw new IOException(Messages.getString("HTTP.unexpeted_EOF"));
      len -= n;
      off += n;
    }

    return b;
  }

  /**
   * Stops as soon as available() reports zero, so it returns only the bytes already buffered and
   * may return an empty array.
   */
  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream barray = new ByteArrayOutputStream();
    int len;
    for (len = in.available(); len > 0; len = in.available()) {
      byte[] buf = new byte[len];
      int n = in.read(buf);
      if (n <= 0) throw new IOException(Messages.getString("HTTP.unexpeted_EOF"));
      barray.write(buf, 0, n);
    }

    return barray.toByteArray();
  }
  


  
}
