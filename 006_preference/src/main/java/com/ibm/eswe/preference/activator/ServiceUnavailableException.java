package com.ibm.eswe.preference.activator;

/**
 * Thrown when a service the preferences need is not registered; the message
 * is the class name of the missing service.
 */
public class ServiceUnavailableException extends Exception {

  /**
   * serviceName is kept as the exception message.
   */
  public ServiceUnavailableException(String serviceName) {
    super(serviceName);
  }
}
