/*
 * Converts between SOAP message elements and Java values for one operation, picking a path by the
 * part's declared type. DOM Element or Object parts and xsd:any parts are moved as W3C DOM nodes;
 * QName parts are parsed from and written as prefixed text. SpecialElement groups map to Object
 * arrays whose slots are decoded or encoded part by part. Content types below 8 go to the
 * superclass, and other parts are built or taken apart through a Marshal looked up in the shared
 * factory, recursing back into decodeElement or encodeElement for each member. Repeated parts
 * become arrays by matching child names.
 */
package com.ibm.pvcws.internal.marshal;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.jaxrpc.exception.InvalidQNameException;
import com.ibm.pvcws.internal.jaxrpc.rpc.WSRFOperationImpl;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Message;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.jaxrpc.soap.sax.MessageContentHandler;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.util.DOMElementUtils;
import com.ibm.pvcws.internal.util.NodeProcessor;
import com.ibm.pvcws.internal.util.QNameValidator;
import com.ibm.pvcws.proxy.wsj2me.ComplexMarshal;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.Marshal;
import com.ibm.pvcws.proxy.wsj2me.SimpleMarshal;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.microedition.xml.rpc.Element;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.JAXRPCException;

import org.w3c.dom.Node;

/**
 * Overrides the superclass's element-level decode and encode hooks and keeps the superclass's
 * behaviour for simple content, attributes and nil handling.
 */
public class NWrapMarshalOperation extends WSRFOperationImpl implements MarshalOperationIfc {

	/**
	 * Supplies a Marshal per complex type QName for both decoding and encoding, and its typeMap
	 * also feeds the fault handler given to the superclass.
	 */
	private DefaultMarshalFactory factory;

	public NWrapMarshalOperation(QName name, Element encodeElem, Element respElem, DefaultMarshalFactory factory) {
		super(name, encodeElem, respElem, new MarshalOperation.FaultHandler(factory.typeMap));
		this.factory = factory;
	}

	/**
	 * A part typed as either ELEMENT or OBJECT is carried as a raw DOM node rather than through a
	 * marshaller.
	 */
	public final static QName ELEMENT = new QName("http://xml.apache.org/xml-soap", "Element");
	public final static QName OBJECT = new QName("http://lang.java", "Object");
	public final static QName QNAME = new QName("http://www.w3.org/2001/XMLSchema", "QName");
	public final static QName ANY = new QName("http://www.w3.org/2001/XMLSchema", "any");
	/**
	 * Class objects used by encodeQNameArrayType to check the runtime type of single QNames and of
	 * QName arrays.
	 */
	private static Class qnameArray = null;
	private static Class qnameClass = null;

	static
	{
		try
		{
			// If this lookup fails, the stack trace is printed and qnameClass stays null.
			qnameClass = Class.forName("javax.xml.namespace.QName");
			qnameArray = new QName[0].getClass();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Returns null for a nillable QPart with no message element; a SpecialElement yields an Object
	 * array with one slot per part; a complex array yields an array made by the marshaller.
	 */
	public Object decodeElement(Element elem, Elem msgElem) throws IOException, JAXRPCException {


		if ((msgElem == null) && ((QPart) elem).isNillable)
			return null;

		Object value = null;

		if (elem instanceof QPart) {
			QName qname = ((QPart) elem).qType;
			// For a single Element or Object part, msgElem is the parent, and the child with the
			// part's local name is what gets converted.
			if (qname.equals(ELEMENT) || qname.equals(OBJECT)) {
				try {
					if (elem.isArray) {
						return decodeElementArrayType(elem,msgElem);
					} else {
						return (org.w3c.dom.Element)decodeElementType(elem,msgElem.getChild(elem.name.getLocalPart()));
					}
				} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);
			}

		}
			if (qname.equals(QNAME)) {
				try {
					// An attribute QName is read from msgElem's own attributes, not from a child
					// element.
					if (elem instanceof QPart && ((QPart) elem).isAttribute) {
						return decodeQNameAttribute(elem,msgElem);
					}
					if (msgElem != null) {
						if (elem.isArray) {
							return decodeQNameArrayType(elem, msgElem);
						} else {
							return (QName)decodeQNameType(elem,msgElem.getChild(elem.name.getLocalPart()));
						}
					}
				} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);
			}

		}
			// Unlike the Element or Object case, a single xsd:any part is converted from msgElem
			// itself and not from a named child.
			if (qname.equals(ANY)) {
				if (msgElem != null) {
					try {
						if (elem.isArray) {
							return decodeElementArrayType(elem,msgElem);
						} else {
							return (org.w3c.dom.Element)decodeElementType(elem,msgElem);
						}
					} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);
			}


		}
		}
		}
		else if (elem instanceof SpecialElement){
			Elem localElement = msgElem;

			// Every part is read against the same parent element, so the parts are expected as
			// siblings inside msgElem.
			QPart parts[] = ((SpecialElement) elem).parts;
			Object objects[] = new Object[parts.length];
			for (int i=0;i<parts.length;i++)  {
				// Element and Object parts are decoded here directly, and any other part goes back
				// through decodeElement with the same parent.
				if (parts[i].qType.equals(ELEMENT) || parts[i].qType.equals(OBJECT)) {
					QPart part = parts[i];
					if (part.isArray) {
						objects[i] = decodeElementArrayType(part,localElement);
					} else {
						QName qName = part.name;
						Elem childElement = localElement.getChild(qName.getLocalPart());
						try {
							objects[i] = decodeElementType(part,childElement);
						} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);}

					}

				}
				else
					objects[i] = decodeElement(parts[i],localElement);
			}
			return objects;

		}

		// Content types below 8 are left to the superclass, which reads an attribute when the
		// QPart says so and an element otherwise.
		if (elem.contentType.value < 8) {
			boolean isAttr = false;
			if (elem instanceof QPart)
				isAttr = ((QPart) elem).isAttribute;

				Object sval = null;

				sval = (isAttr? super.decodeAttributeElement(elem,msgElem): super.decodeElement(elem,msgElem));

				return sval;
		}

		//Complex types

		Elem child = msgElem.getChild(elem.name.getLocalPart());

		// From here elem must be a QPart, and its qType selects the marshaller used for the
		// element or for each array entry.
		QPart part = (QPart)elem;
		Marshal marshaller = factory.getMarshaller(part.qType);

		if (!elem.isArray) {
			return decodeComplexType(elem,child,marshaller);
		}
		else {

			// A single matching child carrying xsi:nil makes the whole array null rather than a
			// one-slot array holding null.
			if (getLocalPartArraySize(msgElem, elem.name) == 1 &&
					firstArrayChild(msgElem, elem.name, true).getAttribute(XSI_NIL) != null) {
				value = null;
			}
			else {
				// The array is sized by the number of children whose local name matches, and the
				// loop below fills slots only for those same children, so the index stays within
				// bounds; with three matching children where the second is nil, the result is
				// [value, null, value].
				Object values[] = (Object[])marshaller.newArray(getLocalPartArraySize(msgElem,
						elem.name));

				int index = 0;
				Enumeration ec = msgElem.getChildren();
				while (ec.hasMoreElements()) {
					Elem child1 = (Elem)ec.nextElement();
					if (isLocalPartArrayElement(child1, elem.name)) {
						// Before a null is stored, the superclass's nillable check runs on the
						// part.
						if (child1.getAttribute(XSI_NIL) != null) {
							super.checkNillable(elem);
							values[index++] = null;
						}
						else {
							values[index++] = decodeComplexType(elem, child1, marshaller);
						}
					}
				}

				value = (Object)values;
			}

			return value;
		}


	}

	public Object decodeOperation(Message msg) throws IOException, JAXRPCException {
		return super.decodeOperation(msg);
	}

	public void encodeElement(Element elem, Object o, Elem msgElem) throws IOException, JAXRPCException {

		// The cast to QPart here runs before the SpecialElement check below.
		if ((msgElem == null) && ((QPart) elem).isNillable)
			return;

		// A null value is handed to the superclass, which decides how it is written.
		if (o == null) {
			super.encodeElement(elem,o,msgElem);
			return;
		}

		// The value must be an Object array with at least as many slots as the group has parts, in
		// the same order.
		if (elem instanceof SpecialElement){
			SpecialElement parentElement = (SpecialElement)elem;

			Object objects[] = (Object[])o;

			Elem localElement = null;

			// With no parts, an empty child named after the group is added; otherwise the parts
			// are written straight into msgElem.
			if (parentElement.parts.length == 0) {
				localElement = new Elem(elem.name,msgElem);
				msgElem.addChild(localElement);
			}
			else
				localElement = msgElem;

			for (int i=0;i<parentElement.parts.length;i++)  {

				this.encodeElement(parentElement.parts[i],objects[i],localElement);
			}
			return;

		}


		QPart qElement = (QPart)elem;

		// Any exception from the DOM path is wrapped in a JAXRPCException keeping the original as
		// its cause.
		if (qElement.qType.equals(ELEMENT) || qElement.qType.equals(OBJECT)) {
			try {
				if (elem.isArray) {
					encodeElementArrayType(elem,o,msgElem);
				} else {
					encodeElementType(elem,o,msgElem);
				}
			} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);
		}

		return;
		}
		// QName values are written as prefixed text together with a namespace declaration, one
		// element per value.
		if (qElement.qType.equals(QNAME)) {
			if (elem.isArray) {
				encodeQNameArrayType(elem,o,msgElem);
			} else {
				encodeQNameType(elem,o,msgElem);
			}
			return;
		}
		else if (qElement.qType.equals(ANY)) {
			try {
				if (elem.isArray) {
					encodeElementArrayType(elem,o,msgElem);
				} else {
					encodeElementType(elem,o,msgElem);
				}
			} catch (Exception e) {throw new JAXRPCException(e.getMessage(), e);
		}

		return;
		}

		// Simple content types go to the superclass as an attribute or as an element, matching the
		// decode side.
		if (elem.contentType.value < 8) {
			boolean isAttr = false;
			if (elem instanceof QPart)
				isAttr = ((QPart) elem).isAttribute;

			if (isAttr)
				super.encodeAttributeElement(elem,o,msgElem);
			else
				super.encodeElement(elem,o,msgElem);
			return;
		}


		// A complex array is written as repeated sibling elements named after the part, one per
		// entry, with no wrapper element.
		if (elem.isArray) {
			Object values[] = (Object[])o;
			Object rc[];
			if (values.length == 0) {
				Logger.log(2, Messages.getString(Messages.getString("9381",
						elem.name)));
			} else if (values.length == 1 && values[0] == null) {
				Logger.log(2, Messages.getString(Messages.getString("9382",
						elem.name)));
			}
			// An empty array is written as a single nil element; for example new Object[0]
			// produces one nil child and nothing else.
			if ((rc = (Object[])o).length == 0) {
				encodeNil(elem.name, msgElem);
				return;
			}

			// A null entry passes the superclass's nillable check and becomes a nil element, so
			// positions inside the array are kept.
			for (int i=0;i < rc.length;i++) {
				if (rc[i] == null) {
					super.checkNillable(elem);
					encodeNil(elem.name, msgElem);
				}
				else {
					encodeComplexType(elem.name, elem, rc[i], msgElem);
				}
			}
		}
		else {
			encodeComplexType(elem.name, elem, o, msgElem);
		}

	}

	public Message encodeOperation(Object obj) throws IOException, JAXRPCException {

		return super.encodeOperation(obj);

	}
	/**
	 * This method decodes the array of Elements.
	 * @param elem
	 * @param msgElem
	 * @return
	 */

	private Object decodeElementArrayType(Element elem, Elem msgElem) {
		try {
			// Every non-text child of msgElem is converted, whatever its name, and the result is
			// always an org.w3c.dom.Element array.
			int arraysize = msgElem.getNbrChildren();
			Enumeration elems = msgElem.getChildren();
			ArrayList values = new ArrayList();

			for (int j=0; j<arraysize;j++) {
				Elem localElem = (Elem)elems.nextElement();
				if(!(localElem instanceof Text))
					values.add((org.w3c.dom.Element) decodeElementTypeForArray(elem, localElem));
			}
			return (org.w3c.dom.Element[])values.toArray(new org.w3c.dom.Element[values.size()]);
		} catch (Exception e) {
			throw new JAXRPCException(Messages.getString("2031"));
		}
	}
	/**
	 * This method decodes the Element.
	 * @param qName
	 * @param msgElem
	 * @return
	 * @throws Exception
	 */
	private Object decodeElementType(Element qName, Elem msgElem) throws Exception {
		// When msgElem exists, the result is its first non-text child, parsed into a new DOM
		// document, and the surrounding wrapper element is dropped.
		if (msgElem != null) {
			int i = 1;
			Elem elem = msgElem.getChild(0);
			if (msgElem.getChild(0) == null) {
				return null;
			}
			// Leading Text children such as whitespace are skipped; if the scan ends on null,
			// msgElem itself is serialized instead.
			while (elem instanceof Text) {
				elem = msgElem.getChild(i++);
			}
			if (elem == null) {
				elem = msgElem;
			}
			// The child is serialized, trimmed, encoded as UTF-8 bytes and parsed with a new JAXP
			// DocumentBuilder, and the root of the new document is returned.
			String xml = elem.toXMLString(false);
			ByteArrayInputStream is = new ByteArrayInputStream(xml.trim().getBytes("UTF8"));
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			org.w3c.dom.Element node = docBuilder.parse (is).getDocumentElement();
			return node;
		} else {
			return null;
		}
	}
	/**
	 * This method is called by decodeElementArrayType for each child in array.
	 * @param qName
	 * @param msgElem
	 * @return
	 * @throws Exception
	 */

	private Object decodeElementTypeForArray(Element qName, Elem msgElem) throws Exception {
		// Array entries are converted by DOMElementUtils directly, with no round trip through an
		// XML string.
		if (msgElem == null) {
			return null;
		}
		return DOMElementUtils.getElementFromElem(msgElem);
	}
	/**
	 * Decode array of QName elements.
	 * @param elem
	 * @param msgElem
	 * @return
	 */
	private Object decodeQNameArrayType(Element elem, Elem msgElem) {
		try{
			Object value = null;
			// The count comes from the superclass's getArraySize and must fit minOccurs and
			// maxOccurs before anything is decoded.
			int size = getArraySize(msgElem, elem.name);
			checkMinMax(size, elem);
			Enumeration ec = msgElem.getChildren();

			// As on the complex path, a single nil child makes the whole array null.
			if (size == 1 && firstArrayChild(msgElem, elem.name, false).getAttribute(XSI_NIL) != null) {
				value = null;
			}
			else {
				QName[] values = new QName[size];
				int i = 0;
				// Children whose names do not match are skipped without using a slot, so the loop
				// ends once size matching children have been read.
				while (i < size) {
					Elem child = (Elem)ec.nextElement();
					if (isArrayElement(child, elem.name)) {
						if (child.getAttribute(XSI_NIL) != null) {
							values[i++] = null;
						}
						else {
							values[i++] = (QName)decodeQNameType(elem, child);
						}
					}
				}
				value = (Object)values;
			}


			return value;
		}catch(Exception e) {
			throw new JAXRPCException(e.getMessage(), e);
		}
	}
	/**
	 * Decodes QName
	 * @param qName
	 * @param msgElem
	 * @return
	 */
	private Object decodeQNameType(Element qName, Elem msgElem) throws Exception {
		// A missing element or an element with no children decodes to null.
		if (msgElem == null) {
			return null;
		}
		if (msgElem.getChild(0) == null) {
			return null;
		}

		// The first child is taken as Text and its value, with msgElem's namespace declarations,
		// is passed to buildQName.
		return buildQName((Text)msgElem.getChild(0), msgElem);

	}
	/**
	 * Decodes QName Attribute Type Elements.
	 * @param elem
	 * @param msgElem
	 * @return
	 */

	private Object decodeQNameAttribute(Element elem, Elem msgElem) throws  Exception {
		QName qname;
		if (msgElem == null) {
			return null;
		}
		// The attribute is looked up by the part's full name, and an absent attribute gives null.
		Attribute attribute = msgElem.getAttribute(elem.name);

		if(attribute != null) {
			String attrValue= attribute.value;

			String localPart = null;
			String namespace = null;
			String prefix = null;
			// indexOf > 0 means a leading colon leaves localPart null, so the QName is built with
			// a null local part; a value with no colon is taken as an unprefixed local part; the
			// prefix is matched without regard to case.
			if(attrValue.indexOf(":") > 0) {
				prefix = attrValue.substring(0, attrValue.indexOf(":"));
				localPart = attrValue.substring(attrValue.indexOf(":")+1);
				// Only declarations on msgElem itself are searched, so a prefix declared on an
				// ancestor leaves the namespace null.
				Enumeration enu = msgElem.getNSDecls();
				NSDecl ns = null;
				while(enu.hasMoreElements()) {
					ns =(NSDecl)enu.nextElement();
					if(ns.getPrefix().equalsIgnoreCase(prefix)) {
						namespace = ns.getURL();
						break;
					}
				}
			} else if(attrValue.indexOf(":") < 0) {
				localPart = attrValue;
				prefix = "";
			}
			qname = new QName(namespace, localPart, prefix);
			return  qname;
		} else {
			return null;
		}
	}
	/**
	 * This method encodes the array of Elements.
	 * @param elem
	 * @param o
	 * @param msgElem
	 * @throws Exception
	 */
	private void encodeElementArrayType(Element elem, Object o, Elem msgElem) throws Exception {
		// An empty array is logged and written as one nil element; a one-slot array holding only
		// null is logged and then handled by the branches below.
		Object values[] = (Object[])o;
		Object rc[];
		if (values.length == 0) {
			Logger.log(2, Messages.getString(Messages.getString("9381", elem.name)));
			encodeNil(elem.name, msgElem);
		} else if (values.length == 1 && values[0] == null) {
			Logger.log(2, Messages.getString(Messages.getString("9382", elem.name)));
		}
		// Both branches require a Node array, but only the nillable branch checks minOccurs and
		// maxOccurs and writes nil elements for null entries.
		if (elem.isNillable) {
			checkType(o, new Node[0].getClass());
			rc = (Object[])o;
			checkMinMax(rc.length, elem);
			for (int i=0;i < rc.length;i++) {
				if (rc[i] == null) {
					encodeNil(elem.name, msgElem);
				}
				else {
					encodeElementTypeForArray(elem, rc[i], msgElem);
				}
			}
			return;
		} else {
			checkType(o, new Node[0].getClass());
			Node nodes[] = (Node[])o;
			// Entries are appended straight into msgElem, each as its own child with no element
			// named after the part around it.
			for (int i=0;i<nodes.length;i++) {
				encodeElementTypeForArray(elem, nodes[i], msgElem);
			}
		}
	}
	/**
	 * This method encodes the Element as a new child of msgElem.
	 * @param elem
	 * @param o
	 * @param msgElem
	 * @throws Exception
	 */
	private void encodeElementType(Element elem, Object o, Elem msgElem) throws Exception {
		// For a single value, a wrapper child named after the part is created first, and the node
		// goes inside it.
		Elem localElement = new Elem(elem.name,msgElem);
		msgElem.addChild(localElement);
		// A DOM Text becomes a Text child; any other node is serialized to XML and parsed back
		// into an Elem by MessageContentHandler.
		if (o instanceof org.w3c.dom.Text) {
			String nodeValue = ((org.w3c.dom.Text)o).getNodeValue();
			localElement.addChild(new Text(nodeValue, localElement));
		} else {
			String xml = NodeProcessor.nodeToString((Node)o, false);
			localElement.addChild(MessageContentHandler.parseElem(xml.trim().getBytes("UTF8"), "UTF-8"));
		}
	}
	/**
	 * This method is called by encodeElementArrayType for each item in array.
	 * @param elem
	 * @param o
	 * @param msgElem
	 * @throws Exception
	 */
	private void encodeElementTypeForArray(Element elem, Object o, Elem msgElem) throws Exception {
		// Same conversion as encodeElementType, but the result is added to msgElem directly.
		if (o instanceof org.w3c.dom.Text) {
			String nodeValue = ((org.w3c.dom.Text)o).getNodeValue();
			msgElem.addChild(new Text(nodeValue, msgElem));
		} else {
			String xml = NodeProcessor.nodeToString((Node)o, false);
			msgElem.addChild(MessageContentHandler.parseElem(xml.trim().getBytes("UTF8"), "UTF-8"));
		}
	}
	/**
	 * This method encodes an array of QNames.
	 * @param eElement
	 * @param oValue
	 * @param elem
	 * @throws JAXRPCException
	 */
	private void encodeQNameArrayType(Element eElement, Object oValue, Elem elem) throws JAXRPCException  {
		// As for Element arrays, an empty array is logged and written as one nil element before
		// the branches below.
		Object values[] = (Object[])oValue;
		Object rc[];
		if (values.length == 0) {
			Logger.log(2, Messages.getString(Messages.getString("9381", eElement.name)));
			encodeNil(eElement.name, elem);
		} else if (values.length == 1 && values[0] == null) {
			Logger.log(2, Messages.getString(Messages.getString("9382", eElement.name)));
		}
		// The nillable branch accepts any Object array and checks each non-null entry against
		// QName, writing null entries as nil elements.
		if (eElement.isNillable) {
			checkType(oValue, new Object[0].getClass());
			rc = (Object[])oValue;
			checkMinMax(rc.length, eElement);
			for (int i=0;i < rc.length;i++) {
				if (rc[i] == null) {
					encodeNil(eElement.name, elem);
				}
				else {
					checkType(rc[i], qnameClass);
					encodeQNameType(eElement,rc[i], elem);
				}
			}
			return;
		} else {
			// The non-nillable branch needs a QName array itself, so an Object array holding only
			// QNames passes the nillable branch but fails this check with message 2030.
			checkType(oValue, qnameArray);
			QName qnameRc[] = (QName[])oValue;
			for (int i=0;i<qnameRc.length;i++) {
				encodeQNameType(eElement,qnameRc[i], elem);
			}
		}
	}

	/**
	 * Encodes elements of QName type.
	 * @param element
	 * @param obj
	 * @param parentElement
	 * @throws JAXRPCException
	 */
	private void encodeQNameType(Element element, Object obj, Elem parentElement) throws JAXRPCException {
		QName qname = (QName)obj;
		Elem eElement = new Elem(element.name,parentElement);
		String localName = qname.getLocalPart();
		String namespace = qname.getNamespaceURI();
		String prefix = qname.getPrefix();
		// A QName with no prefix gets "p1" and its own namespace declaration on the new element;
		// for example {urn:a}x is written as p1:x with xmlns:p1="urn:a". A QName with no namespace
		// is written as its local part alone, as no prefix may be bound to no namespace.
		boolean noNamespace = namespace == null || namespace.length() == 0;
		if (prefix == null || prefix.length() == 0) {
			prefix = "p1";
		}
		// The local part and the prefix, possibly the default p1, are validated, and an invalid
		// name becomes a JAXRPCException.
		try {
			QNameValidator.validateQName(localName,prefix);
		} catch (InvalidQNameException e) {
			throw new JAXRPCException(e.getMessage(), e);
		}

		StringBuffer sb = new StringBuffer(prefix);
		sb.append(":");
		sb.append(localName);
		eElement.addChild(new Text(noNamespace ? localName : sb.toString(), eElement));
		if (!noNamespace)
			eElement.addNSDecl(new NSDecl(prefix, namespace));
		// The element is attached to the parent only after its text and namespace declaration are
		// in place.
		parentElement.addChild(eElement);
	}
	/**
	 * Get Local Name of String.
	 * @param qNameVal
	 * @return
	 */
	private String getLocalName(String qNameVal) {
		String localName = qNameVal;
		// Splits at the last colon, so "a:b:c" yields "c" and a value with no colon is returned
		// unchanged.
		int idx = qNameVal.lastIndexOf(":");
		if(idx != -1) {
			localName = qNameVal.substring(idx+1);
		}
		return localName;
	}
	/**
	 * Get Namespace Name of String.
	 * @param qNameVal
	 * @param msgElem
	 * @return
	 */
	private String getNamespace(String qNameVal, Elem msgElem) {
		String namespace = null;
		// The prefix is everything before the last colon; for "tns:Foo" with xmlns:tns declared on
		// msgElem, the result is that declaration's URL.
		int idx = qNameVal.lastIndexOf(":");
		if(idx != -1) {
			String prefix = qNameVal.substring(0, idx);
			Enumeration enu = msgElem.getNSDecls();
			NSDecl ns = null;
			// Prefixes match without regard to case, and the loop has no break, so the last
			// matching declaration wins.
			while(enu.hasMoreElements()) {
				ns =(NSDecl)enu.nextElement();
				if(ns.getPrefix().equalsIgnoreCase(prefix)) {
					namespace = ns.getURL();
				}
			}
		}
		return namespace;

	}
	/**
	 * This method gets the prefix.
	 * @param qNameVal
	 * @return
	 */
	private String getPrefix(String qNameVal) {
		// A value with no colon is returned whole as the prefix; buildQName then finds no
		// namespace for it and builds a local-only QName.
		String prefix = qNameVal; ;
		int idx = qNameVal.lastIndexOf(":");
		if(idx != -1) {
			prefix = qNameVal.substring(0,idx);
		}
		return prefix;
	}
	/**
	 * An element marked xsi:nil, or a missing element, gives null only when the part is nillable;
	 * a non-nillable part goes on to be decoded.
	 */
	private Object decodeComplexType(Element elem, Elem msgElem, Marshal marshaller) throws  JAXRPCException, IOException {



		if ((msgElem != null) && msgElem.getAttribute(XSI_NIL) != null && ((QPart) elem).isNillable)
			return null;

		if ((msgElem == null) && ((QPart) elem).isNillable)
			return null;

		if (elem instanceof SpecialElement){


			// Each part of a group is decoded against the same element, as in decodeElement.
			QPart parts[] = ((SpecialElement) elem).parts;
			Object objects[] = new Object[parts.length];
			for (int i=0;i<parts.length;i++)  {

				objects[i] = decodeElement(parts[i],msgElem);


			}
			return objects;

		}



		// The marshaller gives a mutable handle, each member is decoded from msgElem's children
		// through decodeElement, and newInstance turns the filled handle into the result.
		if (marshaller instanceof ComplexMarshal) {
			ComplexMarshal compMarshaller = (ComplexMarshal)marshaller;
			Object value = compMarshaller.newHandle();
			int memberCount = compMarshaller.getMemberCount();
			for (int i=0;i<memberCount;i++)
				compMarshaller.setMember(value, i, decodeElement(compMarshaller.getPart(i),msgElem));
			 return compMarshaller.newInstance(value);
		}
		else {
			// Any marshaller that is not a ComplexMarshal is used as a SimpleMarshal and reads the
			// element's text through PrimitiveSerializer.
			SimpleMarshal simpleMarshaller = (SimpleMarshal)marshaller;
			String sval = PrimitiveSerializer.deserializeString(msgElem);
			return  simpleMarshaller.deserialize(sval);
		}
	}
	/**
	 * This method check if minimum and maximum occurences are met.
	 * A maxOccurs of -1 means unbounded.
	 * @param nbrChildren
	 * @param eElement
	 * @throws JAXRPCException
	 */
	private void checkMinMax(int nbrChildren, Element eElement) {
		// With minOccurs 1 and maxOccurs 3, a count of 4 throws message 2032; with maxOccurs -1, a
		// count of 10 passes.
		if (nbrChildren < eElement.minOccurs || (eElement.maxOccurs != -1 &&
				nbrChildren > eElement.maxOccurs)) {
			throw new JAXRPCException(Messages.getString("2032"));
		}
	}
	/**
	 * This method constructs QName.
	 * @param textElem
	 * @param msgElem
	 * @return
	 */
	private QName buildQName(Text textElem, Elem msgElem) {
		try {
			QName qname;
			String value = textElem.getValue();
			if(value != null) {
				// The value is split on whitespace, and each token overwrites the previous
				// results, so only the last token counts; " tns:Foo " gives the single token
				// "tns:Foo".
				StringTokenizer st = new StringTokenizer(value);

				String localName = null;
				String namespace = null;
				String prefix = null;
				while (st.hasMoreTokens()) {
					String token =  st.nextToken();
					localName = getLocalName(token);
					namespace = getNamespace(token, msgElem);
					prefix = getPrefix(token);
				}
				// A QName with a namespace keeps its prefix; without one, only the local name is
				// kept.
				if(namespace != null && !namespace.equals("")) {
					qname= new QName(namespace, localName, prefix);
				}
				else {
					qname = new QName(localName);
				}
				return qname;
			} else {
				return null;
			}
		} catch(Exception e) {
			// Any exception here is printed and turned into a null result rather than thrown.
			e.printStackTrace();
			return null;
		}

	}
	/**
	 * check for the type of the object.
	 * @param oValue
	 * @param expected
	 * @throws JAXRPCException
	 */
	private void checkType(Object oValue, Class expected) throws JAXRPCException {
		// A null value always passes, so null entries are left to the nil handling of the caller.
		if (oValue == null) {
			return;
		}
		// A mismatch throws message 2030 filled with the expected class name and the actual class
		// name.
		if (!expected.isInstance(oValue)) {
			String data[] = {expected.getName(), oValue.getClass().getName()};
			throw new JAXRPCException(Messages.getString("2030", data));
		}
	}
	/**
	 * The new element named after the part is added to eEle before its content, so members are
	 * written inside it in the marshaller's member order.
	 */
	private void encodeComplexType(QName name, Element elem, Object value, Elem eEle) throws  JAXRPCException, IOException {

		QPart qElem = (QPart)elem;

		Elem complexElem = new Elem(name,eEle);
		eEle.addChild(complexElem);

		Marshal marshaller = factory.getMarshaller(qElem.qType);

		if (marshaller instanceof ComplexMarshal) {
			ComplexMarshal compMarshaller = (ComplexMarshal)marshaller;
			int memberCount = compMarshaller.getMemberCount();
			// Each member is encoded by recursing into encodeElement with the member's own part,
			// so nested complex, QName and DOM members take their own paths.
			for (int i=0;i<memberCount;i++)
				encodeElement(compMarshaller.getPart(i), compMarshaller.getMember(value, i), complexElem);

		}
		else {
			// Any marshaller that is not a ComplexMarshal is used as a SimpleMarshal, and its
			// string form is written as the element's only text child after passing through
			// str2CharData.
			SimpleMarshal simpleMarshaller = (SimpleMarshal)marshaller;
			String sval = simpleMarshaller.serialize(value);
			complexElem.addChild(new Text(str2CharData(sval), complexElem));
		}
	}
	/**
	 * Counts the children of msgElem whose local name matches the given name.
	 * @param msgElem
	 * @param name
	 * @return
	 */

	protected int getLocalPartArraySize(Elem msgElem, QName name)
	throws JAXRPCException
	{
		int size = 0;

		// Only local names are compared, so children in any namespace count, and a null
		// enumeration gives 0.
		Enumeration children = msgElem.getChildren();
		if (children == null)
			return 0;

		while (children.hasMoreElements())
		{
			Elem child = (Elem)children.nextElement();

			if (isLocalPartArrayElement(child, name))
				size++;
		}

		return size;
	}

	/**
	 * Returns the first child matching by local name when localPart is true, or by the
	 * superclass's isArrayElement otherwise, and null when none matches.
	 */
	private Elem firstArrayChild(Elem msgElem, QName name, boolean localPart) {
		Enumeration ec = msgElem.getChildren();
		while (ec.hasMoreElements()) {
			Elem child = (Elem)ec.nextElement();
			if (localPart ? isLocalPartArrayElement(child, name) : isArrayElement(child, name))
				return child;
		}
		return null;
	}


    /**
     * Text nodes never match; element names are trimmed and compared by local part alone, so
     * {urn:a}item and {urn:b}item both match the name item.
     */
    protected boolean isLocalPartArrayElement(Elem child, QName name)
	{
	    QName qname = child.getQName();

	    String childName = qname.getLocalPart();
	    String arrayName = name.getLocalPart();

	    return ((child instanceof Text) ? false :
		           (arrayName.trim().equals(childName.trim())));
	}
	}
