package com.ibm.pvcws.internal.service;

import com.ibm.pvcws.internal.jaxrpc.net.EndpointTransport;
import com.ibm.pvcws.internal.jaxrpc.net.URL;

import java.io.IOException;

/**
 * The fault dispatcher class.
 * Sends fault message asynchronously to the caller.
 *
 */
public class FaultDispatcher
   extends Thread {
   /**
    * Kept as passed in; the thread sends these bytes unchanged.
    */
   byte[] faultBytes = null;
   
   private EndpointTransport connection = null;
   
   public FaultDispatcher(byte[] faultBytes, String inetAddress)
      throws java.io.IOException, Exception
   {
      try {
         // Open the transport to the caller
         //
         this.faultBytes = faultBytes;         
         // If the URL or transport cannot be made, connection stays null and run does nothing, so
         // the fault is dropped without notice.
         connection = new URL(inetAddress).getEndpointTransport();
      }
      catch (java.io.IOException e) {
         // Ignore
         //
      }
      catch (Exception e) {
         // Ignore
         //
      }
   }
   
   @Override
   public void run() 
   {
      // no transport could be opened for the caller
      if (connection == null) {
         return;
      }
      try {
         // A failed send is ignored; the caller is told nothing.
         connection.makeRequest(faultBytes);
      }
      catch(IOException e) {
      }
   }
}
