/*
 * Handles the doexpose links from the listing pages: it resolves the service by its service.id,
 * then asks the provider to export or unexport it by service id or by persistent id. The inherited
 * provider is set in prep, and Frame.render calls content only when prep recorded no error, so
 * provider is non-null here. Results go to the page as content, failures as deferred errors.
 */
package com.ibm.wsosgi.ui;

import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

/**
 * Expose Web Service OSGi bundle implementation.
 */
public class ExposeAction extends Expose
{
	public Hashtable content()
	{
		// getParam already returns an empty string for a missing parameter, so the equals calls
		// below never see null.
		String action = "" + getParam("action"); //$NON-NLS-1$ //$NON-NLS-2$
		String method = "" + getParam("method"); //$NON-NLS-1$ //$NON-NLS-2$
		String id     = "" + getParam("id"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The id is always a service.id, even when method is pid, so one lookup serves both
		// methods.
		ServiceReference service = findServiceBySid(id);
		
		if (service == null)
		{
			addContent(WSOSGiMessages.getString("ExposeAction.Service_not_found...")); //$NON-NLS-1$
			return null;
		}
			
		if (action.equals("expose")) //$NON-NLS-1$
		{
			doExpose(service,method,id);
		}
		else if (action.equals("remove")) //$NON-NLS-1$
		{
			doRemove(service,method,id);
		}
		else
			addError(error(WSOSGiMessages.getString("ExposeAction.Invalid_action") + escapeHtml(action) + "'.")); //$NON-NLS-1$ //$NON-NLS-2$
	
		return null;
	}
	
	public void doExpose(ServiceReference service, String method, String id)
	{
		// The caller has already checked service for null
		
		if (method.equals("sid")) //$NON-NLS-1$
		{
			provider.exportSid(id);
		}
		else
		{
			// Any method value other than sid lands here; a service without service.pid gets an
			// error and no export call.
			String pid = (String) service.getProperty("service.pid"); //$NON-NLS-1$
			if (pid==null)
			{
				addError(error(WSOSGiMessages.getString("ExposeAction.Service_pid_is_null."))); //$NON-NLS-1$
				return;
			}
			provider.exportPid(pid);
		}
		
		addContent(WSOSGiMessages.getString("ExposeAction.Service_successfully_created.")); //$NON-NLS-1$
	}
	
	public void doRemove(ServiceReference service, String method, String id)
	{
		// The caller has already checked service for null
		
		if (method.equals("sid")) //$NON-NLS-1$
		{
			provider.unexportSid(id);
		}
		else
		{
			// As in doExpose, a missing pid stops before the provider is called and no success
			// message is added.
			String pid = (String) service.getProperty("service.pid"); //$NON-NLS-1$
			if (pid==null)
			{
				addError(error(WSOSGiMessages.getString("ExposeAction.Service_pid_is_null."))); //$NON-NLS-1$
				return;
			}
			provider.unexportPid(pid);
		}
		
		addContent(WSOSGiMessages.getString("ExposeAction.Service_successfully_removed.")); //$NON-NLS-1$
	}
	
	/**
	 * Escapes the five HTML-significant characters so the echoed action text shows literally, e.g.
	 * <x> becomes &lt;x&gt;.
	 */
	private static String escapeHtml(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break; //$NON-NLS-1$
				case '>': sb.append("&gt;"); break; //$NON-NLS-1$
				case '&': sb.append("&amp;"); break; //$NON-NLS-1$
				case '"': sb.append("&quot;"); break; //$NON-NLS-1$
				case '\'': sb.append("&#39;"); break; //$NON-NLS-1$
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
