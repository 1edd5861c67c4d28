/*
 * Serves the menu frame of the admin pages: doGet runs processGet inside a privileged block, and
 * processGet writes one HTML page whose title, heading and link texts come from the message format
 * chosen for the request. The bundle and service entries are always links aimed at the "right"
 * frame. The user admin and log viewer entries become links only when the matching reference held
 * by SMFAdminBundle exists and its bundle is ACTIVE; otherwise they are printed as plain text.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
* LeftFrame displays the links for launching additional
* frame pages such as those frames to display bundle,
* service, user admin, and log information.
*/
public class LeftFrame extends HttpServlet {
	SMFAdminBundle adminBundle;

	public LeftFrame(SMFAdminBundle bundle) {
		adminBundle = bundle;
	}

	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
		// The content type is set before the privileged call, so it applies even when processGet
		// fails part way.
		res.setContentType("text/html;charset=utf-8");
		
		try {
			try {
				AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws Exception {
								processGet(req, res);
								return null;
							}
						}
					);
			}
			catch (PrivilegedActionException e) {
				// Unwraps the checked exception so that IOException and ServletException reach the
				// container unchanged, while any other exception is only logged and the response
				// ends without an error status.
				throw e.getException();
			}
		}
		catch(IOException e) {
			throw e;
		}
		catch(ServletException e) {
			throw e;
		}
		catch (Exception e) {
			SMFAdminBundle.logError("Exception in LeftFrame", e);
		}
	}

	public void processGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		Utils.setHeader(res);
		PrintWriter out = res.getWriter();
		MessageFormat msg = Utils.getMessageFormat(req, adminBundle);
		
		out.print(new StringBuffer("<HTML><HEAD><TITLE>").append(msg.getString("MENU")).append("</TITLE></HEAD>").toString());
		out.print("<BODY bgcolor=\"#006699\" text = \"#ffffff\" link=\"#ffffff\" vlink = \"#ffffff\" alink = \"#00ffff\">");
		
		out.print(new StringBuffer("<H4>").append(msg.getString("LF_FRAMEWORK_TITLE")).append("</H4>").toString());
		out.print(new StringBuffer("<P><A href=\"/bundlemain\" target=\"right\">").append(msg.getString("LF_MAIN_TITLE")).append("</A></P>").toString());
		out.print(new StringBuffer("<P><A href=\"/servicemain\" target=\"right\">").append(msg.getString("LF_SERVICES_TITLE")).append("</A></P>").toString());
		
		ServiceReference ser = SMFAdminBundle.usrAdminRef;
		String linkName = msg.getString("LF_USERADMIN_TITLE");
		// A missing reference and a bundle that is not ACTIVE give the same result: the label
		// without a link.
		if (ser == null || ser.getBundle().getState() != Bundle.ACTIVE) {
			out.print(new StringBuffer("<P>").append(linkName).append("</P>").toString());
		} else {
			String uri = Utils.constructURI(req, "/useradmin", null);
			out.print(new StringBuffer("<P><A href=\"").append(uri).append("\"").append(" target=\"right\">").append(linkName).append("</A></P>").toString());
		}
		
		linkName = msg.getString("LF_LOGVIEWER_TITLE");
		// Only the first log reader reference is checked here; an empty list counts as no reader.
		ser = (SMFAdminBundle.logReaderRef.size() > 0)? (ServiceReference)SMFAdminBundle.logReaderRef.get(0) : null;
		if (ser == null || ser.getBundle().getState() != Bundle.ACTIVE) {
			out.print(new StringBuffer("<P>").append(linkName).append("</P>").toString());
		} else {
			String uri = Utils.constructURI(req, "/logview", null);
			out.print(new StringBuffer("<P><A href=\"").append(uri).append("\"").append(" target=\"right\">").append(linkName).append("</A></P>").toString());
		}
		
		out.print("</BODY></HTML>");
	}
}
