/*
 * Exercises PersistenceManager on a new temporary directory per test: open gets a manager for that
 * directory and release hands it back after the test. Values written to user and system nodes are
 * flushed, then reopen releases the manager and gets a new one for the same root. The tests then
 * check what the new manager reads back. Other tests cover concurrent get and release from several
 * threads, the default for a byte array that is not base64, key removal after a flush, and a node
 * whose stored files are damaged.
 */
package com.ibm.pvc.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersistenceManagerTest {
	/**
	 * Directory the manager stores under, kept so reopen can get a manager for the same data.
	 */
	private String root;
	private PersistenceManager pm;

	@Before
	public void open() throws Exception {
		root = Files.createTempDirectory("persdata").toString();
		pm = PersistenceManager.getPersistenceManager(root);
	}

	@After
	public void release() {
		PersistenceManager.releasePersistenceManager(pm);
	}

	/**
	 * Releases the current manager and gets a new one for root, so later reads test what was
	 * stored there.
	 */
	private void reopen() throws PersistenceException {
		PersistenceManager.releasePersistenceManager(pm);
		pm = PersistenceManager.getPersistenceManager(root);
	}

	@Test
	public void managersAreGotAndReleasedFromManyThreadsAtOnce() throws Exception {
		// A directory apart from root, so these threads never touch the manager the fixture holds.
		final String other = Files.createTempDirectory("persdata").toString();
		// Holds a failure from any thread; each loop stops once it is set, and the test asserts it
		// stays null.
		final Throwable[] failed = new Throwable[1];
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						// Each of the 4 threads does up to 2000 get and release pairs on the same
						// directory, so the calls interleave.
						for (int j = 0; j < 2000 && failed[0] == null; j++)
							PersistenceManager.releasePersistenceManager(PersistenceManager.getPersistenceManager(other));
					} catch (Throwable t) {
						failed[0] = t;
					}
				}
			};
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++)
			threads[i].join();
		assertEquals(null, failed[0]);
	}

	@Test
	public void nodesAndValuesAreReadBackAfterReopening() throws Exception {
		// One value per typed putter, each read back with its matching getter; 1L << 40 is
		// 1099511627776, past the int range, so a long cut to an int would fail.
		PersistenceNode n = pm.getUserNode("alice").node("/net/proxy");
		n.put("host", "h");
		n.putInt("port", 8080);
		n.putLong("big", 1L << 40);
		n.putBoolean("on", true);
		n.putByteArray("bytes", new byte[] {0, 1, -2});
		// The gone subtree is flushed and only then removed, so the check below shows that a
		// removal after a flush also reaches storage.
		pm.getUserNode("alice").node("gone/deep").put("k", "v");
		pm.getSystemNode().node("sys").put("k", "system value");
		pm.getUserNode("alice").flush();
		pm.getSystemNode().flush();
		pm.getUserNode("alice").node("gone").removeNode();
		pm.getUserNode("alice").flush();
		reopen();

		PersistenceNode alice = pm.getUserNode("alice");
		assertTrue(alice.nodeExists("net/proxy"));
		PersistenceNode r = alice.node("net/proxy");
		// net has only proxy as a child, and alice has only net once gone is removed.
		assertEquals(Arrays.asList("proxy"), Arrays.asList(alice.node("net").childrenNames()));
		assertEquals("/net/proxy", r.absolutePath());
		assertEquals("h", r.get("host", null));
		assertEquals(8080, r.getInt("port", 0));
		assertEquals(1L << 40, r.getLong("big", 0));
		assertTrue(r.getBoolean("on", false));
		assertArrayEquals(new byte[] {0, 1, -2}, r.getByteArray("bytes", null));
		assertFalse(alice.nodeExists("gone"));
		assertEquals(Arrays.asList("net"), Arrays.asList(alice.childrenNames()));
		assertEquals("system value", pm.getSystemNode().node("sys").get("k", null));
		assertEquals(Arrays.asList("alice"), Arrays.asList(pm.getUsers()));
	}

	@Test
	public void aValueThatIsNoBase64GivesTheDefault() {
		PersistenceNode n = pm.getSystemNode().node("x");
		// Stored as a string, so getByteArray must decode it as base64; the space and ! are
		// outside the base64 alphabet.
		n.put("bytes", "not base64 !");
		byte[] def = new byte[] {7};
		// assertEquals on arrays compares references, so this checks that the very default array
		// passed in comes back.
		assertEquals(def, n.getByteArray("bytes", def));
	}

	@Test
	public void removedKeysAreGoneFromKeysAfterFlush() throws Exception {
		PersistenceNode n = pm.getSystemNode().node("x");
		n.put("a", "1");
		n.put("b", "2");
		n.flush();
		// Removed after the flush with no second flush: keys drops it at once, and the reopen
		// shows the removal is stored too.
		n.remove("a");
		assertEquals(Arrays.asList("b"), Arrays.asList(n.keys()));
		reopen();
		assertEquals(Arrays.asList("b"), Arrays.asList(pm.getSystemNode().node("x").keys()));
	}

	@Test
	public void aCorruptNodeFileIsRepairedFromItsChildren() throws Exception {
		PersistenceNode a = pm.getUserNode("u").node("a");
		for (String child : new String[] {"b", "c", "d"}) {
			a.node(child).put("name", child);
		}
		pm.getUserNode("u").flush();
		// Directory this test expects to hold the files of node a under user u.
		String dir = root + "/user/0/0";
		reopen();
		// every generation of a's node file gets a wrong byte, so its checksum fails
		for (File f : new File(dir).listFiles()) {
			if (f.isFile()) {
				try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
					// XOR with 0x55 always changes the middle byte of each file.
					raf.seek(raf.length() / 2);
					int c = raf.read();
					raf.seek(raf.length() / 2);
					raf.write(c ^ 0x55);
				}
				f.setLastModified(f.lastModified() + 5000);
			}
		}

		PersistenceNode repaired = pm.getUserNode("u").node("a");
		String[] names = repaired.childrenNames();
		// Sorted so the comparison does not depend on the order childrenNames returns.
		Arrays.sort(names);
		assertEquals(Arrays.asList("b", "c", "d"), Arrays.asList(names));
		for (String child : names) {
			assertEquals(child, repaired.node(child).get("name", null));
		}
	}
}
