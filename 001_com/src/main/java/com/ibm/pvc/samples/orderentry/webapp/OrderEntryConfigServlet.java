package com.ibm.pvc.samples.orderentry.webapp;

import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.common.OrderEntryServiceTracker;
import com.ibm.pvc.samples.orderentry.service.OrderEntryService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Dictionary;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The controller component in the Model/View/Controller architecture for the Presentation Bundle.
 */
public class OrderEntryConfigServlet extends HttpServlet {
	/**
	 * This controller component's model is the corresponding Presentation Bundle.
	 */
    private OrderEntryPresentationBundle bundle;
    
    /**
     * A tracked service of type OrderEntryService available from the Execution Environment.
     */
    private OrderEntryService service;
    
    /**
     * The servlet context of this web application.
     */
    private ServletContext sc;

	/**
	 * The initialization method for this servlet.
	 * Will be called in the web container to put this servlet into service.
	 * @exception ServletException
     * @see javax.servlet.Servlet#init(ServletConfig).
	 */
    public void init() throws ServletException {
        super.init();
        sc = this.getServletContext();    // To talk to the servlet container
        // The "oeb" attribute is set by OrderEntryPresentationBundle.start, so init fails with
        // NullPointerException if that bundle has not started.
        bundle = (OrderEntryPresentationBundle)sc.getAttribute("oeb");
        // The tracker is opened here and closed in destroy, so each servlet instance owns one
        // tracker.
        service = new OrderEntryServiceTracker(bundle.context);
    }

    /**
     * The destruction method for this servlet.
     * Will be called from the web container in order to unregister this servlet.
     * This method will clean up the states for this servlet.
     * @see javax.servlet.Servlet#destroy().
     *  
     */
    public void destroy() {
        bundle = null;
        ((ServiceTracker)service).close();
        service = null;
        sc = null;
    }

	/**
	 * This method performs:
	 * 1) Get the servlet parameters from the posted form.
	 * 2) Update the state of the service with these parameters.
	 * 3) Construct a JSP request attribute containing the current state of the service.
	 * 4) Use the request dispatcher for the JSP page (View).
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse). 
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String page="/config.jsp"; // Default jsp page
        Messages.setLocale(Util.getLocale(request));
        String action = request.getParameter("action");
        // A missing "action" parameter throws NullPointerException, because equals is called on
        // the parameter value itself.
        if (action.equals("ConfigureSubmit")) {
        	String server = request.getParameter("server");
        	String port = request.getParameter("port");
        	String clear = request.getParameter("cleardb");
        	Dictionary cfg = service.getConfig();
        	cfg.put("oe.svr.addr", server);
        	try {
        		// A port that is not a decimal number is left out of the config instead of
        		// stopping the request.
        		cfg.put("oe.svr.port", new Integer(port));
        	} catch (NumberFormatException e) {
        		// An invalid port is reported by validateConfig below
        	}
        	if (clear!=null) {
        		// Only the exact string "true" turns on database clearing, and any other value, or
        		// no value, stores false.
        		cfg.put("oe.db.clear", clear.equals("true") ? new Boolean(true) : new Boolean(false));
        	}
        	else {
        		cfg.put("oe.db.clear", new Boolean(false));	
        	}
        	// validateConfig returns true on error, so the config is saved only when it returns
        	// false.
        	if (!validateConfig(server, port)) {
	        	service.setConfig(cfg);
        		page = "/index.jsp";
        	}
        	else {
        		// On a validation error the unsaved edits are sent back so the form can show them
        		// again.
        		request.setAttribute("oe_currentconfig", cfg);
        		request.setAttribute("validation_error", new Boolean(true));
        	}
        }
        sc.getRequestDispatcher(page).forward(request,response);
    }
    
	/**
	 * This method performs:
	 * 1) Get the service's current state.
	 * 2) Construct a JSP request attribute with the state.
	 * 3) Use the request dispatcher for the JSP page (View).
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse). 
	 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Messages.setLocale(Util.getLocale(request));
        Dictionary cfg = service.getConfig();
        // An empty config gets the string "true" for oe.db.clear, while doPost stores a Boolean
        // under the same key.
        if (cfg.isEmpty()) {
        	cfg.put("oe.db.clear", "true");
        }
        request.setAttribute("oe_currentconfig", cfg);
        sc.getRequestDispatcher("/config.jsp").forward(request,response);
    }
    
    /**
     * Returns true if the server address or port is invalid.
     */
    private boolean validateConfig(String serverAddr, String serverPort) {
        if (serverAddr==null || serverAddr.length()==0) {
        	return true;
        }
        if (serverPort==null || serverPort.length()==0) {
        	return true;
        }
        try {
        	// This also performs a DNS lookup, so an unresolvable host name counts as invalid and
        	// the call may block.
        	InetAddress.getByName(serverAddr);
        } catch (Throwable e) {
        	e.printStackTrace();
        	return true;
        }
        try {
			// decode also accepts hex and octal forms such as "0x1F", while doPost parses the port
			// with new Integer, which accepts decimal only.
			Integer.decode(serverPort).intValue();
		} catch (NumberFormatException e1) {
			return true;
		}
        return false;
    }
}
