/*
 * Builds a bean class with six properties and writes it to GeneratedClass.class. It then loads
 * that class through BeanMaker's class loader and finds getMyString and setMyString by reflection.
 * After storing a string with the setter it reads it back with the getter. Last, it builds an
 * interface with two methods and writes it to GeneratedInterface.class. User-visible text comes
 * from WsosgiMessages keys.
 */
package com.ibm.util.byteCodeMaker;

import com.ibm.pvcws.proxy.WsosgiMessages;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class Test {

	public static void main(String[] args) {
		try {
			BeanMaker gen = new BeanMaker("GeneratedClass", null);
			gen.addField("variable", "I");
			gen.addField("x", "D");
			gen.addField("myInt", "Ljava/lang/Integer;");
			gen.addField("myString", "Ljava/lang/String;");
			gen.addField("test", "I");
			// The Class overload produces "Ljava/lang/Integer;", the same descriptor that myInt is
			// given as a string.
			gen.addField("ctest", Integer.class);
			byte[] data = gen.generateClass();
			OutputStream out = new FileOutputStream("GeneratedClass.class");
			out.write(data);
			System.out.println(WsosgiMessages.getString("Test.Generated_class")); //$NON-NLS-1$

			// A ClassNotFoundException here skips the rest and reaches the outer catch.
			ClassLoader loader = gen.getClass().getClassLoader();
			Class c = loader.loadClass("GeneratedClass");
			if (c == null) {
				System.out.println(WsosgiMessages.getString("Test.Unable_to_load_GeneratedClass")); //$NON-NLS-1$
				return;
			}
			// getMethods also returns inherited public methods, so the printed list includes more
			// than the generated accessors.
			Method[] methods = c.getMethods();
			Method set = null;
			Method get = null;
			for (int i = 0; i < methods.length; i++) {
				Method m = methods[i];
				System.out.println(WsosgiMessages.getString("Test.Method", new String[] { m.getName() })); //$NON-NLS-1$
				if (m.getName().equals("getMyString")) //$NON-NLS-1$
					get = m;
				if (m.getName().equals("setMyString")) //$NON-NLS-1$
					set = m;
			}
			if (set == null || get == null) {
				System.out.println(WsosgiMessages.getString("Test.Unable_to_find_get_and_set_methods")); //$NON-NLS-1$
				return;
			}

			Object o = c.newInstance();
			if (o == null)
				System.out.println(WsosgiMessages.getString("Test.Unable_to_create_a_new_instance")); //$NON-NLS-1$
			// The inner catch keeps a reflection failure from stopping the interface generation
			// below.
			try {
				System.out.println(WsosgiMessages.getString("Test.O__s_class", new String[] { o.getClass().getName() })); //$NON-NLS-1$
				System.out.println(WsosgiMessages.getString("Test.Set", new String[] { set.toString() })); //$NON-NLS-1$
				set.invoke(o, new Object[] { new String(WsosgiMessages.getString("Test.yowza_!")) }); //$NON-NLS-1$
				// A null argument array is accepted for a method with no parameters.
				Object ret = get.invoke(o, null);
				System.out.println(WsosgiMessages.getString("Test.Ret", new Object[] { ret })); //$NON-NLS-1$
			}
			catch (Exception e) {
				System.out.println(WsosgiMessages.getString("Test.Exception_when_trying_to_invoke_methods")); //$NON-NLS-1$
				e.printStackTrace();
			}
			InterfaceMaker maker = new InterfaceMaker("GeneratedInterface"); //$NON-NLS-1$
			maker.addMethod("foo", "(Ljava/lang/String;)I"); //$NON-NLS-1$ //$NON-NLS-2$
			// "(IDF)I" declares parameters int, double and float, returning int.
			maker.addMethod("bar", "(IDF)I"); //$NON-NLS-1$ //$NON-NLS-2$
			data = maker.generateClass();
			out = new FileOutputStream("GeneratedInterface.class"); //$NON-NLS-1$
			out.write(data);
			System.out.println(WsosgiMessages.getString("Test.Generated_interface")); //$NON-NLS-1$
			return;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
