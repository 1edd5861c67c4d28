/*
 * Keeps an in-memory list of alias, key password and key name triples and looks entries up by
 * either alias or key name. Entries are appended in order, so each lookup is a linear scan where
 * the first match wins and later duplicates are never returned.
 */
package com.ibm.pvcws.wss;

import java.util.Enumeration;
import java.util.Vector;

public class KeyMappings {

    /**
     * Holds KeyMapping entries in insertion order. Duplicates are kept rather than replaced.
     */
    private Vector _mappings;

    private class KeyMapping {

	private String _alias;
	private String _keypass;
	private String _keyname;

	private KeyMapping( String alias, String keypass, String keyname ) {
	    _alias = alias;
	    _keypass = keypass;
	    _keyname = keyname;
	}

	private String getAlias() {
	    return _alias;
	}

	private String getKeypass() {
	    return _keypass;
	}

	private String getKeyname() {
	    return _keyname;
	}

    }

    protected KeyMappings() {
	_mappings = new Vector();
    }

    protected void addMapping( String alias, String keypass, String keyname ) {
       _mappings.addElement( new KeyMapping( alias, keypass, keyname ) );
    }

    /**
     * Returns the key name of the first entry whose alias equals the argument, or null if none
     * matches.
     */
    protected String getKeyName( String alias ) {
	Enumeration  enumeration = _mappings.elements();
	if (enumeration != null) {
	    KeyMapping km;
	    while (enumeration.hasMoreElements()) {
		km = (KeyMapping)enumeration.nextElement();
		if (km.getAlias().equals( alias ) ) {
		    return km.getKeyname();
		}
	    }
	}
	return null;
    }

    /**
     * Returns a two-element array of {alias, keypass} for the first entry whose key name matches,
     * or null when there is none.
     */
    protected String[] getAlias( String keyname ) {
	Enumeration  enumeration = _mappings.elements();
	if (enumeration != null) {
	    KeyMapping km;
	    while (enumeration.hasMoreElements()) {
		km = (KeyMapping)enumeration.nextElement();
		if (km.getKeyname().equals( keyname ) ) {
		    String[] ret = { km.getAlias(), km.getKeypass() };
		    return ret;
		}
	    }
	}
	return null;
    }

}
