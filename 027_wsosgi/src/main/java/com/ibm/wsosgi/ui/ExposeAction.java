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
		String action = "" + getParam("action"); //$NON-NLS-1$ //$NON-NLS-2$
		String method = "" + getParam("method"); //$NON-NLS-1$ //$NON-NLS-2$
		String id     = "" + getParam("id"); //$NON-NLS-1$ //$NON-NLS-2$
		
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
			addError(error(WSOSGiMessages.getString("ExposeAction.Invalid_action") + action + "'.")); //$NON-NLS-1$ //$NON-NLS-2$
	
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
}
