/* Stand-in for com.ibm.mqe.MQeAttribute (MQe messaging): message security attribute; none is applied. */
package com.ibm.mqe;

public class MQeAttribute {
}
