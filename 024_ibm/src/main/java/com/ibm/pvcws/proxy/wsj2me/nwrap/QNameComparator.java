package com.ibm.pvcws.proxy.wsj2me.nwrap;

import java.util.Comparator;

import javax.xml.namespace.QName;

/**
 * Utility class to compare two QNames.
 * Equal QNames compare as 0, all others are ordered by namespace URI, then local part.
 */
public class QNameComparator implements Comparator {
	
	/** 
	 * This method does the QNames comparison 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object obj1, Object obj2) {		
		QName qname1 = (QName)obj1;
		QName qname2 = (QName)obj2;
		if(qname1.equals(qname2)){
			return 0;		
		}
		int result = compareStrings(qname1.getNamespaceURI(), qname2.getNamespaceURI());
		if(result != 0){
			return result;
		}
		return compareStrings(qname1.getLocalPart(), qname2.getLocalPart());
	}

	private static int compareStrings(String s1, String s2) {
		return (s1 == null ? "" : s1).compareTo(s2 == null ? "" : s2);
	}
}
