/*
 * Carries out the expose and remove links built by Expose.serviceHtml. content reads the action,
 * method and id parameters, finds the service by its id with findServiceBySid, then calls doExpose
 * or doRemove. Both use the provider looked up in the inherited prep, and report a success message
 * or an error.
 */
package com.ibm.pvcws.internal.osgi.ui;

import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

public class ExposeAction extends Expose
{
	@Override
	public Hashtable content()
	{
		// getParam never returns null, so these values are always strings and the equals calls
		// below cannot fail on a missing parameter.
		String action = getParam("action") + "";
		String method = getParam("method") + "";
		String id = getParam("id") + "";

		ServiceReference ref = findServiceBySid(id);
		// Both actions require the service to still be registered; an unknown id stops here.
		if (ref == null)
		{
			addContent(WSOSGiMessages.getString("ExposeAction.Service_not_found..."));
			return null;
		}

		if (action.equals("expose"))
			doExpose(ref, method, id);
		else if (action.equals("remove"))
			doRemove(ref, method, id);
		else
			addError(error(WSOSGiMessages.getString("ExposeAction.Invalid_action") + escapeHtml(action) + "'."));

		return null;
	}

	public void doExpose(ServiceReference ref, String method, String id)
	{
		// Expose by SID directly
		if (method.equals("sid"))
		{
			provider.exportSid(id);
		}
		else
		{
			// Expose by PID
			String pid = (String)ref.getProperty("service.pid");
			// A service without a service.pid cannot be exported by pid; the error stops the
			// success message.
			if (pid == null)
			{
				addError(error(WSOSGiMessages.getString("ExposeAction.Service_pid_is_null.")));
				return;
			}
			provider.exportPid(pid);
		}
		addContent(WSOSGiMessages.getString("ExposeAction.Service_successfully_created."));
	}

	public void doRemove(ServiceReference ref, String method, String id)
	{
		// Remove by SID directly
		if (method.equals("sid"))
		{
			// Removal by sid uses the id from the request as given.
			provider.unexportSid(id);
		}
		else
		{
			// Remove by PID
			String pid = (String)ref.getProperty("service.pid");
			if (pid == null)
			{
				addError(error(WSOSGiMessages.getString("ExposeAction.Service_pid_is_null.")));
				return;
			}
			provider.unexportPid(pid);
		}
		addContent(WSOSGiMessages.getString("ExposeAction.Service_successfully_removed."));
	}

	/**
	 * Escapes the action name for the error message; for example <x> becomes &lt;x&gt;.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
