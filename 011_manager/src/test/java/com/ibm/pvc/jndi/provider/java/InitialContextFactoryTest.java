/*
 * Checks that initial contexts made through InitialContextFactory share one name space: a binding
 * made through one is seen, replaced and removed through the others, and the three preset
 * subcontexts remain. list renders a location's bindings as sorted name=value strings, showing any
 * subcontext as context.
 */
package com.ibm.pvc.jndi.provider.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;

import org.junit.Test;

public class InitialContextFactoryTest {

    static Context connect() throws Exception {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, InitialContextFactory.class.getName());
        return new InitialContext(env);
    }

    static List list(Context c, String location) throws Exception {
        List names = new ArrayList();
        for (NamingEnumeration e = c.listBindings(location); e.hasMore();) {
            Binding b = (Binding) e.next();
            // the administration view shortens the names it shows
            b.setName(b.getName());
            names.add(b.getName() + "=" + (b.getObject() instanceof Context ? "context" : b.getObject()));
        }
        // Sorting makes the expected strings independent of the order in which the context lists
        // its bindings.
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    public void everyInitialContextSharesTheNameSpace() throws Exception {
        connect().bind("java:comp/env/jdbc/orders", "jdbc:derby:orders");
        Context other = connect();
        assertEquals("[orders=jdbc:derby:orders]", list(other, "java:comp/env/jdbc").toString());
        other.rebind("java:comp/env/jdbc/orders", "jdbc:derby:sales");
        assertEquals("[orders=jdbc:derby:sales]", list(connect(), "java:comp/env/jdbc").toString());
        try {
            // A second bind of a name already bound is expected to fail with
            // NameAlreadyBoundException, whereas rebind replaced the binding.
            other.bind("java:comp/env/jdbc/orders", "again");
            fail("bound twice");
        } catch (NameAlreadyBoundException expected) {
        }
        other.unbind("java:comp/env/jdbc/orders");
        assertEquals("[]", list(other, "java:comp/env/jdbc").toString());
        assertEquals("[ejb=context, jdbc=context, jms=context]", list(other, "java:comp/env").toString());
    }
}
