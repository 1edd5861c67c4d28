/*
 * Serves as the invocation handler behind a dynamic proxy for one WSDL port, leaving the actual
 * remote call to subclasses through doOperation. The constructor loads the port's service
 * interface by its qname and builds a proxy whose calls all come back to invoke. invoke answers
 * Object methods locally, maps the Java method to a port operation by name and delegates. When the
 * call fails with a JAX-RPC fault carrying detail, it tries to rethrow that detail as one of the
 * checked exceptions the invoked method declares.
 */
package com.ibm.pvcws.internal.proxy;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Dictionary;

import javax.microedition.xml.rpc.FaultDetailException;
import javax.xml.rpc.JAXRPCException;

public abstract class WSProxy implements InvocationHandler {

	protected Port port = null;

	protected Object proxyObject = null;

	protected Dictionary properties = null;

	protected ClassLoader cl = null;

	public WSProxy(ClassLoader cl, Port port, Dictionary properties) throws ClassNotFoundException {
		Tracer.log(4, "WSProxy:Instantiating WSProxy");
		this.cl = cl;
		this.port = port;
		this.properties = properties;

		// Load the service interface of the port and create a dynamic proxy for it
		Class requestedClass = DefaultMarshalFactory.getClass(cl,port.qname);

		Logger.log(4, Messages.getString("4031", new String[] { requestedClass.getName() }));

		// The proxy is defined in the interface's own class loader, so its types line up with the
		// interface the caller cast to.
		this.proxyObject = Proxy.newProxyInstance(requestedClass.getClassLoader(), new Class[] { requestedClass }, this);
	}

	public Port getPort() {
		return port;
	}

	public Object getProxyObject() {
		return proxyObject;
	}

	abstract protected Object doOperation(Operation op, Method method, Object[] args) throws java.lang.Exception;

	protected Operation findOperation(Operation[] ops, String mName) {
		Tracer.log(4, "WSProxy:finding operation for " + mName);
		for (int i = 0; i < ops.length; i++) {

			// The match is an exact name comparison and the first hit wins, so overloaded Java
			// methods that share a name all map to the same operation; null means no operation has
			// that name.
			if (ops[i].name.compareTo(mName) == 0)
				return ops[i];

		}
		return null;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws java.lang.Throwable, java.lang.Exception, JAXRPCException {

		Tracer.log(4, Messages
				.getString("4032", new String[] { method.getName() }));

		// equals, hashCode and toString never reach the port: equality is proxy identity and the
		// hash is the identity hash.
		if (method.getDeclaringClass() == Object.class) {
			String name = method.getName();
			if ("equals".equals(name)) return (proxy == args[0]) ? Boolean.TRUE : Boolean.FALSE;
			if ("hashCode".equals(name)) return new Integer(System.identityHashCode(proxy));
			return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
		}
		if (port == null) {
			Logger.log(1, Messages.getString("4033"));
			throw new RemoteException(Messages.getString("4035"));
		}

		Operation op = findOperation(port.ops, method.getName());

		if (op == null) {
			Logger.log(1, Messages.getString("4034"));
			throw new RemoteException(Messages.getString("4036", new String[] { method.getName() }));
		}

		// Only exceptions thrown by doOperation are handled below; the null-port and
		// unknown-operation cases above throw directly.
		try {
			return doOperation(op, method, args);
		} catch (Exception e) {
			if(e instanceof RemoteException)
			  throw (RemoteException) e;
			if(e instanceof JAXRPCException){
			  final Throwable f = ((JAXRPCException) e).getLinkedCause();
			  
			  // If FaultDetailException then first match the Service Specific exception with the invoked method
			  if(f instanceof FaultDetailException){
				      //This is a Fault Detail Exception Obtain the object
				      final Object o =  ((FaultDetailException) f).getFaultDetail();
				      final Class[] c = method.getExceptionTypes();			      
					  // The outer loop runs over declared exception types and the inner one over
					  // detail elements, so the first declared type that matches wins: with
					  // declared {A, B} and detail [b, a], a is thrown.
					  if (o instanceof Object[]) {
					      Object[] serviceException = null;
					      if(c!=null){
						    for (int i = 0; i<c.length; i++) {
						    	 if (o instanceof Object[]) {
							          Object[] w = (Object[]) o;
								      for (int ii = 0; ii < w.length; ii++) {
									      if (w[ii].getClass().getName().equals(c[i].getName())) {

										     if (w[ii] instanceof Throwable) {
										    	 Tracer.log(4, Messages
										    			 .getString("A Service specific exception "+ w[ii].getClass().getName() +" is received"));
											     throw (Throwable) w[ii];
										     }

									      }
								      }
							     }
						    }
					      }
					}
					  //This looks like unknown object
					  else{
						      // A single detail object is thrown when its class name equals one of
						      // the method's declared exception types.
						      if(c!=null){
								  for (int i = 0; i<c.length; i++) {

									 if (o.getClass().getName().equals(c[i].getName())) {

										    	 Tracer.log(4, Messages
										    			 .getString("A Service specific exception "+ o.getClass().getName() +" is received"));
											     throw (Throwable) o;
	
									 }
								 }
						      }
					}
				}
			  // With no match, the original exception propagates unchanged.
			  throw e;
			 }
			throw e;
    }
  }
}
