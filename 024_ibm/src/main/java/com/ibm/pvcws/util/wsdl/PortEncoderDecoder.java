/*
 * Reads a WSDL document, takes the first port it describes, and builds one encoder/decoder per
 * operation of that port. Each one turns Java values into SOAP envelope XML and back through
 * MarshalOperation objects. The constructor does all the setup; callers then find an operation by
 * name with getOperation or walk them with getOperations. Each operation holds two marshalers
 * sharing one factory: one built on the request/response element names, and a fallback built on
 * the operation's own qname, which decodeResults tries when the first yields nothing.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.marshal.MarshalOperation;
import com.ibm.pvcws.internal.service.WebSvcServerImpl;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.JAXRPCException;

import org.xml.sax.SAXException;

/**
 * Imlemenation of class supporting encoding and decoding of parameters and return values for an entire
 * port.
 */
public class PortEncoderDecoder {
	
	/**
	 * Vector of the operations in the port.
	 */
	Vector _ops;
	/**
	 * The port to be encoded/decoded
	 */
	Port _port;
	/**
	 * The WSDL as XML.
	 */
	String _wsdl;

	/**
	 * Implementation class for a single operation of the port.
	 */
	private class EncoderDecoderImpl implements EncoderDecoder{
	
		/**
		 * Name of the opertion
		 */
		String name;

		/**
		 * The specialElement describing the input operations parameters.
		 */
		SpecialElement inElement;
		/**
		 * The specialElement describing the operation return values.
		 */
		SpecialElement outElement;

		/**
		 * The marshal operation to use to perform the encode/decode operations.
		 */
		MarshalOperation marshaler;

		/**
		 * Marshal operation built on elements named after the operation, used as a fallback when decoding results.
		 */
		MarshalOperation marshalerBug;

		/**
		 * The types in the port we are marshalling
		 */
		Hashtable types;
		

		/**
		 * Fields are filled in by the PortEncoderDecoder constructor right after creation; an
		 * instance used before that has null marshalers.
		 */
		protected EncoderDecoderImpl(){}

		//From EncoderDecoder
		public String getOperationName(){
		    return name;
		}
		//From EncoderDecoder
		public PortEncoderDecoder getPort(){
		    // Returns the enclosing PortEncoderDecoder that built this operation.
		    return PortEncoderDecoder.this;
		}

		//From EncoderDecoder
		public String encodeParameters( Object [] objs )
			throws JAXRPCException, IOException, SAXException
			{
				Tracer.log(4,"EncoderDecoderImpl:In encodeParameters() performing encode operation ");
				// encodeOperation builds the whole request message from the argument array; only
				// its envelope is turned into XML.
				Message e = marshaler.encodeOperation(objs);
				return e.getEnvelope().toXMLString(false);
			}
			
		//From EncoderDecoder
		public Object [] decodeParameters(String parms)
		 throws java.io.UnsupportedEncodingException, java.io.IOException,
		        javax.xml.parsers.ParserConfigurationException, SAXException
			{
			
				Tracer.log(4,"EncoderDecoderImpl:In decodeParameters() performing decode operation ");

				// The string is encoded as UTF-8 and the parser is given the same charset, so the
				// bytes and the declared encoding agree.
				byte [] b = parms.getBytes("UTF-8");
				Message m = MessageContentHandler.parse(b, "UTF-8");
			
			
				
				Body body = m.getEnvelope().getBody();

				// Parameters are read from the body against the request element built from
				// qRequest; the cast relies on decodeElement returning an Object array.
				Object [] o = (Object [])marshaler.decodeElement(inElement, body);

				return o;
			}

		//From EncoderDecoder
		public Object [] decodeParameters(SOAPEnvelope parms)
			throws java.io.UnsupportedEncodingException, java.io.IOException,
				javax.xml.parsers.ParserConfigurationException, SAXException
				{

					Tracer.log(4,"EncoderDecoderImpl:In decodeParameters() decoding SOAP Envelope ");

					// Uses the Message that SOAPEnvelope already parsed, so no second parse is
					// done; decoding is the same as in the String form.
					Message m = parms.getMessage();
					Body body = m.getEnvelope().getBody();
					Object [] o = (Object [])marshaler.decodeElement(inElement, body);
					return o;
				}

		
		//From EncoderDecoder
		public String encodeResults(Object result)
		 throws JAXRPCException, IOException, SAXException
		 {
			Tracer.log(4,"EncoderDecoderImpl:In encodeResults() performing encoding results ");

			// Envelope and Body are built by hand and linked both ways, with the parent passed to
			// the constructor and the child added to the parent, so encodeElement can append the
			// response element under the body.
			Message m = new Message();
			Envelope e = new Envelope(m, null);
			m.addChild(e);	
			Body body = new Body(e, null);
			e.addChild(body);

			
			// The single result is wrapped in a one-element array to match the element's part
			// list.
			marshaler.encodeElement(outElement, new Object []{result}, body);

			return m.getEnvelope().toXMLString(false);
		
		}

		//From EncoderDecoder
		public Object decodeResults(String result)
			throws IOException, ParserConfigurationException, SAXException
			{
				Object ret = null;

				Tracer.log(4,"EncoderDecoderImpl:In decodeResults() performing decoding results ");

				Message m = MessageContentHandler.parse(result.getBytes("UTF-8"), "UTF-8");

				
							// First attempt uses the marshaler built on qRequest/qResponse; a
							// JAXRPCException here is swallowed so the fallback still runs.
							try{
								ret = marshaler.decodeOperation(m);

								ret = getResult(ret);
							}
							catch(JAXRPCException t){}
							
							// Fallback marshaler built on the operation qname; exceptions from
							// this attempt reach the caller. If the first attempt throws or yields
							// {} (unwrapped to null), this second decode decides the result.
							if(ret==null)
								ret = getResult(marshalerBug.decodeOperation(m));

					
				return ret;
			}

		
		/**
		 * Unwraps a decoded result: an Object array gives its first element, or null when empty;
		 * any other value is returned unchanged. So {42} gives 42 and {} gives null.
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
		
		//From EncoderDecoder
		public String encodeFault(Throwable t)
			throws SAXException, IOException
			{
			
				Tracer.log(4,"EncoderDecoderImpl:In encodeFault() performing encoding faults");


				// A server object is created only to reuse its fault-to-SOAP conversion with this
				// operation's marshaler and type table; isCASWebservice is set before converting.
				WebSvcServerImpl s = new WebSvcServerImpl(marshaler, types);
				s.isCASWebservice = true;
				return s.convertFaultToSOAP(t).getEnvelope().toXMLString(false);
			}
			
		

		
	}

	/**
	 * keepWsdl decides whether the WSDL text stays readable through getWSDL; when false it is
	 * dropped once parsed.
	 */
	public PortEncoderDecoder(InputStream is, ClassLoader loader, boolean keepWsdl)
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
			_wsdl = sb.toString();

			WSDLGleaner gleaner = new WSDLGleaner();
			// Re-encoded with the same UTF-8 used to read it.
			gleaner.glean(new ByteArrayInputStream(_wsdl.getBytes("UTF-8")));

			if(!keepWsdl) _wsdl = null;
			
			// Only the first port in the gleaner's enumeration is used; any further ports in the
			// same WSDL are ignored.
			Enumeration e = gleaner.ports.elements();

			if(e.hasMoreElements()){
				_port = (Port)e.nextElement();
			}
			else
				throw new JAXRPCException("No port definition found in WSDL");
			
			// A port with no operations is rejected up front with JAXRPCException naming the port.
			if(_port.ops.length < 1){
				throw new JAXRPCException("No operations defined in port " + getPortName());
			}

			_ops = new Vector();

			
			
			for(int cc = 0; cc < _port.ops.length; ++cc){

		 
				EncoderDecoderImpl o = new EncoderDecoderImpl();
				o.name = _port.ops[cc].name;
				o.inElement = new SpecialElement(_port.ops[cc].qRequest, _port.ops[cc].in);
				o.outElement = new SpecialElement(_port.ops[cc].qResponse, _port.ops[cc].out);

				// One factory per operation, built from that operation's type table and shared by
				// both of its marshalers.
				DefaultMarshalFactory fact = new DefaultMarshalFactory(loader, _port, _port.ops[cc].types);
				o.marshaler = new MarshalOperation(_port.ops[cc].qname,
										o.inElement,
										o.outElement,
										fact);
										
				o.types = _port.ops[cc].types;
										
				// Fallback elements use the operation qname for both request and response instead
				// of qRequest/qResponse.
				SpecialElement  bugIn = new SpecialElement(_port.ops[cc].qname, _port.ops[cc].in);
				SpecialElement  bugOut = new SpecialElement(_port.ops[cc].qname, _port.ops[cc].out);
				
				o.marshalerBug = new MarshalOperation(_port.ops[cc].qname,
										bugIn,
										bugOut,
										fact);


				_ops.addElement(o);				
			}
		
		
		}

	/**
	 * Linear search in port order where the first match wins; an unknown name throws a plain
	 * Exception whose message is the name, and a null name throws NullPointerException.
	 */
	public EncoderDecoder getOperation(String name)
		throws Exception
		{
			for(int cc = 0; cc < _ops.size(); ++cc)
				if(name.equals(((EncoderDecoderImpl)_ops.get(cc)).name))
					return (EncoderDecoder)_ops.get(cc);

			throw new Exception(name);
		}

	public Enumeration getOperations(){
	
		return _ops.elements();
	
	}

	public String getPortName(){
		return _port.qname.getLocalPart();
	}

	/**
	 * Null when the object was built with keepWsdl false.
	 */
	public String getWSDL(){
		return _wsdl;
	}
	
}
