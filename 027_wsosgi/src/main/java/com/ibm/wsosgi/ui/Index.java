package com.ibm.wsosgi.ui;

import java.util.Hashtable;

/**
 * Index.java
 * 
 * Implement a list of web user interface bundle options.
 * <p>The options consists of creating client Web Service OSGi bundle
 * and server Web Service OSGi Bundle.</p>
 */
public class Index extends Frame 
{
	/**
	 * A static menu of the /wsman pages handled by the other frames. It returns null, so run()
	 * returns null.
	 */
	public Hashtable content()
	{
		String html = "";
        html +="<p><b>" + WSOSGiMessages.getString("Index.Welcome_to_Web_Services_for_OSGi_Manager") +"</b></p><br>"; //$NON-NLS-1$ //$NON-NLS-2$
        html +="<ul>";
        html +="<li>" + hlink("/wsman/consume", WSOSGiMessages.getString("Index.Create_a_Web_Service_Client_OSGi_Bundle")); //$NON-NLS-1$ //$NON-NLS-2$
        html +="<li>" + hlink("/wsman/wssconfig", WSOSGiMessages.getString("Index.Configure_Secured_Client")); //$NON-NLS-1$ //$NON-NLS-2$
        html +="<li>" + hlink("/wsman/expose", WSOSGiMessages.getString("Index.Create_a_Web_Service_OSGi_Bundle")); //$NON-NLS-1$ //$NON-NLS-2$
        html +="<li>" + hlink("/wsman/list", WSOSGiMessages.getString("Index._List_Web_Service_Client_OSGi_Bundles")); //$NON-NLS-1$ //$NON-NLS-2$
        html +="<li>" + hlink("/wsman/exposedlist", WSOSGiMessages.getString("Index.List_Web_Service_OSGi_Bundles")); //$NON-NLS-1$ //$NON-NLS-2$
        html +="</ul>";
    
        addContent(html);
    	return null; 
	}
}
