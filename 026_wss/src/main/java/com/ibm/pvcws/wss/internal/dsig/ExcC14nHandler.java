package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxp.util.AttributesImpl;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.util.Comparator;
import com.ibm.pvcws.internal.util.QuickSort;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.TransformHandlerContext;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Exclusive XML canonicalization transform.  This class operates on
 * an Elem (the internal xml representation of a message), rather than
 * operating against a serialized message.
 */
public final class ExcC14nHandler implements TransformHandler {

    /**
     * Static reference to the classname of this class, for use in logging.
     */
    private static final String clsName = ExcC14nHandler.class.getName();
    private static final String ALGORITHM = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String defaultNSPrefix = "#default";

    /**
     * This class is used to order attributes within an <code>Elem</code>
     * and within its children.<p>
     *
     * This class does not belong in the utility package because it
     * directly accesses public fields within JAXRPC's Elem/Attribute
     * elements.<p>
     */
    private static class AttributeNameComparator implements Comparator {
        /**
         * Compares its two arguments for order.  Returns a negative
         * integer, zero, or a positive integer as the first argument is
         * less than, equal to, or greater than the second.<p>
         *
         */
        public int compareTo(Object o1, Object o2) {

            // Assumes local parts are never null; only the namespace URI is checked for null.
            int rc = 0;

            if (o1 == null || o2 == null)
                throw new IllegalArgumentException();

            Attribute at1 = (Attribute)o1;
            Attribute at2 = (Attribute)o2;

            String ns1 = at1.name.getNamespaceURI();
            String ns2 = at2.name.getNamespaceURI();
            String lp1 = at1.name.getLocalPart();
            String lp2 = at2.name.getLocalPart();

            // Attributes without a namespace sort before namespaced ones; namespaced attributes
            // sort by URI first and then by local name, as exclusive canonicalization orders
            // attributes.
            if (ns1 == null) {
                if (ns2 == null)
                    rc = lp1.compareTo(lp2);
                else
                    rc = -1;                            // namespace-less before namespace
            } else if (ns2 == null) {
                rc =  1;                                // namespace before namespace-less
            } else {
                rc = ns1.compareTo(ns2);
                if (rc == 0)
                    rc = lp1.compareTo(lp2);
            }

            return rc;
        }
    }



    /**
     * This class is used to order namespace declarations within an
     * <code>Elem</code>.<p>
     *
     * This class does not belong in the utility package because it
     * directly accesses public fields within JAXRPC's Elem/NSDecl
     * elements.<p>
     */
    private static class NSDeclComparator implements Comparator {
        /**
         * Compares its two arguments for order.  Returns a negative
         * integer, zero, or a positive integer as the first argument is
         * less than, equal to, or greater than the second.<p>
         *
         */
        public int compareTo(Object o1, Object o2) {

            NSDecl ns1 = (NSDecl)o1;
            NSDecl ns2 = (NSDecl)o2;
            // Declarations are ordered by prefix alone; the empty default prefix sorts first,
            // since an empty string compares less than any other.
            return ns1.getPrefix().compareTo(ns2.getPrefix());
        }
    }



    private interface ElemHandler {

        /**
         * Process the given element.
         */
        void handle(Elem ee) throws WSSException;

        /**
         * Decide whether or not to continue traversing.
         * @return true if should continue traversing, false if should stop traversing
         */
        boolean continueTraversal();

        /**
         * Decide whether or not to stop traversing on this particular element
         * @return true if should NOT traverse this Elem, false otherwise
         */
        boolean skipElem(Elem ee);
    }

    /**
     * This class is used to order attributes within an <code>Elem</code>
     * and within its children.<p>
     *
     * This class does not belong in the utility package because it
     * directly accesses public fields within JAXRPC's Elem/Attrbute
     * elements.<p>
     */
    private static class AttributeSorter implements ElemHandler {
        AttributeSorter() {
        }

        public void handle(Elem ee) throws WSSException {
            // order attributes...
            if (ee.attrs != null) {
                AttributeNameComparator namec = new AttributeNameComparator();
                // Sorts the attributes vector in place; QuickSort receives an inclusive last
                // index, so an empty vector passes -1.
                Vector attrs = ((AttributesImpl)ee.attrs).getAttributes();
                if (attrs != null)
                    QuickSort.sort(attrs, 0, (attrs.size() - 1), namec);
            }

            // order namespace declarations...
            if (ee.nsDecls != null) {
                NSDeclComparator nsc = new NSDeclComparator();
                // Sorts the element's declarations in place; after the swap this is the redeclared
                // set, shared with whatever vector it was copied from.
                QuickSort.sort(ee.nsDecls, 0, (ee.nsDecls.size() - 1), nsc);
            }
        }
        public boolean continueTraversal() { return true; }

        public boolean skipElem(Elem ee) {
            if (ee instanceof Text)
                return true;
            else
                return false;
        }
    }

    /**
     * This class is used to detect whether a namespace is used within an
     * <code>Elem</code>.
     */
    private static class NSUseHandler implements ElemHandler {

        private String url = null;
        boolean used = false;

        NSUseHandler(NSDecl nd) {
            url = nd.getURL();
        }

        public void handle(Elem ee) throws WSSException {
            // Assumes the element's QName namespace URI is never null; an element in no namespace
            // gives an empty string here.
            if (ee.qName.getNamespaceURI().equals(url)) {
                used = true;
                // Returning early plus continueTraversal reporting false stops the walk after the
                // first use.
                return;
            }

            if (ee.attrs != null) {
                for (int i = 0; i < ee.attrs.getLength(); ++i) {
                    String ns = ee.attrs.getURI(i);
                    if (ns != null && ns.equals(url)) {
                        used = true;
                        return;
                    }
                }
            }
        }
        /**
         * Checked only after handle, so the traversal stops descending below the element where the
         * first use was found.
         */
        public boolean continueTraversal() { return (!used); }

        public boolean skipElem(Elem ee) {
            if (ee instanceof Text)
                return true;
            else
                return false;
        }
    }

    /**
     * This class is used to redeclare namespaces.
     */
    private static class SwapNSDecls implements ElemHandler {
        SwapNSDecls() { }

        public void handle(Elem ee) throws WSSException {
            // Replaces the element's declarations with its redeclared set; an element with no
            // redeclarations ends up with null nsDecls.
            ee.nsDecls = ee.redeclNS;
        }

        public boolean continueTraversal() {
            return true;
        }

        public boolean skipElem(Elem ee) {
            if (ee instanceof Text)
                return true;
            else
                return false;
        }
    }


    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }

    /**
     * Return the URI that is the identifier for this transform.
     * @return String the unique identifier for this transform (canonicalization method)
     */
    public String getAlias() {
        return ALGORITHM;
    }
    



    /**
     * This method traverses elem and all of its descendants calling
     * handler.handle(Elem ee) on each.
     */
    private static void traverse(Elem root,
                                 ElemHandler handler) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> traverse(");
            msg.append("Elem ee[").append(root.getQName()).append("], ");
            msg.append("ElemHandler eh[").append(handler).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        // The root is always handled, even if skipElem would reject it; skipElem is only checked
        // for children.
        handler.handle(root);
        // continueTraversal is read once per element before its children, so a handler that stops
        // part-way still finishes the current sibling loop, with each remaining child handled
        // before its subtree is cut off.
        if (handler.continueTraversal() && root.children != null) {
            Enumeration elemEnum = root.children.elements();
            while (elemEnum.hasMoreElements()) {
                Elem child = (Elem)elemEnum.nextElement();
                if (handler.skipElem(child))
                    continue;
                traverse(child, handler);
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< traverse(Elem, ElemHandler)");
        }
    }



    /**
     * This method orders the attributes of the given element and all
     * of its descendants.
     */
    static void orderAttributes(Elem root) throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> orderAttributes(");
            msg.append("Elem e[").append(root.getQName()).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        traverse(root, new AttributeSorter());

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "< orderAttributes(Elem)");
        }
    }



    /**
     * Returns true if the specified Elem declares a namespace of the
     * specified URL.
     *
     * @param ee Elem to look at
     * @param url namespace URL to look for
     * @return true if namespace already declared, else false
     */
    private static boolean containsNS(Elem ee, String url)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> containsNS(");
            msg.append("Elem e[").append(ee.getQName()).append("], ");
            msg.append("String url[").append(url).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        if (url == null)
            throw new WSSException(Messages.getString("ExcC14N.illegal_arg"));

        // Matched by URL only; the prefix the URL is bound to is not compared.
        boolean rc = false;     // default is not already declared
        if (ee.nsDecls != null) {
            Enumeration nsEnum = ee.nsDecls.elements();
            while (nsEnum.hasMoreElements()) {
                NSDecl nd = (NSDecl)nsEnum.nextElement();
                if (url.equals(nd.getURL())) {
                    rc = true;  // already declared
                    break;
                }
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< containsNS(Elem, String) returns boolean[" + rc + "]");
        }

        return rc;
    }


    /**
     * This method merges namespace declarations up from Elem e to Elem ee.<p>
     *
     * @param ee namespace declarations initially declared on this element
     * @param e namespace declarations initially declared on an ancestory
     * @return namespace URL of the last merged default or empty declaration, or null
     */
    private static String mergeNSDecls(Elem ee, Elem e)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> mergeNSDecls(");
            msg.append("Elem ee[").append(ee.getQName()).append("], ");
            msg.append("Elem e[").append(e.getQName()).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        String ded_base = null;
        if (e.nsDecls != null) {
            Enumeration elemEnum = e.nsDecls.elements();
            while (elemEnum.hasMoreElements()) {
                NSDecl nd = (NSDecl)elemEnum.nextElement();
                // Duplicates are judged by URL, not prefix, so an ancestor binding another prefix
                // to an already declared URL is not copied.
                if (containsNS(ee, nd.getURL()))
                    continue;
                // Records the URL of a default declaration (empty prefix) or of any declaration
                // with an empty URL; the value returned is the last such one merged from this
                // ancestor, and an empty string means an undeclaration.
                if (("".equals(nd.getPrefix())) || ("".equals(nd.getURL())))
                    ded_base = nd.getURL();
                if (ee.nsDecls == null)
                    ee.nsDecls = new Vector();
                // The ancestor's NSDecl object itself is added, not a copy, so the target and the
                // ancestor share it.
                ee.nsDecls.addElement(nd);
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< mergeNSDecls(Elem, Elem) returns String[" + ded_base + "]");
        }

        return ded_base;
    }


    /**
     * This method merges the ancestral namespace declarations down to
     * declare all of the namespaces inclusively under the specified
     * element.<p>
     *
     * @param e starting element
     * @return true if a non-empty default namespace is inherited
     */
    static boolean collectInheritedNS(Elem e) throws WSSException {

        if (Logger.isDebugLogged())
            Logger.log(4, clsName,
                       "> collectInheritedNS(Elem e[" + e.getQName() + "])");

        boolean rc = false;
        String base_url = null;
        Elem anc = null;

        // start with the parent
        for (anc=e.getParent(); anc != null; anc = anc.getParent()) {
            // Every ancestor up to the document root is merged, not only those inside the target;
            // the nearest ancestor is merged first, so its declaration wins and later duplicates
            // of the same URL are skipped by containsNS.
            base_url = mergeNSDecls(e, anc);
            // Once true, rc stays true, even if a farther ancestor holds only an undeclaration.
            if (!rc) {
                // remember that a non-empty default namespace was merged
                if (base_url != null && base_url.length() > 0)
                    rc = true;
            }
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName,
                       "< collectInheritedNS(Elem) returns boolean[" + rc + "]");

        return rc;
    }


    /**
     * Returns true if the specifed Elem or any of its descendants
     * use the namespace represented by the specified NSDecl.
     *
     * @param ee Elem to start looking from
     * @param nd NSDecl to look for
     * @return true if namespace is used, else false
     */
    private static boolean usesNS(Elem ee, NSDecl nd)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> usesNS(");
            msg.append("Elem e[").append(ee.getQName()).append("], ");
            msg.append("NSDecl n[").append(nd).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        NSUseHandler nuh = new NSUseHandler(nd);
        traverse(ee, nuh);
        boolean rc = nuh.used;

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< usesNS(Elem, NSDecl) returns boolean[" + rc + "]");
        }

        return rc;
    }

    /**
     * Is the specified <code>nd</code> namespace declaration prefix in the
     * non-empty include namespace prefix list of namespaces?<p>
     *
     * @param nd namespace declaration to search for
     * @param incNSPfxList array of included namespace prefixes
     * @return true if in included namespace prefix list
     */
    private static boolean isInNSPfxList(NSDecl nd, String[] incNSPfxList) {
        
        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> isInNSPfxList(");
            msg.append("NSDecl n[").append(nd).append("], ");
            msg.append("String[] incNSPfxList[").append(incNSPfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        boolean rc = false;
        String pfx = nd.getPrefix();
        // The empty default prefix is mapped to the "#default" token, which is how the default
        // namespace appears in an inclusive prefix list.
        if ("".equals(pfx)) {
            pfx = "#default";
        }
        rc = containsNSPrefix(pfx, incNSPfxList);

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< isInNSPfxList(NSDecl, String[]) returns boolean[" + rc + "]");
        }

        return rc;
    }



    /**
     * This method removes the namespace declarations of the given
     * element and its descendants that are neither used nor listed in
     * the inclusive namespace prefix list.<p>
     *
     * @param e node whose subtree is to be searched for unused declarations
     * @param defNS true if non-absolute default namespace defined by ancestor
     * @param incNSPfxList array of included NS prefixes
     */
    static void removeUnusedNS(Elem e, boolean defNS,
                                       String[] incNSPfxList)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> removeUnusedNS(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("boolean existDefault[").append(defNS).append("], ");
            msg.append("String[] incNSPfxList[").append(incNSPfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        // The index advances only when a declaration is kept; a removal shifts the next entry into
        // slot i, so i must stay put.
        for (int i = 0; (e.nsDecls != null && i < e.nsDecls.size()); ) {
            NSDecl nd = (NSDecl)e.nsDecls.elementAt(i);

            // Non-default non-empty namespace
            if ((!("".equals(nd.getPrefix())) && !("".equals(nd.getURL())))) {
                // if namespace is used or incl. NS prefix, retain ...
                if (usesNS(e, nd) || isInNSPfxList(nd, incNSPfxList))
                    ++i;
                else 
                    e.nsDecls.removeElementAt(i);
            }
            // default namespace declaration & undeclaration
            else if (defNS) {
                // The inherited-default flag covers only the first default or empty declaration
                // met on this element; clearing it here means later ones fall to the branches
                // below, and the cleared value is what the children inherit.
                defNS = false;
                if (usesNS(e, nd) || isInNSPfxList(nd, incNSPfxList)) {
                    ++i;
                } else {
                    e.nsDecls.removeElementAt(i);
                }
            }
            // existing absolute default namespace
            else if (("".equals(nd.getPrefix()))) {                
                // A default declaration with a non-empty URL passes true to the descendants; an
                // undeclaration (empty URL) passes false.
                defNS = !("".equals(nd.getURL()));
                if (usesNS(e, nd) || isInNSPfxList(nd, incNSPfxList))
                    ++i;
                else
                    e.nsDecls.removeElementAt(i);
            } else {
                // Reached only for an empty-prefix declaration with an empty URL when no default
                // is in force, so it is dropped without a usage check.
                e.nsDecls.removeElementAt(i);
            }
        }


        if (e.children != null) {
            Enumeration elemEnum = e.children.elements();
            while (elemEnum.hasMoreElements()) {
                Elem child = (Elem)elemEnum.nextElement();
                // Children get the defNS value as updated by this element's own declarations, not
                // the value passed in.
                removeUnusedNS(child, defNS, incNSPfxList);
            }
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< removeUnusedNS(Elem, boolean, String[])");
        }
    }



    /**
     * Finds the NSDecl object from the specified <code>Elem e</code>
     * up to and <i>including</i> <code>Elem root</code> that
     * is declared for the URL specified by <code>url</code>.  Returns
     * null if the URL is not declared or if their is no such ancestor
     * relationship.
     *
     * @param e element to start looking from
     * @param url URL of namespace to obtain declaration for
     * @param root last ancestor to examine
     * @param redeclared get this namespace declaration from redeclNS (versus nsDecls)
     * @return NSDecl representing namespace declaration or null if non-existent
     */
    private static NSDecl getNSDecl(Elem e, String url, Elem root,
                                    boolean redeclared)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> getNSDecl(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("String uri[").append(url).append("], ");
            msg.append("Elem root[").append(root.getQName()).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        if (url == null)
            throw new IllegalArgumentException();

        NSDecl nd = null;
        // The loop stops at the first match, so the result is the declaration nearest to e.
        for (; e != null; e = e.getParent()) {
            Vector nsDecls = null;
            if (redeclared)
                nsDecls = e.redeclNS;
            else
                nsDecls = e.nsDecls;

            if (nsDecls != null) {
                Enumeration nsEnum = nsDecls.elements();
                while (nsEnum.hasMoreElements()) {
                    NSDecl rnd = (NSDecl)nsEnum.nextElement();
                    if (url.equals(rnd.getURL())) {
                        nd = rnd;
                        break;
                    }
                }
            }
            // Stops at root inclusive; if root is not an ancestor of e, the walk goes on to the
            // document root.
            if (nd != null || e == root)
                break;
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                "< getNSDecl(Elem, String, Elem) returns NSDecl["+nd+"]");
        }

        return nd;
    }



    /**
     * This method redeclares the namespace of the given URI on the
     * given element unless it is already redeclared in scope.
     *
     * @param e element to start looking from
     * @param uri URI of namespace to redeclare
     * @param root last ancestor to examine
     */
    private static void redeclare(Elem e, String uri, Elem root)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> redeclare(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("String uri[").append(uri).append("], ");
            msg.append("Elem root[").append(root.getQName()).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        // Looks first at redeclared sets from e up to root; if an element in scope already
        // redeclared this URL, e does not repeat it.
        NSDecl rnd = getNSDecl(e, uri, root, true);
        if (rnd == null) {      // if not already declared
            // Only a URL actually declared in nsDecls between e and root can be redeclared; an
            // undeclared URL is silently ignored.
            NSDecl nd = getNSDecl(e, uri, root, false);

            if (nd != null) {
                if (e.redeclNS == null) {
                    e.redeclNS = new Vector();
                }
                e.redeclNS.addElement(nd);
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< redeclare(Elem, String, Elem)");
        }
    }



    /**
     * This determines if a namespace with the same prefix as the
     * specified NSDecl is already redeclared on the element.
     *
     *  @param e element to examine for redeclNS
     *  @param ns NSDecl to look for
     *  @return true if already redeclared
     */
    private static boolean isInRedeclaredNS(Elem e, NSDecl ns) {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> isInRedeclaredNS(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("NSDecl ns[").append(ns).append("])");
            Logger.log(4, clsName, msg.toString());
        }

    
        boolean rc = false;
        String ns_pfx = ns.getPrefix();
        if (e.redeclNS != null) {
            Enumeration nsEnum = e.redeclNS.elements();
            while (nsEnum.hasMoreElements()) {
                NSDecl ns_saved = (NSDecl)nsEnum.nextElement();
                String ns_pfx_saved = ns_saved.getPrefix();
                // A null prefix matches only another null prefix; an empty-string prefix matches
                // only an empty one.
                if (ns_pfx == null && ns_pfx_saved == null)
                    rc = true;
                else if (ns_pfx != null && ns_pfx.equals(ns_pfx_saved))
                    rc = true;
                if (rc)
                    break;
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< isInRedeclaredNS(Elem, NSDecl) returns boolean[" + rc + "]");
        }

        return rc;
    }



    /**
     * This method redeclares the namespace declarations of the element
     * whose prefixes are in the inclusive namespace prefix list and
     * that are not yet redeclared.
     *
     * @param e element whose namespace declarations are to be examined
     * @param incNSPfxList array of namespace prefixes
     */
    private static void redeclareInclusiveNSPrefix(Elem e, String[] incNSPfxList) {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> redeclareInclusiveNSPrefix(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("String[] incNSPfxList[").append(incNSPfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        if (e.nsDecls != null) {
            Enumeration nsEnum = e.nsDecls.elements();
            while (nsEnum.hasMoreElements()) {
                NSDecl nd = (NSDecl)nsEnum.nextElement();
                if (isInNSPfxList(nd, incNSPfxList)
                    && !isInRedeclaredNS(e, nd)) {
                    if (e.redeclNS == null)
                        e.redeclNS = new Vector();
                    e.redeclNS.addElement(nd);
                }
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< redeclareInclusiveNSPrefix(Elem, String[])");
        }
    }



    /**
     * This method redeclares all the namespaces (and their attributes').
     *
     * @param e element whose subtree is to be traversed
     * @param root element that represents root of c14n tree
     * @param incNSPfxList array of included NS prefixes
     */
    private static void redeclareNS(Elem e, Elem root, String[] incNSPfxList)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> redeclareNS(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("Elem root[").append(root.getQName()).append("], ");
            msg.append("String[] incNSPfxList[").append(incNSPfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        // Text nodes carry no element namespace and are not redeclared or descended into.
        if (!(e instanceof Text)) {
            redeclare(e, e.qName.getNamespaceURI(), root);

            if (e.attrs != null) {
                for (int i = 0; i < e.attrs.getLength(); ++i) {
                    String uri = e.attrs.getURI(i);
                    // Unqualified attributes carry a null or empty URI and need no declaration.
                    if (uri == null || "".equals(uri))
                        continue;
                    redeclare(e, uri, root);
                }
            }

            // inclusive namespace prefixes may not be present
            if (incNSPfxList != null) {
                redeclareInclusiveNSPrefix(e, incNSPfxList);
            }

            if (e.children != null) {
                Enumeration elemEnum = e.children.elements();
                while (elemEnum.hasMoreElements()) {
                    redeclareNS((Elem)elemEnum.nextElement(), root, incNSPfxList);
                }
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< redeclareNS(Elem, Elem, String[])");
        }
    }



    /**
     * This method redeclares all the namespaces (and their attributes')
     * without regard for their original scope declarations.
     *
     * @param e Elem whose subtree is to be traversed
     * @param incNSPfxList array of included NS prefixes
     */
    static void redeclareNS(Elem e, String[] incNSPfxList)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> redeclareNS(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("String[] incNSPfxList[").append(incNSPfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        // The target's own, already pruned, declarations become its redeclared set, so descendants
        // stop searching at the target and never redeclare what it already shows.
        e.redeclNS = e.nsDecls;
        if (e.children != null) {
            Enumeration elemEnum = e.children.elements();
            while (elemEnum.hasMoreElements()) {
                // The target is passed as root, so lookups in getNSDecl never climb above the
                // canonicalized subtree.
                redeclareNS((Elem)elemEnum.nextElement(), e, incNSPfxList);
            }
        }
        // Swapping only after the whole subtree is redeclared keeps getNSDecl able to read the
        // original nsDecls of every element while redeclarations are still being decided.
        traverse(e, new SwapNSDecls());

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< redeclareNS(Elem, String[])");
        }
    }
    

    /**
     * This method determines if the given String matches the list of
     * namespace prefixes.
     *
     * @param pfx namespace prefix to search for
     * @param pfxList array of namespace prefixes
     * @return true if found
     */
    private static boolean containsNSPrefix(String pfx, String[] pfxList) {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> containsNSPrefix(");
            msg.append("String pfx[").append(pfx).append("], ");
            msg.append("String[] pfxList[").append(pfxList).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        boolean rc = false;
        // A null or empty prefix, or a null or empty list, never matches; lookup is a linear,
        // case-sensitive scan.
        if (pfx != null && !"".equals(pfx) && pfxList != null && pfxList.length > 0) {
            for (int i = 0; i < pfxList.length; ++i) {
                if (pfx.equals(pfxList[i])) {
                    rc = true;
                    break;
                }
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< containsNSPrefix(String, String[]) returns boolean[" + rc + "]");
        }

        return rc;
    }



    /**
     * This method scans the namespace declarations within this
     * element and all of its children.  It store the prefixes in a
     * vector for use by createIncNS().
     *
     * @param e element whose subtree is to be traversed
     * @param prefixNSDeclared vector to retain namespace prefixes
     */
    private static void scanNamespaceDecls(Elem e, Vector prefixNSDeclared) {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> scanNamespaceDecls(");
            msg.append("Elem e[").append(e.getQName()).append("], ");
            msg.append("Vector prefixes[").append(prefixNSDeclared).append("])");
            Logger.log(4, clsName, msg.toString());
        }
        
        if (e.nsDecls != null) {
            Enumeration nsEnum = e.nsDecls.elements();
            while (nsEnum.hasMoreElements()) {
                NSDecl nd = (NSDecl)nsEnum.nextElement();
                String prefix = nd.getPrefix();
                if(prefix != null && !prefix.equals("")){
                    if(!prefixNSDeclared.contains(prefix)){
                        prefixNSDeclared.addElement(prefix);
                    }
                }else{
                    // An empty or null prefix is recorded as "#default", matching the token
                    // isInNSPfxList looks for.
                    if(!prefixNSDeclared.contains(defaultNSPrefix)){
                        prefixNSDeclared.addElement(defaultNSPrefix);
                    }
                }
            }
        }

        if (e.children != null) {
            Enumeration elemEnum = e.children.elements();
            while (elemEnum.hasMoreElements()) {
                scanNamespaceDecls((Elem)elemEnum.nextElement(), prefixNSDeclared);
            }
        }
        
        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName,
                       "< scanNamespaceDecls(Elem, Vector)");
        }
        
    }

    /**
     * This method builds the "inclusive namespaces" list for use by marshalParameter().
     * The "inclusive namespace list" is a list of namespace prefixes that
     * are declared in the current (from Elem) scope, all ancestor scopes
     * and all descendant scopes.
     *
     * @param from starting element whose namespace declarations are encompassed by the inclusive namespaces
     * @return space separated namespace prefixes, or null if there are none
     */
    static String createIncNS(Elem from) {

        // This log line dereferences from before the null check below, so a null from fails here
        // whenever debug logging is on.
        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> createIncNS(");
            msg.append("Elem e[").append(from.getQName()).append("])");
            Logger.log(4, clsName, msg.toString());
        }
        String incNS = null;

        if (from != null) {
            Vector prefixNSDeclared = new Vector();
            Elem temp = from;
            // Walks from the target up to the document root, so the list also names prefixes
            // declared above the signed element.
            while (temp != null) {
                if (temp.nsDecls != null) {
                    Enumeration nsEnum = temp.nsDecls.elements();
                    while (nsEnum.hasMoreElements()) {
                        NSDecl nd = (NSDecl)nsEnum.nextElement();
                        String prefix = nd.getPrefix();
                        if(prefix != null && !prefix.equals("")){
                            if(!prefixNSDeclared.contains(prefix)){
                                prefixNSDeclared.addElement(prefix);
                            }
                        }else{
                            if(!prefixNSDeclared.contains(defaultNSPrefix)){
                                prefixNSDeclared.addElement(defaultNSPrefix);
                            }
                        }
                    }
                }
                temp = temp.getParent();
            }
            // Descendants are added after the ancestors, and duplicates are suppressed, so each
            // prefix appears once in first-seen order.
            scanNamespaceDecls(from, prefixNSDeclared);
            
            int len = prefixNSDeclared.size();
            if(len > 0){
                StringBuffer prefixBuf = new StringBuffer();
                for(int i=0; i<len; i++){
                    prefixBuf.append(prefixNSDeclared.elementAt(i)).append(" ");
                }
                // Removes the trailing space so prefixes are separated by single spaces; with
                // prefixes p1 and #default the result is "p1 #default".
                prefixBuf.deleteCharAt(prefixBuf.length()-1);
                incNS = prefixBuf.toString();
            }

        }

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("< createIncNS(");
            msg.append("Elem) returns String[").append(incNS).append("]");
            Logger.log(4, clsName, msg.toString());
        }

        return incNS;
    }



    /**
     * Marshalls the AlgorithmParameterSpec to the given Elem.<p>
     *
     * If the context processes the SignedInfo and the server type
     * is *not* "WAS 6.0", no inclusive namespace prefix list is used;
     * otherwise the list is built from the target.  A non-empty list is
     * written as an InclusiveNamespaces child of the given Elem.  If the
     * context requests it, the target is replaced by a copy.<p>
     *
     * @param elem element to add the InclusiveNamespaces child to
     * @return AlgorithmParameterSpec parameters for the specified
     *   canonicalization method.
     */
    public AlgorithmParameterSpec marshalParameter(Elem elem, Context context)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> marshalParameter(");
            QName qn = (elem == null) ? null : elem.qName;
            msg.append("Elem elem[").append(qn).append("], ");
            msg.append("Context context)");
            Logger.log(4, clsName, msg.toString());
        }

        WSSFactory mf = context.getFactory();
        WSSConstants consts = mf.getConstants();

        if (!(context instanceof TransformHandlerContext)) {
            String errMsg = Messages.getString("8047",
                new Object[] { context.getClass().getName(),
                               TransformHandlerContext.class.getName() });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }

        TransformHandlerContext tctx = (TransformHandlerContext)context;
        Elem target = tctx.getTarget();

        ExcC14nParameterSpec spec;
        // With SignedInfo processing and any server type other than "WAS 6.0", no inclusive prefix
        // list is written.
        if (tctx.processSignedInfo()
            && !"WAS 6.0".equals(mf.getServerType())) {
            // no inclusive namespace prefix list
            spec = new ExcC14nParameterSpec(null, tctx);
        } else {
            // create inclusive namespace prefix list
            String incPrefixes = createIncNS(target);
            spec = new ExcC14nParameterSpec(incPrefixes, tctx);
        }

        // now marshall the spec to the elem
        String inclusiveNSStr = spec.getPrefixListStr();
        // A null prefix list means nothing is written and elem is not touched, so a null elem is
        // only dereferenced when a list exists.
        if (inclusiveNSStr != null) {
            // Look for a prefix already bound to the exc-c14n namespace
            String cPrefix = null;

            Vector nsDecls = null;
            String ns = ALGORITHM;
            if (elem != null) {
                cPrefix = NamespaceResolver.getPrefix(ns, elem);
            }
            // When no prefix is yet bound to the exc-c14n URI in scope, a new one is chosen from
            // the base "c" and declared on the InclusiveNamespaces element itself.
            if (cPrefix == null) {
                cPrefix = "c";
                cPrefix = WSSUtils.getNewPrefix(elem, cPrefix, ns);
                nsDecls = new Vector();
                nsDecls.addElement(new NSDecl(cPrefix, ns));
            }

            // The InclusiveNamespaces element carries the space separated list
            // of namespace prefixes to be treated inclusively by exclusive
            // canonicalization.
            QName incNSQName = new QName(ALGORITHM, "InclusiveNamespaces", cPrefix);
            Elem incNSEl = new Elem(incNSQName, elem, nsDecls);
            elem.addChild(incNSEl);
            incNSEl.addAttribute(new Attribute(WSSConstants.ATTR_PREFIX_LIST,
                                               inclusiveNSStr));
        }

        // The copy is made after the prefix list is built from the original target, so the list
        // reflects the original's scope.
        if (tctx.elementShouldBeCopied()) {
            tctx.setTarget(WSSUtils.copyElementTreeWithAncestors(target));
        }

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("< marshalParameter(Elem, Context) ");
            msg.append("returns AlgorithmParameterSpec[").append(spec).append("]");
            Logger.log(4, clsName, msg.toString());
        }

        return spec;
    }



    /**
     * Unmarshalls Elem of the corresponding xml document back into
     * a AlgorithmParameterSpec that can be used by this <code>TransformHandler</code>.<p>
     *
     * This implementation unmarshalls the PrefixList attribute of the
     * "InclusiveNamespaces" child (if present).  If the context requests it,
     * the target is replaced by a copy.<p>
     *
     * @param elem location within the DOM to retrieve the parameters from
     * @return AlgorithmParameterSpec parameters for the specified
     *   canonicalization method.
     */
    public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context context)
        throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> unmarshalParameter(");
            QName qn = (elem == null) ? null : elem.qName;
            msg.append("Elem elem[").append(qn).append("], ");
            msg.append("Context context)");
            Logger.log(4, clsName, msg.toString());
        }

        WSSConstants consts = context.getFactory().getConstants();

        if (!(context instanceof TransformHandlerContext)) {
            String errMsg = Messages.getString("8047",
                new Object[] { context.getClass().getName(),
                               TransformHandlerContext.class.getName() });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }

        TransformHandlerContext tctx = (TransformHandlerContext)context;
        String inclusiveNS = null;
        ExcC14nParameterSpec spec;
        if (elem == null) {
            spec = new ExcC14nParameterSpec(null, context);
        } else {
            Elem incNSEl = elem.getChild(WSSConstants.QNAME_INCLUSIVENS);
            if (incNSEl == null) {
                spec = new ExcC14nParameterSpec(null, context);
            } else {
                Attribute attr = incNSEl.getAttribute(WSSConstants.ATTR_PREFIX_LIST);
                if (attr != null) {
                    // The PrefixList value is trimmed before use; an InclusiveNamespaces child
                    // lacking that attribute is an error, while a missing child means an empty
                    // list.
                    inclusiveNS = WSSUtils.trim(attr.value);
                    spec = new ExcC14nParameterSpec(inclusiveNS, context);
                } else {
                    String errStr = Messages.getString("8000", 
                        new Object[] { incNSEl.qName, 
                                       WSSConstants.ATTR_PREFIX_LIST,
                                       (clsName 
                                        + ".unmarshalParameter()") });
                    throw new WSSException(consts.ERROR_INVALID_SECURITY,
                        errStr);
                }
            }
        }
        
        Elem target = tctx.getTarget();

        // Copying comes after the parameters are read, and transform later works on whatever
        // target the context then holds.
        if (tctx.elementShouldBeCopied()) {
            tctx.setTarget(WSSUtils.copyElementTreeWithAncestors(target));
        }

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("< unmarshalParameter(Elem, Context) ");
            msg.append("returns AlgorithmParameterSpec[").append(spec).append("]");
            Logger.log(4, clsName, msg.toString());
        }

        return spec;
    }

    /**
     * This method is the main canonicalization method that sorts and removes/re-adds namespaces.
     * @param inSpec specific AlgorithmParamterSpec for this canonicalization
     * @return the transformed target element
     */
    public Elem transform(AlgorithmParameterSpec inSpec)
            throws WSSException {

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("> transform(");
            msg.append("AlgorithmParameterSpec spec[").append(inSpec).append("])");
            Logger.log(4, clsName, msg.toString());
        }

        WSSConstants consts = null;
        // make sure the spec is of the correct type
        if (!(inSpec instanceof ExcC14nParameterSpec)) {
            String errMsg = Messages.getString("8047",
                new Object[] { inSpec.getClass().getName(),
                               ExcC14nParameterSpec.class.getName() });
            // A null spec fails here with a NullPointerException from getClass rather than this
            // WSSException.
            throw new WSSException(errMsg);

        }
        ExcC14nParameterSpec spec = (ExcC14nParameterSpec)inSpec;

        // make sure the context that spec delivered is of the correct type
        Context context = spec.getContext();
        consts = context.getFactory().getConstants();
        if (!(context instanceof TransformHandlerContext)) {
            String errMsg = Messages.getString("8047",
                new Object[] { context.getClass().getName(),
                               TransformHandlerContext.class.getName() });
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }
        TransformHandlerContext tctx = (TransformHandlerContext)context;

        String[] incNSArray = spec.getPrefixList();

        Elem target = tctx.getTarget();

        // collect existing namespaces with inclusive...
        boolean defaultNSInherited = collectInheritedNS(target);

        // Runs after collectInheritedNS so that inherited declarations now sit on the target and
        // are pruned by the same rules as its own; the inherited-default flag decides how the
        // first default or empty declaration met is treated.
        removeUnusedNS(target, defaultNSInherited, incNSArray);

        // Redeclaration must follow pruning, because it copies NSDecl objects out of the pruned
        // nsDecls vectors; attributes are ordered last so the swapped-in redeclNS vectors are what
        // gets sorted.
        redeclareNS(target, incNSArray);
        orderAttributes(target);

        if (Logger.isDebugLogged()) {
            StringBuffer msg = new StringBuffer("< transform(");
            QName qn = (target == null) ? null : target.qName;
            msg.append("AlgorithmParameterSpec, Elem) returns Elem[").append(qn).append("]");
            Logger.log(4, clsName, msg.toString());
        }

        // The target is changed in place: its declarations and those of its descendants are
        // replaced and their attributes reordered.
        return target;
    }

}
