package com.ibm.pvcws.proxy;

import com.ibm.pvcws.wsdlgleaner.WSDLGleaner;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Dictionary;

/**
 * This class maps method calls to WSDLOperations. The underlying details of how
 * any given operation is executed is left to the doOperation() method of the
 * implementing class.
 */
public abstract class WSProxy implements InvocationHandler {
  protected WSDLPort port = null;

  protected Object proxyObject = null;
  protected Dictionary properties = null;
  Logger log;
  protected ClassLoader cl;

  /**
   * Construct a dynamic proxy for the interface mapped from the WSDL port p.
   * 
   * @param cl -
   *          class loader used to load the proxied interface
   * @param p -
   *          the WSDL port to proxy
   * @param passedProperties -
   *          properties passed on to the operations
   * @param log -
   *          logger
   * @throws ClassNotFoundException
   */
  public WSProxy(ClassLoader cl, WSDLPort p, Dictionary passedProperties, Logger log) throws ClassNotFoundException {
    // The proxy object is built last, after every field it reads in invoke() has been set.
    this.cl = cl;
    port = p;
    properties = passedProperties;
    this.log = log;
    String fullClassName = WSDLGleaner.getFullClassName(port.qname);
    Class interfaceToProxy = null;
    log.log(4, WsosgiMessages.getString("WSProxy.Proxying_class", new String[] {
      fullClassName
    }));

    // Throws ClassNotFoundException when the loader cannot see the generated interface, so no
    // proxy is made.
    interfaceToProxy = cl.loadClass(fullClassName);
    // The handler is this instance, so every interface call reaches invoke() below.
    proxyObject = Proxy.newProxyInstance(interfaceToProxy.getClassLoader(), new Class[] {
      interfaceToProxy
    }, this);

  }

  public WSDLPort getPort() {
    return port;
  }

  public Object getProxyObject() {
    return proxyObject;
  }

  /**
   * Remote method invocation on the WS proxy must be done by the implementer.
   * 
   * @param operation
   * @param method
   * @param args
   * @return
   * @throws RemoteException
   */
  protected abstract Object doOperation(WSDLOperation operation, Method method, Object args[]) throws RemoteException;

  /**
   * Find the WSDLOperation whose name is methodName.
   * 
   * @param operations
   * @param methodName
   * @return the operation, or null if none matches
   */
  protected WSDLOperation findOperation(WSDLOperation[] operations, String methodName) {
    // Match is exact and case-sensitive; the first operation with that name wins, so overloaded
    // Java methods all map to one WSDL operation.
    for (int iterator = 0; iterator < operations.length; iterator++) {
      if (operations[iterator].name.compareTo(methodName) == 0) {
        return operations[iterator];
      }
    }

    return null;
  }

  /**
   * Lookup is by method name only; the Object methods hashCode(), equals() and toString() are
   * answered locally.
   */
  public Object invoke(Object proxy, Method method, Object args[]) throws RemoteException {
    WSDLOperation operation;

    log.log(4, WsosgiMessages.getString("WSProxy.called", new String[] { method.getName() }));
    if (method.getDeclaringClass() == Object.class) {
      String name = method.getName();
      if ("equals".equals(name)) return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
      if ("hashCode".equals(name)) return new Integer(System.identityHashCode(proxy));
      return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
    }
    if (port == null) {
      log.log(1, WsosgiMessages.getString("WSProxy.Missing_method_information"));
      throw new RemoteException(WsosgiMessages.getString("WSProxy.Proxy_object_not_set_up_with_WSDLPort"));
    }

    // Find the WSDL operation for the name of the called method
    operation = findOperation(port.ops, method.getName());
    if (operation == null) {
      log.log(1, WsosgiMessages.getString("WSProxy.Missing_operation_information"));
      throw new RemoteException(WsosgiMessages.getString("WSProxy.No_WSDLOperation_for_op", new String[] {
        method.getName()
      }));
    }

    // Anything doOperation throws reaches the caller as a RemoteException; other exceptions keep
    // only their toString() text.
    try {
      return doOperation(operation, method, args);
    } catch (Exception ex) {
      if (ex instanceof RemoteException) throw (RemoteException) ex;
      throw new RemoteException(ex.toString());
    }
  }

}
