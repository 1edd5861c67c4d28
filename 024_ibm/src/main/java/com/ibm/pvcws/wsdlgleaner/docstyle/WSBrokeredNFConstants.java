/*
 * XML fragments for the brokered-notification part of a WSDL document: a namespace declaration, a
 * WSDL import, a schema import, one portType operation and its SOAP binding operation. Each
 * fragment is a bare string with no enclosing element, so a caller has to place it under the right
 * parent: the namespace inside a start tag, the imports under definitions or a schema, and the
 * operations inside a portType or a binding. The one method builds a WS-Topics schema import at
 * run time from this machine's address and the port of a URL the caller passes in.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class WSBrokeredNFConstants {

	/**
	 * The spaces on both ends let this attribute be concatenated straight into a start tag with no
	 * extra separator.
	 */
	public static final String WSBNF_NAMESPACE = " xmlns:wsbn=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\"   ";
	
	public static final String WSBNF_WSDL_IMPORT_TAG = "<wsdl:import  " +
						"namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\" " +
						" location=\"http://www-128.ibm.com/developerworks/library/specification/ws-notification/WS-BrokeredN.wsdl\" /> ";
	
		
	public static final String WSBNF_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\"   " +
						"schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-notification/WS-BrokeredN.xsd\" /> ";

	
	/**
	 * Builds a WS-Topics schema import that points at this host, using the port of the given URL.
	 * Returns an empty string if the URL is malformed or the local host cannot be resolved.
	 */
	public static String get_WS_TOPICS_XSD_IMPORT_TAG(String location) {
		// location must not be null, since trim on null throws a NullPointerException that neither
		// catch clause handles. For example, a location with explicit port 9080 yields 9080, while
		// an https location with no port yields 443.
		try {
			// The URL is parsed only to borrow its port; its host is ignored. If the URL has no
			// explicit port, the default port of its protocol is written into the schema location
			// instead.
			URL url = new URL(location.trim());
			return new StringBuffer("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-Topics\" " +
							"schemaLocation=\"http://").append(InetAddress.getLocalHost().getHostAddress()).append(":").
								append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()).append("/wsrf/WS-Topics.xsd\" />   ").toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Abstract RegisterPublisher operation for a portType; its messages and faults use the wsbn
	 * prefix, so WSBNF_NAMESPACE must be declared on an enclosing element.
	 */
	public static final String WSBNF_PORT_TYPE = "<!-- =========== NotificationBrokered Specific ============== -->" +
												 "<wsdl:operation name=\"RegisterPublisher\" >" +
												 "<wsdl:input  message=\"wsbn:RegisterPublisherRequest\"  />" +
												 "<wsdl:output message=\"wsbn:RegisterPublisherResponse\"  />" +
												 "<wsdl:fault  name=\"ResourceUnknownFault\"  message=\"wsbn:ResourceUnknownFault\" />" +
												 "<wsdl:fault  name=\"InvalidTopicExpressionFault\"  message=\"wsbn:InvalidTopicExpressionFault\"  />" +
												 "<wsdl:fault  name=\"TopicNotSupportedFault\"  message=\"wsbn:TopicNotSupportedFault\"  />" +
												 "<wsdl:fault  name=\"PublisherRegistrationFailedFault\"  message=\"wsbn:PublisherRegistrationFailedFault\"/>" +
												 "</wsdl:operation>";
	
		/**
		 * SOAP binding for the same operation with literal bodies; each fault here matches one in
		 * WSBNF_PORT_TYPE by name, and the two strings must be changed together. The port type
		 * leaves input and output unnamed, and the WSDL 1.1 defaults for a request-response
		 * operation give them the names RegisterPublisherRequest and RegisterPublisherResponse
		 * used here.
		 */
		public static final String WSBNF_OPERATIONS_TAG ="<!-- =========== NotificationBrokered Specific ============== -->" +
		"<wsdl:operation name=\"RegisterPublisher\">" +
		"<soap:operation soapAction=\"\" />" +
		"<wsdl:input name=\"RegisterPublisherRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
		"<wsdl:output name=\"RegisterPublisherResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
		"<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
		"</wsdl:fault>" +
		"<wsdl:fault name=\"InvalidTopicExpressionFault\">" +
		"<soap:fault name=\"InvalidTopicExpressionFault\" use=\"literal\" />" +
		"</wsdl:fault>" +
		"<wsdl:fault name=\"TopicNotSupportedFault\">" +
		"<soap:fault name=\"TopicNotSupportedFault\" use=\"literal\" />" +
		"</wsdl:fault>" +
		"<wsdl:fault name=\"PublisherRegistrationFailedFault\">" +
		"<soap:fault name=\"PublisherRegistrationFailedFault\" use=\"literal\" />" +
		"</wsdl:fault>" +
		"</wsdl:operation>";	
}
