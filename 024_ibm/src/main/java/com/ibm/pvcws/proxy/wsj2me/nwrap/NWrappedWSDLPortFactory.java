/*
 * Returns a port for an interface class: it looks in the static mapping first, otherwise it
 * converts the interface with ExtendedInterfaceToPort and maps the result and its collected types
 * through PortMapper.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.util.Hashtable;

public class NWrappedWSDLPortFactory{
	
	private static Hashtable nWrapPortMapping=new Hashtable();
	
	public static NWrapPort getNWrapPort(String location,Class interfaceClass) throws NWrapException{
		NWrapPort nWrapPort=(NWrapPort)nWrapPortMapping.get(interfaceClass);
		if (nWrapPort==null){
			ExtendedInterfaceToPort extendedInteToPort=new ExtendedInterfaceToPort();
			WSDLPort input=extendedInteToPort.convert(location,interfaceClass);
			nWrapPort=PortMapper.createNWrapPortFromWSDLPort(input,extendedInteToPort.types);
		}
		return nWrapPort;
	}

}
