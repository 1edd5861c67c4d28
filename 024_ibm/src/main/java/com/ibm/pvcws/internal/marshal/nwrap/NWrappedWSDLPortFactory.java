/*
 * Returns the NWrapPort for a service class. A port already present in nWrapPortMapping is reused.
 * Otherwise the class is converted to a WSDL port, and PortMapper builds the NWrapPort from that
 * port and the converter's type table.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.internal.wsdl.Port;

import java.util.Hashtable;

public class NWrappedWSDLPortFactory {
	
	private static Hashtable nWrapPortMapping = new Hashtable();
	
	
	public static NWrapPort getNWrapPort(String endPointURLStr, Class d) throws NWrapException{
		NWrapPort nWrapPort = (NWrapPort) nWrapPortMapping.get(d);
		
		if(nWrapPort==null){
			ExtendedInterfaceToPort conv = new ExtendedInterfaceToPort();
			Port p = conv.convert(endPointURLStr, d);
			nWrapPort = PortMapper.createNWrapPortFromWSDLPort(p, conv.types);
		}
		
		return nWrapPort;
	}

}
