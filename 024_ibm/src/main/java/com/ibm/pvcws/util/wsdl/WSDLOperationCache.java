/*
 * Keeps WSDLPortDescription objects loaded from classpath resources, files or streams, and indexes
 * each port's operations under the key "portName:operationName". This lets an incoming SOAP
 * message be mapped to its Serializer. Ports stay in load order in a Vector, while operations live
 * in a Hashtable. Loading a second port with the same name and operation therefore replaces the
 * earlier operation entry, but both ports remain listed.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.internal.jaxrpc.soap.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.xml.sax.SAXException;

public class WSDLOperationCache {
	private Vector m_ports;
	private Hashtable m_ops = new Hashtable();

	public WSDLOperationCache() {
	    m_ports = new Vector();
	}
	

	/**
	 * Resolves the name through this class's class loader; a missing resource becomes
	 * FileNotFoundException instead of a null stream.
	 */
	public WSDLPortDescription loadAsResource(String name) throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
	{
		InputStream is = getClass().getClassLoader().getResourceAsStream(name);
		if (is == null)
		{
			throw new FileNotFoundException(name);
		}
		
		return load(is, getClass().getClassLoader());
	}


	public WSDLPortDescription loadFromFile(String name) throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
	{
		InputStream is = new FileInputStream(name);
		return load(is, getClass().getClassLoader());
	}


	/**
	 * Same as the two-argument load, but always uses this class's class loader for the port's
	 * types.
	 */
	public WSDLPortDescription load(InputStream is) throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
	{
		WSDLPortDescription port = new WSDLPortDescription(is, getClass().getClassLoader());
		 m_ports.addElement(port);
        
		Enumeration ops = port.getOperations();
		while (ops.hasMoreElements()){
			Serializer op = (Serializer)ops.nextElement();
			String opName = port.getPortName() + ":" + op.getOperationName();
			// Example key: operation "add" of port "Calc" is stored as "Calc:add".
			m_ops.put(opName, op);
		}
		
		return port;
	}
	

	
	public WSDLPortDescription load(InputStream is, ClassLoader classLoader)throws IOException, SAXException, NoSuchFieldException, ClassNotFoundException
	{
		WSDLPortDescription port = new WSDLPortDescription(is, classLoader);
		 m_ports.addElement(port);
        
		Enumeration ops = port.getOperations();
		while (ops.hasMoreElements()){
			Serializer op = (Serializer)ops.nextElement();
			String opName = port.getPortName() + ":" + op.getOperationName();
			m_ops.put(opName, op);
		}
		
		return port;
	}

	/**
	 * Lookup an operation associated with a given SOAP message
	 * @param portName
	 * @param m
	 */
	public Serializer lookupOperation(String portName, Message m)
	{
		// The operation name comes from the first non-empty child of the message body; when the
		// body has none, the name is null and the key ends in "null".
		String operationName = WSDLPortDescription.getOperationName(m);
		String opName = portName + ":" + operationName;
		
		return (Serializer)m_ops.get(opName);
	}
	
	public Serializer lookupOperation(String portName, String operationName)
	{
		String opName = portName + ":" + operationName;
		return (Serializer)m_ops.get(opName);
	}
	
	/**
	 * Linear search that returns the first port loaded under that name, or null.
	 */
	public WSDLPortDescription getPort(String portName)
	{
		for(int cc = 0; cc < m_ports.size(); ++cc){
			WSDLPortDescription p = (WSDLPortDescription)m_ports.elementAt(cc);
			if(p.getPortName().equals(portName))
				return p;
		}
		
		return null;
	}
	
	public Iterator getPorts()
	{
		return m_ports.iterator();
	}
	
}
