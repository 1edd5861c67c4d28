package com.ibm.pvcws.internal.proxy;

import com.ibm.pvcws.internal.bytecode.ClassMaker;
import com.ibm.pvcws.internal.marshal.MarshalOperation;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.proxy.wsj2me.DefaultMarshalFactory;
import com.ibm.pvcws.proxy.wsj2me.SpecialElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.net.ssl.SSLSocketFactory;
import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.Stub;

/**
 * This class puts up a very basic dynamic proxy given a specific WSDL definition.
 */
public class JSR172Proxy extends WSProxy {

	/**
	 * Stays null when the JAX-RPC holder interface is not on the class path; then holder arguments
	 * are neither unwrapped nor updated.
	 */
	private static Class holderClass = null;	
	static{
		try {
			holderClass = Class.forName("javax.xml.rpc.holders.Holder");
		}
		catch (Exception e) {
			holderClass = null;
		}
	}
	
	
	private DefaultMarshalFactory marshalFactory = null;
	
 
	/**
	 * Constructor
	 * @throws ClassNotFoundException
	 */
	public JSR172Proxy(ClassLoader aClassLoader, Port p, Dictionary props)
		throws NoSuchFieldException, ClassNotFoundException {
		super(aClassLoader, p, props);
		Tracer.log(4, "JSR172Proxy:Instantiating JSR172Proxy");
		
		// Marshalling types come from the first operation only, so a port with no operations fails
		// here with an exception.
		this.marshalFactory = new DefaultMarshalFactory(aClassLoader, p, p.ops[0].types);
	}
	/**
	 * doOperation is a function that takes an operation and actual parameters and creates the request. The results are unmarshalled and returned.
	 * Shortly after doOperation is called, the generated method will either return with the result, or throw an exception.
	 * 
	 * @param oper	
	 * @param m
	 * @param values
	 * @return		The response from the server or exception 
	 * @throws Exception
	 */
	public Object doOperation(Operation oper, Method m, Object values[]) throws Exception {
		Tracer.log(4, "JSR172Proxy:Entering doOperation()");
	 
        try {
        	return _doOperation(oper, m, values);
        }
        catch (Exception e) {
        	throw e;
        }
	}
	private Object _doOperation(Operation oper, Method m, Object values[]) throws Exception {
		Tracer.log(4, "JSR172Proxy:called  _doOperation()");
		
		QName qname=oper.qname;
        String location= ((Port)port).location;
        Object v = null;
        SSLSocketFactory ssf = null;
  
        MarshalOperation mop = null;
        try{
        	SpecialElement req= new SpecialElement(qname,oper.in);
        	SpecialElement res= new SpecialElement(oper.qResponse,oper.out);
        	mop=new MarshalOperation(qname, req,res, this.marshalFactory); 
        }catch(JAXRPCException e){
        	throw new RemoteException(e.toString());
        }
        
        mop.setProperty(Stub.ENDPOINT_ADDRESS_PROPERTY, location);
        
        if (oper.soapAction != null) {
        	mop.setProperty("javax.xml.rpc.soap.http.soapaction.uri", oper.soapAction);
        }

        /*
         * Set any properties specified by the user in this JSR172Proxy
         */
        if (this.properties != null){
        	String operTimeout= (String) properties.get("timeout."+oper.name);
        	if( operTimeout != null ){
        		// The per-operation timeout is written back into the shared properties as
        		// response_timeout; it stays there for later calls to operations that set no
        		// timeout of their own.
        		this.properties.put("response_timeout", operTimeout);
        	}
        	
        	
        	// Every other property is passed on as a String, so a non-String value under any
        	// remaining key fails with ClassCastException.
        	for (Enumeration e=properties.keys(); e.hasMoreElements(); )
        	{
        		String key=(String)e.nextElement();
        		
        		if(key.startsWith("timeout.")){
        			// Operation specific timeout, handled above
        			
        		}else if(key.equals("com.ibm.pvcws.SSLSocketFactory")){
        			//Set the SSLSocketFactory if provided
        			ssf = this.processSocketFactoryProperty(key);
        		} else {
        			if(key.equals("bundle-symbolic-name")){
        				continue;	//skip bundle-symbolic-name
        			}
        			mop.setProperty(key, (String)properties.get(key));
        		}
        	}
        }
        
        /* 
         * Copy the input arguments into an Object[]
         * for the marshal component
         */
        QPart [] op_in=oper.in;
        // Assumes values has at least as many entries as oper.in; fewer throws
        // ArrayIndexOutOfBoundsException, and a null values array throws NullPointerException.
        Object [] arr=new Object[op_in.length];
        
        //Set the value in the array and also 
        //check the Holder pattern for marshalling
    	for(int i=0;i<op_in.length;i++){
    		Object aValue = values[i];
    		
    		if((holderClass != null) && //if there is a JSR-172 installed
    			(aValue != null) && 	//if the value passed was not null
    			(holderClass.isInstance(aValue) ) ) {
    			//if the value passed is a Holder
    			//get the Value of the Holder and use that value for marshalling
    			Field vF=aValue.getClass().getField("value");
    			aValue = vF.get(aValue);
    		}
    		
    		arr[i]= aValue;

    	}
        
        mop.openConnection(ssf);
        Object ret[];

            ret=(Object[])mop.invoke(arr);
            if (ret != null && ret.length > 0) {
            // Update any out values
            for (int i = 0; i < oper.outSigPos.length; i++) {
            	// the holder argument of out part i is the in part of the same name
            	int sp = oper.outSigPos[i];
            	int pos = sp < 0 ? -1 : oper.sigInPos[sp];
                if (pos == -1) {
                	continue;
                }
             
                if(holderClass == null) continue;
                
                if (values == null || values[pos] == null || !holderClass.isInstance(values[pos]))
                	continue;
                Object vo = ret[i];
                Field vf = values[pos].getClass().getField("value");
                ClassMaker.setMember(vf, values[pos], vo);
                        	
            }
            // Figure out what the response is.
            if (oper.resultPos != -1) {
         	   // The return value is taken from the response array by position; a response that
         	   // has values but none at resultPos ends the call with an exception.
         	   Object vo = ret[oper.resultPos];
                    return vo;
            }
            }
            	
        Tracer.log(4, "JSR172Proxy:Exiting _doOperation()");
        //No result for this operation as there is no return parameter.
        return null;
    }
    private SSLSocketFactory processSocketFactoryProperty(String property_key) {
    	Object inputParam = this.properties.get(property_key);
    	SSLSocketFactory ssf = SocketFactoryProvider.getSocketFactory(inputParam);
    	return ssf;
	}
}
