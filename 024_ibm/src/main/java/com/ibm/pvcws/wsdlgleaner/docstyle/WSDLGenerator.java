/*
 * Builds a document/literal WSDL 1.1 text for a web-service class by concatenating strings.
 * generateWSDL drives the whole flow: it resets the static working state, checks the class's
 * interface tree for the resource-properties, resource-lifetime, notification and
 * brokered-notification interfaces, declares namespaces on the wsdl:definitions start tag, and
 * then appends imports, the wsdl:types schemas, messages, the port type, the SOAP binding and the
 * service. Schema content comes from the port description that DocumentStyleInterfaceToPort
 * builds. That content is grouped by namespace into static tables, which the prefix and schema
 * helpers read later, so those tables must be filled first. All working state is static and is
 * reset at the start and end of each call.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

import com.ibm.pvcws.wsdlgleaner.DocumentStyleInterfaceToPort;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Used to generate the WSDL from the WebService Interface
 */
public class WSDLGenerator {

    /**
     * Counter behind the generated element names in0, in1, ... that addWSDLType gives primitive
     * types; initializeStaticVars resets it to zero.
     */
    private static int element_counter = 0;
    /**
     * Numbers the tnsN prefixes that generateWSDL assigns to class namespaces. Restarting at zero
     * on each call makes the first namespace in iteration order tns0.
     */
    private static int ns_namespace_counter = 0;
    /**
     * Set only when a non-empty resource id is supplied and the class reaches the
     * resource-properties interface. addPortType then adds the wsrp:ResourceProperties attribute
     * that refers to the rpd prefix.
     */
    private static boolean resource_property_present = false;
    /**
     * Interface-presence flags set by generateWSDL. They decide which namespace declarations, wsdl
     * imports, schema imports and fixed operations are written.
     */
    private static boolean WSRP_Int_Exists=false;
    private static boolean WSRLT_Int_Exists=false;
    private static boolean WSNF_Int_Exists=false;
    private static boolean WSBNF_Int_Exists=false;
    /**
     * Guards that let addImportStatement emit each standard schema import at most once per
     * generation. The resource-id branch also checks the lifetime guard so the lifetime schema is
     * not imported twice.
     */
    private static boolean WSRP_XSD_SCHEMA_ADDED=false;
    private static boolean WSRLT_XSD_SCHEMA_ADDED=false;
    private static boolean WSNF_XSD_SCHEMA_ADDED=false;
    private static boolean WSBNF_XSD_SCHEMA_ADDED=false;
    private static boolean WS_TOOL_NAMESPACE_Added=false;

    
    /**
     * Namespace declarations spliced verbatim into the wsdl:definitions start tag; the surrounding
     * spaces keep the attributes apart.
     */
    public static String NS1 = " xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" ";
    public static String NS2 = " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" ";
    public static String XSD_NS="http://www.w3.org/2001/XMLSchema";
    public static String APACHE_NS="http://xml.apache.org/xml-soap";
    /**
     * Fully qualified class names compared as strings. addInterfaceExceptionType tests the
     * base-fault name as a direct superclass. findPrefixWithType maps the Originator and Timestamp
     * names to wsa:EndpointReferenceType and xsd:dateTime when an element detail exists for them.
     */
    public static String BASEFAULT_CLASS = "com.ibm.wsrf.common.wsbasefaults.BaseFault";
    public static String ORIGINATOR_REFERENCE = "com.ibm.wsrf.common.wsbasefaults.Originator";
    public static String TIMESTAMP = "com.ibm.wsrf.common.wsbasefaults.Timestamp";
    /**
     * These are the namespaces getNS derives from the standard resource-properties, lifetime and
     * notification packages. isServiceWrapperElement and the special-package list use them to keep
     * those types out of the generated schema.
     */
    public static String PACKAGE_NS_WSRP= "http://wsrp.wsrf.ibm.com";
    public static String PACKAGE_NS_WSRLT= "http://wsrlt.wsrf.ibm.com";
	public static String PACKAGE_NS_NOTIFICATION = "http://wsn.ibm.com";   
    /**
     * getNS forms of java.lang, java.util, org.w3c.dom and javax.xml.namespace. generateWSDL
     * removes them from the namespace map, so they get no tns prefix and no element detail. The
     * DOM one instead triggers the apache-soap declaration.
     */
    public static String PACKAGE_NS_JAVA_LANG= "http://lang.java";
    public static String PACKAGE_NS_JAVA_UTIL= "http://util.java";
    public static String PACKAGE_NS_W3C_DOM = "http://dom.w3c.org";
    public static String PACKAGE_NS_JAVAX_XML = "http://namespace.xml.javax";
    /**
     * impl is the prefix of the service interface's own namespace. Messages, the port type and the
     * binding refer to wrapper elements, messages and the port type through it.
     */
    public static String PREFIX_WS_INTERFACE="impl";
    /**
     * Stem of the pns0, pns1, ... prefixes that populatePrefixMap assigns to schema namespaces.
     */
    public static String PREFIX_COMMON_ROOT = "pns";
    public static String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Namespaces that get no pns prefix and no xsd:schema. generateWSDL adds the entries on each
     * call, and isSpecialPackage tests membership with ArrayList.contains.
     */
    public static ArrayList specialPackages = new ArrayList();
    /**
     * Counter behind the pns suffixes; it is reset on each call so numbering starts at pns0.
     */
    private static int elementNSCounter = 0;
    /**
     * Maps each QName of the port description to its parts. The schema writers cast each value to
     * a QPart array, whether the key is a wrapper element or a complex type.
     */
    private static Hashtable elementsHashMap = new Hashtable();
    /**
     * Maps a namespace URI to the ArrayList of QNames from elementsHashMap in that namespace.
     * getNSMap fills it, and addSchemaFromInterface writes one xsd:schema per non-special key.
     */
    private static Hashtable elementsNS = new Hashtable();
    /**
     * Maps a namespace URI to the prefix used both in type references by checkQType and in the
     * xmlns declarations on wsdl:definitions. populatePrefixMap fills it, then generateWSDL adds
     * the impl entry.
     */
    private static Hashtable elementsNSPrefixMap = new Hashtable();
    /**
     * True when the caller passes true, in any case, for isWSRFService. It lets
     * isServiceWrapperElement drop the standard wrapper elements by their local name.
     */
    private static boolean isWSRFServiceIndicator = false;

    /**
     * Used to generate the WSDL from the supplied WebServiceClass and location
     * @param webServiceClass WebService Impl Class
     * @param location URL Location
     * @return String The WSDL.
     */
    public static String generateWSDL(Class webServiceClass, String location,  HashMap initialNSMap, String theWSRESOURCE_RID ,String isWSRFService)
    throws ClassNotFoundException {
    	// a call that threw partway leaves the shared static state behind
    	initializeStaticVars();
        //setting the flag for the service
    	if( isWSRFService.equalsIgnoreCase( "true" ) ){
    		// isWSRFService must not be null. The wrapper-name list has to be filled here, before
    		// addSchemaFromInterface runs, because isServiceWrapperElement consults it while the
    		// schemas are written.
    		isWSRFServiceIndicator = true;
    		populateWrapperElements();
        } else {
			isWSRFServiceIndicator = false;
        }
    	
        // The whole document is built in one buffer. The definitions start tag stays open until
        // the targetNamespace attribute and its closing bracket are appended further down, so
        // every xmlns declaration has to be appended before that point.
        StringBuffer totalBuffer = new StringBuffer();
        
        totalBuffer.append(XML_DECLARATION);
        totalBuffer.append(getComments("DEFINITION START"));

        // The DEFINITION needs to be done FIRST...
        totalBuffer.append("<wsdl:definitions");
        totalBuffer.append(NS1+NS2);
        
        // General Packages to be excluded from the schema.
        specialPackages.add(PACKAGE_NS_JAVA_LANG);
        // These entries must exist before populatePrefixMap and addSchemaFromInterface run, since
        // both skip special namespaces. Listing the XSD namespace keeps it from receiving a pns
        // prefix or a generated schema.
        specialPackages.add(PACKAGE_NS_WSRP);
        specialPackages.add(PACKAGE_NS_WSRLT);
        specialPackages.add(XSD_NS);
        specialPackages.add(PACKAGE_NS_NOTIFICATION);
        specialPackages.add("http://service.ws.sm.wsn.ibm.com");
         
        /********************** Start Of WSRP Interface Related Namespace & Import Statements  **********************/        
        // Check whether the WebService Interface extends the WSRP Interface and
        // add the WebService Resource Property namespaces.
        boolean WS_TOOL_NAMESPACE_Added = false;
        // Searches the class itself and every interface it extends, recursively, comparing names
        // without regard to case.
        WSRP_Int_Exists = CheckInterfaceExists(webServiceClass, "com.ibm.wsrf.wsrp.WSResourcePropertiesIfc");
        // The resource property document namespace is only declared when a resource id is given
        if (theWSRESOURCE_RID!=null && !(theWSRESOURCE_RID.equals("")) && WSRP_Int_Exists) {
        	// The rpd prefix is declared only in this case. This matches the
        	// rpd:ResourcePropertyDocument reference that addPortType writes when
        	// resource_property_present is set.
        	totalBuffer.append(" xmlns:rpd=\"http://rpd.wsrf.ibm.com\"  ");
                resource_property_present = true;
            } else {
            	// Nulling the id makes the resource-document branch of addImportStatement false.
            	// An empty id, or an id given without the resource-properties interface, therefore
            	// produces no resource property document import.
            	theWSRESOURCE_RID=null;
              }
            if (WSRP_Int_Exists) {
		// wsrpw and wsrp name the same namespace. The fixed port type operations use wsrpw for
		// their messages, and wsrp qualifies the ResourceProperties attribute.
		totalBuffer.append(" xmlns:wsrpw=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\"  ");
                totalBuffer.append(" xmlns:wsrp=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" ");
            }
        /********************** End Of WSRP Interface Related Namespace & Import Statements  **********************/        

        /********************** Start Of WSRLT Interface Related Namespace & Import Statements  **********************/
        // If the WebService Interface includes the WebService Resource LifeTime Interface (WSRLT) then add the
        // WS Lifetime and BaseFault Namespace Entries.
         WSRLT_Int_Exists = CheckInterfaceExists(webServiceClass, "com.ibm.wsrf.wsrlt.WSResourceLifeTimeIfc");
            // Lifetime support also brings in the base-faults namespace. It sets the local flag
            // that later declares the apache-soap prefix.
            if ( WSRLT_Int_Exists ) {
                	totalBuffer.append(" xmlns:wsrlw=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" ");		
        		totalBuffer.append(" xmlns:wsbf=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" ");
			totalBuffer.append(" xmlns:wsrl= \"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" ");
			WS_TOOL_NAMESPACE_Added = true;
            }
        /********************** End Of WSRLT Interface Related Namespace & Import Statements  **********************/
            
        /********************** Start Of WSNF Interface Related Namespace & Import Statements  **********************/
            WSNF_Int_Exists = CheckInterfaceExists( webServiceClass, "com.ibm.wsn.WSNotificationConsumerIfc" ) ||
            				  CheckInterfaceExists( webServiceClass, "com.ibm.wsn.WSNotificationProducerIfc" ) ||
            				  CheckInterfaceExists( webServiceClass, "com.ibm.wsn.WSSubscriptionManagerIfc" );
			// Any one of the consumer, producer or subscription-manager interfaces is enough to
			// declare wsnt. addPortType and addSoapBinding test each of them separately to pick
			// which operations to write.
			if ( WSNF_Int_Exists ) {
					totalBuffer.append(" xmlns:wsnt=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\"   ");			
			}
         /********************** End Of WSNF Interface Related Namespace & Import Statements  **********************/
            
        /********************** Start Of WSBNF Interface Related Namespace & Import Statements  **********************/
            WSBNF_Int_Exists= CheckInterfaceExists(webServiceClass, "com.ibm.wsn.nb.WSNotificationBrokerIfc");
			// The brokered interface has its own flag, so wsbn is declared and imported
			// independently of wsnt.
			if( WSBNF_Int_Exists ) {
					totalBuffer.append(" xmlns:wsbn=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\"   ");			
			}
 		/********************** End Of WSBNF Interface Related Namespace & Import Statements  **********************/
            
        /*********************** Adding the Web Service Interface Tns Namespace Details *************************/        
            String unQualifiedInterfaceName = getClassName(webServiceClass);
            
        HashMap allElementsMap = new HashMap();        
        // ClassFinder supplies the classes used by the interface methods. They feed the tns
        // prefixes and the class-name element map built by convertToElementMap, while the schema
        // body itself comes from getTypesForClazz below.
        Class[] arrayOfClasses = ClassFinder.getMethodDetails(webServiceClass);
        // Group the classes used by the interface by their namespace
        HashMap nsMap = getAllNameSpace(arrayOfClasses);
        // With these namespaces removed, their classes get no element detail, so their type names
        // fall through to the built-in xsd mappings in findPrefixWithType.
        nsMap.remove(PACKAGE_NS_JAVA_LANG);
        nsMap.remove(PACKAGE_NS_JAVA_UTIL);
        nsMap.remove(PACKAGE_NS_JAVAX_XML);
        
        // A DOM type among the used classes means apache-soap:Element can appear in the schema, so
        // the apache-soap prefix must be declared.
        if ( nsMap.containsKey(PACKAGE_NS_W3C_DOM)) {
			WS_TOOL_NAMESPACE_Added = true;    	
        	nsMap.remove(PACKAGE_NS_W3C_DOM);
         }

        // The flag is true when the lifetime interface is present or a DOM class is used; either
        // case declares apache-soap exactly once.
        if ( WS_TOOL_NAMESPACE_Added ) {
      		totalBuffer.append(" xmlns:apache-soap=\""+APACHE_NS+"\" ");    	
        }
        
        // Get the Methods of the Web Service Interface Impl Class
        MethodDetail[] methods = ClassFinder.getInterfaceMethodClasses(webServiceClass);
        // Generate the Namespace and their prefixes 
        HashMap namespacePrefixMap = new HashMap();        
        // Prefixes follow HashMap iteration order, so the input order of the classes does not
        // decide which namespace gets tns0.
        Set iterSetNS=nsMap.entrySet();
        Iterator pairIteratorNS = iterSetNS.iterator();        
        while(pairIteratorNS.hasNext()){
            Map.Entry nsEntry=(Map.Entry)pairIteratorNS.next();
            String nameSpaceNS= (String)nsEntry.getKey();
            namespacePrefixMap.put(nameSpaceNS, "tns" + (ns_namespace_counter++));
        }

        // The interface namespace is mapped to impl after the loop. This overrides any tnsN entry
        // it received inside the loop.
        namespacePrefixMap.put(getNS(webServiceClass), PREFIX_WS_INTERFACE);
        /***************************** End Of Namespace & Prefixes Details ***********************************/

        /***************************** Establishing the New Schema Methodology With Namespace Prefixes **************/
        elementsHashMap = getTypesForClazz(webServiceClass) ;
        displayElementTypes(elementsHashMap); 
        // getNSMap fills the static elementsNS and returns that same table, so this assignment
        // keeps it pointing at the filled data.
        elementsNS = getNSMap(elementsHashMap);
        // Prefixes must exist before any schema is written, because checkQType looks one up for
        // every element type.
        populatePrefixMap(elementsNS);
        
		//Adding it to hold the higher level NS Prefix
		elementsNSPrefixMap.put(getNS(webServiceClass),PREFIX_WS_INTERFACE);
        StringBuffer nsb = new StringBuffer();        	
        // Each prefix map entry becomes an xmlns attribute. Because impl was put after
        // populatePrefixMap, the interface namespace is declared as impl rather than as a pns
        // prefix.
        nsb = addNSDeclaration(elementsNSPrefixMap);
        totalBuffer.append(nsb.toString());
        
        String packageName = getPackageName(webServiceClass);
        // initialNSMap is keyed by package name, and its values have the form prefix:namespace. A
        // match replaces the derived targetNamespace.
        String wsrfTotal = convertPackageToWSRFNS( packageName, initialNSMap );
        /********************** If wsrfTotal is null then pick the default NS Entry ************************/
           if (wsrfTotal == null) {
         		// Without a mapping, the target namespace is the getNS form of the package:
         		// reversed segments after the scheme, so package a.b.c gives c.b.a. This is the
         		// same namespace that impl denotes.
         		totalBuffer.append(" targetNamespace=\"" + getNS(webServiceClass) + "\" " + ">");
          } else {
                    //fetching the namespace from the <prefix>:<namespace>  
				String wsrfNS = fetchNamespace(wsrfTotal);
				// fetchNamespace keeps the text after the first colon, so the value
				// pfx:urn:demo:svc yields urn:demo:svc as the target namespace.
				totalBuffer.append(" targetNamespace=\"" + wsrfNS + "\"" + " >");
         		}
           totalBuffer.append(getComments("DEFINITION ENDS"));
        
        //Add The WSDL IMPORT Statements.
             if (WSRP_Int_Exists) {
				// The wsdl:import entries sit between the definitions start tag and wsdl:types.
				// Each is tied to the same flag that declared its prefix above.
				totalBuffer.append("<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\"  location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceProperties.wsdl\" />");
             }
             if (WSRLT_Int_Exists) {
           		totalBuffer.append("<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\"   location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceLifetime.wsdl\" /> ");
           		totalBuffer.append("<wsdl:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" location=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-BaseFaults.wsdl\" /> ");
             }
             if (WSNF_Int_Exists) {
            	totalBuffer.append("<wsdl:import  namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\" location=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-BaseN.wsdl\" /> ");
             }	
             if (WSBNF_Int_Exists) {
            	totalBuffer.append("<wsdl:import  namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\"  location=\"http://www-128.ibm.com/developerworks/library/specification/ws-notification/WS-BrokeredN.wsdl\" /> ");
             }	
        //Add The TYPES element
        totalBuffer.append(getComments("TYPE START"));
        totalBuffer.append("<wsdl:types>");
        // Built from the namespace and prefix maps: each fully qualified class name maps to an
        // ElementDetail holding its namespace, its tns prefix and any prefix taken from
        // initialNSMap.
        allElementsMap = convertToElementMap(nsMap, namespacePrefixMap, initialNSMap);
        StringBuffer sb = new StringBuffer();
        Set iterSet=nsMap.entrySet();
        Iterator iterator = iterSet.iterator();
        HashSet classSet = new HashSet();
       	// Schema imports go first inside wsdl:types, ahead of the generated schemas. A null
       	// resource id skips the resource property document.
       	totalBuffer.append(addImportStatement(theWSRESOURCE_RID,location).toString());
        // One xsd:schema is written per non-special namespace found in elementsNS.
        sb =addSchemaFromInterface(allElementsMap);
         totalBuffer.append(sb.toString());
        
        totalBuffer.append("</wsdl:types>");
        totalBuffer.append(getComments("TYPE ENDS"));
        /********************* GENERATION OF THE SCHEMA DEFINITIONS DONE *******************************************/
        
        /************************* GENERATION OF THE MESSAGE ELEMENT STARTS ****************************************/
        // Add The MESSAGE Element.
        totalBuffer.append(getComments("MESSAGE STARTS"));
        
        // The three sections are built separately but appended as messages, then port type, then
        // binding, in the WSDL 1.1 element order. All three name operations and messages from the
        // same method names, so their cross-references line up.
        StringBuffer messagesb = addMessageType(methods);
        StringBuffer portsb = addPortType(methods, unQualifiedInterfaceName, location, webServiceClass);
        StringBuffer soapbindingsb = addSoapBinding(methods, unQualifiedInterfaceName, location, webServiceClass);
        totalBuffer.append(messagesb.toString());
        totalBuffer.append(portsb.toString());
        totalBuffer.append(soapbindingsb.toString());
        // addService appends to totalBuffer and returns that same buffer, so the reassignment
        // keeps everything written so far.
        totalBuffer = addService(totalBuffer, unQualifiedInterfaceName, location);
        
        // End of the DOCUMENT
        totalBuffer.append("</wsdl:definitions>");
        // Shared static state is cleared here, and again at the start of the next call in case
        // this one threw before it got here.
        initializeStaticVars();
        return totalBuffer.toString();
    }
    
    /**
     * Resets the counters, flags and shared tables so that prefixes restart at pns0 and tns0 and
     * no element from a previous class carries over. generateWSDL calls it at both the start and
     * the end.
     */
    private static void initializeStaticVars() {
		elementsHashMap.clear();
		elementsNS.clear();
		elementsNSPrefixMap.clear();
		elementNSCounter = 0;
		resource_property_present = false;
		element_counter = 0;
	    ns_namespace_counter = 0;
	    WSRP_Int_Exists=false;
	    WSRLT_Int_Exists=false;
	    WSNF_Int_Exists=false;
	    WSBNF_Int_Exists=false;
	    WSRP_XSD_SCHEMA_ADDED=false;
	    WSRLT_XSD_SCHEMA_ADDED=false;
	    WSNF_XSD_SCHEMA_ADDED=false;
	    WSBNF_XSD_SCHEMA_ADDED=false;
	    isWSRFServiceIndicator = false;
    }
    
   	/**
   	 * Maps the type QName of a part to the prefix and local name written into a type attribute.
   	 * Java Object becomes xsd:anyType, and Date and Calendar become xsd:dateTime. The apache-soap
   	 * Element stays apache-soap:Element, and XML Schema types keep their name under xsd. Any other
   	 * namespace takes its prefix from elementsNSPrefixMap, so populatePrefixMap must have run
   	 * first.
   	 */
   	private static QName checkQType (QName qType) {
   		String recvdLocalpart = qType.getLocalPart();
   		String recvdUri = qType.getNamespaceURI();
   		String resultLocalpart="";
   		String resultUri="";
   		String resultPrefix="";
   		if ( recvdUri.equalsIgnoreCase(PACKAGE_NS_JAVA_LANG) &&
   			 recvdLocalpart.equalsIgnoreCase("Object")
  		 ) {
			resultPrefix="xsd";
			resultLocalpart="anyType";
			resultUri = XSD_NS;
   		} else if (recvdUri.equalsIgnoreCase(PACKAGE_NS_JAVA_UTIL) &&
   					recvdLocalpart.equalsIgnoreCase("Date")
   		){
			resultPrefix="xsd";
			resultLocalpart="dateTime";
			resultUri=XSD_NS;  				

   		} else if (recvdUri.equalsIgnoreCase(PACKAGE_NS_JAVA_UTIL) &&
   					recvdLocalpart.equalsIgnoreCase("Calendar")
   		){
			resultPrefix="xsd";
			resultLocalpart="dateTime";
			resultUri=XSD_NS;  				
   		} else if (
   				recvdUri.equalsIgnoreCase(APACHE_NS) &&
   				recvdLocalpart.equalsIgnoreCase("Element")
   		) {
				resultPrefix="apache-soap";
				resultLocalpart="Element";
				resultUri=APACHE_NS;
   		} else if (
   			   	   recvdUri.equalsIgnoreCase(XSD_NS)
   		   		 ) {
   				resultLocalpart=recvdLocalpart;
   				resultUri=recvdUri;
   				resultPrefix="xsd";  				
   		} else {
					//The NS already exists
   				resultLocalpart=recvdLocalpart;
   				resultUri=recvdUri;
   				// A namespace with no entry in the prefix map, such as a special package, yields
   				// null here. The checks below turn that null into an empty prefix.
   				resultPrefix=(String)elementsNSPrefixMap.get(recvdUri); 
   		}
   		//Null checks 		
   		if (resultUri == null)
   			resultUri = "";

   		if (resultPrefix == null)
   			resultPrefix = "";
   		
   		if (resultLocalpart == null)
   			resultLocalpart = "";			
   		
   		
    	// The constructor order is namespace, local part, prefix. Both callers read only the
    	// prefix and the local part.
    	return new QName(resultUri,resultLocalpart,resultPrefix);
    }
    
    /**
     * Gives each non-special namespace in elementsNS a pnsN prefix, in Hashtable iteration order.
     * For example, two non-special namespaces get pns0 and pns1 when the counter starts at zero.
     */
    private static void populatePrefixMap ( Hashtable elementsNS ) {
        Iterator iterator = elementsNS.entrySet().iterator();
        while( iterator.hasNext() ){
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String)entry.getKey();
            if( isSpecialPackage( key ) ) {
                continue;
            } else {
                elementsNSPrefixMap.put(key, PREFIX_COMMON_ROOT + (elementNSCounter++));
            }
        }
        // Written last, so xsd is the prefix for the XSD namespace even though that namespace is
        // skipped as special above.
        elementsNSPrefixMap.put(XSD_NS,"xsd");
    }
    
	public static void displayElementTypes(Hashtable newElementsHash) {
		Set extratypeSet = newElementsHash.entrySet();
		Iterator extraiteratorSet = extratypeSet.iterator();
		while (extraiteratorSet.hasNext()) {
			Map.Entry entry = (Map.Entry) extraiteratorSet.next();
			QName key = (QName) entry.getKey();
			Object part = entry.getValue();
			if (!(part instanceof QPart )) {
				QPart parts[] = (QPart[]) part;
				for (int i = 0; i < parts.length; i++) {
				}
			}
		}
	}
	/**
	 * Groups the QName keys by namespace URI into the static elementsNS. A namespace with three
	 * QNames therefore ends up as one key holding a three-element list. This relies on
	 * initializeStaticVars having cleared the table for the current call.
	 */
	private static Hashtable getNSMap(Hashtable newElementsHash) {
		Iterator iterator = newElementsHash.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			QName name = (QName) entry.getKey();
			String uri = name.getNamespaceURI();
			if ( elementsNS != null && elementsNS.containsKey(uri) ){
				ArrayList al = (ArrayList) elementsNS.get(uri);
				al.add(name);
				elementsNS.put(uri,al);
			} else {
				//first time namespace
				ArrayList arrayList = new ArrayList();
				arrayList.add(name);
				elementsNS.put(uri, arrayList);
			}
		}
		return elementsNS;
	}

	/**
	 * Writes a schema for each namespace in elementsNS, skipping special ones. QNameElement keys
	 * become top-level element declarations through addWrapperElementType, and other keys become
	 * named complex types built from their parts. A filtered wrapper element returns an empty
	 * buffer and adds nothing.
	 */
	private static StringBuffer addSchemaFromInterface (HashMap allElementsMap) {

		StringBuffer sb = new StringBuffer();
		Iterator iterator = elementsNS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String name = (String) entry.getKey();
			ArrayList listofQNames = (ArrayList) entry.getValue();
			Object arrayQNames[] = listofQNames.toArray();
			QName arrayOfQNames[] = 
				(QName[])listofQNames.toArray(new QName[listofQNames.size()]);
			//skipping for special packages
			if (isSpecialPackage(name)) {
				continue;
			} else {

				// The schema declares only targetNamespace. Its type references rely on the xmlns
				// prefixes declared on wsdl:definitions, which are in scope for nested elements.
				sb.append(
					"<xsd:schema targetNamespace=\""
						+ name
						+ "\" >");
				for (int i = 0; i < arrayOfQNames.length; i++) {
					//we are iterating through all elements
					if (arrayOfQNames[i] instanceof QNameElement) {
						StringBuffer wrapperElements =
							addWrapperElementType(
								arrayOfQNames[i],
								allElementsMap);
						if (wrapperElements != null)
							sb.append(wrapperElements.toString());
					} else {
						QPart[] parts =
							(QPart[]) elementsHashMap.get(arrayOfQNames[i]);
						StringBuffer complexTypeBuffer =
							addComplexType(
								arrayOfQNames[i],
								parts,
								allElementsMap);
						if (complexTypeBuffer != null)
							sb.append(complexTypeBuffer.toString());
					}

				}
				sb.append("</xsd:schema>");
			}
		}
		return sb;
	}
	/**
	 * The WSRFWrapperElement list holds the names of the WSRF wrapper elements
	 * which are not generated in the Schema
	 **/
	private static ArrayList wsrfWrapperElementList = new ArrayList();
	/**
	 * Adds each base name together with its Response form. The seven names give fourteen entries,
	 * for example destroy and destroyResponse.
	 */
	private static void populateWrapperElements(){
		String [] array = new String [] {
			"destroy",
			"getResourceProperty",
			"getMultipleResourceProperties",
			"setResourceProperties",
			"setTerminationTime",
			"subscribe",
			"getCurrentMessage"
		};
		for (int i=0; i<array.length; i++) {
			wsrfWrapperElementList.add( array[i] );
			wsrfWrapperElementList.add( array[i]+"Response" );
		}
	}

	/**
	 * Returns false for any QName in the resource-properties, lifetime or notification package
	 * namespaces. With the WSRF indicator on, it also returns false for local names on the wrapper
	 * list. True means the element is generated. The first two namespaces are compared without
	 * regard to case and the notification one exactly.
	 */
	private static boolean isServiceWrapperElement (QName name) {
		boolean isServiceWrapperElement = true;
		String uri = name.getNamespaceURI();
		String localpart = name.getLocalPart();
		if (uri.equalsIgnoreCase(PACKAGE_NS_WSRP)
			|| uri.equalsIgnoreCase(PACKAGE_NS_WSRLT)
			|| uri.equals(PACKAGE_NS_NOTIFICATION)) {
			isServiceWrapperElement = false;				
		}
		
		if (isWSRFServiceIndicator == true && wsrfWrapperElementList.contains(localpart)) {
			isServiceWrapperElement = false;
		}
		return isServiceWrapperElement;	
	}
    /**
     * Exact, case-sensitive membership test, since ArrayList.contains uses String.equals.
     */
    private static boolean isSpecialPackage(String name) {
        if (specialPackages.contains(name))
            return true;
        return false;
    }
    /**
     * Emits one top-level xsd:element for a wrapper QName, or returns an empty buffer when the
     * element is filtered out.
     */
    private static StringBuffer addWrapperElementType(
        QName name,
        HashMap allElementsMap) {
        StringBuffer sb = new StringBuffer();
        
		// The lookup finds a value, since the QName came from the keys of elementsHashMap and a
		// Hashtable cannot hold null values.
		QPart parts[] = (QPart[]) elementsHashMap.get(name);
        if ( parts.length > 0 ) {
            // With parts present, the element is dropped when the type of the first part lies in a
            // standard WSRF namespace or when the element name itself is filtered.
            QPart part = (QPart)parts[0];

            //check for WSRF wrapper element
            if (isServiceWrapperElement(part.qType) == false) {
            	return sb;
            }
			
			if (isServiceWrapperElement(name) == false) {
			   return sb;
			}
		
            //the element takes the type of its first part
            sb.append("<xsd:element ");
	        sb.append(" name=\"");
	        sb.append(name.getLocalPart()); 
            sb.append("\" ");                    
            sb.append("type=\"");
             
            // Example: a first part typed with the java.util Date QName writes
            // type="xsd:dateTime".
            QName qt = checkQType(part.qType);
            sb.append(qt.getPrefix());
            sb.append(":");
            sb.append(qt.getLocalPart());
            sb.append("\" />");
        } else {
        	
        	
			//check for WSRF wrapper element
			if (isServiceWrapperElement(name) == false) {
			   return sb;
			}
        	
            //without parts the element gets an empty complex type
            sb.append("<xsd:element ");
	        sb.append(" name=\"");
	        sb.append(name.getLocalPart()); 
            sb.append("\" >");                      	    	
                // A wrapper with no parts still gets an element, with an empty anonymous complex
                // type, so an operation without parameters has a message element to point at.
                sb.append("<xsd:complexType />");
            sb.append("</xsd:element>");
        }

        return sb;
    }
    /**
     * Writes a named complex type whose sequence holds one child element per part, in array order.
     * An empty parts array gives an empty sequence.
     */
    private static StringBuffer addComplexType(
        QName name,
        QPart[] parts,
        HashMap allElementsMap) {
        StringBuffer sb = new StringBuffer();
        //adding the parameter type Element
        sb.append("<xsd:complexType name=\"" + name.getLocalPart() + "\" >");
        sb.append("<xsd:sequence>");
        for (int i = 0; i < parts.length; i++) {
        	sb.append(addElementType(parts[i],allElementsMap).toString());
        }
        sb.append("</xsd:sequence>");    	
        sb.append("</xsd:complexType>");
        return sb;
    }
    /**
     * Builds one child element from a part: its local name, minOccurs as stored, and maxOccurs
     * written as unbounded when above one.
     */
    private static StringBuffer addElementType(QPart part, HashMap allElementsMap){
        StringBuffer sb = new StringBuffer();
        QName name = part.name;
        QName qType = part.qType;
        sb.append("<xsd:element ");
        sb.append(" name=\"");
        sb.append(name.getLocalPart());
        sb.append("\" ");
        sb.append("minOccurs=\"");
        sb.append(part.minOccurs);
        sb.append("\" ");
        sb.append("maxOccurs=\"");
        // Example: maxOccurs 0 writes "0", 1 writes "1", and 5 writes "unbounded".
        sb.append(part.maxOccurs > 1 ? "unbounded" : Integer.toString(part.maxOccurs));
        sb.append("\" ");
    	sb.append("type=\"");
    	QName qt = checkQType(part.qType);
    	sb.append(qt.getPrefix());
    	sb.append(":");
    	sb.append(qt.getLocalPart());
    	sb.append("\" />");
        return sb;
    }
    
	
    /**
     * Depth-first search comparing names without regard to case. It is true when the class itself
     * matches, when a directly implemented interface matches, or when recursion into such an
     * interface finds a match. Only getInterfaces is followed, so interfaces declared by a
     * superclass are not seen. A class with no interfaces that does not match returns false.
     */
    public static boolean CheckInterfaceExists( Class theWSClass, String interName ){
		//Check if the interName is the first interface itself
		if ( theWSClass.getName().equalsIgnoreCase( interName ) ) {
			return true;
		} else{
			//get the all the child interfaces
			Class [] theChildInterfaces = theWSClass.getInterfaces();
			if( theChildInterfaces.length > 0 ){
					for ( int i=0; i< theChildInterfaces.length; i++ ) {
		 				if ( theChildInterfaces[i].getName().equalsIgnoreCase( interName ) ) {
							return true;
		 				} else {
			 				// Recursion lets a chain such as A extends B extends C count as A
			 				// reaching C.
			 				if ( CheckInterfaceExists( theChildInterfaces[i],  interName ) ) {
								return true;																
			 				}
		 				}
					}
			} else {
				return false;
			}
		}
    	return false;
    }

	/**
	 * Returns the interface directly implemented by the given class that is named
	 * <pre>com.ibm.wsrf.example.addressbook.webservice.service.AddressBookResourceIfc</pre>
	 * 
	 * @param theWSClass Object of the implementation class of the webservice
	 * @return Class Object of the matching interface, or null if there is none
	 */
    public static Class getWebInterface(Class theWSClass){
		// Only the interfaces the class declares directly are checked, in declaration order. The
		// name comparison ignores case, and the first match is returned.
		Class[] theParentInterfaces = theWSClass.getInterfaces();
		if( theParentInterfaces.length > 0 ){
			Class[] classArrayMethod = theParentInterfaces[0].getInterfaces();
			for ( int i=0; i< theParentInterfaces.length; i++ ) {
				if ( theParentInterfaces[i].getName().equalsIgnoreCase
(							"com.ibm.wsrf.example.addressbook.webservice.service.AddressBookResourceIfc") ) {
					return theParentInterfaces[i];
				}
			}
		}
		return null;
    }
    
    /**
     * Builds the xsd:import elements placed at the head of wsdl:types, each guarded by its ADDED
     * flag. The notification branch also appends the topics import that WSNFConstants builds for
     * the location. A non-empty resource id with the resource-properties interface ensures the
     * lifetime import and then appends the resource property document import from WSRPConstants.
     */
    private static StringBuffer addImportStatement(String theWSRESOURCE_RID,String location){
        StringBuffer sb = new StringBuffer();
		if ( WSRP_Int_Exists && !(WSRP_XSD_SCHEMA_ADDED) ) {
               // WS-ResourceProperties.xsd
                sb.append("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceProperties\" schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceProperties.xsd\" />");
				WSRP_XSD_SCHEMA_ADDED = true;
		}
		
		if ( WSNF_Int_Exists && !(WSNF_XSD_SCHEMA_ADDED) ){
			sb.append("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseNotification\"  schemaLocation=\"http://www-128.ibm.com/developerworks/webservices/library/specification/ws-notification/WS-BaseN.xsd\" /> ");
			sb.append( WSNFConstants.get_WS_TOPICS_XSD_IMPORT_TAG(location) );	
			WSNF_XSD_SCHEMA_ADDED=true;
 		}

		if ( WSBNF_Int_Exists && !(WSBNF_XSD_SCHEMA_ADDED) ) {
       	 	sb.append("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BrokeredNotification\"   schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-notification/WS-BrokeredN.xsd\" /> "); 			
        	WSBNF_XSD_SCHEMA_ADDED=true;
		}
		
		//Add in the WSRLT XSD	
		if ( WSRLT_Int_Exists && !(WSRLT_XSD_SCHEMA_ADDED) ){
			sb.append(" <xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceLifetime.xsd\" />");						
			sb.append("<xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-BaseFaults\" schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-BaseFaults.xsd\" />  ");						
			WSRLT_XSD_SCHEMA_ADDED=true;
		}	

		//If ResourcePropertyRID is specified then add the ResourcePropertyDocument definitions.	
		if (theWSRESOURCE_RID!=null && !(theWSRESOURCE_RID.equalsIgnoreCase("")) && WSRP_Int_Exists) {
				// If lifetime was not imported above, only the lifetime schema is added here,
				// without the base-faults import.
				if ( !(WSRLT_XSD_SCHEMA_ADDED) ){
					sb.append(" <xsd:import namespace=\"http://www.ibm.com/xmlns/stdwip/web-services/WS-ResourceLifetime\" schemaLocation=\"http://www-128.ibm.com/developerworks/library/specification/ws-resource/WS-ResourceLifetime.xsd\" />");						
					WSRLT_XSD_SCHEMA_ADDED=true;
				}
				sb.append(addResourcePropertyDocument(WSRPConstants.get_RESOURCE_PROPERTY_DOC_XSD_IMPORT(theWSRESOURCE_RID,location)).toString());
		}
			
	return sb;
	}
    
	/**
	 * Collects the type table of the interface's port description. It then merges the tables of
	 * each directly implemented interface other than the resource-properties, lifetime and
	 * notification-producer ones. Because putAll is used, a later interface replaces an earlier
	 * entry with the same QName. Any exception, including a port whose operations array is empty,
	 * is printed and makes the method return null.
	 */
	private static Hashtable getTypesForClazz(Class webServiceClass) {

		try {
		    ArrayList webservicePort = new ArrayList();
		    //get the types of web service interface class first
		    WSDLPort wsdlPort =
		        DocumentStyleInterfaceToPort.makePort(
		            null,
		            webServiceClass);
	
		    WSDLOperation[] wsdlOperations = wsdlPort.ops;
			Hashtable allHash = new Hashtable();
			
			if (wsdlOperations != null) {
				// Each port's type table is read from its operation at index 0 alone.
				allHash.putAll(wsdlOperations[0].types);
			}
			
			// Only the interfaces the class lists directly are visited here; their own ancestors
			// are not expanded.
			Class[] parentClazzes = webServiceClass.getInterfaces();
			for (int i = 0; i < parentClazzes.length; i++) {
				if(parentClazzes[i].getName().equalsIgnoreCase(
				            "com.ibm.wsrf.wsrp.WSResourcePropertiesIfc")
						|| parentClazzes[i].getName().equalsIgnoreCase(
					            "com.ibm.wsrf.wsrlt.WSResourceLifeTimeIfc")
						|| parentClazzes[i].getName().equalsIgnoreCase("com.ibm.wsn.WSNotificationProducerIfc")

					) { 
				        // the standard WSRF interfaces are skipped
				     
				} else {
         			wsdlPort = DocumentStyleInterfaceToPort.makePort(null, parentClazzes[i]);
		            wsdlOperations = wsdlPort.ops;
					if (wsdlOperations != null) {
						allHash.putAll(wsdlOperations[0].types);
					}
					
				}
			}
			
			Set set = allHash.keySet();
			Iterator iterator = set.iterator();
			     
			return allHash;
    	} catch (Exception e) {
	        e.printStackTrace();
			return null;
	    }		
	}
    
    /**
     * Returns a String with the ResourceProperty Document Schema Declaration
     * @param ResourcePropertyDocument
     * @return StringBuffer with Declaration
     */
    private static StringBuffer addResourcePropertyDocument(String ResourcePropertyDocument){
        // Wraps the given import text unchanged in a new buffer.
        StringBuffer sb = new StringBuffer();
	 	sb.append(ResourcePropertyDocument);
        return sb;
    }

    /**
     * Returns the element declarations of the exceptions which directly extend the BaseFault class
     * @param methods
     * @param allElementsMap
     * @return the element declarations of the BaseFault exceptions
     */
    private static StringBuffer addInterfaceExceptionType(MethodDetail[] methods, HashMap allElementsMap){
        // Only exceptions whose immediate superclass is the base-fault class qualify. The HashSet
        // keeps a fault thrown by several methods only once, so it is declared once.
        StringBuffer sb = new StringBuffer();
        HashSet hashSet = new HashSet();
        for (int i=0; i<methods.length; i++){
            for(int j=0; j<methods[i].getException().length; j++){
                if(methods[i].getException()[j].getSuperclass().getName().equals(BASEFAULT_CLASS)){
                    hashSet.add(methods[i].getException()[j]);
                }
            }
        }
        
        Iterator iterator = hashSet.iterator();
        while(iterator.hasNext()){
            // Getting the class name from the Set.        
            Class classType = (Class)iterator.next();
            sb.append("<xsd:element name=\"" + getClassName(classType) + "\" ");
            // The type appends Type to the prefixed class name. For example, prefix tns0 and class
            // x.MyFault give tns0:MyFaultType, which matches the complex type name addWSDLType
            // writes for faults.
            sb.append("type=\"" + findPrefixWithType(classType.getName(), allElementsMap) + "Type\"/>");
        }
        return sb;
    }
    
    /**
     * Returns a StringBuffer with the Schema Declaration of a particular Class Type
     * @param sb
     * @param nameSpace
     * @param classSet
     * @param namespacePrefixMap
     * @param allElementsMap
     * @param webServiceClass
     * @param initialNSMap
     * @return Returns a StringBuffer with the Schema Declaration of a particular Class Type
     */    
    private static StringBuffer addSchemaType(StringBuffer sb, String nameSpace, HashSet classSet, HashMap namespacePrefixMap, HashMap allElementsMap, Class webServiceClass, HashMap initialNSMap){

    	// Reuses the caller's buffer when one is given, so several schemas can be chained into one
    	// buffer.
    	if ( sb == null ) {
    	        sb = new StringBuffer();	
    	}
    	String packageName = getPackageNameFromNS(nameSpace);	
    	String wsrfPrefix = null;
		// A package mapped in initialNSMap uses the mapped namespace as the target. Its prefix
		// also decides whether the ResourceProperties attribute below is declared.
		String wsrfTotal = convertPackageToWSRFNS( packageName, initialNSMap );
    	String targetNS = null;
    	if ( wsrfTotal == null ) {
    		sb.append("<xsd:schema targetNamespace=\"" + nameSpace + "\" >");
    		targetNS = nameSpace;
    	} else {
			String wsrfNS = fetchNamespace( wsrfTotal );
			wsrfPrefix = fetchPrefix( wsrfTotal );
    		sb.append("<xsd:schema targetNamespace=\"" + wsrfNS  + "\" >");
         	targetNS = wsrfNS;
    	}
		// Imports every namespace in the prefix map except the schema's own target.
		sb = addImportDeclaration(sb, namespacePrefixMap, initialNSMap, targetNS);
    	//Add the manual attribute type
    	if ( wsrfPrefix != null && wsrfPrefix.equalsIgnoreCase("wsrp") ) {
    		sb.append("<xsd:attribute name=\"ResourceProperties\" type=\"xsd:QName\" />");
    	}
        Iterator iterator = classSet.iterator();
        while(iterator.hasNext()){
            Class cls = (Class)iterator.next();
	   
            // Add the WSDLType Elements.
            addWSDLType(sb, cls, allElementsMap);
        }
        sb.append("</xsd:schema>");

        return sb;
    }
    
    /**
     * Writes the wrapper element for a method's request or response. A null type with flag
     * request, or a void type, gives an empty complex type. A primitive becomes an xsd-typed
     * element. A class whose name contains Fault becomes an element typed prefix:NameType. Other
     * names containing Exception write nothing, other non-array classes become nillable elements,
     * and arrays write nothing. Example: getBook with flag Response gives getBookResponse.
     */
    private static StringBuffer addInterfaceMethodType(StringBuffer sb, Class classType, String methodName, String flag, HashMap allElementsMap){
    	if ( sb == null ) {
    	        sb = new StringBuffer();	
    	}
    	if(classType == null && flag.equalsIgnoreCase("request")){
    	    sb.append("<xsd:element");
    	    sb.append(" name=\"");
    	    sb.append(methodName);
    	    sb.append("\" >");
            sb.append("<xsd:complexType/> </xsd:element>");
    	}else if(getClassName(classType).equalsIgnoreCase("void")){
    		sb.append("<xsd:element");
    		sb.append(" name=\"");
    		sb.append(methodName + flag);
    		sb.append("\" >");
            sb.append("<xsd:complexType/> </xsd:element>");
    	}else{
	    	if(classType.isPrimitive()){
	    	    sb.append("<xsd:element");
	    	    sb.append(" name=\"");
	            if(flag.equals("Request")){
	                sb.append(methodName);
	                
	            }else{
   	    	        sb.append(methodName + flag);
	            }
		        sb.append("\"");
	    	    sb.append(" type =\"xsd:");
	    	    sb.append(classType.getName());
	    	    sb.append("\"");
	    	    sb.append(" />");
	    	}else if(classType.getName().indexOf("Fault") != -1){
                sb.append("<xsd:element name=\"" + getClassName(classType) + "\" ");
                sb.append("type=\" " + findPrefixWithType(classType.getName(), allElementsMap) + "Type\"/>");
	    	}else if(classType.getName().indexOf("Exception") != -1){
	    		sb.append("");	    		
	    	} else if (!classType.isArray()) {
		    	    sb.append("<xsd:element");
		    	    sb.append(" nillable=\"true\" name=\"");
		            if(flag.equalsIgnoreCase("Request")){
		                sb.append(methodName);
		            }else{
   	    			    sb.append(methodName + flag);
				}
		            sb.append("\"");
		    	    sb.append(" type =\"");
		    	    sb.append(findPrefixWithType(classType.getName(), allElementsMap));
		            sb.append("\"");
		    	    sb.append(" />");
		    }    	    
    	}
	    return sb;
    }
    
    /**
     * Returns a StringBuffer with the Import Namespace Declarations of all the different Namespaces used.
     * @param sb
     * @param namespacePrefixMap
     * @return Returns a StringBuffer with the Import Namespace Declarations of all the different Namespaces used.
     */
    private static StringBuffer addImportDeclaration(StringBuffer sb, HashMap namespacePrefixMap, HashMap initialNSMap, String targetNS){
    	// Reuses or creates the buffer so that callers can chain imports onto an open schema tag.
    	if ( sb == null ) {
	        sb = new StringBuffer();	
    	}
    	Set iterSet=new HashSet();
    	iterSet= namespacePrefixMap.entrySet();
    	Iterator iterator = iterSet.iterator();
    	while(iterator.hasNext()){
        	Map.Entry entry=(Map.Entry)iterator.next();
        	String nsURI=(String)entry.getKey();
        	String packageName = getPackageNameFromNS(nsURI);	
			String retrievedFullURI = convertPackageToWSRFNS(packageName, initialNSMap);        		
            // A namespace remapped through initialNSMap is imported under its mapped name. In both
            // branches the schema's own target is skipped, since a schema does not import its own
            // namespace.
            if (retrievedFullURI != null) {
				String wsrfNS = fetchNamespace( retrievedFullURI );
				//Over riding the targetNamespace with the one thats provided
				//by wsrf_rpd descriptor
				if (!wsrfNS.equalsIgnoreCase(targetNS)) {
					sb.append("<xsd:import namespace=\"" + wsrfNS + "\" />");
				}
		   }  else {  
				if (!nsURI.equalsIgnoreCase(targetNS)) {
					sb.append("<xsd:import namespace=\"" + nsURI + "\" />");
				}
	       }
    	}
        return sb;
    }

   /**
    * Returns a String with the WSDL Declations for all the classes
    * @param sb
    * @param classType
    * @param allElementsMap
    * @return the buffer with the type declaration appended
    */
    private static StringBuffer addWSDLType(StringBuffer sb, Class classType, HashMap allElementsMap) {
       	// The superclass name is computed first because the fault branch tests it. getClassName
       	// gives null for a class without a superclass, and the branch checks getSuperclass before
       	// using this value.
       	String unqualifiedName = getClassName(classType.getSuperclass());
       	
       	if ( sb == null ) {
        	sb = new StringBuffer();	
        }

       	// Example: with element_counter at 2, an int writes an element named in2 typed xsd:int,
       	// and the counter moves to 3.
       	if(classType.isPrimitive()){
	    	    sb.append("<xsd:element");
	    	    sb.append(" name=\"");
	    	    sb.append("in");
	    	    sb.append(element_counter++);
                sb.append("\"");
	    	    sb.append(" type =\"xsd:");
	    	    sb.append(classType.getName());
	            sb.append("\"");
	    	    sb.append(" />");
       	}else if((classType.getName().indexOf("Fault") != -1) &
       		(classType.getSuperclass() != null && (unqualifiedName.indexOf("BaseFault") != -1 || unqualifiedName.indexOf("ResourceLifetimeFault") != -1 || unqualifiedName.indexOf("ResourcePropertiesFault") != -1)) ){
            // Faults deriving from a base-fault or resource fault class become a complex type
            // named with a Type suffix. That type extends the prefixed type of the superclass.
            sb.append("<xsd:complexType name=\"" + getClassName(classType) + "Type\" >");
            sb.append("<xsd:complexContent>");
            sb.append("<xsd:extension base=\" " + findPrefixWithType(classType.getSuperclass().getName(), allElementsMap) + "\"/>");
            sb.append("</xsd:complexContent>");
            sb.append("</xsd:complexType>");	    		
       	}else if(!classType.isArray()){
            sb.append("<xsd:complexType name=\"" + getClassName(classType) + "\" >");
            sb.append("<xsd:sequence>");
  
            // Take the field name and use its corresponding getter() and setter()
            // methods to determine the field type.
            HashMap fieldMap = ClassFinder.findGetSetClassFields(classType);
            HashMap temporaryArrayMap = new HashMap();
            // fieldMap maps each field name to a type-name string from the getter and setter scan.
            // A null or empty map leaves an empty sequence.
            if(fieldMap != null && fieldMap.size() >0){
                Set iterSet=fieldMap.entrySet();
                Iterator pairIterator = iterSet.iterator();
                while(pairIterator.hasNext()){
                    // Getting the name and Value associated with the field.
                    Map.Entry entry=(Map.Entry)pairIterator.next();
                    String fieldName=(String)entry.getKey();
                    String fieldType=(String)entry.getValue();
    
                    // A type starting with [L is an array of objects
                    if(fieldType.startsWith("[L")){
      					 // Example: the descriptor [Lcom.x.Item; gives Item; after getClassName,
      					 // then Item once the semicolon is cut, and com.x.Item as the qualified
      					 // name. An Object array becomes xsd:any instead of a typed element.
      					 String modifiedFieldType = getClassName(fieldType);
                        modifiedFieldType = modifiedFieldType.substring(0, modifiedFieldType.length()-1);
                        String fullyQualifiedClassName = fieldType.substring(2,fieldType.length()-1);
                        if (modifiedFieldType.equalsIgnoreCase("object")) {
							sb.append("<xsd:any minOccurs=\"" + 0 + "\" maxOccurs=\"unbounded\" ");
							sb.append(" />");
                        } else {
							// Only the first letter of the field name is lowered, so Title becomes
							// title while URLValue becomes uRLValue.
							sb.append("<xsd:element name=\""+convertFirstLetterToLowerCase(fieldName)+"\" minOccurs=\"" + 0 + "\" maxOccurs=\"unbounded\" ");
									sb.append(" type =\"");
									sb.append(findPrefixWithType(fullyQualifiedClassName, allElementsMap));
									sb.append("\"");
									sb.append(" />");
                   				}
                    } else {
	    	    				sb.append("<xsd:element");
	 	    	        	  	sb.append(" name=\"");
							sb.append(convertFirstLetterToLowerCase(fieldName));
							sb.append("\"");
							sb.append(" type =\"");
							sb.append(findPrefixWithType(fieldType, allElementsMap));
							sb.append("\"");
							sb.append(" />");
                     }	       	 
                       	 
                }
            }            
            sb.append("</xsd:sequence>");
            sb.append("</xsd:complexType>");
    
            // Building Array Classes.
            if(temporaryArrayMap != null && temporaryArrayMap.size() >0){
                Set tempIter=temporaryArrayMap.entrySet();
                Iterator tempPairIterator = tempIter.iterator();
                while(tempPairIterator.hasNext()){
                    Map.Entry tempEntry=(Map.Entry)tempPairIterator.next();
                    String fName=(String)tempEntry.getKey();
                    String fType=(String)tempEntry.getValue();
                    if(fType.equalsIgnoreCase("object")){
							sb.append("<xsd:complexType name=\"");
							sb.append(fName + "\">");
							sb.append("<xsd:sequence>");
							sb.append("<xsd:any minOccurs=\"" + 0 + "\" maxOccurs=\"unbounded\" ");
							sb.append(" />");
							sb.append("</xsd:sequence>");
							sb.append("</xsd:complexType>");
                    } else {
							sb.append("<xsd:complexType name=\"");
							sb.append(fName + "\">");
							sb.append("<xsd:sequence>");
                            sb.append("<xsd:element minOccurs=\"" + 0 + "\" maxOccurs=\"unbounded\" name=\"item\" type=\"");
							sb.append(fType);
								sb.append("\" />");
							sb.append("</xsd:sequence>");
							sb.append("</xsd:complexType>");
                    }
                }
            }
       }    
       return sb;
    }
    
    /**
     * Returns a String with the MESSAGE Definition
     * @param methods
     * @return Returns the String with the MESSAGE WSDL Docuemnt
     */
    private static StringBuffer addMessageType(MethodDetail[] methods){
        // Writes a Request message and a Response message for every method. The request part
        // points at impl:methodName and the response part at impl:methodNameResponse, so the
        // schema must hold wrapper elements with exactly those names. Example: getBook gives
        // getBookRequest with element impl:getBook and getBookResponse with element
        // impl:getBookResponse.
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<methods.length; i++){
            String methodName = methods[i].getName();
            sb.append(" <wsdl:message name=\"");
            sb.append(methodName);
            sb.append("Request" + "\">");
            sb.append(" <wsdl:part name=\"");
            sb.append(methodName);
            sb.append("Request" + "\"");
            sb.append(" element=\"impl:");
            sb.append(methodName);
            sb.append("\" />");
            sb.append(" </wsdl:message>");

            sb.append(" <wsdl:message name=\"");
	        sb.append(methodName);
	        sb.append("Response" + "\">");
    	    sb.append(" <wsdl:part name=\"");
            sb.append(methodName);
    	    sb.append("Response" + "\"");
            sb.append(" element=\"impl:");
            sb.append(methodName);
    	    sb.append("Response" + "\" />");
            sb.append(" </wsdl:message>");
        }
        sb.append(getComments("MESSAGE ENDS"));
        return sb;
    }

    /**
     * Returns body of the WSDL document describing all the Web Service Operations supported by the WebService
     * @param methods Array of Methods supported by the WebService
     * @param interfaceClassName
     * @param location
     * @param webServiceClass
     * @return Returns body of the WSDL document describing all the Web Service Operations supported by the WebService
     */
    private static StringBuffer addPortType(MethodDetail[] methods, String interfaceClassName, String location, Class webServiceClass) {
        // The port type is named after the unqualified interface, and the binding refers to it as
        // impl plus that name. Fixed operations for lifetime, resource properties and each
        // notification interface come first and use messages from the imported namespaces. Each
        // method then becomes an operation with impl messages.
        StringBuffer sb = new StringBuffer();
        sb.append(getComments("PORT TYPE STARTS"));
        sb.append("<wsdl:portType name=\"" + interfaceClassName);
        sb.append("\"");
         //Adding the resource property document reference
        if (resource_property_present && WSRP_Int_Exists) {
        	// Both flags are needed: resource_property_present is set only with a non-empty
        	// resource id, and only then is the rpd prefix declared.
        	sb.append(" wsrp:ResourceProperties=\"rpd:ResourcePropertyDocument\"");
        } 
        sb.append(" >");      
         if (WSRLT_Int_Exists) {
         
         	sb.append("<wsdl:operation name=\"SetTerminationTime\"><wsdl:input name=\"SetTerminationTimeRequest\" message=\"wsrlw:SetTerminationTimeRequest\" /><wsdl:output name=\"SetTerminationTimeResponse\" message=\"wsrlw:SetTerminationTimeResponse\" /><wsdl:fault name=\"UnableToSetTerminationTimeFault\" message=\"wsrlw:UnableToSetTerminationTimeFault\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrlw:ResourceUnknownFault\" /><wsdl:fault name=\"TerminationTimeChangeRejectedFault\" message=\"wsrlw:TerminationTimeChangeRejectedFault\" /></wsdl:operation><wsdl:operation name=\"Destroy\"><wsdl:input name=\"DestroyRequest\" message=\"wsrlw:DestroyRequest\" /><wsdl:output name=\"DestroyResponse\" message=\"wsrlw:DestroyResponse\" /><wsdl:fault name=\"ResourceNotDestroyedFault\" message=\"wsrlw:ResourceNotDestroyedFault\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrlw:ResourceUnknownFault\" /></wsdl:operation>");
         }

         if (WSRP_Int_Exists) {
         
         	sb.append("<wsdl:operation name=\"GetResourceProperty\"><wsdl:input name=\"GetResourcePropertyRequest\" message=\"wsrpw:GetResourcePropertyRequest\" /><wsdl:output name=\"GetResourcePropertyResponse\" message=\"wsrpw:GetResourcePropertyResponse\" /><wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" /></wsdl:operation><wsdl:operation name=\"GetMultipleResourceProperties\"><wsdl:input name=\"GetMultipleResourcePropertiesRequest\" message=\"wsrpw:GetMultipleResourcePropertiesRequest\"/><wsdl:output name=\"GetMultipleResourcePropertiesResponse\" message=\"wsrpw:GetMultipleResourcePropertiesResponse\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" /><wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" /></wsdl:operation><wsdl:operation name=\"SetResourceProperties\"><wsdl:input name=\"SetResourcePropertiesRequest\" message=\"wsrpw:SetResourcePropertiesRequest\" /><wsdl:output name=\"SetResourcePropertiesResponse\" message=\"wsrpw:SetResourcePropertiesResponse\" /><wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" /><wsdl:fault name=\"SetResourcePropertyRequestFailedFault\" message=\"wsrpw:SetResourcePropertyRequestFailedFault\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" /><wsdl:fault name=\"UnableToModifyResourcePropertyFault\" message=\"wsrpw:UnableToModifyResourcePropertyFault\" /><wsdl:fault name=\"InvalidSetResourcePropertiesRequestContentFault\" message=\"wsrpw:InvalidSetResourcePropertiesRequestContentFault\" /></wsdl:operation><wsdl:operation name=\"QueryResourceProperties\"><wsdl:input name=\"QueryResourcePropertiesRequest\" message=\"wsrpw:QueryResourcePropertiesRequest\" /><wsdl:output name=\"QueryResourcePropertiesResponse\" message=\"wsrpw:QueryResourcePropertiesResponse\" /><wsdl:fault name=\"ResourceUnknownFault\" message=\"wsrpw:ResourceUnknownFault\" /><wsdl:fault name=\"InvalidResourcePropertyQNameFault\" message=\"wsrpw:InvalidResourcePropertyQNameFault\" /><wsdl:fault name=\"UnknownQueryExpressionDialectFault\" message=\"wsrpw:UnknownQueryExpressionDialectFault\" /><wsdl:fault name=\"InvalidQueryExpressionFault\" message=\"wsrpw:InvalidQueryExpressionFault\" /><wsdl:fault name=\"QueryEvaluationErrorFault\" message=\"wsrpw:QueryEvaluationErrorFault\" /></wsdl:operation> ");

         }
  		// Notification interfaces are tested one at a time, since the single WSNF flag does not
  		// say which of them the class implements.
  		if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSNotificationProducerIfc")
				) {
				sb.append("<!-- =========== NotificationProducer Specific ============== -->");
				sb.append("<wsdl:operation name=\"Subscribe\">");
					sb.append("<wsdl:input  name =\"SubscribeRequest\" message=\"wsnt:SubscribeRequest\" />");
					sb.append("<wsdl:output name =\"SubscribeResponse\" message=\"wsnt:SubscribeResponse\" />");
					sb.append("<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />");
					sb.append("<wsdl:fault  name=\"SubscribeCreationFailedFault\" message=\"wsnt:SubscribeCreationFailedFault\"/>");
					sb.append("<wsdl:fault  name=\"TopicPathDialectUnknownFault\" message=\"wsnt:TopicPathDialectUnknownFault\"/>");
    	    sb.append("</wsdl:operation>");
				sb.append("<wsdl:operation name=\"GetCurrentMessage\">");
					sb.append("<wsdl:input name=\"GetCurrentMessageRequest\" message=\"wsnt:GetCurrentMessageRequest\"/>");
					sb.append("<wsdl:output name=\"GetCurrentMessageResponse\" message=\"wsnt:GetCurrentMessageResponse\"/>");
					sb.append("<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />");
					sb.append("<wsdl:fault  name=\"InvalidTopicExpressionFault\" message=\"wsnt:InvalidTopicExpressionFault\" />");
					sb.append("<wsdl:fault  name=\"TopicNotSupportedFault\" message=\"wsnt:TopicNotSupportedFault\" />");
					sb.append("<wsdl:fault  name=\"NoCurrentMessageOnTopicFault\" message=\"wsnt:NoCurrentMessageOnTopicFault\" />");
				sb.append("</wsdl:operation>");
   		}
		if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.nb.WSNotificationBrokerIfc") ) {
			sb.append("<!-- =========== NotificationBrokered Specific ============== -->");
			sb.append("<wsdl:operation name=\"RegisterPublisher\" >");
					sb.append("<wsdl:input  message=\"wsbn:RegisterPublisherRequest\"  />");
					sb.append("<wsdl:output message=\"wsbn:RegisterPublisherResponse\"  />");
					sb.append("<wsdl:fault  name=\"ResourceUnknownFault\"  message=\"wsbn:ResourceUnknownFault\" />");
					sb.append("<wsdl:fault  name=\"InvalidTopicExpressionFault\"  message=\"wsbn:InvalidTopicExpressionFault\"  />");
					sb.append("<wsdl:fault  name=\"TopicNotSupportedFault\"  message=\"wsbn:TopicNotSupportedFault\"  />");
					sb.append("<wsdl:fault  name=\"PublisherRegistrationFailedFault\"  message=\"wsbn:PublisherRegistrationFailedFault\"/>");
			sb.append("</wsdl:operation>");
		}
		if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSSubscriptionManagerIfc")
			) {
				sb.append("<!-- ========= SubscriptionManager specific operations ====== -->");
				sb.append("<wsdl:operation name=\"PauseSubcription\">");
      			sb.append("<wsdl:input  name=\"PauseSubscriptionRequest\" message=\"wsnt:PauseSubscriptionRequest\"/>");         			
					sb.append("<wsdl:output name=\"PauseSubscriptionResponse\" message=\"wsnt:PauseSubscriptionResponse\"/>");         			
					sb.append("<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />");
					sb.append("<wsdl:fault  name=\"PauseFailedFault\" message=\"wsnt:PauseFailedFault\" />");
					sb.append("</wsdl:operation>");
				sb.append("<wsdl:operation name=\"ResumeSubscription\">");         			
      			sb.append("<wsdl:input  name=\"ResumeSubscriptionRequest\" message=\"wsnt:ResumeSubscriptionRequest\"/>");         			
					sb.append("<wsdl:output name=\"ResumeSubscriptionResponse\" message=\"wsnt:ResumeSubscriptionResponse\"/>");         			
					sb.append("<wsdl:fault  name=\"ResourceUnknownFault\" message=\"wsnt:ResourceUnknownFault\" />");
					sb.append("<wsdl:fault  name=\"ResumeFailedFault\" message=\"wsnt:ResumeFailedFault\" />");
				sb.append("</wsdl:operation>");
		}
	    if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSNotificationConsumerIfc")
		
    	) {
			sb.append("<!-- =========== NotificationConsumer Specific ============== -->");
				sb.append("<wsdl:operation name=\"Notify\">");
					sb.append("<wsdl:input name=\"Notify\" message=\"wsnt:Notify\" />");
				sb.append("</wsdl:operation>");
		}
        
        
        for(int i=0; i<methods.length; i++){
            String methodName = methods[i].getName();
            sb.append("<wsdl:operation name=\"");
            sb.append(methodName);
            sb.append("\" >");
           
            sb.append("<wsdl:input  name=\"" + methodName + "Request\"");
            sb.append(" message=\"impl:");
            sb.append(methodName);
            sb.append("Request\" />");            
            
            sb.append("<wsdl:output name=\"" + methodName + "Response\"");
            sb.append(" message=\"impl:");
            sb.append(methodName);
            sb.append("Response\" />");            
            
            for(int j=0; j<methods[i].getException().length; j++){
                
               // Only exceptions whose simple name contains Fault get a fault entry; for example,
               // BookFault is listed while IOException is not.
               if(getClassName(methods[i].getException()[j].getName()).indexOf("Fault") != -1){
					sb.append("<wsdl:fault  name=\"");
					sb.append(getClassName(methods[i].getException()[j].getName()));
            	   sb.append("\" message=\"impl:");
                  sb.append(getClassName(methods[i].getException()[j].getName()));
                  sb.append("\" />");
               }
            }
            sb.append("</wsdl:operation>");
        }
        sb.append("</wsdl:portType>");
        sb.append(getComments("PORT TYPES ENDS"));
        return sb;
     }
    
    /**
     * Returns the Soap Binding of the Document
     * @param methods Array of Methods supported by the WebService
     * @param interfaceClassName
     * @param locationURI
     * @param webServiceClass
     * @return Returns the Soap Binding of the Document.
     */
    private static StringBuffer addSoapBinding(MethodDetail[] methods, String interfaceClassName, String locationURI, Class webServiceClass) {
        // Get the name of the Service.
        int index = locationURI.lastIndexOf("/");
        // The service name is the text after the last slash in the location. For example, a
        // location ending in /services/BookService gives BookService, and with no slash
        // lastIndexOf gives -1 so the whole location is used. The binding is named with
        // SoapBinding added, the same derivation addService uses, so the port's binding reference
        // matches. Every operation gets an empty soapAction and literal bodies.
        String serviceName = locationURI.substring(index+1);
        
        StringBuffer sb = new StringBuffer();
        sb.append(getComments("BINDING STARTS"));
        sb.append("<wsdl:binding name=\"" + serviceName + "SoapBinding\" ");
        sb.append("type=\"impl:" + interfaceClassName +"\">");
        sb.append("<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\" />");    
	    if ( WSRLT_Int_Exists ) {
		    sb.append("<wsdl:operation name=\"SetTerminationTime\"><soap:operation soapAction=\"\" /><wsdl:input name=\"SetTerminationTimeRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"SetTerminationTimeResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"UnableToSetTerminationTimeFault\"><soap:fault name=\"UnableToSetTerminationTimeFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"TerminationTimeChangeRejectedFault\"><soap:fault name=\"TerminationTimeChangeRejectedFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault></wsdl:operation><wsdl:operation name=\"Destroy\"><soap:operation soapAction=\"\" /><wsdl:input name=\"DestroyRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"DestroyResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"ResourceNotDestroyedFault\"><soap:fault name=\"ResourceNotDestroyedFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault></wsdl:operation>");
	    }
	    
	    if ( WSRP_Int_Exists ) {
         	sb.append("<wsdl:operation name=\"GetResourceProperty\"><soap:operation soapAction=\"\" /><wsdl:input name=\"GetResourcePropertyRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"GetResourcePropertyResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault></wsdl:operation><wsdl:operation name=\"GetMultipleResourceProperties\"><soap:operation soapAction=\"\" /><wsdl:input name=\"GetMultipleResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"GetMultipleResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault></wsdl:operation><wsdl:operation name=\"SetResourceProperties\"><soap:operation soapAction=\"\" /><wsdl:input name=\"SetResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"SetResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"UnableToModifyResourcePropertyFault\"><soap:fault name=\"UnableToModifyResourcePropertyFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"SetResourcePropertyRequestFailedFault\"><soap:fault name=\"SetResourcePropertyRequestFailedFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidSetResourcePropertiesRequestContentFault\"><soap:fault name=\"InvalidSetResourcePropertiesRequestContentFault\" use=\"literal\" /></wsdl:fault></wsdl:operation><wsdl:operation name=\"QueryResourceProperties\"><soap:operation soapAction=\"\" /><wsdl:input name=\"QueryResourcePropertiesRequest\"><soap:body use=\"literal\" /></wsdl:input><wsdl:output name=\"QueryResourcePropertiesResponse\"><soap:body use=\"literal\" /></wsdl:output><wsdl:fault name=\"ResourceUnknownFault\"><soap:fault name=\"ResourceUnknownFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidResourcePropertyQNameFault\"><soap:fault name=\"InvalidResourcePropertyQNameFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"UnknownQueryExpressionDialectFault\"><soap:fault name=\"UnknownQueryExpressionDialectFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"InvalidQueryExpressionFault\"><soap:fault name=\"InvalidQueryExpressionFault\" use=\"literal\" /></wsdl:fault><wsdl:fault name=\"QueryEvaluationErrorFault\"><soap:fault name=\"QueryEvaluationErrorFault\" use=\"literal\" /></wsdl:fault></wsdl:operation>");
	    }
		 if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSNotificationProducerIfc")
			) {
			sb.append("<!-- =========== NotificationProducer Specific ============== -->");
				sb.append("<wsdl:operation name=\"Subscribe\">");
	    		sb.append("<soap:operation soapAction=\"\" />");
		    			sb.append("<wsdl:input name=\"SubscribeRequest\">");
						sb.append("<soap:body use=\"literal\" />");		
					sb.append("</wsdl:input>");
					//output
		    			sb.append("<wsdl:output name=\"SubscribeResponse\">");
	            			sb.append("<soap:body use=\"literal\" />");		
					sb.append("</wsdl:output>");
	    
					 	sb.append("<wsdl:fault name=\"ResourceUnknownFault\">");
				    		sb.append("<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
					 	sb.append("<wsdl:fault name=\"SubscribeCreationFailedFault\">");
				    		sb.append("<soap:fault name=\"SubscribeCreationFailedFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
					 	sb.append("<wsdl:fault name=\"TopicPathDialectUnknownFault\">");
				    		sb.append("<soap:fault name=\"TopicPathDialectUnknownFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");		
					sb.append("</wsdl:operation>");
		    		
				sb.append("<wsdl:operation name=\"GetCurrentMessage\">");
	    				sb.append("<soap:operation soapAction=\"\" />");
					sb.append("<wsdl:input name=\"GetCurrentMessageRequest\">");
						sb.append("<soap:body use=\"literal\" />");
			    	    sb.append("</wsdl:input>");
					sb.append("<wsdl:output name=\"GetCurrentMessageResponse\">");
						sb.append("<soap:body use=\"literal\" />");
			    	    sb.append("</wsdl:output>");
					 	sb.append("<wsdl:fault name=\"ResourceUnknownFault\">");
				    		sb.append("<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
					 	sb.append("<wsdl:fault name=\"InvalidTopicExpressionFault\">");
		 				sb.append("<soap:fault name=\"InvalidTopicExpressionFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
					 	sb.append("<wsdl:fault name=\"TopicNotSupportedFault\">");
					    sb.append("<soap:fault name=\"TopicNotSupportedFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
					 	sb.append("<wsdl:fault name=\"NoCurrentMessageOnTopicFault\">");
					    sb.append("<soap:fault name=\"NoCurrentMessageOnTopicFault\" use=\"literal\" />");
						sb.append("</wsdl:fault>");
				sb.append("</wsdl:operation>");
		}
		if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.nb.WSNotificationBrokerIfc") ) {
			sb.append("<!-- =========== NotificationBrokered Specific ============== -->");
			sb.append("<wsdl:operation name=\"RegisterPublisher\">");
				sb.append("<soap:operation soapAction=\"\" />");
					sb.append("<wsdl:input name=\"RegisterPublisherRequest\">");
    						sb.append("<soap:body use=\"literal\" />"); 
					sb.append("</wsdl:input>");
					sb.append("<wsdl:output name=\"RegisterPublisherResponse\">");
    						sb.append("<soap:body use=\"literal\" />"); 
					sb.append("</wsdl:output>");
					sb.append("<wsdl:fault name=\"ResourceUnknownFault\">");
					    sb.append("<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />");
					sb.append("</wsdl:fault>");
					sb.append("<wsdl:fault name=\"InvalidTopicExpressionFault\">");
    					sb.append("<soap:fault name=\"InvalidTopicExpressionFault\" use=\"literal\" />");
					sb.append("</wsdl:fault>");
					sb.append("<wsdl:fault name=\"TopicNotSupportedFault\">");
					    sb.append("<soap:fault name=\"TopicNotSupportedFault\" use=\"literal\" />"); 
					sb.append("</wsdl:fault>");
					sb.append("<wsdl:fault name=\"PublisherRegistrationFailedFault\">");
					    sb.append("<soap:fault name=\"PublisherRegistrationFailedFault\" use=\"literal\" />"); 
					sb.append("</wsdl:fault>");
    		sb.append("</wsdl:operation>");
		}
		if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSSubscriptionManagerIfc")
				) {
					sb.append("<!-- ========= SubscriptionManager specific operations ====== -->");
					sb.append("<wsdl:operation name=\"PauseSubcription\">");
		    	    sb.append("<soap:operation soapAction=\"\" />");	
			    		sb.append("<wsdl:input name=\"PauseSubscriptionRequest\">");
						sb.append("<soap:body use=\"literal\" />");
					sb.append("</wsdl:input>");
					sb.append("<wsdl:output name=\"PauseSubscriptionResponse\">");							
						sb.append("<soap:body use=\"literal\" />");							
				    sb.append("</wsdl:output>");							
					sb.append("<wsdl:fault name=\"ResourceUnknownFault\">");
				    		sb.append("<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />");
					sb.append("</wsdl:fault>");
					sb.append("<wsdl:fault name=\"PauseFailedFault\">");
				    				sb.append("<soap:fault name=\"PauseFailedFault\" use=\"literal\" />");
					sb.append("</wsdl:fault>");
					sb.append("</wsdl:operation>");
					sb.append("<wsdl:operation name=\"ResumeSubscription\">");
	    			sb.append("<soap:operation soapAction=\"\" />");
			    		sb.append("<wsdl:input name=\"ResumeSubscriptionRequest\">");
							sb.append("<soap:body use=\"literal\" />");						
					sb.append("</wsdl:input>");
				    sb.append("<wsdl:output name=\"ResumeSubscriptionResponse\">");	
						sb.append("<soap:body use=\"literal\" />");										
				    sb.append("</wsdl:output>");
					sb.append("<wsdl:fault name=\"ResourceUnknownFault\">");
					    sb.append("<soap:fault name=\"ResourceUnknownFault\" use=\"literal\" />");				
				    sb.append("</wsdl:fault>");
					sb.append("<wsdl:fault name=\"ResumeFailedFault\">");
								sb.append("<soap:fault name=\"ResumeFailedFault\" use=\"literal\" />");				
					sb.append("</wsdl:fault>");
					sb.append("</wsdl:operation>");
		}
	    if ( CheckInterfaceExists(webServiceClass, "com.ibm.wsn.WSNotificationConsumerIfc")
    	) {
			sb.append("<!-- =========== NotificationConsumer Specific ============== -->");
				sb.append("<wsdl:operation name=\"Notify\">"); 
		    		sb.append("<soap:operation soapAction=\"\" />");
					sb.append("<wsdl:input name=\"Notify\">");
						sb.append("<soap:body use=\"literal\" />");
		    		sb.append("</wsdl:input>");
				sb.append("</wsdl:operation>");
		}
        // Per-method operations carry the same names as in addPortType, so each binding operation
        // finds its port type operation.
        for(int i=0; i<methods.length; i++){
            String methodName = methods[i].getName();

            sb.append("<wsdl:operation name=\"");
            sb.append(methodName);
            sb.append("\" >");
            sb.append("<soap:operation soapAction=\"\" />");
            sb.append("<wsdl:input name=\"");
            sb.append(methodName + "Request" + "\"");
            sb.append(" >");
            sb.append("<soap:body use=\"literal\" />");
            sb.append("</wsdl:input>");
            sb.append("<wsdl:output name=\"");
            sb.append(methodName + "Response" + "\"");
            sb.append(" >");
            sb.append("<soap:body use=\"literal\" />");            
            sb.append("</wsdl:output>");
            
           for(int j=0; j<methods[i].getException().length; j++){
                // Here the test is on the fully qualified exception name, so any occurrence of
                // Fault in the package part also qualifies.
                if(methods[i].getException()[j].getName().indexOf("Fault") != -1){
					sb.append("<wsdl:fault name=\"");
					sb.append(getClassName(methods[i].getException()[j].getName()));
					sb.append("\">");
					sb.append("<soap:fault name=\""); 
							sb.append(getClassName(methods[i].getException()[j].getName()));
							sb.append("\" use=\"literal\"/>");
    				sb.append("</wsdl:fault>");
                }
            }
            sb.append("</wsdl:operation>");
        }
        sb.append("</wsdl:binding>");
        sb.append(getComments("BINDING ENDS"));
     return sb;
    }
    
    /**
     * Appends the service element, whose address uses the local host address
     * @param sb
     * @param interfaceClassName
     * @param locationURI
     * @return the buffer with the service element appended
     */
    private static StringBuffer addService(StringBuffer sb, String interfaceClassName, String locationURI) {
        // Get the name of the service.
        int i = locationURI.lastIndexOf("/");
        // The port name uses the same last path segment as addSoapBinding. For example,
        // /services/BookService gives port BookService bound to impl:BookServiceSoapBinding.
        String serviceName = locationURI.substring(i+1);

		URL newURI = null;
        try {
	        URL uri = new URL(locationURI);
			// The address keeps the protocol, port and path of the location but replaces the host
			// with this machine's IP address. A port of -1, meaning none was given, is passed
			// through, and URL leaves it out again.
			newURI = new URL(uri.getProtocol(), InetAddress.getLocalHost().getHostAddress(), uri.getPort(), uri.getFile());
		} catch(MalformedURLException e) {
			// On a malformed location or an unknown host, the error is printed and newURI stays
			// null. append then writes the text null as the address.
			e.printStackTrace();
		} catch (UnknownHostException e){
			e.printStackTrace();
		}
        sb.append(getComments("SERVICE STARTS"));
        sb.append("<wsdl:service name=\"");
        // The service is named after the interface with Service added, independently of the port
        // name taken from the location.
        sb.append(interfaceClassName + "Service" + "\" >");
        sb.append("<wsdl:port name=\"");
        sb.append(serviceName + "\"");
        sb.append(" binding=\"impl:");
        sb.append(serviceName + "SoapBinding" + "\" >");
        sb.append("<soap:address location=\"");
        sb.append(newURI);
        sb.append("\" />");
        sb.append("</wsdl:port>");
        sb.append("</wsdl:service>");
        sb.append(getComments("SERVICE ENDS"));
        sb.append("");
        sb.append("");
        return sb;
    }
    
    /**
     * Returns the prefixed schema type for the given Java type name
     * @param dataType
     * @param allElementsMap
     * @return the prefixed schema type
     */
    private static String findPrefixWithType(String dataType, HashMap allElementsMap){
        // Turns a Java type name into a prefixed schema type. Names without an element detail go
        // through fixed mappings: String and boxed numbers (by simple or qualified name) map to
        // the matching xsd types, as do Calendar, Date, QName, BigDecimal, BigInteger, URIs and
        // Object. Anything else gets xsd plus its simple name. Names that have a detail use its
        // wsrf prefix when set, otherwise its tns prefix.
        ElementDetail elementDetail = (ElementDetail)allElementsMap.get(dataType);
        // By Java precedence, the null-detail test applies only to the first name. Originator and
        // Throwable therefore return xsd:anyType in every case.
        if(elementDetail == null && dataType.equalsIgnoreCase("com.ibm.wsaddressing.util.URI")
               || dataType.equalsIgnoreCase("Originator") || dataType.equalsIgnoreCase("Throwable")){
            return "xsd:anyType";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("java.lang.String")){
            return "xsd:string";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("org.w3c.dom.Element")){
            return "apache-soap:Element";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Integer") || dataType.equalsIgnoreCase("java.lang.Integer"))){
            return "xsd:int";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Long") || dataType.equalsIgnoreCase("java.lang.Long"))){
            return "xsd:long";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Boolean") || dataType.equalsIgnoreCase("java.lang.Boolean"))){
            return "xsd:boolean";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Double") || dataType.equalsIgnoreCase("java.lang.Double"))){
            return "xsd:double";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Float") || dataType.equalsIgnoreCase("java.lang.Float"))){
            return "xsd:float";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Short") || dataType.equalsIgnoreCase("java.lang.Short"))){
            return "xsd:short";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("Byte") || dataType.equalsIgnoreCase("java.lang.Byte"))){
            return "xsd:byte";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("javax.xml.namespace.QName")){
            return "xsd:QName";
        }else if(elementDetail == null && (dataType.equalsIgnoreCase("java.util.Calendar") || dataType.equalsIgnoreCase("java.util.Date"))){
            return "xsd:dateTime";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("java.math.BigDecimal")){
            return "xsd:decimal";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("java.math.BigInteger")){
            return "xsd:integer";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("java.net.URI") || dataType.equalsIgnoreCase("com.ibm.wsaddressing.util.URI")){
            return "xsd:anyURI";
        }else if(elementDetail == null && dataType.equalsIgnoreCase("java.lang.Object")){
            return "xsd:anyType";
        }else if(elementDetail == null ){
            // Example: the primitive name int gives xsd:int, and an unknown class a.b.Foo gives
            // xsd:Foo.
            return "xsd:" + getClassName(dataType);
        } else if ( elementDetail != null && dataType.equalsIgnoreCase( ORIGINATOR_REFERENCE ) ) {
        		return "wsa:EndpointReferenceType";
		} else if ( elementDetail != null && dataType.equalsIgnoreCase( TIMESTAMP ) ) {
			return "xsd:dateTime";
		} else if (elementDetail.getWsrfPrefix() == null) {
					
	        // Reached only with a detail present, so the earlier branches guard the getWsrfPrefix
	        // call. Example: a detail with prefix tns0 for a.b.Book gives tns0:Book.
	        return elementDetail.getNameSpacePrefix() + ":" + getClassName(dataType);
		} else {
			return elementDetail.getWsrfPrefix() + ":" + getClassName(dataType);
		}
    }
    
    /**
     * Takes as input the HashMap containing the NameSpaces and their corresponding 
     * Classes and the NameSpaces and their corresponding prefixes and returns a HashMap 
     * which contains the Class Names and ElementDetail containing the Namespace and their Prefixes.
     * @param nsMap
     * @param prefixMap
     * @param initialNSMap
     * @return the map of class names to their element details
     */
    private static HashMap convertToElementMap(HashMap nsMap, HashMap prefixMap, HashMap initialNSMap){
        // Builds one ElementDetail per class, carrying its namespace and the tns prefix from the
        // prefix map.
        HashMap elementMap = new HashMap();
        Set iterSet=nsMap.entrySet();
        Iterator pairIterator = iterSet.iterator();
        while(pairIterator.hasNext()){
            Map.Entry entry=(Map.Entry)pairIterator.next();
            String nameSpace = (String)entry.getKey();
            HashSet classSet = (HashSet)entry.getValue();
            Iterator iterator = classSet.iterator();
            while(iterator.hasNext()){
                Class item = (Class)iterator.next();
                ElementDetail elem = new ElementDetail();
                elem.setNameSpaceURI(nameSpace);
                elem.setNameSpacePrefix((String)prefixMap.get(nameSpace));
            	String packageName = getPackageNameFromNS(nameSpace);
            	
            	// The wsrf prefix is the part of the initialNSMap value before the first colon.
            	// findPrefixWithType prefers it over the tns prefix.
            	if ( initialNSMap != null && initialNSMap.containsKey(packageName) ) {
            		String wsrfNSTotal = (String)initialNSMap.get(packageName);
            		String wsrfPrefix = fetchPrefix( wsrfNSTotal );
            		elem.setWsrfPrefix(wsrfPrefix);
            	}
                
                // Keyed by fully qualified class name. The key is unique because each class has
                // one package and therefore one namespace.
                elementMap.put(item.getName(), elem);
            }
        }
        return elementMap;
    }
    
    /**
     * Imports every namespace in the map, mapped through initialNSMap where a package entry
     * exists. Unlike the four-argument form, it skips no target namespace.
     */
    private static StringBuffer addImportDeclaration(StringBuffer sb, HashMap namespacePrefixMap, HashMap initialNSMap){
        if(sb == null)
            sb = new StringBuffer();
        Set iterSet=new HashSet();
        iterSet= namespacePrefixMap.entrySet();
        Iterator iterator = iterSet.iterator();
        while(iterator.hasNext()){
            Map.Entry entry=(Map.Entry)iterator.next();
            String nsURI=(String)entry.getKey();
            sb.append("<xsd:import namespace=\"");
            String packageName = getPackageNameFromNS(nsURI);
            
            String retrievedFullURI = convertPackageToWSRFNS( packageName, initialNSMap );
            if (retrievedFullURI != null) {
				String wsrfNS = fetchNamespace( retrievedFullURI );
            	sb.append( wsrfNS );
            } else {
				sb.append(nsURI);                
            }
            sb.append("\" />");
        }
        return sb;
    }
    
    /**
     * Writes one xmlns attribute per entry, with spaces around it. For example, a namespace ns
     * mapped to pns0 gives xmlns:pns0="ns". The order follows Hashtable iteration.
     */
    private static StringBuffer addNSDeclaration(Hashtable namespacePrefixMap){
        StringBuffer sb = new StringBuffer();
        Set iterSet=new HashSet();
        iterSet= namespacePrefixMap.entrySet();
        Iterator iterator = iterSet.iterator();
        while(iterator.hasNext()){
            Map.Entry entry=(Map.Entry)iterator.next();
            String nsURI=(String)entry.getKey();
            String prefix = (String)entry.getValue();
            sb.append(" xmlns:");
            sb.append(prefix);
            sb.append("=\"");
            sb.append(nsURI);
            sb.append("\" ");
        }
        return sb;
    }
    
    /**
     * Produces the same xmlns output as addNSDeclaration, but for a HashMap.
     */
    private static StringBuffer addNSResourcePropertyDeclaration(HashMap namespacePrefixMap){
        StringBuffer sb = new StringBuffer();
        Set iterSet=new HashSet();
        iterSet= namespacePrefixMap.entrySet();
        Iterator iterator = iterSet.iterator();
        while(iterator.hasNext()){
            Map.Entry entry=(Map.Entry)iterator.next();
            String nsURI=(String)entry.getKey();
            String prefix = (String)entry.getValue();
            sb.append(" xmlns:");
            sb.append(prefix);
            sb.append("=\"");
            sb.append(nsURI);
            sb.append("\" ");
        }

        return sb;
    }
    

   /**
    * Returns the string with the first letter changed to Lower Case.
    * @param field
    * @return the string with a lower case first letter
    */
    private static String convertFirstLetterToLowerCase(String field){       
        // field must be non-empty, because charAt(0) throws on an empty string.
        return Character.toLowerCase(field.charAt(0)) + field.substring(1);
    }
 
    
	/**
	 * Returns the text before the first colon, so wsrp:urn:demo gives wsrp. A value without a
	 * colon makes substring throw.
	 */
	private static String fetchPrefix(String total){
		int colonIndex = total.indexOf(":");
        return total.substring(0,colonIndex);
    }

   
	/**
	 * Returns the text after the first colon. Without a colon, indexOf gives -1 and the whole
	 * string comes back.
	 */
	private static String fetchNamespace(String total){
	int colonIndex = total.indexOf(":");
                return total.substring( colonIndex + 1, total.length() );
        }

	/**
	 * Looks up the prefix:namespace value for a package, ignoring case. A null map gives null, and
	 * when several keys match in different cases, the last one iterated wins.
	 */
	private static String convertPackageToWSRFNS(String packageName, HashMap initialNSMap) {
                if ( initialNSMap == null ) {
                        return null;
                }
		Set iterSet=new HashSet();
        	iterSet = initialNSMap.entrySet();
                Iterator iterator = iterSet.iterator();
				String returnNS = null;
					while( iterator.hasNext() ){

        		Map.Entry entry=(Map.Entry)iterator.next();
        		String setPackageName=(String)entry.getKey();
        		String setPrefixedNS=(String)entry.getValue();

                        if (packageName.equalsIgnoreCase( setPackageName )) {
				returnNS=setPrefixedNS;
                        }

                }
                return returnNS;
        }
	
	/**
	 * 
	 * @param	namespace	 The namespace from which the package name needs to be extracted.
	 * 						 The package name is extracted from the namespace by dropping the
	 * 						 leading "http://" and reversing the order of the parts.
	 * 						Example:  namespace= "http://dev.xyz.org"
	 * 													package =  "org.xyz.dev" 
	 * 						
	 * 
	 * @return 				 The package name extracted from the namespace is returned as 
	 * 					     a String  
	 */
	public static String getPackageNameFromNS(String namespace){
	        StringBuffer tempPackageName = new StringBuffer(namespace.substring(7, namespace.length()));
        	    int start = tempPackageName.toString().lastIndexOf(".");
        	    int last = tempPackageName.toString().length();
            	StringBuffer buffer = new StringBuffer();
            	// Each pass appends the last dot-separated segment and then deletes it. c.b.a
            	// gives a. first, then a.b., then a.b.c once the final segment is appended without
            	// a dot. The buffer is then empty and the loop ends at length 0.
            	while( start != last && last != 0 ){
                	buffer.append(tempPackageName.substring(start+1, last));
                	if((start != -1) & (last != -1)){
                    	tempPackageName.delete(start, last);
	                    buffer.append(".");
    	            }else
        	            tempPackageName.delete(0, last);
            	    start = tempPackageName.toString().lastIndexOf(".");
                	last = tempPackageName.toString().length();                
            	}
        return buffer.toString();
    }
    
    /**
     * Groups classes into HashSets keyed by getNS. Two classes from package a.b share one key, and
     * a repeated class is kept once.
     */
    private static HashMap getAllNameSpace(Class[] clsArray){
        HashMap nameSpaceMap = new HashMap();
        //Spliting all the namespaces.
        for(int i=0; i<clsArray.length; i++){
            HashSet ns = (HashSet)nameSpaceMap.get(getNS(clsArray[i]));
            if(ns == null){
                ns = new HashSet();
                ns.add(clsArray[i]);
                nameSpaceMap.put(getNS(clsArray[i]), ns);
            }else{
                ns.add(clsArray[i]);
                nameSpaceMap.put(getNS(clsArray[i]), ns);
            }
        }
        return nameSpaceMap;
     }    
    
    /**
     * Returns unqualified classname
     * @param c class object
     * @return unqualified class name
     */
    public static String getClassName(Class c) {
        // Example: a.b.Book gives Book, a name without a dot such as int comes back unchanged, and
        // null gives null.
        if (c == null) {
            return null;
        }
        String name = c.getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) {
            return name;
        }
        return name.substring(lastDot + 1);
    }


    /**
     * Same split for a name string. An array descriptor such as [La.b.Item; keeps its trailing
     * semicolon, which addWSDLType strips.
     */
    public static String getClassName(String name) {
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) {
            return name;
        }
        return name.substring(lastDot + 1);
    }

    /**
     * Returns Namespace URI corresponding to the java class
     * @param c Class name to be used for namespace generation
     * @return the corresponding targetNamespace URI
     */
    public static String getNS(Class c) {
        // Example for package a.b.c: segments are prepended one at a time, giving .a and then
        // .b.a, and the last segment leads after the scheme, giving c.b.a. A class in the default
        // package yields only the scheme.
        String packageName = getPackageName(c);
        String result = "";
        int lastIndex = 0;
        int index = 0;
        while ((index = packageName.indexOf('.', lastIndex)) != -1) {
            result = "." + packageName.substring(lastIndex, index) + result;
            lastIndex = index + 1;
        }
        result = "http://" + packageName.substring(lastIndex) + result;
        return result;
    }

    /**
     * Returns package name for a Java class
     * @param c class for which package name needs to be returned
     * @return the package name
     */
    public static String getPackageName(Class c) {
        // a.b.Book gives a.b, and a name without a dot gives the empty string.
        String name = c.getName();
        int lastIndex = name.lastIndexOf('.');
        if (lastIndex < 0) {
            return "";
        }
        return name.substring(0, lastIndex);
    }

    /**
     * Used to emit comments
     * @param comment
     * @return the comment wrapped in an XML comment
     */
    public static String getComments(String comment) {
        // Wraps the label in an XML comment padded with runs of equals signs, used as section
        // markers in the generated WSDL.
        String str =
            "<!--  ========================"
                + comment
                + "=====================================\t-->";
        return str;
    }
}
