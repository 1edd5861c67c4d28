/*
 * Serves an OSGi administration page over HTTP GET. A request without an action parameter renders
 * a frameset; while this session's framework start-level change is still pending, it renders a
 * page that refreshes itself instead. A request with an action runs one bundle or start-level
 * operation and writes a localized plain message. doGet runs processGet in a privileged block, and
 * getAction turns the action name into the numeric code that picks the branch. The static
 * adminBundle and the per-request encoding field are shared between these methods.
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
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class SMFAdmin extends HttpServlet {

	/**
	 * Static field, so each newly constructed servlet replaces the bundle seen by every instance.
	 */
	public static SMFAdminBundle adminBundle;
	private BundleContext bc; // context for this admin bundle.
	private String encoding = null;

	/**
	 * adminBundle.bc must already be set, because the context is copied from it here.
	 */
	public SMFAdmin(SMFAdminBundle sa) {
		adminBundle = sa;
		this.bc = adminBundle.bc;
	}

	/**
	 * Processes GET requests for admin servlet.
	 */
	public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
		// Obtain the request encoding.
		encoding = req.getCharacterEncoding();
		res.setContentType("text/html;charset=utf-8");
		
		try {
			// processGet runs with this bundle's own permissions rather than those of the calling
			// frames.
			AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
					processGet(req, res);
					return null;
				}
			});
		} catch (PrivilegedActionException e) {
			// Unwraps the checked exception: IOException and ServletException go back to the
			// container, and any other exception is only logged.
			Throwable x = e.getException();
			if (x instanceof IOException)
				throw (IOException)x;
			else
				if (x instanceof ServletException)
					throw (ServletException)x;
			else
				SMFAdminBundle.logError("Exception in SMFAdmin servlet", x);
		} catch (RuntimeException e) {
			// Runtime failures inside processGet are logged and not propagated, so the response
			// may be left partly written.
			SMFAdminBundle.logError("Exception in SMFAdmin servlet", e);
		}
	}
	public void processGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		PrintWriter out = null;
		String action = request.getParameter("action");
		HttpSession session = request.getSession();
		MessageFormat msf = Utils.getMessageFormat(request, adminBundle);

		if (action == null) {
			Utils.setHeader(response);
			out = response.getWriter();

			//Checking whether there is any request made for the changes to be applied for startlevel.
			if((session.getValue("activeSL")) != null){
				// While the session id is still in fwActiveSL, the page reloads the same URI every
				// 2 seconds. Once the id is gone, the attribute is cleared and the redirect leads
				// to the normal frameset.
				if(SMFAdminBundle.fwActiveSL.contains(session.getId())){

					out.print("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\">");
					out.print("<HTML lang=\"" + msf.getLocale().getLanguage() + "\"><HEAD>" +
					"<TITLE>" + msf.getString("SMF") + "</TITLE>");
					//redirecting page to go to same url until the activeSL changes have finished.
					out.print("<META HTTP-EQUIV=\"Refresh\" " +
					"CONTENT=\"2;URL=" + response.encodeURL(Utils.constructURI(request, null)) + "\"> </HEAD>");
					out.print("<BODY BGCOLOR=\"WHITE\" TEXT=\"BLACK\" LINK=\"BLUE\" VLINK=\"BLUE\">");
					out.print("<img src=\"/staticcontent/ibm_logo.gif\" ALT=\""+msf.getString("UTIL_BANNER_ALT")+"\">");
					out.print("<H1>" + msf.getString("SMF") + "</H1>");
					out.print("<H2>" + msf.getString("ADMINISTRATION")+"</H2>");
					out.print("<B>" + msf.getString("ADMIN_SL_UPDATION") + "</B>");
					Utils.closePage(out, msf);
				}else{
					session.removeValue("activeSL");
					response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
				}
			}else{
				//No changes happening to startlevel.
				//Writing the frame set.
				out.println("<HTML><HEAD><TITLE>" + msf.getString("SMF") + "</TITLE></HEAD>");
				out.println( "<FRAMESET cols=\"100,*\"" + "frameborder=\"NO\">");
				out.println( "<FRAME src=\"" + "/leftframe" +
				"\" name=\"left\""+ " scrolling=\"AUTO\" title=\"" + msf.getString("MENU") + "\" >");
				// Show the detail page of a specific bundle if one was requested.
				Long bundleID = (Long)session.getValue("BundleID");
				// The BundleID attribute is used only once. After the right frame is pointed at
				// that bundle's detail view, the attribute is removed, so the next load shows the
				// bundle list.
				if(bundleID == null){
					out.println( "<FRAME src=\"" + "/bundlemain" +
					"\" name=\"right\"" + " scrolling=\"AUTO\"" + " title=\"" + msf.getString("BUNDLES") + "\">");       
				}else{
					out.println( "<FRAME src=\"" + "/bundlemain" +"?bundledetail=&bundleid=" + bundleID.longValue() +
					"\" name=\"right\"" + " scrolling=\"AUTO\" title=\"" + msf.getString("IND_BUNDLES") + "\" >");
					session.removeValue("BundleID");
				}
				// The two anchor strings are passed as arguments to the localized no-frames
				// message, linking to the menu and to the bundle list.
				out.println( "<NOFRAMES><BODY><P>" + msf.getString(msf.getString("ADMIN_NO_FRAMES"),
				new Object[] {"<A href=\"" + "/leftframe" + "\">" + msf.getString("MENU") + "</A>",
				"<A href=\"" + "/bundlemain" + "\">" + msf.getString("BUNDLES") + "</A>"}) + "</P></BODY></NOFRAMES></FRAMESET></HTML>");
    		}
    		out.close();
		}else{
			int act = getAction( action );

			response.setHeader("cache-control", "no-cache");
			response.setHeader("cache-control", "no-store");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Expires", "0");            
			out = response.getWriter();

			// Any action name that getAction does not recognise ends the request here, before any
			// bundle lookup.
			if (act == -1) { // unknown action
				out.write(msf.getString("ADMIN_INVALID_REQUEST"));
				out.close();
				return;
			}

			// The url parameter is converted using the request encoding captured in doGet.
			String url = Utils.i18nConvert(request.getParameter("url"), encoding);
			Bundle b = null;
			Bundle[] bs = bc.getBundles();

			// We don't need to do the loop if we're installing, we haven't got a Bundle yet.
			if( (act != 5 && act != 6 && act != 8 && act != 7) )
			{
				// We have a url, is it valid?
				for (int i = 0; i < bs.length; i++) {
	  				// Codes 5–8 skip this lookup, so b is still null for them. For the other codes
	  				// the url must equal an installed bundle's location exactly; for example,
	  				// action=stop with a url that matches no location gets ADMIN_INVALID_URL.
	  				if (bs[i].getLocation().equals(url)) {
		  				b = bs[i];
		  				break;
	  				}
				}
				if (b == null) {
	  				out.write(msf.getString("ADMIN_INVALID_URL"));
	  				out.close();
	  				return;
				}

				// Is this the system bundle, our own bundle or an HTTP bundle?
				if( act != 9 && (b.getBundleId() == 0 || b == bc.getBundle() || Utils.isHTTPBundle(b)) ) 
				{
					// The system bundle (id 0), this admin bundle and HTTP bundles are refused for
					// every action except setbsl (9). Code 9 may still change their start level,
					// subject to the check further down.
					out.write(msf.getString(msf.getString("BUNDLE_NO_OP"), new Object[] {b.getLocation()} ));
					out.close();
					return;
				}

			}

			// Collects the messages that installBundle appends, and for installstart the start
			// result as well.
			StringBuffer sbuf = new StringBuffer(40);
				switch (act) {
					case 5: // INSTALL
						Utils.installBundle(bc, url, sbuf, msf);
						out.print(sbuf.toString());
						break;

					case 6: // INSTALL-START
						Bundle installedBundle = Utils.installBundle(bc, url, sbuf, msf);
						// Starts the newly installed bundle with action code 1, the same code that
						// "start" maps to.
						sbuf.append("\n" + Utils.bundleAction(installedBundle, 1, msf));
						out.print(sbuf.toString());
						break;

					case 7: // SETINITIAL BUNDLE START LEVEL
						if(SMFAdminBundle.startLevel!=null){
							try{
								// A missing or non-numeric value throws here. Catching Throwable
								// also reports any failure from setInitialBundleStartLevel as an
								// invalid value.
								int isl = (new Integer(request.getParameter("value"))).intValue();
								SMFAdminBundle.startLevel.setInitialBundleStartLevel(isl);
								out.print(msf.getString("ADMIN_INITSL_CHANGED"));
							}catch(Throwable e){
								out.print(msf.getString("ADMIN_INVALID_INITSL"));
							}
						}else{
							out.print(msf.getString("ADMIN_SL_NOT_ACTIVE"));
						}
						break;

					case 8: // SETFRAMEWORK START LEVEL.
						if(SMFAdminBundle.startLevel!=null){
							try{
								int asl = (new Integer(request.getParameter("value"))).intValue();

						        // The framework start level is changed only when BundleMain
						        // reports that no protected bundle's state would be affected;
						        // otherwise an unchanged message is written.
						        if(!BundleMain.isProtectedBundleStateAffected(asl))
								{
									// Setting the values to be modified for activeSL.
									SMFAdminBundle.startLevel.setStartLevel(asl);
									out.print(msf.getString("ADMIN_ACTIVESL_CHANGED"));
						        }
						        else
						        {
									out.print(msf.getString("BUNDLE_ACTIVE_SL_NOTCHANGED"));
						        }
							}catch(Throwable e){
								out.print(msf.getString("ADMIN_INVALID_ACTIVESL"));
							}
						}else{
							out.print(msf.getString("ADMIN_SL_NOT_ACTIVE"));
						}
						break;

 					case 9: // SET BUNDLE START LEVEL
						if(SMFAdminBundle.startLevel!=null){
							try{
								int bsl = (new Integer(request.getParameter("value"))).intValue();

						        // The same protection check, applied to the single bundle b at the
						        // requested level bsl.
						        if(!BundleMain.isProtectedBundleStateAffected(b, bsl))
								{
									// Setting the values to be modified for bundle startlevel.
									SMFAdminBundle.startLevel.setBundleStartLevel(b, bsl);
									out.print(msf.getString("ADMIN_BUNDLESL_CHANGED"));
						        }
						        else
						        {
									out.print(msf.getString("BUNDLE_SL_NOTCHANGED"));
						        }
							}catch(Throwable e){
								out.print(msf.getString("ADMIN_INVALID_BUNDLESL"));
							}
						}else{
							out.print(msf.getString("ADMIN_SL_NOT_ACTIVE"));
						}
						break;
					default: // for all other operations...
						// Codes 1–4 are passed straight through; for example, "uninstall" gives 4
						// and is handled by Utils.bundleAction.
						out.print(Utils.bundleAction(b, act, msf));
						break;
				}

			out.close();
		}
	}

	// Maps an action name to its numeric code, -1 if unknown.
	int getAction(String action) 
	{
		// A null name maps to -1 just like an unknown one, so the caller needs only one check.
		if( action == null )
		{
			return -1;
		}
		else if (action.equalsIgnoreCase("install")) 
		{
	    	return 5;
		}
		else if (action.equalsIgnoreCase("uninstall")) {
	    	return 4;
		}
		else if (action.equalsIgnoreCase("start")) {
	    	return 1;
		}
		else if (action.equalsIgnoreCase("stop")) {
	    	return 2;
		}
		else if (action.equalsIgnoreCase("update")) {
	    	return 3;
		}
		else if (action.equalsIgnoreCase("installstart")) {
	    	return 6;
		}
		else if (action.equalsIgnoreCase("setibsl")) {
	    	return 7;
		}
		else if (action.equalsIgnoreCase("setfwsl")) {
	    	return 8;
		}
		else if (action.equalsIgnoreCase("setbsl")) {
	    	return 9;
		}
		// Matching ignores case, so "InstallStart" yields 6; any other name yields -1.
		return -1;
	}

}
