package com.ibm.pvcws.internal.jaxp.util;

import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Implements SAX Attributes over a Vector of Attribute objects. _elem provides the namespace scope
 * for qualified-name lookups. _attributes stays null until a source list is given or an attribute
 * is added, and every getter treats null as an empty list.
 */
public class AttributesImpl implements Attributes {
		Vector _attributes = null;
		Elem _elem=null;
	
        /** Create the attribute list from the given SAX attributes. */
        public AttributesImpl(Attributes attributes, Elem elem) {
        	if (attributes != null) {
				if (attributes instanceof AttributesImpl) {
					// This shares the other instance's Vector rather than copying it, so
					// addAttribute on either object changes both.
					_attributes = ((AttributesImpl) attributes)._attributes;
				} else {
					_attributes = new Vector();
					// A failure partway through keeps the attributes already added. The rest are
					// dropped and only the stack trace is printed, so the constructor never
					// throws.
					try {
						for (int i=0; i < attributes.getLength(); ++i) {
							String uri = attributes.getURI(i);
							String localPart = attributes.getLocalName(i);
							if ((localPart == null) || (localPart.length()==0))
								throw new RuntimeException(Messages.getString("AttributesImpl.attribute_name_without_localPart"));
							QName qn = null;
							// A null URI falls back to the local-only QName; an empty URI gives
							// the same namespace-less name.
							if (uri != null) {
								qn = new QName(uri, localPart);
							} else {
								qn = new QName(localPart);
							}
							String value = attributes.getValue(i);
							Attribute attribute = new Attribute(qn, value);
							_attributes.addElement(attribute);
						}
					} catch (RuntimeException e) {
						// debug
						System.err.println(e.getMessage());
						e.printStackTrace();
					}
				}
			}
			_elem=elem;
		}


        /** Add a new attribute. */
        public void addAttribute(Attribute attribute) {
			if (_attributes == null)
				_attributes = new Vector();
			_attributes.addElement(attribute);
        }

        /** Get enumeration */
        public Enumeration getEnumeration() {
			if (_attributes == null)
				return null;
			return _attributes.elements();
        }
		
		public Vector getAttributes() {
			return _attributes;
		}
		
	/**
     * Look up the index of an attribute by XML 1.0 qualified name.
     *
     * @param qName The qualified (prefixed) name.
     * @return The index of the attribute, or -1 if it does not
     *         appear in the list.
     */
    public int getIndex(String qName) {
        if (_attributes == null) return -1;
    	QName name;
		try {
			// Attribute parsing is used (attribute = true), so an unprefixed name never takes the
			// default namespace. A prefix that is not declared in _elem's scope returns -1.
			name = NamespaceResolver.createQName(qName, true, _elem);
		} catch (SAXException saxe) {
			return -1;
		}
		int count = 0;
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			if (name.equals(attr.name)) {
				return count;
			}
			++count;
		}
		return -1;
    }


    /**
     * Look up the index of an attribute by Namespace name.
     *
     * @param uri The Namespace URI, or the empty string if
     *        the name has no Namespace URI.
     * @param localPart The attribute's local name.
     * @return The index of the attribute, or -1 if it does not
     *         appear in the list.
     */
    public int getIndex(String uri, String localPart) {
        if (_attributes == null) return -1;
        QName name = new QName(uri, localPart);
		int count = 0;
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			if (name.equals(attr.name)) {
				return count;
			}
			++count;
		}
		return -1;
    }


    /**
     * Return the number of attributes in the list.
     *
     * @return The number of attributes in the list.
     */
    public int getLength() {
        if (_attributes == null)
        	return 0;
        return _attributes.size();
    }


    /**
     * Look up an attribute's local name by index.
     *
     * @param index The attribute index (zero-based).
     * @return The local name, or null
     *         if the index is out of range.
     */
    public String getLocalName(int index) {
        if (_attributes == null)
        	return null;
        try {
       		// Vector.elementAt throws ArrayIndexOutOfBoundsException for a negative index or one
       		// past the end, and that exception becomes the null return.
       		Attribute a = (Attribute) _attributes.elementAt(index);
       		return a.name.getLocalPart();
        } catch (ArrayIndexOutOfBoundsException ae) {
        	return null;
        }
    }


    /**
     * Look up an attribute's XML 1.0 qualified name by index.
     *
     * @param index The attribute index (zero-based).
     * @return The XML 1.0 qualified name, or null if the index
     *         is out of range or the namespace is not defined.
     */
    public String getQName(int index) {
        if (_attributes == null)
        	return null;
        try {
       		Attribute a = (Attribute) _attributes.elementAt(index);
       		// toXMLString gives null when the attribute's URI has no declared prefix in scope.
       		return NamespaceResolver.toXMLString(a.name, _elem);
        } catch (ArrayIndexOutOfBoundsException ae) {
        	return null;
        }
    }


    /**
     * Look up an attribute's type by index.
     *
     * @param index The attribute index (zero-based).
     * @return Always "CDATA".
     */
    public String getType(int index) {
    	return "CDATA";
    }


    /**
     * Look up an attribute's type by XML 1.0 qualified name.
     *
     * @param qName The XML 1.0 qualified name.
     * @return Always "CDATA".
     */
    public String getType(String qName) {
    	// we assume that all data is of type CDATA
        return "CDATA";
    }


    /**
     * Look up an attribute's type by Namespace name.
     *
     * @param uri The Namespace URI, or the empty String if the
     *            name has no Namespace URI.
     * @param localName The local name of the attribute.
     * @return Always "CDATA".
     */
    public String getType(String uri, String localName) {
		// we assume that all data is of type CDATA
        return "CDATA";
    }
	
    /**
     * Look up an attribute's Namespace URI by index.
     *
     * @param index The attribute index (zero-based).
     * @return The Namespace URI, or the empty string if none
     *         is available, or null if the index is out of
     *         range.
     */
    public String getURI(int index) {
        if (_attributes == null)
        	return null;
        try {
       		Attribute a = (Attribute) _attributes.elementAt(index);
       		return a.name.getNamespaceURI();
        } catch (ArrayIndexOutOfBoundsException ae) {
        	return null;
        }
    }


    /**
     * Look up an attribute's value by index.
     *
     * @param index The attribute index (zero-based).
     * @return The attribute's value as a string, or null if the
     *         index is out of range.
     */
    public String getValue(int index) {
        if (_attributes == null)
        	return null;
        try {
       		Attribute a = (Attribute) _attributes.elementAt(index);
       		return a.value;
        } catch (ArrayIndexOutOfBoundsException ae) {
        	return null;
        }
    }


    /**
     * Look up an attribute's value by XML 1.0 qualified name.
     *
     * @param qName The XML 1.0 qualified name.
     * @return The attribute's value as a string, or null if
     *         the attribute is not in the list.
     */
    public String getValue(String qName) {
        if (_attributes == null)
        	return null;
    	QName name;
		try {
			name = NamespaceResolver.createQName(qName, true, _elem);
		} catch (SAXException saxe) {
			return null;
		}
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			if (name.equals(attr.name)) {
				return attr.value;
			}
		}
		return null;
    }


    /**
     * Look up an attribute's value by Namespace name.
     *
     * @param uri The Namespace URI, or the empty String if the
     *            name has no Namespace URI.
     * @param localPart The local name of the attribute.
     * @return The attribute's value as a string, or null if
     *         the attribute is not in the list.
     */
    public String getValue(String uri, String localPart) {
        if (_attributes == null)
        	return null;
        QName name = new QName(uri, localPart);
		for (Enumeration e = _attributes.elements(); e.hasMoreElements();)
		{
			Attribute attr = (Attribute)e.nextElement();
			if (name.equals(attr.name)) {
				return attr.value;
			}
		}
		return null;
    }


}
