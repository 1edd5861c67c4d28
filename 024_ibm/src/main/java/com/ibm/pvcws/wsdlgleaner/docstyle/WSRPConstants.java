/*
 * Holds fixed WSDL and XML Schema fragments for the WS-ResourceProperties and WS-BaseFaults specs
 * as strings to be spliced into a generated WSDL document, plus one method that builds a schema
 * import for a resource property document served from this machine. The namespace fragments
 * declare prefixes that the other fragments rely on: the port type operations name their messages
 * under wsrpw, so that declaration must sit on an enclosing element. The port type and binding
 * fragments list the same four operations with matching input, output and fault names, so a change
 * to one needs the same change to the other. All members are static and no state is shared between
 * calls.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public final class WSRPConstants {
	/**
	 * Starts and ends with spaces so it can be concatenated into a start tag between other
	 * attributes without running into them; the wsrpw prefix it binds is the one every message
	 * reference in WSRP_PORT_TYPE uses.
	 */
	public final static String WSRP_NAMESPACE = " xmlns:wsrpw=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" "
			+ " ";
	/**
	 * Binds the same namespace URI as WSRP_NAMESPACE but under the prefix wsrp, for use inside
	 * schema content rather than WSDL message references.
	 */
	public final static String WSRP_XSD_NAMESPACE = " xmlns:wsrp=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" ";
	public final static String WSBF_NAMESPACE = " xmlns:wsbf=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" ";
	/**
	 * Its URI is the same one used as the import namespace in
	 * get_RESOURCE_PROPERTY_DOC_XSD_IMPORT, so rpd-prefixed names resolve against that generated
	 * import.
	 */
	public final static String RESOURCE_PROPERTY_DOC_NAMESPACE = " xmlns:rpd=\"http://rpd.wsrf.ibm.com\" "
			+ " ";
	/**
	 * A complete, self-closing element, unlike the namespace constants, so it is inserted as a
	 * child element rather than as an attribute.
	 */
	public static final String WSRP_WSDL_IMPORT_TAG = "<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" "
			+ " location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceProperties.wsdl\" />";
	public static final String WSBF_WSDL_IMPORT_TAG = "<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" "
			+ "location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-BaseFaults.wsdl\" /> ";
	public static final String WSRP_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" "
			+ "schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceProperties.xsd\" />";
	
	public static final String WSBF_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" "
			+ "schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-BaseFaults.xsd\" />  ";
	
	/**
	 * Holds only the operation elements, with no enclosing portType, so it must be placed inside
	 * one; the wsdl prefix and wsrpw must already be declared there.
	 */
	public static final String WSRP_PORT_TYPE = "<wsdl:operation name=\"GetResourceProperty\">"
			+ "<wsdl:input name=\"GetResourcePropertyRequest\" message=\"wsrpw:GetResourcePropertyRequest\" />"
			+ "<wsdl:output name=\"GetResourcePropertyResponse\" message=\"wsrpw:GetResourcePropertyResponse\" />"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" />"
			+ "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" />"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"GetMultipleResourceProperties\">"
			+ "<wsdl:input name=\"GetMultipleResourcePropertiesRequest\" message=\"wsrpw:GetMultipleResourcePropertiesRequest\"/>"
			+ "<wsdl:output name=\"GetMultipleResourcePropertiesResponse\" message=\"wsrpw:GetMultipleResourcePropertiesResponse\" />"
			+ "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" />"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" />"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"SetResourceProperties\">"
			+ "<wsdl:input name=\"SetResourcePropertiesRequest\" message=\"wsrpw:SetResourcePropertiesRequest\" />"
			+ "<wsdl:output name=\"SetResourcePropertiesResponse\" message=\"wsrpw:SetResourcePropertiesResponse\" />"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" />"
			+ "<wsdl:fault name=\"SetResourcePropertyRequestFailedFault\" message=\"wsrpw:SetResourcePropertyRequestFailedFault\" />"
			+ "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" />"
			+ "<wsdl:fault name=\"UnableToModifyResourcePropertyFault\" message=\"wsrpw:UnableToModifyResourcePropertyFault\" />"
			+ "<wsdl:fault name=\"InvalidSetResourcePropertiesRequestContentFault\" message=\"wsrpw:InvalidSetResourcePropertiesRequestContentFault\" />"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"QueryResourceProperties\">"
			+ "<wsdl:input name=\"QueryResourcePropertiesRequest\" message=\"wsrpw:QueryResourcePropertiesRequest\" />"
			+ "<wsdl:output name=\"QueryResourcePropertiesResponse\" message=\"wsrpw:QueryResourcePropertiesResponse\" />"
			+ "<wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" />"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" />"
			+ "<wsdl:fault name=\"UnknownQueryExpressionDialectFault\" message=\"wsrpw:UnknownQueryExpressionDialectFault\" />"
			+ "<wsdl:fault name=\"InvalidQueryExpressionFault\" message=\"wsrpw:InvalidQueryExpressionFault\" />"
			+ "<wsdl:fault name=\"QueryEvaluationErrorFault\" message=\"wsrpw:QueryEvaluationErrorFault\" />"
			+ "</wsdl:operation> ";
	/**
	 * Binding counterpart to WSRP_PORT_TYPE: each operation uses literal SOAP bodies and an empty
	 * soapAction, and its input, output and fault names must match the port type ones for the
	 * binding to resolve; the soap prefix must be declared by the surrounding document.
	 */
	public static final String WSRP_OPERATIONS_TAG = "<wsdl:operation name=\"GetResourceProperty\"><soap:operation soapAction=\"\" />"
			+ "<wsdl:input name=\"GetResourcePropertyRequest\"><soap:body use=\"literal\" /></wsdl:input>"
			+ "<wsdl:output name=\"GetResourcePropertyResponse\"><soap:body use=\"literal\" /></wsdl:output>"
			+ "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault>"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"GetMultipleResourceProperties\"><soap:operation soapAction=\"\" />"
			+ "<wsdl:input name=\"GetMultipleResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input>"
			+ "<wsdl:output name=\"GetMultipleResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output>"
			+ "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault>"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"SetResourceProperties\"><soap:operation soapAction=\"\" />"
			+ "<wsdl:input name=\"SetResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input>"
			+ "<wsdl:output name=\"SetResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output>"
			+ "<wsdl:fault name=\"UnableToModifyResourcePropertyFault\"><soap:fault name=\"UnableToModifyResourcePropertyFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"SetResourcePropertyRequestFailedFault\"><soap:fault name=\"SetResourcePropertyRequestFailedFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidSetResourcePropertiesRequestContentFault\"><soap:fault name=\"InvalidSetResourcePropertiesRequestContentFault\" use=\"literal\" /></wsdl:fault>"
			+ "</wsdl:operation>"
			+ "<wsdl:operation name=\"QueryResourceProperties\"><soap:operation soapAction=\"\" />"
			+ "<wsdl:input name=\"QueryResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input>"
			+ "<wsdl:output name=\"QueryResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output>"
			+ "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"UnknownQueryExpressionDialectFault\"><soap:fault name=\"UnknownQueryExpressionDialectFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"InvalidQueryExpressionFault\"><soap:fault name=\"InvalidQueryExpressionFault\" use=\"literal\" /></wsdl:fault>"
			+ "<wsdl:fault name=\"QueryEvaluationErrorFault\"><soap:fault name=\"QueryEvaluationErrorFault\" use=\"literal\" /></wsdl:fault>"
			+ "</wsdl:operation>";;

	// Builds an xsd:import pointing at this host, on the port of the given location; empty on failure.
	public final static String get_RESOURCE_PROPERTY_DOC_XSD_IMPORT(
			String rpd_Id, String location) {
		// The host in location is ignored; only its port is used, and the host written out is this
		// machine's own IP address.
		URL url;
		// A null location makes the trim below throw NullPointerException, which neither catch
		// clause handles.
		StringBuffer csdIMPort = new StringBuffer();
		try {
			url = new URL(location.trim());
			csdIMPort.append("<xsd:import namespace=\"http://rpd.wsrf.ibm.com\" ")
					.append("  ")
					.append("schemaLocation=\"http://")
					.append(InetAddress.getLocalHost().getHostAddress())
					.append(":")
					.append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort())
					.append("/ws/rid/")
					.append(rpd_Id)
					.append("\" />");
			// A null rpd_Id is not rejected: StringBuffer appends the text "null" into the path.
			return csdIMPort.toString();
		} catch (MalformedURLException e) {
			// A location with an unknown protocol or bad syntax ends here; the trace goes to
			// standard error and control falls through to the empty return.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			// Thrown when the local host name cannot be resolved to an address, which depends on
			// the machine's network setup rather than on the arguments.
			e.printStackTrace();
		}
		// Callers get the same empty string for either failure, so they cannot tell which one
		// happened and must check for it before splicing the result into a document.
		return "";
	}
}
