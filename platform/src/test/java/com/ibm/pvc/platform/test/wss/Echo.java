package com.ibm.pvc.platform.test.wss;

/**
 * The service WssTest exposes at /ws: it answers with the text it is given.
 */
public interface Echo {
	/**
	 * The client calls this as echo, with part in0 and result echoReturn.
	 */
	String echo(String text);
}
