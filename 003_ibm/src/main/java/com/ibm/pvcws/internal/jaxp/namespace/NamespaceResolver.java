package com.ibm.pvcws.internal.jaxp.namespace;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;

import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Utility class to directly resolve mapping between namespace URI <--> prefix.
 * Provide utility functions to quickly access known namespace mappings:
 * <ul>
 *   <li> <code>getNamespaceURI</code>: prefix to namespace URL
 *   <li> <code>getPrefix</code>: namespace URL to prefix
 *   <li> <code>isDefinedNamespaceURI</code>: check if namespace mapping is known (by namespace URL)
 *   <li> <code>isDefinedPrefix</code>: check if namespace mapping is known (by prefix)
 * </ul>
 */
public class NamespaceResolver {
    /** Namespace URI for unqualified elements. */
    public static final String NSURI_UNQUALIFIED="";

    /** Namespace prefix for namespace URI of unqualified elements. */
    public static final String NSPREFIX_UNQUALIFIED="";

    /**
     * Parse a string representation for a qualified name (prefix:localPart)
     * into an instance of QName.
     *
     * @param qname string representation for a qualified name
     * @param attribute true if this qualified name belongs to an attribute
     * @param node SAX node for resolving namespace mapping.
     * @return QName instance
     */
    public static QName createQName(String qname, boolean attribute, Elem node) throws SAXException {
        // Only the first colon splits the name. Everything after it, including any further colons,
        // becomes the local part.
        int i;
        for (i=0; i<qname.length(); ++i) {
            if (qname.charAt(i)==':')
                break;
        }
        if (i==qname.length()) {
            // Unprefixed attributes never take the default namespace. An unprefixed element takes
            // it only when some ancestor declares the "" prefix.
            if (attribute==true)
                return new QName(qname);
            else if (isDefinedPrefix(NSPREFIX_UNQUALIFIED, node)==true) {
                // found a namespace definition for "" which is the
                // default namespace for all unprefixed elements
                String url=getNamespaceURI(NSPREFIX_UNQUALIFIED, node);
                String localPart=qname;
                return new QName(url, localPart);
            } else {
                return new QName(qname);
            }
        }
        // otherwise we know for sure the there is a prefix

        String prefix=qname.substring(0, i);
        // An undeclared prefix throws a SAXException rather than producing a QName with no
        // namespace.
        String url=getNamespaceURI(prefix, node);
        String localPart=qname.substring(i+1);

        return new QName(url, localPart);
    }
    
    /**
     * Lookup namespace URI for namespace <code>prefix</code>. When namespace is not defined
     * a <code>SAXException</code> is thrown. 
     *
     * @param prefix namespace prefix, "" for unqualified elements
     * @return namespace URI
     * @param node SAX node for resolving namespace mapping.
     */
    public static String getNamespaceURI(String prefix, Elem node) throws SAXException {

        if (prefix==null)
            throw new IllegalArgumentException();
            
        // The search walks from node to the root, so the innermost declaration wins. Within a
        // single element, the first matching declaration wins.
        for ( ; node != null ; node = node.getParent() ) {

            Enumeration decls = node.getNSDecls();
            if (decls != null) {

                while(decls.hasMoreElements())
                {
                    NSDecl decl=(NSDecl)decls.nextElement();
                    if (prefix.equals(decl.getPrefix())) {
                        return decl.getURL(); // found the matching prefix -> namespace
                    }
                }
            }
        }
        // scanned all namespace declarations without finding the prefix
        throw new SAXException(Messages.getString("NamespaceResolver.unknown_namespace",
            new String[] {prefix}));
    }

    /**
     * Lookup namespace prefix for namespace <code>namespaceURI</code>.
     * Note: this method uses the the <emph>first</emph> prefix found while searching
     * up the XML hierarchy, resulting in unpredictable results for namespace
     * definitions with multiple prefixes.
     * When namespace is not defined null is returned.
     *
     * @param namespaceURI namespace URI 
     * @return namespace prefix, "" for default namespace, null if not defined
     * @param node SAX node for resolving namespace mapping.
     */
    public static String getPrefix(String namespaceURI, Elem node) {

        if (namespaceURI==null)
            throw new IllegalArgumentException();
        for ( ; node != null ; node = node.getParent() ) {

            Enumeration decls = node.getNSDecls();
            if (decls != null) {

                while(decls.hasMoreElements())
                {
                    NSDecl decl=(NSDecl)decls.nextElement();
                    if (namespaceURI.equals(decl.getURL())) {
                        return decl.getPrefix();
                    }
                }
            }
        }
        // scanned all namespace declarations without finding the namespace
        return null;
    }
    
    /**
     * Counts all the namespaces with a prefix starting with a certain sequence.
     * 
     *
     * @param prefixStartsWith substring to search for in prefixes
     * @return number of namespaces found that have matching prefixes
     * @param node SAX node for resolving namespace mapping.
     */
    public static int countPrefix(String prefixStartsWith, Elem node) {
        int count=0;

        for ( ; node != null ; node = node.getParent() ) {

            Enumeration decls = node.getNSDecls();
            if (decls != null) {

                while(decls.hasMoreElements())
                {
                    NSDecl decl=(NSDecl)decls.nextElement();
                    String prefix=decl.getPrefix();
                    // Declarations are counted on every ancestor, so a prefix that is redeclared
                    // on several levels counts more than once. A null prefixStartsWith throws a
                    // NullPointerException here.
                    if (prefix.startsWith(prefixStartsWith)) {
                        ++count;
                    }
                }
            }
        }
        // scanned all namespace declarations 
        return count;
    }

    /**
     * Return true if this namespace URI is defined in the current environment.
     *
     * @param namespaceURI namespace URI
     * @return true defined, false undefined
     * @param node SAX node for resolving namespace mapping.
     */
    public static boolean isDefinedNamespaceURI(String namespaceURI, Elem node) {
        // A null namespaceURI throws IllegalArgumentException from getPrefix.
        return getPrefix(namespaceURI, node) != null;
    }

    /**
     * Return true if this prefix is defined the current environment.
     *
     * @param prefix namespace prefix
     * @param node SAX node for resolving namespace mapping.
     * @return true defined, false undefined
     */
    public static boolean isDefinedPrefix(String prefix, Elem node) {
        try {
            getNamespaceURI(prefix, node);
            return true;
        } catch(SAXException e) {
            return false;
        }
    }

    /**
     * Return true if the prefix (for the current scope) equals "".
     *
     * @param namespaceURI namespace URI
     * @param node SAX node for resolving namespace mapping.
     * @return true is default namespace, false not defined or mapped to a non-empty prefix
     */
    public static boolean isDefaultNamespace(String namespaceURI, Elem node) {
        String prefix=getPrefix(namespaceURI, node);
        return "".equals(prefix);
    }

    /**
     * Return string representation for a qualified name.
     *
     * @param name qualified name
     * @param node SAX node for resolving namespace mapping.
     * @return string representation of qualified name, null if the namespace has no prefix in scope
     */
    public static final String toXMLString(QName name, Elem node) {

        String namespaceURI=name.getNamespaceURI();
        String localPart=name.getLocalPart();

        // A name with no namespace is written without a prefix, even if a default namespace is in
        // scope.
        if (namespaceURI==null || NSURI_UNQUALIFIED.equals(namespaceURI))
            // no namespace specified
            return localPart; // default prefix applies

        String prefix=NamespaceResolver.getPrefix(namespaceURI, node);
        if (prefix==null)
            return null;

        // The empty prefix means the URI is the default namespace, so no colon is written.
        if (prefix.length()==0)
            return localPart;
        else
            return prefix+":"+localPart;
    }


}
