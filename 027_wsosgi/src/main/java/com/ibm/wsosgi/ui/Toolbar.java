package com.ibm.wsosgi.ui;

import com.ibm.wsosgi.ui.util.HtmlGen;

import java.util.Hashtable;

/**
 * Toolbar - 
 *
 * Our menu at the top.
 *
 */
public class Toolbar extends Frame {
  /**
   * The links use fixed /wsman paths, so they reach the servlet only while baseURL keeps its
   * default.
   */
  public Hashtable content() {
    String html = ""; //$NON-NLS-1$

    String space = HtmlGen.space(2);
    html += "<center>"; //$NON-NLS-1$
    html += HtmlGen.hlink("/wsman/index", WSOSGiMessages.getString("Toolbar.Menu")) ; //$NON-NLS-1$ //$NON-NLS-2$
    html += " | " + HtmlGen.hlink("/wsman/consume", WSOSGiMessages.getString("Toolbar.Create_a_Client_Bundle")) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    html += " | " + HtmlGen.hlink("/wsman/wssconfig", WSOSGiMessages.getString("Toolbar.Secured_Client")) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    html += " | " + HtmlGen.hlink("/wsman/list", WSOSGiMessages.getString("Toolbar.List_Clients")) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    html += " | " + HtmlGen.hlink("/wsman/exposedlist", WSOSGiMessages.getString("Toolbar.List_Services")) ; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    html += "</center><hr>"; //$NON-NLS-1$

    addContent(html);
    return null;
  }
}
