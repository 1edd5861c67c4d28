package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.wss.internal.context.Context;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.Vector;

/**
 * Implements the AlgorithmParameterSpec object for Exclusive XML
 * canonicalization (C14n).
 *
 */
public class ExcC14nParameterSpec implements AlgorithmParameterSpec {
	
	private String _plistStr;
	private String[] _plist;
	private Context _context;
	
	/**
	 * Creates a new AlgorithmParameterSpec object for Exlusive XML
	 * canonicalization (C14n).
	 * 
	 * Apply this parameter spec to the CanonicalizationMethod objects.
	 * 
	 * @param plistStr
	 *            : inclusive namespace prefix list
	 */
	public ExcC14nParameterSpec(String plistStr, Context context) {
		// The text is kept as given next to the parsed array, so both forms stay available.
		_plistStr = plistStr;
		_plist = string2list(plistStr);
		_context = context;
	}
	
	/**
	 * @param str
	 *            string containing tokens separated by space chars
	 * @return array of tokens
	 */
	final static String[] string2list(String str) {
		// Returns null, not an empty array, for a null or empty string. Each single space ends a
		// token, so "a  b" gives "a", "", "b" and " a" gives "", "a", while a trailing space adds
		// nothing.
		String[] list = null;
		if (str != null) {
			Vector vtokens = new Vector();
			while (str.length() > 0) {
				int i = str.indexOf(' ');
				if (i >= 0) {
					vtokens.addElement(str.substring(0, i));
					str = str.substring(i + 1);
				} else {
					vtokens.addElement(str);
					str = "";
				}
			}
			if (vtokens.isEmpty() == false) {
				list = new String[vtokens.size()];
				int i = 0;
				for (Iterator it = vtokens.iterator(); it.hasNext(); i++)
					list[i] = (String) it.next();
			}
		}
		return list;
	}
	
	public String[] getPrefixList() {
		return _plist;
	}
	
	public String getPrefixListStr() {
		return _plistStr;
	}
	
	public Context getContext() {
		return _context;
	}
}
