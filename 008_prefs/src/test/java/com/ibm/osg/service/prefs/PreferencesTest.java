/*
 * Runs the preferences service against a persistence manager in a new temporary directory, opened
 * before and released after each test. The tests check path handling in the system tree, float
 * parsing, and refusal of calls after destroy.
 */
package com.ibm.osg.service.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.pvc.persistence.PersistenceManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class PreferencesTest {
	private PersistenceManager pm;
	private PreferencesService service;

	@Before
	public void open() throws Exception {
		pm = PersistenceManager.getPersistenceManager(Files.createTempDirectory("prefs").toString());
		// The fake bundle answers only with its symbolic name; every other call returns null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class[] {Bundle.class}, (p, m, a) -> "getSymbolicName".equals(m.getName()) ? "b.one" : null);
		service = new PreferencesService(bundle, null, pm);
	}

	@After
	public void release() {
		PersistenceManager.releasePersistenceManager(pm);
	}

	@Test
	public void theBundleNodeIsShownAsARootThatCannotBeLeftOrRemoved() throws Exception {
		org.osgi.service.prefs.Preferences root = service.getSystemPreferences();
		assertEquals("/", root.absolutePath());
		assertEquals("", root.name());
		assertNull(root.parent());
		// A path with a leading '/' resolves from the shown root, so the child's path is the one
		// given.
		org.osgi.service.prefs.Preferences child = root.node("/a/b");
		assertEquals("/a/b", child.absolutePath());
		assertEquals("/a", child.parent().absolutePath());
		// An absolute path resolves from the root even when it is asked of a child.
		assertEquals(child.absolutePath(), child.node("/a/b").absolutePath());
		try {
			root.removeNode();
			fail("the root was removed");
		} catch (RuntimeException expected) {
			// refused
		}
	}

	@Test
	public void aFloatThatIsNoNumberGivesTheDefaultAndADestroyedServiceRefuses() {
		org.osgi.service.prefs.Preferences node = service.getUserPreferences("ann");
		node.put("f", "not a number");
		// Stored text that does not parse as a float yields the given default instead of an
		// exception.
		assertEquals(1.5f, node.getFloat("f", 1.5f), 0);
		node.putFloat("f", 0.1f);
		assertEquals(0.1f, node.getFloat("f", 1.5f), 0);
		service.destroy();
		try {
			node.get("f", null);
			fail("a destroyed service answered");
		} catch (IllegalStateException expected) {
			// refused
		}
	}
}
