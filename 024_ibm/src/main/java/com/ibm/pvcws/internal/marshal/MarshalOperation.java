/*
 * Converts between SOAP message trees and Java objects for one operation on top of OperationImpl.
 * Simple content (contentType below 8) and null values on encode go to the superclass. Complex
 * types, arrays, wrapper SpecialElements and raw DOM elements (ELEMENT qType) are handled here.
 * Marshals are looked up in the DefaultMarshalFactory by a part's qType: a ComplexMarshal is
 * walked member by member through recursive decodeElement/encodeElement calls, and a SimpleMarshal
 * converts to and from text. The nested FaultHandler resolves fault names against the factory's
 * typeMap.
 */
package com.ibm.pvcws.internal.marshal;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.rpc.OperationImpl;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.util.NodeProcessor;
import com.ibm.pvcws.proxy.wsj2me.ComplexMarshal;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.Marshal;
import com.ibm.pvcws.proxy.wsj2me.SimpleMarshal;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.xml.rpc.Element;
import javax.microedition.xml.rpc.FaultDetailHandler;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;

/**
 * Operation that decodes SOAP elements into Java objects and encodes Java
 * objects into SOAP elements, using the marshals of a DefaultMarshalFactory.
 */
public class MarshalOperation extends OperationImpl implements MarshalOperationIfc{
    
    // used to instantiate marshals
    private DefaultMarshalFactory factory;

    /**
     * A QPart whose qType equals this name carries a DOM org.w3c.dom.Element value instead of a
     * marshalled object, on both the decode and the encode path.
     */
    public static final QName ELEMENT = new QName("http://xml.apache.org/xml-soap", "Element");   
    
    
	/**
	 * Hashtable fault handler returns fault details based on the given fault name.
	 * If fault details is not found, returns a fault qpart. The fault would probably
	 * be SOAPFaultException which has a QNameElement _<SOAPFaultException>.
	 * SOAPFaultException cannot be resolved by JSR 172 Marshal Factory.
	 */
    public static class FaultHandler implements FaultDetailHandler {
    	/**
    	 * The factory's typeMap itself, not a copy, so entries added to it after construction are
    	 * visible here; its values may be QPart[] tables or Element descriptions.
    	 */
    	Hashtable map;
    	
        public FaultHandler(Hashtable map) { 
        	this.map = map;
        }
        
        /**
         * When the entry for faultName is a QPart[] table, a companion key with the local part
         * doubled around an underscore is tried, e.g. local part Err becomes Err_Err, keeping
         * namespace and prefix. If that is absent, a QPart named and typed by faultName with
         * minOccurs 0, maxOccurs Integer.MAX_VALUE and nillable true is returned. Other entries
         * are cast straight to Element, and an unknown name yields null.
         */
        public Element handleFault(QName faultName) throws IllegalArgumentException {
            Tracer.log(4, "MarshalOperation: Entering handleFault method" );
        	
        	if (map.get(faultName) instanceof QPart[]){
        		String fNs = faultName.getNamespaceURI();
        		String fName = faultName.getLocalPart();
        		fName = fName + "_" + fName;
        		String fPrefix = faultName.getPrefix();
        		QName faultQname = new QName(fNs, fName, fPrefix);
        		if(map.get(faultQname) != null) {
        			return (Element)map.get(faultQname); 
        		} else {
        			return new QPart(faultName, faultName, 0, Integer.MAX_VALUE, true, true);
        		}
        	}        	
        	else {
        		return (Element) map.get(faultName);
        	}                
        } 
    }
    
    /**
     * Create a new MarshalOperation from the input and output elements,
     * and use the typeMap from the MarshalFactory to get the marshals for
     * each part
     * @param operation is the name of the operation
     * @param parameters is the input element
     * @param results is the output element
     * @param factory is the MarshalFactory containing the deserializer
     */
    public MarshalOperation(QName operation, Element parameters, Element results, DefaultMarshalFactory factory){
        // The handler has to be built inline because the superclass constructor takes it before
        // this.factory can be assigned.
        super(operation, parameters, results, new FaultHandler(factory.typeMap));
        Tracer.log(4, "MarshalOperation:creating new instance of MarshalOperation" );
        this.factory = factory;      
    }

    /**
     * Cases are tried in order: DOM element, SpecialElement wrapper, nil or missing child, simple
     * content via the superclass, then marshal-based complex decoding. A null description or
     * message is rejected with JAXRPCException.
     */
    public Object decodeElement(Element e, Elem message) throws IOException, JAXRPCException {
        
    	Tracer.log(4, "MarshalOperation: Entering decodeElement method" );
    	// both the element description and the message are required
    	if (e!=null && message!=null){
    		if( e instanceof QPart){
    			if (((QPart) e).qType.equals( ELEMENT)){
    				try {    
                        // Leading Text children, such as whitespace, are skipped until the first
                        // element child is reached; the same skipping is repeated one level deeper
                        // to find the element that is re-parsed into a DOM tree.
                        Elem rootElem = (Elem) message.getChild(0);
                        // was the first child a Text node?
                        int i = 1;
                        while (rootElem instanceof com.ibm.pvcws.internal.jaxrpc.soap.Text) {
                            rootElem = (Elem) message.getChild(i);
                            ++i;
                        }
                        
                        Elem outerElement = (Elem) rootElem.getChild(0);
                        // was the first child a Text node?
                        i = 1;
                        while (outerElement instanceof com.ibm.pvcws.internal.jaxrpc.soap.Text) {
                        	outerElement = (Elem) rootElem.getChild(i);
                            ++i;
                        }
                        String marshaledStr = outerElement.toXMLString(false);
                        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(marshaledStr.getBytes())).getDocumentElement();
                    } catch (Exception ex) {                
                        // A failure is only logged, so control falls through to the generic nil
                        // and content-type checks below rather than returning.
                        Logger.log(1, ex.getMessage(), ex);
                    }
                }
    		} else if( e instanceof SpecialElement){
    			Tracer.log(4, "MarshalOperation:Processing special element" );
    			// The wrapper child named after e is located, and each part is decoded against it,
    			// giving an Object[] in the same order as parts.
    			Elem root = (Elem)message.getChild(e.name);
                QPart[] parts = ((SpecialElement) e).parts;
                Object[] objs = new Object[parts.length];
                for(int i=0; i< parts.length; i++){
                    objs[i] = decodeElement(parts[i], root);
                }
                return objs;
    		}    		

    		// Check nillable
            if (message.getChild(e.name.getLocalPart()) == null || message.getChild(e.name.getLocalPart()).getAttribute(XSI_NIL) != null) {
                if (!e.isArray && e.isOptional) {
                    return null;
                }
                if (!e.isArray && e.contentType.value == 1) {
                    checkNillable(e);
                    return null;
                }
            }
    		
    		if (e.contentType.value < 8) {
    			Tracer.log(4, "MarshalOperation:decoding primitive types" );
    			Object o = null;
	            // Content types below 8 are left entirely to OperationImpl.
	            return super.decodeElement(e, message);
    		}
    		else{
    			Tracer.log(4, "MarshalOperation: decoding primitive types" );

    			Elem oNode = message.getChild(e.name);
                QPart qe = (QPart)e;
                
                //get marshal factory
                Marshal m = factory.getMarshaller(qe.qType);

                // A nillable part whose child is absent returns early; for arrays this is a fresh
                // array of getArraySize entries, with nothing decoded into it.
                if (e.isNillable && message.getChild(e.name) == null) {
                    if (e.isArray) {
                        return (Object[]) m.newArray(getArraySize(message, e.name));
                    } else {
                        return new Object(); // stand-in for null
                    }
                }  

                // Only contentType 8 honours xsi:nil on the node itself here; other complex types
                // reaching this point are decoded regardless.
                if (e.isNillable && e.contentType.value == 8) {
                    if (oNode.getAttribute(XSI_NIL) != null) {
                        return null;
                    }
                }

                //handle arrays
                if (e.isArray) {
                	// Every child of message that isArrayElement matches fills the next slot in
                	// document order, so slots line up with sibling elements, not with the parts.
                	Object[] array = (Object[]) m.newArray(getArraySize(message, e.name)); 
                	int idx = 0;

                	//check for elements that are null (even if Marshal.isArray is false)
                	for (Enumeration children = message.getChildren(); children.hasMoreElements();) {
                		Elem elemChild = (Elem) children.nextElement();
                		if (isArrayElement(elemChild, e.name)) {
                			if (elemChild.getAttribute(XSI_NIL) != null) {
                				// A nil entry still passes through checkNillable, which can reject
                				// it, before a null is stored in its slot.
                				super.checkNillable(e); //allow null arrays even if isArray is false
                				array[idx++] = null; //leave null element in Object array
                			}
                			else {
                				array[idx++] = decodeComplexType(e, elemChild, m);                             
                			}                             
                		}
                	}                	    	                 
                	return array;
                }
                
                //single depth case
                return decodeComplexType(e, oNode, m);
    		}
    	} else {
            throw new JAXRPCException(Messages.getString("4037"));
        }
    }
    
    /**
     * SpecialElement parts give an Object[] of decoded parts. A ComplexMarshal builds its object
     * member by member. Any other marshal is treated as a SimpleMarshal fed the node's text.
     */
    private Object decodeComplexType(Element e, Elem node, Marshal m) throws JAXRPCException, IOException{
        Object result;
    	Tracer.log(4, "MarshalOperation: Entering decodeComplexType method" );
                        
        
        if(e instanceof SpecialElement){
            SpecialElement se = ((SpecialElement)e);
            Object[] objs = new Object[se.parts.length];
            result = objs;
            for(int i=0; i< se.parts.length; i++){
                objs[i] = decodeElement(se.parts[i], node);
            }
        } else if (m instanceof ComplexMarshal) {
            // Members are first set one by one on a handle from newHandle. A NullPointerException,
            // or a RuntimeException caused by IllegalAccessException, stops that loop and switches
            // to the constructor path.
            boolean newInstanceAllowed = true;

            //cast marshal into proper type to make later calls
            ComplexMarshal mc = (ComplexMarshal)m;
            Object handle = mc.newHandle();
            //process members (NPE prevents constructor object)
            int memberCount = mc.getMemberCount();
            for (int i=0; i<memberCount; ++i) {
                try {
                    mc.setMember(handle,i,decodeElement(mc.getPart(i), node));
                }catch(NullPointerException np){
                    newInstanceAllowed = false;
                    break;                       
                }catch(RuntimeException re){
                    if(re.getCause() instanceof IllegalAccessException){
                        newInstanceAllowed = false;
                        break;
                    }
                }   
            }

            //could not set up Object configuration
            if(!newInstanceAllowed){
                // Fallback path: every member is decoded again from index 0 into an array that
                // newInstance receives whole, so member decoding runs twice for such types.
                Object[] members = new Object[memberCount];
                for (int i=0; i<memberCount; ++i) {
                    members[i] = decodeElement(mc.getPart(i), node);
                }
                result = mc.newInstance(members);
            }else{
                result = mc.newInstance(handle);
            }
        }else{
            String marshaledStr = PrimitiveSerializer.deserializeString(node);
            //dive into the serializer now
            SimpleMarshal sm = (SimpleMarshal)m;
            result = sm.deserialize(marshaledStr);
        }
        Tracer.log(4, "MarshalOperation: Exiting decodeComplexType method" );
        return result;
    }
    
    
    /**
     * Null objects go to the superclass even for complex parts. Otherwise a SpecialElement, simple
     * content, DOM element, array or single complex value is chosen in that order.
     */
    public void encodeElement(Element e, Object o, Elem parent) throws IOException, JAXRPCException {
        Tracer.log(4, "MarshalOperation: Entering encodeElement method" );
        // check for nullness
        if (o==null){
        	super.encodeElement(e, o, parent);
        	return;
        }

        if(e instanceof SpecialElement){
        	Tracer.log(4, "MarshalOperation: Processing Special Element" );
            // One wrapper child named after e is added, and objs[i] is encoded under it for each
            // part, so o must be an Object[] with at least parts.length entries.
            Elem internalElement = new Elem(e.name, parent);
            parent.addChild(internalElement);
            SpecialElement se = ((SpecialElement)e);
            Object[] objs = (Object[]) o;
            for(int i=0; i< se.parts.length; i++){
                encodeElement(se.parts[i], objs[i], internalElement);
            }
        } else if (e.contentType.value < 8) {
            Tracer.log(4, "MarshalOperation: encoding primitive types" );
    		super.encodeElement(e, o, parent);           
    	} else{
    		  Tracer.log(4, "MarshalOperation: encoding complex types" );
    		  
    		  if(((QPart) e).qType.equals(ELEMENT)){
                  // serialize the DOM element and re-parse it as a child Elem
                  try{
                      // The DOM element is serialised, trimmed and re-parsed from UTF-8 bytes into
                      // an Elem placed under a new wrapper child. On failure the error is only
                      // logged and the wrapper is left in place, possibly empty.
                      String marshaledStr = NodeProcessor.nodeToString((org.w3c.dom.Element) o, false);
                      Elem internalElement = new Elem(e.name, parent);
                      parent.addChild(internalElement);
                      byte[] xobject = marshaledStr.trim().getBytes("UTF8");
                      internalElement.addChild(MessageContentHandler.parseElem(xobject, "UTF-8"));
                  }catch(Exception e1){ 
                      Logger.log(1, e1.getMessage(), e1);
                  }
                  return;
            }

    		/* handle array/complex case first (single depth) */
    		if(e.isArray){    
    			// Array entries become repeated sibling elements named e.name directly under
    			// parent, with no enclosing wrapper. For example, a three-entry array with a null
    			// in the middle emits value, nil, value.
    			Object[] orgIn = (Object[]) o;
    			for (int i=0; i<orgIn.length; ++i) {
    				if(orgIn[i] == null ){
    					super.checkNillable(e); //allow null arrays even if isArray is false
    					super.encodeNil(e.name, parent);  //array element is null - no contentType value etc
    				}
    				else{
    					encodeComplexType(e.name, e, orgIn[i], parent);
    				}
    			}           
    			return;
    		}

    		/* handle the single depth complex case */
    		encodeComplexType(e.name, e, o, parent);
    	  }      
    	}
    
    /**
     * A child element named name is always added first. A ComplexMarshal then recurses through
     * encodeElement once per member. Any other marshal must be a SimpleMarshal, whose serialised
     * string becomes a single text child.
     */
    private void encodeComplexType(QName name, Element e, Object o, Elem parent) throws JAXRPCException, IOException{    	
        Tracer.log(4, "MarshalOperation: Entering encodeComplexType method" );   	   	
        
        QPart qe = (QPart)e;
        
        Elem internalElement = new Elem(name, parent);
        parent.addChild(internalElement);             

        Marshal m = factory.getMarshaller(qe.qType);                
                
        if (m instanceof ComplexMarshal) {
            ComplexMarshal mc = (ComplexMarshal) m;
            int memberCount = mc.getMemberCount();
            for (int i=0; i<memberCount; ++i) {
                encodeElement(mc.getPart(i), mc.getMember(o, i), internalElement);                    
            }
        }else{
            // single depth, primitive members (ends with tag in internal element)
            SimpleMarshal sm = (SimpleMarshal)m;
            String marshaledStr = sm.serialize(o);
            // The serialised string passes through OperationImpl.str2CharData before it is stored
            // as the element's character data.
            internalElement.addChild(new com.ibm.pvcws.internal.jaxrpc.soap.Text(OperationImpl.str2CharData(marshaledStr),internalElement));
        }
        
        Tracer.log(4, "MarshalOperation: Exiting encodeComplexType method" );

    }
        
    public Object decodeOperation(Message msg) throws IOException, JAXRPCException {
        // TODO validate fault name;
        return super.decodeOperation(msg);
    }
        
    public Message encodeOperation(Object oSrc) throws IOException, JAXRPCException {        
        return super.encodeOperation(oSrc);
    }    
}
