package com.ibm.pvcws.wsdlgleaner;

import com.ibm.pvcws.internal.jaxrpc.encoding.PrimitiveSerializer;
import com.ibm.pvcws.internal.marshal.InterfaceToPort;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 *  Default pojo descriptor
 */

public class DefaultClassDescriber implements CustomClassDescriber {
    private static  Hashtable primitiveClassMap = new Hashtable(8);
    public  static  final QName ELEMENT =  new QName("http://xml.apache.org/xml-soap", "Element");
    public  static  final QName QNAME   =  new QName("http://www.w3.org/2001/XMLSchema", "QName");

    /**
     * Error state lives in the instance, is never reset, and keeps the last failure across calls.
     */
    private String exceptionFailError = "";
    private int    exceptionFailCode  = 0;
    private int exceptionConstructorParamNumber;
    private String exceptionConstructorTypes;
    private String  missingMethod;

    public boolean canDescribe(Class clz){
        return true;
    }
        static {
        // map java primitive, wrapper and String classes to their XSD types
        primitiveClassMap.put(boolean.class,            PrimitiveSerializer.xsdBoolean);
        // char maps to xsd:byte, the same as byte, so it loses its own XML type.
        primitiveClassMap.put(char.class,               PrimitiveSerializer.xsdByte);
        primitiveClassMap.put(byte.class,               PrimitiveSerializer.xsdByte);
        primitiveClassMap.put(short.class,              PrimitiveSerializer.xsdShort);
        primitiveClassMap.put(int.class,                PrimitiveSerializer.xsdInt);
        primitiveClassMap.put(long.class,               PrimitiveSerializer.xsdLong);
        primitiveClassMap.put(float.class,              PrimitiveSerializer.xsdFloat);
        primitiveClassMap.put(double.class,             PrimitiveSerializer.xsdDouble);
        primitiveClassMap.put(Boolean.class,            PrimitiveSerializer.xsdBoolean);
        primitiveClassMap.put(Character.class,          PrimitiveSerializer.xsdByte);
        primitiveClassMap.put(Byte.class,               PrimitiveSerializer.xsdByte);
        primitiveClassMap.put(Short.class,              PrimitiveSerializer.xsdShort);
        primitiveClassMap.put(Integer.class,            PrimitiveSerializer.xsdInt);
        primitiveClassMap.put(Long.class,               PrimitiveSerializer.xsdLong);
        primitiveClassMap.put(Float.class,              PrimitiveSerializer.xsdFloat);
        primitiveClassMap.put(Double.class,             PrimitiveSerializer.xsdDouble);
        primitiveClassMap.put(String.class,             PrimitiveSerializer.xsdString);
    }

  /**
    * Describe the XML type of a java class
    *
    * @param clazz - java class
    * @return ClassDescriptor
    */

    public ClassDescriptor getQType (Class clazz) {
        Tracer.log(4, "DefaultClassDescriber: Entering getQType() to get classdescriptor for " + clazz.getName());
        ClassDescriptor cd = new ClassDescriptor();

        cd.nillable   = true;
        cd.maxOccurs  = 1;
        cd.minOccurs = 1;

        // check if the java class is an array and reset the clazz variable
        if (clazz.isArray()) {
            // An array is described by its component type; unbounded with minOccurs 0 marks the
            // repetition.
            clazz = clazz.getComponentType();
            cd.maxOccurs = Integer.MAX_VALUE;
            cd.minOccurs = 0;
        }

        QName qn = (QName) primitiveClassMap.get(clazz);

        if (qn != null) {
            if (clazz.isPrimitive()) {
                // Primitives cannot hold null; wrapper classes stay nillable.
                cd.nillable = false;
                /*
                 * Check if the WSDL element is of maxOccurs=unbounded, meaning
                 * it is meant to be a byte[].  If so, map it to a base64Binary
                 * instead of an array of xsd:bytes.
                 */
                if ((cd.maxOccurs == Integer.MAX_VALUE) && clazz == byte.class ) {
                    qn = PrimitiveSerializer.xsdBase64Binary;
                    cd.maxOccurs = 1;
                }
            }
            cd.qname = qn;
            return cd;
        }

        // Now check for the DOM
        if (clazz.getName().equals("org.w3c.dom.Element")) {
            cd.qname = ELEMENT;
            return cd;
        }

        // QName ?
        if (clazz.getName().equals("javax.xml.namespace.QName")) {
            cd.qname = QNAME;
            return cd;
        }

        // A custom class ?
        cd.qname = new QName(InterfaceToPort.getNS(clazz), InterfaceToPort.getName(clazz));
        Tracer.log(4, "DefaultClassDescriber: Exiting getQType() for " + clazz.getName());
        return cd;
    }

  /**
    * Obtain java type description
    * Obtain the parts for this java class's qname
    *
    * @param clazz - java class
    * @return PartsDescriptor or null
    */

    public PartsDescriptor getParts (Class clazz) {
        if (clazz == null)
            return null;

        PartsDescriptor pd=null;
        Tracer.log(4, "DefaultClassDescriber: Entering getParts() to obtain parts descriptor for " + clazz.getName());
        try {
            pd= new PartsDescriptor();

            //do we have an array ?
            if (clazz.isArray()){
                clazz = clazz.getComponentType();
            }

            // recurse up the hierarchy of classes and harvest all declared fields
            Vector all_fields = new Vector();
            Class current_class = clazz;
            looper:
            while (current_class != Object.class && current_class != Exception.class) {
                Field[] fields_chunk = null;
                try {
                    fields_chunk = current_class.getDeclaredFields();
                    for (int i = 0; fields_chunk != null && i < fields_chunk.length; i++) {
                        all_fields.add(fields_chunk[i]);
                    }
                    current_class = current_class.getSuperclass();
                } catch (NullPointerException e) {
                    break looper;
                }
            }
            Field[] fields = (Field[])all_fields.toArray(new Field[all_fields.size()]);

            Vector qnames  = new Vector(fields.length);
            Vector  classes = new Vector(fields.length);
            // store field names and type until we are sure we have a bean type
            Hashtable field_types = new Hashtable(fields.length);

            for (int i=0; i<fields.length; i++) {
                Field f = fields[i];
                QName qn;
                Class fieldClass;

                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || !Modifier.isPublic(mod)) {
                    // Do not serialize if declared static or not public
                    continue;
                }
                String name = f.getName();
                fieldClass = f.getType();

                field_types.put(name, fieldClass);
                qn = new QName(InterfaceToPort.getNS(clazz), name);

                qnames.add(qn);
                classes.add(fieldClass);
            }

            // recurse up the hierarchy of classes and harvest all declared methods
            Vector all_methods = new Vector();
            current_class = clazz;
            looper:
            while (current_class != Object.class && current_class != Exception.class) {
                Method[] methods_chunk = null;
                try {
                    methods_chunk = current_class.getDeclaredMethods();
                    for (int i = 0; methods_chunk != null && i < methods_chunk.length; i++) {
                        all_methods.add(methods_chunk[i]);
                    }
                    current_class = current_class.getSuperclass();
                } catch (NullPointerException e) {
                    break looper;
                }
            }
            Method[] methods = (Method[])all_methods.toArray(new Method[all_methods.size()]);
            for (int i=0; i<methods.length; i++) {
                Method m = methods[i];
                QName qn;

                int mod = m.getModifiers();
                String name = m.getName();
                Class[] params = m.getParameterTypes();

                if (Modifier.isStatic(mod) || !Modifier.isPublic(mod)) {
                    // skip static and non-public methods
                    continue;
                }

                // Bean methods must start with "set"
                if (!name.startsWith("set")) {
                    continue;
                }
                // and have 1 argument
                if (params.length != 1) {
                    continue;
                }
                // also, the name must be at least 4 characters long (i.e.: "setX")
                if (name.length() < 4) {
                    continue;
                }

                // normalize name and argument type
                name = "" + Character.toLowerCase(name.charAt(3)) + name.substring(4);
                Class paramclass = params[0];

                // check we have corresponding methods
                if ((methodExists(clazz, "get", name, null, paramclass) ||
                     ((paramclass == boolean.class) &&
                            methodExists(clazz, "is", name, null, paramclass)
                      ))) {
                    // getter found, check we have not yet been encountered
                    Class c = (Class)field_types.get(name);
                    // A public field of the same name wins; the setter/getter pair adds no second
                    // part for it.
                    if (c == null) {
                        field_types.put(name, paramclass);
                        qn = new QName(InterfaceToPort.getNS(clazz), name);
                        qnames.add(qn);
                        classes.add(paramclass);
                    }
                }
            }

            // Exception
            boolean exception = false;
            Class ecurrent_class = clazz;
            looper:
            while (ecurrent_class != Exception.class) {
                try {
                    ecurrent_class = ecurrent_class.getSuperclass();
                    if (ecurrent_class == Exception.class) {
                        exception = true;
                    }
                } catch (NullPointerException e) {
                    break looper;
                }
            }

            if (exception) {
                pd = getExceptionParts(clazz, pd);
            } else {
                pd.clazz =  (Class[]) classes.toArray(new Class[classes.size()]);
                pd.qname =  (QName[]) qnames.toArray(new QName[qnames.size()]);
            }
        }
        // Ignore exceptions here and return the PartsDescriptor.
        catch (Throwable t) {
        }
        Tracer.log(4, "DefaultClassDescriber: Exiting getParts() for " + clazz.getName());
        return pd;
    }

    private boolean methodExists(Class objectClazz, String prefix, String methodName, Class[] params, Class returnClazz) {
        if (prefix != null) {
            // Builds the accessor name, e.g. "get" + "name" gives "getName".
            methodName = prefix + Character.toUpperCase(methodName.charAt(0)) + methodName.substring(1);
        }
        try {
            // getMethod finds public methods only, inherited ones included; a null params array
            // means no arguments.
            Method m = objectClazz.getMethod(methodName, params);
            if (m != null) {
                if (returnClazz == null || m.getReturnType() == returnClazz) {
                    return true;
                }
            }
        } catch (Exception e) { /* just return false */ }
        return false;
    }


    /***
     * getExceptionParts(Class ecz, PartsDescriptor pd)
     * This method assumes ecz is an Exception.  It builds a PartsDescriptor
     * from the exception's get/set methods and checks the result against
     * the exception's constructors, recording an error code and message
     * when they do not fit.
     */

    private PartsDescriptor getExceptionParts(Class ecz, PartsDescriptor pd) {
        Tracer.log(4, "DefaultClassDescriber: Entering getExceptionParts() to get parts descriptor for " + ecz.getName());
        Vector allConstructors = new Vector();
        Constructor[] cons_chunk = ecz.getDeclaredConstructors();
        for (int i = 0; cons_chunk != null && i < cons_chunk.length; i++) {
            allConstructors.add(cons_chunk[i]);
        }
        Method[] methods = ecz.getDeclaredMethods();
        Vector qNames = new Vector(methods.length);
        Vector classElements = new Vector(methods.length);

        boolean matchingConstructor = true;
        boolean matchingMethods = true;

        int counter = 0;
        // return without object if we have no methods
        if (methods.length == 0) {
            exceptionFailError = Messages.getString("4046", ecz.getName());
            exceptionFailCode  = 5;
            Logger.log(1, exceptionFailError);
            pd.clazz = null;
            pd.qname = null;
            return pd;
        }

        // build the parts based on the getters/setters
        for (int i=0; i<methods.length; i++) {
            String methodType = methods[i].getName();
            // Names shorter than 4 characters cannot be a getter or setter with a part name.
            if (methodType.length() < 4) {
                continue;
            }
            String methodName = "" + Character.toLowerCase(methodType.charAt(3)) + methodType.substring(4);

            if (methodType.startsWith("get")) {
                // get the part as long as it has not been identified already
                if (!qNames.contains(new QName(InterfaceToPort.getNS(ecz), methodName))) {
                    classElements.add(counter, methods[i].getReturnType());
                    qNames.add(counter, new QName(InterfaceToPort.getNS(ecz), methodName));
                    counter++;
                }
                // if the matching 'set' method does not exist for this 'get' set matching to false
                if (getExceptionMethod("set", methodName, ecz) == null) {
                    matchingMethods = false;
                }
            } else if (methodType.startsWith("set")) {
                // check for existing 'get'
                if (getExceptionMethod("get", methodName, ecz) == null) {
                    String temp = methodName.substring(1);
                    missingMethod = "get" + Character.toUpperCase(methodName.charAt(0))+ temp;
                    exceptionFailError = Messages.getString("4043", new Object[] {missingMethod, ecz.getName()});
                    exceptionFailCode  = 2;
                    Logger.log(1, exceptionFailError);
                    pd.clazz = null;
                    pd.qname = null;
                    return pd;
                }
                if (!qNames.contains(new QName(InterfaceToPort.getNS(ecz), methodName))) {
                    // Uses getMethods(), so a public inherited getter also satisfies this lookup.
                    Class getcl = getMethod("get", methodName, ecz).getReturnType();
                    classElements.add(counter, getcl);
                    qNames.add(counter, new QName(InterfaceToPort.getNS(ecz), methodName));
                    counter++;
                }
            }
        }

        // Kept for getExceptionConstructorParamNumber() and getExceptionConstructorParamTypes(),
        // even when validation fails later.
        exceptionConstructorParamNumber = classElements.size();
        exceptionConstructorTypes = getParamTypes(classElements);

        // Build the object based on constructors
        if (matchingConstructor) {
            // Now compare the constructor's elements with the parts describing the class
            // If there is a 1:1 match, then we determined our parts correctly.
            boolean constructorExists = false;
            for (int i = 0; i < cons_chunk.length; i++) {
                Class[] clazzes = cons_chunk[i].getParameterTypes();
                // A constructor qualifies only by parameter count, e.g. two parts need a
                // two-argument constructor; a no-argument constructor never qualifies.
                if (clazzes.length != 0 && clazzes.length == classElements.size()) {
                    constructorExists = true;
                    break;
                }
            }

            if (constructorExists) {
                // check for valid number of constructors
                if (cons_chunk.length > 2) {
                    Logger.log(2, Messages.getString ("4044", ecz.getName()));
                    exceptionFailCode  = 3;

                } else if (cons_chunk.length == 2) {
                    if (cons_chunk[0].getParameterTypes().length != 0 && cons_chunk[1].getParameterTypes().length != 0) {
                        Logger.log(2, Messages.getString ("4044", ecz.getName()));
                        exceptionFailCode  = 3;
                    }
                }
            }

            if (constructorExists) {
                boolean matchingConstructorParts = true;
                boolean matchingExceptionParts = false;

                // Check that all the matching parts from the constructor marshall the same as the pojo parts
                for (int i=0; i < cons_chunk.length; i++) {
                    Class[] clazzes = cons_chunk[i].getParameterTypes();
                    if (clazzes != null && clazzes.length >= 1 && clazzes.length == classElements.size()) {
                        // do the paramter types for each constructor match the method parts (return types)
                        for (int j=0; j < clazzes.length; j++) {
                            // Parameter types must match the parts in order; the order of parts
                            // follows getDeclaredMethods(), which the JVM does not fix.
                            if (!clazzes[j].equals(classElements.elementAt(j))) {
                                matchingConstructorParts = false;
                                break;
                            } else {
                                matchingConstructorParts = true;
                            }
                        }
                        // If the constructor repeats its first parameter type
                        for (int j=1; clazzes.length > 1 && j < clazzes.length; j++) {
                            if (clazzes[0].equals(clazzes[j])) {
                                matchingExceptionParts = true;
                            }
                        }
                    }
                }
                if (!matchingConstructorParts || matchingExceptionParts) {
                    // the set and get pairs match but the constructor does not
                    if (matchingMethods && matchingConstructor) {
                        // valid case, g/s methods match
                    } else {
                        exceptionFailCode =  4;
                        exceptionFailError = Messages.getString("4045", ecz.getName());
                        Logger.log(2, exceptionFailError);
                    }
                    pd.clazz = (Class[]) classElements.toArray(new Class[classElements.size()]);
                    pd.qname = (QName[]) qNames.toArray(new QName[qNames.size()]);
                } else {
                    // set the descriptor parts since we now know they will be valid
                    pd.clazz =  (Class[]) classElements.toArray(new Class[classElements.size()]);
                    pd.qname =  (QName[]) qNames.toArray(new QName[qNames.size()]);
                }
            } else {
                // With no constructor of matching arity, the class is rejected (code 1) only when
                // some getter lacks a setter.
                if (matchingMethods && matchingConstructor) {
                    // valid
                } else {
                    // neither constructor nor get set methods match
                    exceptionFailError = Messages.getString("4042",
                                                            new Object[] {ecz.getName() + "(" + getParamTypes(classElements) + ")",
                                                            new Integer(classElements.size())});
                    exceptionFailCode = 1;
                    Logger.log(1, exceptionFailError);
                    pd.clazz = null;
                    pd.qname = null;
                    return pd;
                }
                pd.clazz = (Class[]) classElements.toArray(new Class[classElements.size()]);
                pd.qname = (QName[]) qNames.toArray(new QName[qNames.size()]);
            }
        }
        Tracer.log(4, "DefaultClassDescriber: Exiting getExceptionParts() for " + ecz.getName());
        return pd;
    }

    private Method getExceptionMethod(String prefix, String methodName, Class cl) {
        // A one-letter methodName works, since substring(1) is empty; an empty one throws outside
        // the try.
        String temp = methodName.substring(1);
        methodName = prefix + Character.toUpperCase(methodName.charAt(0))+ temp;
        try {
            Method[] methods = cl.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    return methods[i];
                }
            }
        } catch (Exception e) { /* just return null */ }
        return null;
    }

    private Method getMethod(String prefix, String methodName, Class cl) {
        String temp = methodName.substring(1);
        methodName = prefix + Character.toUpperCase(methodName.charAt(0))+ temp;
        try {
            Method[] methods = cl.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodName)) {
                    return methods[i];
                }
            }
        } catch (Exception e) { /* just return null */ }
        return null;
    }

    /***
     *  getSSEError() returns a String describing the the reason for not including a class
     * @return String
     */
    public String getSSEError() {
        return exceptionFailError;
    }

    /***
     *  getErrorCode() returns an int code for the reason for not including a class
     * @return int
     */
    public int getErrorCode() {
        return exceptionFailCode;
    }


    /***
     *  getMissingMethod() returns a String containing the name of the method which is mising its complete
     *  getter setter pair.
     * @return String
     */
    public String getMissingMethod() {
        return missingMethod;
    }

    /***
     *  getExceptionConstructorParamNumber() returns an int containing the number of expected parameters in
     *  the exception's constructor.
     * @return int
     */
    public int getExceptionConstructorParamNumber() {
        return exceptionConstructorParamNumber;
    }

    /***
     *  getExceptionConstructorParamTypes() returns a String containing the types of the expected parameters in
     *  the exception's constructor.
     * @return String
     */
    public String getExceptionConstructorParamTypes() {
        return exceptionConstructorTypes;
    }

    private String getParamTypes(Vector v) {
        String returnString = "";
        for (int i = 0; i < v.size(); i++) {
            // Reference comparison with the literal works only while returnString is still that
            // initial literal; output is comma-separated, e.g. "int,class java.lang.String".
            if (returnString == "") {
                returnString = v.elementAt(i).toString();
            } else {
                returnString += "," + v.elementAt(i).toString();
            }
        }
        return returnString;
    }
}
