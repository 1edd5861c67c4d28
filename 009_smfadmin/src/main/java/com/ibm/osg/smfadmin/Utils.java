package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Utils contains utility methods that are used by various classes in the
 * SMFAdmin bundle.
 * 
 */
public final class Utils
{

  // Actions used to install or manipulate bundles
  public final static int START = 1;

  public final static int STOP = 2;

  public final static int UPDATE = 3;

  public final static int UNINSTALL = 4;

  public final static int INSTALL = 5;

  public final static int INSTALLSTART = 6;

  public final static int INITSL = 7;

  public final static int ACTIVESL = 8;

  public final static int BUNDLESL = 9;

  public final static String RESOURCE = "resource_smfadmin";

  /**
   * Return a HTML header.
   * 
   * @param out The object to write the generate header to.
   * @param addition Additional HTML statements to be added
   * @param title The title to be displayed
   * @param statusline A status line to be displayed
   * @param subtitle A description of the HTML page
   * @param resource The MessageFormat used to load resources
   */
  public static void writeTitle(PrintWriter out, String addition, String title,
                                String statusline, String subtitle,
                                MessageFormat resource)
  {
    out.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\">");
    out
        .print("<HTML lang=\"" + resource.getLocale().getLanguage() + "\"><HEAD><TITLE>"
               + title
               + "</TITLE></HEAD><BODY BGCOLOR=\"WHITE\" TEXT=\"BLACK\" LINK=\"BLUE\" VLINK=\"BLUE\">");
    out.print("<img src=\"/staticcontent/ibm_logo.gif\" ALT=\""
              + resource.getString("UTIL_BANNER_ALT") + "\">");
    out.print("<H1>" + resource.getString("SMF") + "</H1>");

    out.print("<H2>" + subtitle + "</H2>");

    if (!isEmptyString(addition)) {
      out.print(addition);
    }

    out.print("<H3>" + statusline + "</H3><P>");
  }

  /**
   * Return the end of a HTML page with a line and a copyright statement.
   * 
   * @param out
   *          The object to write the generate HTML statement to.
   */
  public static void closePage(PrintWriter out, MessageFormat resource)
  {

    out.print("<HR>" + resource.getString("UTIL_COPYRIGHT"));
    out.print("</BODY></HTML>");
    // Closes the writer, so nothing can be written to the response after the page footer.
    out.close();
  }

  /**
   * Install a bundle from a location.
   * 
   * @param context BundleContext.
   * @param str The location of the Bundle.
   * @see #bundleAction
   */
  public static Bundle installBundle(BundleContext context, String str,
                                     StringBuffer sbuf, MessageFormat resource)
  {
    Bundle bundle = null;
    Object[] args = { str };

    try {
      bundle = context.installBundle(str);

      sbuf.append(MessageFormat.format(resource.getString("UTIL_INSTALLED"),
                                       args));
    } catch (Throwable t) {
      sbuf.append(MessageFormat.format(resource
          .getString("UTIL_INSTALL_FAILED"), args));
    }

    return bundle;
  }

  /**
   * A wrapper to receive a request string and make the appropriate API call to
   * start, stop, install, update, etc. a Bundle.
   * 
   * @param bundle The target Bundle.
   * @param state Action code indicating the required action.
   * @return String A status message is returned.
   */
  public static String bundleAction(Bundle bundle, int state,
                                    MessageFormat resource)
  {
    // check for null Bundle
    if (bundle == null) { return resource.getString("UTIL_INVALID_BUNDLE"); }

    try {
      Object[] args = { bundle.getLocation() };

      switch (state) {
      case START:
        bundle.start();
        String str = MessageFormat.format(resource.getString("UTIL_STARTED"),
                                          args);
        return str;

      case STOP:
        bundle.stop();
        return MessageFormat.format(resource.getString("UTIL_STOPPED"), args);

      case UPDATE:
        bundle.update();
        return MessageFormat.format(resource.getString("UTIL_UPDATED"), args);

      case UNINSTALL:
        bundle.uninstall();
        return MessageFormat.format(resource.getString("UTIL_UNINSTALLED"),
                                    args);
      }
    } catch (Throwable t) {
      return MessageFormat.format(resource.getString("UTIL_EXCEPTION"),
                                  new Object[] { t.toString() });
    }

    // Reached for action codes other than START, STOP, UPDATE and UNINSTALL; install and
    // start-level codes are not handled here.
    return resource.getString("UTIL_INVALID_BUNDLE");
  }

  /**
   * Set the HTML response header to be used in the response to a Browser.
   * 
   * @param response The HTTP response that needs a header.
   */
  public static void setHeader(HttpServletResponse response)
  {
    response.setContentType("text/html");

    // avoid caching of dynamic data
    response.setHeader("cache-control", "no-cache");
    response.setHeader("cache-control", "no-store");
    response.setHeader("Pragma", "no-cache");
    response.setHeader("Expires", "0");
  }

  /**
   * Checks if a given string is empty
   * 
   * @param s String to be checked.
   * @return boolean True if this string is null or contains only blanks. False
   *         otherwise.
   */
  public static boolean isEmptyString(String s)
  {
    if (s == null || s.trim().length() == 0) { return true; }
    return false;
  }

  /**
   * Constructs a Locale object based on an acceptable language value from a
   * request's header.
   * 
   * @param inputLanguage The acceptable language value from a request's headers.
   * @return Locale Returns the Locale object based on an acceptable language
   *         value from a request's header.
   */
  public static Locale getLocale(String inputLanguage)
  {
    if (isEmptyString(inputLanguage)) { return Locale.getDefault(); }

    Locale finalLocale = null;
    double quality = 0.0;

    // parse Accept-Language header to rebuild acceptable locales
    StringTokenizer languages = new StringTokenizer(inputLanguage, ",");
    while (languages.hasMoreTokens()) {
      String parse = languages.nextToken().trim();
      String language = "";
      String country = "";
      String variant = "";
      String tag;
      double qINT = 0;

      // quality parameter is inside language definition
      int qualIndex = parse.indexOf(';');
      if (qualIndex != -1) {
        // language is before quality parameter
        tag = parse.substring(0, qualIndex);
        // quality value follows the ";q=" marker
        String quant = parse.substring(qualIndex + 3, parse.length());
        try {
          qINT = new Double(quant).doubleValue();
        } catch (Throwable t) {
          // handle unparsable quality value as a quality of 1.0
          qINT = 1.0;
        }
      } else {
        // default quality value = 1.0
        tag = parse;
        qINT = 1.0;
      }

      // separate language and country (and variant)
      int countryIndex = tag.indexOf('-');
      if (countryIndex != -1) {
        // 2 or 3 character language code
        language = tag.substring(0, countryIndex);
        // country (and variant)
        country = tag.substring(countryIndex + 1);
        // "zh-Hant-TW" gives language "zh", country "Hant" and variant "TW": everything after the
        // second '-' becomes the variant.
        int variantIndex = country.indexOf('-');
        if (variantIndex != -1) {
          variant = country.substring(variantIndex + 1);
          country = country.substring(0, variantIndex);
        }
      } else {
        language = tag;
      }

      // ignore invalid preference or no preference
      if (isEmptyString(language) || language.equals("*")) {
        continue;
      }

      // discard any value below peak quality
      if (qINT > quality) {
        finalLocale = new Locale(language, country, variant);
        quality = qINT;
      }

      // certainly more optimal to stop after 1st objective result
      if (qINT == 1.0) {
        break;
      }
    }

    if (finalLocale == null) {
      // use default if no acceptable language is provided
      finalLocale = Locale.getDefault();
    }
    return finalLocale;
  }

  /**
   * Checks whether a bundle is the HTTPService bundle or not
   * 
   * @param bundle The bundle to be checked
   * @return boolean True is the bundle is the HTTPService bundle, false
   *         otherwise
   */
  public static boolean isHTTPBundle(Bundle bundle)
  {
    // Compares by identity against the bundles of every HTTP service reference currently recorded.
    for (int i = 0; i < SMFAdminBundle.httpRef.size(); i++) {
      // check if bundle is the same as the bundle in HTTPService
      if (bundle == ((ServiceReference)SMFAdminBundle.httpRef.get(i))
          .getBundle()) { return true; }
    }

    return false;
  }

  /**
   * Get the MessageFormat object for loading resource
   * 
   * @param request the HttpServletRequest object
   * @param owner the owner bundle
   * @return the MessageFormat to be used for loading resource
   */
  public static MessageFormat getMessageFormat(HttpServletRequest request,
                                               Object owner)
  {
    // The MessageFormat is created once per HTTP session from the first request's Accept-Language
    // header and reused afterwards. A later header change does not switch the language until a new
    // session starts.
    HttpSession session = request.getSession();
    MessageFormat resource = (MessageFormat)session.getValue(RESOURCE);
    if (resource == null) {
      resource = new MessageFormat(
          "com.ibm.osg.smfadmin.nls.ExternalMessages", Utils.getLocale(request
              .getHeader("Accept-Language")), owner.getClass());
      session.putValue(RESOURCE, resource);
    }
    return resource;
  }

  /**
   * Constructs a URI from a HttpServletRequest request and params.
   * 
   * @param req the HttpServletRequest object
   * @param params a String array of parameters to be added to the URI string.
   * @return String the URI
   */
  public static String constructURI(HttpServletRequest req, String[] params)
  {
    return constructURI(req, null, params);
  }

  /**
   * Constructs a URI from a HttpServletRequest request and params.
   * 
   * @param req HttpServletRequest object
   * @param uri String The URI to override the request URI
   * @param params String[] an array of parameters to be added to the URI String
   * @return the constructed URI
   */
  public static String constructURI(HttpServletRequest req, String uri,
                                    String[] params)
  {
    StringBuffer sbuf = new StringBuffer();

    sbuf.append(req.getScheme());
    sbuf.append("://");
    sbuf.append(req.getServerName());
    sbuf.append(":");
    sbuf.append(req.getServerPort());

    if (uri == null) {
      sbuf.append(req.getRequestURI());
    } else {
      sbuf.append(uri);
    }

    if (params != null) {
      // Assumes the builder is non-empty, which holds because the scheme and "://" are always
      // appended first. An empty params array still yields a bare "?".
      if (sbuf.charAt(sbuf.length() - 1) == '/') {
        sbuf.deleteCharAt(sbuf.length() - 1);
      }
      sbuf.append("?");

      for (int i = 0; i < params.length; i++) {
        if (i != 0) {
          sbuf.append("&");
        }
        sbuf.append(params[i]);
      }
    } else if (sbuf.charAt(sbuf.length() - 1) != '/') {
      sbuf.append("/");
    }

    // handle white space inside the target URI
    for (int i = 0; i < sbuf.length(); i++) {
      if (sbuf.charAt(i) == ' ') {
        try {
          sbuf.replace(i, i + 1, "%20");
        } catch (NoSuchMethodError e) {
          sbuf.deleteCharAt(i);
          sbuf.insert(i, "%20");
        }
      }
    }

    return sbuf.toString();
  }

  /**
   * Re-decodes the specified <code>String</code> as UTF-8 from its bytes in
   * the given encoding.
   * 
   * @param char_code The name of the encoding the string was decoded with.
   * @param in_string The <code>String</code> to be converted.
   * @return A newly allocated <code>String</code>, decoded as UTF-8 from the
   *         bytes of the input in the given encoding.
   */
  protected static String i18nConvert(String in_string, String char_code)
  {
    String local_string = in_string;

    // Use default charset for null or "*"
    if (char_code == null || char_code.equals("null") || char_code.equals("*")) {
      char_code = "ISO-8859-1";
    }

    try {
      if (local_string != null) {
        local_string = new String(in_string.getBytes(char_code), "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      // Fall back to ISO-8859-1 if the charset is not supported
      local_string = i18nConvert(in_string, "ISO-8859-1");
    }

    return local_string;
  }

  /**
   * Converts each element of the specified <code>String[]</code> like
   * {@link #i18nConvert(java.lang.String, java.lang.String)}.
   * 
   * @see com.ibm.osg.smfadmin.Utils#i18nConvert(java.lang.String, java.lang.String)
   */
  protected static String[] i18nConvert(String[] in_strings, String char_code)
  {
    // The result has the same length as the input; null elements stay null. A null array is not
    // accepted.
    String[] local_strings = new String[in_strings.length];

    for (int i = 0; i < in_strings.length; i++) {
      local_strings[i] = i18nConvert(in_strings[i], char_code);
    }

    return local_strings;
  }
}
