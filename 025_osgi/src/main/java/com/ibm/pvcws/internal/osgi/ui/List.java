/*
 * Renders the page that lists web service client bundles, and can remove one first. content looks
 * up the WSProxyService by interface name and, when the remove parameter is non-empty, passes it
 * to unregister. It then calls showList, which asks the service for its bundle names and appends
 * one bundleHtml fragment per name. bundleHtml matches each name to an installed bundle whose
 * location is "ws:" plus the name, then lists that bundle's registered services with links to the
 * test page in normal and dynamic mode.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;
import com.ibm.pvcws.osgi.proxy.WSProxyService;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class List extends Frame {
	
    public Hashtable content() {
       
        // find out if we have to remove any services
        String removeName = getParam("remove") + "";
		System.out.println(WSOSGiMessages.getString("List.In_list_content,_remove") + removeName);
       
        // get the info about where the service is stored
		String name = "com.ibm.pvcws.osgi.proxy.WSProxyService";
        // When no service is registered under this interface name, no list content is added and
        // the method returns at once.
        ServiceReference reference = context.getServiceReference(name);
        if (reference == null) {
			System.out.println(WSOSGiMessages.getString("List.Error__WSManService_does_not_exist."));
            return null;
        }
       
        // get the service object
        WSProxyService wsman = (WSProxyService)context.getService(reference);
       
        // if we are supposed to, unregister bundle
        if (removeName.compareTo("") != 0) {
            // This runs before showList, so the list is built after the unregister call has
            // returned.
            wsman.unregister(removeName);
        }
       
        // show the list
        showList(wsman);
       
        return null;
       
    }

    /**
     * Returns one HTML list item for the named client, or a localized not-found message when no
     * installed bundle matches. For example, the name "Calc" matches only a bundle whose location
     * is exactly "ws:Calc".
     */
    public String bundleHtml(String name) {
       
        String result = "";
       
        // see if there is a bundle with this name
        Bundle b = null;
        Bundle[] bundles = context.getBundles();
        for (int i = 0; i < bundles.length; i++) {
            String loc = bundles[i].getLocation();
            if (loc.equals("ws:" + name)) {
                b = bundles[i];
                // The first matching bundle is used, and any later bundles are not examined.
                break;
            }
        }
       
        if (b == null) {
			return WSOSGiMessages.getString("List.Bundle_not_found_!");
        } else {
            // The remove link points back at the list page, so clicking it runs content again with
            // remove set to this name.
            result += "<li>" + b.getLocation();
            result += HtmlGen.space(2) + 
                HtmlGen.hlink("/wsman/list?remove=" + name, WSOSGiMessages
                        .getString("List.[remove]"));
           
            // add the services
            ServiceReference[] services = b.getRegisteredServices();
            // getRegisteredServices returns null when the bundle has no registered services, hence
            // both checks. In that case no nested list is emitted.
            if ((services != null) && (services.length > 0)) {
                result += "<ul>";
                for (int i = 0; i < services.length; i++) {	             
                    // objectClass holds the interface names the service was registered under. Only
                    // the first one is shown, and it is passed as the __test value that the test
                    // page resolves back to a proxy service.
                    String[] ifcs = (String[])services[i].getProperty("objectClass");
                    result += "<li>";
                    result += "<b>" + ifcs[0] + "</b>";
                    result += HtmlGen.space(2) + 
                        HtmlGen.hlink(
                                "/wsman/test?__test=" + ifcs[0],
								WSOSGiMessages.getString("List.[test]"));
                    result += HtmlGen.space(2) + 
                        HtmlGen.hlink(
                                "/wsman/test?__forceDynamicTest=true&__test=" +
                                ifcs[0],
                                WSOSGiMessages.getString("List.[dynamic_test]"));
                }
                result += "</ul>";
            }
           
        }
       
        return result;
    }
   
    /**
     * Builds the whole page body as one string and hands it to addContent once. Names are rendered
     * in the order wsman.list returns them.
     */
    public void showList(WSProxyService wsman) {
        String out = "";
		out += "<p><b>" + WSOSGiMessages.getString("List.List_of_web_service_client_OSGi_bundles") + "</b></p><br>";
        out += "<p><b>" + 
				WSOSGiMessages.getString("List.Select___remove___to_delete_a_web_service_client_OSGi_bundle.") +
                "</b></p><br>";
        out += "<p><b>" + 
                WSOSGiMessages.getString("List.For_any_web_service_client,_select___test___for_a_quick_test." ) +
                "</b></p><br>";
        out += "<ul>";
       
        // get the list of services
        String[] bundleNames = wsman.list();
       
        // if no bundles, put in a message
        if (bundleNames.length == 0) {
            // The empty-list note is placed inside the ul that was opened above, so the markup
            // stays balanced.
            out += "<i>" + WSOSGiMessages.getString("List.--_No_Proxy_Web_Services_Registered_--") + "</i><br>";
        }
       
        for (int i = 0; i < bundleNames.length; i++) {
            out += bundleHtml(bundleNames[i]);
        }
       
        out += "</ul>";
       
        addContent(out);
    }
   
   
}
