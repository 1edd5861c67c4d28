/* Stand-in for com.ibm.mqe.MQeEnumeration (MQe messaging): the messages a browse found. */
package com.ibm.mqe;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class MQeEnumeration implements Enumeration {

    private final Iterator messages;

    MQeEnumeration(List messages) {
        this.messages = messages.iterator();
    }

    public boolean hasMoreElements() {
        return messages.hasNext();
    }

    public Object nextElement() {
        return messages.next();
    }
}
