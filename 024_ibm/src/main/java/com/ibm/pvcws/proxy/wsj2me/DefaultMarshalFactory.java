package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A factory for default Marshallers. To create a default MarshalFactory an 
 * application needs a typeMap which is passed on as a Hashtable. It is to be noted that the special
 * namespaces for DefaultMarshalFactory will be picked up from the definedNameSpaces. 
 * A custom factory for marshalling of complex types could be provided by setting the 
 * static customFactory field of this class.
 */
public class DefaultMarshalFactory implements MarshalFactory {
    
    public static final String NS_XML_SOAP_KEY = "org.apache.xml.xml_soap";
    public static final String NS_XML_SOAP_VAL = "http://xml.apache.org/xml-soap";
    public static final String NS_XML_SCHEMA_KEY = "org.w3.www._2001.XMLSchema";
    public static final String NS_XML_SCHEMA_VAL = "http://www.w3.org/2001/XMLSchema";
    public static final String NS_JAVA_LANG_KEY = "java.lang";
    public static final String NS_JAVA_LANG_VAL = "http://lang.java";
    public static final String NS_JAVA_UTIL_KEY = "java.util";
    public static final String NS_JAVA_UTIL_VAL = "http://util.java";
    
    /**
     * Maps QName to QPart[] for complex types; keys that are QNameElement or whose values are not
     * QPart[] get no marshaller.
     */
    public Hashtable typeMap = null;
    private Hashtable marshalHash = null;

    /**
     * Consulted before the default mapping both when building marshallers and when resolving
     * classes, and shared by all instances.
     */
    public static MarshalFactory customFactory = null;
    public static ComplexMarshal nullMarshal = new DefaultMarshaller();
    
    public static final Map definedNameSpaces;
    
    static {
        Map map = new HashMap();
        map.put(NS_JAVA_LANG_KEY, NS_JAVA_LANG_VAL);
        map.put(NS_JAVA_UTIL_KEY, NS_JAVA_UTIL_VAL);
        map.put(NS_XML_SOAP_KEY, NS_XML_SOAP_VAL);
        map.put(NS_XML_SCHEMA_KEY, NS_XML_SCHEMA_VAL);
        definedNameSpaces = map;
    }
    
    public static final QName ELEMENT = new QName("http://xml.apache.org/xml-soap", "Element");

    public static final QName QNAME = new QName("http://www.w3.org/2001/XMLSchema", "QName");
    
    public DefaultMarshalFactory() {
    }
    
    /**
     * This method retrieves a Marshal given the QName.
     * @return returns a Marshal or null 
     */
    public Marshal getMarshaller(QName typeQName) {
        if(typeQName == null) return null;
        if(Tracer.isLoggable(4)) Tracer.debug("DefaultMarshalFactory:Getting Marshaller for " + typeQName.toString());
        // marshalHash is only filled by the three-argument constructor; an instance built with the
        // no-argument constructor throws a NullPointerException here.
        Marshal m = (Marshal)marshalHash.get(typeQName);
        
        if(m != null) {
            return m;
        }
        
        if(customFactory != null) {
            m = customFactory.getMarshaller(typeQName);
        }
        if(m != null) {
            return m;
        }
        
        // Unknown types fail loudly instead of returning null, unlike a null QName.
        throw new RuntimeException(Messages.getString("4013", new Object[]{typeQName}));
    }
    
    /**
     * Constructor for creating a DefaultMarshalFactory ...
     * @param cl the classLoader to be used
     * @param parent the parent marshalling factory if present.
     * @param typeMap a typeMap that maps specific QNames to particular classes or QParts.
     * @throws NoSuchFieldException
     * @throws ClassNotFoundException
     */
    public DefaultMarshalFactory(ClassLoader cl, Port parent, Hashtable typeMap)
    throws NoSuchFieldException, ClassNotFoundException {
        
        Tracer.log(4, "DefaultMarshalFactory:Instantiating DefaultMarshalFactory");
        this.typeMap = typeMap;

        marshalHash = new Hashtable();
        // Types whose class cannot be loaded are logged and skipped, so building the factory does
        // not fail on one missing class.
        for (Enumeration e = typeMap.keys(); e.hasMoreElements();) {
            QName eName = (QName) e.nextElement();
            if (eName instanceof QNameElement) continue;            
            Object obj = typeMap.get(eName);
            if(!(obj instanceof QPart[])) continue;
            QPart[] parts = (QPart[]) obj;
            
            // try instantioating custom Marshaller
            Marshal m = null;
            if(customFactory != null) {
                m = customFactory.getMarshaller(eName);
            }            
            
            if(m == null) {
            	try {
	                Class objClass = getClass(cl, eName);
	                m = new DefaultMarshaller(objClass, eName, parts);
            	} catch (ClassNotFoundException cnfe) {
                    Logger.log(2, Messages.getString("4041", defaultGetFullClassName(eName)));
            	    continue;
            	}
            }
            
            marshalHash.put(eName, m);
        }
    }    

    /**
     * @param cl
     * @param qn
     * @return class associated with the QName 
     * @throws ClassNotFoundException
     */
    public static Class getClass(ClassLoader cl, QName qn) throws ClassNotFoundException {
        if(qn == null) return null;
        Tracer.log(4, "DefaultMarshalFactory:getClass() getting class object for " + qn.toString());
        
        // The two built-in QNames map to fixed library classes and bypass the custom factory.
        if(qn.equals(ELEMENT)) {
        	try{
        		return Class.forName("org.w3c.dom.Element");
        	}catch(ClassNotFoundException cnfe){
        		return null;
        	}
        } else if(qn.equals(QNAME)) {
        	try{
        		return Class.forName("javax.xml.namespace.QName");
        	}catch(ClassNotFoundException cnfe){
        		return null;
        	}        	
        }
        
        //check with custom factory to see if it knows about how to tackle qname
        Class classObj = null;
        if(customFactory != null) {
        	classObj = customFactory.getClassForQName(cl,qn);
        }
        
        if(classObj == null) {
            try {
                // A class missing under the plain mapped name is retried with a "_Port" suffix; if
                // that also fails, the ClassNotFoundException propagates.
                classObj = cl.loadClass(defaultGetFullClassName(qn));
            } catch(ClassNotFoundException cnfe) {
                classObj = cl.loadClass(defaultGetFullClassName(qn) + "_Port");
            }
            
        }
        
        return classObj;
    }

    /**
     * This method intends to do the trick of converting a complete
     * Java class name, e.g. x.y.z to a QName.
     * We need to do a reverse mapping of that done in WSDLGleaner.
     * 
     * @param className
     * @return QName corresponding to the given class name.
     */
    public static QName defaultGetClassQName(String className) {
        
        int ind = className.lastIndexOf('.');
        if (ind == -1) {
            // classname without package
            return new QName(className);
        }
        
        String localPart = className.substring(ind + 1);
        String pkgName = className.substring(0, ind);
        
        String nsURI = (String)definedNameSpaces.get(pkgName);
        
        if (nsURI != null) {
            return new QName(nsURI, localPart);
        }
        
        StringBuffer sb = new StringBuffer("http://");
        
        int startInd = ind;
        
        // process the package backwards 
        // get the namespace of the package
        while((ind = className.lastIndexOf('.', startInd-1)) > 0) {
        	String part = className.substring(ind+1, startInd).replace('_', '-');
        	// Only a single leading dash, which came from an underscore, is dropped from a
        	// segment.
        	if(part.startsWith("-")) {
        		part = className.substring(ind + 1 + 1, startInd).replace('_', '-');
        	}
        	sb.append(part);
            sb.append('.');
            startInd = ind;
        } 
        
        sb.append(className.substring(0, startInd));
        
        return new QName(sb.toString(), localPart);
    }
    
    /**
     * Maps a QName to the default fully qualified Java class name.
     * @param elementQName
     * @return the class name, or an empty string if the namespace has no ':'
     */
    public static String defaultGetFullClassName(QName elementQName) {
        String nameSpace = elementQName.getNamespaceURI();
        
        char ec[] = elementQName.getLocalPart().toCharArray();
        // eci is the length of the converted local part within ec.
        int eci = WSDLGleaner.javafyName(ec, false);
        
        int startInd = nameSpace.indexOf(':');
        // A namespace without a scheme separator cannot be mapped and yields an empty name.
        if(startInd == -1) {
            return "";
        }
        for(startInd = startInd + 1; (startInd < nameSpace.length()) && (nameSpace.charAt(startInd) == '/'); startInd++);
        
        int firstSlashAfterNS = nameSpace.indexOf('/', startInd);
        
        int slashInd = 0;
        
        // ignore a trailing '/' of the name space
        if(nameSpace.charAt(nameSpace.length() - 1) == '/') {
            slashInd = nameSpace.length() - 1;
        } else {
            slashInd = nameSpace.length();
        } 
        
        int ind = 0;
        ind = nameSpace.indexOf('/', startInd);
        if (ind == -1) {
            ind = nameSpace.length();
        }                
        
        StringBuffer classname = new StringBuffer();
        
        // process the host part backwards to get the package
        int dotInd;
        // Host labels are reversed into package order: "a.b.com" gives "com.b.a".
        while((dotInd = nameSpace.lastIndexOf('.', ind-1)) != -1 && (dotInd > startInd)) {
            classname.append(nameSpace.substring(dotInd + 1, ind));
            classname.append('.');
            ind = dotInd;
        } 
        
        classname.append(nameSpace.substring(startInd, ind));
        
        
        if(firstSlashAfterNS != -1) {
	        // fix the '/' to '.'
        	char prevChar = '*';
	        for(int i = firstSlashAfterNS; i < slashInd; i++) {
	        	
	        	if("0123456789".indexOf(nameSpace.charAt(i)) != - 1 && prevChar == '/') {
	        		// a path segment starting with a digit gets a leading underscore
	        		classname.append('_');
	        	}
	            if(nameSpace.charAt(i) == '/') {
	            	classname.append('.');
	            }
	            else if(nameSpace.charAt(i) == '-') {
	            	classname.append('_');
	            }
	            else if((nameSpace.charAt(i) == '.') && ("0123456789".indexOf(nameSpace.charAt(i + 1)) != -1)) {
	            	classname.append('_');
	            }
	            else {
	            	classname.append(nameSpace.charAt(i));
	            }
	            prevChar = nameSpace.charAt(i);
		    }
		}
        
        classname.append('.');
        classname.append(new String(ec, 0, eci));
        
        return classname.toString();
    }    
    
    /**
     * Loads the class for the given QName using the default name mapping.
     * Returns null if the class cannot be found.
     */
    public Class getClassForQName(ClassLoader cl, QName qn) {
        	try {
        		Class classObj = cl.loadClass(defaultGetFullClassName(qn));
				return classObj;
			} catch (ClassNotFoundException cnfe) {
			}
			return null;        
    }
    
    /**
     * This method invokes the CustomMarshaller to check if the 
     * given QName has a special handling on the client side.
     * @param typeQName the QName to be checked
     * @return true if the given QName has a special Marshaller else false
     */
    public static boolean customMarshaller(QName typeQName) {
        if(customFactory == null) {
            return false;
        }        
        
        // Passes a null class loader, so the custom factory must cope with that when only
        // answering whether it knows the type.
        Class classObj = customFactory.getClassForQName(null, typeQName);
        if(classObj != null) {
            return true;
        }
    	return false;
    }
}
