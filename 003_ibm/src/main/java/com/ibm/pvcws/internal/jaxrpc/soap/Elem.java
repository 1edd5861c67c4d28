package com.ibm.pvcws.internal.jaxrpc.soap;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxp.util.AttributesImpl;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A node of the SOAP message tree: an element with its name, parent, children, attributes and
 * the namespace declarations made on it. Text content is a {@link Text} child and is kept in its
 * escaped (character data) form, so it is written out as it is.
 * <p>
 * The constructors link the node to its parent; the parent takes it as a child with addChild.
 */
public class Elem {

    /**
     * The xml prefix is bound to this namespace by the XML spec and is never declared, so
     * attributes in it are written as xml:name.
     */
    private static final String XML_NS="http://www.w3.org/XML/1998/namespace";

    public QName qName;
    public Elem parent;
    /** child nodes (Elem and Text), null when there are none */
    public Vector children=null;
    /** an AttributesImpl of Attribute objects, null when there are none */
    public Attributes attrs=null;
    /** NSDecl objects declared on this element, null when there are none */
    public Vector nsDecls;
    /** declarations set aside by canonicalization */
    public Vector redeclNS=null;

    public Elem(QName qName, Elem parent) {
        this(qName, parent, null);
    }

    public Elem(QName qName, Elem parent, Vector nsDecls) {
        this.qName=qName;
        this.parent=parent;
        this.nsDecls=nsDecls;
    }

    public QName getQName() {
        return qName;
    }

    public Elem getParent() {
        return parent;
    }

    public void setParent(Elem parent) {
        this.parent=parent;
    }

    /**
     * Does not set the child's parent; addChild(child, true) does.
     */
    public void addChild(Elem child) {
        if (children==null)
            children=new Vector();
        children.addElement(child);
    }

    /** @param setParent true to make this element the child's parent too */
    public void addChild(Elem child, boolean setParent) {
        addChild(child);
        if (setParent)
            child.parent=this;
    }

    /**
     * Does not set the child's parent. An index outside 0..size throws
     * ArrayIndexOutOfBoundsException.
     */
    public void insertChildAt(Elem child, int index) {
        if (children==null)
            children=new Vector();
        children.insertElementAt(child, index);
    }

    public void delChild(Elem child) {
        if (children!=null)
            children.removeElement(child);
    }

    /** @return the child at index, or null when out of range */
    public Elem getChild(int index) {
        if (children==null || index<0 || index>=children.size())
            return null;
        return (Elem) children.elementAt(index);
    }

    /** @return the first child element of that name, or null */
    public Elem getChild(QName name) {
        if (children!=null && name!=null) {
            for (Enumeration e=children.elements(); e.hasMoreElements(); ) {
                Elem child=(Elem) e.nextElement();
                // Comparing from the given name lets a child with a null qName simply not match.
                if (name.equals(child.qName))
                    return child;
            }
        }
        return null;
    }

    /** @return the first child element of that local name, in any namespace, or null */
    public Elem getChild(String localName) {
        if (children!=null && localName!=null) {
            for (Enumeration e=children.elements(); e.hasMoreElements(); ) {
                Elem child=(Elem) e.nextElement();
                if (child.qName!=null && localName.equals(child.qName.getLocalPart()))
                    return child;
            }
        }
        return null;
    }

    /** @return the children (empty when there are none) */
    public Enumeration getChildren() {
        return (children==null) ? new Vector().elements() : children.elements();
    }

    public int getNbrChildren() {
        return (children==null) ? 0 : children.size();
    }

    /** @param skipBlankText true to leave out Text children of white space only */
    public int getNbrChildren(boolean skipBlankText) {
        if (!skipBlankText)
            return getNbrChildren();
        int n=0;
        for (Enumeration e=getChildren(); e.hasMoreElements(); ) {
            if (!((Elem) e.nextElement()).isEmptyTextElem())
                ++n;
        }
        return n;
    }

    /** @return true for a Text of white space only */
    public boolean isEmptyTextElem() {
        return false;
    }

    public void addAttribute(Attribute attribute) {
        if (attrs==null)
            attrs=new AttributesImpl(null, this);
        ((AttributesImpl) attrs).addAttribute(attribute);
    }

    /** @return the attribute of that name, or null */
    public Attribute getAttribute(QName name) {
        for (Enumeration e=getAttributes(); e.hasMoreElements(); ) {
            Attribute a=(Attribute) e.nextElement();
            if (a.name.equals(name))
                return a;
        }
        return null;
    }

    /** @return the Attribute objects (empty when there are none) */
    public Enumeration getAttributes() {
        Vector v=(attrs==null) ? null : ((AttributesImpl) attrs).getAttributes();
        return (v==null) ? new Vector().elements() : v.elements();
    }

    public void addNSDecl(NSDecl decl) {
        if (nsDecls==null)
            nsDecls=new Vector();
        nsDecls.addElement(decl);
    }

    /** @return the NSDecl objects declared on this element (empty when there are none) */
    public Enumeration getNSDecls() {
        return (nsDecls==null) ? new Vector().elements() : nsDecls.elements();
    }

    public String toXMLString(boolean xmlDecl) throws SAXException {
        return toXMLString(xmlDecl, false);
    }

    /**
     * Writes this element and its content as XML.
     *
     * @param xmlDecl true to begin with an XML declaration
     * @param exact true to write empty elements as start and end tag (the canonical form, after
     *        canonicalization has set the declarations), false to write them as empty-element
     *        tags. Both forms write the declarations the tree holds on the elements written, and
     *        a name whose namespace is not declared in the text gets a declaration where it is
     *        used (with the prefix in scope in the tree, if any), so the text stands alone
     */
    public String toXMLString(boolean xmlDecl, boolean exact) throws SAXException {
        StringBuffer sb=new StringBuffer();
        if (xmlDecl)
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Scope starts empty, so no declaration on an ancestor that is not written is assumed. A
        // name needing one gets its own declaration, and the text stands alone.
        write(sb, new Vector(), exact);
        return sb.toString();
    }

    public String toString() {
        try {
            return toXMLString(false, false);
        } catch (SAXException e) {
            return String.valueOf(qName);
        }
    }

    /**
     * @param scope prefix and URI pairs (String[2]) declared in the text written so far, innermost
     *        last
     */
    void write(StringBuffer sb, Vector scope, boolean exact) {
        // A node without a name has no tag; only its children are written, in the caller's scope.
        if (qName==null) {
            for (Enumeration e=getChildren(); e.hasMoreElements(); )
                ((Elem) e.nextElement()).write(sb, scope, exact);
            return;
        }
        // Declarations made on this element hold only for it and its content. setSize(mark) drops
        // them after the end tag, so siblings do not see them.
        int mark=scope.size();
        StringBuffer decls=new StringBuffer();
        for (Enumeration e=getNSDecls(); e.hasMoreElements(); ) {
            NSDecl decl=(NSDecl) e.nextElement();
            // The tree's own declarations are always written, even when the same binding is
            // already in scope.
            declare(decl.getPrefix(), decl.getURL(), scope, decls);
        }
        // The element name is resolved before the attributes, so its declaration comes first and
        // attributes can reuse its prefix.
        String name=name(qName, false, scope, decls);
        StringBuffer atts=new StringBuffer();
        for (Enumeration e=getAttributes(); e.hasMoreElements(); ) {
            Attribute a=(Attribute) e.nextElement();
            atts.append(' ').append(name(a.name, true, scope, decls)).append("=\"");
            escape(a.value, true, atts);
            atts.append('"');
        }
        // All xmlns declarations go before the ordinary attributes.
        sb.append('<').append(name).append(decls).append(atts);
        // Example: with exact set, an empty element is written as <a></a> rather than <a/>.
        if (getNbrChildren()==0 && !exact) {
            sb.append("/>");
        } else {
            sb.append('>');
            for (Enumeration e=getChildren(); e.hasMoreElements(); )
                ((Elem) e.nextElement()).write(sb, scope, exact);
            sb.append("</").append(name).append('>');
        }
        scope.setSize(mark);
    }

    private static String lookup(Vector scope, String prefix) {
        // Innermost bindings are last, so the search runs backwards and the nearest one wins. The
        // empty prefix stands for the default namespace.
        for (int i=scope.size()-1; i>=0; --i) {
            String[] pair=(String[]) scope.elementAt(i);
            if (pair[0].equals(prefix))
                return pair[1];
        }
        return null;
    }

    private static void declare(String prefix, String uri, Vector scope, StringBuffer decls) {
        scope.addElement(new String[] {prefix, uri});
        decls.append(" xmlns");
        // An empty prefix declares the default namespace. With an empty uri it writes xmlns="",
        // which undeclares it.
        if (prefix.length()>0)
            decls.append(':').append(prefix);
        decls.append("=\"");
        escape(uri, true, decls);
        decls.append('"');
    }

    /** @return the prefixed name, declaring its namespace in scope when needed */
    private String name(QName name, boolean attribute, Vector scope, StringBuffer decls) {
        String uri=name.getNamespaceURI();
        String local=name.getLocalPart();
        // An unprefixed attribute is in no namespace anyway. An element is in no namespace only
        // once a non-empty default namespace in scope has been undeclared.
        if (uri==null || uri.length()==0) {
            String def=lookup(scope, "");
            if (!attribute && def!=null && def.length()>0)
                declare("", "", scope, decls);
            return local;
        }
        if (attribute && uri.equals(XML_NS))
            return "xml:"+local;
        String prefix=name.getPrefix();
        // The name's own prefix is kept when it is bound to the same URI here.
        if (prefix.length()>0 && uri.equals(lookup(scope, prefix)))
            return prefix+":"+local;
        // Otherwise a prefix already bound to uri is reused, innermost first, unless an inner
        // declaration rebinds it. Attributes never use the default namespace, because an
        // unprefixed attribute has no namespace.
        for (int i=scope.size()-1; i>=0; --i) {
            String[] pair=(String[]) scope.elementAt(i);
            if (pair[1].equals(uri) && (!attribute || pair[0].length()>0)
                && uri.equals(lookup(scope, pair[0])))
                return (pair[0].length()==0) ? local : pair[0]+":"+local;
        }
        // Falls back to the prefix the tree holds for uri, if any.
        if (prefix.length()==0)
            prefix=NamespaceResolver.getPrefix(uri, this);
        // not declared in the text written so far: declared here
        if (prefix==null || lookup(scope, prefix)!=null || (attribute && prefix.length()==0)) {
            int n=0;
            do {
                prefix="ns"+(n++);
            } while (lookup(scope, prefix)!=null);
        }
        declare(prefix, uri, scope, decls);
        return (prefix.length()==0) ? local : prefix+":"+local;
    }

    /** Escapes text as character data, or as an attribute value. */
    static void escape(String s, boolean attribute, StringBuffer sb) {
        // A null string writes nothing.
        if (s==null)
            return;
        for (int i=0; i<s.length(); ++i) {
            char c=s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            // Attribute values are written between double quotes, so there '"' is escaped and '>'
            // is left as is. In text it is the other way round.
            case '>': sb.append(attribute ? ">" : "&gt;"); break;
            case '"': sb.append(attribute ? "&quot;" : "\""); break;
            // CR is always written as a character reference, and in attribute values so are tab
            // and newline. This keeps a parser's line-end and attribute-value normalization from
            // changing them on reading.
            case '\r': sb.append("&#xD;"); break;
            case '\t': sb.append(attribute ? "&#x9;" : "\t"); break;
            case '\n': sb.append(attribute ? "&#xA;" : "\n"); break;
            default: sb.append(c);
            }
        }
    }
}
