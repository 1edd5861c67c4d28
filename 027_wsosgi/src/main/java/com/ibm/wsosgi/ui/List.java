package com.ibm.wsosgi.ui;

import com.ibm.pvcws.osgi.proxy.WSProxyService;
import com.ibm.wsosgi.ui.util.HtmlGen;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * List - 
 *
 * List of installed SOAP client bundles.
 *
 */
public class List extends Frame {
  /**
   * Construct dynamic content.
   */
  public Hashtable content() {
    String id;

    /**
     * Check to see if we're removing any entries.
     */
    id = "" + getParam("remove"); //$NON-NLS-1$ //$NON-NLS-2$
    // The proxy service is looked up by its interface name. If none is registered, nothing is
    // removed or listed and the page stays empty.
    System.out.println(WSOSGiMessages.getString("List.In_list_content,_remove") + id); //$NON-NLS-1$

    String service = WSProxyService.class.getName();
    ServiceReference ref = context.getServiceReference(service);
    if (ref == null)
    {
      System.out.println(WSOSGiMessages.getString("List.Error__WSManService_does_not_exist.")); //$NON-NLS-1$
      return null;
    }
    WSProxyService wsManImpl = (WSProxyService)context.getService(ref);

    // The removal runs before showList, so a removed entry is already gone from the list rendered
    // in this same response.
    if (id.compareTo("") != 0) //$NON-NLS-1$
    {
      wsManImpl.unregister(id);
    }

    showList(wsManImpl);
    return null;
  }

  /**
   * Returns the HTML for a single bundle and all associated soap clients.
   */
  public String bundleHtml(String wsdlUri) 
  {
    String html = ""; //$NON-NLS-1$
    Bundle bundle = null;

    Bundle[] bundles = context.getBundles();
    for (int i = 0; i < bundles.length; i++) {
      if (bundles[i].getLocation().equals("ws:" + wsdlUri)) //$NON-NLS-1$
      {
        bundle = bundles[i];
        break;
      }
    }
    
    if (bundle == null)
    {
      return WSOSGiMessages.getString("List.Bundle_not_found_!"); //$NON-NLS-1$
    }
    html += "<li>" + bundle.getLocation(); //$NON-NLS-1$
    html += HtmlGen.space(2) + HtmlGen.hlink("/wsman/list?remove=" + wsdlUri, WSOSGiMessages.getString("List.[remove]")); //$NON-NLS-1$ //$NON-NLS-2$
    
    // A bundle with no registered services gets only its own list item, with no nested list.
    ServiceReference[] refs = bundle.getRegisteredServices();
    if ((refs == null) || (refs.length <= 0))
    {
      return html;
    }

    html += "<ul>"; //$NON-NLS-1$
    for (int i = 0; i < refs.length; i++)
    {
      // Only the first interface name in objectClass is shown and used in the test links.
      String[] objectClass = (String[])refs[i].getProperty("objectClass"); //$NON-NLS-1$
      String className = objectClass[0];
      html += "<li>"; //$NON-NLS-1$
      html += "<b>" + className + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$
      html += HtmlGen.space(2) + HtmlGen.hlink("/wsman/test?__test=" + className, WSOSGiMessages.getString("List.[test]")); //$NON-NLS-1$ //$NON-NLS-2$
      html += HtmlGen.space(2) + 
              HtmlGen.hlink("/wsman/test?__forceDynamicTest=true&__test=" + className, WSOSGiMessages.getString("List.[dynamic_test]")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    html += "</ul>"; //$NON-NLS-1$

    return html;
  }

  /**
   * Show the list of registered SOAP client bundles.
   */
  public void showList(WSProxyService wsManImpl) 
  {
    String html = ""; //$NON-NLS-1$

    html += "<p><b>" + WSOSGiMessages.getString("List.List_of_web_service_client_OSGi_bundles") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
    html += "<p><b>" + WSOSGiMessages.getString("List.Select___remove___to_delete_a_web_service_client_OSGi_bundle.") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
    html += "<p><b>" + WSOSGiMessages.getString("List.For_any_web_service_client,_select___test___for_a_quick_test.") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
    html += "<ul>"; //$NON-NLS-1$

    
    String[] wsdlUrls = wsManImpl.list();
    // With no registered services, the loop below adds nothing and only this placeholder appears.
    if (wsdlUrls.length == 0)
    {
      html += "<i>" + WSOSGiMessages.getString("List.--_No_Proxy_Web_Services_Registered_--") + "</i><br>"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    for (int i = 0; i < wsdlUrls.length; i++)
    {
      html += bundleHtml(wsdlUrls[i]);
    }
    html += "</ul>"; //$NON-NLS-1$

    addContent(html);
  }
}
