/*
 * Compares QNames only by equality: 0 when equal, -1 for every other pair.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import java.util.Comparator;

import javax.xml.namespace.QName;

public class QNameComparator implements Comparator {
	public int compare (Object nl1, Object nl2){
		if(((QName)nl1).equals((QName)nl2)){
			return 0;
		}else{
			return -1;
		}
	}
}
