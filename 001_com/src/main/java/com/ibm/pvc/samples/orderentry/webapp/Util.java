/*
 * Picks a request's locale from the Accept-Language header, splitting each comma-separated entry
 * into language, country, variant and a quality value.
 */
package com.ibm.pvc.samples.orderentry.webapp;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Miscellaneous utilities.
 *
 */
public class Util {
    private static boolean isEmptyString(String s) {
        if(s == null || s.length() == 0) return true;
        return false;
    }
    
    /**
     * Returns the locale with the highest quality value from the
     * Accept-Language header, or the default locale if none is usable.
     */
    public static Locale getLocale(HttpServletRequest req) {
        // A missing or empty header yields the default locale.
        String languages = req.getHeader("Accept-Language");
        if(isEmptyString(languages)) {
            return(Locale.getDefault());
        }
        Locale loc = null;
        double q = 0.0;
        StringTokenizer tok = new StringTokenizer(languages,",");
        while(tok.hasMoreTokens()) {
          String inf = tok.nextToken().trim();
          String g = "";
          String c = "";
          String v = "";
          String l = "";
          double p = 0.0;
          int i = inf.indexOf(';');
          if(i != -1) {
              l = inf.substring(0,i);
              // Skipping three characters drops ';q=', so 'fr-CA;q=0.8' gives d = '0.8'; an
              // unparsable value counts as 1.0.
              String d = inf.substring(i+3, inf.length());
              try {
                  p = new Double(d);
              } catch(Throwable th) {
                  p = 1.0;
              }
          } else {
              l = inf;
              p = 1.0;
          }
          // For 'en-US-x' this gives language 'en', country 'US', variant 'x'.
          int j = l.indexOf('-');
          if(j != -1) {
              g = l.substring(0, j);
              c = l.substring(j+1);
              int k = c.indexOf('-');
              if(k != -1) {
                 v = c.substring(k+1);
                 c = c.substring(0, k);
              }
          } else {
              g = l;
          }
          if(isEmptyString(g)) continue;
          if(g.equals("*")) continue;
          // The strict comparison keeps the earlier entry on a tie, so 'de;q=0.5,fr;q=0.5' yields
          // de.
          if(p > q) {
              q = p;
              loc = new Locale(g,c,v);
          }
          // Short cut...
          if(p == 1.0) {
              break;
          }
        }
        // loc stays null when every entry was skipped or had quality zero or below.
        return (loc==null ? Locale.getDefault() : loc);
    }
}
