package com.ibm.pvcws.internal.osgi.ui;

import com.ibm.pvcws.internal.osgi.ui.util.HtmlGen;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Base for the manager pages. render calls prep, then content unless an error was posted, then
 * writes either a redirect page or header, body and footer.
 */
public abstract class Frame extends HtmlGen
{
	// Title of the frame to be displayed as the page title
	private String title;
	// Parameter data from the request
	private Hashtable params;
	// Components making up the page content
	private Vector components;
	private Vector errors;
	// The print writer that will write the results to the browser
	private PrintWriter out;
	// A URL to redirect to if there is not an error
	private String redirect;
	//Header string to include in the page
	private String header;
	//Footer string to include in the page
	private String footer;
	// Port number of server running the user interface
	protected int port;
	// Host name the server is running on
	protected String server;
	// Context the frame will operate under
	protected BundleContext context;
	public boolean noBody;
	public boolean isError;
	private String encoding;

	/**
	 * Holds what content returned, and run hands it back to the caller.
	 */
	private Hashtable properties;


	// Initialise the default frame state
	public Frame() 
	{
		title = WSOSGiMessages.getString("Frame.No_Title");
		params = new Hashtable();
		components = new Vector();
		errors = new Vector();
		header = null;
		footer = null;
		port = 80;
		server = null;
		noBody = false;
		isError = false;
		encoding = null;
		properties=null;
	}

	// Set the print writer to which html will be written
	public void setWriter(PrintWriter out) 
	{
		this.out = out;
	}

	// Set the server host name
	public void setServer(String server) 
	{
		this.server = server;
	}

	// Get the port the server is running on
	public int getPort() 
	{
		return port;
	}

	// Set the port the server is running on
	public void setPort(int port) 
	{
		this.port = port;
	}

	// Set the context the frame will operate under
	public void setContext(BundleContext context)
	{
		this.context = context;
	}


	public void setTitle(String title) 
	{
		this.title = title;
	}

	public void setParam(String key, String[] values, String enc) 
	{
		// Values arrive decoded as ISO-8859-1 unless another encoding is given. Turning them back
		// into bytes and decoding as UTF-8 recovers multi-byte characters, e.g. "Ã©" becomes "é".
		// The array is changed in place, and a value whose encoding is unsupported is left as it
		// was.
		if (enc == null  ||  "".equals(enc)) enc = "ISO-8859-1";
		if (values != null)
		for (int i = 0; i < values.length; i++) {
		    try {
			values[i] = new String(values[i].getBytes(enc),  "utf-8");
		    } catch (UnsupportedEncodingException e) {
		    	System.err.println("Caught UnsupportedEncodingException"
		    			+" on name: " + key +"\n" + e);
		    	}
		}
		params.put(key, values);
	}

	public String getParam(String key) 
	{
		// Only the first value is returned; a missing key or an empty array gives "", never null.
		String[] array = (String[])params.get(key);
		if (array == null || array.length == 0)
			return "";
		return array[0];
	}

	public String[] getParamArray(String key) 
	{
		String[] array = (String[])params.get(key);
		// Never returns null.
		if (array == null)
			array = new String[0];
		return array;
	}

	public Enumeration getParamKeys() 
	{
		return params.keys();
	}

	// Add a component to the content of this page
	public void addContent(Object comp) 
	{
		components.add(comp);
	}

	// Add a header to the page to be inserted in form <> before the <html> tag
	public void setHeader(String header) 
	{
		this.header = header;
	}

	// Return the html that contains the header
	public String header() 
	{
		String text = "";
		if (header != null)
			text += header;
		text += "<html><title>" + title + "</title>";
		return text;
	}

	// Add a footer to the page to be inserted in form <> after the </html> tag
	public void setFooter(String footer) 
	{
		this.footer = footer;
	}

	// Return the html that contains the footer
	public String footer() 
	{
		String text = "";
		if (footer != null)
			text += footer;
		text += "\n</html>\n";
		return text;
	}

	// Return the html that contains the body
	public String body() 
	{
		String text = "<body>";
		// Posted errors are listed ahead of the page content.
		if (errors.size() > 0)
		{
			text += warning(WSOSGiMessages.getString("Frame.This_page_has_posted")+errors.size()+WSOSGiMessages.getString("Frame._errors_"));
			for (int i = 0; i < errors.size(); i++)
			{
				text += (String)errors.elementAt(i).toString();
			}
			text += "<hr>";
		}

		for (int i = 0; i < components.size(); i++)
		{
			// Any object can be a component, since its toString supplies the html; a nested Frame
			// renders itself here.
			text += (String)components.elementAt(i).toString();
		}

		text += "</body>";
		return text;
	}

	public Hashtable run() throws IOException
	{
		// setWriter must be called before run.
		out.print(render());
		return properties;
	}

	public void prep(){}

	public String render()
	{
		String text="";
		prep();
		// An error posted by prep means content never runs.
		if (!hasError())
			properties = content();
		// A redirect applies only when no error was posted; otherwise the full page with the
		// errors is shown.
		if (!hasError() && redirect != null)
		{
			text = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL="+redirect+"\"></head></html>";
		}
		else
		{
			text += header();
			text += body();
			text += footer();
		}
		return text;
	}

	public String toString(){
		// Each call renders again, so prep and content run again every time.
		return render();
	}

	public void redirect(String s)
	{
		redirect = s;
	}

	public boolean hasError()
	{
		if (errors.size() > 0)
			return true;
		return false;
	}

	public void addError(String s)
	{
		errors.add(s);
	}

	public abstract Hashtable content();

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String n)
	{
		encoding = n;
	}
}
