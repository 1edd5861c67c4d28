/*
 * Runs DynamicTest on a Shipping service whose ship method takes and returns a Box bean.
 * getTestInput builds the input form, the test fills in the label property, and runTest calls ship
 * and reports the outcome.
 */
package com.ibm.pvcws.internal.osgi.proxy.test;

import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Properties;

import org.junit.Test;

public class DynamicTestTest {

	public static class Box implements Serializable {
		private static final long serialVersionUID = 1L;
		private String label;
		public String getLabel() { return label; }
		public void setLabel(String label) { this.label = label; }
	}

	public static class Shipping {
		public Box ship(Box box) { return box; }
	}

	/** A bean argument and result with a static constant are built and shown from their properties. */
	@Test
	public void aBeanWithAStaticConstantIsTested() {
		DynamicTest test = new DynamicTest();
		Properties input = new Properties();
		String form = test.getTestInput(new Shipping(), "ship", input);
		// The form names the property ship.arg0..label, and the static serialVersionUID must not
		// appear as an input.
		assertTrue(form, form.contains("ship.arg0..label") && !form.contains("serialVersionUID"));
		input.setProperty("ship.arg0..label", "fragile");
		WSProxyTestService.TestResult result = test.runTest(new Shipping(), "ship", input);
		assertTrue(result.htmlResult, result.success && result.htmlResult.contains("fragile"));
	}
}
