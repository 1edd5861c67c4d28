package com.ibm.wsosgi.ui;

import com.ibm.pvcws.osgi.proxy.WSProxyService;
import com.ibm.wsosgi.ui.util.HtmlGen;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * Create Consume to generate Web Service Client OSGi bundle.
 * 
 * <p>Imports WebService client runtime API:</p>
 * <code>import com.ibm.pvcws.osgi.proxy.WSProxyService;</code>
 * 
 * <p>This class uses a vector of strings to maintain a list of 
 * previously generated clients.</p>
 */
public class Consume extends Frame 
{
    /**
     * Shared list of quick-selection WSDL strings supplied by the caller. It must hold only
     * Strings, or the toArray(new String[0]) call in content() throws ArrayStoreException.
     */
    Vector  urls;
    Hashtable properties = null;

    /**
     * Constructor with a list of urls to store previously generated client.
     * @param urls list of urls
     */    
    public Consume(Vector urls)
	{
        this.urls = urls;
        // Starts empty. consume() writes into this table, and entries stay for later calls on the
        // same instance.
        properties = new Hashtable();
	}
       
	/** 
	 * Constructor with a list of urls and properties.
	 * @param urls list of urls.
	 * @param properties properties for consuming web service.
	 */
    public Consume(Vector urls, Hashtable properties)
    {
        this.urls = urls;
        this.properties = properties;
    }
        
    /** 
     * Create a web service client OSGi bundle.
     * 
     * <p>The content will be determined based upon data needed and any
     * actions that need to take place.
     *</p>
     * @return properties 
     */
    public Hashtable content()
    {       
    	setTitle(WSOSGiMessages.getString("Consume.Create_a_web_service_client_OSGi_bundle")); //$NON-NLS-1$
         
        // getParam returns "" when the parameter is absent, so the equals tests below never see
        // null. With no button pressed, the form is rendered.
        String button = getParam("button"); //$NON-NLS-1$

        // The button value is matched against the same localized label passed to form_submit
        // below, so both sides must use the same message key.
        if (button.equals(WSOSGiMessages.getString("Consume.Create")) ) //$NON-NLS-1$
        {
            addContent(consume());
            
            // Returning null leaves Frame's properties null. Only the added content reaches the
            // page.
            return null;
        }
        if (button.equals(WSOSGiMessages.getString("Consume.Clear_Selected")) ) //$NON-NLS-1$
        {
            addContent(clearSelected());
            
            return null;
        }
        if (button.equals(WSOSGiMessages.getString("Consume.Clear_All")) ) //$NON-NLS-1$
        {
            addContent(clearAll());
            
            return null;
        }
      
        String html   = "<p><b>" + WSOSGiMessages.getString("Consume.Create_a_web_service_client_OSGi_bundle") + "</b></p>"; //$NON-NLS-1$ //$NON-NLS-2$
               html  += "<li>" + WSOSGiMessages.getString("Consume.Enter_the_web_service_description_(WSDL)_to_generate_and_register_a_client_OSGi_bundle.") + "<br><br>";  //$NON-NLS-1$ //$NON-NLS-2$
               
        String  form  = "<i>" + WSOSGiMessages.getString("Consume.Required_parameters") + "</i><br>"; //$NON-NLS-1$ //$NON-NLS-2$
                form += WSOSGiMessages.getString("Consume.Web_Service_Description_(URL)") + form_text("wsdl", "", 48, 256) + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                
        // Store the list of wsdl quick selections.
        String[] stArray = (String[]) urls.toArray(new String[0]);
        // Each quick selection is used as both option value and display text, e.g. entry u becomes
        // {u, u}.
        String[][] stDoubleArray = new String[stArray.length][2];
        for (int i = 0; i < stArray.length; i++) {
            stDoubleArray[i][0] = stArray[i];
            stDoubleArray[i][1] = stArray[i];
        }

        // Dropdown for wsdl quick selections.
        form += WSOSGiMessages.getString("Consume._Quick_selection_recall_") + //$NON-NLS-1$
                form_dropdown("quickwsdl", stDoubleArray, WSOSGiMessages.getString("Consume.None")) + //$NON-NLS-1$
                              form_submit("button", WSOSGiMessages.getString("Consume.Clear_Selected")) + //$NON-NLS-1$
                              form_submit("button", WSOSGiMessages.getString("Consume.Clear_All")) + "<br>"; //$NON-NLS-1$
        
        form += form_submit("button", WSOSGiMessages.getString("Consume.Create")) + "<br><br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            
        form += "<i>" + WSOSGiMessages.getString("Consume.Optional_Parameters") + "</i><br>"; //$NON-NLS-1$ //$NON-NLS-2$
        form += WSOSGiMessages.getString("Consume.Username") + form_text("username", "", 48, 256) + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        form += WSOSGiMessages.getString("Consume.Password") + form_text("password", "", 48, 256) + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        form += WSOSGiMessages.getString("Consume.Endpoint") + form_text("endpoint", "", 48, 256) + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$        
        // The option values stay "Yes"/"No" and only the labels are localized. consume() tests the
        // value "No", so any other value means true.
        form += WSOSGiMessages.getString("Consume.Generate_client_class_files_in_virtual_bundle") +  //$NON-NLS-1$
                form_dropdown("genclass", new String[][] {{ "Yes", WSOSGiMessages.getString("Consume.Yes") }, { "No", WSOSGiMessages.getString("Consume.No") }}, "Yes") + "<br>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // The form posts back to this page, and content() then dispatches on the button pressed.
        html += form("/wsman/consume", form); //$NON-NLS-1$
        
        addContent(html);
    
        return null;
    }

    /**
     * Rejects an empty selection or the "None" placeholder, so the placeholder entry is never
     * removed through this path.
     */
    public String clearSelected()
    {    	
        String wsdl = getParam("quickwsdl");  //$NON-NLS-1$
        if (wsdl.equals("") || wsdl.equals(WSOSGiMessages.getString("Consume.None"))) { //$NON-NLS-1$ //$NON-NLS-2$
        	return HtmlGen.error(WSOSGiMessages.getString("Consume.Unable_to_removed_quick_selection") + escapeHtml(wsdl)); //$NON-NLS-1$
        }
        
        // Vector.remove(Object) drops only the first equal entry. An absent value leaves the list
        // unchanged but still reports it removed.
        urls.remove(wsdl);    	         
        return "<b>" + WSOSGiMessages.getString("Consume.Quick_selection_removed") + escapeHtml(wsdl) + "</b>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Encode text for display inside HTML.
     */
    private static String escapeHtml(String text)
    {
        // Replaces the five characters with meaning in HTML text and attribute values, e.g. a<b
        // becomes a&lt;b. The initial capacity is only a starting size.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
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
    
    /**
     * After this the list holds exactly one entry, the "None" placeholder.
     */
    public String clearAll()
    {
    	urls.clear();
    	urls.add(WSOSGiMessages.getString("Consume.None")); //$NON-NLS-1$
    	return "<b>" + WSOSGiMessages.getString("Consume.List_cleared.") + "</b>";   //$NON-NLS-1$ //$NON-NLS-2$
    }

	/** 
     * Consume a web service proxy by a wsdl URL.
	 * @return String response of consuming the wsdl.
	 */
    public String consume()
    {
        // A typed WSDL takes precedence. The quick selection is used only when the text field is
        // empty.
        String wsdl = getParam("wsdl");
        if (wsdl.equals("")) {
        	wsdl = getParam("quickwsdl"); //$NON-NLS-1$
        }
        
        if (wsdl.equals(WSOSGiMessages.getString("Consume.None"))) { //$NON-NLS-1$
            return HtmlGen.error(WSOSGiMessages.getString("Consume.No_wsdl_specified.")); //$NON-NLS-1$
        }
        // The lookup name is read from the message bundle, so that entry must resolve to the
        // WSProxyService interface name or the lookup finds nothing.
        String service = WSOSGiMessages.getString("Consume.com.ibm.pvcws.osgi.proxy.WSProxyService"); //$NON-NLS-1$

        // Get WSProxyService object to consume W.S. WSDL file.
        ServiceReference ref = context.getServiceReference(service);
        // With no registered service nothing is registered and urls is unchanged.
        if (ref == null)
        {
        	System.out.println(WSOSGiMessages.getString("Consume.Error__WSManService_does_not_exist.")); //$NON-NLS-1$
        	return HtmlGen.error(WSOSGiMessages.getString("Consume.WSManService_does_not_exist.")); //$NON-NLS-1$
        }
        	 
        WSProxyService wsManImpl = (WSProxyService) context.getService(ref);         
                 
        String username   = getParam("username"); //$NON-NLS-1$
        String password   = getParam("password"); //$NON-NLS-1$
        String endpoint   = getParam("endpoint"); //$NON-NLS-1$
        String genclass   = getParam("genclass"); //$NON-NLS-1$
        
        // If any of the optional parameters 
        // are present, set the properties.
        if (!username.equals( "" )) //$NON-NLS-1$
            setProperty(properties,"javax.xml.rpc.security.auth.username", username); //$NON-NLS-1$
            
        if (!password.equals( "" )) //$NON-NLS-1$
            setProperty(properties,"javax.xml.rpc.security.auth.password", password); //$NON-NLS-1$
            
        if (!endpoint.equals( "" )) //$NON-NLS-1$
            setProperty(properties,"javax.xml.rpc.service.endpoint.address", endpoint); //$NON-NLS-1$
        
		// Whether to generate client class files in the virtual bundle
        properties.put("genclass", genclass.equals( "No" ) ? "false" : "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        
        // On success the page redirects to /wsman/list and returns "". Frame.render then emits the
        // refresh page instead of the body.
        if(wsManImpl.register( wsdl, properties ) ){
                // Only add the entry if the register succeeded.
                if (!urls.contains(wsdl))
                    urls.add(wsdl);
    
                redirect("/wsman/list"); //$NON-NLS-1$
        }
        else
            return HtmlGen.error(WSOSGiMessages.getString("Consume.Unable_to_consume_wsdl.")); //$NON-NLS-1$
    
        return ""; //$NON-NLS-1$
    }
    
    /** 
     * Set prerequisite consume properties for W.S. proxy.
     * 
     * <p>Information obtained from the UI such as the URL, Username, Password, and Endpoint.
	 * @param properties hash of parameter names and values.
     */
    public void setProperties(Hashtable properties)
    {
        // Replaces the table reference, so later consume() calls write into the caller's table.
        this.properties = properties; 
    }

    /**
     * Add property to hash table for consuming W.S. proxy.
     */
    private void setProperty(Hashtable properties, Object key, Object value)
    {
        // Any earlier value for the key is replaced. Hashtable throws on a null key or value.
        if (properties.containsKey(key))
            properties.remove(key);
    
        properties.put(key, value);
    }
}
