/*
 * Builds the header the servlet attaches to each page: a centered row of links to the index,
 * client creation, client list and exposed service list pages, separated by vertical bars and
 * followed by a horizontal rule.
 */
package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;

import java.util.Hashtable;

public class Toolbar extends Frame {
   
    public Hashtable content() {
        String out = "";
        String sp = HtmlGen.space(2);
       
        out += "<center>";
		out += HtmlGen.hlink("/wsman/index", WSOSGiMessages.getString("Toolbar.Menu"));
		out += " | " + 
			HtmlGen.hlink("/wsman/consume", WSOSGiMessages.getString("Toolbar.Create_a_Client_Bundle"));
		out += " | " + 
			HtmlGen.hlink("/wsman/list", WSOSGiMessages.getString("Toolbar.List_Clients"));
		out += " | " + 
			HtmlGen.hlink("/wsman/exposedlist", WSOSGiMessages.getString("Toolbar.List_Services"));
        out += "</center><hr>";
       
        addContent(out);
        return null;
    }
}
