/*
 * Reads and writes JavaBean-style properties by reflection for JSP pages. A getter is found as
 * get<Name> and then is<Name>; a setter is found as set<Name> taking an exact parameter type.
 * Request-driven setting goes from jspBeanSetProperty to internalJspBeanSetProperty, which takes
 * the property type from the getter's return type, converts the request string to it, and invokes
 * the setter. For array properties it converts every value of the parameter instead. The typed
 * overloads pass an already-typed value straight to set<Name>. The wrapper Class objects the
 * conversion compares against are looked up lazily and cached in static fields.
 */
package com.ibm.osg.webapp.jsp;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

public class JspRuntime {

	// ------------------------------------------------------ JSP Bean stuff

	/**
	 * Extracts the value of the property of some object
	 */
	public static Object jspBeanGetProperty (Object  bean,
											 String  name)
		throws JspException, NoSuchMethodException {
		// A missing getter propagates as NoSuchMethodException rather than JspException, because
		// the lookup is outside the try.
		Method         readMethod   = getReadMethod (bean.getClass (),
													 name);
		Object         result       = null;

		try {
			// Exceptions thrown inside the getter arrive as InvocationTargetException and are
			// rewrapped as JspException.
			result = readMethod.invoke (bean);
		} catch (IllegalAccessException e) {
			throw new JspException (e);
		} catch (InvocationTargetException e) {
			throw new JspException (e);
		}

		return result;
	}


	/**
	 * Sets a bean property from the given value or, when the value is null,
	 * from the request parameter named param (defaulting to the property
	 * name).  A property name of "*" sets every non-empty request parameter
	 * that has a matching property.
     */
	public static void jspBeanSetProperty (HttpServletRequest  request,
										   Object              bean,
										   String              name,
										   String              param,
										   String              value)
		throws JspException, NoSuchMethodException {
		// Only bean and name are required; request is read only when value is null, so it may be
		// null when an explicit value is given.
		if (bean==null || name==null) {
			throw new IllegalArgumentException ();
		}

		// With no param, the request parameter with the property's own name is read; for example,
		// property "age" reads parameter "age". An explicit value is passed on as a one-element
		// values array, so an array property gets exactly one element.
		if (param==null) param = name;

		// If a value was specified, use it
		if (value==null) {

			// If '*' for name, iterate through all parameters,
			// otherwise retrieve specified parameter
			if (name.equals ("*")) {
				// With "*", each request parameter is treated as a property of the same name, and
				// param is not used.
				Enumeration      e = request.getParameterNames ();
				while (e.hasMoreElements ()) {
					String           parameterName = (String)
						e.nextElement ();
					String           parameterVal  = request.getParameter
						(parameterName);
					// Missing or empty values are skipped, so an empty form field leaves the
					// bean's current value unchanged.
					if (parameterVal==null || parameterVal.equals ("")) {
						continue;
					}
					// Parameters with no matching getter or setter are silently skipped.
					// Conversion or invocation failures still escape as JspException and stop the
					// loop.
					try {
						internalJspBeanSetProperty (request, bean, parameterName,
													parameterVal);
					} catch (NoSuchMethodException e2) {
						// ignore
					}
				}
			} else {
				// The value comes from param but is stored into property name, so the two may
				// differ. An absent parameter leaves the bean unchanged.
				String           paramVal = request.getParameter (param);
				if (paramVal != null) {
					// getParameterValues is non-null here, because getParameter already returned a
					// value for param.
					internalJspBeanSetProperty (request, bean, name, paramVal,
												request.getParameterValues (param));
				}
			}
		} else
			internalJspBeanSetProperty (request, bean, name, value,
										new String [] { value });

	}


	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object   bean,
										   String   name,
										   boolean  value)
		throws JspException, NoSuchMethodException {
		try {
			// The setter must take a primitive boolean exactly; set<Name>(Boolean) would not
			// match. Every failure, including a missing setter, is wrapped in JspException.
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Boolean.TYPE);
			Object[]       args        = {
				new Boolean (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   byte    value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Byte.TYPE);
			Object[]       args        = {
				new Byte (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   char    value)
		throws JspException, NoSuchMethodException {
		try {
			// As with the other typed overloads, the setter is matched on the primitive type only,
			// here char.
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Character.TYPE);
			Object[]       args        = {
				new Character (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   double  value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Double.TYPE);
			Object[]       args        = {
				new Double (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   float   value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Float.TYPE);
			Object[]       args        = {
				new Float (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   int     value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Integer.TYPE);
			Object[]       args        = {
				new Integer (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   long    value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Long.TYPE);
			Object[]       args        = {
				new Long (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   short   value)
		throws JspException, NoSuchMethodException {
		try {
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 Short.TYPE);
			Object[]       args        = {
				new Short (value)
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}

	/**
	 * Sets the value of some property for some object
	 */
	public static void jspBeanSetProperty (Object  bean,
										   String  name,
										   Object  value)
		throws JspException, NoSuchMethodException {
		try {
			// The setter is looked up with value's runtime class, and getMethod matches parameter
			// types exactly, so a String value does not find set<Name>(Object). A null value fails
			// here with NullPointerException, which is wrapped as JspException.
			Method         writeMethod = getWriteMethod (bean.getClass (),
														 name,
														 value.getClass ());
			Object[]       args        = {
				value
			};
			writeMethod.invoke (bean, args);
		} catch (Exception ex) {
			throw new JspException (ex);
		}
	}


	/**
	 * Converts the string value to the property's type and invokes its
	 * setter.  For array properties all request values of the parameter
	 * are converted instead.
     */
	private static void internalJspBeanSetProperty (HttpServletRequest  request,
													Object              bean,
													String              name,
													String              value)
		throws JspException, NoSuchMethodException {
		// For array properties, every value of the request parameter named after the property is
		// converted.
		internalJspBeanSetProperty (request, bean, name, value,
									request.getParameterValues (name));
	}

	/**
	 * A property needs both a getter, which gives its type, and a setter taking exactly that type.
	 * Array properties are converted from values and scalar ones from value. For example, an int[]
	 * property with values {"1","2"} is set to new int[]{1, 2}.
	 */
	private static void internalJspBeanSetProperty (HttpServletRequest  request,
													Object              bean,
													String              name,
													String              value,
													String []           values)
		throws JspException, NoSuchMethodException {
		// Determine property type
      Class propertyType = getPropertyType (bean.getClass (),
                                               name);

      // Looked up outside the try, so a missing setter escapes as NoSuchMethodException.
      Method writeMethod = getWriteMethod ( bean.getClass (), name, propertyType );

		if (propertyType.isArray ()) {
			Class componentType = propertyType.getComponentType ();
			String [] val = values;
			try {
				/* Wrapper Classes .. .  Non-Wrapper Classes .............
				   or Primitive Classes */
				if (( integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass ).equals (componentType)) {
					Integer[] t = new Integer [val.length];
					for (int i = 0; i < val.length; i++) {
						// A non-numeric value throws NumberFormatException, which the outer catch
						// turns into JspException. The same happens in every numeric branch.
						t [i] = new Integer (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (( byteClass == null ? byteClass = classForName("java.lang.Byte") : byteClass).equals (componentType)) {
					Byte[] t = new Byte [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = new Byte (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((booleanClass == null ? booleanClass = classForName("java.lang.Boolean"): booleanClass)
										.equals (componentType)) {
					Boolean[] t = new Boolean [val.length];
					for (int i = 0; i < val.length; i++) {
						// new Boolean(String) is true only for "true" in any case; unlike the
						// scalar branch, "on" gives false here. The boolean[] branch below behaves
						// the same way.
						t [i] = new Boolean (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((shortClass == null ? shortClass = classForName("java.lang.Short") : shortClass)
										.equals (componentType)) {
					Short[] t = new Short [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = new Short (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((longClass == null ? longClass = classForName("java.lang.Long") : longClass)
										.equals (componentType)) {
					Long[] t = new Long [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = new Long (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass).equals (componentType)) {
					Double[] t = new Double [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = new Double (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((floatClass == null ? floatClass = classForName("java.lang.Float") : floatClass).equals (componentType)) {
					Float[] t = new Float [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = new Float (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if ((characterClass == null ? characterClass = classForName("java.lang.Character") : characterClass)
										.equals (componentType)) {
					Character[] t = new Character [val.length];
					for (int i = 0; i < val.length; i++) {
						// Only the first character of each value is kept. An empty value throws
						// StringIndexOutOfBoundsException, which is wrapped as JspException.
						t [i] = new Character (val [i].charAt (0));
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Integer.TYPE)) {
					int[] t = new int [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = Integer.parseInt (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Byte.TYPE)) {
					byte[] t = new byte [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = Byte.parseByte (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Boolean.TYPE)) {
					boolean[] t = new boolean [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = Boolean.valueOf (val [i]).booleanValue ();
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Short.TYPE)) {
					short[] t = new short [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = Short.parseShort (val [i]);
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Long.TYPE)) {
					long[] t = new long [val.length];

					for (int i = 0; i < val.length; i++) {
						t [i] = Long.parseLong (val [i]);
					}

					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Double.TYPE)) {
					double[] t = new double [val.length];
					for (int i = 0; i < val.length; i++) {
						// Double.valueOf also accepts forms such as "1e3" and "NaN".
						t [i] = Double.valueOf (val [i]).doubleValue ();
					}
					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Float.TYPE)) {
					float[] t = new float [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = Float.valueOf (val [i]).floatValue ();
					}

					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else if (componentType.equals (Character.TYPE)) {
					char[] t = new char [val.length];
					for (int i = 0; i < val.length; i++) {
						t [i] = val [i].charAt (0);
					}

					writeMethod.invoke (bean, new Object[] {
						t
					});
				} else {
					// Arrays of any other component type, String[] included, end up here.
					throw new JspException ("Unknown type for bean property: "
											+ name + " of type: " + componentType.getName ());
				}
			} catch (Exception ex) {
				// Failures in conversion, in invoking the setter, and from the throw just above
				// all leave this method as JspException.
				throw new JspException (ex);
			}
		} else {
			try {
				Object arg          = null;
				/* Wrapper Classes ................. Non-Wrapper Classes */
				if ((booleanClass == null ? booleanClass = classForName("java.lang.Boolean") : booleanClass)
										.equals (propertyType)
									|| Boolean.TYPE.equals (propertyType)) {
					// Only "on" or "true", in any case, give true; any other string gives false
					// and never raises an error.
					String lowerCaseValue = "false";
					if (value.equalsIgnoreCase ("on") || value.equalsIgnoreCase
										("true")) {
						lowerCaseValue = "true";
					}
					arg = new Boolean (lowerCaseValue);
				} else if ((byteClass == null ? byteClass = classForName("java.lang.Byte") : byteClass).equals
										(propertyType) || Byte.TYPE.equals
										(propertyType)) {
					arg = new Byte (value);
				} else if ((characterClass == null ? characterClass = classForName("java.lang.Character") : characterClass)
										.equals (propertyType) ||
										   Character.TYPE.equals (propertyType)) {
					// An empty string becomes null. For a primitive char setter the invoke then
					// fails with IllegalArgumentException, which is wrapped as JspException.
					arg = value.length () > 0 ? new Character (value.charAt (0)) :
						(Object) null;
				} else if ((shortClass == null ? shortClass = classForName("java.lang.Short") : shortClass).equals
										(propertyType) || Short.TYPE.equals
										(propertyType)) {
					arg = new Short (value);
				} else if ((integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass)
										.equals (propertyType) ||
										   Integer.TYPE.equals (propertyType)) {
					// For example, "42" becomes 42, while "4.2" or "" throws
					// NumberFormatException.
					arg = new Integer (value);
				} else if ((floatClass == null ? floatClass = classForName("java.lang.Float") : floatClass).equals
										(propertyType) || Float.TYPE.equals
										(propertyType)) {
					arg = new Float (value);
				} else if ((longClass == null ? longClass = classForName("java.lang.Long") : longClass).equals
										(propertyType) || Long.TYPE.equals
										(propertyType)) {
					arg = new Long (value);
				} else if ((doubleClass == null ? doubleClass = classForName("java.lang.Double") : doubleClass)
										.equals (propertyType) ||
										   Double.TYPE.equals (propertyType)) {
					arg = new Double (value);
				} else if ((stringClass == null ? stringClass = classForName("java.lang.String") : stringClass)
										.equals (propertyType)) {
					// String needs no conversion. A property of type CharSequence or any other
					// supertype falls through to the error branch.
					arg = value;
				} else if ((fileClass == null ? fileClass = classForName("java.io.File") : fileClass)
										.equals (propertyType)) {
					arg = new File (value);
				} else if (propertyType.getName ().equals ("java.lang.Object")) {
					arg = new Object [] {
						value
					};
				} else {
					throw new JspException ("Unknown type for bean property: " +
											name + " of type: " + propertyType.getName ());
				}

				// Every scalar branch reaches this single setter call with its converted argument.
				writeMethod.invoke (bean, new Object[] {
					arg
				});
			} catch (Exception ex) {
				throw new JspException (ex);
			}
		}
	}


	/**
	 * Uppercases only the first character, so "firstName" becomes "FirstName". An empty string is
	 * returned unchanged.
	 */
	private static String capFirstChar (String  s) {
		if (s.length () > 0) {
			s = Character.toUpperCase (s.charAt (0)) + s.substring (1);
		}
		return s;
	}

	/**
	 * Returns the public setter "set" + name that takes the given
	 * property type.
	 */
	private static Method getWriteMethod (Class   clazz,
										  String  name,
										  Class   propertyType)
		throws NoSuchMethodException {
		// getMethod finds only public methods, inherited ones included, whose single parameter
		// type equals propertyType exactly.
		Class[]        setParams = {
			propertyType
		};

		// No direct-bean support...
		Method         m         = clazz.getMethod
			("set" + capFirstChar (name),
			 setParams);

		return m;
	}

	private static Method getReadMethod (Class   clazz, String  name)
		throws NoSuchMethodException {

		try {
			// is<Name> is tried only when get<Name> is absent, and its return type is not checked
			// to be boolean.
			Method         m = clazz.getMethod ("get" + capFirstChar (name));
			return m;
		} catch (NoSuchMethodException e) {
			// If neither method exists, this second NoSuchMethodException propagates to the
			// caller.
			Method         m = clazz.getMethod ("is" + capFirstChar (name));
			return m;
		}
	}

	/**
	 * Returns the type of the property, taken from the return type of its
	 * getter.
     */
	private static Class getPropertyType (Class   clazz,
										  String  name)
		throws NoSuchMethodException {
		// A property with a setter but no getter fails here with NoSuchMethodException.
		return getReadMethod (clazz, name).getReturnType ();
	}
	// -------------------------------------------------------- Cached classes

	static Class integerClass;

	/**
	 * Like integerClass, each field is null until its first use in internalJspBeanSetProperty and
	 * then holds the class named by its string.
	 */
	static Class byteClass;

	static Class booleanClass;

	static Class shortClass;

	static Class longClass;

	static Class doubleClass;

	static Class floatClass;

	static Class characterClass;

	static Class stringClass;

	static Class fileClass;

	// Loads a class by name, failing with NoClassDefFoundError if it is missing
   static Class classForName( String typeName )
    {
		try {
			// Only java.lang and java.io class names are passed in this class, so the catch below
			// is not reached for them.
			return Class.forName( typeName );
		} catch( ClassNotFoundException e ) {
			// Can't happen.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}
}
