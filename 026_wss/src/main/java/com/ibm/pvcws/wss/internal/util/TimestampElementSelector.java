package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Header;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;

/**
 * An element selector class used for selecting a created timestamp element
 * when sending secure SOAP messages.
 */
public class TimestampElementSelector implements ElementSelector {
    static String copyright() { return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n"; }

    private static final String clsName = TimestampElementSelector.class.getName();

    /**
     * Convenience constant for specifying this Element Selector class.
     */
    public static final String ALIAS = clsName;
        
    /**
     * Convenience constants for specifying the order of the created timestamp.
     */
    public static final int SECURITYFIRST  = 0;
    public static final int SECURITYLAST   = 1;
    public static final int SOAPHEADERFIRST = 2;
    public static final int SOAPHEADERLAST  = 3;
    /**
     * DEFAULT must match the default branch of getTimestamp, which treats unmatched keywords as
     * SECURITYLAST.
     */
    public static final int DEFAULT        = SECURITYLAST;
    /**
     * Indexed by the position constants above: KEYWORDS[SECURITYFIRST] is "SecurityFirst", and so
     * on through index 3.
     */
    public static final String[] KEYWORDS  =
                { "SecurityFirst", "SecurityLast", "SOAPHeaderFirst", "SOAPHeaderLast" };


    /**
     * Returns this Element Selector's alias. (See javadoc in ElementSelector.java.)
     */
    public String getAlias() { return ALIAS; }


    /**
     * Selects the timestamp element. (See javadoc in ElementSelector.java.)
     *
     * <P><strong>Selection Rules</strong>
     * <OL>
     *   <LI>If the mode is 5, the created timestamp element of the context is
     *       moved to the position given by the keyword and returned; an exception
     *       is thrown if the context has no timestamp element.</LI>
     *   <LI>Otherwise the element at the position given by the keyword is
     *       returned; an exception is thrown if it is not a timestamp element.</LI>
     * </OL>
     */
    public Elem[] getElements(ElementSelectorContext context)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("> getElements(")
                .append("ElementSelectorContext context)");
            Logger.log(4, clsName, buf.toString());
        }

        /*-------------+
        | Preparations |
        +-------------*/

        // Get constants.
        WSSConstants consts = context.getFactory().getConstants();

        // Get the SOAP header and the existing WS-Security header.
        Header header = context.getSOAPHeader();
        Elem security = context.getSecurityHeader();
        
        // Get the selection mode and keyword.
        byte mode = context.getMode();
        String modifier = context.getKeyword();

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("Mode = \"").append(mode).append("\".");
            Logger.log(4, clsName, buf.toString());

            buf = new StringBuffer()
                .append("Keyword = \"").append(modifier).append("\".");
            Logger.log(4, clsName, buf.toString());
        }

        /*-----------------+
        | Get the Elements |
        +-----------------*/

        Elem[] elems = null;

        // If the mode is for selecting the created timestamp,
        // then move it to the position given by the keyword.
        if (mode == 5) {
            Elem timestamp = context.getTimestamp();
            if (timestamp == null) {
                String message = Messages.getString("8454",
                                       clsName + ".getElements");
                throw new WSSException(
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
            }
            // moveTimestamp dereferences timestamp.parent, so the null check above must come
            // first.
            elems = moveTimestamp(header, security, timestamp, modifier, consts);
        
        } else {
           // Find the timestamp element at the position given by the keyword.
           
           elems = getTimestamp(header, security, modifier, consts);
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("< getElements(ElementSelectorContext) ")
                .append("returns Elem[]");
            Logger.log(4, clsName, buf.toString());
        }

        return elems;
    }


    /**
     * Returns a one-element array holding the timestamp; header and security may be null only when
     * the keyword does not need them.
     */
    private static Elem[] moveTimestamp( Header header, Elem security, Elem timestamp,
                                String keyword, WSSConstants consts )
    	throws WSSException {
    	
    	if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("> moveTimestamp(")
                .append("Header header[")
                .append(header == null ? null : header.qName).append("],")
                .append("Elem security[")
                .append(security == null ? null : security.qName).append("],")
                .append("Elem timestamp[")
                .append(timestamp == null ? null : timestamp.qName).append("],")
                .append("String keyword[").append(keyword).append("],")
                .append("WSSConstants consts)");
            Logger.log(4, clsName, buf.toString()); 
        }
        
        // Detach the timestamp element.
    	timestamp.parent.delChild(timestamp);
    	
    	// The return element.
        Elem[] elems = new Elem[1];
        elems[0] = timestamp;
		
		// Insert the timestamp element.
        switch (WSSUtils.isPredefinedTimestampKeywords(keyword))  {
        	// Each keyword reinserts the element; any result other than a predefined
        	// keyword is treated as SECURITYLAST by the default branch.
        	case SECURITYFIRST:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           "Moving to the first of the WS-Security element.");
				}	            
	            // Throws an exception if the security element="null".		            
				if( security == null ) {
						String message = Messages.getString("8503",
                                       consts.URI_WSSECURITY);
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
		       	}
		        
		        // Inserts the timestamp element.
		        security.insertChildAt(timestamp, 0);
	            break;
	            
        	// default for security last 
        	// case SECURITYLAST:
        	
        	case SOAPHEADERFIRST:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           				"Moving to the first of the SOAP header element.");
				}
	            // Throws an exception if the SOAP header element="null".		            
				if( header == null ) {
						String message = Messages.getString("8502",
                                       clsName + ".moveTimestamp");
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
		       	}
		        
		        // Inserts the timestamp element.
		        header.insertChildAt(timestamp, 0);
	            break;
        	// The timestamp is detached above and appended to the SOAP header here.
        	case SOAPHEADERLAST:
	            // Throws an exception if the SOAP header element="null".
				if( header == null ) {
						String message = Messages.getString("8502",
                                       clsName + ".moveTimestamp");
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
		       	}
        		// Appends the timestamp element.
        		header.insertChildAt(timestamp, header.getNbrChildren());
        		break;
        	// default for security last
        	default:
	            // Throws an exception if the security element="null".
				if( security == null ) {
						String message = Messages.getString("8503",
                                       consts.URI_WSSECURITY);
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
		       	}
        		// Appends the timestamp element.
        		security.insertChildAt(timestamp, security.getNbrChildren());
        		break;
        }
        
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("< moveTimestamp(Header, Elem, Elem, ")
                .append("String, WSSConstants) return Elem[]");
            Logger.log(4, clsName, buf.toString());
        }

        return elems;
        
    }



    /**
     * Returns a one-element array with the timestamp found at the keyword position, or throws if
     * the container is null or the child there is not a timestamp.
     */
    private static Elem[] getTimestamp( Header header, Elem security, String modifier,
                                WSSConstants consts )
    	throws WSSException {
    	
    	if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("> getTimestamp(")
                .append("Header header[")
                .append(header == null ? null : header.qName).append("],")
                .append("Elem security[")
                .append(security == null ? null : security.qName).append("],")
                .append("String keyword[").append(modifier).append("],")
                .append("WSSConstants consts)");
            Logger.log(4, clsName, buf.toString()); 
        }

		// Find the timestamp element.
        Elem[] elems = TimestampElementSelector.emptyElems;
		Elem child;
        // Keywords mapping to SECURITYLAST or to no predefined value fall through to the default
        // branch, which checks the last child of the Security header.
        switch (WSSUtils.isPredefinedTimestampKeywords(modifier)) {
        	
        	case SECURITYFIRST:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           				"Getting the first child element of the WS-Security element.");
				}
				
	            // Throws an exception if the security element="null".
				if( security == null ) {				
					String message = Messages.getString("8503",
                                        consts.URI_WSSECURITY);
                	throw new WSSException( 
                                        consts.ERROR_INVALID_SECURITY,
                                        message);
		       	
		       	// Return the element <wsu:Timestamp>.	
		       	} else if(consts.QNAME_TIMESTAMP.equals(( child = security.getChild(0)).qName)) {
                	elems = new Elem[1];
                	elems[0] = child;
                
                // Throws an exception if an element other than <wsu:Timestamp> is returned.    
                } else {
						String message = Messages.getString("8457", child.qName);
            		throw new WSSException( consts.ERROR_INVALID_SECURITY,message);
				}
	            break;
	            
        	// default for security last
        	// case SECURITYLAST:
        	
        	case SOAPHEADERFIRST:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           				"Getting the first element of the SOAP header element.");
				}
				
	            // Throws an exception if the SOAP header="null".
				if( header == null ) {
						String message = Messages.getString("8502",
                                       clsName + ".moveTimestamp");
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
				        
		       	// Return the timstamp element.
				} else if(consts.QNAME_TIMESTAMP.equals((child = header.getChild(0)).qName)) {
		        
					elems = new Elem[1];
                	elems[0] = child;
                
                // Throws an exception if an element other than <wsu:Timestamp> is returned.  
                } else {
						String message = Messages.getString("8455", child.qName);
                		throw new WSSException( consts.ERROR_INVALID_SECURITY, message);
				}
	            break;
	            
	        case SOAPHEADERLAST:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           				"Getting the last element of the SOAP header element.");
				}
				
	            // Throws an exception if the SOAP header="null".
				if( header == null ) {
						String message = Messages.getString("8502",
                                       clsName + ".moveTimestamp");
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
			     // Return the timstamp element.
            	} else if(consts.QNAME_TIMESTAMP.equals((child = header.getChild(header.getNbrChildren()-1)).qName)) {
                
                	elems = new Elem[1];
                	elems[0] = child;
                
                // Throws an exception if an element other than <wsu:Timestamp> is returned.                
                } else {
						String message = Messages.getString("8456", child.qName);
                		throw new WSSException( consts.ERROR_INVALID_SECURITY, message);
				}
				
	            break;
        	// default to security last
        	default:
	            if (Logger.isDebugLogged()) {
		            Logger.log(4, clsName,
					           				"Getting the last element of the WS-Security element.");
				}
				
		        // Throws an exception if the security element="null".	
				if( security == null ) {
						String message = Messages.getString("8503",
                                       consts.URI_WSSECURITY);
                		throw new WSSException( 
                                       consts.ERROR_INVALID_SECURITY,
                                       message);
        		// Return the timestamp element.   
		       	} else if(consts.QNAME_TIMESTAMP.equals((child = security.getChild(security.getNbrChildren()-1)).qName)) {
		        
					elems = new Elem[1];
					elems[0] = child;
			               
               // Throws an exception if an element other than <wsu:Timestamp> is returned.    
               } else {
						String message = Messages.getString("8458", child.qName);
                		throw new WSSException( consts.ERROR_INVALID_SECURITY, message);
				}
	            break;
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer()
                .append("< getTimestamp(Header, Elem, String, ")
                .append("WSSConstants) return Elem[]");
            Logger.log(4, clsName, buf.toString());
        }

        return elems;
        
    }

}
