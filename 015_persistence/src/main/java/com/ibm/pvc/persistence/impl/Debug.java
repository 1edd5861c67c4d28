/*
 * Gates diagnostic output on system properties: each print, println and printStackTrace overload
 * asks check whether a property named by the component is set, and writes to the shared stream out
 * only if it is. Overloads without a component use the component "debug", so starting with -Ddebug
 * turns them on. The property is looked up on every call, so setting or clearing it while running
 * takes effect at the next call.
 */
package com.ibm.pvc.persistence.impl;

public class Debug {
	public static final boolean DEBUG = false;
	/**
	 * Read at each write rather than captured, so reassigning it redirects all later output,
	 * including output from the one-argument overloads.
	 */
	public static java.io.PrintStream out = System.out;

	private Debug() {
	};

	/**
	 * Only presence matters: any value, even an empty one, gives true, and an unset property gives
	 * false. The lookup runs inside doPrivileged, so it is checked against this class's
	 * permissions rather than those of every caller on the stack.
	 */
	public static boolean check(String flag) {
		if (java.security.AccessController.doPrivileged(new com.ibm.osg.security.action.GetProperty(flag)) != null)
			return true;
		return false;
	}

	/**
	 * Each one-argument overload from here on forwards to its two-argument form with the component
	 * "debug".
	 */
	public static void print(boolean val) {
		print("debug", val);
	}

	public static void print(char val) {
		print("debug", val);
	}

	public static void print(int val) {
		print("debug", val);
	}

	public static void print(long val) {
		print("debug", val);
	}

	public static void print(float val) {
		print("debug", val);
	}

	public static void print(double val) {
		print("debug", val);
	}

	public static void print(char[] val) {
		print("debug", val);
	}

	public static void print(String val) {
		print("debug", val);
	}

	public static void print(Object val) {
		print("debug", val);
	}

	public static void println(boolean val) {
		println("debug", val);
	}

	public static void println(char val) {
		println("debug", val);
	}

	public static void println(int val) {
		println("debug", val);
	}

	public static void println(long val) {
		println("debug", val);
	}

	public static void println(float val) {
		println("debug", val);
	}

	public static void println(double val) {
		println("debug", val);
	}

	public static void println(char[] val) {
		println("debug", val);
	}

	public static void println(String val) {
		println("debug", val);
	}

	public static void println(Object val) {
		println("debug", val);
	}

	public static void printStackTrace(Throwable t) {
		printStackTrace("debug", t);
	}

	/**
	 * Each component overload from here on prints only when check(component) is true. The value
	 * goes unchanged to the matching PrintStream method, and the println forms add a line end.
	 */
	public static void print(String component, boolean val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, char val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, int val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, long val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, float val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, double val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, char[] val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, String val) {
		if (check(component))
			out.print(val);
	}

	public static void print(String component, Object val) {
		if (check(component))
			out.print(val);
	}

	public static void println(String component, boolean val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, char val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, int val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, long val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, float val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, double val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, char[] val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, String val) {
		if (check(component))
			out.println(val);
	}

	public static void println(String component, Object val) {
		if (check(component))
			out.println(val);
	}

	public static void printStackTrace(String component, Throwable t) {
		// A null throwable is skipped before the property lookup, so it prints nothing instead of
		// failing.
		if (t != null && check(component))
			t.printStackTrace(out);
	}
}
