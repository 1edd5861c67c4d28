/*
 * Static helpers for WS-Security handling of SOAP element trees, grouped by the data they work on.
 * Tree searches recurse depth-first in document order and return the first match, and ancestor
 * lookups walk parent links upward, starting from the element itself. getValueType and
 * getEncodingType read an attribute and pass its text to getQName. str2cal reads the int array
 * from parseDate through the YEAR..MILLISECOND indexes, and cal2str writes the same format back.
 * Deep copies are built by copyElement and copyChildElements, and the only shared state is the
 * static Random used for ids.
 */
package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.encoding.Base64;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.util.CharUtils;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

public abstract class WSSUtils {
	private static final String clsName = WSSUtils.class.getName(); 
	
	/**
	 * Indexes into the seven-slot array that parseDate fills and str2cal reads; they are not
	 * Calendar field numbers.
	 */
	public static final byte YEAR        = 0;
	public static final byte MONTH       = 1;
	public static final byte DAY         = 2;
	public static final byte HOUR        = 3;
	public static final byte MINUTE      = 4;
	public static final byte SECOND      = 5;
	public static final byte MILLISECOND = 6;
    
	/**
	 * Accepted spellings for isTrue, matched after trimming and ignoring case.
	 */
	private static final String [] TRUE_VALUES = {"yes", "on", "true", "1"};
    
    /**
     * Compared by reference in isSecretKeyAlgorithm, which works because these literals are
     * interned.
     */
    private static final String[] SECRETKEY_ALGORITHMS = {"http://www.w3.org/2001/04/xmlenc#tripledes-cbc",
                                                          "http://www.w3.org/2001/04/xmlenc#aes128-cbc",
                                                          "http://www.w3.org/2001/04/xmlenc#kw-tripledes"};
    
	/**
	 * Position in this array is the value isKeyInfoType returns, so reordering it changes callers'
	 * results.
	 */
	private static final String [] KEYINFO_TYPES = {"KEYID", "KEYNAME", "STRREF", "EMB"};

    /**
     * Each constant equals the index of its word in USAGE_VALUES, which isUsage relies on.
     */
    public static final byte USAGE_REQUIRED = 0;
    public static final byte USAGE_OPTIONAL = 1;
    public static final byte USAGE_REJECTED = 2;
    public static final byte USAGE_OBSERVED = 3;
    public static final byte USAGE_IGNORED  = 4;

    private static final String [] USAGE_VALUES = {"required", "optional", "rejected", "observed", "ignored"};
    
	static String copyright(){
		return "\n\n(C) Copyright Example Holdings 2003, 2006.\n\n";
	}
	
	/**
	 * Compares aLength bytes from each range, and is false when either array is null, the lengths
	 * differ, or a range runs past its array's end. Unlike the two-argument form, two null arrays
	 * give false here because there is no identity check.
	 */
	public static boolean equals(byte[] a, int aOffset, int aLength, byte [] b, int bOffset, int bLength){
		if(a == null || b == null){
			return false;	
		}
		
		if(aLength != bLength){
			return false;	
		}
		
		if((a.length < (aOffset + aLength)) || (b.length < (bOffset + bLength))){
			return false;	
		}
		
		for(int i = 0; i < aLength; i++){
			if(a[aOffset+i] != b[bOffset+i]){
				return false;	
			}
		}
		
		return true;	
	}
	
	/**
	 * The identity test comes first, so two null references are equal, while a single null is not.
	 */
	public static boolean equals(byte [] a, byte [] b){
		if(a == b){
			return true;	
		}
		
		if(a == null || b == null){
			return false;	
		}
		
		if(a.length != b.length){
			return false;	
		}
		
		for(int i = 0, l = a.length; i < l; i++){
			if(a[i] != b[i]){
				return false;	
			}
		}
		
		return true;
	}
	
	/**
	 * Same rules as the byte range form: null arrays, unequal lengths or a range past either
	 * array's end give false.
	 */
	public static boolean equals(char [] a, int aOffset, int aLength, char [] b, int bOffset, int bLength){
		if(a == null || b == null){
			return false;	
		}
		
		if(aLength != bLength){
			return false;	
		}
		
		if((a.length < (aOffset + aLength)) || (b.length < (bOffset + bLength))){
			return false;	
		}
		
		for(int i = 0; i < aLength; i++){
			if(a[aOffset+i] != b[bOffset+i]){
				return false;	
			}
		}
		
		return true;	
	}
		
	/**
	 * Two null references compare equal through the identity check. One null against a non-null
	 * array gives false.
	 */
	public static boolean equals(char [] a, char [] b){
		if(a == b){
			return true;	
		}
		
		if(a == null || b == null){
			return false;	
		}
		
		if(a.length != b.length){
			return false;	
		}
		
		for(int i = 0, l = a.length; i < l; i++){
			if(a[i] != b[i]){
				return false;	
			}
		}
		
		return true;
	}
		
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. A null stream gives null and an
	 * empty stream gives an empty array, and the stream itself is left open for the caller.
	 */
	public static byte[] readInputStream(InputStream is) throws IOException {
		if(is == null){
			return null;	
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte [] buf = new byte[1024];

		for(int i; (i = is.read(buf)) != -1;){
			baos.write(buf, 0, i);
		}
		baos.close();
		
		return baos.toByteArray();
	}
    
	/**
	 * One generator shared by all callers of makeUniqueId.
	 */
	private static Random randomGen = new Random();
    /**
     * Builds prefix_random_millis, for example "sig" becomes "sig_<positive random>_<current
     * millis>". A null prefix gives the id without a leading prefix or underscore.
     */
    public static String makeUniqueId(String prefix){
        if(prefix == null){
            prefix = "";
        }
        else{
            prefix += "_";
        }
            
        return  prefix +
                String.valueOf(Math.abs(randomGen.nextLong())) + "_" +
                String.valueOf(System.currentTimeMillis());
    }
    
    /**
     * Returns null for a null element or one with no children. Otherwise it concatenates the
     * values of all Text children in order and throws WSSException as soon as any child is not
     * Text, so mixed content is rejected.
     */
    public static String getTextValue(Elem elem) throws WSSException {
        String value = null;
        
        if(elem != null) {
            switch(elem.getNbrChildren()){
                case 0:
                    break;

                default: {
                    StringBuffer sb = new StringBuffer();

                    for(Enumeration e = elem.getChildren(); e.hasMoreElements();){
                        Elem child = (Elem)e.nextElement();

                        if(!(child instanceof Text)){
                            String msg = Messages.getString("8650", new Object[] { child.getQName(), elem.getQName() });
                            throw new WSSException(msg);
                        }

                        sb.append(((Text)child).getValue());
                    }

                    value = sb.toString();
                }
            }
        }
        
        return value;
    }

    /**
     * Keeps every character that CharUtils.isSpace rejects and drops the rest, so "a b\tc" becomes
     * "abc" if those are treated as spaces. A null source gives null.
     */
    public static String eraseSpaces(String source) throws WSSException {
        String value = null;

        if(source != null) {
            StringBuffer sb = new StringBuffer();

            for(int i = 0, l = source.length(); i < l; i++){
                char c = source.charAt(i);

                if(!CharUtils.isSpace(c)){
                    sb.append(c);
                }
            }

            value = sb.toString();
        }

        return value;
    }
    
    /**
     * Pre-order search: the element is tested before its children, so an outer match wins over a
     * nested one. A null id never matches because String.equals(null) is false.
     */
    public static Elem getElementByAttr(Elem elem, QName qName, String id) {
        if(elem == null || qName == null) return null;
        
        // Check if this is the elem we want first.
        
        Attribute attr = elem.getAttribute(qName);
        
        // Both the attribute and its value must be present before the string comparison.
        if((attr != null) && ((attr.value != null) && attr.value.equals(id))) {
            return elem;
        }
        
        // Not, process all our children...
        
        Enumeration children = elem.getChildren();
        
        if(children != null) {
            for (Enumeration e = children; e.hasMoreElements();){
                Elem ci = (Elem)e.nextElement();
                Elem matchingElem = getElementByAttr(ci, qName, id);
                
                if (matchingElem != null) {
                    return matchingElem;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Do a depth first walk of the tree rooted at
     * <code>root</code>, find the 'wsse:Reference' element whose
     * 'URI' attribute value is <code>id</code>.
     * 
     * @param root   The root of a DOM (sub)tree.
     * @param constants
     * @param id     Identifier to search for a reference element whose
     *               'URI' attribute has a value of <code>id</code>.
     * @return Node  The first matching <code>Element</code> node found
     *               or null if none is found.
     */

    public static Elem getWsseReferenceById(Elem root, WSSConstants constants, String id) {

        // Test the root itself first, so a matching outer element hides any matches nested inside
        // it.
        if (matchReferenceId(root, constants, id)) {
            return root;
        }

        // Process all our children...
        Elem child;
        // root must be non-null here, since its child count is read right after the match test.
        int nbrOfChildren = root.getNbrChildren();

        for(int i=0; i<nbrOfChildren; i++) {
            child = root.getChild(i);
            Elem matchingNode = getWsseReferenceById(child, constants, id);

            if(matchingNode != null) {
                 return matchingNode;
            }
        }

        return null;
    }

    /** Indicate if 'elem' is a WSSecurity 'wsse:Reference' element containing an attribute 'URI' whose value matches 'id'.
     */
    private static boolean matchReferenceId(Elem elem, WSSConstants constants, String id){

        // Any null argument counts as no match, which lets the recursive search pass through
        // missing parts.
        if(elem == null || constants == null || id == null){
            return false;
        }

        QName qName = elem.qName;
        // Only elements whose name equals the reference QName in the given constants are checked
        // for a URI.
        if(!constants.QNAME_WSS_REFERENCE.equals(qName)){
            return false;
        }
        
        Attribute attr = elem.getAttribute(WSSConstants.ATTR_URI);
        if(attr == null){
            return false;
        }
        
        String value = attr.value;
        if(value != null && value.equals(id)){
            return true;
        }

        return false;
    }

    /**
     * Finds the first element, in pre-order, whose Id returned by getId equals id, and passes
     * globalOnly as false. root must be non-null because its children are read after the match
     * test.
     */
    public static Elem getElementById(Elem root, WSSConstants constants, String id) {
        if (matchId(root, constants, false, id)) {
            return root;
        }
		
        Elem child;
        // Process all our children...
        int nbrOfChildren = root.getNbrChildren();

        for(int i=0; i<nbrOfChildren; i++) {
            child = root.getChild(i);
            Elem matchingNode = getElementById(child, constants, id);

            if(matchingNode != null) {
                 return matchingNode;
            }
        }

        return null;
    }

    /**
     * Reduces the lookup to comparing getId's result with id. A null Id, null name or null
     * arguments give false.
     */
    private static boolean matchId(Elem elem, WSSConstants constants, boolean globalOnly, String id){
        if(elem==null || elem.qName == null || constants == null || id == null){
            return false;
        }

        // if this element defines an 'Id' attribute with the
        // requested value, assume it's the one.

        String id1 = getId(elem, constants, globalOnly);
        if((id1 != null) && id1.equals(id)){
            return true;
        }
        
        return false;
    }

   /**
    * Return the value of the 'Id' attribute of <code>elem</code>.
    * @param elem is the starting element to be processed.
    * @param constants indicates the security specification used.
    * @param globalOnly is not consulted; global Ids are always accepted.
    * @return null if no Id was found, the Id value otherwise.
    */
   public static String getId(Elem elem, WSSConstants constants, boolean globalOnly){
       // Elements without a qualified name cannot be matched against the namespace rows below, so
       // they yield no Id.
       if(elem==null || elem.qName == null || constants == null){
           return null;
       }

       QName qName = elem.qName;
       String ns = qName.getNamespaceURI();
       String ln = qName.getLocalPart();

       // look for pre-defined Id on this element qname.
       // there may be multiple 'Id' definitions.

       Attribute attr = null;
       // Each ATTR_IDS row holds a namespace, a local name or "*" wildcard, and the attribute
       // QName to read. The first row that matches this element and whose attribute is present
       // supplies the value.
       for(int i=0; i<constants.ATTR_IDS.length; i++){
           if(!constants.ATTR_IDS[i][0].equals(ns)){
               continue;
           }

           if(constants.ATTR_IDS[i][1].equals("*") ||
              constants.ATTR_IDS[i][1].equals(ln)){

             attr = elem.getAttribute((QName)constants.ATTR_IDS[i][2]);
             if(attr != null){
                 return attr.value;
             }
          }
       }

       // look for global Id name.
       for(int i=0; i<constants.ATTR_GIDS.length; i++){
           // Falls back to the global Id attributes, tried in array order after no
           // namespace-specific attribute was found.
           attr = (Attribute)elem.getAttribute(constants.ATTR_GIDS[i]);
           if(attr != null){
               return attr.value;
           }
       }

       return null;
   }
    
    /**
     * Do a depth first walk of the tree rooted at
     * <code>root</code>, locating all elements whose
     * name is specified by <code>qName</code>.
     * 
     * @param root   The root of a DOM (sub)tree.
     * @param qName  Qualifed name of element(s) to search for.
     * @return Nodes The list of <code>Element</code> node(s) found with
     *               name <code>qName</code>, null if none are found.
     */

    public static Elem [] getElementsByName(Elem root, QName qName) {
        // Gathers matches into a Vector through the recursive helper, then copies them into an
        // array. An empty result becomes null, not a zero-length array, so callers must check for
        // null.
        Vector nodeList = new Vector();
        getElementsByName(nodeList, root, qName);
        
        int nbrOfNodes = nodeList.size();
        
        if(nbrOfNodes == 0) return null;
        
        Elem [] elems = new Elem[nbrOfNodes];
        
        for(int i = 0; i < nbrOfNodes; i++){
            elems[i] = (Elem)nodeList.elementAt(i);
        }
        
        return elems;
    }
    
    /**
     * Appends the root when its name matches and then recurses into every child, so the list is in
     * document order. root must be non-null, since its children are read even when the name check
     * fails.
     */
    private static void getElementsByName(Vector nodeList, Elem root, QName qName) {
        // Check if this is the element we want first.
        
        if(root != null && qName != null && qName.equals(root.qName)) {
            nodeList.addElement(root);
        }
        
        // Process all our children...
        Elem child;
        int nbrOfChildren = root.getNbrChildren();

        for(int i=0; i<nbrOfChildren; i++) {
            child = root.getChild(i);
            getElementsByName(nodeList, child, qName);
        }
    }
    
    /**
     * True when the element or any ancestor is named with the SOAP Header QName, meaning the
     * element lies inside a Header.
     */
    public static boolean isHeaderElement(Elem elem){
		while(elem != null){
			QName qName = elem.getQName();
			
			if(qName != null && qName.equals(Message.headerName)){
				return true;	
			}
			
			elem = elem.getParent();	
		}
		
		return false;	
	}

    /**
     * Returns the nearest element, counting elem itself, named with the envelope QName, or null if
     * the parent chain ends first.
     */
    public static Elem getEnvelope(Elem elem){
        while(elem != null){
            QName qName = elem.getQName();
            if(qName != null && qName.equals(Message.envelopeName)){
                return elem;
            }
            
            elem = elem.getParent();
        }
        
        
        return null;
    }    
    
    /**
     * Same upward walk for any QName, including elem itself. A null qName gives null without
     * walking.
     */
    public static Elem getAncestor(Elem elem, QName qName) {
        if(qName != null) {
            while(elem != null) {
                QName q = elem.getQName();
                if(qName.equals(q)) return elem;
                elem = elem.getParent();
            }
        }
        return null;
    }
    
    
    /*
     * Either return a QName with an empty namespace whose local part is
     * the whole string (such format used to denote value type of
     * non-QName type), or treat the string as a normal qualified name and
     * parse it using the namespace context of the specified element
     */
    public static QName getQName(Elem elem, String rawName, WSSConstants constants) throws WSSException {
        // A null raw name means no value, not an error.
        if (rawName == null)
            return null;

        QName qName = null;
            
        if (rawName.startsWith("http://")) {
            qName = new QName("", rawName);
        }
        else {
            try {
                // Other values are resolved as prefix:local against the namespaces in scope at
                // elem. Any failure, such as an undeclared prefix, becomes a WSSException with the
                // invalid-security error code.
                qName = NamespaceResolver.createQName(rawName, false, elem);
            }
            catch (Exception e) {
                String msg = Messages.getString("8154",rawName);
                throw new WSSException(constants.ERROR_INVALID_SECURITY,msg);
            }
        }
        
        return qName;
    }

 	
  	/**
  	 * Reads the ValueType attribute as a QName through getQName. If it is missing, indRequired
  	 * decides between throwing WSSException and returning null, and a null element always throws.
  	 */
  	public static QName getValueType(Elem elem, boolean indRequired, WSSConstants constants) throws WSSException {
		if(elem == null){
			String msg = Messages.getString("8504",clsName + ".getValueType()");
			throw new WSSException(constants.ERROR_INVALID_SECURITY,msg);
		}

		Attribute vt = (Attribute)elem.getAttribute(WSSConstants.ATTR_VALUE_TYPE);
		if(vt == null) {
			if (indRequired) {
				String msg = Messages.getString("8000", new Object [] { elem.qName.getLocalPart(),
										 					 WSSConstants.ATTR_VALUE_TYPE,
										 					 clsName + ".getValueType()"
										 					 });
				throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
			}
			else	
				return null;
		}

		return getQName(elem,vt.value,constants);
	}
	
    /**
     * Mirrors getValueType for the EncodingType attribute, with the same null-element and
     * required-attribute rules.
     */
    public static QName getEncodingType(Elem elem, boolean indRequired, WSSConstants constants) throws WSSException {
  		if(elem == null){
  			String msg = Messages.getString("8504",clsName + ".getEncodingType()");
  			throw new WSSException(constants.ERROR_INVALID_SECURITY,msg);
		}

		Attribute et = (Attribute)elem.getAttribute(WSSConstants.ATTR_ENCODING_TYPE);
		if(et == null){
			if (indRequired) {
				String msg = Messages.getString("8000", new Object [] { elem.qName.getLocalPart(),
										 					 WSSConstants.ATTR_ENCODING_TYPE,
										 					 clsName + ".getEncodingType()"
										 					 });
				throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
			}
			else	
				return null;
		}

		return getQName(elem,et.value,constants);
	}
	
    
    /**
     * Parse the date-time string which was written in format for XSD dateTime
     * and return the corresponding Calendar object.
     */
    public static Calendar str2cal(String s) {
        int [] fd;
        Calendar c;
        
        fd = parseDate(s);
        // A UTC calendar, so the parsed fields are read as UTC time. Every field from year to
        // millisecond is then set, which replaces the current time the instance starts with.
        c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        
        c.set(Calendar.YEAR, fd[YEAR]);
        c.set(Calendar.MONTH, fd[MONTH]-1); // WARNING: Calendar.JANUARY = 0
        c.set(Calendar.DAY_OF_MONTH, fd[DAY]);
        c.set(Calendar.HOUR_OF_DAY, fd[HOUR]);
        c.set(Calendar.MINUTE, fd[MINUTE]);
        c.set(Calendar.SECOND, fd[SECOND]);
        c.set(Calendar.MILLISECOND, fd[MILLISECOND]);
        
        return c;
    }
    
	/**
	 * Splits the text at '-', '-', 'T', ':', ':', then '.' or 'Z', and parses each piece with
	 * Integer.parseInt. For "...T08:05:09.5Z" it gives hour 8, minute 5, second 9 and millisecond
	 * 500. Text without a trailing 'Z', such as a "+01:00" offset, throws NumberFormatException.
	 */
	private final static int [] parseDate(String s) throws NumberFormatException {
    
		int[]  fd       = new int[7];
		int    start    = 0;                // Start index substring
		int    end      = -1;               // End   index substring
		
		/*
		 * Get year
		 */
		end = s.indexOf('-');
		if (end == -1) {
			String msg = Messages.getString("8730",s); 
			throw new NumberFormatException(msg);
		}
			
		fd[YEAR] = Integer.parseInt(s.substring(start, end));
		
		/*
		 * Get month
		 */
		start = end + 1;
		end   = s.indexOf('-', start);
		if (end == -1) {
			String msg = Messages.getString("8731",s); 
			throw new NumberFormatException(msg);
		} 
		
		fd[MONTH] = Integer.parseInt( s.substring(start, end) );

		/*
		 * Get day
		 */
		start = end + 1;
		end   = s.indexOf('T', start);
		if (end == -1) {
			String msg = Messages.getString("8732",s); 
			throw new NumberFormatException(msg);
		}		
		
		fd[DAY] = Integer.parseInt( s.substring(start, end) );
	
		/*
		 * Get hour
		 */
		start = end + 1;
		end   = s.indexOf(':', start);
		if (end == -1) {
			String msg = Messages.getString("8733",s); 
			throw new NumberFormatException(msg);
		}		
	
		fd[HOUR] = Integer.parseInt( s.substring(start, end) ); 
		
		/*
		 * Get minute
		 */
		start = end + 1;
		end   = s.indexOf(':', start);
		if (end == -1) {
			String msg = Messages.getString("8734",s); 
			throw new NumberFormatException(msg);
		}		
		
		fd[MINUTE]  =  Integer.parseInt( s.substring(start, end) );
		
		/*
		 * Get second
		 */
	 	start       = end + 1;
	 	// A '.' after the minutes means fractional seconds follow. Without one, the seconds must
	 	// end at 'Z'.
	 	end         = s.indexOf('.', start);
	 	
		if (end == -1) {

			end = s.indexOf('Z', start);
			
			if (end == -1) {
				String msg = Messages.getString("8735",s); 
				throw new NumberFormatException(msg);
			}

	  	fd[SECOND] =  Integer.parseInt( s.substring(start, end) );			  	
	 	
	 	
		} else {

	  	fd[SECOND] =  Integer.parseInt( s.substring(start, end) );
		
			/*
			 * Get milliseconds.
			 */
			start = end + 1;
			end   =	s.indexOf('Z', start);

			if (end == -1) {
				String msg = Messages.getString("8736",s); 
				throw new NumberFormatException(msg);
			}		

			// The digits after '.' are a decimal fraction of a second, so ".5Z" gives 500 ms and
			// digits past the third are dropped.
			String frac = s.substring(start, end);
			fd[MILLISECOND]	= Integer.parseInt( frac.length() == 0 ? frac : (frac + "00").substring(0, 3) );
		}

		return fd;
    }
    
    /**
     * Output calendar into specific string format for XSD dateTime
     */
    public final static String cal2str(Calendar cal) {
        // Writes yyyy-MM-ddTHH:mm:ss.SSSZ and always includes three millisecond digits, so
        // millisecond 5 becomes "005".
        StringBuffer strBuf = new StringBuffer();
        char filler = '0';
        String tmp;
          
        // Fields are read in the calendar's own time zone, and the trailing 'Z' is only correct
        // when that zone is UTC, as in the calendars str2cal returns.
        tmp = String.valueOf(cal.get(Calendar.YEAR)); // YYYY
        for (int j = tmp.length(); j < 4; j++)
            strBuf.append(filler);
        strBuf.append(tmp).append('-');
      
        // Adds one because Calendar months start at 0, which undoes the subtraction in str2cal.
        tmp = String.valueOf(cal.get(Calendar.MONTH) +1); // MM
        for (int j = tmp.length(); j < 2; j++) 
            strBuf.append(filler);
        strBuf.append(tmp).append('-');  
          
        tmp = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));  // DD
        for (int j = tmp.length(); j < 2; j++)
        strBuf.append(filler); 
        strBuf.append(tmp).append('T'); 
          
        tmp = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));  // HH
        for (int j = tmp.length(); j < 2; j++)
            strBuf.append(filler);
        strBuf.append(tmp).append(':');
          
        tmp = String.valueOf(cal.get(Calendar.MINUTE));  // MM
        for (int j = tmp.length(); j < 2; j++)
            strBuf.append(filler);
        strBuf.append(tmp).append(':');
          
        tmp = String.valueOf(cal.get(Calendar.SECOND));  // SS
        for (int j = tmp.length(); j < 2; j++)
            strBuf.append(filler);
        strBuf.append(tmp).append('.'); 
          
        tmp = String.valueOf(cal.get(Calendar.MILLISECOND));  // ms
        for (int j = tmp.length(); j < 3; j++)
            strBuf.append(filler);
        strBuf.append(tmp).append('Z'); 
        
        return strBuf.toString(); 	
    }    

    /** 
     * encode array of binary data into a base64-string.
     */
    public static String encode_base64(byte[] data) throws WSSException {
        // A null input gives null. Otherwise the encoded bytes are turned into text as UTF-8, and
        // an IOException from the encoder becomes a WSSException.
        if(data == null) return null;
        
        try {
            byte[] b = Base64.encode(data);
            return new String(b, "utf-8");
        } catch (IOException ex) {
        	String msg = Messages.getString("8651"); 
			throw new WSSException(msg, ex);
		}
    }

    /**
     * decode base64 encoded string to an array of decoded binary data.
     */
    public static byte[] decode_base64(String data) throws WSSException {
        byte[] b = (byte[])null;
        
        if(data != null) {
            try {
                   // The text is turned into UTF-8 bytes before decoding. A null string gives
                   // null, and an IOException becomes a WSSException that includes the input.
                   b = Base64.decode(data.getBytes("utf-8"));
            } catch (IOException ex) {
                String msg = Messages.getString("8652",data); 
				throw new WSSException(msg, ex);
            }
        }
        
        return b;
    }

    /**
     * Tries mainPrefix, then mainPrefix1, mainPrefix2 and so on until a prefix is not declared in
     * scope at elem. For example, "wsse" already declared gives "wsse1". With a null element,
     * mainPrefix is returned unchecked.
     */
    public static String getNewPrefix(Elem elem, String mainPrefix, String ns) {
        
        if(elem != null) {
            String prefix = mainPrefix; 
            
            int count = 0;
            
            while(NamespaceResolver.isDefinedPrefix(prefix, elem)) {
                prefix = mainPrefix+(++count);
            }
            
            return prefix;
        }   
        
        return mainPrefix;
    }
    
    /**
     * Pads with trailing spaces or cuts to exactly len characters, so ("ab", 4) gives "ab  " and
     * ("abcdef", 3) gives "abc". A null input is treated as empty and becomes len spaces.
     */
    public static String toFixedLength(String s, int len){
        String v = null;
        
        if(s == null || s.length() == 0){
            s = "";
        }
            
        int diff = len - s.length();
        if(diff >= 0){
            StringBuffer sb = new StringBuffer();
            sb.append(s);
            for(int i = 0; i < diff; i++){
                sb.append(" ");
            }
            v = sb.toString();
        }
        else{
            v = s.substring(0, len);
        }

        return v;
    }

  	public static boolean isTrue(String s){
		if(s == null){
			return false;	
		}

		// Surrounding whitespace is ignored, so " Yes " counts as true.
		s = s.trim();
        for(int i = 0; i < TRUE_VALUES.length; i++){
            if(TRUE_VALUES[i].equalsIgnoreCase(s)){
                return true;	
            }
        }
        
        return false;
    }
	
	
    /**
     * Returns the keyword's index or -1. Interning lets the loop compare by reference, so the
     * match is case-sensitive and only finds entries that are the canonical interned string.
     */
    public static int isPredefinedIntegralKeywords(String s){
        int index = -1;
        
        if(s == null){
            return index;	
        }
        
        s = s.trim().intern();
        for(int i = 0, l = IntegralElementSelector.KEYWORDS.length; i < l; i++){
            if(IntegralElementSelector.KEYWORDS[i] == s){
                index = i;
                break;
            }
        }
        
        return index;
    }

	/**
	 * Same interned, case-sensitive, index-or-minus-one lookup against the confidentiality
	 * keywords.
	 */
	public static int isPredefinedConfidentialKeywords(String s){
        int index = -1;
        
        if(s == null){
            return index;	
        }
        
        s = s.trim().intern();
        for(int i = 0, l = ConfidentialElementSelector.KEYWORDS.length; i < l; i++){
            if(ConfidentialElementSelector.KEYWORDS[i] == s){
                index = i;
                break;
            }
        }
        
        return index;
    }

	/**
	 * After trimming, only an exact, case-sensitive match with one of the listed algorithm URIs
	 * gives true.
	 */
	public static boolean isSecretKeyAlgorithm(String s){
        if(s == null){
            return false;	
        }
        
        s = s.trim().intern();
        for(int i = 0, l = SECRETKEY_ALGORITHMS.length; i < l; i++){
            if(SECRETKEY_ALGORITHMS[i] == s){
                return true;
            }
        }
        
        return false;
    }

	/**
	 * Case-insensitive match that returns the position in KEYINFO_TYPES, so " strref " gives 2,
	 * and an unknown value gives -1.
	 */
	public static int isKeyInfoType(String s){
        int index = -1;
        
        if(s == null){
            return index;	
        }
    
        s = s.trim();
        for(int i = 0; i < KEYINFO_TYPES.length; i++){
            if(KEYINFO_TYPES[i].equalsIgnoreCase(s)){
                 index = i;
                 break;
            }
        }
        
        return index;
    }

    /**
     * Same interned, case-sensitive, index-or-minus-one lookup against the timestamp keywords.
     */
    public static int isPredefinedTimestampKeywords(String s){
        int index = -1;
        
        if(s == null){
            return index;	
        }
        
        s = s.trim().intern();
        for(int i = 0, l = TimestampElementSelector.KEYWORDS.length; i < l; i++){
            if(TimestampElementSelector.KEYWORDS[i] == s){
                index = i;
                break;
            }
        }
        
        return index;
    }
    
    /**
     * Case-insensitive, and the returned index equals the matching USAGE_ constant, so "Optional"
     * gives 1, which is USAGE_OPTIONAL. An unknown word gives -1.
     */
    public static int isUsage(String s){
        int index = -1;
        
        if(s == null){
            return index;	
        }
        
        s = s.trim();
        for(int i = 0; i < USAGE_VALUES.length; i++){
            if(USAGE_VALUES[i].equalsIgnoreCase(s)){
                 index = i;
                 break;
            }
        }
        
        return index;
    }
    
    /**
     * Null-safe trim that returns null for null.
     */
    public static String trim(String s){
        String v = null;
        
        if(s != null){
            v = s.trim();
        }
        
        return v;
    }

    /**
     * Puts every source entry into target, replacing values under equal keys and keeping target's
     * other entries. The keys and values are the same object references, not copies.
     */
    public static void copyHashtable(Hashtable source, Hashtable target){
        if(source == null || target == null || source.size() <= 0){
            return;	
        }
        
        for(Enumeration en = source.keys(); en.hasMoreElements();){
            Object key = en.nextElement();
            target.put(key, source.get(key));
        }
    }
    
    /**
     * Appends the source elements after target's existing ones, keeping the same object
     * references.
     */
    public static void copyVector(Vector source, Vector target){
        if(source == null || target == null || source.size() <= 0){
            return;	
        }
        
        for(Enumeration en = source.elements(); en.hasMoreElements();){
            target.addElement(en.nextElement());
        }
    }

    /**
     * Makes a shallow copy of one node: the namespace declarations go into a new Vector, the node
     * becomes a Text or an Elem with the same QName, and the attributes are added as the same
     * Attribute objects. Children are not copied, and a non-null parent gets the copy as its
     * child.
     */
    private static Elem copyElement(Elem source, Elem parent) {
        Elem target = null;
        
        // copy namespace declarations
        Vector targetNS = null;
        Vector sourceNS = source.nsDecls;
        if (sourceNS != null) {
            targetNS = new Vector();
            copyVector(sourceNS, targetNS);
        }
        
        // Text nodes are copied by value so the copy keeps its Text type, which getTextValue
        // relies on.
        if (source instanceof Text) {
            String textValue = ((Text)source).getValue();
            target = new Text(textValue, parent);
        }
        else {
            target = new Elem(source.qName, parent, targetNS);
        }
        
        // add the child elem to the parent if necessary
        if (parent != null) parent.addChild(target);
        
        // copy the attributes
        Enumeration eoa = source.getAttributes();
        
        if (eoa != null) {
            while (eoa.hasMoreElements())
                target.addAttribute(((Attribute)eoa.nextElement()));
        }
        
        return target;
    }
    
    /**
     * Copies each child under parent and then recurses with that child's copy as the new parent,
     * so the whole subtree is duplicated in document order.
     */
    private static void copyChildElements(Elem source, Elem parent) {
        Elem parentCopy;
        
        Enumeration eoe = source.getChildren();
        
        if (eoe != null) {
            while(eoe.hasMoreElements()) {
                Elem child = (Elem) eoe.nextElement();
                parentCopy = copyElement(child, parent);
                copyChildElements(child, parentCopy);
            }
        }    
    }
    
    /**
     * Copies elem's full subtree together with a copy of each ancestor up to, but not including,
     * the first Message. Each ancestor copy gets only the one child on the path to elem, and the
     * returned node is the copy of elem itself.
     */
    public static Elem copyElementTreeWithAncestors(Elem elem) {
        int n = 0;
        // The first pass only counts the chain so the stack array can be sized exactly.
        for (Elem e = elem; e != null && !(e instanceof Message); e = e.parent) {
            n++;
        }
        Elem [] elemStack = new Elem[n];
        
        int i = 0;
        Elem target = null;
        
        Elem current = elem;
        // The walk stops at a Message or a null parent; the stack is sized to the chain counted
        // above.
        for (; current != null && !(current instanceof Message); current = current.parent) {
            elemStack[i++] = current;
        }
        
        // construct the target tree from stack, starting at the outermost ancestor
        int depth = i;
        // Copies from the outermost ancestor inward, because each copy needs its parent's copy to
        // exist. For a chain elem, p, g, g is copied with no parent, then p under g's copy, then
        // elem under p's copy.
        for (i = depth-1; i>= 0; i--) {
            if (i==depth-1)
                elemStack[i] = copyElement(elemStack[i], null);
            else
                elemStack[i] = copyElement(elemStack[i], elemStack[i+1]);
        }                 
        
        target = elemStack[0];
        // The children are copied only after elem's own copy exists, so they hang under it and not
        // under an ancestor.
        copyChildElements(elem, elemStack[0]);
        
        return target;
    }
    
    /**
     * Deep copy whose root has no parent, so the result is detached from the source tree.
     */
    public static Elem copyElementTree(Elem source) {
        Elem target = copyElement(source, null);
        copyChildElements(source, target);
        return target;
    }
}
