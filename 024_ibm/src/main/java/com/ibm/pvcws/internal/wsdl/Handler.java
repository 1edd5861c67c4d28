package com.ibm.pvcws.internal.wsdl;

import com.ibm.pvcws.gleaner.WSDLGleaner;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Handler extends DefaultHandler {

    private Context ctx;
    private WSDLGleaner gleaner;
    private Operation op;
    private Vector members;
    private String name;
    private QName base;

    private Hashtable bindings = new Hashtable();
    private Hashtable locations = new Hashtable();
    private boolean isElement = false;

    // mapping operation to soapAction. Replaced for each binding
    private Hashtable actionTable = new Hashtable(6);

    // <qname of binding> ==> actionTable
    private Hashtable bindingsActionTable = new Hashtable(6);

    public final static String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    public final static String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    public final static String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    public final static String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    // Qualified Names used by the gleaner
    public final static QName DEFINITIONS = new QName(WSDL_NS, "definitions");
    public final static QName MESSAGE    = new QName(WSDL_NS, "message");
    public final static QName messageAttribute    = new QName("message");
    public final static QName PART    = new QName(WSDL_NS, "part");
    public final static QName PORTTYPE    = new QName(WSDL_NS, "portType");
    public final static QName OPERATION = new QName(WSDL_NS, "operation");
    public final static QName INPUT = new QName(WSDL_NS, "input");
    public final static QName OUTPUT = new QName(WSDL_NS, "output");
    public final static QName SERVICE = new QName(WSDL_NS, "service");
    public final static QName BINDING = new QName(WSDL_NS, "binding");
    public final static QName bindingAttribute = new QName("binding");
    public final static QName ADDRESS = new QName(SOAP_NS, "address");
    public final static QName LOCATION = new QName("location");
    public final static QName COMPLEXTYPE = new QName(XSD_NS, "complexType");
    public final static QName ELEMENT = new QName(XSD_NS, "element");
    public final static QName elementAttribute = new QName("element");
    public final static QName ATTRIBUTE = new QName(XSD_NS, "attribute");
    public final static QName EXTENSION = new QName(XSD_NS, "extension");
    public final static QName nillableAttribute = new QName("nillable");
    public final static QName soapEncArray = new QName(SOAPENC_NS, "Array");
    public final static QName elementFormDefault = new QName("elementFormDefault");
    public final static QName wsdlTargetNSQName = new QName("targetNamespace");
    public final static QName xsdTargetNSQName = new QName("targetNamespace");
    public final static QName nameQName = new QName("name");
    public final static QName xsdNameQName = new QName("name");
    public final static QName xsdTypeQName = new QName("type");
    public final static QName typeQName = new QName("type");
    public final static QName arrayTypeQName = new QName(WSDL_NS, "arrayType");
	public final static QName maxOccursQName = new QName("maxOccurs");
	public final static QName minOccursQName = new QName("minOccurs");
    public final static QName baseQName = new QName("base");
    public final static QName parameterOrderQName = new QName("parameterOrder");
	public final static QName soapActionQName = new QName("soapAction");
	public final static QName soapOperationQName = new QName(SOAP_NS, "operation");
	public final static QName itemQName = new QName("item");

    // XSD and WSDL import elements
    public final static QName WSDLIMPORT = new QName(WSDL_NS, "import");
    public final static QName XSDIMPORT = new QName(XSD_NS, "import");

    public Handler(WSDLGleaner gleaner) {
	this.gleaner = gleaner;
    }

    public void startElement(String uri, String elementLocalName, String elementQName, Attributes attributes) throws SAXException {

	super.startElement(uri, elementLocalName,elementQName,attributes);

	// take the element the parser passed to us and make a Context object
	// out of it.  The uri is the namespace (may be null) localName is the element name
	// and qName is the element name with the prefix (may be the same as localname)
	Context ctx = this.ctx;
	this.ctx = new Context(uri == null ? new QName(elementLocalName) : new QName(uri, elementLocalName), attributes, ctx);

	/* The following is from the WSDL definition:

	   <definitions name="nmtoken"? targetNamespace="uri">
	       <import namespace="uri" location="uri"/>*
	       <types>
	           <documentation .... />?
	           <xsd:schema .... />*
	           <-- extensibility element --> *
	       </types>?
	       <message name="nmtoken">*
	           <part name="nmtoken" element="qname"? type="qname"? /> *
	       </message>
	       <portType name="nmtoken">*
	           <operation name="nmtoken">*
	               <input name="nmtoken"? message="qname"?>
	                   <-- extensibility element --> *
	               </input>
	               <output name="nmtoken"? message="qname"?>
	                   <-- extensibility element --> *
	               </output>
	               <fault name="nmtoken" message="qname"> *
		       <-- extensibility element --> *
	               </fault>
	               <-- extensibility element --> *
	           </operation>
	       </portType>
	       <binding name="nmtoken" type="qname">*
	           <-- extensibility element --> *
	           <operation name="nmtoken">*
	               <-- extensibility element --> *
	               <input name="nmtoken"? > ?
	                   <-- extensibility element --> *
	               </input>
	               <output name="nmtoken"? >?
	                   <-- extensibility element --> *
	               </output>
	               <fault name="nmtoken"> *
	                   <-- extensibility element --> *
	               </fault>
	           </operation>
	       </binding>
		   <service name="nmtoken">*
	           <documentation .... />?
	           <port name="nmtoken" binding="qname">*
	               <-- extensibility element --> *
	               <documentation .... />?
	           </port>
	       </service>
	       <-- extensibility element --> *
	   </definitions>

	   There are three groups that need to be processed in order to arrive at the
	   structure the gleaner handles:

	     message
	     portType
	     binding
	*/

	// we have a message.  These show up before portType, binding and service
	// but there can be a bunch of them.  We need to handle complexTypes, but
	// these can show up anywhere. So this must come first
	if (this.ctx.tag.equals(MESSAGE)) {

	    // we have a message element.  Save the name and get ready to collect the parts
	    this.name = this.ctx.getLocalAttribute(nameQName);
	    this.members = new Vector();
	} else if (this.ctx.tag.equals(PART)) {

	    // we have a part element.  This can either have the type or the element
	    // attribute.  So what we do is ask for the type.  If that isn't present,
	    // get the element
	    boolean isElement = false;
	    boolean isNillable = false;
	    // When both type and element are present, type wins.
	    String typeString = this.ctx.getLocalAttribute(typeQName);
	    if (typeString == null) {

		// we have an element qname, not a regular qname
		isElement = true;
		typeString = this.ctx.getLocalAttribute(elementAttribute);
	    }

            // must check the nillableAttribute to prevent the null pointer
            // exception from being thrown
            String nillableAttrValue = this.ctx.getLocalAttribute(nillableAttribute);
            if ((nillableAttrValue != null) && (nillableAttrValue.equals("true"))) {

                isNillable = true;
            }

	    // turn the name into a QName based on the current namespace declarations
	    QName qType = resolveQName(typeString);
	    String name = this.ctx.getLocalAttribute(nameQName);
	    QName qName = resolveQName(name);

	    QPart qp;

	    if (isElement) {

		// we have an element ref, so this part is a QNameElement
		qp = new QPart(new QNameElement(qName), qType, 1, 1, isNillable, true);
	    }
	    else {

		// it's a regular qname we're creating here
		qp = new QPart(qName, qType, 1, 1, isNillable, isQualified(this.ctx, name));
	    }

	    // add the part to the list of parts so far
	    this.members.add(qp);

	    if (isElement) {
		// populate some of the gleaner values based on this qname
		gleaner.elements.put(qName, qType);
	    }
	}
        else if (this.ctx.tag.equals(PORTTYPE)) {

	    // we have a portType.  Create the port, set the name and create
	    // the members collection
	    this.name = this.ctx.getLocalAttribute(nameQName);
	    this.members = new Vector();
	} else if (this.ctx.tag.equals(OPERATION) && this.ctx.parent.tag.equals(PORTTYPE)) {

	    // we have an operation, and it's in a portType
	    this.op = new Operation();

	    // set the name
	    this.op.name = this.ctx.getLocalAttribute(nameQName);
	    // The qname is made from the operation name before it is javafied, because the soapAction
	    // lookup in the definitions end handler uses the WSDL name.
	    this.op.qname = new QName(this.ctx.getAttribute(wsdlTargetNSQName), this.op.name);

	    char[] opNamechars = this.op.name.toCharArray();
	    // Make the name java safe at this point.
	    int len = WSDLGleaner.javafyName(opNamechars, true);
	    this.op.name = new String(opNamechars, 0, len);

	} else if (this.ctx.tag.equals(INPUT) && inPortType(this.ctx)) {

	    // it's an input.  Get the message attribute and find the qname
	    QName qName = resolveQName(this.ctx.getLocalAttribute(messageAttribute), uri);

	    // See if we can find the qRequest as an element.  If not we will have
	    // to use the message type name
	    this.op.qRequest = (QName) this.gleaner.elements.get(qName);
	    if (this.op.qRequest == null) this.op.qRequest = qName;

	    // find the message it's referring to
	    if (this.gleaner.messages.get(qName) instanceof QPart[]) {

		// we have an array of parts here
		this.op.in = (QPart[]) this.gleaner.messages.get(qName);
	    }
	    else {

		// it has to be a single QPart object.  Make an array out of it
		this.op.in = new QPart[1];
		this.op.in[0] = (QPart)this.gleaner.messages.get(qName);
	    }

	    if (this.op.in == null) throw new SAXException(Messages.getString("4026", new Object[] {qName}));
	} else if (this.ctx.tag.equals(OUTPUT) && inPortType(this.ctx)) {

	    // it's an output.  Get the message attribute and find the qname
	    QName qName = resolveQName(this.ctx.getLocalAttribute(messageAttribute), uri);

	    // See if we can find the qResponse.  If not we will have
	    // to use the message type name
	    this.op.qResponse = (QName) this.gleaner.elements.get(qName);
	    if (this.op.qResponse == null) this.op.qResponse = qName;

	    // find the message it's referring to
	    if (this.gleaner.messages.get(qName) instanceof QPart[]) {

		// we have an array of parts here
		this.op.out = (QPart[]) this.gleaner.messages.get(qName);
	    }
	    else {

		// it has to be a single QPart object.  Make an array out of it
		this.op.out = new QPart[1];
		this.op.out[0] = (QPart) this.gleaner.messages.get(qName);
	    }
	} else if (this.ctx.tag.equals(ADDRESS)) {

	    // we have an address.  This is the destination that binds a port.
	    String location = this.ctx.getLocalAttribute(LOCATION);
	    // bindingAttribute is read through getAttribute, so it can come from an enclosing element
	    // such as the port.
	    String bindingQName = this.ctx.getAttribute(bindingAttribute);

	    // save it for later on processing when we get to service
	    this.locations.put(resolveQName(bindingQName, uri), location);
	} else if (this.ctx.tag.equals(BINDING)) {

	    // it's a binding.  So, establish binding between port and portType.
	    // Binding name  has got targetNamespace as its prefix
	    String bindingName = this.ctx.getLocalAttribute(nameQName);
	    String typeName = this.ctx.getLocalAttribute(typeQName);
	    String targetNS = this.ctx.getAttribute(wsdlTargetNSQName);

	    // Binding names are placed in the targetNamespace. This has to match how soap:address
	    // resolves the binding reference, because that reference is used as the key.
	    this.bindings.put(new QName(targetNS, bindingName), resolveQName(typeName));

	    // Binding encountered. Now create empty SOAP action table for this binding
	    actionTable = new Hashtable(6);
	    this.bindingsActionTable.put(new QName(targetNS, bindingName), actionTable);
	} else if (this.ctx.tag.equals(COMPLEXTYPE)) {

	    // we have a complexType.  If it has a name attribute, we
	    // treat this just like a message
	    String xsdName = this.ctx.getLocalAttribute(xsdNameQName);
	    if (xsdName != null) {

		// this is a named complex type
		this.isElement = false;
		this.name = xsdName;
	    }
	    else {

		// unnamed complex types use the element name
		this.isElement = true;
	    }
	    this.members = new Vector();
	} else if (this.ctx.tag.equals(ELEMENT)) {

	    // we have an element, which can either be a part of a complexType
	    // or a named element type.
	    String localName = this.ctx.getLocalAttribute(xsdNameQName);
	    String typeName = this.ctx.getLocalAttribute(xsdTypeQName);

	    // if we are in a complex type but we don't have a type,
	    // then we have a column.  Otherwise, we have an element type
	    // For element types, one of should be exclusive.
	    if (this.name == null && typeName == null) {

		// then we have a complex type, so just record the name and
		// move on
		this.name = localName;
	    }
	    // we have elements
	    else if (typeName == null) {

		// an element without a type can't be handled here
		throw new SAXException(Messages.getString("4027", new String[] { localName }));
	    }
	    else {

		// well, had better be an element type.  Create an entry
		// in the element name.
                String xsdTargetNS = this.ctx.getAttribute(wsdlTargetNSQName);

		// create a qname for this element using the targetNamespace
		if (localName == null) localName = "unnamed";
		QName qName = (xsdTargetNS == null) ? resolveQName(localName) : resolveQName(localName, xsdTargetNS);

		// create a new QPart and add it to members
		int maxOccurs = 1;
		int minOccurs = 1;

		String maxOccursStr = this.ctx.getLocalAttribute(maxOccursQName);

		// An unparsable maxOccurs, for example "unbounded", is treated as Integer.MAX_VALUE. An
		// unparsable minOccurs falls back to 0.
		if (maxOccursStr != null) {
		    try {
					maxOccurs = Integer.parseInt(maxOccursStr);
		    }
		    catch (NumberFormatException nfe) {
		        maxOccurs = Integer.MAX_VALUE;
		    }
		}

		String minOccursStr = this.ctx.getLocalAttribute(minOccursQName);

		if (minOccursStr != null) {
		    try {
			    minOccurs = Integer.parseInt(minOccursStr);
			}
			catch (NumberFormatException nfe) {
	            minOccurs = 0;
	        }
	    }

	    // resolve the type to a qname
	    QName qTypeName = resolveQName(typeName);

	    // if it's base64Binary, then we are working with a primitive byte[]
	    if (qTypeName.equals(new QName("http://www.w3.org/2001/XMLSchema", "base64Binary")) &&
		  maxOccurs != Integer.MAX_VALUE) {

		    // we'd better not have something like MAX_INT as a size for this type
		    maxOccurs = -1;
		}

            boolean isElementNillable = false;
            String nillableStringValue = this.ctx.getLocalAttribute(nillableAttribute);
  
            if ((nillableStringValue != null) && (nillableStringValue.equals("true"))) {

		        isElementNillable = true;
            }

            QPart qp = new QPart(qName, qTypeName, minOccurs, maxOccurs, isElementNillable, isQualified(this.ctx, localName));

		// no name means we are in a complex type
		if (this.name == null) {

		    // create a qname element given the namespace and name we just saw
		    // and add it to the list of elements
		    QNameElement qen = new QNameElement(this.ctx.getAttribute(this.xsdTargetNSQName), localName);
		    // The key is built from the targetNamespace found through getAttribute and from the
		    // element's own name.
		    if (this.gleaner.types.get(qen) == null) {

			    // this is the prefered case where we just add it to the list as is.
			    // put it in the types list
			    this.gleaner.types.put(new QNameElement(this.ctx.getAttribute(this.xsdTargetNSQName), localName), qp);
		    } else {

			    // we saw a type first that has the same qname.  So we have to do name mangling.
			    // add a "_" in the name to avoid a name collision
			    this.gleaner.types.put(new QNameElement(this.ctx.getAttribute(this.xsdTargetNSQName), localName + "_" + localName), qp);
		    }
		}
		else {

		    // we're creating a named complex type, so we'll only have one element
		    // in our collection.  Make an array with the element we're currently
		    // creating.
		    this.members.add(qp);
		}
	    }
	} else if (this.ctx.tag.equals(ATTRIBUTE) && this.ctx.getLocalAttribute(arrayTypeQName) != null) {

	    // we have an attribute.  Currently this is used only by soap Arrays
	    // which are encoded as attributes.
	    String arrayType = this.ctx.getLocalAttribute(arrayTypeQName);

	    // Only an xsd:attribute carrying arrayType reaches here, so arrayType is not null.
	    if (arrayType.endsWith("[]")) {

		// we have an array type symbol.  Remove it
		arrayType = arrayType.substring(0, arrayType.length() - 2);
	    }

	    // since we have an array, we use the "item" qname as the placeholder
	    // and make the 'type' of this know.  Don't worry about defining the
	    // type of this QName, since we don't know.
	    QPart qp = new QPart(itemQName, resolveQName(arrayType), 0, -1, false, isQualified(this.ctx, "item"));
	    this.members.add(qp);
	} else if (this.ctx.tag.equals(EXTENSION)) {

	    // we have an extension element, which is needed when creating
	    // an object that inherits from a base class
	    this.base = resolveQName(this.ctx.getLocalAttribute(baseQName), uri);
        } else if (this.ctx.tag.equals(soapOperationQName)) {

	    // we have a SOAP operation, which means we will need to
	    // populate the actionTable
	    QName qName = new QName(this.ctx.getAttribute(wsdlTargetNSQName), this.ctx.parent.getLocalAttribute(this.nameQName));

	    if (this.ctx.getLocalAttribute(soapActionQName) != null) {
			this.actionTable.put(qName, this.ctx.getLocalAttribute(soapActionQName));
		}
	}
    }

    private boolean isQualified (Context ctx, String name) {

	// True if elementFormDefault="qualified" for the containing definitions element
	// or element is already qualified
	String elementFormDefault = ctx.getAttribute(this.elementFormDefault);
	// Either condition is enough: schema-wide elementFormDefault="qualified", or a prefixed name.
	// name must not be null.
	if ((elementFormDefault != null && elementFormDefault.equals("qualified"))
		||
		// or if the element is already qualified with a prefix
		name.indexOf(':') != -1) return true;
	return false;
    }

    /**
     * This is true only when ctx's grandparent is a portType, which makes it an operation's input
     * or output.
     */
    private boolean inPortType(Context ctx) {

	if (ctx.parent == null) return false;
	if (ctx.parent.parent == null) return false;
	if (ctx.parent.parent.tag.equals(PORTTYPE)) return true;
	return false;
    }

    public void endElement(String uri, String localName, String name) throws SAXException {

	super.endElement(uri,localName, name);
	// Any failure while closing an element, including casts and lookups, is rethrown as a
	// SAXException that keeps only the message text.
	try {

	    // get the current element contect and reduce the context stack
	    Context ctx = this.ctx;
	    // The context is popped before dispatching on the closed element, so ctx here is the
	    // element just ended and this.ctx is its parent.
	    this.ctx = this.ctx.parent;

	    if (ctx.tag.equals(MESSAGE)) {

		// we have a message.  Assign a qname and save it away.
		QName qName = new QName(ctx.getAttribute(wsdlTargetNSQName), this.name);

		// if it's an element ref we will have a single item
		if (this.members.size() == 1
			&& ((QPart)this.members.firstElement()).name instanceof QNameElement) {

		    // get the Qname for the reference element
		    QName qElement = ((QPart)this.members.firstElement()).qType;

		    // add the member to the elements table
		    this.gleaner.elements.put(qName, qElement);
		    this.gleaner.messages.put(qName, gleaner.types.get(qElement));
		} else this.gleaner.messages.put(qName, this.members.toArray(new QPart[0]));
	    } else if (ctx.tag.equals(PORTTYPE)) {
		// we have a port.  Create the port.
		Port p = new Port();

		// see if we have a name
		p.qname = new QName(ctx.getAttribute(wsdlTargetNSQName), ctx.getAttribute(nameQName));

		// assign the list of operations
		p.ops = (Operation[])this.members.toArray(new Operation[0]);
		this.gleaner.ports.put(p.qname, p);
	    } else if (ctx.tag.equals(OPERATION) && ctx.parent.tag.equals(PORTTYPE)) {

		// if there's no output, make one
		if (this.op.out == null) this.op.out = new QPart[0];
		if (this.op.in == null) this.op.in = new QPart[0];

		// we have an operation in a portType.  We need to go through the
		// input and outputs and reconcile them to create a method call
		// definition.

		Vector allQNames = new Vector();

		//check for parameterOrder attribute and use it if present
		String parmOrder = ctx.getLocalAttribute(parameterOrderQName);
        // parameterOrder is split on single spaces. Empty tokens from repeated spaces are passed
        // to resolveQName as empty names. Input parts not listed are then appended in declaration
        // order, so every input still reaches the signature.
        if (parmOrder != null){
			int lastpos = 0;
			int spacePos = parmOrder.indexOf(' ', lastpos);
			while (spacePos != -1) {
				allQNames.add(resolveQName(parmOrder.substring(lastpos, spacePos)));
				lastpos = spacePos + 1;
				spacePos = parmOrder.indexOf(' ', lastpos);
			}
			if (lastpos < parmOrder.length()) {
				allQNames.add(resolveQName(parmOrder.substring(lastpos)));
			}
			if (op.in != null) {
                for (int i = 0; i < this.op.in.length; i++) {
     			    if (!allQNames.contains(this.op.in[i].name)) {
        			    allQNames.add(this.op.in[i].name);
				    }
				}
			}

        }
		else {
        	if (this.op.in != null) {

        	    // first, create an array with just the qnames in the inputs.
                    // Consider them in the order they were declared
	            for (int i = 0; i < this.op.in.length; i++) {
			    allQNames.add(this.op.in[i].name);
		        }
		    }
		}

		// outCount counts only output names that are not also inputs. outPos records the index in
		// op.out of the last such name, so it only means something when outCount is 1.
		int outCount = 0;
		int outPos = -1;

		// second, go through the output parameters, adding those that
		// aren't already included
		if (this.op.out != null) {
		    for (int i = 0; i < this.op.out.length; i++) {
			    if (!allQNames.contains(this.op.out[i].name)) {
        			allQNames.add(this.op.out[i].name);
        			outCount++;
        			outPos = i;
			    }
	        }
		}

		// next, if there was only one return value, assign it to result and remove it from the
		// qName signature.  That way, the result can be returned by the java method call.
		if (outCount == 1) {
		    // The lone new output name is always the last one added to allQNames, since outputs
		    // are appended after all inputs. Example: inputs a,b and outputs b,c give allQNames
		    // a,b,c; c becomes the result and the signature is a,b.
		    this.op.result = (QName)allQNames.lastElement();
		    allQNames.remove(this.op.result);
		    this.op.resultPos = outPos;
		}

		// then create cross ref indices for the signature
		this.op.sigInPos = new int[allQNames.size()];
		this.op.sigOutPos = new int[allQNames.size()];
		// inSigPos and outSigPos start at -1, so a part whose name never reaches the signature
		// stays -1. The single result part removed from allQNames is one such case; its index is
		// kept in resultPos instead.
		this.op.inSigPos = new int[op.in.length];
		this.op.outSigPos = new int[op.out.length];
		for (int i = 0; i < this.op.inSigPos.length; i++) this.op.inSigPos[i] = -1;
		for (int i = 0; i < this.op.outSigPos.length; i++) this.op.outSigPos[i] = -1;
		this.op.signature = new QName[allQNames.size()];
		for (int i = 0; i < this.op.sigInPos.length; i++) {

		    // get the current name
		    QName qn = (QName)allQNames.elementAt(i);
		    this.op.signature[i] = qn;
		    this.op.sigInPos[i] = -1;

		    // find the input which has this signature
		    for (int j = 0; j < this.op.in.length; j++) {
			    if (qn.equals(this.op.in[j].name)) {
        			this.op.sigInPos[i] = j;
        			this.op.inSigPos[j] = i;
			    }
		    }

		    // hook it onto the output list if there
		    this.op.sigOutPos[i] = -1;

		    // find the output which has this signature
		    for (int j = 0; j < this.op.out.length; j++) {
			    if (qn.equals(this.op.out[j].name)) {
        			this.op.sigOutPos[i] = j;
        			this.op.outSigPos[j] = i;
			    }
		    }
		}


		// set the types list so our processing later on so the value classes can be emitted
		op.types = gleaner.types;

		// add it the operations to the list of elements
		this.members.add(this.op);
	    } else if (ctx.tag.equals(COMPLEXTYPE)) {

		// we have a complex type.  Define a QName using the namespace value we found
		// for it and either the stored name (named complext type) or use the name
		// of the element qname that brought us here.  Named types
		// go into types or get encoded as arrays
		QName  xmlQName = null;
		if (!this.isElement) {

		    // we have a named type
		    xmlQName = new QName(ctx.getAttribute(this.xsdTargetNSQName), this.name);
		}
		else {

		    // we have to use the qname of the element that brought us here.
                    xmlQName = new QNameElement(ctx.getAttribute(xsdTargetNSQName), this.name);
		}

		// a complex type may be an array, and if so tis is implemened either as a single member
		// which is an item QName or a member which is a ref to our custom array value class
		// that's taken care of by our handler.
		// Otherwise, we have a regular complex type, so we make a bean for it
		if (this.members.size() > 0 && this.members.firstElement() instanceof QName) {

		    // we have an array, so add it to the list of types
		    QPart qp = new QPart(xmlQName, (QName)this.members.firstElement(), 0, Integer.MAX_VALUE,  false, isQualified(ctx, this.name));
		    this.gleaner.types.put(xmlQName, qp);
		}
		else {

		    // regular class, so we put the object variables in types
		    this.gleaner.types.put(xmlQName, this.members.toArray(new QPart[0]));
		}

		// nullify name because its possible we just ended one of
		// a list of definitions
		this.name = null;

		if (this.base != null) {

		    // we had an extension in this type, which means we
		    // make note of this in the QName Class hierarchy
		    this.gleaner.extensions.put(xmlQName, this.base);
		    this.base = null;
		}
	    } else if (ctx.tag.equals(this.DEFINITIONS)) {

		// we're at the end of the definitions element, so it's time to do
		// clean up and filling in any missing information.
		Enumeration e = this.gleaner.extensions.keys();
		Vector extensionsSeen = new Vector(5);
		while (e.hasMoreElements()) {

		    // if we haven't handled this yet, then
		    // extend the object using types
		    QName q = (QName)e.nextElement();
		    if (extensionsSeen.contains(q)) continue;
		    extendClass(q, (QName)this.gleaner.extensions.get(q), extensionsSeen);
		}

		// now go through the locations table, and figure out which
		// already saved portypes these refer to.
		e = this.locations.keys();
		while (e.hasMoreElements()) {

		    // get the QName for the location
		    QName q = (QName)e.nextElement();
		    String location = (String)this.locations.get(q);

		    // go through the binding list and see where this
		    // this location goe
		    QName bindingQName = (QName)this.bindings.get(q);
		    if (bindingQName == null) throw new SAXException(Messages.getString("4028", new Object[] { q }));

		    // we have a binding.  Go find it in the ports list
		    Port p = (Port) this.gleaner.ports.get(bindingQName);
		    if (p == null) throw new SAXException(Messages.getString("4028", new Object[] { bindingQName }));

		    // Right, we have a port.  Now go resolve the soap action

		    // find the actionTable for this binding
		    Hashtable soapActions = (Hashtable) this.bindingsActionTable.get(q);

		    // go resolve the SOAP actions
		    Operation[] ops = p.ops;
		    for (int i = 0; i < ops.length; i++) {

			    // lookup this operation in the action table to get the SOAP action
			    String action = (String)soapActions.get(ops[i].qname);
			    if (action == null) throw new SAXException(Messages.getString("4029", new Object[] { ops[i].qname }));
			    ops[i].soapAction = action;
		    }

		    // the location of this port can be found in the location table
		    p.location = location;
		}

		// Once the clean up phase is done, now is a good time to go through the ports list
		// and get rid of those ports that don't have a location.
		boolean changed = true;
		// Removing from a Hashtable while enumerating its keys may skip entries. The scan is
		// therefore repeated until a full pass removes nothing.
		while (changed) {
		    changed = false;
		    for (e = this.gleaner.ports.keys(); e.hasMoreElements(); ) {
			    QName q = (QName) e.nextElement();
			    Port p = (Port) this.gleaner.ports.get(q);
			    if (p.location == null) {
        			changed = true;
        			this.gleaner.ports.remove(q);
			    }
		    }
		}

		// note we have no good solution for portTypes lacking a port element.
		// This might be a collection of commonly used operations
	    }
	} catch (Exception e) {
	    throw new org.xml.sax.SAXException(e.getLocalizedMessage());
	}
    }

    /**
     * This merges the members of base type b into extending type a. When b itself extends another
     * type, b is flattened first. Members of a come first, then the base members whose names a
     * does not redeclare. Example: a has x,y and b has y,z; the result is x,y,z.
     */
    private void extendClass(QName a, QName b, Vector extensionsSeen) {

	// make sure we have the base extension
	if (!extensionsSeen.contains(b)) {

	    // we can go deeper looking for inheritances in B
	    QName q1 = (QName) this.gleaner.extensions.get(b);
	    if (q1 != null) extendClass(b, q1, extensionsSeen);
	}

	// the members of the extending type a
	Object t1 = this.gleaner.types.get(a);

	// Get the base
	Object t0 = this.gleaner.types.get(b);
	if (!(t1 instanceof QPart[]) || !(t0 instanceof QPart[])) {
	    extensionsSeen.add(a);
	    return;
	}
	QPart[] q1 = (QPart[]) t1;
	QPart[] q0 = (QPart[]) t0;

	// figure out which ones of q0 conflict with q1
	int overlap = 0;
	for (int i = 0; i < q0.length; i++) {

	    boolean found = false;

	    for (int j = 0; j < q1.length; j++) {

		if (q0[i].name.equals(q1[j].name)) found = true;
	    }

	    // count the base members already declared in the extending type
	    if (found) overlap++;
	}

	// create a new array to hold these new ones
	QPart[] q2 = new QPart[q1.length + q0.length - overlap];

	// copy q1 over
	int k = 0;
	for (k = 0; k < q1.length; k++) {

	    // set the space in the new array
	    q2[k] = q1[k];
	}

	// for each element in the base, see if we have a memeber
	for (int i = 0; i < q0.length; i++) {

	    boolean found = false;

	    if (overlap > 0) {
		for (int j = 0; j < q1.length; j++) {

		    // this had better be true for generated code to work!
		    if (q0[i].name.equals(q1[j].name)) found = true;
		}
	    }

	    // if not found, then make a place for this in the output
	    if (!found) {

		// copy
		q2[k++] = q0[i];
	    }
	}

	// done.  now rewrite q1 back into types
	this.gleaner.types.put(a, q2);

	// add this new class name to extensions seen
	extensionsSeen.add(a);
    }

    void dumpTags(Vector v) {

	// we have elements
	Enumeration e = v.elements();
	while (e.hasMoreElements()) {

	    // tags have a string rep
	    System.out.println(e.nextElement());
	}
    }

    // prefix mappings currently in scope, innermost first
    Vector prefixList = new Vector();

    static class PrefixMap {

	String prefix;
	String namespace;

	PrefixMap(String prefix, String namespace) {

	    this.prefix = prefix;
	    this.namespace = namespace;
	}
    }

    /**
     * An unprefixed name gets the empty namespace. A prefix that is not in scope makes
     * resolvePrefix throw. s must not be null.
     */
    public QName resolveQName(String s) {

        // Parse the string to locate the colon, if any
	int sep = s.indexOf(':');
	if (sep != -1) {
	    // found one, split string in the middle
	    String p0 = s.substring(0, sep);
	    String name = s.substring(sep + 1);
	    return new QName(resolvePrefix(p0), name);
	}
        else {

	    // just a plain string
	    return new QName("", s);
	}
    }

    /**
     * The same as resolveQName(String), except that an unprefixed name takes defaultuNS instead of
     * the empty namespace.
     */
    public QName resolveQName(String s, String defaultuNS) {

        // Parse the string to locate the colon, if any
	int sep = s.indexOf(':');
	if (sep != -1) {
	    // found one, split string in the middle
	    String p0 = s.substring(0, sep);
	    String name = s.substring(sep + 1);
	    return new QName(resolvePrefix(p0), name);
	}
        else {

	    // just a plain string
	    return new QName(defaultuNS, s);
	}
    }

    /**
     * The list is searched front to back, and startPrefixMapping inserts at the front. The
     * innermost binding of a prefix is therefore found first. A null prefix matches only a null
     * entry.
     */
    private String resolvePrefix(String prefix) {

	for (int i = 0; i < this.prefixList.size(); i++) {

	    PrefixMap pm = (PrefixMap) this.prefixList.elementAt(i);
	    if (prefix != null && pm.prefix != null &&
		pm.prefix.equals(prefix)
		||
		prefix == null && pm.prefix == null) {

		// we have a match
		return pm.namespace;
	    }
	}

	// the prefix isn't in the map.  Barf.
	throw new RuntimeException(Messages.getString("4030", new String[] { prefix }));
    }

    /**
     * This removes the first, innermost entry for the prefix. That is the one opened last,
     * matching SAX's nesting of mappings.
     */
    public void endPrefixMapping(String prefix) throws SAXException {

	super.endPrefixMapping(prefix);

	// look for a matching prefix and namespace
	for (int i = 0; i < this.prefixList.size(); i++) {

	    PrefixMap pm = (PrefixMap) this.prefixList.elementAt(i);
	    if (prefix != null && pm.prefix != null &&
		pm.prefix.equals(prefix)
		||
		prefix == null && pm.prefix == null) {

		// we have a match
		this.prefixList.remove(i);
		return;
	    }
	}

	// the prefix isn't in the map.  throw an exception
	throw new RuntimeException(Messages.getString("4026", new String[] { prefix }));
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {

	// let our super class know about the prefix mapping
	super.startPrefixMapping(prefix, uri);

	// push it onto the front of the list.  This will answer searches for
	// the prefix with the closest namespace
	this.prefixList.add(0, new PrefixMap(prefix, uri));
    }
}
