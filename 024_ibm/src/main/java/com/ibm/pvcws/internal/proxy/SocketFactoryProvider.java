package com.ibm.pvcws.internal.proxy;

import javax.net.ssl.SSLSocketFactory;

public class SocketFactoryProvider {

	public static final String SSL_SOCKET_FACTORY_KEY = "com.ibm.pvcws.SSLSocketFactory";

	/**
	 * If the input object is not already an SSLSocketFactory, the essence of this method is to 
	 * 	1) Load the class 
	 * 	2) Create/Return an instance.
	 * TODO This method should validate that the class implements  SSLSocketFactory also validate
	 * that a default value is supplied in case the class specified for creating the default 
	 * SSLSocketFactory cannot be instantiated.
	 * 
	 * @param inputObject
	 * @return
	 */
	public static SSLSocketFactory getSocketFactory(Object inputObject) {
		// Yields null for null input, and also when a named class cannot be loaded, lacks a public
		// no-argument constructor or is not an SSLSocketFactory, because every exception is
		// ignored.
		SSLSocketFactory ssf=null;
		
		try{
			if(inputObject !=null){
				if(inputObject instanceof SSLSocketFactory){
					//If instance of the class is passed then return this instance
					ssf = (SSLSocketFactory)inputObject;
				}else{
					//Else create a new instance. This would happen if we are passed just the class.
					Class cls = Class.forName((String)inputObject);
					ssf = (SSLSocketFactory)cls.newInstance();
				}
			}
		}catch(Exception e){
			//ignore exception
		}
		
		return ssf;
	}
	
	
}
