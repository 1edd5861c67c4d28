package com.ibm.pvcws.internal.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class QuickSortTest {

	/** Many equal keys are sorted once the partition is done, not again at each of its steps. */
	@Test(timeout = 10000)
	public void manyEqualKeysAreSortedAtOnce() {
		Vector v = new Vector();
		for (int i = 0; i < 40; i++)
			v.addElement(i % 3 == 0 ? "b" : "a");
		QuickSort.sort(v, 0, v.size() - 1, (a, b) -> ((String) a).compareTo((String) b));
		Object[] sorted = v.toArray();
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(sorted), v);
	}
}
