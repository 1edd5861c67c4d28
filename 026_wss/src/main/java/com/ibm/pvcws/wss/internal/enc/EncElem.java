/*
 * Wraps a message part chosen for encryption, with a flag that is true for content-only encryption
 * and the Id given to its EncryptedData.
 */
package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;

public class EncElem extends Elem{
     protected boolean _type;
     protected Elem _elem;
     protected String _uri;
     
     
     public EncElem(boolean type, Elem elem){
         	super(elem.qName, elem.parent);
			_type = type;
         	_elem = elem;
         
     }

	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}
}
