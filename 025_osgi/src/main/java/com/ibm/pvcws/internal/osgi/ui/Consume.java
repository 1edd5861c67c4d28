/*
 * Renders and handles the page that turns a WSDL into an OSGi web service client bundle. Each
 * request enters through content, which reads the "button" parameter and either draws the form or
 * runs consume, clearSelected or clearAll. The Vector of recalled URLs is the one handed to the
 * constructor, so adds and removals made here change that caller's Vector. The properties table is
 * reused for every consume call on this object, and consume passes it to the WSProxyService found
 * in the bundle context together with the chosen WSDL.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.osgi.proxy.WSProxyService;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

public class Consume extends Frame
{
	// Previously used WSDL URLs offered for quick selection
	Vector urls;
	/**
	 * Options passed to WSProxyService.register; the one-argument constructor starts it empty,
	 * while the other constructor and setProperties share a table supplied by the caller.
	 */
	Hashtable properties=null;

	public Consume(Vector urls)
	{
		this.urls = urls;
		properties=new Hashtable();
	}

	public Consume(Vector urls, Hashtable properties)
	{
		this.urls = urls;
		this.properties=properties;
	}

	public Hashtable content()
	{

		setTitle(WSOSGiMessages.getString("Consume.Create_a_web_service_client_OSGi_bundle"));
		// Frame.getParam returns "" for a missing parameter, so a first visit with no button
		// matches none of the labels below and falls through to drawing the form.
		String button = getParam("button");

		// Buttons are matched by their localized label, the same string the form_submit calls
		// below use as the button value.
		if (button.equals(WSOSGiMessages.getString("Consume.Create")))
		{
			addContent(consume());
			// Each branch returns early so that only the action result is shown, not the form as
			// well.
			return null;
		}
		if (button.equals(WSOSGiMessages.getString("Consume.Clear_Selected")))
		{
			addContent(clearSelected());
			return null;
		}
		if (button.equals(WSOSGiMessages.getString("Consume.Clear_All")))
		{
			addContent(clearAll());
			return null;
		}

		String text = "";
		text += "<p><b>" + WSOSGiMessages.getString("Consume.Create_a_web_service_client_OSGi_bundle") + "</b></p>";
		text += "<li>" + WSOSGiMessages.getString("Consume.Enter_the_web_service_description_(WSDL)_to_generate_and_register_a_client_OSGi_bundle.") + "<br><br>";
		text += "<i>" + WSOSGiMessages.getString("Consume.Required_parameters") + "</i><br>";
		text += WSOSGiMessages.getString("Consume.Web_Service_Description_(URL)") + form_text("wsdl", "", 48, 256) + "<br>";

		// Each dropdown entry uses the URL as both value and label
		String[] array = (String[])urls.toArray(new String[0]);
		String[][] select = new String[array.length][2];
		for (int i=0; i<array.length; i++)
		{
			select[i][0] = escapeHtml(array[i]);
			// Escaped so that a recalled URL containing quotes or angle brackets cannot break the
			// option markup; for example a&b is shown as a&amp;b.
			select[i][1] = escapeHtml(array[i]);
		}
		text += WSOSGiMessages.getString("Consume._Quick_selection_recall_") + form_dropdown("quickwsdl", select, WSOSGiMessages.getString("Consume.None"));
		text += form_submit("button", WSOSGiMessages.getString("Consume.Clear_Selected"));
		text += form_submit("button", WSOSGiMessages.getString("Consume.Clear_All")) + "<br>";

		text += form_submit("button", WSOSGiMessages.getString("Consume.Create")) + "<br><br>";
		text += "<i>" + WSOSGiMessages.getString("Consume.Optional_Parameters") + "</i><br>";
		text += WSOSGiMessages.getString("Consume.Username") + form_text("username", "", 48, 256) + "<br>";
		text += WSOSGiMessages.getString("Consume.Password") + form_text("password", "", 48, 256) + "<br>";
		text += WSOSGiMessages.getString("Consume.Endpoint") + form_text("endpoint", "", 48, 256) + "<br>";
		text += WSOSGiMessages.getString("Consume.Generate_client_class_files_in_virtual_bundle") +
			form_dropdown("genclass", new String[][] {{"Yes", WSOSGiMessages.getString("Consume.Yes")}, {"No", WSOSGiMessages.getString("Consume.No")}}, "Yes") + "<br>";
		// The form posts back to /wsman/consume, so submitting brings the request back into this
		// content method with "button" set.
		addContent(form("/wsman/consume", text));

		return null;
	}

	public String clearSelected()
	{
		String quickwsdl = getParam("quickwsdl");
		// An empty choice or the localized None entry cannot be removed, so an error is returned.
		if (quickwsdl.equals("") || quickwsdl.equals(WSOSGiMessages.getString("Consume.None")))
			return error(WSOSGiMessages.getString("Consume.Unable_to_removed_quick_selection") + escapeHtml(quickwsdl));
		// Vector.remove drops only the first equal entry and does nothing if none matches; the
		// removed message below is still returned in that case.
		urls.remove(quickwsdl);
		return "<b>" + WSOSGiMessages.getString("Consume.Quick_selection_removed") + escapeHtml(quickwsdl) + "</b>";
	}

	public String clearAll()
	{
		urls.clear();
		// The list is left holding one None entry rather than being empty.
		urls.add(WSOSGiMessages.getString("Consume.None"));
		return "<b>" + WSOSGiMessages.getString("Consume.List_cleared.") + "</b>";
	}

	public String consume()
	{
		String wsdl = getParam("wsdl");

		// A typed URL takes precedence; the dropdown choice is used only when the text field is
		// empty.
		if (wsdl.equals(""))
			wsdl = getParam("quickwsdl");
		if (wsdl.equals(WSOSGiMessages.getString("Consume.None")))
			return error(WSOSGiMessages.getString("Consume.No_wsdl_specified."));

		String cn = WSOSGiMessages.getString("Consume.com.ibm.pvcws.osgi.proxy.WSProxyService");
		// The service is found by the class name held in the message bundle; without it, no client
		// can be generated.
		ServiceReference ref = context.getServiceReference(cn);
		if (ref == null)
		{
			System.out.println(WSOSGiMessages.getString("Consume.Error__WSManService_does_not_exist."));
			return error(WSOSGiMessages.getString("Consume.WSManService_does_not_exist."));
		}

		WSProxyService service = (WSProxyService)context.getService(ref);

		// gather the client security setting and the new endpoint
		String username = getParam("username");
		String password = getParam("password");
		String endpoint = getParam("endpoint");
		String genclass = getParam("genclass");

		// set the WSProxyService properties
		if (!username.equals(""))
			setProperty(properties, "javax.xml.rpc.security.auth.username", username);
		if (!password.equals(""))
			setProperty(properties, "javax.xml.rpc.security.auth.password", password);
		if (!endpoint.equals(""))
			setProperty(properties, "javax.xml.rpc.service.endpoint.address", endpoint);
		// Any value other than "No", including a missing parameter, stores "true".
		if (genclass.equals("No"))
			properties.put("genclass", "false");
		else
			properties.put("genclass", "true");

		try
		{
			// On success the URL is added to the recall list once, and redirect makes Frame.render
			// send a refresh to /wsman/list instead of this page, which is why the empty string is
			// enough.
			if (service.register(wsdl, properties))
			{
				if (!urls.contains(wsdl))
					urls.add(wsdl);
				redirect("/wsman/list");
				return "";
			}
			else
			{
				return error(WSOSGiMessages.getString("Consume.Unable_to_consume_wsdl."));
			}
		}
		catch (Exception e)
		{
			// The exception message is escaped before being placed into the error markup.
			return error(escapeHtml(e.getMessage()));
		}
	}


	/**
	 * Replaces the shared table used by later consume calls; the table passed in is kept, not
	 * copied.
	 */
	public void setProperties(Hashtable t)
	{
		properties = t;
	}

	/**
	 * Replaces any value already stored under the key, leaving one entry for it.
	 */
	private void setProperty(Hashtable table, Object k, Object v)
	{
		if (table.containsKey(k))
		   table.remove(k);
		table.put(k, v);
	}

	/**
	 * Replaces the five markup characters with entities, so "<a>" becomes "&lt;a&gt;"; null input
	 * returns null.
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
