/*
 * Reads a WSDL 1.1 document as SAX events and fills the WSDLGleaner's tables: messages, elements,
 * types, extensions and ports with their operations. startElement pushes a WSDLContext for each
 * element and, depending on its tag, starts a collector or adds a part, operation, binding,
 * address or soapAction to the state held in the fields. endElement pops the context and stores
 * what was collected. Prefixes resolve through a stack kept by startPrefixMapping and
 * endPrefixMapping, which swaps changed namespaces back to their originals through reverseMap.
 * Work that needs the whole document runs only when the definitions element closes: merging
 * extended types, attaching addresses and soapActions to ports, and dropping ports that got no
 * address.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.internal.util.soap.UtilsSOAP;
import com.ibm.pvcws.proxy.WsosgiMessages;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields carry state from one SAX callback to the next, so the handler relies on events
 * arriving in document order.
 */
public class WSDLDocTypeHandler extends DefaultHandler {

    /**
     * Receives all results; its messages, elements, types, extensions and ports tables are filled
     * in place.
     */
    WSDLGleaner gleaner;
    /**
     * Binding QName (namespace of the impl prefix plus binding name) to the QName of the portType
     * named in its type attribute.
     */
    Hashtable bindings = new Hashtable();
    /**
     * Binding QName referenced by each service port to the location of its soap:address.
     */
    Hashtable locations = new Hashtable();
    /**
     * Context of the innermost open element; each context links to its parent, forming the element
     * stack.
     */
    WSDLContext ctx;
    /**
     * Unprefixed changed namespace to original namespace; null when UtilsSOAP has no namespace
     * map, in which case namespaces are used as they appear.
     */
    HashMap reverseMap;

    /**
     * reverseMap is built once here, so namespace changes registered with UtilsSOAP after
     * construction are not seen by this handler.
     */
    public WSDLDocTypeHandler(WSDLGleaner gleaner) {
        super();
        this.gleaner = gleaner;
        HashMap changedNS = UtilsSOAP.getInstance().getNameSpaceHashMap();
        reverseMap = reverseNSMap(changedNS);
    }

    /**
     * <p>
     * Builds a map from each changed namespace (with its prefix stripped) to the original
     * namespace derived from the package name it was registered under.
     * </p>
     * @param changedNS Map of package names to their prefixed namespaces
     * @return HashMap - Map of unprefixed namespaces to original namespaces, or null if changedNS is null
     */
    public HashMap reverseNSMap(HashMap changedNS) {
        if (changedNS == null) {
            return null;
        }

        Set iterSet = new HashSet();
        iterSet = changedNS.entrySet();
        Iterator iterator = iterSet.iterator();
        HashMap reverse = new HashMap();

        while (iterator.hasNext()) {

            Map.Entry entry = (Map.Entry) iterator.next();
            String packageName = (String) entry.getKey();
            String setPrefixedNS = (String) entry.getValue();

            // Example: a registered value of p:urn:x gives the key urn:x. If two packages share an
            // unprefixed namespace, the entry put last wins.
            String notPrefixedNS = fetchNamespace(setPrefixedNS);
            String originalNS = getNS(packageName);

            reverse.put(notPrefixedNS, originalNS);

        }

        return reverse;
    }

    public static String getNS(String packageName) {

        String result = "";
        int i = 0,j = 0;
        while ( (j = packageName.indexOf('.',i)) != -1) {
            result = "." + packageName.substring(i, j) + result;
            i = j + 1;
        }

        result = "http://" + packageName.substring(i) + result;

        return result;
    }

    /**
     * Returns the text after the first colon, e.g. p:urn:x gives urn:x; without a colon indexOf
     * gives -1, so the whole string is returned.
     */
    public static String fetchNamespace(String total) {

        int colonIndex = total.indexOf(":");
        String namespace = total.substring(colonIndex+1, total.length());
        return namespace;
    }

    /**
     * Namespaces of WSDL 1.1, its SOAP binding, SOAP encoding and XML Schema, used to build the
     * element QNames compared in startElement.
     */
    public static String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    public static String SOAP_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static String SOAPENC_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    public static String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Element names carry a namespace, while attribute names such as messageAttribute or LOCATION
     * have none, matching how unprefixed attributes appear in XML.
     */
    public static QName DEFINITIONS = new QName(WSDL_NS, "definitions");
    public static QName MESSAGE = new QName(WSDL_NS, "message");
    public static QName messageAttribute = new QName("message");
    public static QName PART = new QName(WSDL_NS, "part");
    public static QName PORTTYPE = new QName(WSDL_NS, "portType");
    public static QName OPERATION = new QName(WSDL_NS, "operation");
    public static QName INPUT = new QName(WSDL_NS, "input");
    public static QName OUTPUT = new QName(WSDL_NS, "output");
    public static QName SERVICE = new QName(WSDL_NS, "service");
    public static QName BINDING = new QName(WSDL_NS, "binding");
    public static QName bindingAttribute = new QName("binding");
    public static QName ADDRESS = new QName(SOAP_NS, "address");
    public static QName LOCATION = new QName("location");
    public static QName COMPLEXTYPE = new QName(XSD_NS, "complexType");
    public static QName ELEMENT = new QName(XSD_NS, "element");
    public static QName elementAttribute = new QName("element");
    public static QName ATTRIBUTE = new QName(XSD_NS, "attribute");
    public static QName EXTENSION = new QName(XSD_NS, "extension");
    public static QName nillableAttribute = new QName("nillable");
    public static QName soapEncArray = new QName(SOAPENC_NS, "Array");
    public static QName elementFormDefault = new QName("elementFormDefault");

    /**
     * Paired constants here are equal QNames, so either member of a pair finds the same attribute.
     */
    public static QName wsdlTargetNSQName = new QName("targetNamespace");
    public static QName xsdTargetNSQName = new QName("targetNamespace");
    public static QName nameQName = new QName("name");
    public static QName xsdNameQName = new QName("name");
    public static QName xsdTypeQName = new QName("type");
    public static QName typeQName = new QName("type");
    /**
     * wsdl:arrayType is a namespaced attribute, so unlike its neighbours this name carries
     * WSDL_NS.
     */
    public static QName arrayTypeQName = new QName(WSDL_NS, "arrayType");
    public static QName maxOccursQName = new QName("maxOccurs");
    public static QName minOccursQName = new QName("minOccurs");
    public static QName baseQName = new QName("base");
    public static QName parameterOrderQName = new QName("parameterOrder");
    public static QName soapActionQName = new QName("soapAction");
    public static QName soapOperationQName = new QName(SOAP_NS, "operation");
    /**
     * Fixed part name given to the element parts of SOAP-encoded arrays.
     */
    public static QName itemQName = new QName("item");
    public static QName ANY = new QName(XSD_NS, "any");
    public static QName xsdRefQName = new QName("ref");

    /**
     * Base type of the last xsd:extension; consumed and cleared when the enclosing complexType
     * closes.
     */
    QName base;
    /**
     * Operation under construction between the start and end tags of a portType operation.
     */
    WSDLOperation op;
    /**
     * Name of the message, portType or complexType being read; while null, an xsd:element is
     * treated as a top-level declaration rather than a member of a type.
     */
    String name;
    /**
     * Collector for the open container: message parts, portType operations or complexType parts;
     * each such container start replaces it.
     */
    Vector v;

    /**
     * True while the open complexType is anonymous, i.e. the type of an enclosing element; decides
     * between a QNameElement and a QName key when the type closes.
     */
    private boolean isElement = false;
    /**
     * soapAction table of the binding being read; each wsdl:binding start replaces it with a fresh
     * table that is also stored in bindingsActionTable.
     */
    Hashtable actionTable = new Hashtable(6);
    /**
     * Binding QName to its table of operation QName to soapAction.
     */
    Hashtable bindingsActionTable = new Hashtable(6);

    /**
     * Only the first matching branch runs; tags matching none are just pushed as context.
     */
    public void startElement(String uri, String localName, String qTag, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, qTag, attributes);


        // Unqualified tags are treated as XML Schema, so schema elements written without a
        // namespace still match the XSD constants.
        if (uri == null || uri.equals("")) {
            uri = XSD_NS;
        }


        // The new context is pushed before dispatch, so ctx.parent in each branch is the enclosing
        // element.
        WSDLContext parent = ctx;
        ctx = new WSDLContext((uri == null ? new QName(localName): new QName(uri, localName)), attributes, parent);

        // Message start: remember its name and start a fresh part list for the parts that follow.
        if (ctx.tag.equals(MESSAGE)) {
            name = ctx.getLocalAttribute(nameQName);
            v = new Vector();

        } else if (ctx.tag.equals(PART)) {
            // A type attribute makes an RPC-style part; otherwise the element attribute is used
            // and the part name is wrapped in QNameElement, which endElement of the message uses
            // to detect a document-style message.
            boolean isNillable = false;
            boolean isElement = false;

            String type = ctx.getLocalAttribute(typeQName);
            if (type == null) {
                isElement = true;
                type = ctx.getLocalAttribute(elementAttribute);
            }

            String nillable = ctx.getLocalAttribute(nillableAttribute);
            if (nillable != null && nillable.equals("true")) {
                isNillable = true;
            }

            // Prefixed values resolve through the prefix stack; unprefixed ones get the empty
            // namespace.
            QName qType = resolveQName(type);

            String name = ctx.getLocalAttribute(nameQName);
            QName qName = resolveQName(name);

            // Element parts are always marked qualified; type parts follow elementFormDefault or a
            // prefixed name. Both occur exactly once.
            QPart part = isElement ? new QPart(new QNameElement(qName), qType, 1, 1, isNillable, true) : new QPart(qName, qType, 1, 1, isNillable, isQualified(ctx, name));

            v.add(part);

        } else if (ctx.tag.equals(PORTTYPE)) {
            // PortType start: operations are collected into a fresh vector as each operation
            // closes.
            name = ctx.getLocalAttribute(nameQName);
            v = new Vector();

        } else if (ctx.tag.equals(OPERATION) && ctx.parent.tag.equals(PORTTYPE)) {

            op = new WSDLOperation();
            op.name = ctx.getLocalAttribute(nameQName);
            // The key uses the WSDL name before it is made Java-like; soap:operation builds the
            // same kind of key so soapActions can be matched to operations later.
            op.qname = new QName(ctx.getAttribute(wsdlTargetNSQName), op.name);
            // javafyName rewrites the array in place and returns the used length, so only the
            // first len characters form the Java name.
            char[] chars = op.name.toCharArray();
            int len = WSDLGleaner.javafyName(chars, true);
            op.name = new String(chars, 0, len);

        } else if (ctx.tag.equals(INPUT) && inPortType(ctx)) {

            // Lookups in gleaner.elements and gleaner.messages depend on the message having closed
            // earlier in the document, since messages are stored only at their end tag; unprefixed
            // names take this element's namespace.
            String name = ctx.getLocalAttribute(messageAttribute);
            QName messName = resolveQName(name, uri);
            // A document-style message maps to its element QName, which becomes the request name;
            // otherwise the message name itself is used.
            op.qRequest = (QName) gleaner.elements.get(messName);
            if (op.qRequest == null) {
                op.qRequest = messName;
            }

            // messages values are either QPart arrays or a single QPart taken from gleaner.types;
            // a single part is wrapped into a one-element array.
            Object obj = gleaner.messages.get(messName);
            if (obj instanceof QPart[])
                op.in = (QPart[]) obj;
            else {
                QPart qPart = (QPart) obj;
                op.in = new QPart[] { qPart };
            }

            if (op.in == null) {
                throw new SAXException(WsosgiMessages.getString("WSDLHandler.Couldn__t_find", new Object[] {messName}));
            }

        } else if (ctx.tag.equals(OUTPUT) && inPortType(ctx)) {

            // Mirrors the input branch, filling qResponse and out.
            String name = ctx.getLocalAttribute(messageAttribute);
            QName messName = resolveQName(name, uri);
            op.qResponse = (QName) gleaner.elements.get(messName);
            if (op.qResponse == null) {
                op.qResponse = messName;
            }

            Object obj = gleaner.messages.get(messName);
            if (obj instanceof QPart[])
                op.out = (QPart[]) obj;
            else {
                QPart qPart = (QPart) obj;
                op.out = new QPart[] { qPart };
            }

        } else if (ctx.tag.equals(ADDRESS)) {

            // In WSDL the binding attribute belongs to the enclosing wsdl:port rather than to
            // soap:address, hence getAttribute here.
            String location = ctx.getLocalAttribute(LOCATION);
            String binding = ctx.getAttribute(bindingAttribute);
            locations.put(resolveQName(binding,uri), location);

        } else if (ctx.tag.equals(BINDING)) {

            // The binding key takes the namespace bound to the impl prefix, so a document without
            // an impl prefix declaration fails here with the RuntimeException from resolvePrefix.
            String name = ctx.getLocalAttribute(nameQName);
            String type = ctx.getLocalAttribute(typeQName);
            String target = ctx.getAttribute(wsdlTargetNSQName);
            QName temp = new QName(resolvePrefix("impl"), name);
            bindings.put(temp , resolveQName(type));
            // The fresh table collects soap:operation entries until the next binding starts.
            actionTable = new Hashtable(6);
            bindingsActionTable.put(temp, actionTable);

        } else if (ctx.tag.equals(COMPLEXTYPE)) {

            // A named complexType starts a type of that name; an anonymous one keeps the name set
            // by its enclosing element and is keyed as an element at its end.
            String name = ctx.getLocalAttribute(xsdNameQName);
            if (name != null) {
                isElement = false;
                this.name = name;
            } else {
                isElement = true;
            }
            v = new Vector();

        } else if (ctx.tag.equals(ELEMENT)) {

            // Elements with a ref attribute are skipped entirely.
            String ref = ctx.getLocalAttribute(xsdRefQName);
            if (ref == null) {
                String name = ctx.getLocalAttribute(xsdNameQName);
                String type = ctx.getLocalAttribute(xsdTypeQName);

                // An untyped element while no type is open declares an element with an inline
                // type; its name is kept for the anonymous complexType that follows.
                if (this.name == null && type == null)
                    this.name = name;
                else {
                    // Otherwise a type attribute is required, and its absence aborts the parse.
                    if (type == null) {
                        throw new SAXException(WsosgiMessages.getString("WSDLHandler.Couldn__t_get_the_type_!_For", new String[] { name }));
                    }
                    String target = ctx.getAttribute(wsdlTargetNSQName);

                    if (name == null)
                        name = "unnamed";

                    QName qName;
                    if (target == null)
                        qName= resolveQName(name);
                     else
                        qName = resolveQName(name, target);


                    // Defaults are 1..1. A non-numeric maxOccurs, such as unbounded, becomes
                    // Integer.MAX_VALUE; a non-numeric minOccurs becomes 0.
                    int maxOccurs=1;
                    int minOccurs=1;

                    String maxOccursStr = ctx.getLocalAttribute(maxOccursQName);
                    if (maxOccursStr != null) {
                        try {
                            maxOccurs = Integer.parseInt(maxOccursStr);
                        } catch (NumberFormatException e) {
                            maxOccurs = java.lang.Integer.MAX_VALUE;
                        }
                    }
                    String minOccursStr = ctx.getLocalAttribute(minOccursQName);
                    if (minOccursStr != null) {
                        try {
                            minOccurs = Integer.parseInt(minOccursStr);
                        } catch (NumberFormatException e) {
                            minOccurs = 0;
                        }
                    }

                    QName qType = resolveQName(type);
                    String base = ctx.getAttribute(baseQName);

                    String nillable = ctx.getLocalAttribute(nillableAttribute);
                    boolean isNillable=false;
                    if (nillable != null && nillable.equals("true")) {
                        isNillable = true;
                    }

                    QPart qp = new QPart(qName, qType, minOccurs, maxOccurs, isNillable, true);

                    // With no type open the element is top-level and goes into gleaner.types under
                    // a QNameElement key as a one-part array; otherwise it becomes a member of the
                    // open type.
                    if (this.name == null) {
                        gleaner.types.put(new QNameElement(ctx.getAttribute(xsdTargetNSQName), name), new QPart[] { qp });
                    } else {
                        v.add(qp);
                    }
                }
            }
        } else if (ctx.tag.equals(ATTRIBUTE)) {

            // Handles SOAP-encoded arrays: an unnamed attribute with wsdl:arrayType such as
            // xsd:string[] becomes an item part of type xsd:string with minOccurs 0 and maxOccurs
            // -1.
            String nameType = ctx.getLocalAttribute(nameQName);
            String type = ctx.getLocalAttribute(arrayTypeQName);
            if (nameType == null && type != null) {
                if (type.endsWith("[]"))
                    type = type.substring(0, type.length() - 2);
                v.add(new QPart(itemQName, resolveQName(type), 0, -1, false, isQualified(ctx, "item")));
            }

        } else if (ctx.tag.equals(EXTENSION)) {
            // Unprefixed base names take this element's namespace.
            base = resolveQName(ctx.getLocalAttribute(baseQName), uri);

        } else if (ctx.tag.equals(soapOperationQName)) {
        
            // The key matches op.qname from the portType: targetNamespace plus the name of the
            // enclosing binding operation. It lands in the current binding's table.
            QName opQName = new QName(ctx.getAttribute(wsdlTargetNSQName), ctx.parent.getLocalAttribute(nameQName));
            String action = ctx.getLocalAttribute(soapActionQName);
            if (action != null)
                actionTable.put(opQName, ctx.getLocalAttribute(soapActionQName));

        } else if (ctx.tag.equals(ANY)) {

            // xsd:any is handled like a typed element with fixed type xsd:any and default name
            // object, so the xsd prefix must be declared for resolveQName to succeed.
            String name = ctx.getLocalAttribute(xsdNameQName);
            String type = "xsd:any";

            if (this.name == null && type == null)
                this.name = name;
            else {
                if (type == null) {
                    throw new SAXException(WsosgiMessages.getString("WSDLHandler.Couldn__t_get_the_type_!_For", new String[] { name }));
                }
                String target = ctx.getAttribute(wsdlTargetNSQName);

                if (name == null)
                    name = "object";
                QName qName;
                
                if (target == null) {
                    qName= resolveQName(name);
                 } else {
                    qName = resolveQName(name, target);
                }

                int maxOccurs=1;
                int minOccurs=1;

                String maxOccursStr = ctx.getLocalAttribute(maxOccursQName);
                if (maxOccursStr != null) {
                    try {
                        maxOccurs = Integer.parseInt(maxOccursStr);
                    } catch (NumberFormatException e) {
                        maxOccurs = java.lang.Integer.MAX_VALUE;
                    }
                }
                String minOccursStr = ctx.getLocalAttribute(minOccursQName);
                if (minOccursStr != null) {
                    try {
                        minOccurs = Integer.parseInt(minOccursStr);
                    } catch (NumberFormatException e) {
                        minOccurs = 0;
                    }
                }

                QName qType = resolveQName(type);
                String base = ctx.getAttribute(baseQName);

                String nillable = ctx.getLocalAttribute(nillableAttribute);
                boolean isNillable=false;
                if (nillable != null && nillable.equals("true")) {
                    isNillable = true;
                }
                
                // Unlike xsd:element members, qualification here follows elementFormDefault or a
                // prefixed name.
                QPart qp = new QPart(qName, qType, minOccurs, maxOccurs, isNillable, isQualified(ctx, name));

                if (this.name == null) {
                    // Top-level, this is stored as a single QPart rather than an array, which is
                    // why readers of gleaner.types check instanceof QPart[].
                    gleaner.types.put(new QNameElement(ctx.getAttribute(xsdTargetNSQName), name), qp);
                } else {
                    v.add(qp);
                }
            }

        }
    }

    /**
     * e.g. tns:a counts as qualified even when elementFormDefault is not qualified.
     */
    private boolean isQualified(WSDLContext ctx, String name) {
        String efd = ctx.getAttribute(elementFormDefault);
        if ((efd != null && efd.equals("qualified")) || name.indexOf(':') != -1) {
            return true;
        }
        return false;
    }

    /**
     * True when the grandparent is a portType, as for input and output inside a portType
     * operation; those inside binding operations do not match.
     */
    private boolean inPortType(WSDLContext ctx) {
        if (ctx.parent == null)
            return false;
        if (ctx.parent.parent == null)
            return false;
        if (ctx.parent.parent.tag.equals(PORTTYPE))
            return true;
        return false;
    }

    /**
     * Pops the context before dispatch, so in each branch this.ctx is the parent of the closing
     * element and the local ctx is the element itself. Any exception, including SAXExceptions
     * raised here and the RuntimeException of resolvePrefix, is printed and rethrown as a
     * SAXException carrying only its message.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        try {
            WSDLContext ctx =this.ctx;
            this.ctx = ctx.parent;

            if (ctx.tag.equals(MESSAGE)) {

                QName qName2 =new QName(resolvePrefix("impl"), name);
                // The message key uses the targetNamespace found from the enclosing definitions
                // context.
                QName qMessName =new QName(this.ctx.getAttribute(wsdlTargetNSQName), name);
                // Exactly one element part makes a document-style message: elements maps the
                // message to the element QName, and messages to that element's entry in
                // gleaner.types as it stands at this point.
                if (v.size() == 1 && ((QPart) v.firstElement()).name instanceof QNameElement) {
                    QName qType = ((QPart) v.firstElement()).qType;

                    gleaner.elements.put(qMessName, qType);
                    gleaner.messages.put(qMessName, gleaner.types.get(qType));
                } else
                    gleaner.messages.put(qMessName, v.toArray(new QPart[0]));

            } else if (ctx.tag.equals(PORTTYPE)) {

                WSDLPort port = new WSDLPort();
                // Port key: impl namespace plus portType name, which a binding's type attribute
                // must resolve to for the definitions step to find the port.
                port.qname = new QName(resolvePrefix("impl"), ctx.getAttribute(nameQName));
                port.ops = (WSDLOperation[]) v.toArray(new WSDLOperation[0]);

                gleaner.ports.put(port.qname, port);

            } else if (ctx.tag.equals(OPERATION) && ctx.parent.tag.equals(PORTTYPE)) {

                // Empty arrays let the signature code below index in and out without null checks.
                if (op.out == null) {
                    op.out = new QPart[0];
                }
                if (op.in == null) {
                    op.in = new QPart[0];
                }
                Vector sig = new Vector();

                String parameterOrder = ctx.getLocalAttribute(parameterOrderQName);
                // parameterOrder is split on single spaces; each token resolves like other names,
                // so unprefixed tokens get the empty namespace. Inputs not listed are appended in
                // message order.
                if (parameterOrder != null) {
                    int start = 0;
                    for (int end = parameterOrder.indexOf(' ', start); end!= -1; end = parameterOrder.indexOf(' ', start )) {
                        sig.add(resolveQName(parameterOrder.substring(start, end)));
                        start = end+1;
                    }
                    if (start<parameterOrder.length()) {
                        sig.add(resolveQName(parameterOrder.substring(start)));
                    }

                    if (op.in!= null)
                    for (int i=0; i< op.in.length; i++) {
                        if (!sig.contains(op.in[i].name))
                            sig.add(op.in[i].name);
                    }
                } else {
                    if (op.in!=null)
                    for (int i=0; i< op.in.length; i++) {
                        sig.add(op.in[i].name);
                    }
                }
                // Outputs not yet in the signature are appended. Example without parameterOrder:
                // in [a, b] and out [b, r] give sig [a, b, r].
                int unlistedouts=0;
                int possibleResultPos=-1;
                if (op.out!=null)
                for (int i=0; i< op.out.length; i++) {
                    if (!sig.contains(op.out[i].name)) {
                        sig.add(op.out[i].name);
                        unlistedouts++;
                        possibleResultPos=i;
                    }
                }
                // When exactly one output was unlisted it is the return value: removed from the
                // signature, its index in out kept. In the example result is r, resultPos 1 and
                // the signature becomes [a, b]; with two or more they all stay as arguments.
                if (unlistedouts==1) {
                    op.result = (QName)sig.lastElement();
                    sig.remove(op.result);
                    op.resultPos=possibleResultPos;
                }
                // sigInPos and sigOutPos give, per signature slot, the index in in and out or -1;
                // inSigPos and outSigPos are the inverses. For the example: sigInPos [0, 1],
                // sigOutPos [-1, 0], inSigPos [0, 1], outSigPos [1, -1].
                op.sigInPos = new int[sig.size()];
                op.sigOutPos = new int[sig.size()];
                op.inSigPos = new int[op.in.length];
                op.outSigPos = new int[op.out.length];
                for (int i=0; i<op.inSigPos.length; i++) {
                    op.inSigPos[i]=-1;
                }
                for (int i=0; i<op.outSigPos.length; i++) {
                    op.outSigPos[i]=-1;
                }
                op.signature=new QName[sig.size()];
                for (int i=0; i< op.sigInPos.length; i++) {
                    QName arg = (QName)sig.elementAt(i);
                    op.signature[i] = arg;
                    op.sigInPos[i] = -1;
                    for (int j=0; j< op.in.length; j++) {
                        if (arg.equals(op.in[j].name)) {
                            op.sigInPos[i] = j;
                            op.inSigPos[j] = i;
                        }
                    }
                    op.sigOutPos[i] = -1;
                    for (int j=0; j< op.out.length; j++) {
                        if (arg.equals(op.out[j].name)) {
                            op.sigOutPos[i] = j;
                            op.outSigPos[j] = i;
                        }
                    }
                }
                // The operation shares the gleaner's types table itself, so types added later are
                // visible through it.
                op.types = gleaner.types;

                // Added to the enclosing portType's collector, which becomes port.ops when the
                // portType closes.
                v.add(op);

            } else if (ctx.tag.equals(COMPLEXTYPE)) {

                    // Names containing FaultType lose their last four characters, e.g. MyFaultType
                    // becomes MyFault.
                    if (name.indexOf("FaultType") != -1)
                        name = name.substring(0, name.length()-4);

                    QName qname;
                    // Anonymous types use the raw targetNamespace in a QNameElement; named types
                    // map the targetNamespace back through lookupNamespace.
                    if (isElement) {
                        qname = new QNameElement(ctx.getAttribute(xsdTargetNSQName), name);
                    } else
                        qname = new QName(lookupNamespace(ctx.getAttribute(xsdTargetNSQName)), name);

                    // A collector starting with a bare QName is stored as a single part of that
                    // type with 0 to Integer.MAX_VALUE occurrences; otherwise the parts become a
                    // QPart array, except for types whose name contains ResourcePropertyDocument,
                    // which are not stored.
                    if (v.size() >0 && v.firstElement() instanceof QName) {

                        QPart p = new QPart(qname, (QName) v.firstElement(), 0, java.lang.Integer.MAX_VALUE, false, isQualified(ctx, name));
                        gleaner.types.put(qname, p);

                    } else {
                        if (qname.getLocalPart().indexOf("ResourcePropertyDocument") == -1) {
                            gleaner.types.put(qname, v.toArray(new QPart[0]));
                        }
                    }


                    // Reset so the next xsd:element is treated as top-level again.
                    name = null;

                    // The recorded extension is merged when definitions closes.
                    if (base != null) {
                        gleaner.extensions.put(qname, base);
                        base = null;
                    }

            } else if (ctx.tag.equals(DEFINITIONS)) {

                // 1. A type may extend a base declared after it, so the
                // inherited parts are merged in only now that all types are known.
                // The gleaner.extensions hashtable is that list.
                Enumeration subclasses = gleaner.extensions.keys();
                Vector extendedSubclasses = new Vector(5);
                while (subclasses.hasMoreElements()) {
                    QName subclass = (QName)subclasses.nextElement();
                    // extendedSubclasses lists types already merged, including parents merged
                    // through recursion, so none is merged twice.
                    if (extendedSubclasses.contains(subclass)) {
                        continue;
                    }
                    QName parent = (QName)gleaner.extensions.get(subclass);
                    extendClass(subclass, parent, extendedSubclasses);
                }

                // 2. Attach each service address to the port of its binding
                // and copy the binding's soapActions onto the port's operations.
                Enumeration en = locations.keys();


                while (en.hasMoreElements()) {
                    QName binding = (QName)en.nextElement();
                    String location = (String)locations.get(binding);
                    // The binding must have been declared and its type must name a known portType,
                    // otherwise the parse fails.
                    QName portQName = (QName)bindings.get(binding);
                    if (portQName==null)
                        throw new SAXException(WsosgiMessages.getString("WSDLHandler.Couldn__t_find_port_for", new Object[] { binding }));
                    WSDLPort port = (WSDLPort)gleaner.ports.get(portQName);

                    if (port == null)
                        throw new SAXException(WsosgiMessages.getString("WSDLHandler.Couldn__t_find_port", new Object[] {portQName}));

                    // Non-null here: every binding put into bindings got an action table at the
                    // same time.
                    Hashtable actions = (Hashtable)bindingsActionTable.get(binding);
                    WSDLOperation[] ops = port.ops;

                    for(int i=0; i < ops.length; i++) {
                        String action = (String)actions.get(ops[i].qname);
                        if(action!=null)
                            ops[i].soapAction = action;
                    }

                    // A port reached from several services keeps whichever location is enumerated
                    // last.
                    port.location = location;
                }

                // 3. Remove the ports that got no location from any service.
                boolean needToDelete=true;
                // Each pass removes at most one port and then enumerates afresh, so no key is
                // removed from an enumeration still in use; the loop ends after a pass that finds
                // none.
                while (needToDelete) {
                    needToDelete=false;
                    en = gleaner.ports.keys();
                    while (en.hasMoreElements()) {
                        QName portQName = (QName)en.nextElement();
                        WSDLPort port = (WSDLPort)gleaner.ports.get(portQName);
                        if (port.location==null) {
                            needToDelete=true;
                            gleaner.ports.remove(portQName);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SAXException(e.getLocalizedMessage());
        }
    }

    /**
     * Replaces a changed namespace with its original namespace if one is known.
     * @param uri namespace to look up
     * @return String the original namespace, otherwise the passed in uri
     */
    private String lookupNamespace(String uri) {

        String originalNS = null;
        if (reverseMap != null && reverseMap.containsKey(uri)) {
            originalNS = (String) reverseMap.get(uri);
        } else {
            originalNS = uri;
        }

        return originalNS;
    }

    /**
     * Extends ancestors first, so the parent's parts already include the grandparent's. The
     * subclass then keeps its own parts, followed by parent parts whose names it does not
     * redeclare. Types that are not both QPart arrays are left as they are.
     */
    private void extendClass(QName subclass, QName parent, Vector extendedSubclasses) {

        // Recursion stops at a parent already merged or one with no recorded base.
        if (extendedSubclasses.contains(parent)) {
            // parent already extended
        } else {
            QName grandparent = (QName) gleaner.extensions.get(parent);
            if (grandparent != null) {
                extendClass(parent, grandparent, extendedSubclasses);
            }
        }

        // Missing entries or single-QPart types mark the subclass done without merging.
        Object subParts = gleaner.types.get(subclass);
        Object parentParts = gleaner.types.get(parent);
        if (!(subParts instanceof QPart[]) || !(parentParts instanceof QPart[])) {
            extendedSubclasses.add(subclass);
            return;
        }
                    QPart[] qparts = (QPart[])subParts;
                    QPart[] parentQParts = (QPart[])parentParts;
        // overlap counts parent parts whose name also appears in the subclass, sizing the merged
        // array: subclass [x, y] and parent [y, z] give overlap 1 and merged [x, y, z].
        int overlap = 0;
        for (int i=0; i < parentQParts.length; i++) {
            boolean found=false;
            for (int j=0; j< qparts.length; j++) {
                if (parentQParts[i].name.equals(qparts[j].name))
                    found = true;
            }
            if (found) {
                overlap++;
            }
        }
        QPart[]newparts = new QPart[qparts.length+parentQParts.length-overlap];

        int j=0;
        for (j=0; j< qparts.length; j++) {
            newparts[j]=qparts[j];
        }
        for (int i=0; i < parentQParts.length; i++) {
            boolean found = false;
            if (overlap > 0) {
                for (int k = 0; k < qparts.length; k++) {
                    if (parentQParts[i].name.equals(qparts[k].name))
                        found = true;
                }
            }
            if (!found) {
                newparts[j++]=parentQParts[i];
            }
        }
        gleaner.types.put(subclass, newparts);
        extendedSubclasses.add(subclass);

    }

    /**
     * Prints each element's string form to standard output, one per line.
     */
    void dumpTags(Vector tags) {

        Enumeration en = tags.elements();
        while(en.hasMoreElements()) {
            System.out.println(en.nextElement());
        }
    }

    /**
     * Stack of prefix declarations, newest first, so the innermost declaration of a prefix shadows
     * outer ones.
     */
    @SuppressWarnings("unchecked")
    Vector prefixList = new Vector();
    /**
     * One prefix declaration as reported to startPrefixMapping, its namespace already mapped
     * through reverseMap.
     */
    static class PrefixMap {

        String prefix;
        String namespace;

        PrefixMap(String p, String n) {
            prefix = p;
            namespace = n;
        }
    }

    /**
     * Splits at the first colon: tns:Foo gives the namespace of the innermost tns declaration with
     * local part Foo, while an unprefixed name gets the empty namespace rather than the document
     * default.
     */
    public QName resolveQName(String name) {

        int colon = name.indexOf(':');
        if (colon != -1) {
            String prefix = name.substring(0,colon);
            name = name.substring(colon+1);
            return new QName(resolvePrefix(prefix), name);
        } else {
            return new QName("", name);
        }

    }

    /**
     * Same as the one-argument form, but unprefixed names take defaultNS.
     */
    public QName resolveQName(String name, String defaultNS) {

        int colon = name.indexOf(':');
        if (colon != -1) {
            String prefix = name.substring(0,colon);
            name = name.substring(colon+1);
            return new QName(resolvePrefix(prefix), name);
        } else {
            return new QName(defaultNS, name);
        }

    }

    /**
     * Searches newest first and compares trimmed prefixes; a null prefix matches only a null
     * entry. An undeclared prefix throws a RuntimeException.
     */
    private String resolvePrefix(String prefix) {

        for (int i= 0; i < prefixList.size(); i++) {
            PrefixMap p = (PrefixMap)prefixList.elementAt(i);
            if ((prefix != null && p.prefix != null && p.prefix.trim().equals(prefix.trim())) || (prefix == null && p.prefix == null)) {
                return p.namespace;
            }
        }
        throw new RuntimeException(WsosgiMessages.getString("WSDLHandler.Couldn__t_resolve", new String[] {prefix}));

    }

    /**
     * Removes the newest matching declaration, undoing the push in startPrefixMapping; unlike
     * resolvePrefix it compares without trimming, and a prefix with no entry throws.
     */
    public void endPrefixMapping(String prefix) throws SAXException {

        super.endPrefixMapping(prefix);
        for (int i= 0; i < prefixList.size(); i++) {
            PrefixMap p = (PrefixMap)prefixList.elementAt(i);
            if ((prefix != null && p.prefix != null && p.prefix.equals(prefix)) || (prefix == null && p.prefix == null)) {
                prefixList.remove(i);
                return;

            }
        }
        throw new RuntimeException(WsosgiMessages.getString("WSDLHandler.Couldn__t_find", new String[] {prefix}));

    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {

        super.startPrefixMapping(prefix, uri);

        // Swaps a changed namespace for its original, so every QName resolved through this prefix
        // uses the original namespace.
        if (reverseMap != null && reverseMap.containsKey(uri)) {
            String originalNS = (String) reverseMap.get(uri);
            uri = originalNS;
        }

        // Index 0 puts the newest declaration first, where resolvePrefix looks first.
        prefixList.add(0,new PrefixMap(prefix, uri));

    }
}
