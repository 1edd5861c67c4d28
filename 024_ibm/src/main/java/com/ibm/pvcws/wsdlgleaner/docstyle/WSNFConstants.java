/*
 * XML fragments for the base-notification part of a WSDL document: a namespace declaration, WSDL
 * and schema imports, and three role groups (producer, subscription manager, consumer). Each group
 * appears once as portType operations and once as SOAP binding operations with literal bodies. The
 * fragments are bare strings without enclosing elements, so a caller concatenates the ones for the
 * roles it needs inside the right parent element. Every message and fault in the portType strings
 * uses the wsnt prefix, so WSNF_NAMESPACE has to be declared on an enclosing element. The single
 * method builds a WS-Topics schema import that points at this machine rather than at the fixed
 * remote schema.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class WSNFConstants {
	
	/**
	 * Leading and trailing spaces allow direct concatenation into a start tag's attribute list.
	 */
	public static final String WSNF_NAMESPACE = " xmlns:wsnt=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\"   ";
	
	/**
	 * Belongs directly under the definitions element, whereas the schema imports below belong
	 * inside a types schema.
	 */
	public static final String WSNF_WSDL_IMPORT_TAG = "<wsdl:import  " +
														"namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\" " +
														"location=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-BaseN.wsdl\" /> ";
	

	public static final String WSNF_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\"  " +
													 "schemaLocation=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-BaseN.xsd\" /> ";

	public static final String WSBF_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\" " +
								   "schemaLocation=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-BaseN.xsd\" />  ";

	/**
	 * Fixed remote schema location; get_WS_TOPICS_XSD_IMPORT_TAG produces the same import element
	 * but with a location on this host under /wsrf.
	 */
	public static final String WS_TOPICS_XSD_IMPORT_TAG = "<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-Topics\" " +
												"schemaLocation=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-Topics.xsd\" />   ";
	
	/**
	 * Builds a WS-Topics schema import that points at this host, using the port of the given URL.
	 * Returns an empty string if the URL is malformed or the local host cannot be resolved.
	 */
	public static String get_WS_TOPICS_XSD_IMPORT_TAG(String location) {
		// location must not be null: trim on null throws a NullPointerException, which is not
		// among the caught exceptions and so reaches the caller.
		try {
			// Only the port of this URL is used. A URL without a port falls back to the default
			// port of its protocol.
			URL url = new URL(location.trim());
			// The address is the local host's textual IP, not a name. For a location with explicit
			// port 8080 the import names the local IP at port 8080 under /wsrf/WS-Topics.xsd; for
			// an http location with no port, getPort returns -1 and the default 80 is used
			// instead.
			return new StringBuffer("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-Topics\" " +
							"schemaLocation=\"http://").append(InetAddress.getLocalHost().getHostAddress()).append(":").
								append(url.getPort() == -1 ? url.getDefaultPort() : url.getPort()).append("/wsrf/WS-Topics.xsd\" />   ").toString();
		} catch (MalformedURLException e) {
			// A string that is not a URL, or whose protocol has no handler, ends up here.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			// Reached when getLocalHost cannot resolve this machine's own name to an address.
			e.printStackTrace();
		}
		// Both failures are only printed, so callers get an empty string and must check for it
		// before inserting the import.
		return "";
	}


	/**
	 * Producer operations Subscribe and GetCurrentMessage as request-response portType operations;
	 * the fault names here must match the wsdl:fault entries in WSNF_OPERATIONS_TAG_PRODUCER one
	 * for one.
	 */
	public static final String WSNF_PORT_TYPE_PRODUCER = "<!-- =========== NotificationProducer Specific ============== -->" +
													  "<wsdl:operation name=\"Subscribe\">" +
													  "<wsdl:input  name =\"SubscribeRequest\" message=\"wsnt:SubscribeRequest\" />" +
													  "<wsdl:output name =\"SubscribeResponse\" message=\"wsnt:SubscribeResponse\" />" +
													  "<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />" +
													  "<wsdl:fault  name=\"SubscribeCreationFailedFault\" message=\"wsnt:SubscribeCreationFailedFault\"/>" +
													  "<wsdl:fault  name=\"TopicPathDialectUnknownFault\" message=\"wsnt:TopicPathDialectUnknownFault\"/>" +
													  "</wsdl:operation>" +
													  "<wsdl:operation name=\"GetCurrentMessage\">" +
													  "<wsdl:input name=\"GetCurrentMessageRequest\" message=\"wsnt:GetCurrentMessageRequest\"/>" +
													  "<wsdl:output name=\"GetCurrentMessageResponse\" message=\"wsnt:GetCurrentMessageResponse\"/>" +
													  "<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />" +
													  "<wsdl:fault  name=\"InvalidTopicExpressionFault\" message=\"wsnt:InvalidTopicExpressionFault\" />" +
													  "<wsdl:fault  name=\"TopicNotSupportedFault\" message=\"wsnt:TopicNotSupportedFault\" />" +	
													  "<wsdl:fault  name=\"NoCurrentMessageOnTopicFault\" message=\"wsnt:NoCurrentMessageOnTopicFault\" />" +
													  "</wsdl:operation>";
	
	/**
	 * Subscription manager operations for pausing and resuming, each with ResourceUnknownFault
	 * plus one failure fault; the operation names must equal those in WSNF_OPERATIONS_TAG_MANAGER,
	 * since a binding operation is matched to its portType operation by name.
	 */
	public static final String WSNF_PORT_TYPE_MANAGER = "<!-- ========= SubscriptionManager specific operations ====== -->" +
											 	"<wsdl:operation name=\"PauseSubcription\">" +
												"<wsdl:input  name=\"PauseSubscriptionRequest\" message=\"wsnt:PauseSubscriptionRequest\"/>" +
												"<wsdl:output name=\"PauseSubscriptionResponse\" message=\"wsnt:PauseSubscriptionResponse\"/>" +
												"<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />" +
												"<wsdl:fault  name=\"PauseFailedFault\" message=\"wsnt:PauseFailedFault\" />" +
											 	"</wsdl:operation>" +
											 	"<wsdl:operation name=\"ResumeSubscription\">" +
											 	"<wsdl:input  name=\"ResumeSubscriptionRequest\" message=\"wsnt:ResumeSubscriptionRequest\"/>" +
											 	"<wsdl:output name=\"ResumeSubscriptionResponse\" message=\"wsnt:ResumeSubscriptionResponse\"/>" +
											 	"<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />" +
											 	"<wsdl:fault  name=\"ResumeFailedFault\" message=\"wsnt:ResumeFailedFault\" />" +
												"</wsdl:operation>";	
	
	/**
	 * Notify has only an input, which makes it a one-way operation with no output and no faults.
	 */
	public static final String WSNF_PORT_TYPE_CONSUMER = "<!-- =========== NotificationConsumer Specific ============== -->" +
													 "<wsdl:operation name=\"Notify\">" +
													 "<wsdl:input name=\"Notify\" message=\"wsnt:Notify\" />" +
													 "</wsdl:operation>";
	
	/**
	 * Binding counterpart of WSNF_PORT_TYPE_PRODUCER: every operation gets an empty soapAction and
	 * a literal body for input and output, and every fault gets a literal soap:fault with the same
	 * name.
	 */
	public static final String WSNF_OPERATIONS_TAG_PRODUCER = "<!-- =========== NotificationProducer Specific ============== -->" +
														   "<wsdl:operation name=\"Subscribe\">" +
														   "<soap:operation soapAction=\"\" />" +
														   "<wsdl:input name=\"SubscribeRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
														   "<wsdl:output name=\"SubscribeResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
														   "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"SubscribeCreationFailedFault\">" +
														   "<soap:fault name=\"SubscribeCreationFailedFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"TopicPathDialectUnknownFault\">" +
														   "<soap:fault name=\"TopicPathDialectUnknownFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "</wsdl:operation>" +
														   "<wsdl:operation name=\"GetCurrentMessage\">" +
														   "<soap:operation soapAction=\"\" />" +
														   "<wsdl:input name=\"GetCurrentMessageRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
														   "<wsdl:output name=\"GetCurrentMessageResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
														   "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"InvalidTopicExpressionFault\">" +
														   "<soap:fault name=\"InvalidTopicExpressionFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"TopicNotSupportedFault\">" +
														   "<soap:fault name=\"TopicNotSupportedFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"NoCurrentMessageOnTopicFault\">" +
														   "<soap:fault name=\"NoCurrentMessageOnTopicFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "</wsdl:operation>";
	
	/**
	 * Binding counterpart of WSNF_PORT_TYPE_MANAGER, built the same way; changing a fault or an
	 * operation in one string requires the same change in the other.
	 */
	public static final String WSNF_OPERATIONS_TAG_MANAGER = "<!-- ========= SubscriptionManager specific operations ====== -->" +
														   "<wsdl:operation name=\"PauseSubcription\">" +
														   "<soap:operation soapAction=\"\" />" +
														   "<wsdl:input name=\"PauseSubscriptionRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
														   "<wsdl:output name=\"PauseSubscriptionResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
														   "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"PauseFailedFault\"><soap:fault name=\"PauseFailedFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "</wsdl:operation>" +
														   "<wsdl:operation name=\"ResumeSubscription\">" +
														   "<soap:operation soapAction=\"\" />" +
														   "<wsdl:input name=\"ResumeSubscriptionRequest\"><soap:body use=\"literal\" /></wsdl:input>" +
														   "<wsdl:output name=\"ResumeSubscriptionResponse\"><soap:body use=\"literal\" /></wsdl:output>" +
														   "<wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "<wsdl:fault name=\"ResumeFailedFault\"><soap:fault name=\"ResumeFailedFault\" use=\"literal\" />" +
														   "</wsdl:fault>" +
														   "</wsdl:operation>";
	
	/**
	 * Binding for the one-way Notify, so it carries a body only for the input.
	 */
	public static final String WSNF_OPERATIONS_TAG_CONSUMER = "<!-- =========== NotificationConsumer Specific ============== -->" +
															"<wsdl:operation name=\"Notify\">" +
															"<soap:operation soapAction=\"\" />" +
															"<wsdl:input name=\"Notify\"><soap:body use=\"literal\" /></wsdl:input>" +
															"</wsdl:operation>";	
		
}
