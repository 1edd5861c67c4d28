/*
 * Builds a WSDL port description from a Java interface or class, one document-style operation per
 * public method. The static makePort creates a fresh converter per call, and convert sets the
 * shared namespace and parameter-name reader before it walks the methods, because methodToOp and
 * paramToQPart read both. Each operation gets request and response parts from the parameter and
 * return types. resolve records every referenced type in one table keyed by type QName, and all
 * operations of the port share that table.
 */
package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.internal.util.byteCodeReader.ParamReader;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.xml.namespace.QName;

/** Converts an interface into a WSDLPort structure, using Class.getMethods().
 */
public class DocumentStyleInterfaceToPort {
    
    /**
     * Reads parameter names from the class bytes; left null when reading fails, and parameters
     * then get generated names.
     */
    ParamReader pr;

    /**
     * A new converter per call keeps the types table of one port apart from any other.
     */
    public static WSDLPort makePort(String location, Class iface) {
       DocumentStyleInterfaceToPort converter = new DocumentStyleInterfaceToPort();
       return converter.convert(location, iface);
    }
    
    /**
     * Static, so one describer serves every converter; replacing it changes how all later ports
     * map classes to schema types.
     */
    public static CustomClassDescriber cd = new DefaultClassDescriber();

    /**
     * Type QName to QPart array, filled by resolve and by methodToOp, and handed by reference to
     * every operation.
     */
    protected Hashtable types = new Hashtable();
    protected Hashtable extensions = new Hashtable();
    /**
     * Namespace derived from the converted class by convert; it must be set before methodToOp or
     * paramToQPart run.
     */
    protected String  defaultNS = null;

    protected WSDLPort convert(String location, Class c) {
        Method[] methods;
        Method method;
        WSDLPort port;
        
        try {
            pr = null;
            try {
                pr = new ParamReader(c);
            } catch (IOException e) {
                // Failure to read parameter names is only printed, so conversion goes on with pr
                // null.
                e.printStackTrace();
            }
            defaultNS = getNS(c);
            port = new WSDLPort();
            port.qname = new QName(defaultNS, getName(c));
            port.location = location;
            // getMethods gives public methods, including inherited ones, so the ops array has
            // exactly one slot per such method.
            methods = c.getMethods();
            port.ops = new WSDLOperation[methods.length];
            for (int i = 0 ; i < methods.length; i++) {
                method = methods[i];
                port.ops[i] = methodToOp(method);
            }
        return port;
        } catch (Throwable t) {throw rethrow(t);}
    }
    
    protected WSDLOperation methodToOp(Method method) {
        WSDLOperation op;
        int sigPos = 0;

        op = new WSDLOperation();
        // Every operation refers to the same types and extensions tables, not a copy.
        op.types = types;
        op.extensions = extensions;
        op.name = method.getName();
        op.qname = new QName(defaultNS, op.name);
        op.qRequest = new QNameElement(defaultNS, op.name);
        // Request element is named after the method and the response element adds "Response", e.g.
        // method add gives add and addResponse.
        op.qResponse = new QNameElement(defaultNS, op.name + "Response");

        if (method.getReturnType() != Void.TYPE) {
            op.out = new QPart[1];
            op.out[0] = paramToQPart(method.getName()+"Return", method.getReturnType());
            op.result = op.out[0].name;
            op.resultPos = 0;
            op.outSigPos = new int[1];
            // -1 marks the return value as having no position among the method's parameters.
            op.outSigPos[0] = -1;
        } else {
            op.out = new QPart[0];
            op.result = null;
            op.resultPos = -1;
            op.outSigPos = new int[0];
        }

        Class[] params;
        params = method.getParameterTypes();
        op.signature = new QName[params.length];
        op.inSigPos = new int[params.length];
        op.sigInPos = new int[params.length];
        op.sigOutPos = new int[params.length];
        op.in = new QPart[params.length];
       
        for(int i = 0; i < params.length; i++) {
          // find the name of this param.
          String[] strings = pr != null ? pr.getParameterNames(method) : null;

          String name = null;
          if(strings != null){
            name = strings[i];
          }
          // Without a reader-supplied name the part is the method name plus its index, e.g. add0
          // and add1 for add(int, int).
          op.in[i] = paramToQPart(name!=null?name:method.getName()+i, params[i]);
          op.signature[sigPos++] = op.in[i].name;
          op.inSigPos[i] = i;
          op.sigInPos[i] = i;
          op.sigOutPos[i] = -1;
        }

        // Maps the request and response element names to their part arrays, so later schema
        // lookups find them through the shared table.
        op.types.put(op.qRequest, op.in);
        op.types.put(op.qResponse, op.out);
        
        return op;
    }

    
    protected QPart paramToQPart(String name, Class c) {
        Class clazz;

        // Non-arrays and one-dimensional arrays take their type from the describer;
        // two-dimensional arrays get generated names.
        if (!c.isArray()) {
            CustomClassDescriber.ClassDescriptor desc = cd.getQType(c);
            resolve(desc.qname, c);
            return new QPart(new QName(getNS(c), name), desc.qname, desc.minOccurs, desc.maxOccurs, desc.nillable, true);
        } else {
            clazz = c.getComponentType();
            if (!clazz.isArray()) {
                CustomClassDescriber.ClassDescriptor desc = cd.getQType(c);
                resolve(desc.qname, c);
                return new QPart(new QName(getNS(c), name), desc.qname, desc.minOccurs, desc.maxOccurs, desc.nillable, true);
            } else {
                Class arrayClass = clazz.getComponentType();  // component of this component.
                // For int[][] this gives ArrayOfArrayOf_xsd_int as the outer type and
                // ArrayOf_xsd_int as the inner one.
                QName outerArrayName = new QName(defaultNS, "ArrayOfArrayOf_xsd_"+arrayClass.getName());
                resolve(outerArrayName, c);
                QName innerArrayName = new QName(defaultNS, "ArrayOf_xsd_"+arrayClass.getName());
                resolve(innerArrayName, clazz);
                // The nested-array part may be absent (0), occurs at most once (1) and may be nil.
                return new QPart(new QName(defaultNS, name), outerArrayName,  0, 1, true, true);
            }
        }
    }
    
    void resolve(QName qtype, Class c) {
        QPart[] qparts;
        CustomClassDescriber.PartsDescriptor pdesc;
        CustomClassDescriber.ClassDescriptor cdesc;
        Class partClass;
        QName innerArrayName;

        // A type already in the table, or present in QPart.typeTable, is not described again.
        if (types.get(qtype) != null) return;
        if (QPart.typeTable.get(qtype) != null) return;

        pdesc = cd.getParts(c);

        if (pdesc != null) {
            if (pdesc.clazz.length != 0) {
                qparts = new QPart[pdesc.clazz.length];
                // The entry is stored before its parts are resolved, so a class that refers back
                // to itself stops at this check and does not recurse forever.
                types.put(qtype, qparts);
                for(int i = 0; i < qparts.length; i++) {
                    partClass = pdesc.clazz[i];
                    cdesc = cd.getQType(partClass);
                    resolve(cdesc.qname, partClass);
                    qparts[i] = new QPart(pdesc.qname[i], 
                                          cdesc.qname, cdesc.minOccurs, cdesc.maxOccurs, cdesc.nillable, true);
                }
            } else {  // no parts: only array types are described here
                qparts = new QPart[1];
                partClass = c.getComponentType();
                if(partClass != null){ // must be an array.
                    if(partClass.isArray()){  // an array of an array now.
                        Class primitiveClass = partClass.getComponentType();
                        innerArrayName = new QName(defaultNS, "ArrayOf_xsd_"+primitiveClass.getName());
                        // An outer array has a single part of the inner array type, unbounded (0
                        // to Integer.MAX_VALUE) and not nillable.
                        qparts[0] = new QPart(qtype, innerArrayName, 0, Integer.MAX_VALUE, false, true);
                        types.put(qtype, qparts);
                    }else{
                        cdesc = cd.getQType(c);
                        resolve(cdesc.qname, partClass);
                        qparts[0] = new QPart(qtype, cdesc.qname, cdesc.minOccurs, cdesc.maxOccurs, cdesc.nillable, true);
                        types.put(qtype, qparts);
                    }
                }
            }
        } else {
            // A class the describer gives no parts for still gets an empty entry, which also stops
            // later resolves of it.
            types.put(qtype, new QPart[0]);
        }
    }
        
    public static String getPackageName(Class clazz) {
        String name = clazz.getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) return "";
        return name.substring(0, lastDot); 
    }

    /**
     * Returns the text after the last dot, or the whole name for a class in the default package.
     */
    public static String getName(Class c) {
        String name = c.getName();
        int lastDot = name.lastIndexOf('.');
        if (lastDot < 0) return name;
        return name.substring(lastDot + 1);
    }
    
    public static String getNS(Class c) {
        int startIndex = 0;
        int endIndex = 0;
        String packageName = getPackageName(c);
        String result = "";
	while ((endIndex = packageName.indexOf('.', startIndex)) != -1) {
            result = "." + packageName.substring(startIndex, endIndex) + result;
            startIndex = endIndex + 1;
        }
	result =  "http://" + packageName.substring(startIndex) + result;
        return result;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
