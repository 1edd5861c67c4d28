package com.ibm.pvcws.proxy.wsj2me;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 *The property soap.messages.log should be set 
 *to ON before starting the bundle
 */

public class SOAPMessageLogger {
	
	public static final String NEW_LINE = System.getProperty("line.separator");
	static BufferedWriter out = null;
	private static String logFileName = "." + File.separator + "SoapMessages.txt" ;
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	public static final String SOAP_MESSAGES_LOG = System.getProperty("soap.messages.log");
	
	/**
	 * Open the stream for logging soapMsg
	 */
	public static void openStream(){		
			// Opening a second time does nothing while a stream is already open, and opening
			// always appends to an existing file.
			if(out == null && SOAP_MESSAGES_LOG != null && SOAP_MESSAGES_LOG.equalsIgnoreCase("ON")){
				
				try {
					out = new BufferedWriter(new FileWriter(logFileName, true));
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
			
		}
	
	/**
	 * Write the msg to the buffer.
	 * @param logMessage
	 */
	public static void log(String logMessage){
		if (out != null && SOAP_MESSAGES_LOG != null && SOAP_MESSAGES_LOG.equalsIgnoreCase("ON")) {				
			try {
					out.write(logMessage);
					out.write(NEW_LINE);
					// Flushing after every message keeps the file complete even if closeStream
					// never runs.
					out.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Close the stream
	 */
	public static void closeStream(){
		if (SOAP_MESSAGES_LOG != null && SOAP_MESSAGES_LOG.equalsIgnoreCase("ON")) {
			try {
				if(out != null){
					out.close();
					// Clearing the field allows openStream to reopen after a bundle restart.
					out = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
