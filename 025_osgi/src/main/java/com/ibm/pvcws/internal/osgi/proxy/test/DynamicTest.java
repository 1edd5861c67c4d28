/*
 * Reflection drives a generic HTML test page for any service object: getTests lists its callable
 * methods as signatures, getTestInput renders a form for one method's arguments, and runTest
 * rebuilds those arguments from the submitted properties, invokes the method and renders the
 * result. Property keys are built as methodName.argN.paramName, extended by .fieldName for each
 * bean field and by .index for each array element. classToHtml and fillObject walk a type in the
 * same order with the same prefixes, so the field names in the form match the keys read back. The
 * optional signatures table supplies parameter names per method name; without it every parameter
 * name is an empty string.
 */
package com.ibm.pvcws.internal.osgi.proxy.test;

import com.ibm.pvcws.internal.osgi.ui.WSOSGiMessages;
import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DynamicTest implements WSProxyTestService {

	/**
	 * Maps a method name to a String[] of its parameter names; shared by getTests, getTestInput
	 * and runTest, and null means parameters are unnamed.
	 */
	Hashtable signatures = null;

	/**
	 * Constructor for DynamicTest.
	 */
	public DynamicTest() {
		super();
	}

	public DynamicTest(Hashtable signatures) {
		this.signatures = signatures;
	}

	/**
	 * Each kept method becomes one Test named by the bare method name, so overloads give several
	 * Tests with the same name. Example: for int add(int a, int b) with signatures {add -> [a, b]}
	 * the description is "<i>int </i> <b>add</b>(<i>int</i> a, <i>int</i> b);".
	 */
	public Test[] getTests(Object instance) {
		Class cl = instance.getClass();
		Vector tests = new Vector();
		Method[] methodList = cl.getMethods();
		for (int i = 0; i < methodList.length; i++) {
			String methodName = "";

			Method meth = methodList[i];

			String declaringClass = meth.getDeclaringClass().toString();
			// Skips methods declared by Object or Proxy, and by name any equals, hashCode or
			// toString wherever declared.
			if (declaringClass.compareTo("class java.lang.Object") != 0
					&& declaringClass.compareTo("class java.lang.reflect.Proxy") != 0)
				if (meth.getName().compareTo("equals") != 0 && meth.getName().compareTo("hashCode") != 0
						&& meth.getName().compareTo("toString") != 0) {
					Class[] parameterTypes = meth.getParameterTypes();
					String[] parameterNames = this.signatures != null ? (String[]) this.signatures.get(meth.getName()) : null;
					methodName += "<i>";
					// Return type
					if (meth.getReturnType() != null)
						methodName += classString(meth.getReturnType()) + " ";
					else
						methodName += "void";

					methodName += "</i>";

					methodName += " <b>" + meth.getName() + "</b>(";
					// list parameter types
					if (parameterTypes.length > 0) {
						for (int j = 0; j < parameterTypes.length; j++) {
							methodName += "<i>" + classString(parameterTypes[j]) + "</i>";
							// The name array may be shorter than the parameter list; types past
							// its end are printed without a name.
							if (parameterNames != null && j < parameterNames.length)
								methodName += " " + parameterNames[j];
							if (j != parameterTypes.length - 1)
								methodName += ", ";
						}
					}
					methodName += ");";

					Test test = new Test(meth.getName(), methodName);
					tests.add(test);
				}
		}
		Test[] result = (Test[]) tests.toArray(new Test[tests.size()]);

		return result;
	}

	/**
	 * Wrapper classes are cached here and filled by the static block below; stringClass is filled
	 * on first use in fillObject.
	 */
	static Class booleanWrapperClass;
	static Class characterWrapperClass;
	static Class byteWrapperClass;
	static Class shortWrapperClass;
	static Class integerWrapperClass;
	static Class longWrapperClass;
	static Class floatWrapperClass;
	static Class doubleWrapperClass;
	static Class stringClass;

	/**
	 * Maps each primitive class to its wrapper, so fillObject can build a primitive argument
	 * through the wrapper's String constructor.
	 */
	static Hashtable primitiveClassMap = null;
	static {
		primitiveClassMap = new Hashtable();
		primitiveClassMap.put(
			boolean.class,
			booleanWrapperClass != null ? booleanWrapperClass : (booleanWrapperClass = getClass("java.lang.Boolean")));
		primitiveClassMap.put(
			char.class,
			characterWrapperClass != null
				? characterWrapperClass
				: (characterWrapperClass = getClass("java.lang.Character")));
		primitiveClassMap.put(
			byte.class,
			byteWrapperClass != null ? byteWrapperClass : (byteWrapperClass = getClass("java.lang.Byte")));
		primitiveClassMap.put(
			short.class,
			shortWrapperClass != null ? shortWrapperClass : (shortWrapperClass = getClass("java.lang.Short")));
		primitiveClassMap.put(
			int.class,
			integerWrapperClass != null ? integerWrapperClass : (integerWrapperClass = getClass("java.lang.Integer")));
		primitiveClassMap.put(
			long.class,
			longWrapperClass != null ? longWrapperClass : (longWrapperClass = getClass("java.lang.Long")));
		primitiveClassMap.put(
			float.class,
			floatWrapperClass != null ? floatWrapperClass : (floatWrapperClass = getClass("java.lang.Float")));
		primitiveClassMap.put(
			double.class,
			doubleWrapperClass != null ? doubleWrapperClass : (doubleWrapperClass = getClass("java.lang.Double")));
	}

	/**
	 * Builds one argument recursively from the properties. Example: parameter a of type int in
	 * method add reads key "add.arg0.a"; an int[] named v reads "add.arg0.v.0", ".1" and ".2". Any
	 * reflection failure propagates, and runTest reports it as a failed argument setup.
	 */
	protected Object fillObject(Properties properties, String name, String parameterName, Class parameterType) throws Exception {
		Object retval = null;
		String prefix = name + "." + parameterName;
		if (parameterType.isArray()) {
			Class elementType = parameterType.getComponentType();
			// Arrays always get arraySize elements, whatever the properties contain.
			retval = java.lang.reflect.Array.newInstance(elementType, arraySize);
			for (int i = 0; i < arraySize; i++) {

				Object element = fillObject(properties, prefix, "" + i, elementType);
				java.lang.reflect.Array.set(retval, i, element);
			}
		} else
			if (isBean(parameterType)) {
				// The bean needs an accessible no-argument constructor, or this throws.
				retval = parameterType.newInstance();
				Field[] fields = parameterType.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					// a static field, such as serialVersionUID, is no property of the bean
					if (Modifier.isStatic(field.getModifiers()))
						continue;
					String fieldName = field.getName();
					Class fieldClass = field.getType();
					// Every other declared field, including private ones, needs a public
					// one-argument setter named "set" plus the capitalized field name, or
					// getMethod throws and the whole argument setup fails.
					Method setter = parameterType.getMethod("set" + capitalize(fieldName), new Class[] { fieldClass });
					// A field's key is the bean's prefix plus "." plus the field name.
					Object fieldValue = fillObject(properties, prefix, fieldName, fieldClass);
					setter.invoke(retval, new Object[] { fieldValue });
				}
			} else {
				// Handle simple types here
				if (parameterType.isPrimitive()) {
					// translate int.class to Integer.class, etc.
					parameterType = (Class) primitiveClassMap.get(parameterType);
				}
				Constructor constructor;

				// Only primitives and java.lang types reach this branch, and each needs a public
				// constructor taking a String. A missing key gives "", so for a number type the
				// constructor throws and setup fails.
				constructor =
					parameterType.getConstructor(
						new Class[] { stringClass != null ? stringClass : (stringClass = getClass("java.lang.String")) });
				retval = constructor.newInstance(new Object[] { properties.getProperty(prefix, "") });
			}
		return retval;
	}

	protected String capitalize(String s) {
		// Uppercases only the first character, e.g. "count" becomes "Count"; callers pass field
		// names, which are never empty.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	protected String getPackageName(Class cl) {
		// "java.lang.Integer" gives "java.lang"; a name with no dot gives "".
		String className = cl.getName();
		int lastDot = className.lastIndexOf('.');
		if (lastDot < 0)
			return "";
		return className.substring(0, lastDot);
	}

	// Treat everything with a different package than java.lang.Integer as a bean
	protected boolean isBean(Class cl) {
		// Any non-primitive class outside java.lang counts as a bean, including classes from other
		// platform packages and the default package.
		if (cl.isPrimitive())
			return false;
		String packageName = getPackageName(cl);

		if (packageName.equals(
			getPackageName(integerWrapperClass != null ? integerWrapperClass : (integerWrapperClass = getClass("java.lang.Integer")))))
			return false;
		else
			return true;
	}

	/**
	 * Renders a value as nested HTML lists: arrays by element index, beans by calling get plus the
	 * capitalized field name for each non-static declared field, and everything else by its
	 * escaped toString. The caller passes param as the label shown after the type.
	 */
	protected String objectToHtml(Object arg, Class argClass, String param) throws Exception {
		String retval = "";
		retval += "<i>" + classString(argClass) + "</i> <b>" + param + "</b>";

		if (arg == null) {
			retval += " <i><b>null</b></i>";
		} else
			if (argClass.isArray()) {
				int length = arg == null ? 0 : java.lang.reflect.Array.getLength(arg);
				retval += "<b>[" + length + "]</b>";
				retval += "<ul>";
				for (int j = 0; j < length; j++)
					retval += objectToHtml(java.lang.reflect.Array.get(arg, j), argClass.getComponentType(), j + "");
				retval += "</ul>";
			} else
				if (isBean(argClass)) {
					retval += "<ul>";
					Field[] fields = argClass.getDeclaredFields();
					for (int i = 0; i < fields.length; i++) {
						Field field = fields[i];
						if (Modifier.isStatic(field.getModifiers()))
							continue;
						String fieldName = field.getName();
						// A non-static field without a public no-argument getter makes this throw;
						// inside runTest that becomes the exception failure result.
						Method getter = argClass.getMethod("get" + capitalize(fieldName));
						Object fieldValue = getter.invoke(arg);
						retval += objectToHtml(fieldValue, field.getType(), fieldName);
					}
					retval += "</ul>";
				} else {
					retval += " " + str2CharData(arg.toString());
				}
		retval += "<br>";
		return retval;
	}

	/**
	 * Renders the input form for one argument in the same shape fillObject reads. Each simple leaf
	 * becomes a text field named by its full key and prefilled from properties, so a resubmitted
	 * form keeps earlier values.
	 */
	protected String classToHtml(Properties properties, String name, String parameterName, Class parameterType) {
		String retval = "";
		String prefix = name + "." + parameterName;

		if (parameterType.isArray()) {
			retval += "<i>" + classString(parameterType) + "</i> <b>" + parameterName + "[" + arraySize + "]" + "</b>";
			retval += "<ul>";
			for (int i = 0; i < arraySize; i++) {
				retval += classToHtml(properties, prefix, "" + i, parameterType.getComponentType());
			}
			retval += "</ul>";
		} else
			if (isBean(parameterType)) {
				retval += "<i>" + classString(parameterType) + "</i> <b>" + parameterName + "</b>";
				retval += "<ul>";
				Field[] fields = parameterType.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					Field field = fields[i];
					if (Modifier.isStatic(field.getModifiers()))
						continue;
					retval += classToHtml(properties, prefix, field.getName(), field.getType());
				}
				retval += "</ul>";
			} else {
				// Handle simple types here
				String value = properties.getProperty(prefix, "");
				retval += "<i>" + classString(parameterType) + "</i> <b>" + parameterName + "</b>" + ": ";
				retval += HtmlGen.form_text(prefix, value, 40, 180);
				retval += "<br>";
			}
		return retval;
	}

	/**
	 * Gives the simple class name, e.g. java.lang.String becomes "String" and String[] becomes
	 * "String[]". Only one array level is unwrapped.
	 */
	protected String classString(Class cl) {
		String retval = "";
		if (cl.isArray()) {
			retval += "[]";
			cl = cl.getComponentType();
		}
		String fqClassName = cl.getName();
		int lastDot = fqClassName.lastIndexOf('.');
		if (lastDot == -1)
			lastDot = 0;
		else
			lastDot++;
		return fqClassName.substring(lastDot) + retval;
	}

	/**
	 * methodName must name a public method of the proxy. findMethod picks the first match, and the
	 * form must use the same method runTest will later find.
	 */
	public String getTestInput(Object proxy, String methodName, Properties inputProperties) {
		System.out.println(WSOSGiMessages.getString("DynamicTest.In_getTestInput"));

		String out = "";
		Method meth = findMethod(proxy, methodName);
		Class[] parameterTypes = meth.getParameterTypes();
		String[] parameterNames = this.signatures != null ? (String[]) this.signatures.get(methodName) : null;
		out += "<i>";
		// Return type
		if (meth.getReturnType() != null)
			out += classString(meth.getReturnType()) + " ";
		else
			out += "void";

		out += "</i>";

		out += meth.getName() + "(";
		// list parameter types
		if (parameterTypes.length > 0) {
			out += "<ul>";
			for (int i = 0; i < parameterTypes.length; i++) {
				String paramName = "";
				if (parameterNames != null && i < parameterNames.length)
					paramName += parameterNames[i];
				// The name passed is "method.argN", so classToHtml's prefix becomes
				// "method.argN.paramName", the same key runTest rebuilds.
				out += classToHtml(inputProperties, meth.getName() + ".arg" + i, paramName, parameterTypes[i]);
			}
			out += "</ul>";
		}

		out += ");<br>\n";
		return out;
	}

	/**
	 * Returns failure at the first argument that cannot be built. Otherwise it invokes the method
	 * and reports success whenever the call returns, even for a null result. Any exception from
	 * the call or from rendering gives a failure.
	 */
	public TestResult runTest(Object proxy, String methodName, Properties inputProperties) {
		TestResult result;
		Method meth = findMethod(proxy, methodName);
		String[] parameterNames = this.signatures != null ? (String[]) this.signatures.get(methodName) : null;
		Class[] parameterTypes = meth.getParameterTypes();

		Object[] parameters = new Object[parameterTypes.length];
		for (int i = 0; i < parameters.length; i++) {
			String paramName = "";
			if (parameterNames != null && i < parameterNames.length)
				paramName += parameterNames[i];
			try {
				// Uses the same prefix scheme as getTestInput, so form values submitted from that
				// page land on matching keys.
				parameters[i] = fillObject(inputProperties, meth.getName() + ".arg" + i, paramName, parameterTypes[i]);
			} catch (Exception e) {
				return new TestResult(false, WSOSGiMessages.getString("DynamicTest.Unable_to_set_up_arguments."));
			}

		}
		;
		String error = WSOSGiMessages.getString("DynamicTest.error");
		String resAsString = "";
		try {
			Object res = meth.invoke(proxy, parameters);
			if (res == null) {
				// invoke returns null both for void methods and for methods that return null, and
				// both are shown as a void return.
				result = new TestResult(true, "<i>Void return</i>");
			} else {
				// The runtime class is passed, so a boxed primitive result such as Integer renders
				// as a simple value.
				resAsString = objectToHtml(res, res.getClass(), "");
				result = new TestResult(true, resAsString);
			}
		} catch (Exception e) {
			result = new TestResult(false, "<i>" + WSOSGiMessages.getString("DynamicTest.An_exception_was_thrown.") + "</i>");
		}
		return result;
	}

	private Method findMethod(Object proxy, String methName) {
		// Matches by name only and returns the first hit in getMethods order, which the platform
		// leaves unspecified for overloads; returns null when no public method has that name.
		Class c = proxy.getClass();
		Method[] methodList = c.getMethods();
		for (int i = 0; i < methodList.length; i++) {
			Method meth = methodList[i];
			if (meth.getName().compareTo(methName) == 0) {
				return meth;
			};
		}
		return null;
	}

	/**
	 * Fixed element count for every array in both the forms and the built arguments.
	 */
	static final int arraySize = 3;

	/**
	 * str2CharData: Replace characters that should be escaped in character data
	 */
	private static String str2CharData(String in) {
		// Escapes only <, & and >; quotes pass through unchanged.
		if (in == null)
			return "";
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < in.length(); ++i) {
			char c = in.charAt(i);
			switch (c) {
				case '<' :
					out.append("&lt;");
					break;
				case '&' :
					out.append("&amp;");
					break;
				case '>' :
					out.append("&gt;");
					break;
				default :
					out.append(c);
					break;
			}
		}
		return out.toString();
	}

	private static Class getClass(String className) {
		Class result = null;

		try {
			// Used only for java.lang classes; a ClassNotFoundException is rethrown as
			// NoClassDefFoundError, so it is not a checked exception.
			result = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

		return result;
	}
}
