package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Servlet at /servicemain. Without a servicedetail parameter it lists all services; with one it
 * shows a single service.
 */
public class ServiceMain extends HttpServlet {

    SMFAdminBundle adminBundle;
    BundleContext bc;

    public ServiceMain(SMFAdminBundle bundle) {
        adminBundle = bundle;
        // bc is copied at construction. register only runs after start has stored the context, so
        // this is never earlier than that.
        bc = bundle.bc;
    } /* ServiceMain */

    /** Process GET request sent from the browser.
      * Display table containing information about all
      * the services registered in the framework
      * @param req <code>HttpServletRequest</code> object containing information
      * about the servlet request
      * @param res <code>HttpServletResponse</code> object containing information
      * about the servlet response
      * @exception IOException If an error occurs
      * @exception ServletException If servlet cannot process the request
      */

    public void doGet(final HttpServletRequest req, final HttpServletResponse res) 
            throws IOException, ServletException {

        // The content type is set before the writer is obtained, so the writer uses UTF-8.
        res.setContentType("text/html;charset=utf-8");
        try {
            try{
                // The page runs privileged, so the framework queries are checked against this
                // bundle's permissions instead of the caller's.
                AccessController.doPrivileged(
                    new PrivilegedExceptionAction(){
                        public Object run() throws Exception {
                            processGet(req, res);
                            return null;
                        }
                    });
            } catch(PrivilegedActionException e) {
                // The cause is unwrapped so that IOException and ServletException reach the
                // container. Any other exception is only logged, and the response keeps whatever
                // was already written.
                throw e.getException();
            }
        } catch (IOException ex) {
            throw ex;
        } catch (ServletException ex) {
            throw ex;
        } catch (Exception ex) {
            SMFAdminBundle.logError("Exception in Services page",ex);
        }
    }

    private void processGet(HttpServletRequest req,HttpServletResponse res)
        throws IOException, ServletException {

        Utils.setHeader(res);
        PrintWriter out = res.getWriter();
        // Get an instance of MessageFormat
        MessageFormat mf = Utils.getMessageFormat(req, adminBundle);

        // Normal services page requested
        if(req.getParameter("servicedetail")==null) {
            String regTitle = mf.getString("SERVICE_REGISTERED");
            String owner = mf.getString("SERVICE_OWNER_BUNDLE");

            // Title=Content=regTitle, SubTitle=Administration
            Utils.writeTitle(out, "", regTitle, regTitle, mf.getString("ADMINISTRATION"), mf);

            // Get All Service References 
            ServiceReference allSvcRef[] = null;
            try {
                // A null class and a null filter ask for every registered service.
                allSvcRef = bc.getServiceReferences(null, null);
            } catch (Throwable t) {
                SMFAdminBundle.logError("Exception in ServiceMain",t);
                out.print(mf.getString("SERVICE_ERROR"));
                Utils.closePage(out, mf);
                return;
            }

            // Vector containing String objects with information about services
            Vector svcList = new Vector(allSvcRef.length);
            Sorter sorter = new Sorter(svcList);

            // are we sorting in ascending/descending order
            String sort = req.getParameter("sort");
            boolean isDesc = false;
            if(sort!=null && sort.equals("desc")){
                isDesc = true;
            }

            for(int i=0;i<allSvcRef.length; i++) {
                // One record per service, for example
                // "org.osgi.service.log.LogService*file:log.jar*12*3", meaning classes, location,
                // service id and bundle id.
                StringBuffer str = fillServiceClass(allSvcRef[i]);

                // classes + "*" + bundle location + "*" + service id + "*" + bundle id
                Bundle bnd = allSvcRef[i].getBundle();
                str.append("*");
                str.append(bnd.getLocation());
                str.append("*");
                // service.id is set by the framework as a Long, so it is never absent here.
                str.append((Long)allSvcRef[i].getProperty("service.id"));
                str.append("*");
                str.append(bnd.getBundleId());
                sorter.add(str.toString());
            }

            // Construct Table
            HTMLTable svcTbl = new HTMLTable(1,
                mf.getString("SERVICE_TABLE_SUMMARY"), "servicetbl");

            // Descending order is produced by walking the sorted list backwards. The heading link
            // switches to the opposite order.
            if(isDesc) {

                // The link reuses the current request URI with the sort parameter flipped, and
                // encodeURL adds the session id if needed.
                String refresh = res.encodeURL(Utils.constructURI(req,
                    new String[] {"sort=asc"}));
                String headings[] = {"<A href=\"" + refresh + "\">" + regTitle
                    + "</A> <img src=\"" + SMFAdminBundle.STATIC_URI + "/desc.gif\" alt=\""
                    + mf.getString("DESCENDING") + "\">", "" + owner};
                svcTbl.createHeading(headings);

                for(int i=svcList.size()-1; i>=0; i--) {
                    fillServiceTable((String)svcList.get(i), svcTbl);
                }
           } else {

                String refresh = res.encodeURL(Utils.constructURI(req,
                    new String[] {"sort=desc"}));
                String headings[] = {"<A href=\"" + refresh + "\">" + regTitle
                    + "</A> <img src=\"" + SMFAdminBundle.STATIC_URI + "/asc.gif\" alt=\""
                    + mf.getString("ASCENDING") + "\">", "" + owner};
                svcTbl.createHeading(headings);

                for(int i=0; i<svcList.size(); i++) {
                    fillServiceTable((String)svcList.get(i), svcTbl);
                }
            }
            out.print(svcTbl.construct());
        } else {
            // service details requested
            serviceDetail(req, res, mf);
        }
        Utils.closePage(out, mf);
        out.close();
    }


    // str = classes + "*" + bundle location + "*" + service id + "*" + bundle id
    private void fillServiceTable(String str, HTMLTable t) {
        // Row in the table containing information about
        // a service registered with the framework.
        // Each row links the service name and the owner bundle location
        StringTokenizer st = new StringTokenizer(str, "*");
        // Reads exactly four fields in record order. StringTokenizer does not return empty tokens
        // between adjacent separators.
        String[] arr = new String[4];
        for(int i=0;i<arr.length; i++) {
            arr[i] = st.nextToken();
        }
        String values[] = new String[2];
        // append service name
        values[0] = "<A href=\"" + SMFAdminBundle.SERVICEMAIN_URI
            + "?servicedetail&id=" + arr[2] + "\">" + arr[0] + "</A>";
        // append bundle id to link
        values[1] = "<A href=\"" + SMFAdminBundle.BUNDLEMAIN_URI
            + "?bundledetail=&bundleid=" + arr[3] + "\">" + arr[1] + "</A>";
        t.createRow(values);
 
    } /* fillServiceTable */


    /**
      * Displays information specific to a particular
      * service when a particular service is selected
      */
    public void serviceDetail(HttpServletRequest req,HttpServletResponse res,
            MessageFormat mf) throws IOException, ServletException {

        String id = req.getParameter("id");
        String error = req.getParameter("msg");
        PrintWriter out = res.getWriter();

        String regDetailTitle = mf.getString("SERVICE_REGISTERED_INFO");
        String error1 = mf.getString("SERVICE_INVALID_REQUEST");

        // Title=Message/Content=regDetailTitle, SubTitle=Administration
        Utils.writeTitle(out, Utils.isEmptyString(error)?"":escapeHtml(error), regDetailTitle,regDetailTitle,mf.getString("ADMINISTRATION"), mf);

        // service Id is required
        if(id==null) {
            out.print(error1);
            return;
        }

        ServiceReference svcRef[] = null;
        try {
            // The id is escaped so that it stays a single value inside the filter. For example,
            // "5)(x=*" becomes "5\)\(x=\*".
            svcRef = bc.getServiceReferences(null, "(service.id=" + escapeFilterValue(id) + ")");
        } catch (InvalidSyntaxException e) {
            out.print(error1);
            return;
        }
        
        // no service associated with this ID, display error msg
        if(svcRef==null || svcRef[0]==null) {
            out.print(error1);
            return;
        }

        // Table containing service info
        HTMLTable regService = new HTMLTable(1,
            mf.getString("SERVICE_DETAILS_TABLE_SUMMARY"), "service");
        String headings[] = new String[] {
            mf.getString("SERVICE_NAME")
        };
        String values[] = new String[1];
        StringBuffer svc = fillServiceClass(svcRef[0]);
        values[0] = svc.toString();
        regService.createHeading(headings);
        regService.createRow(values);
        out.print(regService.construct());

        // Get bundle which registered this service
        Bundle bnd = svcRef[0].getBundle();
 
        // print registered by + bundle-name 
        out.print("<P>");
        
        // Link using bundle name
        String link = "<A href=\"" + SMFAdminBundle.BUNDLEMAIN_URI +
            "?bundledetail=&bundleid=" + bnd.getBundleId() +
            "\">" + bnd.getLocation() + "</A>";
        out.print(mf.getString(
            mf.getString("SERVICE_REGISTERED_BY"), 
            new Object[] { link }));

        // Bundles using this service
        Bundle[] usrBnds = svcRef[0].getUsingBundles();
        // getUsingBundles returns null when no bundle is using the service, so both null and an
        // empty array lead to the "no dependent bundles" text.
        if(usrBnds!=null && usrBnds.length>0) {

            out.print("<H3>" + mf.getString("SERVICE_DEPENDENT_BUNDLES") + "</H3>");

            // Table containing dependent bundle list
            HTMLTable depBnds = new HTMLTable(1,
                mf.getString("SERVICE_BUNDLE_TABLE_SUMMARY"), "depbundles");
            headings = new String[] {
                mf.getString("SERVICE_BUNDLE")
            };
            depBnds.createHeading(headings);

            for(int i=0; i<usrBnds.length; i++) {
                // for each user bundle,
                // get bundleName and bundleId
                String usrBundleName[] = new String[1];
                usrBundleName[0] = "<A href=\"" + SMFAdminBundle.BUNDLEMAIN_URI +
                    "?bundledetail=&bundleid=" + usrBnds[i].getBundleId() + "\">" + 
                    usrBnds[i].getLocation() + "</A>";
                depBnds.createRow(usrBundleName);
            }
            out.print(depBnds.construct());
        } else {
            // No dependent bundles
            out.print("<H3>" + mf.getString("SERVICE_NO_DEPENDENT_BUNDLES") + "</H3>");
        }
    } /* serviceDetail */


    // Escape characters that have a special meaning in a filter value
    private static String escapeFilterValue(String value) {
        // Backslash, star and both parentheses are special in an LDAP-style filter value, so each
        // is preceded by a backslash. For example, "a*b" becomes "a\*b".
        StringBuffer buf = new StringBuffer(value.length());
        for(int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            if(c=='\\' || c=='*' || c=='(' || c==')') {
                buf.append('\\');
            }
            buf.append(c);
        }
        return buf.toString();
    } /* escapeFilterValue */


    // Encode characters that have a special meaning in HTML text
    private static String escapeHtml(String value) {
        // Five characters are replaced with entities and every other character is copied as is.
        // For example, "<b>" becomes "&lt;b&gt;".
        StringBuffer buf = new StringBuffer(value.length());
        for(int i=0; i<value.length(); i++) {
            char c = value.charAt(i);
            switch(c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    } /* escapeHtml */


    /** Given an instance of <code>ServiceReference</code>
      * representing a particular service, this method returns
      * the object classes of the service as specified in its OBJECTCLASS
      * property
      * @param serviceRef <code>ServiceReference</code> to the service
      * @return StringBuffer containing list of classes representing the service
      */
    public static StringBuffer fillServiceClass(ServiceReference serviceRef) {
        // A null reference gives an empty buffer. Otherwise the class names are joined with
        // commas, for example "A,B".
        StringBuffer buf = new StringBuffer();
        if(serviceRef!=null) {
            // get a list of the names of all the interfaces for this service
            String svcClass[] = (String[])serviceRef.getProperty(Constants.OBJECTCLASS);
            for(int i=0;i<svcClass.length; i++) {
                buf.append(svcClass[i]);
                if(i<svcClass.length-1) {
                    buf.append(",");
                }
            }
            return buf;
        }
        return buf;
    } /* fillServiceClass */

} /* ServiceMain */


/* End of file */
