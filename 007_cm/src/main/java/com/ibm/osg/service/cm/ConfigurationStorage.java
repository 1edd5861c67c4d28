/*
 * Holds the configurations in memory keyed by pid and mirrors each one into a persistence node
 * tree. The constructor loads every child node of the system node, storeConfig and deleteConfig
 * write or remove one node, and close flushes and releases the manager. Property values are turned
 * into tagged text by encode and back by decode, and validateProps refuses values that encode
 * could not write. Loading also refills the static list of generated pids and the bundle bindings
 * kept by BundleAgent. Every instance method except the helper load is synchronized on the
 * storage.
 */
package com.ibm.osg.service.cm;

import com.ibm.pvc.persistence.PersistenceException;
import com.ibm.pvc.persistence.PersistenceManager;
import com.ibm.pvc.persistence.PersistenceNode;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Keeps the configurations, one object per pid, and stores them through the Persistence Manager
 * in the bundle's data area: one node per pid holding pid, factory pid, location and bound bundle,
 * with the properties in its child node "properties" as type tag plus text.
 */
public class ConfigurationStorage {
	/**
	 * The pids handed out to factory configurations.
	 */
	static Vector generatedPIDS = new Vector();

	/**
	 * Generated pids are this prefix plus a counter, and load uses the prefix to recognise them
	 * again.
	 */
	private static final String GENERATED_PID = "CM_GENERATED_PID_"; //$NON-NLS-1$
	private static final String NEXT_GENERATED_PID = "nextGeneratedPid"; //$NON-NLS-1$
	private static final String PID = "pid"; //$NON-NLS-1$
	private static final String FACTORY_PID = "factoryPid"; //$NON-NLS-1$
	private static final String LOCATION = "location"; //$NON-NLS-1$
	private static final String BUNDLE_ID = "bundleID"; //$NON-NLS-1$
	private static final String PROPERTIES = "properties"; //$NON-NLS-1$

	/** The CM types; the tag of a primitive is the lower case tag of its wrapper. */
	private static final Class[] TYPES = {String.class, Integer.class, Long.class, Float.class, Double.class, Byte.class, Short.class, Character.class, Boolean.class, BigInteger.class, BigDecimal.class, int.class, long.class, float.class, double.class, byte.class, short.class, char.class, boolean.class};
	/**
	 * TAGS.charAt(i) is the tag of TYPES[i], so the two must keep the same order and length; for
	 * example Integer is 'I' and int is 'i', and tag returns 0 for any class not listed.
	 */
	private static final String TAGS = "SILFDBHCZNMilfdbhcz"; //$NON-NLS-1$

	private PersistenceManager pm;
	private PersistenceNode root;
	private final Hashtable configs = new Hashtable(); /* pid -> ConfigurationImpl */

	/**
	 * Opens the store and loads every stored configuration.
	 */
	public ConfigurationStorage(BundleContext context) throws IOException {
		// An empty name gives the data directory itself; when getDataFile returns null, the
		// default persistence manager is used instead.
		File dir = context.getDataFile(""); //$NON-NLS-1$
		try {
			pm = dir == null ? PersistenceManager.getPersistenceManager() : PersistenceManager.getPersistenceManager(dir.getPath());
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_GETTING_PREFS_SERVICE + " " + e.getMessage()); //$NON-NLS-1$
		}
		root = pm.getSystemNode();
		// Both are static and refilled by load, so they are emptied first; otherwise a storage
		// opened a second time, as the test does, would add its entries to those of the earlier
		// one.
		generatedPIDS = new Vector();
		BundleAgent.bundles.clear();
		try {
			String[] names = root.childrenNames();
			for (int i = 0; i < names.length; i++) {
				load(root.node(names[i]));
			}
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_ACCESSING_PREFS_EXCEPTION + e.getMessage());
		}
	}

	private void load(PersistenceNode node) throws PersistenceException {
		// A node without a pid is logged and skipped, and the other nodes still load.
		String pid = node.get(PID, null);
		if (pid == null) {
			CMActivator.log.logError(Text.CM_ERROR_NULL_PID_FROM_PREFS, null);
			return;
		}
		String fPid = node.get(FACTORY_PID, null);
		ConfigurationImpl config = new ConfigurationImpl(fPid, pid, node.get(LOCATION, null), node.getLong(BUNDLE_ID, ConfigurationImpl.DONTCAREBOUNDBUNDLEID));
		if (node.nodeExists(PROPERTIES)) {
			PersistenceNode values = node.node(PROPERTIES);
			String[] keys = values.keys();
			config.props = new CMHeaders(keys.length + 2);
			for (int i = 0; i < keys.length; i++) {
				try {
					// A value that cannot be decoded is logged, and only that key is dropped;
					// props is set even when the properties node is empty, so the configuration
					// still counts as holding properties.
					config.props.put(keys[i], decode(values.get(keys[i], null)));
				} catch (RuntimeException e) {
					CMActivator.log.logError(Text.CM_CLASS_NOT_FOUND, e);
				}
			}
		}
		// Only factory configurations whose pid has the generated prefix are listed, matching what
		// nextGeneratedPid adds.
		if (fPid != null && pid.startsWith(GENERATED_PID)) {
			generatedPIDS.addElement(pid);
		}
		// Bound configurations are registered with BundleAgent so that uninstalling their bundle
		// unbinds them.
		if (config.bundleID != ConfigurationImpl.DONTCAREBOUNDBUNDLEID) {
			BundleAgent.associateBundle2Config(config);
		}
		configs.put(pid, config);
	}

	/**
	 * Returns the configuration of the pid once it holds properties, else null.
	 */
	synchronized ConfigurationImpl getConfig(String pid) {
		ConfigurationImpl config = lookup(pid);
		// A configuration that exists but has never had properties has null props and is hidden
		// here, while lookup still returns it.
		return config != null && config.props != null ? config : null;
	}

	/**
	 * Returns the configurations of the factory pid that hold properties, or null if there are none.
	 */
	synchronized Vector getFConfig(String fPid) {
		Vector result = new Vector();
		for (Enumeration e = configs.elements(); e.hasMoreElements();) {
			ConfigurationImpl config = (ConfigurationImpl) e.nextElement();
			if (config.props != null && config.fPid != null && config.fPid.equals(fPid)) {
				result.addElement(config);
			}
		}
		// Callers get null rather than an empty Vector when nothing matches.
		return result.isEmpty() ? null : result;
	}

	/**
	 * Returns the configuration of the pid, with or without properties, or null.
	 */
	synchronized ConfigurationImpl lookup(String pid) {
		// A null pid gives null instead of reaching Hashtable.get, which throws on null.
		return pid == null ? null : (ConfigurationImpl) configs.get(pid);
	}

	/**
	 * Keeps a new configuration in memory; it is written by storeConfig.
	 */
	synchronized void add(ConfigurationImpl config) {
		configs.put(config.pid, config);
	}

	synchronized Vector getConfigs() {
		// The method returns a copy, so callers can enumerate it while configurations are added or
		// deleted.
		return new Vector(configs.values());
	}

	synchronized String nextGeneratedPid() throws IOException {
		// The counter lives on the root node and is flushed before the pid is returned, so a
		// restart continues from it; the first call yields CM_GENERATED_PID_0 and leaves 1 stored.
		long n = root.getLong(NEXT_GENERATED_PID, 0);
		root.putLong(NEXT_GENERATED_PID, n + 1);
		try {
			root.flush();
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_ACCESSING_PREFS_EXCEPTION + e.getMessage());
		}
		String pid = GENERATED_PID + n;
		generatedPIDS.addElement(pid);
		return pid;
	}

	/**
	 * Writes the configuration; with delay the write waits for the next flush.
	 */
	synchronized void storeConfig(ConfigurationImpl config, boolean delay) throws IOException {
		// The map entry is set before writing, so the configuration is in memory even if the write
		// below throws.
		configs.put(config.pid, config);
		try {
			PersistenceNode node = root.node(nodeName(config.pid));
			node.put(PID, config.pid);
			// A null factory pid leaves any stored one in place, whereas a null location below
			// removes the stored one so that a reload sees the configuration unbound.
			if (config.fPid != null) {
				node.put(FACTORY_PID, config.fPid);
			}
			if (config.location != null) {
				node.put(LOCATION, config.location);
			} else {
				node.remove(LOCATION);
			}
			node.putLong(BUNDLE_ID, config.bundleID);
			if (config.props != null) {
				PersistenceNode values = node.node(PROPERTIES);
				// Clearing first drops keys removed since the last write; with null props, the
				// stored properties are left untouched.
				values.clear();
				for (Enumeration e = config.props.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					values.put(key, encode(config.props.get(key)));
				}
			}
			// With delay, the change stays in the node until a later flush, such as the one in
			// close.
			if (!delay) {
				node.flush();
			}
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_ACCESSING_PREFS_EXCEPTION + e.getMessage());
		}
	}

	synchronized void deleteConfig(ConfigurationImpl config) throws IOException {
		try {
			String name = nodeName(config.pid);
			// A configuration that was never stored has no node; the in-memory entry is removed
			// only after the node is gone, so a failed removal leaves it in the map.
			if (root.nodeExists(name)) {
				root.node(name).removeNode();
				root.flush();
			}
		} catch (PersistenceException e) {
			throw new IOException(Text.CM_ERROR_ACCESSING_PREFS_EXCEPTION + e.getMessage());
		}
		configs.remove(config.pid);
	}

	synchronized void close() {
		try {
			// A failed flush is logged rather than thrown, so the manager is still released.
			root.flush();
		} catch (PersistenceException e) {
			CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, e);
		}
		configs.clear();
		PersistenceManager.releasePersistenceManager(pm);
	}

	/**
	 * Checks that every value is of a CM type, or an array or Vector of them (not nested).
	 */
	static void validateProps(Dictionary props) throws IllegalArgumentException {
		// A null dictionary is accepted.
		if (props == null) {
			return;
		}
		for (Enumeration e = props.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Object value = props.get(key);
			// A Vector may mix CM types, and each element is checked on its own; an element that
			// is itself a Vector or an array is refused by checkScalar.
			if (value instanceof Vector) {
				for (Enumeration v = ((Vector) value).elements(); v.hasMoreElements();) {
					checkScalar(key, v.nextElement());
				}
			} else if (value != null && value.getClass().isArray()) {
				Class type = value.getClass().getComponentType();
				// Arrays of arrays are refused, and the component type must be a CM type, so
				// Object[] fails even when every element is a String.
				if (type.isArray()) {
					throw new IllegalArgumentException(Text.CM_ERROR_ACCESSING_CONFS_EXCEPTION + key);
				}
				if (tag(type) == 0) {
					throw new IllegalArgumentException(key + ": " + type.getName());
				}
				// Elements of a primitive array come back from Array.get as wrappers, which also
				// have tags.
				for (int i = 0; i < Array.getLength(value); i++) {
					checkScalar(key, Array.get(value, i));
				}
			} else {
				checkScalar(key, value);
			}
		}
	}

	private static void checkScalar(Object key, Object value) {
		if (value instanceof Vector || (value != null && value.getClass().isArray())) {
			throw new IllegalArgumentException(Text.CM_ERROR_ACCESSING_CONFS_EXCEPTION + key);
		}
		// null is refused as a value or an element, since encode calls getClass on every value it
		// writes.
		if (value == null || tag(value.getClass()) == 0) {
			throw new IllegalArgumentException(key + ": " + (value == null ? null : value.getClass().getName()));
		}
	}

	private static char tag(Class type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == type) {
				return TAGS.charAt(i);
			}
		}
		return 0;
	}

	/**
	 * "=" tag text for one value; "[" tag, or "V", followed by length:text of each element (each
	 * element of a Vector with its own tag).
	 */
	static String encode(Object value) {
		// Examples: Integer -3 gives "=I-3", new int[] {1, 22, 333} gives "[i1:12:223:333", and a
		// Vector of "one" and Long 2 gives "V4:Sone2:L2".
		StringBuffer sb = new StringBuffer();
		if (value instanceof Vector) {
			sb.append('V');
			for (Enumeration e = ((Vector) value).elements(); e.hasMoreElements();) {
				Object item = e.nextElement();
				// The char tag joined with the text gives a String, so each Vector element carries
				// its own type.
				appendItem(sb, tag(item.getClass()) + item.toString());
			}
		} else if (value.getClass().isArray()) {
			sb.append('[').append(tag(value.getClass().getComponentType()));
			for (int i = 0; i < Array.getLength(value); i++) {
				appendItem(sb, Array.get(value, i).toString());
			}
		} else {
			sb.append('=').append(tag(value.getClass())).append(value.toString());
		}
		return sb.toString();
	}

	private static void appendItem(StringBuffer sb, String item) {
		// The length prefix lets an item contain ':' or digits; "3:abc" is written as "5:3:abc".
		sb.append(item.length()).append(':').append(item);
	}

	static Object decode(String text) {
		char kind = text.charAt(0);
		if (kind == '=') {
			// In the scalar form, the tag is at index 1 and the text starts at index 2.
			return scalar(text.charAt(1), text.substring(2));
		}
		Vector items = new Vector();
		// Items start after 'V', or after '[' and its tag. Each step reads the length up to the
		// next ':' and takes that many characters: from index 2 of "[i1:12:22" the colon is at 3,
		// the item is "1" and the next step starts at 5.
		for (int i = kind == 'V' ? 1 : 2; i < text.length();) {
			int colon = text.indexOf(':', i);
			int end = colon + 1 + Integer.parseInt(text.substring(i, colon));
			items.addElement(text.substring(colon + 1, end));
			i = end;
		}
		if (kind == 'V') {
			Vector result = new Vector(items.size());
			for (int i = 0; i < items.size(); i++) {
				String item = (String) items.elementAt(i);
				// Each Vector item begins with its own tag character.
				result.addElement(scalar(item.charAt(0), item.substring(1)));
			}
			return result;
		}
		char type = text.charAt(1);
		int index = TAGS.indexOf(type);
		// Only an array with a known element tag gets past this check.
		if (kind != '[' || index < 0) {
			throw new IllegalArgumentException(text);
		}
		// TYPES[index] is the primitive class for a lower-case tag, so 'i' gives an int[] rather
		// than an Integer[].
		Object array = Array.newInstance(TYPES[index], items.size());
		for (int i = 0; i < items.size(); i++) {
			// scalar only knows upper-case tags; Array.set unwraps the returned wrapper into a
			// primitive element.
			Array.set(array, i, scalar(Character.toUpperCase(type), (String) items.elementAt(i)));
		}
		return array;
	}

	private static Object scalar(char type, String text) {
		switch (type) {
			case 'S' :
				return text;
			case 'I' :
				return Integer.valueOf(text);
			case 'L' :
				return Long.valueOf(text);
			case 'F' :
				return Float.valueOf(text);
			case 'D' :
				return Double.valueOf(text);
			case 'B' :
				return Byte.valueOf(text);
			case 'H' :
				return Short.valueOf(text);
			case 'C' :
				// Only the first character is used, and encode writes a Character as exactly one
				// character.
				return new Character(text.charAt(0));
			case 'Z' :
				return Boolean.valueOf(text);
			case 'N' :
				return new BigInteger(text);
			case 'M' :
				return new BigDecimal(text);
			default :
				throw new IllegalArgumentException(type + text);
		}
	}

	/**
	 * Node names cannot hold '/'; it is escaped like in a URL.
	 */
	private static String nodeName(String pid) {
		// '%' is escaped first so that a pid already holding "%2F" stays distinct: "a/b" becomes
		// "a%2Fb", but "a%2Fb" becomes "a%252Fb".
		return pid.replace("%", "%25").replace("/", "%2F"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
