/*
 * Static entry points that build a WSDLProxy from WSDL given as a string or a stream, then return
 * a proxy object for a Java interface. Classes are resolved through the interface's own class
 * loader. The stream form of getProxy logs any failure and returns null. The getWSProxy forms
 * rethrow the checked SAX, IO, class-lookup and field exceptions wrapped in JAXRPCException.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.internal.proxy.WSDLProxy;
import com.ibm.pvcws.internal.trace.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;

import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

public class WSDLProxyFactory
{

	public static Object getProxy(Class type, String wsdl, Dictionary classes)
	{
		// Delegates to WSDLProxy's static helper, so failure handling for this form is decided
		// there.
		return WSDLProxy.getProxy(type, wsdl, classes);
	}
	
	public static Object getProxy(Class type, InputStream is, Dictionary classes){
		try{
			WSDLProxy proxy = new WSDLProxy(type.getClassLoader(), is, classes);
			return proxy.getInterface(type);
		}
        catch(Exception t)
        {
			// Logged at level 1 with the cause; callers must check for a null return.
			Logger.log(1, t.getMessage(), t);
			return null;
		}
	}
	
	public static Object getWSProxy(Class type, String wsdl, Dictionary classes)
		throws JAXRPCException
	{
		try{
			WSDLProxy proxy = new WSDLProxy(type.getClassLoader(), wsdl, classes);
			return proxy.getInterface(type);
		}
		catch(SAXException e){
			// Each checked failure is wrapped unchanged as the cause, so callers handle one
			// unchecked type.
			throw new JAXRPCException(e);
		}
		catch(IOException e){
			throw new JAXRPCException(e);
		}
		catch(ClassNotFoundException e){
			throw new JAXRPCException(e);
		}
		catch(NoSuchFieldException e){
			throw new JAXRPCException(e);
		}
	}

	public static Object getWSProxy(Class type, InputStream is, Dictionary classes)
		throws JAXRPCException
	{
		try{
			WSDLProxy proxy = new WSDLProxy(type.getClassLoader(), is, classes);
			return proxy.getInterface(type);
		}
		catch(SAXException e){
			throw new JAXRPCException(e);
		}
		catch(IOException e){
			throw new JAXRPCException(e);
		}
		catch(ClassNotFoundException e){
			throw new JAXRPCException(e);
		}
		catch(NoSuchFieldException e){
			throw new JAXRPCException(e);
		}
	}


}
