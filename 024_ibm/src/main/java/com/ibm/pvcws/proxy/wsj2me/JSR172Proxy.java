package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.proxy.WSProxy;
import com.ibm.pvcws.wsdlgleaner.QPart;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;

/**
 * JSR 172 WSProxy subclass.
 * <p>
 * The arrays of WSDLParts in an operation are wrapped in SpecialElements to
 * match the in args or results in the order specified by the WSDL operation.
 */
public class JSR172Proxy extends WSProxy {
  private static Hashtable typeHash;

  static {
    // Sets the shared log level to 3 when the class loads; MarshalOperation resets it on each
    // construction.
    Logger.setLevel((byte) 3);
    typeHash = null;
  }

  private MarshalFactory marshalFactory = null;
  static Class holderClass;
  static Field holderValueField;

  static {
    // When the Holder class is absent, holderClass stays null and all holder handling below is
    // skipped.
    try {
      holderClass = Class.forName("javax.xml.rpc.holders.Holder");
      holderValueField = holderClass.getField("value");
    }
    catch (Exception ex) {
      holderClass = null;
    }

  }

  /**
   * Construct a dynamic proxy for the WSDL port p.
   * 
   * @param cl -
   *          class loader used to load the proxied interface
   * @param p -
   *          the WSDL port to proxy
   * @param passedProperties -
   *          properties set on each operation
   * @param log -
   *          logger
   * @throws NoSuchFieldException
   * @throws ClassNotFoundException
   */
  public JSR172Proxy(ClassLoader cl, WSDLPort p, Dictionary passedProperties, com.ibm.pvcws.proxy.Logger log)
      throws NoSuchFieldException, ClassNotFoundException {
    super(cl, p, passedProperties, log);
    // Types are taken from the first operation only, so a port with no operations fails here.
    marshalFactory = new MarshalFactory(cl, p, p.ops[0].types);
  }

  public Object doOperation(WSDLOperation operation, Method method, Object[] args) throws RemoteException {
    try {
      return _doOperation(operation, method, args);
    }
    catch (Throwable t) {
      // Every failure, including errors, reaches the caller as a RemoteException carrying only its
      // text.
      throw new RemoteException(t.toString());
    }
  }

  private Object _doOperation(WSDLOperation op, Method method, Object args[]) throws Throwable {
    QName name = op.qname;
    String endPoint = port.location;
    MarshalOperation marshalOp = null;

    try {
      SpecialElement inElement = new SpecialElement(name, op.in);

      SpecialElement outElement = new SpecialElement(op.qResponse, op.out);

      marshalOp = new MarshalOperation(name, inElement, outElement, marshalFactory);
    }

    catch (JAXRPCException e) {
      throw new RemoteException(e.toString());
    }

    // The endpoint and SOAP action are set before the caller's properties, so matching keys in
    // properties replace them.
    marshalOp.setProperty("javax.xml.rpc.service.endpoint.address", endPoint);
    if (op.soapAction != null) marshalOp.setProperty("javax.xml.rpc.soap.http.soapaction.uri", op.soapAction);

    if (properties != null) {
      for (Enumeration e = properties.keys(); e.hasMoreElements();) {
        String p = (String) e.nextElement();
        // Property keys and values must be Strings or the cast fails.
        marshalOp.setProperty(p, (String) properties.get(p));
      }
    }

    QPart inParts[] = op.in;
    Object in[] = new Object[inParts.length];
    // Input part i takes the argument at its signature position op.inSigPos[i].
    for (int i = 0; i < inParts.length; i++) {
      int pos = op.inSigPos[i];
      Object arg = args[pos];
      // Holders are sent by their value
      if (holderClass != null && holderClass.isInstance(arg)) {
        Field f = arg.getClass().getField("value");
        arg = f.get(arg);
      }
      in[i] = arg;
    }

    QPart outParts[] = op.out;
    Object out[] = new Object[outParts.length];
    // The array allocated above is replaced by the decoded result.
    out = (Object[]) marshalOp.invoke(in);

    Object results[] = out;

    Object rc = null;
    if (results != null && results.length > 0) {

      // Copy results back into holder arguments
      for (int i = 0; i < op.outSigPos.length; i++) {
        int pos = op.outSigPos[i];
        if (pos != -1 && holderClass != null) {
          if (!holderClass.isInstance(args[pos])) continue;
          Object val = results[i];
          Field f = args[pos].getClass().getField("value");
          ClassMaker.setMember(f, args[pos], val);
        }
      }
      // resultPos -1 means the operation has no return value and null is returned.
      if (op.resultPos != -1) rc = results[op.resultPos];
    }
    return rc;
  }
}
