/*
 * Builds the manager's start page: a welcome line and four links to the consume, expose, client
 * list and exposed list pages. It returns null, so Frame.run hands back no properties for this
 * page.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;

import java.util.Hashtable;

public class Index extends Frame
{
	// Generate the html content for the index page
	public Hashtable content()
	{
		String text="";

		text += "<p><b>" + WSOSGiMessages.getString("Index.Welcome_to_Web_Services_for_OSGi_Manager") + "</b></p><br>";

		text += "<ul>";
		text += "<li>" + HtmlGen.hlink("/wsman/consume", WSOSGiMessages.getString("Index.Create_a_Web_Service_Client_OSGi_Bundle"));
		text += "<li>" + HtmlGen.hlink("/wsman/expose", WSOSGiMessages.getString("Index.Create_a_Web_Service_OSGi_Bundle"));
		text += "<li>" + HtmlGen.hlink("/wsman/list", WSOSGiMessages.getString("Index._List_Web_Service_Client_OSGi_Bundles"));
		text += "<li>" + HtmlGen.hlink("/wsman/exposedlist", WSOSGiMessages.getString("Index.List_Web_Service_OSGi_Bundles"));
		text += "</ul>";

		// The links are added as a single content component that Frame.body writes out inside the
		// page body.
		addContent(text);
		return null;
	}
}
