/*
 * Serves the test page for one proxied web service, chosen by the __test parameter, as a
 * three-step wizard driven by __step: choose lists the available tests as links, input shows a
 * form for one test, and run executes it and shows the result. The proxy is the first service
 * registered under the __test interface name that carries a ws.location property. Tests come from
 * a WSProxyTestService registered with a matching proxy property, or from a DynamicTest built from
 * the proxy's WSDL port when no such service exists or __forceDynamicTest is non-empty. Values
 * submitted in each run are stored in argHash and passed back to getTestInput at the next input
 * step for the same test.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.internal.osgi.proxy.test.DynamicTest;
import com.ibm.pvcws.internal.osgi.proxy.test.WSProxyTestService;
import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;
import com.ibm.pvcws.internal.proxy.WSProxy;
import com.ibm.pvcws.internal.wsdl.Operation;
import com.ibm.pvcws.internal.wsdl.Port;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class Test extends Frame {
   
    /**
     * Map supplied by the creating servlet, keyed by test interface name plus "." plus test name,
     * holding the Properties last submitted for that test.
     */
    Hashtable argHash = null;
   
    public Test(Hashtable argHash) {
        this.argHash = argHash;
    }
   
    /**
     * Looks up the test service whose proxy property equals the given name; for "a.Calc" the
     * filter is "(proxy=a.Calc)". Any exception is printed and turns into null, as does finding no
     * match.
     */
    private com.ibm.pvcws.internal.osgi.proxy.test.WSProxyTestService 
    findTestService(String string) {
        String s = WSProxyTestService.class.getName();
       
        try {
            ServiceReference[] ref = context.getServiceReferences(
                    s, "(proxy=" + string + ")"
            );
           
            if (ref == null || ref.length == 0)
                return null;
           
            return (com.ibm.pvcws.internal.osgi.proxy.test.WSProxyTestService)
               context.getService(ref[0]);        
       
        } catch (Exception e) {
            e.printStackTrace();
        }
       
        return null;
    } 
   
    /**
     * Returns the first service registered under the given class name that has any ws.location
     * property. After a syntax error ref stays null, so that case yields null just like no match.
     */
    private Object findProxy(String string) {
        String s = string;
        ServiceReference[] ref = (ServiceReference[]) null;
            
        try {
            ref = context.getServiceReferences(s, "(ws.location=*)");
         
        } catch (InvalidSyntaxException e) {
            e.printStackTrace();
        }
       
        if (ref == null)
            return null;
           
        return context.getService(ref[0]);
    }
   
    // builds a dynamic test from the operations of the proxy's WSDL port
    private com.ibm.pvcws.internal.osgi.proxy.test.DynamicTest 
    createDynamicTest(Object proxy) {
        // get the WSDL port from the proxy       
        InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        // getInvocationHandler throws IllegalArgumentException if the object is not a
        // java.lang.reflect.Proxy instance.
        WSProxy wsproxy = (WSProxy)handler;        
       
        // get the signatures from the proxy
        Port port = wsproxy.getPort();
        Hashtable signatures = new Hashtable();
        // Maps each operation name to the local parts of its signature names, in order. An
        // operation add with signatures {ns}x and {ns}y becomes add -> ["x","y"]. If two
        // operations share a name, only the last is kept, because put replaces the earlier entry.
        for (int i = 0; i < port.ops.length; i++) {
            Operation op = port.ops[i];

            // get parameters for the operation
            String[] parmStrings = new String[op.signature.length];
            for (int j = 0; j < parmStrings.length; j++) {
                parmStrings[j] = op.signature[j].getLocalPart();
            }
           
            signatures.put(op.name, parmStrings);
        }
       
        return new 
        com.ibm.pvcws.internal.osgi.proxy.
        test.DynamicTest(signatures);
    }
   
    /**
     * Renders one step per request and returns null. All output goes through addContent, and a
     * lookup failure ends the request early with an error fragment.
     */
    public Hashtable content() {
        String dynamic = getParam("__forceDynamicTest") + "";       
        String test = getParam("__test") + "";
        String step = getParam("__step") + "";
        String testName = getParam("__testName") + "";
        String out = "";
       
        // get the proxy object
        Object proxy;
        proxy = findProxy(test);
        if (proxy == null) {
			System.out.println(WSOSGiMessages.getString("Test.Error__Unable_to_find_the_proxy_web_service."));
            addContent(HtmlGen.error(
					WSOSGiMessages.getString("Test.Unable_to_find_the_proxy_web_service.")));
            return null;
        }
       
        // get the WSProxyTestService
        WSProxyTestService proxyTestService;
        proxyTestService = findTestService(test);
        // Without a dedicated test service the page falls back to dynamic mode and shows a note
        // saying so. With one, dynamic mode is used only when __forceDynamicTest is non-empty.
        if (proxyTestService == null) {
			out += "<p><b>" + 
				WSOSGiMessages.getString("Test.Note__Unable_to_find_testService,_using_Dynamic_Mode") +
				"</b></p><br><hr>";
            proxyTestService = createDynamicTest(proxy);
        } else if (!dynamic.equals("")) {
			out += "<p><b>" + WSOSGiMessages.getString("Test.Dynamic_Test_Mode") + "</b></p><br><hr>";
            proxyTestService = createDynamicTest(proxy);
        }
       
        // The test list is fetched only in this step; the input and run steps work from testName
        // directly.
        if (step.equals("") || step.equals("choose")) {
           
            // get the tests and put them up on the screen
            WSProxyTestService.Test[] tests = proxyTestService.getTests(proxy);
            if (tests == null || tests.length == 0) {
				System.out.println(WSOSGiMessages.getString("Test.Error__No_tests_returned."));
                addContent(HtmlGen.error(
						WSOSGiMessages.getString("Test.No_tests_returned.")));
                return null;
            }
                           
            // a single test goes straight to its input step
            if (tests.length != 1) {
                // Each link carries the current dynamic flag, test interface and test name and
                // jumps straight to the input step, so the chosen mode is kept across requests.
                for (int i = 0; i < tests.length; i++) {
                    String link = HtmlGen.hlink(
                            "/wsman/test?__forceDynamicTest=" + dynamic +
                            "&__test=" + test +
                            "&__testName=" + tests[i].name +
                            "&__step=input",
                            tests[i].name
                    );
                    out += "<li>" + link + " " + tests[i].htmlDescription + "</li>\n";
                }
            } else {
                // With exactly one test the list is skipped. step becomes input so the next branch
                // runs in this same request, and the params are updated to match.
                testName = tests[0].name;
                step = "input";
                setParam("__testName", new String[] {testName}, getEncoding());
                setParam("__step", new String[] {step}, getEncoding());
            }
           
        }
       
        if (step.equals("input")) {
               
            // get user input for a test
            Properties props = (Properties)argHash.get(test + "." + testName);
            // When nothing has been saved for this test yet, an empty Properties is used, so
            // getTestInput receives a non-null set.
            if (props == null)
                props = new Properties();
           
            // get the html to get input for a test
            String input = proxyTestService.getTestInput(proxy, testName, props);
            // An empty input fragment means the test takes no arguments. The form is still built
            // so the Test button can submit the run step.
            if (input.equals("")) {
				out += WSOSGiMessages.getString("Test.Test_does_not_take_any_arguments.");
            }
           
            // add the information to return for this form
            out += HtmlGen.form_hidden("__forceDynamicTest", dynamic);
            out += HtmlGen.form_hidden("__test", test);
            // Hidden fields carry the wizard state forward: submitting the form requests the run
            // step for the same test and mode.
            out += HtmlGen.form_hidden("__step", "run");
            out += HtmlGen.form_hidden("__testName", testName);
            out += "<br>";
			out += HtmlGen.form_submit("__button", WSOSGiMessages.getString("Test.Test")) + "<br>";
            out += input;
           
            // Wraps everything in a form posting to the test page, including any dynamic-mode note
            // added earlier.
            out = HtmlGen.form("/wsman/test", out);
           
        } else if (step.equals("run")) {
           
            // run the actual test
           
            // gather the properties
            Properties props = new Properties();
            Enumeration e = getParamKeys();
            while (e.hasMoreElements()) {
                String key = (String)e.nextElement();
                // Keys starting with __ are the wizard's own control fields, so they are kept out
                // of the test arguments; every other parameter is passed to the test.
                if (key.startsWith("__")) {
                    // the "__" characters represent special keys
                } else {
                    props.put(key, getParam(key));
                }
            }
                       
            // save the properties in the hash
            argHash.put(test + "." + testName, props);
           
            // run the test
            WSProxyTestService.TestResult tr = proxyTestService.runTest(proxy, testName, props);
           
            // get the result and add it to the web page
			out += "<p><b>" + WSOSGiMessages.getString("Test.Test_Result") + "</b><i>";
            // Shows a localized success or failure label chosen by tr.success, followed by the
            // test's own HTML result.
            out += tr.success  ? WSOSGiMessages.getString("Test.Success") : WSOSGiMessages.getString("Test.Failure");
            out += "</i></p><br><hr>";
            out += tr.htmlResult;
        }
       
		addContent(out);
        return null; 
    }
}
