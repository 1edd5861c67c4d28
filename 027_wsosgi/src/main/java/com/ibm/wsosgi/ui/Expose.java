/*
 * Builds the pages that list OSGi services and offer links to expose each one as a web service,
 * consulting the WebServiceProvider service for export state. Frame.render calls prep first, which
 * looks up the provider and records an error if none is found, so content runs only with a
 * provider in hand. showList uses serviceList to walk every bundle's registered services, keep
 * those not yet exposed, and render each with serviceHtml. The action links point at
 * /wsman/doexpose and carry the service.id, which ExposeAction resolves back through
 * findServiceBySid.
 */
package com.ibm.wsosgi.ui;

import com.ibm.pvcws.osgi.proxy.WebServiceProvider;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * List and create OSGi bundle options.
 * <p>Calls the WebServiceProvider service to determine
 * the status of exposed OSGi bundles.</p>
 */
public class Expose extends Frame
{
	/**
	 * Set by prep; subclasses call its export and unexport methods, so it must be assigned before
	 * content runs.
	 */
	protected WebServiceProvider provider;

	/**
	 * Preprocessor to determine if WebServiceProvider
	 * has been registered.
	 */
	public void prep()
	{
		provider = getProvider();
		
		// A missing provider is recorded as a deferred error, which makes Frame.render skip
		// content and render the error list instead.
		if (provider == null)
			addError(error(WSOSGiMessages.getString("Expose.Unable_to_find_WebServiceProvider_service."))); //$NON-NLS-1$
	}
	
	
	/**
	 * Content to display list and create OSGi Web Service options.
	 */
	public Hashtable content()
	{
		showList();
		
		return null;	
	}
	
	
	/**
	 * Locates service with the WebServiceProvider
	 * interface.
	 */
	private WebServiceProvider getProvider()
	{
		String providerName = "com.ibm.pvcws.osgi.proxy.WebServiceProvider"; //$NON-NLS-1$
		
        // Null here means no service is registered under that interface name, and getProvider then
        // returns null.
        ServiceReference ref = context.getServiceReference(providerName);
        
        if (ref == null)
        	return null;
        
		WebServiceProvider provider = (WebServiceProvider)context.getService(ref);
	
		return provider;
	}
	
	
	public boolean isExposedByPid(ServiceReference service)
	{
		String pid = (String) service.getProperty("service.pid"); //$NON-NLS-1$

		// The null check short-circuits, so the provider is asked only about services that carry a
		// persistent id.
		return((pid != null) && (provider.isPidExported(pid)));
	}
	
	public boolean isExposedBySid(ServiceReference service)
	{
		// Concatenation turns the service.id property, for example a Long 42, into the string "42"
		// that the provider checks.
		String id = "" + service.getProperty("service.id"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return(provider.isSidExported(id));
	}
	
	public boolean isExposed(ServiceReference service)
	{
		// A service that publishes its own WSDL property counts as exposed without asking the
		// provider.
		String prop = (String) service.getProperty( "com.ibm.pvcws.wsdl" ); //$NON-NLS-1$
		if( prop != null )
		    return true;    
		
		return(isExposedByPid(service) || isExposedBySid(service));
	}
	
	
	public String serviceHtml(ServiceReference service)
	{	
		String html = "<li>"; //$NON-NLS-1$
		String pid  = (String) service.getProperty("service.pid"); //$NON-NLS-1$
		Object id   = service.getProperty("service.id"); //$NON-NLS-1$
		
		html += "<b>" + id + ":</b> ";
		
		// objectClass holds every interface name the service was registered under, joined here
		// with commas, e.g. "a.B, c.D".
		String[] classList = (String[]) service.getProperty("objectClass"); //$NON-NLS-1$
		
		for(int i=0; i<classList.length; i++)
		{
			if (i>0)
				html += ", "; //$NON-NLS-1$
			html += classList[i];
		}
		
		if (isExposed(service))
		{
			String wsdl;
			String remove;

			if (isExposedBySid(service))
			{
				// The WSDL link is absolute, built from the server name and port 6080, while the
				// action links stay relative to this UI.
				wsdl   = hlink("http://" + server + ":6080/ws/sid/"+id+"?wsdl", WSOSGiMessages.getString("Expose.[View_wsdl]")); //$NON-NLS-2$ //$NON-NLS-3$
				remove = hlink("/wsman/doexpose?action=remove&method=sid&id="+id, WSOSGiMessages.getString("Expose.[remove]")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			else
			{
				wsdl   = hlink("http://" + server + ":6080/ws/pid/"+pid+"?wsdl", WSOSGiMessages.getString("Expose.[View_wsdl]")); //$NON-NLS-2$ //$NON-NLS-3$
				// Both remove links pass the service.id; ExposeAction finds the service by that id
				// and reads its pid itself when method is pid.
				remove = hlink("/wsman/doexpose?action=remove&method=pid&id="+id, "[remove]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			html += " " + wsdl + " " + remove;
		}
		else
		{
			String bySid = hlink("/wsman/doexpose?action=expose&method=sid&id="+id, WSOSGiMessages.getString("Expose.[create_by_sid]")); //$NON-NLS-1$ //$NON-NLS-2$

			html += " " + bySid;
		}
		
		// The pid line appears for any service that has one, but the create-by-pid link only while
		// the service is not exposed.
		if (pid!=null)
		{
			html += "<ul>"; //$NON-NLS-1$
			html += "<li><i>" + pid + "</i> "; //$NON-NLS-1$ //$NON-NLS-2$

			if (!isExposed(service))
				html += " " + hlink("/wsman/doexpose?action=expose&method=pid&id="+id, WSOSGiMessages.getString("Expose.[create_by_pid]")); //$NON-NLS-1$ //$NON-NLS-2$

			html += "</li></ul>"; //$NON-NLS-1$
		}
		
		html += "</li>"; //$NON-NLS-1$
		
		return html;
	}
	
	private String serviceList()
	{
		String html = "";
	
		// An exception during the walk is printed, and the HTML gathered so far is returned.
		try {
			Bundle[] bundles = context.getBundles();
			
			for(int i=0; i<bundles.length; i++)
			{
				Bundle bundle = bundles[i];
				
				if (bundle==null)
					continue;
				
				// A bundle with no registered services gives null here, so it is skipped.
				ServiceReference[] services = bundle.getRegisteredServices();
				if (services == null)
					continue;
				
				for(int j=0; j<services.length; j++)
				{
					ServiceReference service = services[j];
					
					if (service==null)
						continue;
					
					// Only services not yet exposed are listed, so this page offers creation links
					// only.
					if (!isExposed(service))
						html += serviceHtml(service);
				}
			}
		} catch (Exception e){e.printStackTrace();}
	
		return html;
	}
	
	public void showList()
	{
		String html = "";
		
		html += "<p><b>" + WSOSGiMessages.getString("Expose.List_of_OSGi_Web_Services") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
		html += "<p><b>" + WSOSGiMessages.getString("Expose.Select_OSGi_bundle_to_create_as_a_web_service") + "</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
		
		html += "<ul>"; //$NON-NLS-1$
	
		String list = serviceList();
		// serviceList returns the same interned empty literal when nothing was appended, so this
		// identity test detects an empty list.
		if (list == "")
		{
			html += "<i>" + WSOSGiMessages.getString("Expose.--_No_OSGi_Services_--") + "</i><br>"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		else
		{
			html += list;
		}
		
		html += "</ul>"; //$NON-NLS-1$
		
		addContent(html);
	}
	
	public ServiceReference findServiceBySid(String sid)
	{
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
					
					// Matches on the string form of service.id, the same form the doexpose links
					// and isExposedBySid use; null is returned when nothing matches or the walk
					// throws.
					if (sid.equals(""+service.getProperty("service.id"))) //$NON-NLS-1$ //$NON-NLS-2$
						return service;
				}
			}
		} catch (Exception e){e.printStackTrace();}
	
		return null;
	}
}
