/*
 * Builds a document/literal SOAP WSDL document as a single string from a Port and its operations.
 * Every namespace found among the first operation's type keys gets a numeric prefix, with XML
 * Schema fixed at ns0. Complex types are then rendered into one buffer per namespace. The output
 * is assembled in order: the header with namespace declarations, a types section with one schema
 * per namespace plus the wrapper elements, then messages, portType, binding and service. The
 * prefix table and the fault-type table are shared with the helper methods that write elements.
 */
package com.ibm.pvcws.internal.marshal;

import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

public class PortToWSDL {

	static String header = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<definitions \n" +	
				"  xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n" +
				"  xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
				"  xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\"\n" + 
				"  xmlns=\"http://schemas.xmlsoap.org/wsdl/\"\n";					

	static String footer = 
			"</definitions>\n";
	
	/**
	 * Requires port.ops to hold at least one operation and extraPath to be non-null; extraPath is
	 * written verbatim as the soap:address location.
	 */
	public static String generateWSDL(Port port, String extraPath) {
		
		int mark2 = extraPath.indexOf('/', 8);
		extraPath.indexOf('/', mark2+1);
				
		int opsLen = port.ops.length;
		QName qn = port.qname;
		String name = qn.getLocalPart();
		String tns = qn.getNamespaceURI();
		// Maps a namespace URI string to an Integer n; n becomes both the "ns"+n prefix in the
		// output and the index into xsdpart.
		Hashtable nsprefix = new Hashtable();
	
		int current = 0;
		// always allow xml-schema as ns0:
		nsprefix.put("http://www.w3.org/2001/XMLSchema", new Integer(current++));
		// Type definitions come only from the first operation's types table, so an empty ops array
		// throws ArrayIndexOutOfBoundsException here.
		Operation op0 = port.ops[0];
		Hashtable types = op0.types;
		
		// for each type, separate by namespace
		Enumeration ett = types.keys();
		
		// Maps each fault part name QName to its type QName across all operations; a part name
		// repeated in several operations keeps only the last type put.
		Hashtable faultTypes = new Hashtable();
		// Maps a type QName to the QName of the base type it extends, merged from every
		// operation's faultExtension table.
		Hashtable extendedFaultTypes = new Hashtable();
		Operation[] ops = port.ops;
		QPart[] qeParts = null;
		for(int i = 0; i < ops.length; i++) {
			qeParts = ops[i].fault;
			if(qeParts != null) {
				for(int j = 0; j < qeParts.length; j++) {
					if(qeParts[j] != null)
						faultTypes.put(qeParts[j].name, qeParts[j].qType);
				}
			}
		}

		for(int i = 0; ops != null && i < ops.length; i++) {
			if(ops[i].faultExtension != null)
				extendedFaultTypes.putAll(ops[i].faultExtension);
		}
		
		// get all namespaces
		while(ett.hasMoreElements()) {
			QName n = (QName)ett.nextElement();
			// QNameElement keys are skipped in both passes, so they neither claim a prefix nor
			// produce a complexType.
			if(n instanceof QNameElement)
				continue;
			
			// Example: type keys in urn:a and urn:b yield XML Schema=0 and then 1 and 2 for the
			// two namespaces, in whatever order the Hashtable enumerates them.
			Object nsa = nsprefix.get(n.getNamespaceURI());
			if(nsa == null) {
				nsprefix.put(n.getNamespaceURI(), new Integer(current++));
			}
		}
		
		// Sized to the number of assigned prefixes; a slot stays null when no type key lives in
		// that namespace, and the types loop then emits no schema for it.
		StringBuffer xsdpart[] = new StringBuffer[current]; // one for each namespace
		
		// calculate xsd
		ett = types.keys();
		while(ett.hasMoreElements()) {
			QName n = (QName)ett.nextElement();
			if(n instanceof QNameElement)
				continue;
			
			Integer ns = (Integer)nsprefix.get(n.getNamespaceURI());
			int nso = ns.intValue();
			StringBuffer soe = xsdpart[nso];
			if(soe == null) {
				soe = new StringBuffer();
				xsdpart[nso] = soe;
			}
			
			QPart[] parts = (QPart[])types.get(n);

			// A type registered as a fault extension is written as complexContent extending its
			// base type; any other type is written as a plain sequence of its parts.
			if(extendedFaultTypes.get(n) == null) {
				soe.append(" <complexType name=\"" + n.getLocalPart() + "\">\n");
	
				soe.append("   <sequence>\n");
				
				for(int i = 0; i < parts.length; i++) {
					formatElement(soe, 
									parts[i].name.getLocalPart(), 
									parts[i].minOccurs, 
									parts[i].maxOccurs, 
									parts[i].isNillable,
									parts[i].qType.getLocalPart(), 
									"ns" + nsprefix.get(parts[i].qType.getNamespaceURI()));

				}
				soe.append("   </sequence>\n");
				
				soe.append(" </complexType>\n");
			} else {
				QName extQName = (QName)extendedFaultTypes.get(n);
				QName extQType = null;
				// The base type's prefix comes from the same table, so the base namespace must
				// already have a number for a real prefix to appear.
				Integer prefix = getExtensionPrefix(extQName, nsprefix);
				soe.append(" <complexType name=\"" + n.getLocalPart() + "\">\n");					
				soe.append("   <complexContent>\n");
				soe.append("   <extension base=\"ns" + prefix + ":" + extQName.getLocalPart() + "\" >\n");
				soe.append("   <sequence>\n");
				
				for(int i = 0; i < parts.length; i++) {
					formatElement(soe, 
									parts[i].name.getLocalPart(), 
									parts[i].minOccurs, 
									parts[i].maxOccurs, 
									parts[i].isNillable,
									parts[i].qType.getLocalPart(), 
									"ns" + nsprefix.get(parts[i].qType.getNamespaceURI()));

				}
				soe.append("   </sequence>\n");
				soe.append("   </extension>\n");
				soe.append("   </complexContent>\n");
				soe.append(" </complexType>\n");
			}
		}

		// build out wsdl..
			
		StringBuffer wsdl = new StringBuffer();			
		wsdl.append(header);
		
		// Each namespace is declared once, in Hashtable enumeration order, which is not stable
		// across runs.
		Enumeration spaces = nsprefix.keys();
		while(spaces.hasMoreElements()) {
			String ns = (String)spaces.nextElement();			

			wsdl.append(" xmlns:ns" + nsprefix.get(ns) + "=\"" + ns + "\"\n");			
		}

		// pns is bound to the port's own namespace and prefixes every message, element, portType
		// and binding reference below.
		wsdl.append("     xmlns:pns=\"" + tns + "\"\n");
		wsdl.append("     targetNamespace=\"" + tns + "\">\n");
		
		wsdl.append("  <types>\n");

		spaces = nsprefix.keys();
		// Becomes true when some type schema's namespace equals tns, because the wrapper elements
		// were then written inside that schema.
		boolean isDoc = false;
		while(spaces.hasMoreElements()) {
			String ns = (String)spaces.nextElement();
			
			int i = ((Integer)nsprefix.get(ns)).intValue();
			StringBuffer sb = xsdpart[i];
			if(sb != null) {
				wsdl.append(" <schema xmlns=\"http://www.w3.org/2001/XMLSchema\"");
				wsdl.append("  targetNamespace=\"" + ns + "\"");
				wsdl.append(" elementFormDefault=\"qualified\"");
				wsdl.append(">\n");
							
				wsdl.append(sb);
								
				isDoc |= doWrappedElements(tns, ns, opsLen, port, nsprefix, wsdl, faultTypes);												

				wsdl.append(" </schema>\n");						
			}
		}
		
		// When no type shares the target namespace, a separate tns schema is written. It imports
		// every other namespace so that the wrapper elements can refer to their types.
		if(!isDoc) {
			int i = 0;
				wsdl.append(" <schema xmlns=\"http://www.w3.org/2001/XMLSchema\"");
				wsdl.append("  targetNamespace=\"" + tns + "\"");
				wsdl.append(" elementFormDefault=\"qualified\"");
				wsdl.append(">\n");
				
				// add the schema import part...
				spaces = nsprefix.keys();
				while(spaces.hasMoreElements()) {
					String ns = (String)spaces.nextElement();
					if(ns.equals("http://www.w3.org/2001/XMLSchema"))
						continue;
					wsdl.append("<import namespace=\"" + ns + "\"/>\n");												
				}

				doWrappedElements(tns, tns, opsLen, port, nsprefix, wsdl, faultTypes);
				
				wsdl.append(" </schema>\n");						
			
		}
		
		//end schema
		
		wsdl.append(" </types>\n");
				
		// Each operation gets a Request and a Response message. Each message's single "parameters"
		// part points at the wrapper element opName or opNameResponse, which doWrappedElements
		// defines.
		for(int i = 0; i < opsLen; i++) {	
			Operation op = port.ops[i];
			QName opqName = op.qname;

			String opName = opqName.getLocalPart();
	
			wsdl.append(" <message name=\"" + opName + "Request\">\n");										
			wsdl.append("    <part name=\"parameters\" element=\"pns:" + opName + "\" />\n");				
			wsdl.append(" </message>\n");										

			wsdl.append(" <message name=\"" + opName + "Response\">\n");										
			wsdl.append("    <part name=\"parameters\" element=\"pns:" + opName + "Response\" />\n");
			wsdl.append(" </message>\n");										
		}

		Enumeration efaults = faultTypes.keys();	
		String opName = null;
		QName opQName;
		
		// fault messages
		while(efaults.hasMoreElements()) {
			opQName = (QName)efaults.nextElement();
			opName = opQName.getLocalPart();			
			wsdl.append(" <message name=\"" + opName + "\">\n");
			wsdl.append("   <part element=\"pns:" + opName + "\" name=\"fault\"/>\n");			
			wsdl.append(" </message>\n");										
			
		}

		qeParts = null;

		wsdl.append(" <portType name=\"" + name + "\">\n");

		QName opq = null;
		// portType operations refer to the messages above by the same opName+"Request" and
		// opName+"Response" names.
		for(int i = 0; i < opsLen; i++) {	
			Operation op = port.ops[i];
			opq = op.qname;
			opName = opq.getLocalPart();
			wsdl.append(" <operation name=\"" + opName + "\">\n");
			wsdl.append("   <input message=\"pns:" + opName + "Request\" name=\"" + opName + "Request\" />\n");
			wsdl.append("   <output message=\"pns:" + opName + "Response\" name=\"" + opName + "Response\" />\n");

			qeParts = port.ops[i].fault;
			if(qeParts != null) {
				for(int j = 0; j < qeParts.length; j++) {
					if(qeParts[j] != null) {
						// Here the fault message uses the part name, matching the messages above,
						// while the fault name uses the fault's type local name.
						wsdl.append("   <fault message=\"pns:");
						wsdl.append(qeParts[j].name.getLocalPart());
						wsdl.append("\" name=\"");
						wsdl.append(qeParts[j].qType.getLocalPart());
						wsdl.append("\" />\n");
					}
				}
			}
			wsdl.append(" </operation>\n");	
		}
		
		wsdl.append(" </portType>\n");
		
		wsdl.append(" <binding name=\"" + name + "SoapBinding\" type=\"pns:" + name + "\">\n");
		wsdl.append("  <soap:binding style=\"document\"" + 
							"   transport=\"http://schemas.xmlsoap.org/soap/http\" />\n");
		
		for(int i = 0; i < opsLen; i++) {
			Operation op = port.ops[i];
			opq = op.qname;
			opName = opq.getLocalPart();
			wsdl.append("   <operation name=\"" + opName + "\">\n");
			wsdl.append("      <soap:operation soapAction=\"\"/>\n");
			wsdl.append("      <input name=\"" + opName + "Request\">\n");
			wsdl.append("        <soap:body use=\"literal\" />\n");
			wsdl.append("      </input>\n");
			wsdl.append("      <output name=\"" + opName + "Response\">\n");
			wsdl.append("        <soap:body use=\"literal\" />\n");
			wsdl.append("      </output>\n");
				
            // output fault content, if any 
        qeParts = port.ops[i].fault;
			if(qeParts != null) {
				for(int j = 0; j < qeParts.length; j++) {
					if(qeParts[j] != null) {
						wsdl.append("\t<fault ");
						wsdl.append(" name=\"");
						wsdl.append(qeParts[j].qType.getLocalPart());
						wsdl.append("\">\n");
						wsdl.append("       \t <soap:fault name=\"" + qeParts[j].qType.getLocalPart() + "\" use=\"literal\" />\n");
						wsdl.append(" \t</fault>\n");						
					}
				}
			}
						
			wsdl.append("    </operation>\n");				
		}

		wsdl.append("  </binding>\n");

		wsdl.append("  <service name=\"" + name + "Service\">\n");
		
		wsdl.append("    <port binding=\"pns:" + name + "SoapBinding\" " +
								"     name=\"" + name + "\">\n");

		wsdl.append("      <soap:address location=\"" + extraPath + "\" />\n");
		wsdl.append("    </port>\n");
		wsdl.append("  </service>\n");

		wsdl.append(footer);

		return wsdl.toString();	
	}

	/**
	 * Returns the Integer assigned to the base type's namespace, or null when that namespace has
	 * no entry.
	 */
	private static Integer getExtensionPrefix(QName extQName, Hashtable nsprefix) {
		return (Integer)nsprefix.get(extQName.getNamespaceURI());		
	}

	/**
	 * Writes content only when ns equals tns and then returns true; otherwise it appends nothing
	 * and returns false. It writes one request and one response wrapper element per operation,
	 * plus a nillable element for every fault part.
	 */
	private static boolean doWrappedElements(
		String tns, 
		String ns,
		int opsLen, 
		Port port, 
		Hashtable nsprefix, 
		StringBuffer wsdl, 
		Hashtable faultTypes) {
		
		boolean isDoc = false;
		if(tns.equals(ns)) {
			
			isDoc = true;
			for(int i = 0; i < opsLen; i++) {
				QName opq = port.ops[i].qname;
				String opName = opq.getLocalPart();
				
				wsdl.append("      <element name=\"" + opName + "\">\n");
				wsdl.append("        <complexType>\n");
				wsdl.append("          <sequence>\n");
				 
				QPart[] in = port.ops[i].in;
						 		
				// A null in or out array leaves an empty sequence, so the wrapper element still
				// exists for the message part to point at.
				for(int j = 0; in != null && j < in.length; j++) {											
					formatElement(
						wsdl, 
						in[j].name.getLocalPart(), 
						in[j].minOccurs, 
						in[j].maxOccurs, 
						in[j].isNillable,
						in[j].qType.getLocalPart(), 
						"ns" + nsprefix.get(in[j].qType.getNamespaceURI()));
				}
						 		
				wsdl.append("          </sequence>\n");
				wsdl.append("        </complexType>\n");
				wsdl.append("      </element>\n");

				wsdl.append("      <element name=\"" + opName + "Response\"" + ">\n");
				wsdl.append("        <complexType>\n");
				wsdl.append("          <sequence>\n");
				 
				QPart[] out = port.ops[i].out;
						 		
				for(int j = 0; out != null && j < out.length; j++) {											
					formatElement(
						wsdl, 
						out[j].name.getLocalPart(), 
						out[j].minOccurs, 
						out[j].maxOccurs, 
						out[j].isNillable,
						out[j].qType.getLocalPart(), 
						"ns" + nsprefix.get(out[j].qType.getNamespaceURI()));
				}
						 		
				wsdl.append("          </sequence>\n");
				wsdl.append("        </complexType>\n");
				wsdl.append("      </element>\n");				
			}

			Enumeration efaults = faultTypes.keys();	
			String opName = null;
			QName opQName;
			
			// Iterates the shared faultTypes table, so a fault name used by several operations is
			// declared only once.
			while(efaults.hasMoreElements()) {
				opQName = (QName)efaults.nextElement();
				opName = opQName.getLocalPart();			
				// A fault element takes the local name of the fault part. Its type uses the prefix
				// of the fault type's namespace combined with the fault type's local name.
				Object efaultsi = (Integer)nsprefix.get(((QName)faultTypes.get(opQName)).getNamespaceURI());
				wsdl.append("  <element name=\"" + opName + "\"");
				wsdl.append(" nillable=\"true\" type=\"ns" + efaultsi + ":" + ((QName)faultTypes.get(opQName)).getLocalPart() + "\" />\n");
							
			}
			
			return isDoc;
		}
		return isDoc;
		
	}

	/**
	 * Appends one element declaration; prefix arrives already formed as "ns"+n. Any maxOccurs
	 * above 1 becomes "unbounded". For example, minOccurs 0 and maxOccurs 5 give minOccurs="0"
	 * maxOccurs="unbounded", while maxOccurs 1 stays "1".
	 */
	private static void formatElement(StringBuffer wsdl, 
										String name, 
										int minOccurs, 
										int maxOccurs, 
										boolean nillable,
										String qTypeName, 
										String prefix){
												
		wsdl.append(" <element minOccurs=\"" + minOccurs + "\""
								+ " maxOccurs=\"" + (maxOccurs > 1 ? "unbounded" : Integer.toString(maxOccurs)) + "\""
								+ " nillable=\"" + (nillable ? "true" : "false") + "\""
		            			+ " name=\"" + name + "\""
							+ " type=\"" + prefix + ":" + qTypeName + "\"" 
							+ " />\n");
	}

}
