package com.ibm.pvcws.internal.osgi.proxy.test;

import java.util.Properties;

/**
 * Interface for the capability to run tests on services available on a Web service stack server.
 */

public interface WSProxyTestService {

	/**
	 * Returns an array of Test descriptions for each test you 
	 * can perform on the Web service.  Each test description should describe
	 * its associated test.
	 * 
	 * @param service Web service object requiring tests
	 * @return array of Test objects representing the tests that can be run
	 * on the service.
	 */
	public Test[] getTests(Object service);

	/**
	 * Gets the inputs required by the named test, with default values if provided.
	 * 	
	 * @param service Web service object requiring tests
	 * @param testName name of the test you want to run
	 * @return HTML text specifying all arguments.  You may use the helper methods
	 * provided in the HtmlGen class to construct the text.
	 */
	public String getTestInput(Object service, String testName, Properties inputProperties);

	/**
	 * Runs the named test on the specified service object
	 * 
	 * @param service Web service object requiring tests
	 * @param testName name of the test you want to run
	 * @param inputProperties parameters to the test of the form 'testName.arg#.parameterName'
	 * @return a TestResult summarizing the results of the test
	 */
	public TestResult runTest(Object service, String testName, Properties inputProperties);

	// Describes a test and is returned by getTests
	class Test {
		/**
		 * Method name passed back as testName to getTestInput and runTest.
		 */
		public String name;
		/**
		 * HTML shown to the user; not escaped.
		 */
		public String htmlDescription;

		public Test(String name, String htmlDescription) {
			this.name = name;
			this.htmlDescription = htmlDescription;
		}
	}

	// Describes a test result and is returned by runTest
	class TestResult {
		/**
		 * True also when the call returned normally with any value; false when arguments could not
		 * be built or the call threw.
		 */
		public boolean success; // true if the test was successfully executed on the 
							    // Web service (this is completely unrelated to the return
								// value of the test itself).
		public String htmlResult; // Depending on the value of 'success' this is either
							      // the return value of the test or a string describing
								  // the reason for failure.

		public TestResult(boolean success, String htmlResult) {
			// For a failure, htmlResult holds a message rather than a return value.
			this.success = success;
			this.htmlResult = htmlResult;
		}

	}

}
