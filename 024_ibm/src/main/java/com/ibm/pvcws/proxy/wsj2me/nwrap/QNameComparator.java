package com.ibm.pvcws.proxy.wsj2me.nwrap;

import java.util.Comparator;

import javax.xml.namespace.QName;

/**
 * Utility class to compare two QNames.
 * Equal QNames compare as 0, all others as -1.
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
		return -1;
	}
}
