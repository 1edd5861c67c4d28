package com.ibm.pvcws.proxy.wsj2me;

import com.ibm.pvcws.proxy.WsosgiMessages;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class contains utility methods to make accessing and setting fields and
 * methods easier.
 */
public class ClassMaker {
  Class clazz;
  Method setMethods[];
  Method getMethods[];
  Field fields[];

  /**
   * This method maps get and set methods for each member of a list of field
   * names. This trims method name lookup overhead when setting/getting lots of
   * fields from objects of a given class. Members lacking a get or set method
   * are mapped to a public field instead.
   * 
   * @param clazz -
   *          the class whose members are mapped
   * @param memberNames -
   *          an array of names of get and set methods to map to the given
   *          method name. No prepended "get" or "set" is to be included.
   * @throws NoSuchFieldException
   */
  private void init(Class clazz, String[] memberNames) throws NoSuchFieldException {
    // The three arrays are parallel: index i covers memberNames[i] in all of them.
    this.clazz = clazz;
    setMethods = new Method[memberNames.length];
    getMethods = new Method[memberNames.length];

    fields = new Field[memberNames.length];

    // Map get methods and set methods
    for (int i = 0; i < memberNames.length; i++) {
      getMethods[i] = getMethod("get", memberNames[i]);
      // Boolean properties may expose isX() rather than getX().
      if (getMethods[i] == null) getMethods[i] = getMethod("is", memberNames[i]);

      setMethods[i] = getMethod("set", memberNames[i]);

      // A public field is looked up only when the getter or the setter is missing; when it is
      // found, the available accessor method is still preferred.
      if (getMethods[i] != null && setMethods[i] != null) {
        fields[i] = null;
      }
      else {
        try {
          Field field = clazz.getField(memberNames[i]);
          fields[i] = field;
        }
        catch (NoSuchFieldException e) {
          // The formatted message is built but not logged; the caller only sees the rethrown
          // exception.
          WsosgiMessages.getString("ClassMaker.Unable_to_access_field", new String[] {
            memberNames[i],
            WsosgiMessages.getString("ClassMaker.of_class", new String[] {
              clazz.getName()
            }),
            "'."
          });
          throw e;
        }
      }
    }
  }

  /**
   * Default constructor.
   */
  public ClassMaker() {
  }

  /**
   * This constructor maps get and set methods for each member of a list of
   * field names.
   * 
   * @param clazz -
   *          the class whose members are mapped
   * @param memberNames -
   *          an array of names of get and set methods to map to the given
   *          method name. No prepended "get" or "set" is to be included.
   * @throws NoSuchFieldException
   */
  public ClassMaker(Class clazz, String[] memberNames) throws NoSuchFieldException {
    init(clazz, memberNames);
  }

  /**
   * Given a field name, return the matching public Method.
   * 
   * @param namePrefix -
   *          prepend this to the fieldName after capitalizing its initial
   *          character
   * @param fieldName -
   *          the name of the field. Its first character will be capitalized
   *          before prepending the prefix.
   * @return the method, or null if none is found
   */

  private Method getMethod(String namePrefix, String fieldName) {
    // An empty fieldName makes substring(0, 1) throw; names must have at least one character.
    String rest = fieldName.substring(0, 1);
    String tail = fieldName.substring(1);
    // For example, prefix "get" and "count" give "getCount".
    fieldName = namePrefix + rest.toUpperCase() + tail;
    try {
      Method[] methods = clazz.getMethods();
      // The first public method with that name is returned whatever its parameters, so overloads
      // are not told apart.
      for (int i = 0; i < methods.length; i++) {
        if (methods[i].getName().equals(fieldName)) return methods[i];
      }
      return null;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * @return an instance of this class
   * @throws IllegalAccessException -
   * @throws InstantiationException -
   */
  public Object getInstance() throws IllegalAccessException, InstantiationException {
    return clazz.newInstance();
  }

  /**
   * @return an array of the held class
   * @throws IllegalAccessException -
   * @throws InstantiationException -
   */
  public Object newArray(int size) throws IllegalAccessException, InstantiationException {
    return Array.newInstance(clazz, size);
  }

  /**
   * This method finds a set method or field named $tag in o, and attempts to
   * set the member's value to val.
   * 
   * @param o -
   *          target object to set member value
   * @param tag -
   *          tag name for member, e.g., "Bar" ==> ".setBar( Object val)" or
   *          field "Bar"
   * @param val -
   *          new value for member
   * 
   * @throws NoSuchFieldException -
   *           if no set method and no matching field is found
   * @throws IllegalAccessException -
   */
  public static void setMember(Object o, String tag, Object val) throws NoSuchFieldException,
      IllegalAccessException {
    Class clazz = o.getClass();

    try {
      // The setter must take exactly the runtime class of val; a setter declared for a supertype
      // or primitive is not found and the field is used instead. A null val throws here and is
      // reported as a RuntimeException.
      Method method = clazz.getMethod("set" + tag, new Class[] {
        val.getClass()
      });
      setMember(method, o, val);
    }
    catch (Exception e) {
      if (e instanceof NoSuchMethodException || e instanceof SecurityException) {
        Field f = clazz.getField(tag);
        setMember(f, o, val);
      }
      else
        throw new RuntimeException(WsosgiMessages.getString(
          "ClassMaker.Error_Unexpected_exception_trying_to_set_field", new String[] {
            tag
          }));
    }
  }

  /**
   * This method will attempt to set a set method or field's value, whichever is
   * available, to new value anObject.
   * 
   * @param index -
   *          index to map of set methods and fields
   * @param obj -
   *          target object on which to set the field or set the member data
   * @param anObject -
   *          the new value for the set method or field
   * @throws IllegalAccessException -
   * @throws InvocationTargetException -
   */
  public void setMember(int index, Object obj, Object anObject) throws IllegalAccessException,
      InvocationTargetException {
    // The setter is preferred; the field is used when no setter was mapped in init().
    if (setMethods[index] != null) {
      setMember(setMethods[index], obj, anObject);
    }
    else
      setMember(fields[index], obj, anObject);
  }

  /**
   * This method will invoke a set method, using anObject as the input param.
   * 
   * @param method -
   *          set method to invoke on obj
   * @param obj -
   *          target object on which to set the method
   * @param anObject -
   *          the new value for the set method
   * @throws IllegalAccessException -
   * @throws InvocationTargetException -
   */
  public static void setMember(Method method, Object obj, Object anObject) throws IllegalAccessException,
      InvocationTargetException {
    method.invoke(obj, anObject);

  }

  /**
   * This method will attempt to set field setField on object obj to anObject.
   * 
   * @param setField -
   *          the target field to set.
   * @param obj -
   *          target object on which to set the field
   * @param anObject -
   *          the new value for the field
   * @throws IllegalAccessException -
   */
  public static void setMember(Field setField, Object obj, Object anObject) throws IllegalAccessException {
    setField.set(obj, anObject);
  }

  /**
   * Fetch member object obj's member defined by index index.
   * 
   * @param index -
   *          index into this ClassMaker's get methods and fields used to pull
   *          the value from obj.
   * @param obj -
   *          object from which to pull the member value.
   * @return the member value
   * @throws IllegalAccessException -
   * @throws InvocationTargetException -
   * @throws InvocationTargetException -
   */
  public Object getMember(int index, Object obj) throws IllegalAccessException, InvocationTargetException,
      InvocationTargetException {
    // The getter is preferred over the public field, mirroring setMember(int, ...).
    if (getMethods[index] != null) return getMember(getMethods[index], obj);
    return getMember(fields[index], obj);
  }

  /**
   * Fetch a member value by invoking the get method on obj.
   * <p>
   * Compare to getMember( Field, Object).
   * 
   * @param method -
   *          the get method; e.g., getX() for class's X field.
   * @param obj -
   *          object from which to pull the member x value.
   * @return the member value
   * @throws IllegalAccessException -
   * @throws InvocationTargetException -
   */
  public static Object getMember(Method method, Object obj) throws IllegalAccessException,
      InvocationTargetException {
    return method.invoke(obj);
  }

  /**
   * Fetch the value from obj's field f.
   * <p>
   * Compare to getMember( Method, Object).
   * 
   * @param f -
   *          the field to read.
   * @param obj -
   *          object from which to pull the field value.
   * @return the member value
   * @throws IllegalAccessException -
   */
  public static Object getMember(Field f, Object obj) throws IllegalAccessException {
    return f.get(obj);
  }

  /**
   * Fetch the value of object obj's field fieldName
   * 
   * @param fieldName -
   *          name of the field to fetch
   * @param obj -
   *          object from which to pull field value
   * @return value of field in obj
   * @throws IllegalAccessException -
   * @throws NoSuchFieldException -
   */
  public static Object getMember(String fieldName, Object obj) throws IllegalAccessException, NoSuchFieldException {
    Class clazz = obj.getClass();
    Field f = clazz.getField(fieldName);
    return getMember(f, obj);
  }
}
