package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.marshal.MarshalOperation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

public class WSDLPortDescription {
	/**
	 * Vector of the operations in the port.
	 */
	Vector m_ops;
	/**
	 * The port to be encoded/decoded
	 */
	Port m_port;
	/**
	 * The WSDL as XML.
	 */
	String m_wsdl;

	/**
	 * Each operation holds two element sets: the WS-I style request and response names, and a
	 * variant named after the operation. Parameters always use the operation-named variant.
	 */
	private class OpDescription implements Serializer
	{
	
		/**
		 * Name of the protocol message name
		 */
		String name;
		/**
		 * WS-I defined input element (for 1.0 serialization)
		 */
		SpecialElement inElementBug;
		/**
		 * WS-I defined output element (for 1.0 serialization)
		 */
		SpecialElement outElementBug;
		/**
		 * The BUG marshal operation to use to perform the encode/decode operations.
		 */
		MarshalOperation marshalerBug;
		/**
		 * The WS-I defined input element (for 1.1 serialization)
		 */
		SpecialElement inElement;
		/**
		 * The WS-I defined output element (for 1.1 serialization)
		 */
		SpecialElement outElement;
		/**
		 * The marshal operation to use to perform the encode/decode operations.
		 */
		MarshalOperation marshaler;

		protected OpDescription(){}

		//From Serializer
		public String getOperationName(){
		    return name;
		}
		//From Serializer
		public WSDLPortDescription getPort(){
		    return WSDLPortDescription.this;
		}

		//From Serializer
		public String encodeParameters( Object [] objs )
			throws JAXRPCException, IOException, SAXException
			{
				return marshalerBug.encodeOperation(objs).getEnvelope().toXMLString(false);
			}
			
		//From Serializer
		public Object [] decodeParameters(String parms)
		 throws java.io.UnsupportedEncodingException, java.io.IOException,
		        javax.xml.parsers.ParserConfigurationException, SAXException
			{
				return decodeParameters( MessageContentHandler.parse(parms.getBytes("UTF-8"), "UTF-8") );
			}
			
			
		public Object [] decodeParameters(Message m)
		 throws java.io.UnsupportedEncodingException, java.io.IOException,
		        javax.xml.parsers.ParserConfigurationException, SAXException
			{
				Body body = m.getEnvelope().getBody();
				Object [] o = (Object [])marshalerBug.decodeElement(inElementBug, body);
				return o;
			}


		//From Serializer
		public String encodeResults(Object result)
		 throws JAXRPCException, IOException, SAXException
		 {
			Message m = new Message();
			Envelope e = new Envelope(m, null);
			m.addChild(e);	
			Body body = new Body(e, null);
			e.addChild(body);

			// When true, which is the default, results are written with the operation-named
			// element; otherwise with the response element.
			if (m_compatableWith11)
			{
			marshalerBug.encodeElement(outElementBug, new Object []{result}, body);
			}
			else
			{
			marshaler.encodeElement(outElement, new Object []{result}, body);
			}

			return m.getEnvelope().toXMLString(false);
		
		}

		//From Serializer
		public Object decodeResults(String result)
			throws IOException, ParserConfigurationException, SAXException
			{
				Object ret = null;

				Message m = MessageContentHandler.parse(result.getBytes("UTF-8"), "UTF-8");

							// A JAXRPCException from the first decoder is ignored; a null or empty
							// result then goes to the operation-named decoder, whose exceptions
							// propagate.
							try{
								// Decode 1.1 results first and extract the return value
								ret = marshaler.decodeOperation(m);
								ret = getResult(ret);
							}
							catch(JAXRPCException t){}
							// if there was no value, try 1.0
							if(ret==null)
								ret = getResult(marshalerBug.decodeOperation(m));

					
				return ret;
			}

		
		/**
		 * Returns the first element of an array result, null for an empty array, or the value
		 * itself otherwise.
		 */
		private Object getResult(Object o)
		{
			if(o instanceof Object[]){
				Object [] oa = (Object[])o;
				if(oa.length < 1) return null;
				return oa[0];
			}
			else
				return o;
		}
		
	}


	/**
	 * Initializes the rquired data.  For 1.1 compatable with servers we have to do the
	 * 1.1 convention.
	 */
	public WSDLPortDescription(InputStream is, ClassLoader loader)
		throws java.io.IOException, SAXException, NoSuchFieldException, java.lang.ClassNotFoundException
		{
			StringBuffer sb = new StringBuffer();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte [] buf = new byte[1024];
			int n;
			// All bytes are collected first and decoded once, so a multi-byte UTF-8 character
			// split across reads stays whole.
			while((n=is.read(buf))>=0)
				bos.write(buf, 0, n);
			sb.append(new String(bos.toByteArray(), "UTF-8"));
			m_wsdl = sb.toString();

			WSDLGleaner gleaner = new WSDLGleaner();
			// Re-encoded as UTF-8 before parsing.
			gleaner.glean(new ByteArrayInputStream(m_wsdl.getBytes("UTF-8")));

			// m_cacheWSDL is still false during construction, so getWSDL returns null for
			// instances built this way.
			if(!m_cacheWSDL) m_wsdl = null;
			
			Enumeration e = gleaner.ports.elements();

			// If the WSDL has no port, m_port stays null and the next line throws
			// NullPointerException.
			if(e.hasMoreElements()){
				m_port = (Port)e.nextElement();
			}

			int nn = m_port.ops.length;
			m_ops = new Vector();

			for(int cc = 0; cc < m_port.ops.length; ++cc){
				OpDescription o = new OpDescription();
				o.name = m_port.ops[cc].name;

				// set up the bug WS-I inspired 1.0 elements
				o.inElementBug = new SpecialElement(m_port.ops[cc].qname, m_port.ops[cc].in);
				o.outElementBug = new SpecialElement(m_port.ops[cc].qname, m_port.ops[cc].out);

				// set up the 1.1 ws-i compliant elements
				o.inElement = new SpecialElement(m_port.ops[cc].qRequest, m_port.ops[cc].in);
				o.outElement = new SpecialElement(m_port.ops[cc].qResponse, m_port.ops[cc].out);

				DefaultMarshalFactory fact = new DefaultMarshalFactory(loader, m_port, m_port.ops[cc].types);

				// get marshaling operation based on the bug elements
				o.marshalerBug = new MarshalOperation(m_port.ops[cc].qname,
										o.inElementBug,
										o.outElementBug,
										fact);

				// get marshaling operation based on the 1.1 elements
				o.marshaler = new MarshalOperation(m_port.ops[cc].qname,
										o.inElement,
										o.outElement,
										fact);

				m_ops.addElement(o);
			}
		
		}

	public String getDescription(){
		return m_description;
	}
	
	/**
	 * Linear search; throws a plain Exception carrying the name when nothing matches.
	 */
	public Serializer getOperation(String name)
		throws Exception
		{
			for(int cc = 0; cc < m_ops.size(); ++cc)
				if(name.equals(((OpDescription)m_ops.get(cc)).name))
					return (Serializer)m_ops.get(cc);

			throw new Exception(name);
		}

	public Enumeration getOperations(){
	
		return m_ops.elements();
	
	}

	public String getPortName(){
		return m_port.qname.getLocalPart();
	}

	public String getWSDL(){
		return m_wsdl;
	}
	
	public boolean isClientAuth()
	{
		return m_requiresClientAuth;
	}
		
	public boolean isSecureConnection()
	{
		return m_requiresSecureConnection;
	}

	boolean m_requiresClientAuth = false;
	boolean m_requiresSecureConnection = false;
	boolean m_cacheWSDL = false;

	boolean m_compatableWith11 = true;

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description)
	{
		this.m_description = description;
	}
	/**
	 * @param requiresClientAuth The requiresClientAuth to set.
	 */
	public void setRequiresClientAuth(boolean requiresClientAuth)
	{
		this.m_requiresClientAuth = requiresClientAuth;
	}
	/**
	 * @param requiresSecureConnection The requiresSecureConnection to set.
	 */
	public void setRequiresSecureConnection(boolean requiresSecureConnection)
	{
		this.m_requiresSecureConnection = requiresSecureConnection;
	}

	/**
	 * Change whether we are using the 1.0 bug way of 1.1 compatable.
	 * @param b The compatibility setting to use when encoding results.
	 */
	public void SetCompatableWith11(boolean b)
	{
		this.m_compatableWith11 = b;
	}

	private String m_description = "";

	/**
	 * The first body child that is not empty text gives the operation name; null if there is none.
	 */
	public static String getOperationName(Message m){
		Body body = m.getEnvelope().getBody();
	      int nn = body.getNbrChildren();
	      for(int cc = 0; cc < nn; ++cc){
			if(!body.getChild(cc).isEmptyTextElem())
					return body.getChild(cc).getQName().getLocalPart();
		}
		
		return null;
	}
}
