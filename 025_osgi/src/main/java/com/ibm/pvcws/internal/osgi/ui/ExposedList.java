/*
 * Shows the services that are already published as web services. It overrides showList so that the
 * inherited serviceHtml renders each exposed service with its view and remove links, while prep in
 * Expose still supplies the provider first. findExposedServices walks every bundle's registered
 * services, keeps those for which isExposed is true, and prints any exception, keeping what it has
 * found so far.
 */
package com.ibm.pvcws.internal.osgi.ui;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class ExposedList extends Expose
{

	@Override
	public Hashtable content()
	{
		showList();
		return null;
	}

	private Vector findExposedServices()
	{
		Vector list = new Vector();
		try
		{
			// For each bundle in the system
			Bundle[] bundles = context.getBundles();
			for (int i=0; i<bundles.length; i++)
			{
				Bundle b = bundles[i];
				if (b!=null)
				{
					ServiceReference[] srefs = b.getRegisteredServices();
					if (srefs!=null)
					{
						for (int j=0; j<srefs.length; j++)
						{
							ServiceReference ref = srefs[j];
							if (ref != null)
							{
								// This is the opposite of Expose.serviceList, which keeps only
								// services that are not exposed.
								if (isExposed(ref))
									list.add(ref);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}

	public void showList()
	{
		String text = "";
		text += "<p><b>" + WSOSGiMessages.getString("ExposedList.List_of_OSGi_web_services") + "</b></p><br>";

		Vector exposed = findExposedServices();

		// Exposed services
		text += "<ul>";
		// An empty result shows a placeholder instead of list items.
		if (exposed.size() == 0)
			text += "<i>" + WSOSGiMessages.getString("ExposedList.--_No_Services_Exposed_--") + "</i><br>";
		for (int i=0; i<exposed.size(); i++)
		{
			ServiceReference ref = (ServiceReference)exposed.elementAt(i);
			text += serviceHtml(ref);
		}
		text += "</ul>";
		addContent(text);
	}
}
