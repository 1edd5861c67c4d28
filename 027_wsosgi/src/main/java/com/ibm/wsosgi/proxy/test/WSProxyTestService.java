package com.ibm.wsosgi.proxy.test;

import java.util.Properties;

/**
 * This class allows testing any kind of web_service_proxy.
 * It asks the Test system a method to call through the getTests function.
 * To obtain the arguments for that test, it calls the getTestInput function
 * and then it runs the test by calling the runTest function.
 * Normally, the method will have an object implementation of the web service
 * proxy. To run a test, it will be obtained the description by the getTestInput, 
 * then the form will be filled and finally the test can be run by calling the 
 * runTest function.
 */

public interface WSProxyTestService {
    
    /** 
     * 
     *Class that describes a test of this WSProxyTestService.
     *name is the name of the test in formal terms
     *htmlDescription is the Html description of the test. 
     */
    class Test {
        /**
         * Method name, shared by overloads, used later to look the method up.
         */
        public String name;
        /**
         * Ready-made HTML showing the return type, name and parameter list.
         */
        public String htmlDescription;
        
        public Test(String name,String htmlDescription) {
            this.name=name;
            this.htmlDescription=htmlDescription;
        }
    }

    /**
     * true if the test was run successfully, false in other case
     * htmlResult is the result of the test 
     */
    class TestResult {
        /**
         * False when arguments could not be built or the call threw; a null return still counts as
         * success.
         */
        public boolean success;
        /**
         * HTML fragment to be inserted as is; leaf values are escaped by the producer.
         */
        public String htmlResult;
        
        public TestResult(boolean success,String htmlResult) {
            this.success=success;
            this.htmlResult=htmlResult;
        }
    }
    /** 
     * Method that returns a list of the test that can be run
     */
    public Test[] getTests(Object iface);
    /** 
     * Method that generates the html for the arguments for a particular test
     */    
    public String getTestInput(Object iface, String methodName, Properties prevArgs);
    /** 
     * Method used to run a particular test
     */
	public TestResult runTest(Object iface, String methodName, Properties argsHash);
}
