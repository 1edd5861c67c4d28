package com.ibm.pvc.samples.orderentry.common;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// Get language specific messages
public class Messages {

  /**
   * Stays null when no bundle can be found for the locale; every lookup then falls back to
   * returning the key itself.
   */
  private static ResourceBundle bundle = null;
  
  // Initialise using the default locale of the JRE
  static {
    setLocale(Locale.getDefault());
  }
  
  //
  // Access code for messages follows below
  //
  
  /**
   * Returns the message text associated with the input key.
   * 
   * @param key The key to the associated message text.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key) {
    // A missing bundle or a missing key yields the key unchanged, so callers always get non-null
    // text to display.
    if (bundle==null) return key;
    try {
      return bundle.getString(key);
    }
    catch (MissingResourceException e) {
      return key;
    }
  }  
  
  /**
   * Returns the message text associated with the input key. The input
   * parameter will replace each occurrence of &#123;0&#125; in the
   * message text.
   * 
   * @param key The key to the associated message text.
   * @param parm1 Object to replace each occurrence of &#123;0&#125; in
   *              the message text.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key, Object parm1) {
    return getString(key, new Object[] {parm1});
  }
  
  /**
   * Returns the message text associated with the input key. The input
   * parameter will replace each occurrence of &#123;0&#125; in the
   * message text.
   * 
   * @param key The key to the associated message text.
   * @param parm1 int to replace each occurrence of &#123;0&#125; in
   *              the message text.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key, int parm1) {
    return getString(key, new Object[] {Integer.toString(parm1)});
  }

  /**
   * Returns the message text associated with the input key. The input
   * parameter will replace each occurrence of &#123;0&#125; in the
   * message text.
   * 
   * @param key The key to the associated message text.
   * @param parm1 char to replace each occurrence of &#123;0&#125; in
   *              the message text.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key, char parm1) {
    return getString(key, new Object[] {String.valueOf(parm1)});
  }
    
  /**
   * Returns the message text associated with the input key. The input
   * parameters will replace each occurrence of &#123;0&#125; and
   * &#123;1&#125; in the message text.
   * 
   * @param key The key to the associated message text.
   * @param parm1 Object to replace each occurrence of &#123;0&#125; in
   *              the message text.
   * @param parm2 Object to replace each occurrence of &#123;1&#125; in
   *              the message text.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key, Object parm1, Object parm2) {
    return getString(key, new Object[] {parm1, parm2});
  }
  
  /**
   * Returns the message text associated with the input key. The input
   * parameters will replace each occurrence of &#123; and &#125;
   * surrounding a single digit in the message text with a corresponding
   * index in the input array. For example a &#123;2&#125; in the message
   * text will be replaced by parms[2]. A digit beyond the end of the
   * array is replaced by <code>&lt;missing argument&gt;</code>.
   * 
   * @param key The key to the associated message text.
   * @param parms An array of substitution parameters.
   * @return The localized message text associated with the input key.
   */
  public static String getString(String key, Object[] parms) {
    String innerResult;
    if (bundle==null) {
      innerResult = key;
    }
    else {
      try {
        innerResult = bundle.getString(key);
      }
      catch (MissingResourceException e) {
        innerResult = key;
      }
    }
    // Formatting runs on the key too when no text was found, so placeholders in a raw key are
    // still substituted.
    String result = format(innerResult, parms);
    return result;
  }
  
  /**
   * Function that inserts in correct argument into message text.
   */
  private static String format(String text, Object[] parms) {
    StringBuffer result = new StringBuffer();

    // Null parameters render as "<null>" rather than failing inside toString.
    String[] stringParms = new String[parms.length];
    for (int i=0;i<parms.length;i++) {
      if (parms[i]==null) {
        stringParms[i] = "<null>";
      }
      else {
        stringParms[i] = parms[i].toString();
      }
    }

    int pos = 0;
    int start = text.indexOf('{',0);
    while (start>=0) {
      // A backslash before { emits a literal { and drops the backslash; for "a\{0}" the output is
      // "a{0}".
      if (start!=0 && text.charAt(start-1)=='\\') {      // escaped {
        // When the escape is the first character there is no text before it to copy.
        if (start!=1) {
          result.append(text.substring(pos, start-1));   // substring down to escape
        }
        result.append('{');
        pos = start + 1;
      }
      else if (start>(text.length()-3)) {                // no room for }
        result.append(text.substring(pos, text.length()));
        pos = text.length();
      }
      else {
        // Only one decimal digit is read, so placeholders run from {0} to {9}; "{12}" is left as
        // literal text.
        byte val = (byte) Character.digit(text.charAt(start+1), 10);
        if (val<0 || text.charAt(start+2)!='}') {        // not a valid arg number
          // An invalid placeholder keeps its { and scanning resumes after it, so "{x}" passes
          // through unchanged.
          result.append(text.substring(pos, start+1));  // keep substring including {
          pos = start + 1;
        }
        else {                                          // valid arg format
          result.append(text.substring(pos, start));
          // An index past the supplied parameters, e.g. {2} with two parameters, becomes "<missing
          // argument>".
          if (val>=stringParms.length) {
            result.append("<missing argument>");
          }
          else {
            result.append(stringParms[val]);
          }
          // Skips the three characters of the placeholder, e.g. "{0}".
          pos = start + 3;
        }
      }
      start = text.indexOf('{',pos);
    }
    
    if (pos<text.length()) {
      result.append(text.substring(pos, text.length()));
    }

    return result.toString();
  }
  
  /**
   * Set of locale to be used on message translations.
   * 
   * @param locale The locale to use for message translations.
   */
  public static void setLocale(final Locale locale) {
    try {
      // The bundle is loaded inside a privileged block so lookup succeeds under a security manager
      // regardless of the caller's permissions.
      bundle = (ResourceBundle) AccessController.doPrivileged(new PrivilegedAction() {
        public Object run() {
          return ResourceBundle.getBundle("com.ibm.pvc.samples.orderentry.common.ExternalMessages",locale);
        }
      });
    }
    catch (MissingResourceException e) {
      // An unavailable bundle is not an error; lookups revert to returning keys.
      bundle = null;
    }
  }  
}
