/*
 * XML fragments for resource lifetime in a WSDL document, plus a self-contained CreateWSResource
 * operation. The lifetime strings import the remote WSDL and schema and describe
 * SetTerminationTime and Destroy both as portType operations and as SOAP binding operations with
 * literal bodies. The CreateWSResource strings form a chain that must stay consistent: schema
 * elements, then messages whose parts name those elements, then a portType operation naming those
 * messages, then a binding operation naming its input and output. All are bare fragments, so a
 * caller places each under the right parent and declares the prefixes they use.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

public class WSRLTConstants {

	/**
	 * Binds wsrlw, the prefix that every message and fault in WSRLT_PORT_TYPE refers to.
	 */
	public static final String WSRLT_NAMESPACE = " xmlns:wsrlw=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" ";
	
	/**
	 * Same namespace under the prefix wsrl; the space after the equals sign is allowed in XML.
	 */
	public static final String WSRLT_XSD_NAMESPACE = " xmlns:wsrl= \"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" ";

	/**
	 * Declares the apache-soap prefix that the element types in WS_TOOL_XSD_ELEMENTS need.
	 */
	public static final String WS_TOOL_NAMESPACE = " xmlns:apache-soap=\"http://xml.apache.org/xml-soap\" ";

	/**
	 * Both elements are nillable and typed as apache-soap:Element. The message parts below refer
	 * to them through the impl prefix, so the caller must bind impl to the namespace that holds
	 * these elements.
	 */
	public static final String WS_TOOL_XSD_ELEMENTS = "<xsd:element nillable=\"true\" name=\"CreateWSResource\" type=\"apache-soap:Element\" />" +
												      "<xsd:element nillable=\"true\" name=\"CreateWSResourceResponse\" type=\"apache-soap:Element\" />";											  

	/**
	 * Each message has one part, named the same as the message.
	 */
	public static final String WS_TOOL_WSDL_MESSAGES = "<wsdl:message name=\"CreateWSResourceRequest\">" +
													   "<wsdl:part name=\"CreateWSResourceRequest\" element=\"impl:CreateWSResource\"/>" +
													   "</wsdl:message>" +
													   "<wsdl:message name=\"CreateWSResourceResponse\">" +
													   "<wsdl:part name=\"CreateWSResourceResponse\" element=\"impl:CreateWSResourceResponse\" />" +
													   "</wsdl:message>"; 
												 

	/**
	 * Input and output names equal the message names, and WS_TOOL_BINDING_OPERATION uses the same
	 * names.
	 */
	public static final String WS_TOOL_PORT_TYPE = "<wsdl:operation name=\"CreateWSResource\">" +
											"<wsdl:input name=\"CreateWSResourceRequest\" message=\"impl:CreateWSResourceRequest\" />" +
											"<wsdl:output name=\"CreateWSResourceResponse\" message=\"impl:CreateWSResourceResponse\" />" +
											"</wsdl:operation>";
					
	
	public static final String WS_TOOL_BINDING_OPERATION =	"<wsdl:operation name=\"CreateWSResource\"><soap:operation soapAction=\"\" />" +
											"<wsdl:input name=\"CreateWSResourceRequest\">" +
											"<soap:body use=\"literal\" /></wsdl:input>" +
											"<wsdl:output name=\"CreateWSResourceResponse\">" +
											"<soap:body use=\"literal\" /></wsdl:output>" +
											"</wsdl:operation>";

	public static final String WSRLT_IMPORT_TAG = "<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" " +
						"  location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceLifetime.wsdl\" /> ";
														

	/**
	 * Starts with a space, unlike the other import strings, so it can follow other text directly.
	 */
	public static final String WSRLT_XSD_IMPORT_TAG = " <xsd:import " +
		"namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" " +
			"schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceLifetime.xsd\" />";

	
	/**
	 * Both operations list ResourceUnknownFault; WSRLT_OPERATIONS_TAG must declare every fault
	 * named here for the binding to match.
	 */
	public static final String WSRLT_PORT_TYPE = "<wsdl:operation name=\"SetTerminationTime\"><wsdl:input name=\"SetTerminationTimeRequest\" " +
			  "message=\"wsrlw:SetTerminationTimeRequest\" /><wsdl:output name=\"SetTerminationTimeResponse\" message=\"wsrlw:SetTerminationTimeResponse\" />" +
			  "<wsdl:fault name=\"UnableToSetTerminationTimeFault\" message=\"wsrlw:UnableToSetTerminationTimeFault\" />" +
			  "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrlw:ResourceUnknownFault\" />" +
			  "<wsdl:fault name=\"TerminationTimeChangeRejectedFault\" message=\"wsrlw:TerminationTimeChangeRejectedFault\" />" +
			  "</wsdl:operation>" +
			  "<wsdl:operation name=\"Destroy\"><wsdl:input name=\"DestroyRequest\" message=\"wsrlw:DestroyRequest\" />" +
			  "<wsdl:output name=\"DestroyResponse\" message=\"wsrlw:DestroyResponse\" />" +
			  "<wsdl:fault name=\"ResourceNotDestroyedFault\" message=\"wsrlw:ResourceNotDestroyedFault\" />" +
			  "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrlw:ResourceUnknownFault\" /></wsdl:operation>";
	
	public static final String WSRLT_OPERATIONS_TAG ="<wsdl:operation name=\"SetTerminationTime\">" +
										"<soap:operation soapAction=\"\" />" +
										"<wsdl:input name=\"SetTerminationTimeRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
										"<wsdl:output name=\"SetTerminationTimeResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
										"<wsdl:fault name=\"UnableToSetTerminationTimeFault\">" +
										"<soap:fault name=\"UnableToSetTerminationTimeFault\" use=\"literal\" />" +
										"</wsdl:fault>" +
										"<wsdl:fault name=\"TerminationTimeChangeRejectedFault\">" +
										"<soap:fault name=\"TerminationTimeChangeRejectedFault\" use=\"literal\" />" +
										"</wsdl:fault>" +
										"<wsdl:fault name=\"ResourceUnknownFault\">" +
										"<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
										"</wsdl:fault>" +
										"</wsdl:operation>" +
										"<wsdl:operation name=\"Destroy\">" +
										"<soap:operation soapAction=\"\" />" +
										"<wsdl:input name=\"DestroyRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
										"<wsdl:output name=\"DestroyResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
										"<wsdl:fault name=\"ResourceNotDestroyedFault\">" +
										"<soap:fault name=\"ResourceNotDestroyedFault\" use=\"literal\" />" +
										"</wsdl:fault>" +
										"<wsdl:fault name=\"ResourceUnknownFault\">" +
										"<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
										"</wsdl:fault>" +
										"</wsdl:operation>";
}
