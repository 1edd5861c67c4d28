/*
 * Builds a bean class with six fields through BeanMaker and writes its bytes to
 * GeneratedClass.class. It then loads that class by name through BeanMaker's own class loader and
 * finds setMyString and getMyString by reflection. It calls both on a new instance. Last, it
 * builds an interface with two method descriptors through InterfaceMaker and writes it out the
 * same way.
 */
package com.ibm.pvcws.internal.util.byteCodeMaker;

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
			gen.addField("ctest", Integer.class);
			byte[] b = gen.generateClass();

			OutputStream o = new FileOutputStream("GeneratedClass.class");
			o.write(b);

			ClassLoader parent = gen.getClass().getClassLoader();

			Class c = parent.loadClass("GeneratedClass");
			if (c == null){
				return;
			}
			Method methods[] = c.getMethods();
			Method m_set = null, m_get = null;
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (method.getName().equals("getMyString")) {
					m_get = method;
				}
				if (method.getName().equals("setMyString")) {
					m_set = method;
				}
			}

			// Returns quietly when either accessor is missing, so invoke is never reached with a
			// null Method.
			if (m_set == null || m_get == null){
				return;
			}
			Object o2 = c.newInstance();

			try {
				m_set.invoke(o2, new Object[] { new String(WsosgiMessages.getString("Test.yowza_!")) });
				m_get.invoke(o2, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

			InterfaceMaker fooiface = new InterfaceMaker("GeneratedInterface");
			fooiface.addMethod("foo","(Ljava/lang/String;)I");
			// "(IDF)I" declares parameters int, double and float, returning int.
			fooiface.addMethod("bar","(IDF)I");
			b = fooiface.generateClass();
			o = new FileOutputStream("GeneratedInterface.class");
			o.write(b);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
