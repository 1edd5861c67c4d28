/*
 * Parses raw SOAP bytes into a Message once, then reports the operation it carries, taken from the
 * first body child that is not an empty text element. PortEncoderDecoder's decodeParameters reads
 * the parsed Message through the package-private getMessage.
 */
package com.ibm.pvcws.util.wsdl;

import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;

public class SOAPEnvelope
{
	private Message		_msg;
	
	/**
		*Constructor. Parses the incoming SOAP data using WSJ2ME's SAX interface and
		* creates a Message.
	*/
	public SOAPEnvelope(byte [] bytes, String charSet)
		throws java.io.IOException, javax.xml.parsers.ParserConfigurationException, org.xml.sax.SAXException
	{
		// A null charset falls back to UTF-8.
		String cs = charSet;
		if(cs == null) cs = "UTF-8";
		_msg = MessageContentHandler.parse(bytes, cs);
	}




	/**
	 * Skips empty text children and returns the local name of the first remaining child; returns
	 * null when the body has no such child.
	 */
	public String getOperationName(){

		Body body = _msg.getEnvelope().getBody();
      int nn = body.getNbrChildren();
      for(int cc = 0; cc < nn; ++cc){
			if(!body.getChild(cc).isEmptyTextElem())
				return body.getChild(cc).getQName().getLocalPart();
		}
		
		return null;
	}

	/**
	 * Same scan as getOperationName, but returns the namespace URI of that child.
	 */
	public String getNameSpaceURI(){

		Body body = _msg.getEnvelope().getBody();
      int nn = body.getNbrChildren();
      for(int cc = 0; cc < nn; ++cc){
			if(!body.getChild(cc).isEmptyTextElem())
				return body.getChild(cc).getQName().getNamespaceURI();
		}
		
		return null;
	}
	
	Message getMessage(){
		return _msg;
	}
}
