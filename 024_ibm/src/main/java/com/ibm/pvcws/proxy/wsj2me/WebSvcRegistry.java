package com.ibm.pvcws.proxy.wsj2me;

/**
 * Web svcs available as wsdl published to the WebSvcServer
 */
public interface WebSvcRegistry {

  /**
   * Gives the registry the server it publishes services to.
   */
  public void setWebSvcServer(WebSvcServer server);

  /**
   * Get the WSDL for the named service.
   * 
   * @return the WSDL for the service, or null if the requested service is not
   *         available
   */
  public String getWSDL(String svcName);

  /**
   * Get the web service handler.
   * 
   * @return the service handler that should process the request, or null if the
   *         requested service is not available
   */
  public Object getSvc(String svcName);

  /**
   * Get the operations of the named service.
   * 
   * @return an array of InvocableOperation instances describing the WSDL
   *         operations
   */
  public InvocableOperation[] getOperations(String svcName);
}
