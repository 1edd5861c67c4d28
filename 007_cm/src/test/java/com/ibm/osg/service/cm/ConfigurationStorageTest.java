/*
 * Exercises ConfigurationStorage and CMHeaders. A configuration holding every CM type is stored,
 * read back by a second storage on the same directory, deleted, and then found gone by a third.
 * validateProps is given values it must refuse, and case-insensitive keys, clone and diff are
 * checked.
 */
package com.ibm.osg.service.cm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.osgi.framework.BundleContext;

public class ConfigurationStorageTest {

	/** A bundle context that only has a data area. */
	private static BundleContext context(final File data) {
		// Every method of the proxy other than getDataFile returns null.
		return (BundleContext) Proxy.newProxyInstance(BundleContext.class.getClassLoader(), new Class[] {BundleContext.class}, (proxy, method, args) -> method.getName().equals("getDataFile") ? data : null);
	}

	@Test
	public void typedValuesAndBindingAreReloadedByANewStorage() throws Exception {
		File data = Files.createTempDirectory("cm").toFile();
		ConfigurationStorage storage = new ConfigurationStorage(context(data));
		Hashtable props = new Hashtable();
		// '/' and '%' in a value go through encode unchanged; only node names are escaped.
		props.put("s", "a/b%c");
		props.put("i", new Integer(-3));
		props.put("l", new Long(1L << 40));
		props.put("f", new Float(1.5f));
		props.put("d", new Double(0.1));
		props.put("by", new Byte((byte) 7));
		props.put("sh", new Short((short) 300));
		props.put("c", new Character(':'));
		props.put("z", Boolean.TRUE);
		props.put("bi", new BigInteger("123456789012345678901234567890"));
		props.put("bd", new BigDecimal("1.25"));
		props.put("ints", new int[] {1, 22, 333});
		// The empty string and "3:abc" check that length prefixes, not separators, split the
		// items.
		props.put("strings", new String[] {"x:y", "", "3:abc"});
		Vector v = new Vector();
		v.addElement("one");
		v.addElement(new Long(2));
		props.put("vector", v);
		// The '/' in the pid makes nodeName escape it, and 12 is the bound bundle id that must
		// survive the reload.
		ConfigurationImpl config = new ConfigurationImpl("my.factory", "my/pid", "file:bundle.jar", 12);
		config.props = new CMHeaders(props);
		storage.storeConfig(config, false);
		storage.close();

		ConfigurationStorage reloaded = new ConfigurationStorage(context(data));
		ConfigurationImpl back = reloaded.getConfig("my/pid");
		assertEquals("my.factory", back.fPid);
		assertEquals("file:bundle.jar", back.location);
		assertEquals(12, back.bundleID);
		assertEquals(1, reloaded.getFConfig("my.factory").size());
		for (String key : new String[] {"s", "i", "l", "f", "d", "by", "sh", "c", "z", "bi", "bd", "vector"}) {
			assertEquals(key, props.get(key), back.props.get(key));
		}
		// Arrays are compared element by element, since equals on arrays compares identity.
		assertArrayEquals((int[]) props.get("ints"), (int[]) back.props.get("ints"));
		assertArrayEquals((String[]) props.get("strings"), (String[]) back.props.get("strings"));
		reloaded.deleteConfig(back);
		reloaded.close();
		// A third storage confirms that the removal of the node was flushed.
		assertNull(new ConfigurationStorage(context(data)).getConfig("my/pid"));
	}

	@Test
	public void nestedOrForeignValuesAreRefused() {
		Vector nested = new Vector();
		nested.addElement(new String[] {"a"});
		// In order: an array inside a Vector, an array of arrays, an Object[] whose component type
		// is not a CM type, and a Date.
		for (Object bad : new Object[] {nested, new String[][] {{"a"}}, new Object[] {"a"}, new java.util.Date()}) {
			Hashtable props = new Hashtable();
			props.put("k", bad);
			try {
				ConfigurationStorage.validateProps(props);
				fail(bad.getClass().getName());
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}

	@Test
	public void headersFindKeysInAnyCaseAndRefuseCaseTwins() {
		Hashtable props = new Hashtable();
		props.put("Port", new Integer(1));
		CMHeaders headers = new CMHeaders(props);
		assertEquals(new Integer(1), headers.get("PORT"));
		// This replaces the entry stored under another case instead of adding a second one.
		headers.put("port", new Integer(2));
		assertEquals(1, headers.size());
		assertEquals(new Integer(2), headers.get("Port"));

		props.put("PORT", new Integer(3));
		try {
			new CMHeaders(props);
			fail("two case variants of one key");
		} catch (IllegalArgumentException expected) {
			// Which of the two keys is reported depends on the Hashtable's enumeration order.
			assertTrue(expected.getMessage().contains("PORT") || expected.getMessage().contains("Port"));
		}
		Dictionary foreign = new Hashtable();
		foreign.put(new Integer(1), "v");
		try {
			new CMHeaders(foreign);
			fail("a key that is no String");
		} catch (IllegalArgumentException expected) {
			// refused
		}
	}

	@Test
	public void aCloneOwnsItsArrays() {
		CMHeaders headers = new CMHeaders(2);
		headers.put("a", new String[] {"x"});
		CMHeaders copy = (CMHeaders) headers.clone();
		((String[]) copy.get("a"))[0] = "changed";
		assertEquals("x", ((String[]) headers.get("a"))[0]);
		// diff compares arrays by content, so the changed element makes it report the key.
		assertEquals(1, headers.diff(copy).size());
	}
}
