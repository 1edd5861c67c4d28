package com.ibm.pvcws.internal.jaxrpc.soap;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;

import java.util.Vector;

/**
 * The SOAP Envelope: an optional Header and the Body.
 */
public class Envelope extends Elem {

    /**
     * @param nsDecls declarations on the Envelope; null declares the SOAP envelope (SOAP-ENV),
     *        XML Schema instance (xsi) and XML Schema (xsd) namespaces
     */
    public Envelope(Message message, Vector nsDecls) {
        // A null nsDecls brings in the three default declarations. An empty Vector is kept as it
        // is, so the Envelope then declares nothing.
        super(Message.envelopeName, message, (nsDecls!=null) ? nsDecls : defaultDecls());
    }

    private static Vector defaultDecls() {
        Vector v=new Vector();
        v.addElement(new NSDecl(Message.ENV_PREFIX, Message.ENV_NS));
        v.addElement(new NSDecl("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
        v.addElement(new NSDecl("xsd", "http://www.w3.org/2001/XMLSchema"));
        return v;
    }

    /** @return the Header, or null */
    public Header getHeader() {
        // The first Header child is returned. Child order is not checked, so a Header placed after
        // the Body is still found.
        for (int i=0; i<getNbrChildren(); ++i) {
            if (getChild(i) instanceof Header)
                return (Header) getChild(i);
        }
        return null;
    }

    /** @return the Body, or null */
    public Body getBody() {
        // The first Body child is returned. Any later Body children cannot be reached through this
        // method.
        for (int i=0; i<getNbrChildren(); ++i) {
            if (getChild(i) instanceof Body)
                return (Body) getChild(i);
        }
        return null;
    }
}
