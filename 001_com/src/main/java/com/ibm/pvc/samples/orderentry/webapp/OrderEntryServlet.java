package com.ibm.pvc.samples.orderentry.webapp;

import com.ibm.pvc.samples.orderentry.common.Customer;
import com.ibm.pvc.samples.orderentry.common.Messages;
import com.ibm.pvc.samples.orderentry.common.OrderEntryServiceTracker;
import com.ibm.pvc.samples.orderentry.service.OrderEntryService;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The controller component in the Model/View/Controller architecture for the Presentation Bundle.
 */
public class OrderEntryServlet extends HttpServlet {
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
	 * will be called in the web container to put this servlet into service.
	 * @exception ServletException
     * @see javax.servlet.Servlet#init(ServletConfig).
	 */
    public void init() throws ServletException {
        super.init();
        sc = this.getServletContext();    // To talk to the servlet container
        bundle = (OrderEntryPresentationBundle)sc.getAttribute("oeb");
        service = new OrderEntryServiceTracker(bundle.context);
    }

    /**
     * The destruction method for this servlet.
     * Will be called from the web container in order to unregister this servlet.
     * Method will clean up the states for this servlet.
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
	 * If a POST request comes to the servlet, handle it in <code>doRequest</code>.
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse). 
	 */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doRequest(request, response);
    }

	/**
	 * If a GET request comes to the servlet, simply perform the same actions
	 * of <code>doPost</code>.
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse).
	 */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doRequest(request, response);
    }
    
    protected void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String page="/index.jsp"; // Default jsp page
        Messages.setLocale(Util.getLocale(request));
        String action = request.getParameter("action");
        if (action == null) {
        	action = "";
        }
        if (action.equals("SelectCustomer")) {
        	request.setAttribute("CustomerList",service.getCustomerList());
             page="/selectcustomer.jsp";
        } 
        else if (action.equals("SubmitOrder")) {
        	HttpSession session = request.getSession(true);
        	// An order is placed only when a non-empty "Submit" parameter is present, and
        	// otherwise the existing orders are just listed.
        	String SubmitString = request.getParameter("Submit");
        	// Id is null if no customer was chosen earlier in this session.
        	String Id = (String) session.getAttribute("CustomerId");
        	if( (SubmitString != null)&&(SubmitString.length() > 0) ){
        		String Cans = request.getParameter("Cans");
        		String Bottles = request.getParameter("Bottles");
        		// A missing quantity is sent to the service as "0".
        		service.submitOrder(Id,(Cans == null?"0":Cans),(Bottles == null?"0":Bottles));
        	}
        	request.setAttribute("CustomerOrders",service.getCustomerOrders(Id));
        	page = "/orderstatus.jsp";
        }
        else if (action.equals("CustomerOrders")) {
        	String CustomerString = request.getParameter("Customer");
        	String Id;
        	if( (CustomerString != null)&&(CustomerString.length() > 0) ){
        		int CustomerID = 0;
        		Vector CustomerList = service.getCustomerList();
        		try {
        			// Customer numbers on the page are 1-based, so "1" selects list element 0.
        			CustomerID = Integer.parseInt(CustomerString) - 1;
        			// An out-of-range number selects the first customer, and so does non-numeric
        			// input, because CustomerID stays 0.
        			if( (CustomerID < 0)||(CustomerID >= CustomerList.size()) )
        				CustomerID = 0;
        		} catch (NumberFormatException nfex) {
        		}
        		// Throws if the customer list is empty, because element 0 is then absent.
        		Id = ((Customer)(CustomerList.elementAt(CustomerID))).getId();
	        	Customer customer = service.getCustomer(Id);
	        	HttpSession session = request.getSession(true);
	        	session.setAttribute("CustomerId",customer.getId());
	        	session.setAttribute("CustomerName",customer.getName());
	        	// Stores an image file name such as "alice.gif", built from getImage() plus
	        	// ".gif".
	        	session.setAttribute("CustomerImage",customer.getImage()+".gif");
        	}
        	else {
	        	HttpSession session = request.getSession(true);
	        	Id = (String) session.getAttribute("CustomerId");
        	}
        	request.setAttribute("CustomerOrders",service.getCustomerOrders(Id));
        	page = "/orderstatus.jsp";
        }
        else if (action.equals("NewOrder")) {
        	page = "/neworder.jsp";
        }
       // An unknown or missing action shows /index.jsp.
       sc.getRequestDispatcher(page).forward(request,response);
    }
}
