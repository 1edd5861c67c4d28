/*
 * Supplies the JNDI initial context. The first call builds one in-memory name space holding
 * java:comp/env and its ejb, jdbc and jms subcontexts, and every later call returns that same
 * Context, whatever environment is passed. Listings of bindings are copied into new Binding
 * objects, all read at once.
 */
package com.ibm.pvc.jndi.provider.java;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.xbean.naming.context.WritableContext;

/**
 * The platform's JNDI provider: one in-memory name space, shared by every initial context, that
 * holds the subcontexts java:comp/env/ejb, jdbc and jms.
 */
public class InitialContextFactory implements javax.naming.spi.InitialContextFactory {

    /**
     * Created lazily under the class lock and assigned only once, so all callers in the JVM share
     * its bindings.
     */
    private static Context root = null;

    public Context getInitialContext(Hashtable environment) throws NamingException {
        synchronized (InitialContextFactory.class) {
            if (root == null) {
                Context context = new NameSpace();
                Context env = context.createSubcontext("java:comp").createSubcontext("env");
                env.createSubcontext("ejb");
                env.createSubcontext("jdbc");
                env.createSubcontext("jms");
                // Assigned only after the subcontexts exist, so no caller receives a half-built
                // name space.
                root = context;
            }
            return root;
        }
    }

    /**
     * The name space. Its bindings are listed as plain bindings, which the caller may rename.
     */
    static class NameSpace extends WritableContext {
        NameSpace() throws NamingException {
            super();
        }

        public NamingEnumeration listBindings(Name name) throws NamingException {
            return copy(super.listBindings(name));
        }

        public NamingEnumeration listBindings(String name) throws NamingException {
            return copy(super.listBindings(name));
        }

        /**
         * Reads the whole enumeration up front and copies each entry into a new Binding. Renaming
         * a listed binding therefore changes only that copy, and the result is a snapshot that
         * later binds or unbinds do not alter.
         */
        private static NamingEnumeration copy(NamingEnumeration bindings) throws NamingException {
            final ArrayList list = new ArrayList();
            while (bindings.hasMore()) {
                Binding b = (Binding) bindings.next();
                list.add(new Binding(b.getName(), b.getClassName(), b.getObject()));
            }
            final Iterator i = list.iterator();
            return new NamingEnumeration() {
                public boolean hasMore() {
                    return i.hasNext();
                }

                public Object next() {
                    return i.next();
                }

                public boolean hasMoreElements() {
                    return i.hasNext();
                }

                public Object nextElement() {
                    return i.next();
                }

                // There is nothing to release, because the list is already in memory.
                public void close() {
                }
            };
        }
    }
}
