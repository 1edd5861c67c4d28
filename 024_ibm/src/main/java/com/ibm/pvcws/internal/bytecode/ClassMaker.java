package com.ibm.pvcws.internal.bytecode;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.internal.trace.Tracer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class that stores information about a class This class allows
 * getting/setting of the properties in an instance of the class specified in
 * the constructor.
 */
public class ClassMaker {
    /**
     * The three arrays run parallel to elementNames. For each index, a null accessor means the
     * field at that index is used instead.
     */
    private Class clazz;
    private Method[] setMethods;
    private Method[] getMethods;
    private Field[] fields;

    public ClassMaker(Class clazz, String[] elementNames)
        throws NoSuchFieldException {
        init(clazz, elementNames);
    }

    private void init(Class clazz, String elementNames[])
        throws NoSuchFieldException {
        Tracer.log(4, "ClassMaker:Initializing classMakers "
                + "init() for " + clazz.getName());
        // save incoming class info
        this.clazz = clazz;

        // subclasses of Exception may lack a member without failing
        boolean isException = false;
        // Walks up the superclass chain. A class that is not an Exception subclass reaches a null
        // superclass and ends through the caught NullPointerException. Exception itself skips the
        // loop and counts as not an exception.
        try {
            Class ex = clazz;
            while (ex != Exception.class) {
                ex = ex.getSuperclass();
                if (ex == Exception.class) {
                    isException = true;
                }
            }
        } catch (NullPointerException npe) {

        }

        // Have to find the fields for all of these...
        fields = new Field[elementNames.length];
        setMethods = new Method[elementNames.length];
        getMethods = new Method[elementNames.length];

        for (int i = 0; i < elementNames.length; ++i) {
            // check for getters of both names
            // declaration order here is get-is-get_
            getMethods[i] = getMethod("get", elementNames[i]);
            if (getMethods[i] == null) {
                getMethods[i] = getMethod("is", elementNames[i]);
            }
            if (getMethods[i] == null) {
                getMethods[i] = getAlternateMethod("get_", elementNames[i]);
            }

            // check for setters
            setMethods[i] = getMethod("set", elementNames[i]);
            if (setMethods[i] == null) {
                setMethods[i] = getAlternateMethod("set_", elementNames[i]);
            }

            // A field is looked up only when a getter or setter is missing. Public fields,
            // including inherited ones, are tried first, then any field declared in clazz itself.
            if (getMethods[i] == null || setMethods[i] == null) {
                try {
                    Field field = clazz.getField(elementNames[i]);
                    fields[i] = field;
                } catch (NoSuchFieldException f) {
                    try {
                        Field field = clazz.getDeclaredField(elementNames[i]);
                        if (field != null) {
                            field.setAccessible(true);
                            fields[i] = field;
                        }
                    } catch (NoSuchFieldException npe2) {
                        // For Exception subclasses a member with no accessor and no field is
                        // tolerated. Its missing accessors and its fields entry stay null.
                        if (!isException) {
                            Logger.log(
                                2,
                                ClassMaker.class.getName(),
                                f.getMessage());
                            throw new NoSuchFieldException(
                                Messages.getString(
                                    "4011",
                                    new String[] {
                                        clazz.getName()
                                                + ":"
                                                + elementNames[i]}));
                        }
                    }
                }
            } else {
                fields[i] = null;
            }
        }
        Tracer.log(4, "ClassMaker:Exiting classMakers "
                + "init() for " + clazz.getName());
    }

    /**
     * Matches by name only, so the first public method with that name is returned, whatever its
     * parameters. Inherited public methods are included.
     */
    private Method getMethod(String methodName, String propName) {
        String methodString =
            methodName
                + Character.toUpperCase(propName.charAt(0))
                + propName.substring(1);
        // get a List of all actual methods implemented by this class
        // including those inherited from super classes.
        try {
            Method methods[] = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodString)) {
                    return methods[i];
                }
            }
            return null;
        } catch (Exception e) {
            Logger.log(1, ClassMaker.class.getName(), e.getMessage());
        }
        return null;
    }

    private Method getAlternateMethod(String methodName, String propName) {
        // No capitalization here, e.g. "set_" and "foo" give set_foo.
        String methodString = methodName + propName;
        // get a List of all actual methods implemented by this class
        // including those inherited from super classes.
        try {
            Method methods[] = clazz.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(methodString)) {
                    return methods[i];
                }
            }
            return null;
        } catch (Exception e) {
            Logger.log(1, ClassMaker.class.getName(), e.getMessage());
        }
        return null;
    }

    /**
     * Obtains a new instance of the class defined by this
     * class.  
     * 
     * @return a new instance of the defined class
     * @throws IllegalAccessException if the class represented by this object
     * is inaccessible
     * @throws InstantiationException if an error is encountered while
     * instantiating the defined class
     */
    public Object getInstance() throws IllegalAccessException, InstantiationException {
    	return clazz.newInstance();
    }

    /**
     * Obtains a new instance of the class defined by this
     * class, calling the constructor whose parameter types match
     * the return types of the getters, with the specified values.  
     * 
     * @return a new instance of the defined class
     * @throws IllegalAccessException if the class represented by this object
     * is inaccessible
     * @throws InstantiationException if an error is encountered while
     * instantiating the defined class
     * @throws InvocationTargetException error in the instantiation
     * of the class or invocation of the constructor
     * @throws NoSuchMethodException a suitable
     * constructor can not be found
     */
    public Object getInstance(Object[] initargs) 
    												throws NoSuchMethodException, 
    												IllegalAccessException,
                           			InstantiationException,
                           			InvocationTargetException {
    	// Create array of the constructor parameter types
      Class[] args = new Class[getMethods.length];
      // Constructor parameter types are the getter return types in element order. Every element
      // must therefore have a getter, and initargs must follow the same order.
      for (int i = 0; i < getMethods.length; i++) {
     	  args[i] = getMethods[i].getReturnType();
      }
      return clazz.getConstructor(args).newInstance(initargs);
    }

    /**
     * new array of clazz
     */
    public Object newArray(int numElements) throws IllegalAccessException, InstantiationException {
    	// Creates an array of clazz with numElements slots. For reference types every slot starts
    	// as null.
    	return Array.newInstance(clazz, numElements);
    }
    
    public static void setMember(
        Object instance,
        String name,
        Object value)
        throws NoSuchFieldException, IllegalAccessException {
        // The name is not capitalized, so "Count" finds setCount. The setter parameter must be
        // exactly value.getClass(), so a setter taking a primitive or a supertype is not found. In
        // that case the public field with that same name is tried.
        Class clazz = instance.getClass();
        try {
            Method setter =
                clazz.getMethod(
                    "set" + name,
                    new Class[] {value.getClass()});
            setMember(setter, instance, value);
        } catch (Exception e) {
            // Any other failure, including a null value or an exception thrown by the setter
            // itself, is reported as NoSuchFieldException.
            if (e instanceof NoSuchMethodException
                || e instanceof SecurityException) {
                Field field = clazz.getField(name);
                setMember(field, instance, value);
            } else {
                throw new NoSuchFieldException(
                    Messages.getString(
                        "4012",
                        new String[] { name }));
            }
        }
    }

    /**
     * set an instance data member
     * 
     * @param index indicates the member
     * @param instance instance owner of the member 
     * @param param the value
     */
    public void setMember(int index, Object instance, Object param)
        throws IllegalAccessException, InvocationTargetException {
        // A setter is preferred; the field is used only when no setter was found.
        if (setMethods[index] == null) {
            setMember(fields[index], instance, param);
        } else {
            setMember(setMethods[index], instance, param);
        }
    }

    /**
     * set an instance data member
     * 
     * @param setter method accessor to use
     * @param instance instance owner of the member 
     * @param param the value
     */
    public static void setMember(Method setter, Object instance, Object param)
        throws IllegalAccessException, InvocationTargetException {
        setter.invoke(instance, new Object[] { param });
    }

    /**
     * set an instance data member
     * 
     * @param field field accessor to use
     * @param instance instance owner of the member 
     * @param param the value
     */
    public static void setMember(Field field, Object instance, Object param)
        throws IllegalAccessException {
        field.set(instance, param);
    }

    /**
     * get an instance data member
     * 
     * @param index indicate the member
     * @param instance the instance owner of the member
     */
    public Object getMember(int index, Object instance)
        throws IllegalAccessException, InvocationTargetException {
        // A getter is preferred; the field is used only when no getter was found.
        if (getMethods[index] == null) {
            return getMember(fields[index], instance);
        }
        return getMember(getMethods[index], instance);
    }

    /**
     * get an instance data member
     * 
     * @param getter method accessor to use
     * @param instance instance owner of the member
     */
    public static Object getMember(Method getter, Object instance)
        throws IllegalAccessException, InvocationTargetException {
        // Only the getter path turns a null instance into a null result.
        if (instance == null) {
            return null;
        }
        return getter.invoke(instance, new Object[] {
        });
    }

    /**
     * get an instance data member
     * 
     * @param field field accessor
     * @param instance instance owner of the member
     */
    public static Object getMember(Field field, Object instance)
        throws IllegalAccessException {
        return field.get(instance);
    }

    /**
     * get an instance data member
     * 
     * @param instance instance owner of the member
     * @param name name of the data member
     * @return value of the data member
     */
    public static Object getMember(String name, Object instance)
        throws IllegalAccessException, NoSuchFieldException {
        Class clazz = instance.getClass();
        // Only public fields, including inherited ones, are found by name here.
        Field field = clazz.getField(name);
        return getMember(field, instance);
    }
}
