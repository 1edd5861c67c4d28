package com.ibm.pvcws.internal.jaxp.namespace;

import javax.xml.namespace.QName;

/**
 * Namespace prefix and namespace URL pair for a namespace definition
 * in XML documents. Namespace is defined by an element, including the element (qualified name)
 * where the namespace define (xmlns) was found as attribute.
 */
public class NSDecl {
    private String pfx=null;    // prefix, "" for default namespace
    private String url=null;    // namespace URL
    private QName declElem=null; // element where namespace is defined
    
    // predefined namespace declarations
    public static NSDecl xmlNS=new NSDecl("xml", "http://www.w3.org/XML/1998/namespace");
    /**
     * noNS maps the empty prefix to the empty URL, so lookups for unqualified names find a
     * declaration instead of failing.
     */
    public static NSDecl noNS=new NSDecl("", ""); // "" is non-null and reference "unqualified ns"

    /**
     * Null arguments are stored as "", so getPrefix and getURL never return null. Callers such as
     * NamespaceResolver call equals and startsWith on the results without checking for null.
     */
    public NSDecl(String pfx, String url) {
        if (url==null)
            url="";
        if (pfx==null)
            pfx="";
        this.pfx=pfx;
        this.url=url;
    }

    /**
     * String representation 
     */
    public String toString() {
        StringBuffer sb=new StringBuffer();

        sb.append("xmlns");
        // The null test can never succeed, because the constructor replaces a null prefix with "".
        // An empty prefix prints as a default namespace declaration, xmlns="...".
        if (pfx!=null && pfx.length()>0) {
            sb.append(':');
            sb.append(pfx);
        }
        sb.append("=\"");
        sb.append(url);
        sb.append('"');

        return sb.toString();
    }
    
    /**
     * Return prefix.
     */
    public String getPrefix() {
        return pfx;
    }

    /**
     * Return URL.
     */
    public String getURL() {
        return url;
    }

    /**
     * Get qualified name of element where namespace was defined.
     */
    public QName getQName() {
        return declElem;
    }

    /**
     * Set qualified name of element where namespace was defined.
     */
    public void setQName(QName qn) {
        declElem=qn;
    }
}
