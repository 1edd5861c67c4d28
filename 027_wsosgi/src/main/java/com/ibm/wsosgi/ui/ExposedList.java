package com.ibm.wsosgi.ui;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * Implements listing all OSGi services that 
 * have been created into Web Services.
 */
public class ExposedList extends Expose
{
	public Hashtable content()
	{
		// Calls this class's showList, which lists only exposed services.
		showList();
		
		return null;	
	}
	
	/**
	 * Collects exposed services in bundle order. An exception is printed and the services found so
	 * far are returned.
	 */
	private Vector findExposedServices()
	{
		Vector result = new Vector();
	
		try {
			Bundle[] bundles = context.getBundles();
			
			for(int i=0; i<bundles.length; i++)
			{
				Bundle bundle = bundles[i];
				
				if (bundle==null)
					continue;
				
				ServiceReference[] services = bundle.getRegisteredServices();
				if (services == null)
					continue;
				
				for(int j=0; j<services.length; j++)
				{
					ServiceReference service = services[j];
					
					if (service==null)
						continue;
					
					// Uses the same isExposed test that Expose.serviceList uses in reverse, so
					// every service appears on exactly one of the two pages.
					if (isExposed(service))
						result.add(service);
				}
			}
		} catch (Exception e){e.printStackTrace();}
	
		return result;
	}
	
	
	/**
	 * Show the web pages which list all the OSGi 
	 * services that have been created into Web Services.
	 */
	public void showList()
	{
		String html = "";

		html += "<p><b>" + WSOSGiMessages.getString("ExposedList.List_of_OSGi_web_services") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
		
		Vector services = findExposedServices();
	
		html += "<ul>"; //$NON-NLS-1$
		
		// With no services the placeholder is shown and the loop below runs zero times.
		if (services.size()==0)	{
			html += "<i>" + WSOSGiMessages.getString("ExposedList.--_No_Services_Exposed_--") + "</i><br>";   //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		for(int i=0; i<services.size(); i++)
		{
			ServiceReference service = (ServiceReference) services.elementAt(i);
			
			html += serviceHtml(service);
		}
		
		html += "</ul>"; //$NON-NLS-1$
		
		addContent(html);
	}

}
