package com.ibm.pvcws.internal.marshal;

import com.ibm.pvcws.internal.bytecode.ParamReader;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;
import com.ibm.pvcws.wsdlgleaner.CustomClassDescriber;
import com.ibm.pvcws.wsdlgleaner.DefaultClassDescriber;
import com.ibm.pvcws.wsdlgleaner.QNameElement;
import com.ibm.pvcws.wsdlgleaner.QPart;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.xml.namespace.QName;

/**
 * Converter takes a J2ME Interface and Server URL and generates
 * a Port object to be directly instantiated by Proxy 
 */
public class InterfaceToPort {
    
    public ParamReader pr;
    
    /**
     * Converts Interface and Server URL to Port
     * @param location is server url
     * @param iface is stub interface
     * @param paramflowBytes is content of <interface>.paramflow file (if non-null)
     * @return a Port object that can be directly instantiated by a Proxy
     */
    public static Port makePort(String location, Class iface, byte[] paramflowBytes){
    	// Dereferences iface for the trace message, so a null interface fails here with a
    	// NullPointerException before any conversion starts.
    	Tracer.log(4, "InterfaceToPort: making Port for Interface: " +iface.getName() );
        return new InterfaceToPort().convert(location, iface,paramflowBytes);
    }
    
    /**
     * Converts Interface and Server URL to Port with WSDL Faults
     * @param location is server url
     * @param iface is stub interface
     * @param paramflowBytes is content of <interface>.paramflow file (if non-null)
     * @return a Port object that can be directly instantiated by a Proxy
     */  
    public static Port makePortWithFault(String location, Class iface, byte[] paramflowBytes)
            throws IOException{        
        Tracer.log(4, "InterfaceToPort: making Port with WSDL Faults for Interface: " +iface.getName() );
        // Unlike makePort, this path can fail with an IOException when a declared fault type
        // cannot be described by the class describer.
        return new InterfaceToPort().convertWithFault(location, iface,paramflowBytes);
    }
 
    /*
     * Instance values
     */
    /**
     * static class describer is created once at initialization time, and referenced
     * by the converter instance
     */
    public static CustomClassDescriber cd = new DefaultClassDescriber();
    /**
     * Shared by every Operation this converter builds, so each op.types points at the same table
     * and request, response and custom types of all methods accumulate here.
     */
    public Hashtable types = new Hashtable();         /* type table */
    public Hashtable extensions = new Hashtable();    /* extensions */
    public String defaultNS = null;                   /* default namespace */
    /**
     * During processing, canResolve value respresents whether the method
     * can be resolve in the cd
     */
    public boolean canResolve = true;

    /**
     * Convert
     * @param location is service URL
     * @param iface is stub interface
     * @param paramflowBytes is parameter flow information
     * @return a Port object that can be directly instantiated by a Proxy
     */
    protected Port convert(String location, Class iface, byte[] paramflowBytes) {
    	
    	 try {
             // Parameter names come from the paramflow bytes when given, otherwise from the
             // interface itself; if the reader cannot be built, pr stays null and parameters fall
             // back to in0, in1, and so on.
             if (paramflowBytes != null) {
                 pr = new ParamReader(paramflowBytes);
             } else if ( iface != null) {
                 pr = new ParamReader(iface);
             }
         } catch (IOException e) {
             /* This stub did not have a valid paramflow file... continue */
             pr = null;
             e.printStackTrace();
         }
        /* determine namespace */
        defaultNS = getNS(iface);

        /* declare return object */
        Port port = new Port();
        port.qname = new QName(defaultNS, getName(iface));
        port.location = location;
        
        /* create Operations for each iface */
        Method methods[] = iface.getMethods();
        // One operation per public method, in the order getMethods returns them; overloaded
        // methods share a name, so their qRequest and qResponse keys collide in the shared types
        // table and the later one wins.
        port.ops = new Operation[methods.length];
        for (int i=0; i< methods.length; i++) {
            Method m = methods[i];
            /* generate operation */
            port.ops[i] = methodToOp(m);
        }

        return port;
    }
    
    /**
     * Convert (SOAPFaultException implementation)
     * @param location is service URL
     * @param iface is stub interface
     * @param paramflowBytes is parameter flow information
     * @return a Port object that can be directly instantiated by a Proxy
     */
    protected Port convertWithFault(String location, Class iface, byte[] paramflowBytes)
           throws IOException{
    	
    	try {
            if (paramflowBytes != null) {
                pr = new ParamReader(paramflowBytes);
            } else if ( iface != null) {
                pr = new ParamReader(iface);
            }
        } catch (IOException e) {
            /* This stub did not have a valid paramflow file... continue */
            pr = null;
            e.printStackTrace();
        }
        
       /* determine namespace */
       defaultNS = getNS(iface);
       
       /* declare return object */
       Port port = new Port();
       // Same derivation as in convert: simple class name under the reversed-package namespace.
       port.qname = new QName(defaultNS, getName(iface));
       port.location = location;
       
       /* create Operations for each iface */
       Method methods[] = iface.getMethods();
       // Each slot is filled by methodToOpWithFault, which may throw and abandon the whole port.
       port.ops = new Operation[methods.length];
       for (int i=0; i< methods.length; i++) {
           Method m = methods[i];
           /* generate operation */
           port.ops[i] = methodToOpWithFault(m);
       }

       return port;
    }

    /**
     * methodToOp converts each method to an operation
     * 
     * @param method
     *            is a method of the stub interface
     * @return an operation object representing the name and request/response
     *         argument
     */
    protected Operation methodToOp(Method method) {
        
        /*
         * The method is converted to the following QName operation
         * QName( namespace + method.name) 
         *     -> QNameElement( namespace + method.name + Response )
         *     -> QName( namespace + method.name )
         */
    	
    	Tracer.log(4, "InterfaceToPort: Entering methodToOp" );
    	
        // Running write position into op.signature; it advances in step with i, so signature order
        // equals parameter order.
        int index = 0;
        Operation op = new Operation();
        op.types = types; //share common type set
        //share common extensions too
        op.extensions = extensions;

        op.name = method.getName();
        // Operation, request wrapper and response wrapper all live in the interface namespace; the
        // response wrapper is the method name plus "Response", e.g. getQuote gives
        // getQuoteResponse.
        op.qname = new QName(defaultNS, op.name);
        op.qRequest = new QNameElement(defaultNS, op.name);
        op.qResponse = new QNameElement(defaultNS, op.name + "Response");

        /*
         * Sets #out message parameters, most operations will have 1 (third
         * array is positional mapping of output message paramters onto signature
         */
        if (method.getReturnType() != void.class) {
            // A non-void method has exactly one output part, named after the method plus "Return";
            // it is the result at position 0 and maps to no signature slot (-1).
            op.out = new QPart[1];
            op.out[0] = paramToQPart(method.getName() + "Return", method
                    .getReturnType());
            // If the return type could not be resolved, paramToQPart returned null and this
            // dereference throws a NullPointerException.
            op.result = op.out[0].name;
            op.resultPos = 0;
            op.outSigPos = new int[1];
            op.outSigPos[0] = -1;
        } else {
            // A void method gets empty output arrays and resultPos -1, so no result is expected in
            // the response.
            op.out = new QPart[0];
            op.result = null;
            op.resultPos = -1;
            op.outSigPos = new int[0];
        }

        /*
         * Generates the message paramters (basically, each of the method
         * arguments is a message part)
         */
        Class params[] = method.getParameterTypes();
		op.signature = new QName[params.length];
		op.sigOutPos = new int[params.length];
        op.in = new QPart[params.length];
        op.inSigPos = new int[params.length];
        op.sigInPos = new int[params.length];
        for (int i = 0; i < params.length; i++) {
        	// Parameter names are looked up again on every iteration although they do not depend
        	// on i; a names array shorter than the parameter list would throw here.
        	String names[] = pr != null ? pr.getParameterNames(method) : null;
        	String param_name = names != null ? names[i] : null;
            op.in[i] = paramToQPart(param_name != null ? param_name : ("in" + i), params[i]);
            // Same null dereference risk as for the return part if a parameter type cannot be
            // resolved.
            op.signature[index++] = op.in[i].name;
            op.inSigPos[i] = i;
            op.sigInPos[i] = i;
            // All parameters are input-only: each signature slot maps to the same input position
            // and to no output part.
            op.sigOutPos[i] = -1;
        }

        /*
         * inserts the appropriate values into the types hash
         */
        op.types.put(op.qRequest, op.in);
        // Registers the wrapper element contents so later lookups by wrapper QName find the
        // message parts.
        op.types.put(op.qResponse, op.out);
        
        Tracer.log(4, "InterfaceToPort: Exiting methodToOp" );

        return op;
    }
    
    /**
     * methodToOpWithFault converts each method to an operation with fault information
     * 
     * @param method
     *            is a method of the stub interface
     * @return an operation object representing the name and request/response
     *         argument
     * @throws IOException
     *            (if op contains invalid fault)           
     */
    protected Operation methodToOpWithFault(Method method) throws IOException {
              
    	Tracer.log(4, "InterfaceToPort: Entering methodToOpWithFault" );
    	       
    	int index = 0;
        Operation op = new Operation();
        op.types = types; //share common type set
        
        //share common extensions too
        op.extensions = extensions;

        op.name = method.getName();
        op.qname = new QName(defaultNS, op.name);
        op.qRequest = new QNameElement(defaultNS, op.name);
        op.qResponse = new QNameElement(defaultNS, op.name + "Response");

        /*
         * Sets #out message parameters, most operations will have 1 (third
         * array is positional mapping of output message paramters onto signature
         */
        if (method.getReturnType() != void.class) {
            op.out = new QPart[1];
            op.out[0] = paramToQPart(method.getName() + "Return", method
                    .getReturnType());
            op.result = op.out[0].name;
            op.resultPos = 0;
            op.outSigPos = new int[1];
            op.outSigPos[0] = -1;
        } else {
            op.out = new QPart[0];
            op.result = null;
            op.resultPos = -1;
            op.outSigPos = new int[0];
        }

        /*
         * Generates the message paramters (basically, each of the method
         * arguments is a message part)
         */
        Class params[] = method.getParameterTypes();
		op.signature = new QName[params.length];
		op.sigOutPos = new int[params.length];
        op.in = new QPart[params.length];
        op.inSigPos = new int[params.length];
        op.sigInPos = new int[params.length];
        for (int i = 0; i < params.length; i++) {
        	String names[] = pr != null ? pr.getParameterNames(method) : null;
        	String param_name = names != null ? names[i] : null;
            op.in[i] = paramToQPart(param_name != null ? param_name : ("in" + i), params[i]);
            op.signature[index++] = op.in[i].name;
            op.inSigPos[i] = i;            
            op.sigInPos[i] = i;
            op.sigOutPos[i] = -1;
        }
        
        /*
         * inserts the appropriate values into the types hash
         */
        op.types.put(op.qRequest, op.in);
        op.types.put(op.qResponse, op.out);
        
        /*
         * Set the fault information
         */        
           canResolve = true;
           // Exception types whose names start with "java" get no fault part and leave a null slot
           // in op.fault, so consumers of op.fault must accept nulls.
           Class faults[] = method.getExceptionTypes();
           int length = faults.length;
           op.fault = new QPart[length];
           op.faultExtension = new Hashtable();
           
           for(int i=0; i<faults.length; i++){
               if(!faults[i].getName().startsWith("java")){
                   op.fault[i] = paramToQPart(getName(faults[i]), faults[i]);
                   // canResolve is reset by resolve at each level and ends with the outcome of the
                   // last resolve call inside paramToQPart.
                   if(!canResolve){
                    Logger.log(2, Messages.getString("4047"));
       				//throw by class for beautified SSE error if canResolve is
       				//false and DefaultClassDescriber exists
                    if(cd instanceof DefaultClassDescriber){
                        DefaultClassDescriber dcd = (DefaultClassDescriber)cd;
                        // Only a DefaultClassDescriber supplies this error text; with any other
                        // describer the unresolved fault is logged and skipped with a null entry.
                        throw new IOException(dcd.getSSEError() );
                    }                    
                }               
               }                 
           }
         
        
        Tracer.log(4, "InterfaceToPort: Exiting methodToOpWithFault" );
        
        return op;
    }
    

    // ----------------------------------------------------------------------
    protected QPart paramToQPart(String name, Class type) {
        /* resolve the class to a QType */
        CustomClassDescriber.ClassDescriptor descriptor = cd.getQType(type);

        /*
         * resolves the class description to a set of qn:ElementName mappings.
         * If the entire class type can be resolved, it is put into the type
         * table (it uses a "dumb recursion" to resolve the fields!)
         */
        resolve(descriptor.qname, type);
       
        // Depends on the flag left by the most recent resolve call; a nested member that failed
        // may be masked because each resolve call resets the flag to true.
        if(canResolve)
            return new QPart(new QName(getNS(type), name), descriptor.qname,
                descriptor.minOccurs, descriptor.maxOccurs, descriptor.nillable, true);
        else 
            return null;
    }
    
    /**
     * Fills the shared types table with the parts of class j under qn, recursing into member
     * types; sets canResolve false when the describer returns parts without class or name arrays.
     */
    protected void resolve(QName qn, Class j) {
        // fix the case where resolving member fields fails, but the top level does not!
        canResolve = true;
        
        /* custom classes are in the local types table */
        if (types.get(qn) != null) {
            // Already known types return at once, which also ends recursion on self-referencing
            // types.
            return;
        }
        /* builtin classes are found in the QPart type table */
        if (QPart.typeTable.get(qn) != null) {
            return;
        }

        CustomClassDescriber.PartsDescriptor desc = cd.getParts(j);
        if (desc != null) {
            if(desc.clazz != null && desc.qname != null){
                // The array is registered before its slots are filled so a recursive reference to
                // qn hits the early return above instead of looping.
                QPart parts[] = new QPart[desc.clazz.length];
                // avoid recursive types by creating parts table first
                types.put(qn, parts);
                /* private types */
                for (int i = 0; i < parts.length; i++) {
                    Class elemType = desc.clazz[i];
                    CustomClassDescriber.ClassDescriptor descriptor = cd.getQType(elemType);
                    // Resolving a member resets canResolve to true, so a failure found deeper is
                    // overwritten by the next sibling's resolve call.
                    resolve(descriptor.qname, elemType);
                    parts[i] = new QPart(desc.qname[i], descriptor.qname, 
                                         descriptor.minOccurs, descriptor.maxOccurs, descriptor.nillable, true);
                }
            }else{
                canResolve = false;
            }
        } else {
            /* if the class can not be resolved, it has a void parts table */ 
            types.put(qn, new QPart[0]);
        }
    }
    
    public static String getPackageName(Class t) {
        String cn = t.getName();
        int i = cn.lastIndexOf('.');
        // Classes in the default package yield an empty package name, e.g. "a.b.C" gives "a.b" and
        // "C" gives "".
        return (i<0) ? "" : cn.substring(0, i);
    }
    
    public static String getName(Class t) {
        String cn = t.getName();
        int i = cn.lastIndexOf('.');
        // Only the part after the last dot is kept, so nested class names keep their '$', e.g.
        // "a.B$C" gives "B$C".
        return (i<0) ? cn : cn.substring(i+1);
    }

    public static String getNS(Class t) {
        String ns = "";
        String pn = getPackageName(t);
        int i,j=0;
        // Each segment is prepended with a leading dot, so the first segment ends up last.
        while ((i = pn.indexOf('.', j)) != -1) {
            ns = "." + pn.substring(j,i) + ns;
            j = i + 1;
        }
        ns = "http://" + pn.substring(j) + ns;
        return ns;
    }
}
