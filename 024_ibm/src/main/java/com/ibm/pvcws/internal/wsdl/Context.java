package com.ibm.pvcws.internal.wsdl;

import com.ibm.pvcws.internal.trace.Messages;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;

/**
 * Encapsulates an attribute context within an XML
 * document. This object is used to track and propagate
 * attributes of the parent contexts from the parent
 * to child contexts.
 * 
 * If attributes are not found in the current contex they
 * will be recursively hunted in their parent contextes.
 */
public class Context {

	//The parent context
	public Context parent;

	//The Tag associated with this context
	public QName   tag;

	//The attributes for this context
	private Hashtable attribs;

	/**
	 * Constructor.
	 * 
	 * @param tag The tag of the current context
	 * @param atts The attributes of the current context
	 * @param parent The parent context or null if there is no parent.
	 */
	Context(QName tag, Attributes atts,Context parent){
		this.parent = parent;

		//There are usually few attributes so we don't need many buckets.
		attribs = new Hashtable(6);
		
		 // Attributes with a namespace are keyed by URI plus local name; those without one are
		 // keyed by local name only, so lookups must build the QName the same way.
		 for (int i = 0; i < atts.getLength(); i++) {
		 	String uri = atts.getURI(i);
		 	QName qname = null;
		 	
		 	if( uri != null && uri.length() != 0 ){
		 		qname = new QName(uri,atts.getLocalName(i));
		 	} else {
		 		qname = new QName(atts.getLocalName(i));
		 	}
		 	
			// A repeated QName overwrites the earlier value, so the last value wins.
			attribs.put(qname,atts.getValue(i));
        }
	 	
		this.tag = tag;
	}
	
	
	/**
	 * A helper method to find the value of a "key=value" entry
	 * in a vector of strings, skipping the first element.
	 * @param tag the vector of strings to search
	 * @param key the key to look for
	 * @return the attribute value or null
	 */
	String findValue(Vector tag,String key) {
		int i;

		// For key "id" the search prefix is "id=", so an element "id=7" yields "7"; "idx=7" does
		// not match.
		key = key + "=";
		// Index 0 is skipped, so the first element is never matched.
		for (i=1; i < tag.size(); ++i) {
			String att = (String)tag.elementAt(i);
			if (att.startsWith(key))
				return att.substring(key.length());
		}
		return null;
	}

	/**
	 * Get a named attribute from the context. The search will
	 * find any attribute in the current context or any of its
	 * parents (recursing up until the root is reached).
	 * 
	 * @param name the name of the attribute
	 * @return the value of the attribute, null if not found.
	 */
	public String getAttribute(QName name){
		String res = (String) attribs.get(name);
		// A local value hides any value from a parent; the lookup walks up the chain only when the
		// local lookup returns null.
		if( parent!=null && res==null){
			res = parent.getAttribute(name);
		}
		return res;
	}
	
	/**
	 * Get a named attribute from the local context. The search will
	 * only find attributes in the current context. It will not search
	 * any of this contexts parents.
	 * 
	 * @param name the name of the attribute
	 * @return the value of the attribute, null if not found.
	 */
	public String getLocalAttribute(QName name){
		String res = (String) attribs.get(name);
		return res;
	}

	/**
	 * Dump the attributes in the context. This is used for
	 * debugging only.
	 * 
	 * @param recurse whether the parent contexts are dumped first.
	 * 
	 */
	public void dumpAttributes(boolean recurse){
		// With recurse set, output runs from the root down to this context.
		if( recurse && parent !=null){
			parent.dumpAttributes(true);
		}
		System.out.println(Messages.getString("4025",new Object[] {tag}));
		
		// Hashtable enumeration order is unspecified, so attribute lines may appear in any order.
		Enumeration keys = attribs.keys();
		
		while( keys.hasMoreElements()){
			Object key = keys.nextElement();
			System.out.println(key.toString() + '=' + attribs.get(key));
		}
		System.out.println("--------");
	}
}
