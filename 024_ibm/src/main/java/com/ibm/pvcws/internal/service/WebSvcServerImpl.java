/*
 * Turns an incoming SOAP message into a call on a registered service object, and turns the call's
 * result, or a thrown exception, back into a SOAP message. serviceWSRequest resolves the service
 * and its InvocableOperation list through WebSvcRegistry and runs the security MessageHandler and
 * the named server handlers on the request. It then decodes the body with a MarshalOperation or
 * NWrapMarshalOperation, invokes the reflected Method, and hands the result to objectsToSOAP or an
 * exception to convertFaultToSOAP. The security handler is loaded once into a static field, and
 * setProperty caches its configuration per request URI in _configTable. Static helpers build the
 * InvocableOperation table from WSDL operations and rewrite addresses inside WSDL text.
 */
package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.exception.SOAPException;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.security.MessageHandler;
import com.ibm.pvcws.internal.jaxrpc.soap.Body;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.jaxrpc.soap.Fault;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.marshal.MarshalOperation;
import com.ibm.pvcws.internal.marshal.MarshalOperationIfc;
import com.ibm.pvcws.internal.marshal.NWrapMarshalOperation;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.util.DOMElementUtils;
import com.ibm.pvcws.internal.util.ExceptionUtils;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsrf.UtilsSOAP;
import com.ibm.pvcws.internal.wsrf.WSRFUtils;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;
import com.ibm.pvcws.service.WebSvcServer;
import com.ibm.pvcws.soap.handler.Handler;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.ServiceReference;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Serves SOAP requests for registered services: finds the operation, decodes arguments, invokes
 * the service method and encodes the result or a fault. Per-request state (typeMap, operationIfc,
 * targetServiceReference, isCASWebservice) lives in instance fields, so the shared instance serves
 * one request at a time and each fault built from it reads what the last request left there.
 */
public class WebSvcServerImpl implements WebSvcServer {
	// WS-Security stuff.
	private static final String WSSCONFIG_ID          = "com.ibm.pvcws.wss.config.id";
	/**
	 * The next four keys name service reference properties that setProperty copies, when present,
	 * into the table handed to the security handler's configure call; WSSCONFIG_ID is the
	 * message-context key under which that call's result is passed on each request.
	 */
	private static final String WSSCONFIG_EXT_URI     = "com.ibm.pvcws.wss.config.ext";
	private static final String WSSCONFIG_BND_URI     = "com.ibm.pvcws.wss.config.bnd";
	private static final String WSSCONFIG_SERVICE_DESC= "com.ibm.pvcws.wss.config.sdesc";
	private static final String WSSCONFIG_SERVICE_PORT= "com.ibm.pvcws.wss.config.sport";
	/**
	 * Always put into that table as "true", because this class configures the handler only for the
	 * server side.
	 */
	private static final String WSSCONFIG_IS_SERVER   = "com.ibm.pvcws.wss.isServer";
    /**
     * Message-context property used as the faultactor text when the context holds no servlet
     * request.
     */
    private static final String BINDING_URL           = "BindingURL";

	/**
	 * Either property on a service reference names the MessageHandler class to load; setProperty
	 * prefers WSSCONFIG_MSG_HANDLER and falls back to this older key, and every handler check
	 * accepts both.
	 */
	private static final String WSSCONFIG_MSG_HANDLER_OLD = "com.ibm.pvcws.jaxrpc.msg.handler";
	private static final String WSSCONFIG_MSG_HANDLER = "com.ibm.pvcws.jaxrpc.soap.handler";

	/**
	 * One handler instance for every service and request: it is created by the first setProperty
	 * call that finds a handler class name and is not reassigned afterwards, so a later service
	 * naming another class still gets the first one loaded.
	 */
	private static MessageHandler _wssHandler = null;

	/**
	 * Maps a request URI to the object returned by _wssHandler.configure for it; setProperty fills
	 * it, and serviceWSRequest runs the request handler only for URIs found here.
	 */
	private final Hashtable _configTable = new Hashtable();

	/**
	 * Fault code for SOAPExceptions without their own code, for runtime exceptions, and for any
	 * exception from a service that does not declare WSDL faults.
	 */
	private final static QName ERROR_GENERAL = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server.generalException");
	/**
	 * Fault code used only for checked exceptions from a service whose com.ibm.pvcws.wsdlfault
	 * property is set to something other than "false", outside the non-wrapped style.
	 */
	private final static QName SERVER_ERROR = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server.CustomException");

	/**
	 * XSD simple type to wrapper class, used for nillable parts so that a null value can be passed
	 * to the method.
	 */
	private static Hashtable objTypes = new Hashtable(10);
	/**
	 * XSD simple type to primitive class, used for parts that cannot be nil; string and
	 * base64Binary map to reference types because they have no primitive form.
	 */
	private static Hashtable priTypes = new Hashtable(10);

	/**
	 * Source of services, operations, ports and WSDL text; only the private constructor sets it.
	 */
	private WebSvcRegistry webSvcReg;
    /**
     * getInstance returns null until createInstance has run, and each createInstance call replaces
     * this instance.
     */
    private static WebSvcServerImpl myInstance;
    /**
     * This and the next two strings are the WSDL fragments written by ops2WSDL.
     */
    private final static String types="<wsdl:types>";
    private final static String header="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    /**
     * Opening definitions element that declares the WSDL, SOAP, SOAP encoding and XML Schema
     * namespaces.
     */
    private final static String defs="<wsdl:definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" " +
    		"xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
    		"xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" " +
    		"xmlns:wsdlsoap=\"http://schemas.xmlsoap.org/wsdl/soap/\" " +
    		"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n";
    /**
     * Type map of the current request's marshal factory, keyed by element QName with QPart[]
     * values as read in convertFaultToSOAP; serviceWSRequest resets it at entry and later replaces
     * it with a factory's map.
     */
    private Hashtable typeMap = null;

    public Hashtable getTypeMap() {
		return typeMap;
	}
	/**
	 * Set to true when a checked service exception is turned into a custom fault; no code in this
	 * class sets it back to false.
	 */
	public boolean isCASWebservice = false;
	/**
	 * Marshal operation of the current request; through getMop, convertFaultToSOAP uses it to
	 * encode checked exceptions into the fault detail.
	 */
	MarshalOperationIfc operationIfc = null;
	public MarshalOperationIfc getMop() {
		return operationIfc;
	}

	/**
	 * Service reference of the request being answered; convertFaultToSOAP reads its wsdlfault
	 * property, and the fault handlers use it to find the security handler settings.
	 */
	private ServiceReference targetServiceReference = null;

	static {
		// Both tables use the same XSD QName keys, so getPrimitiveClass can choose between them on
		// the part's nillable flag alone.
		objTypes.put(PrimitiveSerializer.xsdBoolean, Boolean.class);
		objTypes.put(PrimitiveSerializer.xsdByte, Byte.class);
		objTypes.put(PrimitiveSerializer.xsdShort, Short.class);
		objTypes.put(PrimitiveSerializer.xsdInt, Integer.class);
		objTypes.put(PrimitiveSerializer.xsdLong, Long.class);
		objTypes.put(PrimitiveSerializer.xsdFloat, Float.class);
		objTypes.put(PrimitiveSerializer.xsdDouble, Double.class);
		objTypes.put(PrimitiveSerializer.xsdString, String.class);

		priTypes.put(PrimitiveSerializer.xsdBoolean, Boolean.TYPE);
		priTypes.put(PrimitiveSerializer.xsdByte, Byte.TYPE);
		priTypes.put(PrimitiveSerializer.xsdShort, Short.TYPE);
		priTypes.put(PrimitiveSerializer.xsdInt, Integer.TYPE);
		priTypes.put(PrimitiveSerializer.xsdLong, Long.TYPE);
		priTypes.put(PrimitiveSerializer.xsdFloat, Float.TYPE);
		priTypes.put(PrimitiveSerializer.xsdDouble, Double.TYPE);
		priTypes.put(PrimitiveSerializer.xsdString, String.class);
		priTypes.put(PrimitiveSerializer.xsdBase64Binary, byte[].class); //may be null
	}

	public ServiceReference getTargetServiceReference() {
		return targetServiceReference;
	}



	/**
	 * @param targetServiceReference the targetServiceReference to set
	 */
	public void setTargetServiceReference(ServiceReference targetServiceReference) {
		this.targetServiceReference = targetServiceReference;
	}



	/**
	 * Builds an instance around an existing marshal operation and type map, so convertFaultToSOAP
	 * can encode a fault without a prior serviceWSRequest; webSvcReg stays null in such an
	 * instance.
	 */
	public WebSvcServerImpl(MarshalOperation operationIfc, Hashtable typeMap) {
		this.operationIfc = operationIfc;
		this.typeMap = typeMap;
	}

	/**
	 * Reached only through createInstance.
	 */
	private WebSvcServerImpl(WebSvcRegistry webSvcReg) throws IOException
    {
        this.webSvcReg = webSvcReg;
    }


	public static WebSvcServerImpl getInstance()
	{
		return myInstance;
	}

	/**
	 * Binds a new server to the registry and makes it the instance that getInstance returns.
	 */
	static WebSvcServerImpl createInstance(WebSvcRegistry webSvcReg) throws IOException
	{
		myInstance = new WebSvcServerImpl(webSvcReg);
		return myInstance;
	}

	/**
	 * Picks the class for a simple-typed part: a non-nillable xsd:int gives int.class and a
	 * nillable one gives Integer.class. Types outside the tables give null, which getOperations
	 * then resolves through the marshal factory.
	 */
	static Class getPrimitiveClass(QPart wp)
	{
        if (wp.isNillable)
			return (Class)objTypes.get(wp.qType);
		else
			return (Class)priTypes.get(wp.qType);
	}

	// Not implemented: always returns null.
	static Operation[] class2ops(Class intfClass)
	{
		return null;
	}

	/**
	 * Writes the XML declaration, the definitions start tag and the types start tag in the
	 * platform's default encoding.
	 */
	public static void ops2WSDL(Operation[] ops, OutputStream o) throws IOException
    {
        o.write(header.getBytes());
        o.write(defs.getBytes());
        o.write(types.getBytes());
    }

    /**
     * Flow: look up sref by URI when it is null, configure security, pick candidate operations by
     * style, run the security request handler, and match the operation by name. WSRFUtils may then
     * substitute the decoding factory and input element, server handlers run, and the arguments
     * are decoded. After the invoke the factory and output element are substituted again for
     * encoding. Exceptions inside the try become a fault message with HTTP status 500 rather than
     * propagating.
     */
    public synchronized Message serviceWSRequest(ServiceReference sref, Message msg) throws IOException,
		ParserConfigurationException, SAXException, IllegalAccessException,
		InvocationTargetException, UnsupportedEncodingException
           {
        Tracer.log(4, "WebSvcServerImpl:Entering serviceWSRequest method");
        InvocableOperation[] iops = null;
    	Object[] args = null;
		MessageContext mc = null;
		Object[] rets;
		SpecialElement inParams;
		SpecialElement outParam;
		Message retSOAP;
		DefaultMarshalFactory factory = null;
		QName operationName = null;
    	InvocableOperation iop = null;

    	// Cleared at entry so that a fault raised before decoding finds no types from the previous
    	// request.
    	typeMap = new Hashtable();		// Initialize the HashTable Again.

		try
        {
    		// Get the style (Document/wrapped or Document/Non wrapped)
    		UtilsSOAP utilsSOAP=UtilsSOAP.getInstance();
    		// This style decides how operations are looked up and matched; the WSDL_STYLE context
    		// property read later decides how the body is decoded and encoded.
    		String style=utilsSOAP.getStyleInfo();

			mc = MessageContext.getCurrentThreadsContext();
			// REQUEST_URI keys both the registry lookups and the security configuration table.
			String requestURI = (String)mc.getProperty("REQUEST_URI");

    		if (sref==null){
    			sref= this.webSvcReg.getService(requestURI);
    		}
    		// Must run before the security check below, which needs _configTable to hold this
    		// URI's configuration.
    		setProperty(sref, requestURI);

        	// Non-wrapped lookups use only the request URI; wrapped lookups also pass the URI
        	// prefix.
        	if(style.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")){
        		iops=webSvcReg.getOperations(requestURI);
        	}
        	else{
        		String requestURIPrefix =(String)mc.getProperty("REQUEST_URI_PREFIX");
        		iops=webSvcReg.getOperations(requestURIPrefix, requestURI);
        	}

			// Run the web service security handler on the request when one is configured.
			if ( ((sref.getProperty(WSSCONFIG_MSG_HANDLER_OLD) != null) ||
				  (sref.getProperty(WSSCONFIG_MSG_HANDLER) != null) ) && _wssHandler != null && requestURI != null) {
				// A URI without a configuration entry skips the security handler, so it runs only
				// where setProperty configured it.
				Object key = _configTable.get(requestURI);
				if (key != null) {
					String authenticator = (String) sref.getProperty("com.ibm.pvcws.wss.authenticator");
					if (authenticator != null) {
						mc.setProperty("com.ibm.pvcws.wss.authenticator", authenticator);
					}
					// The handler finds its per-URI configuration through this property.
					mc.setProperty(WSSCONFIG_ID, key);
				    mc.setMessage(msg);
				    mc.setRequest(true);
				    mc.setServer(true);
					_wssHandler.request(mc);
				}
			}

		    // Right track for Document Wrapped and Document NON Wrapped styles.
		    if(style.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE")){
		           // Match the SOAP request with the operation
		    	String xmlContent= (String)mc.getProperty("METHOD_NAME");
		    	// Non-wrapped matching compares the METHOD_NAME context property with the Java
		    	// method names, ignoring case; the first match wins.
		    	for (int i=0; i< iops.length; i++){
		    		if( iops[i].meth.getName().equalsIgnoreCase(xmlContent)){
		    			iop= iops[i];
		    			break;
		    		}
		    	}
		     } else{
					Elem child = null;
					Body body = msg.getEnvelope().getBody();
					// The wrapper element is the first body child that is not empty text, so
					// leading whitespace is skipped; if every child is empty text the last one is
					// used.
					for (int idx = 0; idx < body.getNbrChildren(); idx++) {
						child = body.getChild(idx);
						// first non-empty child
						if (!child.isEmptyTextElem())
							break;
					}

		        // Match the SOAP request with the operation
		        for (int i=0; i< iops.length; i++){
		        	// The wrapper's local name is matched to the method name ignoring case and
		        	// namespace, and the first match wins.
		        	if (iops[i].meth.getName().equalsIgnoreCase(child.getQName().getLocalPart())){
		        		 iop= iops[i];
		        		 break;
		        	}
		        }

		     }

	 	    operationName= iop.wop.qname;
	    	inParams= iop.input;
	    	outParam= iop.output;
	    	factory = iop.factory;

	    	try {
	    	   // WSRFUtils may supply another decoding factory and input element for this
	    	   // operation name. A null from either keeps the operation's own, and the type map
	    	   // comes from the factory only when the default factory is kept.
	    	   DefaultMarshalFactory newFactory = (DefaultMarshalFactory) WSRFUtils.fixMarshalFactoryforDecodeOperation(this.getClass().getClassLoader(), operationName.getLocalPart());
		    	if (newFactory == null)
		    	{
		    		 newFactory = iop.factory;
	        		 typeMap = newFactory.typeMap;
		    	}
		    	factory = newFactory;
		    	inParams = WSRFUtils.fixInSpecialElement(operationName.getLocalPart());
		    	if (inParams == null)
		    	{
		    		inParams = iop.input;
		    	}
		   	} catch (Exception ex) {
		   		// Any failure here falls back to the operation's own factory, type map and input
		   		// element instead of failing the request.
		   		Logger.log(1, ex.getMessage(), ex);
        		 // fall back to the operation's defaults
        		 DefaultMarshalFactory uds = iop.factory;
        		 factory = iop.factory;
        		 typeMap = uds.typeMap;
        		 inParams = iop.input;
	    	}


	    	// Handlers see the port, method name and operation QName before decoding. The body is
	    	// then read from msg itself rather than from mc.getMessage(), so only changes made to
	    	// that message object reach the decoder.
	    	if (mc != null) {
	    		mc.setMessage(msg);
	    		mc.setProperty("PORT_NAME", webSvcReg.getSvc((String)mc.getProperty("REQUEST_URI")).toString());
	    		mc.setProperty("OPERATION_NAME", iop.meth.getName());
	    		mc.setProperty("OPERATION_QNAME", operationName);

		    	// Handler names are resolved through HandlerTracker in list order; a name with no
		    	// registered handler is logged and skipped.
		    	ArrayList handlerList1 = (ArrayList)mc.getProperty("SERVER_HANDLER_LIST");
				String handlerName1 = null;
				Handler handler1 = null;
				if (handlerList1 != null){
		        	for (int i = 0; i < handlerList1.size(); i++){
		        		handlerName1 = (String)handlerList1.get(i);
		        		handler1 = HandlerTracker.getInstance().getHandler(handlerName1);
		        		if (handler1 != null){
		        		 handler1.handleRequest(mc);
		        		}
		        		else
		        			Logger.log(1,Messages.getString("4040",handlerName1));
		        	}

				}
	    	}
			mc.setMessage(msg);

			Body body = msg.getEnvelope().getBody();

			// Decoding style comes from WSDL_STYLE and defaults to wrapped when the property is
			// unset.
			String wsdlStyleForSOAP= (String)MessageContext.getCurrentThreadsContext().getProperty("WSDL_STYLE");
			if (wsdlStyleForSOAP== null) {
				wsdlStyleForSOAP="DOCUMENT_WRAP_STYLE";
			}

			// performing service
			/*
			   Construct web service specific converter
			   Call converter to unmarshall incoming soap stream into Object array
			   perform service
			   Call converter to marshall result into SOAP stream
			*/
			MarshalOperationIfc mop = null;
			QName operationQName = operationName;

			// Only the wrapped path stores the decoder in operationIfc and takes the type map from
			// the factory; the non-wrapped path leaves both as set above.
			if(wsdlStyleForSOAP.equals("DOCUMENT_NON_WRAP_STYLE")){
				mop = new NWrapMarshalOperation(operationQName, inParams,  outParam, factory);
				args = (Object[])mop.decodeElement(inParams, body);
			}else {
				Tracer.log(4, "WebSvcServerImpl:decoding SOAP message");
				mop =  new MarshalOperation(operationQName, inParams,  outParam, factory);
				operationIfc =  mop;
				args = (Object[])mop.decodeElement(inParams, body);
				typeMap = factory.typeMap;
			}

			// objectsToSOAP encodes from an array of values, so the single return value goes in
			// slot 0; for a void method, Method.invoke returns null there.
			rets = new Object[1];

			Tracer.log(4, "WebSvcServerImpl:invoking web service method");

			// Exceptions thrown by the service method arrive wrapped in InvocationTargetException
			// and are caught below as user exceptions.
			rets[0] = iop.meth.invoke(iop.svc, args);

			// convert java objects to SOAP msg
			operationQName = operationName;
			// Reset to the operation's defaults so that encoding starts from its own description
			// rather than from the substitutes chosen for decoding.
			inParams= iop.input;
			outParam= iop.output;
			factory= iop.factory;

		   try {
			   // Same substitution as for decoding, now for encoding: a null factory or output
			   // element keeps the operation's own.
			   DefaultMarshalFactory newFactory =(DefaultMarshalFactory)WSRFUtils.fixMarshalFactoryforEncodeOperation(this.getClass().getClassLoader(), operationQName.getLocalPart());
					if (newFactory == null)
				    	{
					 factory = iop.factory;
					 typeMap = factory.typeMap;
				    	}
					else{
						 factory= newFactory;
					}
						// target the right name:
					outParam = WSRFUtils.fixOutSpecialElement(operationQName.getLocalPart());
					if (outParam == null)
			    	{
						outParam= iop.output;
			    	}
		   }catch (Exception ex) {
		   		    	Logger.log(1, ex.getMessage(), ex);
    	    			// fall back to the operation's defaults
					factory= iop.factory;
					typeMap = factory.typeMap;
					outParam= iop.output;
		    }


			// Only the exact wrapped value selects MarshalOperation for encoding; every other
			// value uses NWrapMarshalOperation.
			if(wsdlStyleForSOAP.equals("DOCUMENT_WRAP_STYLE"))
				mop = new MarshalOperation(operationQName, inParams, outParam, factory);
			else  	mop = new NWrapMarshalOperation(operationQName, inParams,  outParam, factory);
			// Stored so that a fault raised while encoding, or built later, encodes its detail
			// with this encoder.
			operationIfc =  mop;
			Tracer.log(4, "WebSvcServerImpl:converting objects to SOAP");
			retSOAP = objectsToSOAP(sref, mop, rets,mc);
		} catch (InvocationTargetException ite) {
			// these are user exceptions and should be passed to the client
			mc.setProperty("OPERATION_STATUS_CODE",Integer.toString(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			// The unwrapped exception becomes the fault, so its class decides the fault code and
			// detail.
			retSOAP = convertFaultToSOAP(sref, ite.getTargetException());
		} catch  (Exception e) {
			// all other exceptions are errors to be logged
			Logger.log(1, e.getMessage(), e);
			mc.setProperty("OPERATION_STATUS_CODE",Integer.toString(HttpServletResponse.SC_INTERNAL_SERVER_ERROR));
			retSOAP = convertFaultToSOAP(sref, e);
		}

		Tracer.log(4, "WebSvcServerImpl:Exiting serviceWSRequest method");
		return retSOAP;
	}
    /**
     * Records sref for the fault builder and builds the fault. Only in the non-wrapped style does
     * it also put the fault into the message context and run the handlers' fault hooks and the
     * security response handler.
     */
    public synchronized Message convertFaultToSOAP(ServiceReference sref,Throwable t) throws UnsupportedEncodingException, IOException, SAXException
    {
    	setTargetServiceReference(sref);

    	Message SOAPMessage = convertFaultToSOAP(t);

		MessageContext mc =  MessageContext.getCurrentThreadsContext();
		if (mc!=null){
			String wsdlStyle=(String)mc.getProperty("WSDL_STYLE");
			if (wsdlStyle!=null) {
				if (wsdlStyle.equals("DOCUMENT_NON_WRAP_STYLE")){

		    		mc.setMessage(SOAPMessage);
		    		invokeHandlersForFaults(getTargetServiceReference());
				}
			}
		}

    	return (SOAPMessage);
    }

	/**
	 * Builds a SOAP fault from an exception: faultcode and faultstring, then a faultactor taken
	 * from the transport, then a detail element filled from the exception where possible.
	 */
	public Message convertFaultToSOAP(Throwable t)
		throws IOException, SAXException, UnsupportedEncodingException
	{
		Tracer.log(4, "WebSvServerImpl: Entering convertFaultToSOAP method");

		Message soapMsg;
		QName name = null;
		String errorString = null;

		String wsdlFault = null;
		// A missing reference or property counts as "false", meaning the service declares no WSDL
		// faults.
		if (getTargetServiceReference() != null)
			wsdlFault= (String)getTargetServiceReference().getProperty("com.ibm.pvcws.wsdlfault");
		if (wsdlFault==null) wsdlFault="false";

		// An exception saved in the message context takes precedence
		Exception eSaved = null;
		// A saved exception replaces t only when its class name is exactly SOAPException, not a
		// subclass.
		eSaved= com.ibm.pvcws.internal.util.ExceptionUtils.getExceptionFromMsgCtx();


    	if ((eSaved!=null)&&(eSaved.getClass().getName().equals(SOAPException.class.getName())))
			t = (SOAPException)eSaved;


		if(t instanceof SOAPException) {
			name = ((SOAPException)t).getFaultCode();
			if (name == null) {
				name = ERROR_GENERAL;
			}
			errorString = ((Exception)t).getMessage();
		}
		else {
			MessageContext messageContext = MessageContext.getCurrentThreadsContext();
			// Starts empty so that a missing context counts as not non-wrapped; a null property
			// value is also handled below.
			String eventStyle = "";
			if (messageContext != null)
			{
				eventStyle = (String)(messageContext.getProperty("WSDL_STYLE"));
			}
			if ((eventStyle != null) && (eventStyle.equalsIgnoreCase("DOCUMENT_NON_WRAP_STYLE"))) {
				name = ERROR_GENERAL;
				errorString = ((Throwable)t).getMessage();
			} else {
				// A checked exception from a service with wsdlfault "true" gets the custom code:
				// an IOException with message msg yields Server.CustomException with text
				// "java.io.IOException: java.io.IOException: msg", since toString already includes
				// the class name.
				if ((t instanceof RuntimeException)||(wsdlFault.equals("false"))){
			 		name = ERROR_GENERAL;
					errorString = t.getClass().getName() + ": " + t.toString();
				}else{
					   isCASWebservice = true;
						 name = SERVER_ERROR;
						 errorString = t.getClass().getName() + ": " + t.toString();
				}
			}
		}

		soapMsg=new Message();
		Envelope envelope = new Envelope(soapMsg,null);
		soapMsg.addChild(envelope);
		Header header=new Header(envelope,null);
		envelope.addChild(header);
		Body fbody = new Body(envelope,null);
		envelope.addChild(fbody);
		Fault fault = new Fault(fbody,null);
		fbody.addChild(fault);

		///////////	Fault element
		// namespace definitions for fault code
		Vector decls = null;
		// A prefix for the fault code's namespace is declared only when none is in scope at the
		// fault element, for example p, or p1 if p is taken.
		String s = name.getNamespaceURI();
		if (NamespaceResolver.getPrefix(s, fault) == null) {
			String nsPrefix = getNewPrefix(fault, "p", s);
			decls = new Vector();
			decls.addElement(new NSDecl(nsPrefix, s));
		}

		Elem elem1 = new Elem(Fault.faultcodeName,fault,decls);
		fault.addChild(elem1);
		// The fault code is written as qualified text resolved against elem1's namespace
		// declarations.
		elem1.addChild(new Text(NamespaceResolver.toXMLString(name, elem1),elem1));
		Elem elem2 =new Elem(Fault.faultstringName,fault,null);
		fault.addChild(elem2);
		elem2.addChild(new Text(errorString,elem2));

		MessageContext mc = MessageContext.getCurrentThreadsContext();
		if  (mc != null) {
			String faultActor = (String) mc.getProperty("REQUEST_URI");
			String hostname = (String)mc.getProperty("SERVER_NAME");
			HttpServletRequest httpreq =  (HttpServletRequest)mc.getProperty("transport.http.servletRequest");
			if (httpreq != null )
			{
				int port = httpreq.getServerPort();
				if(faultActor != null)
				{
					String faultActor2 = null;
					String prefix = httpreq.getScheme();
					if ((prefix == null) || (prefix.equals(""))) prefix = "http";

					if (port != -1) {
						faultActor2 = prefix + "://" + hostname + ":" + port + faultActor;
					} else {
						faultActor2 = prefix + "://" + hostname + faultActor;
					}
					elem2= new Elem(Fault.faultactorName,fault,null);
					fault.addChild(elem2);
					elem2.addChild(new Text(faultActor2,elem2));
				}
			}else{
				  // Without a servlet request the BindingURL property is used as it is.
				  faultActor = (String) mc.getProperty(BINDING_URL);
				  elem2= new Elem(Fault.faultactorName,fault,null);
				  fault.addChild(elem2);
				  elem2.addChild(new Text(faultActor,elem2));
			}
			}
		    // A detail element is always added; it stays empty unless the exception supplies
		    // content.
		    Elem detail = new Elem(Fault.detailName,fault,null);
		    fault.addChild(detail);
		    if (t!=null) {
		    	Class exClass = null;
		    	try {
		    		try {
		    			// Class.forName resolves the name through this class's loader; a failure
		    			// falls back to the exception's own class.
		    			exClass = Class.forName(t.getClass().getName());
		    		} catch (ClassNotFoundException cnfe)
		    		{
		    			exClass = t.getClass();
		    		}
					if(exClass.getName().endsWith("Fault")) {
						Element elm = null;
						Method[] methods = exClass.getMethods();
						for(int i=0;i<methods.length;i++) {
							if(methods[i].getName().equals("toDOM")) {
								elm = (Element)methods[i].invoke(t,null);
								break;
							}
						}
						elem2 = DOMElementUtils.getElemFromElement(elm);
						if(elem2 != null) {
							detail.addChild(elem2);
						}
					} else if (t instanceof Exception) {
						// A checked exception is encoded from the type map entry for its XML name:
						// each part is read through its getter and encoded into detail by the
						// current marshal operation. Without an entry only a warning is logged.
						if (!(t instanceof RuntimeException)) {
							// We have a Service Specific Exception: encode its parts into the detail
							isCASWebservice = true;
							Tracer.log(4,"WebSvcServerImpl: converting service-specific exception into SOAP");
							String ns = InterfaceToPort.getNS(exClass);
							String name1 = InterfaceToPort.getName(exClass);
							QName ename = new QName(ns, name1);
							QPart[] parts = (QPart[])getTypeMap().get(ename);
							if (parts != null) {
								SpecialElement ser = new SpecialElement(ename, parts);
								Object[] exep = getObjectArray(t,parts);
								getMop().encodeElement(ser,exep,detail);
							} else {
								Logger.log(2, Messages.getString("4048", exClass.getName()));
							}
						} else {
						// RUNTIME ERROR: send back a Server fault
							Logger.log(1, Messages.getString("4049"), t);
						}
					}
				}catch (Exception ee) {
					// Any failure while building the detail is logged, and the fault is returned
					// with whatever detail has been added so far.
					Logger.log(1, WebSvcServerImpl.class.getName(), ee.getMessage());
				}
		    }
		    Tracer.log(4, "WebSvcServerImpl:MarshalOperation: Exiting convertFaultToSOAP");
		    return(soapMsg);
	}

	/**
	 * Reads one value per part through the no-argument getter built from the part's local name,
	 * e.g. part errorCode calls getErrorCode(). getDeclaredMethod finds only methods declared on
	 * the object's own class. A missing or failing getter is logged and leaves null in its slot,
	 * so the result length equals parts.length.
	 */
	private Object [] getObjectArray(Object o,QPart[] parts)
    {
        Object[] result=new Object[parts.length];
        Method[] invocables = new Method[result.length];

    	for (int i = 0; i < result.length; i++)
        {
            String tmpGet = parts[i].name.getLocalPart();
        	StringBuffer tmp = new StringBuffer("get");
            tmp.append(Character.toUpperCase(tmpGet.charAt(0))).append(tmpGet.substring(1));
            try{
            	invocables[i] =o.getClass().getDeclaredMethod(tmp.toString(), null);
            	result[i]=invocables[i].invoke(o, null);
            }  catch (SecurityException se) {
            	Logger.log(1, WebSvcServerImpl.class.getName(), se.getMessage());
            } catch (NoSuchMethodException nsme) {
            	Logger.log(1, WebSvcServerImpl.class.getName(), nsme.toString());
            } catch (IllegalArgumentException iae) {
            	Logger.log(1, WebSvcServerImpl.class.getName(), iae.getMessage());
            } catch (IllegalAccessException iae) {
            	Logger.log(1, WebSvcServerImpl.class.getName(), iae.getMessage());
            } catch (InvocationTargetException ite) {
            	Logger.log(1, WebSvcServerImpl.class.getName(), ite.getMessage());
            }

        }
    return result;
    }

    /**
     * Runs handleFault of each named server handler in list order, logging and continuing past
     * SOAPExceptions. It then passes the fault to the security handler's response side when the
     * service names a handler class, logging rather than throwing its failures.
     */
    private void invokeHandlersForFaults(ServiceReference sref)
    {
		MessageContext mc =  MessageContext.getCurrentThreadsContext();
        //Invoke plugged in handlers.
        	if (mc!= null){
				ArrayList handlerList = (ArrayList)mc.getProperty("SERVER_HANDLER_LIST");
				String handlerName = null;
				Handler handler = null;
				if (handlerList != null){
					for (int i = 0; i < handlerList.size(); i++){
						handlerName = (String)handlerList.get(i);
						handler = HandlerTracker.getInstance().getHandler(handlerName);
						if (handler != null){
							try {
								handler.handleFault(mc);
							}
							catch (SOAPException se){
								Logger.log(1, se.getMessage(), se);
							}
						}
						else
							Logger.log(1, Messages.getString("4040",handlerName));
					}
				}
        	}

        	// Invoke WSS Faults.
    		if ( sref != null    && ((sref.getProperty(WSSCONFIG_MSG_HANDLER_OLD) != null) ||
					 (sref.getProperty(WSSCONFIG_MSG_HANDLER) != null)) &&
				  (_wssHandler != null) &&
				  (mc != null) ) {

				mc.setMessage(mc.getMessage());
		    	// Marks the context as the server's response, so the security handler treats the
		    	// fault as outgoing.
		    	mc.setRequest(false);
		    	mc.setServer(true);
		    	try {
		    		_wssHandler.response(mc);
		    	} catch (Exception ex){
		    		Logger.log(1, WebSvcServerImpl.class.getName(), ex.getMessage());
		    	}
			}
    }

	/**
	 * Encodes the return values into a new envelope's body and adds a header if encoding did not
	 * create one. The server handlers and the security handler then see the message and may
	 * replace it. The reply is whatever message the context holds last.
	 */
	private Message objectsToSOAP (ServiceReference sref, MarshalOperationIfc mop, Object[] objs, MessageContext context) throws
		IOException, SAXException, UnsupportedEncodingException, SOAPException {

		Tracer.log(4, "WebSvcServerImpl:Entering objectsToSOAP method");
		javax.microedition.xml.rpc.Element element = mop.getOutputElement();

		Message soapMsg=new Message();
		Envelope envelope = new Envelope(soapMsg,null);
		soapMsg.addChild(envelope);

		Body body = new Body(envelope,null);
		envelope.addChild(body);

		mop.encodeElement(element, objs, body);

		Message retMsg = soapMsg;

    	MessageContext mc = MessageContext.getCurrentThreadsContext();

    	///////////////////////JSR109 Handling handlers for the return message

        if (envelope.getHeader() == null) {
			// Inserted at index 0 so that the header comes before the body, as SOAP requires.
			envelope.insertChildAt(new Header(envelope,null),0);
		}

    	mc.setMessage(retMsg);

        //invoke response handler and fault handler
    	Elem child = retMsg.getBody().getChild(Message.faultName);
        // A fault element in the encoded body makes every handler get handleFault instead of
        // handleResponse.
        ArrayList handlerList = (ArrayList)mc.getProperty("SERVER_HANDLER_LIST");
        String handlerName = null;
        Handler handler = null;
        if (handlerList != null)
        {
        	for (int i = 0; i < handlerList.size(); i++){
        		handlerName = (String)handlerList.get(i);
        		handler = HandlerTracker.getInstance().getHandler(handlerName);
        		if (child != null)
        		{
        			if (handler != null)
        			{
        				handler.handleFault(mc);
        			}
        			else
        				Logger.log(1, Messages.getString("4040",handlerName));
        		}
        		else
        		{
        			if (handler != null)
        			{
        				handler.handleResponse(mc);
        			}
        			else
        				Logger.log(1, Messages.getString("4040",handlerName));
        		}
        	}
        }

        retMsg = mc.getMessage();
    	// sref must be non-null here; serviceWSRequest passes the reference it resolved.
    	if (((sref.getProperty(WSSCONFIG_MSG_HANDLER_OLD) != null) ||
				 (sref.getProperty(WSSCONFIG_MSG_HANDLER) != null)) &&
			  (_wssHandler != null) &&
			  (context != null) ) {

    		    	context.setMessage(retMsg);
			    	context.setRequest(false);
			    	context.setServer(true);
			    	_wssHandler.response(context);

		}
		Message retMessage = mc.getMessage();
		Tracer.log(4, "WebSvcServerImpl:Exiting objectsToSOAP method");
		return retMessage;
	}

    /**
     * Builds one InvocableOperation per WSDL operation by finding the public method on o's class
     * whose name and parameter types match the operation's input parts; all of them share the
     * given factory. A single unmatched signature throws NoSuchMethodException, and no table is
     * returned.
     */
    static InvocableOperation[] getOperations(Object o, Operation [] wsOps, DefaultMarshalFactory factory) throws ClassNotFoundException, SecurityException, NoSuchMethodException
	{
		Tracer.log(4, "WebSvcServerImpl:Entering getOperations method");
		InvocableOperation[] result;
		Class c =o.getClass();

		result = new InvocableOperation[wsOps.length];
		for (int i = 0; i < result.length; i++)
		{
	        Class[] argTypes = new Class[wsOps[i].in.length];
	        for (int j = 0; j < argTypes.length; j++)
	        {
	            // Simple types resolve through the static tables; other types resolve through the
	            // factory using o's class loader.
	            argTypes[j] = getPrimitiveClass(wsOps[i].in[j]);
	            if(argTypes[j] == null) {
	            	argTypes[j] = DefaultMarshalFactory.getClass(c.getClassLoader(), wsOps[i].in[j].qType);
	            }

				QPart part = wsOps[i].in[j];
	            QName xsdBase64Binary = new QName("http://www.w3.org/2001/XMLSchema", "base64Binary");
			    // Array parts become array classes, e.g. an array of Foo becomes Foo[]; a
			    // base64Binary part with maxOccurs -1 keeps the class resolved above rather than
			    // being wrapped in another array.
			    if ((wsOps[i].in[j].isArray)
					&& !((part.qType.equals(xsdBase64Binary))
						&& (part.maxOccurs == -1))) {
					// custom class, need to create the array class here.
			    	Object tmp = Array.newInstance(argTypes[j], 0);
					argTypes[j] = tmp.getClass();
		        }

	        }
	        // getMethod finds public methods only, including inherited ones.
	        Method meth=c.getMethod(wsOps[i].name, argTypes);

	        // The input element is named by the operation QName and the output element by its
	        // response QName, each holding its parts.
	        SpecialElement input = new SpecialElement(wsOps[i].qname, wsOps[i].in);
	        SpecialElement output = new SpecialElement(wsOps[i].qResponse, wsOps[i].out);

	        result[i] = new InvocableOperation(wsOps[i],
	        								   meth,
	        								   o,
	        								   factory,
	        								   input,
	        								   output);

	    }

	    Tracer.log(4, "WebSvcServerImpl:Exiting getOperations method");
		return result;
	}

	static String fixWSDL (InputStream is, String port) throws IOException
	{
		String wsdl = getStringFromInputStream(is);
		String location = "location=\"";
		int loca = wsdl.indexOf(location);
		if (loca == -1) {
			throw new RuntimeException(Messages.getString("4017", new String[] { wsdl }));
		}

		int startLoc = loca + location.length();
		int endLoc = wsdl.indexOf ('"', startLoc);

		if (endLoc == -1) {
			throw new RuntimeException(Messages.getString("4018"));
		}

		StringBuffer sb = new StringBuffer(wsdl.substring (0, startLoc));
		sb.append(port);
		sb.append(wsdl.substring(endLoc));
		return(sb.toString());
	}


	/**
	 * Reads the whole stream as UTF-8, falling back to the platform charset if UTF-8 is
	 * unsupported. Reading stops when read returns no characters, and the stream is left open.
	 */
	private static String getStringFromInputStream(InputStream is) throws IOException {
		InputStreamReader rdr;
		try {
			rdr = new InputStreamReader(is, "UTF-8");
		} catch (UnsupportedEncodingException ee) {
			ee.printStackTrace();
			rdr = new InputStreamReader(is);
		}
		StringBuffer strBuf = new StringBuffer();
		char [] carray = new char [4096];
		int bytesRead = 0;
		while ((bytesRead = rdr.read(carray)) > 0) {
			strBuf.append ((char []) carray, 0, (int) bytesRead);
			carray = new char[4096];
		}
	    return strBuf.toString();
	}

	/**
	 * Returns prefix itself if it is not defined at elem1, else the first free one of prefix1,
	 * prefix2 and so on, e.g. p then p1; returns null when elem1 is null.
	 */
	private static String getNewPrefix(Elem elem1, String prefix, String ns) {
		String newPrefix = null;
		if (elem1 != null) {
			newPrefix = prefix;
			int indx = 0;
			while (NamespaceResolver.isDefinedPrefix(newPrefix, elem1)) {
				newPrefix = (new StringBuilder(String.valueOf(prefix))).append(++indx).toString();
			}
		}
		return newPrefix;
	}
	 /**
     * Loads the web service security handler and configures it for the given URI.
     * @param sref the service reference
     * @param URI the request URI
     * @throws SOAPException
     */
    void setProperty (ServiceReference sref, String URI) throws SOAPException {

        // A null reference leaves both the handler and the table untouched.
        if (sref == null){
            return;
        }
        Object key = _configTable.get(URI);
        String mc = (String) sref.getProperty(WSSCONFIG_MSG_HANDLER);
        		if (mc == null) {
		    		mc = (String) sref.getProperty(WSSCONFIG_MSG_HANDLER_OLD);
		    	}

		// The handler class is loaded by Class.forName through this class's loader. If that fails
		// outside a CLDC configuration, it is loaded from the system class loader. Any final
		// failure is rethrown as IllegalArgumentException.
		if (_wssHandler == null && mc != null) {
			try {
				_wssHandler = (MessageHandler) Class.forName(mc).newInstance ();
			} catch (Exception ex) {
				boolean foundCLDC = false;
				String confString = System.getProperty("microedition.configuration");
				if ((confString != null) && (confString.startsWith("CLDC")))
				{
					foundCLDC = true;
				}

				if (!foundCLDC) {
					try {
						ClassLoader cl = ClassLoader.getSystemClassLoader();
						_wssHandler = (MessageHandler) Class.forName(mc, true, cl).newInstance();
					} catch (Exception ex2) {
						ex2.printStackTrace();
						throw new IllegalArgumentException(ex2.getMessage());
					}

				} else {

        			ex.printStackTrace();
        			throw new IllegalArgumentException(ex.getMessage());
				}
        	}
        }
        // Configuration happens once per URI: later calls find the key and skip this block, so
        // security properties are read from the reference that first configured the URI.
        if (_wssHandler != null && key == null && mc != null) {
            Hashtable ht = new Hashtable();
            // Add URLs
            Object o = sref.getProperty(WSSCONFIG_EXT_URI);
            if (o != null) {
                ht.put(WSSCONFIG_EXT_URI, o);
            }
            o = sref.getProperty(WSSCONFIG_BND_URI);
            if (o != null) {
                ht.put(WSSCONFIG_BND_URI, o);
            }
            o = sref.getProperty(WSSCONFIG_SERVICE_DESC);
            if (o != null) {
                ht.put(WSSCONFIG_SERVICE_DESC, o);
            }
            o = sref.getProperty(WSSCONFIG_SERVICE_PORT);
            if (o != null) {
                ht.put(WSSCONFIG_SERVICE_PORT, o);
            }

			ht.put(WSSCONFIG_IS_SERVER, "true");

            // serviceWSRequest later hands this result to the handler through WSSCONFIG_ID.
            _configTable.put(URI, _wssHandler.configure(ht));
        }
    }


	static String fixDocumentStyleNonWrappedWSDL (InputStream is, String port) throws IOException
    {
        String wsdl = getStringFromInputStream(is);

        //extract server address from port
        //since it is not necessarily of the form
        //https://<server>:<port>/+/...
        //extract everything after // but before /ws.
        int server1=port.indexOf("//");
        int server2=port.indexOf("/ws/");
        String key="SERVER_NAME_PORT_PLACEHOLDER";
        String server=port.substring(server1+2,server2);

        return replace(wsdl, key, server);
    }

    /**
     * Replaces non-overlapping occurrences of key from left to right, e.g. replace("aXbX", "X",
     * "1") gives "a1b1"; the search resumes after each replaced key, so inserted values are never
     * rescanned.
     */
    static String replace(String str, String key, String value)
    {
        int lastStart = 0;
        int keyIndex = 0;
        StringBuffer retVal = new StringBuffer();
        while ( (keyIndex = str.indexOf(key, lastStart)) >= 0)
        {
            retVal.append(str.substring(lastStart, keyIndex));
            retVal.append(value);
            lastStart = keyIndex + key.length();
        }

        retVal.append(str.substring(lastStart));

        return retVal.toString();
    }


	/**
	 * Returns the registry's WSDL text for the named service.
	 */
	public String getWSDL(String targetNamespace, String serviceName) {
		String wsdl = webSvcReg.getWSDL(targetNamespace, serviceName);
		return wsdl;
	}
}
