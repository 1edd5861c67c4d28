package com.ibm.wsosgi.ui;

import com.ibm.wsosgi.ui.util.HtmlGen;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;

/**
 * Abstraction of the wsappliance web user interface frames.
 * <br>
 * Every wsappliance web user interface frame must have:<br>
 *	<li>title	page title is all TitleCase </li>
 *	<li>parameters	any form parameters and html query string parameters </li>
 *	<li>components	a body consist of a vector of HtmlGen components </li>
 */
public abstract class Frame extends HtmlGen
{
	/**
	 * Used when a frame never calls setTitle.
	 */
	private String           title  = WSOSGiMessages.getString("Frame.No_Title"); //$NON-NLS-1$
	/**
	 * Maps each parameter name to a String[]. setParam re-decodes the values before storing them.
	 */
	private Hashtable		 params = new Hashtable(); 
	/**
	 * Items are rendered in insertion order through toString().
	 */
	private Vector 			 components = new Vector(); 
	/**
	 * Any entry here makes render skip content() and ignore a redirect.
	 */
	private Vector  		 errors = new Vector(); 
	private PrintWriter 	 out;
	
	private String           redirect = null;
	
	private String header   = null; 
	private String footer   = null; 
	protected String server   = null; 
	protected BundleContext  context;

	public boolean noBody = false;
	public boolean isError = false;
	private String        encoding = null;
    
    /**
     * Holds the table returned by content(). It stays null unless content() returns one.
     */
    private Hashtable properties = null;
	
	
	/**
	 * Set the output writer
	 */
	
	public void setWriter(PrintWriter wr)
	{
		out = wr;
	}
	
	public void setServer(String server)
	{
		this.server = server;
	}
	
	public void setContext(BundleContext context)
	{
		this.context = context;
	}
	
	/**
	 * Set the title of the frame to be displayed
	 */
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Set the values of an input parameter by name
	 */
	
	public void setParam(String name, String[] value, String encoding)
	{

		// ISO-8859-1 is assumed when no request encoding is given.
		if( encoding == null || "".equals( encoding ) ) //$NON-NLS-1$
			encoding = "ISO-8859-1"; //$NON-NLS-1$
		
		// Handle parameters with multiple values:
		// get each value's bytes in the given encoding
		// and decode them as UTF-8
		if( value != null ){    
			for( int i=0; i<value.length; i++){
				try{
					// Re-reads the bytes as UTF-8, e.g. "é" sent as UTF-8 but decoded as
					// ISO-8859-1 arrives as "Ã©" (0xC3 0xA9) and becomes "é". The caller's array
					// is changed in place.
					value[i] = (String) new String( value[i].getBytes( encoding ), "UTF-8" ); //$NON-NLS-1$
				}
				catch( UnsupportedEncodingException ioe ){
					// The value is kept as received and the remaining values are still converted.
					System.err.println("Caught UnsupportedEncodingException on name: " + name + "\n" + ioe); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		// Hashtable rejects a null value, so value must be non-null here.
		params.put(name, value);
	}	
	
	/**
	 * Get the value of an input parameter by name
	 */
	
	public String getParam(String name)
	{	
		String[] values = (String[]) params.get(name);
		
		// Only the first value is returned. A missing or empty array gives "", never null.
		if( values == null || values.length == 0 )
			return ""; //$NON-NLS-1$
		else
			return values[0];

	}
	
	/**
	 * Get the values of an input parameter by name
	 */
	public String[] getParamArray(String name)
	{	
		String[] values = (String[]) params.get(name);
		
		// Never returns null, so callers can loop without a check.
		if( values == null)
			values = new String[0];
		
		return values;
	}
	
	/**
	 * Get list of parameter names as an enumeration.
	 */
	
	public Enumeration getParamKeys()
	{
		return params.keys();	
	}	
	
	/**
	 * Add HTML content to the frame
	 */
	
    public void addContent(Object content)
    {
    	components.add(content);
    }	
    
    /**
     * Set the frame header
     */
    
    public void setHeader(String header)
    {
    	this.header = header;
    }
    
    /**
     * Return the frame header
     */
    
    public String header()
    {
    	String html = "";
    	
    	if (header!=null)
    		html += header;
    		
    	// The custom header text is emitted before the opening html tag.
    	html += "<html><title>" + title + "</title>";
    	
    	return html;
    }
    
    /**
     * Set the frame footer
     */
    
    public void setFooter(String footer)
    {
    	this.footer = footer;
    }
   

    
    /**
     * Return the frame footer 
     */
    
    public String footer()
    {
    	String html = "";
    	
    	if (footer!=null)
    		html += footer;
    	
    	html += "\n</html>\n";
    	
    	return html;
    }		

    /**
     * Return the body of the frame
     */
    
    public String body()
    {
    	String html = "<body>";
    	
    	// Deferred errors are printed ahead of all normal content.
    	if (errors.size() > 0)
    	{
    		html += warning(WSOSGiMessages.getString("Frame.This_page_has_posted") + errors.size() + WSOSGiMessages.getString("Frame._errors_")); //$NON-NLS-1$ //$NON-NLS-2$

    		for(int i=0; i<errors.size(); i++)
    			html += errors.elementAt(i).toString();
    		html += "<hr>"; //$NON-NLS-1$
    	}
    	
    	for(int i=0; i<components.size(); i++)
    		html += components.elementAt(i).toString();
    	
    	html += "</body>"; //$NON-NLS-1$
    	
    	return html;
    }
    
    /**
     * Run the generation of this frame
     */
    
    public Hashtable run() throws IOException
	{
		// Each call runs prep() and content() again, so components added by content() accumulate
		// across calls.
		out.print(render());
		return properties;
	}
	
    /**
     * Sets up the environment.
     * Subclasses may override this.
     */
	public void prep() {}
	
	/**
	 * Render this frame to a string of html.
	 */
    
	public String render()
	{
		String html = "";
		
		// prep() runs first so it can add errors. content() is skipped once any error exists.
		prep();
		
		if( !hasError() )
	    		properties = content();
	
		// A redirect is used only when there are no errors. It then replaces all content with an
		// immediate meta refresh.
		if( hasError() || redirect == null ){
		    // Create a new HTML page
		    html +=header();
		    html +=body();
		    html +=footer();
		}
		else {
		    html = "<html><head><meta http-equiv=\"refresh\" content=\"0; URL=" + redirect + "\"></head></html>";
		}

		return html;
	}
	
    /**
     * Implement the render() function of the ToString abstraction
     */	
	
	public String toString()
	{
		// Rendering here repeats prep() and content(), with all their side effects.
		return render();
	}

	/**
	 * Allow a redirect to another page
	 */
	
	public void redirect(String url)
	{
		redirect = url;
	}

	/**
	 * Write the main body of this frame.
	 */
	
    public abstract Hashtable content();
    
	/**
	 * Does this page frame have deferred errors
	 */
	
	public boolean hasError()
	{
		return( errors.size() > 0 );
	}

	/**
	 * Add a deferred error
	 */
	
    public void addError(String html)
    {
    	errors.add(html);
    }
    
    /**
     * @return the encoding
     */
   public String getEncoding()
   {
       return encoding;
   }

   /**
    * @param string the encoding
    */
   public void setEncoding(String string)
   {
       encoding = string;
   }

}
