/*
 * Lists the services registered in the OSGi framework and shows, for each, how it is or can be
 * published as a web service through the WebServiceProvider. Frame.render calls prep first, which
 * looks up the provider; if that fails an error is recorded and content is never called.
 * serviceList walks every bundle's registered services and keeps only those not yet exposed.
 * serviceHtml builds one list item per service with links back to /wsman/doexpose, and subclasses
 * reuse isExposed, serviceHtml and findServiceBySid.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.osgi.proxy.WebServiceProvider;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class Expose extends Frame
{
	/**
	 * Set by prep on every render; the exposure checks below call it directly.
	 */
	protected WebServiceProvider provider;

	@Override
	public void prep()
	{
		provider = getProvider();
		// The recorded error makes Frame.hasError true, so content is skipped and only the error
		// is shown.
		if (provider == null)
			addError(error(WSOSGiMessages.getString("Expose.Unable_to_find_WebServiceProvider_service.")));
	}

	@Override
	public Hashtable content()
	{
		showList();
		return null;
	}

	private WebServiceProvider getProvider()
	{
		ServiceReference ref = context.getServiceReference("com.ibm.pvcws.osgi.proxy.WebServiceProvider");
		if (ref == null)
			return null;
		return (WebServiceProvider)context.getService(ref);
	}

	// true if pid has been exposed
	public boolean isExposedByPid(ServiceReference ref)
	{
		String pid = (String)ref.getProperty("service.pid");
		if (pid == null)
			return false;
		// A service counts as exposed by pid only when it has a service.pid and the provider
		// reports that pid as exported.
		if (provider.isPidExported(pid))
			return true;
		return false;
	}

	// true if sid has been exposed
	public boolean isExposedBySid(ServiceReference ref)
	{
		// The id is turned into text by concatenation, so a service.id of 42 is checked as "42".
		String sid = ref.getProperty("service.id") + "";
		return provider.isSidExported(sid);
	}

	// true if this service carries a wsdl property or was exposed by pid or sid
	public boolean isExposed(ServiceReference ref)
	{
		String wsdl = (String)ref.getProperty("com.ibm.pvcws.wsdl");
		// A service that carries its own com.ibm.pvcws.wsdl property counts as exposed without
		// consulting the provider.
		if (wsdl != null)
			return true;

		if (isExposedByPid(ref) || isExposedBySid(ref))
			return true;
		return false;
	}

	public String serviceHtml(ServiceReference ref)
	{
		String html = "<li>";
		String pid = (String)ref.getProperty("service.pid");
		Object sid = ref.getProperty("service.id");
		html += "<b>" + sid + ":</b> ";
		String[] names = (String[])ref.getProperty("objectClass");
		for (int i=0; i<names.length; i++)
		{
			if (i > 0)
				html += ", ";
			html += names[i];
		}
		if (isExposed(ref))
		{
			String view, remove;
			// A service exposed only by pid, or only through its wsdl property, takes the else
			// branch and gets a pid-based WSDL link.
			if (isExposedBySid(ref))
			{
				view = hlink("http://" + server + ":" + port + "/ws/sid/" + sid + "?wsdl", WSOSGiMessages.getString("Expose.[View_wsdl]"));
				remove = hlink("/wsman/doexpose?action=remove&method=sid&id=" + sid, WSOSGiMessages.getString("Expose.[remove]"));
			}
			else
			{
				view = hlink("http://" + server + ":" + port + "/ws/pid/" + pid + "?wsdl", WSOSGiMessages.getString("Expose.[View_wsdl]"));
				// The id sent is the sid even for the pid method, because ExposeAction finds the
				// reference by sid and then reads its pid.
				remove = hlink("/wsman/doexpose?action=remove&method=pid&id=" + sid, "[remove]");
			}
			html += " " + view + " " + remove;
		}
		else
		{
			// Add the create service link
			String hlink = hlink("/wsman/doexpose?action=expose&method=sid&id=" + sid, WSOSGiMessages.getString("Expose.[create_by_sid]"));
			html += " " + hlink;
		}
		// The pid line is added only for services that have one, and offers creation by pid only
		// while the service is not yet exposed.
		if (pid != null)
		{
			html += "<ul>";
			html += "<li><i>" + pid + "</i> ";
			if (!isExposed(ref))
			{
				String hlink = hlink("/wsman/doexpose?action=expose&method=pid&id=" + sid, WSOSGiMessages.getString("Expose.[create_by_pid]"));
				html += " " + hlink;
			}
			html += "</li></ul>";
		}
		html += "</li>";
		return html;
	}


	private String serviceList()
	{
		String html = "";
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
								// Only unexposed services are listed here, so this page offers
								// services that can still be created.
								if (!isExposed(ref))
									html += serviceHtml(ref);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// On failure the items gathered so far are still returned.
			e.printStackTrace();
		}
		return html;
	}

	public void showList()
	{
		String text = "";
		text += "<p><b>" + WSOSGiMessages.getString("Expose.List_of_OSGi_Web_Services") + "</b></p><br>";
		text += "<p><b>" + WSOSGiMessages.getString("Expose.Select_OSGi_bundle_to_create_as_a_web_service") + "</b></p><br>";

		text += "<ul>";
		String html = serviceList();
		// This reference comparison holds when nothing was appended, because html is then still
		// the interned "" literal from serviceList.
		if (html=="")
			text += "<i>" + WSOSGiMessages.getString("Expose.--_No_OSGi_Services_--") + "</i><br>";
		else
			text += html;
		text += "</ul>";
		addContent(text);
	}

	public ServiceReference findServiceBySid(String sid)
	{
		ServiceReference found = null;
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
								String id = ref.getProperty("service.id") + "";
								// Returns the first service whose id text matches; null is
								// returned when none matches or the walk fails.
								if (sid.equals(id))
									return ref;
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
		return found;
	}
}
