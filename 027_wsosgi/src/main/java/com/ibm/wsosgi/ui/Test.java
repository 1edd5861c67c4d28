/*
 * Runs a request-by-request test flow for one proxy web service, driven by the __step parameter:
 * empty or "choose" lists the tests, "input" renders an argument form, and "run" executes the test
 * and shows its result. The proxy is the service registered under the __test class name with a
 * ws.location property. Its tests come from a WSProxyTestService whose proxy property matches that
 * name, or from a DynamicTest built from the proxy's WSDL operations when no such service exists
 * or __forceDynamicTest is set. Hidden form fields carry __test, __testName, __forceDynamicTest
 * and __step between requests.
 */
package com.ibm.wsosgi.ui;

import com.ibm.pvcws.proxy.WSProxy;
import com.ibm.pvcws.wsdlgleaner.WSDLOperation;
import com.ibm.pvcws.wsdlgleaner.WSDLPort;
import com.ibm.wsosgi.proxy.test.DynamicTest;
import com.ibm.wsosgi.proxy.test.WSProxyTestService;
import com.ibm.wsosgi.ui.util.HtmlGen;

import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Test - Lets the user pick and run a test against a registered proxy web service.
 *
 */
public class Test extends Frame {
  /**
   * Maps "<class name>.<test name>" to the Properties of the last run of that test; it is the
   * table shared through the servlet, so remembered arguments outlive a single request.
   */
  Hashtable argHash;

  public Test( Hashtable ht ) {
    argHash = ht;
  }

  /**
   * Builds an LDAP filter matching the proxy property to the given class name and uses the first
   * matching reference; any exception, including a filter syntax error, is printed and gives null,
   * which content turns into dynamic mode.
   */
  private WSProxyTestService findTestService(String type)
  {
    String service = WSProxyTestService.class.getName();
    ServiceReference[] ref;

    try {
      ref = context.getServiceReferences(service, "(proxy=" + type + ")"); //$NON-NLS-1$ //$NON-NLS-2$
      if (ref == null || ref.length == 0)
        return null;
      return (WSProxyTestService)context.getService(ref[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return null;
  }

  private Object findProxy(String className)
  {
    String service = className;
    ServiceReference[] ref = null;

    try {
      ref = context.getServiceReferences(service, "(ws.location=*)"); //$NON-NLS-1$
    } catch (InvalidSyntaxException e) {
      e.printStackTrace();
    }
    // getServiceReferences returns null rather than an empty array when nothing matches, and ref
    // also stays null after a syntax error.
    if (ref == null)
      return null;
    return context.getService(ref[0]);
  }

  private DynamicTest createDynamicTest(Object proxy)
  {
    // Assumes the proxy is a java.lang.reflect.Proxy whose handler is a WSProxy, from which the
    // WSDL port is read.
    WSDLPort port = ((WSProxy)Proxy.getInvocationHandler(proxy)).getPort();
    Hashtable sigs = new Hashtable();
    for (int i = 0; i < port.ops.length; i++)
    {
      WSDLOperation op = port.ops[i];
      String[] sig = new String[op.signature.length];
      for (int j = 0; j < sig.length; j++)
      {
        // Each operation name maps to the local parts of its signature entries, so an operation
        // with two entries yields a two-element array; a repeated operation name overwrites the
        // earlier one.
        sig[j] = op.signature[j].getLocalPart();
      }
      sigs.put(op.name, sig);
    }
    return new DynamicTest(sigs);
  }
  
  public Hashtable content() {
    String forceDynamicTest = "" + getParam("__forceDynamicTest"); //$NON-NLS-1$ //$NON-NLS-2$
    String test = "" + getParam("__test"); //$NON-NLS-1$ //$NON-NLS-2$
    String step = "" + getParam("__step"); //$NON-NLS-1$ //$NON-NLS-2$
    String testName = "" + getParam("__testName"); //$NON-NLS-1$ //$NON-NLS-2$
    String html = ""; //$NON-NLS-1$
    WSProxyTestService.Test[] testList;

    Object proxy = findProxy(test);
    if (proxy == null) {
      System.out.println(WSOSGiMessages.getString("Test.Error__Unable_to_find_the_proxy_web_service.")); //$NON-NLS-1$
      addContent(HtmlGen.error(WSOSGiMessages.getString("Test.Unable_to_find_the_proxy_web_service."))); //$NON-NLS-1$
      return null;
    }

    WSProxyTestService testService = findTestService(test);
    if (testService == null)
    {
      html += "<p><b>" + WSOSGiMessages.getString("Test.Note__Unable_to_find_testService,_using_Dynamic_Mode") + "</b></p><br><hr>"; //$NON-NLS-1$ //$NON-NLS-2$
      testService = createDynamicTest(proxy);
    }
    else if (!forceDynamicTest.equals(""))
    {
      html += "<p><b>" + WSOSGiMessages.getString("Test.Dynamic_Test_Mode") + "</b></p><br><hr>"; //$NON-NLS-1$ //$NON-NLS-2$
      testService = createDynamicTest(proxy);
    }
    
    /**
     * If we haven't chosen a test, display the different options.
     */
    if (step.equals("") || step.equals("choose")) { //$NON-NLS-1$ //$NON-NLS-2$

      /**
       * Choose a test
       */
      testList = testService.getTests(proxy);
      if (testList == null || testList.length == 0) {
        System.out.println(WSOSGiMessages.getString("Test.Error__No_tests_returned.")); //$NON-NLS-1$
        addContent(HtmlGen.error(WSOSGiMessages.getString("Test.No_tests_returned."))); //$NON-NLS-1$
        return null;
      }

      // Several tests produce one link each that re-enters this page at the input step; a single
      // test skips the choice and falls straight through to the input branch below.
      if (testList.length != 1)
      {
        for (int i = 0; i < testList.length; i++) {
          String link = HtmlGen.hlink("/wsman/test?__forceDynamicTest=" + forceDynamicTest + "&__test=" + test + "&" + "__testName=" + testList[i].name + "&" + //$NON-NLS-1$ //$NON-NLS-2$
                                            "__step=input", testList[i].name); //$NON-NLS-1$
          html += "<li>" + link + " " + testList[i].htmlDescription + "</li>\n"; //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
      else
      {
        testName = testList[0].name;
        step = "input"; //$NON-NLS-1$
        // Writing the chosen values back as parameters keeps later getParam calls consistent with
        // the local variables.
        setParam("__testName", new String[]{testName}, getEncoding()); //$NON-NLS-1$
        setParam("__step", new String[]{step}, getEncoding()); //$NON-NLS-1$
      }
    }
    
    if (step.equals("input")) { //$NON-NLS-1$
      String form, button;
      Properties prevArgs;

      // Arguments from the last run of this test, if any, are passed in so the form can show them
      // again.
      prevArgs = (Properties)argHash.get(test + "." + testName); //$NON-NLS-1$
      if (prevArgs == null) {
        prevArgs = new Properties();
      }

      form = testService.getTestInput(proxy, testName, prevArgs);
      if (form.equals("")) //$NON-NLS-1$
        html += WSOSGiMessages.getString("Test.Test_does_not_take_any_arguments."); //$NON-NLS-1$

      html += HtmlGen.form_hidden("__forceDynamicTest", forceDynamicTest); //$NON-NLS-1$
      html += HtmlGen.form_hidden("__test", test); //$NON-NLS-1$
      // Submitting this form moves the flow to the run step.
      html += HtmlGen.form_hidden("__step", "run"); //$NON-NLS-1$ //$NON-NLS-2$

      html += HtmlGen.form_hidden("__testName", testName); //$NON-NLS-1$
      button = HtmlGen.form_submit("__button", WSOSGiMessages.getString("Test.Test")); //$NON-NLS-1$ //$NON-NLS-2$
      html += "<br>" + button + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$

      html += form;

      html = HtmlGen.form("/wsman/test", html); //$NON-NLS-1$

    } else if (step.equals("run")) { //$NON-NLS-1$
      Properties props = new Properties();
      // Every parameter not starting with "__" becomes a test argument, so with __test, __step,
      // __button and a=1 only a=1 is kept.
      for (Enumeration e = getParamKeys() ;e.hasMoreElements() ;) {
        String key = (String)e.nextElement();
        if (key.startsWith("__")) //$NON-NLS-1$
          continue;
        props.put(key, getParam(key));
      }

      // The arguments are stored before the test runs, so they are remembered even if the run
      // fails.
      argHash.put(test + "." + testName, props); //$NON-NLS-1$

      WSProxyTestService.TestResult result = testService.runTest(proxy, testName, props);

      html += "<p><b>" + WSOSGiMessages.getString("Test.Test_Result") + "</b><i>"; //$NON-NLS-1$ //$NON-NLS-2$
      // The success flag only picks the label; the test's own HTML result follows it unchanged.
      html += result.success ? WSOSGiMessages.getString("Test.Success") : WSOSGiMessages.getString("Test.Failure"); //$NON-NLS-1$ //$NON-NLS-2$
      html += "</i></p><br><hr>"; //$NON-NLS-1$
      html += result.htmlResult;
    }

    addContent(html);
    return null;
  }
}
