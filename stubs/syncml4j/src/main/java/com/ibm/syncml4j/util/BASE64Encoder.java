/*
 * Stand-in for com.ibm.syncml4j.util.BASE64Encoder of the SyncML DM toolkit (outside the project,
 * served by no registry); hands on to java.util.Base64.
 */
package com.ibm.syncml4j.util;

import java.util.Base64;

public class BASE64Encoder {
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
