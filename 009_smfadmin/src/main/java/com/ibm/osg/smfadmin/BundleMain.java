/*
 * Renders and handles the bundle administration pages of an OSGi admin web console. A GET either
 * lists every installed bundle with its state, location, optional start level and a selection
 * checkbox, or, when a bundledetail parameter is present, shows one bundle's services, exported
 * packages, permissions and editable configuration. doGet and doPost run processGet and
 * processPost inside AccessController.doPrivileged. processPost applies the posted action (start,
 * stop, update, uninstall, install, start level change, configuration save, or list-value edits)
 * and redirects to /smfadmin, passing results back through the static displayMessage list and the
 * session keys bundlemsg and BundleID. The values of multi-valued configuration attributes are
 * kept in session Vectors, keyed by attribute ID plus PID, between the page that shows them and
 * the posts that edit or save them.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.permissionadmin.PermissionInfo;
import org.osgi.service.startlevel.StartLevel;

/** This File provides the implementation of both the GET and POST methods
 *  of the Servlet responsible for displaying and configuring the bundles.
 *  
 *  This Servlet displays the bundle details as provided by the framework along with
 *  the startlevel capabilities.
 * 
 */

public class BundleMain extends HttpServlet implements SingleThreadModel
{
    // BundleContext reference for SMFAdmin.
    
    BundleContext                       bc          = null;
    
    // SMFAdmin Bundle reference.
    
    static SMFAdminBundle               adminBundle;
    
    // Vector storing all the action Messages
    
    private static Vector               displayMessage = new Vector(20);
    
    // Input Character Encoding 
    
    private String                      encoding = null;
    
/** Class constructor.
 * 
 * @param SMFAdminBundle Bundle reference
 */
    
    public BundleMain(SMFAdminBundle adminBundle)
    {
        // The SMFAdminBundle reference goes into a static field, so every instance and the static
        // isProtectedBundleStateAffected methods see the most recently constructed one. The
        // BundleContext is copied from it into the instance field that all bundle lookups in this
        // class use.
        this.adminBundle = adminBundle;
        this.bc = adminBundle.bc;
    }
/** 
 *  This method provides a default entry point for bundle servlet
 *  The method set the appropriate response content-type and invokes
 *  the processGet in a privileged context.
 * 
 * 
 * @param Reference to HttpServletRequest
 * @param Reference to HttpServletResponse 
 * @exception IOException
 * @exception ServletException 
 */    
    public void doGet(final HttpServletRequest req, final HttpServletResponse res)
        throws IOException, ServletException
    {
        // The request character encoding is kept in an instance field so that processPost and
        // processConfigure can pass it to Utils.i18nConvert. Under SingleThreadModel the container
        // hands an instance one request at a time, so the value belongs to the request being
        // served.
        encoding = req.getCharacterEncoding();
        res.setContentType("text/html;charset=utf-8");
            
        try {
            try {                
                // doPrivileged makes permission checks made during processGet stop at this class's
                // protection domain, so callers higher on the stack do not need the permissions
                // the page uses when it queries framework services.
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        processGet(req, res);
                        return null;
                    }
                });
            } catch (PrivilegedActionException pae) {
                // Unwrapping the checked exception lets the catch clauses below pass IOException
                // and ServletException to the container unchanged; any other exception is only
                // logged, and the client receives whatever output had been written before it.
                throw pae.getException();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (ServletException se) {
            throw se;
        } catch (Exception e) {
            SMFAdminBundle.logError("Exception in Bundle Servlet",e);
        }
    }
    
/** This is the actual privileged method which gets the permissions to
 *  latch on to all the appropriate services and then displays the
 *  SMFAdmin Bundle View Page.
 *  
 *  The View Page is divided as follows.
 *    1. Startlevel Information ( If available ).
 *    2. Installed Bundle Details.
 * 
 * @param Reference to HttpServletRequest
 * @param Reference to HttpServletResponse 
 * @exception IOException
 * @exception ServletException 
 */    
    
    public void processGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        HTMLForm mainPage;
        
        Utils.setHeader(response);
        
        PrintWriter out = response.getWriter();
        
        String uri      = Utils.constructURI(request,null);
        
        MessageFormat msg = Utils.getMessageFormat(request, adminBundle);
        
        String title1   = msg.getString("ADMINISTRATION");
        String title2   = msg.getString("BUNDLES");
        
        // Get String for each of the labels.
        
        String sl1      = msg.getString("BUNDLE_ACTIVE_SL");
        String sl2      = msg.getString("BUNDLE_INIT_SL");
        
        // Handle only the get requests.
        
        if (request.getParameter("bundledetail")!=null)
            individualBundleDetail(request, response, msg);
        else { 
            
            // Only the presence of bundledetail matters: the links in the bundle list send it with
            // an empty value (bundledetail=) together with bundleid, and such a request is handled
            // entirely by individualBundleDetail. The list page below is built in every other
            // case.
            HTMLForm subTitle = new HTMLForm();
            
            String adminmsg = msg.getString("BUNDLE_ADMIN_MESSAGE");
            
            subTitle.addLabel(adminmsg,"adminmessage",true);
            subTitle.addBreak(1);
            // The text area holds the action messages gathered by addActionMessage, newest first,
            // as formatted by getDisplayMessage.
            subTitle.addTextArea("2","80","adminmessage",true,getDisplayMessage(msg),adminmsg);
            
            // The main form targets _top and holds the start level controls, the bundle table and
            // the install field, so one submit carries the pressed button's name plus every
            // checked check<id> box to processPost.
            mainPage = new HTMLForm("POST",uri,"_top");
            // The start level section appears only when SMFAdminBundle.startLevel is set; its
            // activesl and initsl fields and change button are what processPost's change branch
            // reads when no id parameter is posted.
            if (SMFAdminBundle.startLevel != null) {
                Utils.writeTitle(out, subTitle.construct(), title2, msg.getString("BUNDLE_FRAMEWORK_SL"), title1,msg);
                // Create Startlevel portions
                
                HTMLTable table = new HTMLTable(0, "non-data");
                table.createRow(new String[] {
                        HTMLForm.constructLabel(sl1,"activesl",false),
                        HTMLForm.constructText("activesl","5",(Integer.valueOf(SMFAdminBundle.startLevel.getStartLevel())).toString(),sl1)
                    });
                table.createRow(new String[] {
                        HTMLForm.constructLabel(sl2,"initsl",false),
                        HTMLForm.constructText("initsl","5", (Integer.valueOf(SMFAdminBundle.startLevel.getInitialBundleStartLevel())).toString(),sl2)
                    });
                
                mainPage.addTable(table);
                
                table = new HTMLTable(0,"non-data");
                table.createRow(new String[] {
                    HTMLForm.constructInput("submit","change",msg.getString("BUNDLE_CHANGE"),msg.getString("BUNDLE_CHANGE"), false),
                    HTMLForm.constructInput("reset","reset1",msg.getString("BUNDLE_RESET"),msg.getString("BUNDLE_RESET"), false)
                });
                mainPage.addTable(table);
                // In the start level layout the bundle list gets its own heading inside the form;
                // in the else branch title2 is passed twice to writeTitle instead.
                mainPage.addPlainText(title2,2);
            }
            else {
                Utils.writeTitle(out, subTitle.construct(), title2, title2, title1,msg);
            }
            // bundlesDetail appends the upper button row, the bundle table and the lower button
            // row to mainPage before the install controls are added, so they appear in that order.
            bundlesDetail(mainPage,msg);
            
            mainPage.addBreak(1);
            mainPage.addLabel(msg.getString("BUNDLE_URL"),"bundleidentity",true);
            mainPage.addBreak(1);
            
            
            // The install button and the bundleidentity text field share the main form;
            // processPost's install branch reads bundleidentity and reports an empty value as a
            // failed install.
            mainPage.addInput("submit","install",msg.getString("BUNDLE_INSTALL"), msg.getString("BUNDLE_TITLE_URL"), false);
            mainPage.addText("bundleidentity","50","",msg.getString("BUNDLE_IDENTITY1"));
    
            out.print(mainPage.construct());
        }

        // closePage runs for both the list view and the detail view before the writer is closed.
        Utils.closePage(out, msg);
        
        out.close();
    }
    
/** 
 *  The method to display the installed bundle details together with the
 *  bundle action buttons.
 *  
 *  The installed bundle details are displayed in a tabular form.
 *  
 *  The component part of individual bundle is as follows.
 *  
 *     Bundle ID
 *     Bundle State
 *     Bundle Identity 
 *     Bundle Start Level ( If the Start Level service is available ).
 * 
 * @param Reference to HTMLForm
 * @param Reference to MessageFormat 
 */    
    
    private void bundlesDetail(HTMLForm main, MessageFormat msg)
    {
        long        bid;
        // The heading below labels the select column with element 0's checkbox id, so at least one
        // bundle is expected in the array; an OSGi framework lists the system bundle among its
        // installed bundles.
        Bundle[]    bundle = bc.getBundles();
        
        // Initiate the main table.
        
        HTMLTable   table = new HTMLTable(1,msg.getString("BUNDLE_SUMMARY"),"maintable");
        
        String id1          = msg.getString("BUNDLE_ID");
        String id2          = msg.getString("BUNDLE_STATE");
        String id3          = msg.getString("BUNDLE_IDENTITY");
        String id4          = msg.getString("SELECT");
        String action1      = msg.getString("BUNDLE_START");
        String action2      = msg.getString("BUNDLE_STOP");
        String action3      = msg.getString("BUNDLE_UPDATE");
        String action4      = msg.getString("BUNDLE_UNINSTALL");
        msg.getString("BUNDLE_ACTIONS");
        
        if (SMFAdminBundle.startLevel != null)
            table.createHeading(new String[] {
                id1, id2, id3, msg.getString("BUNDLE_SL"),HTMLForm.constructLabel(id4,"check"+bundle[0].getBundleId(),false)});
        else {
            table.createHeading(new String[] {
                id1, id2, id3, HTMLForm.constructLabel(id4,"check"+bundle[0].getBundleId(),false)});
        }
        
        // colLength matches the heading: ID, state, location, the optional start level and the
        // checkbox. rowVal then indexes rowContent, so the checkbox lands in the last slot either
        // way, index 4 with start level and 3 without.
        int colLength; 
        if (SMFAdminBundle.startLevel != null) {
            colLength = 5;
        }
        else 
            colLength = 4;
        
        
        
        for (int i=0 ; i<bundle.length ; i++) {
        	int rowVal = 0;
            String[] rowContent = new String[colLength];
            bid = bundle[i].getBundleId();
            String bundleid = (Long.valueOf(bid)).toString();
            rowContent[rowVal++] = bundleid;
            
            
            Dictionary bundleDictionary = bundle[i].getHeaders();
            // The second column combines the state icon from getStateImage with a link back to
            // this servlet's detail view, labelled with the Bundle-Name and Bundle-Version
            // manifest headers, e.g. bundleid=5 in the href for bundle 5.
            rowContent[rowVal++] = getStateImage(bundle[i].getState(),msg)+" <A href=\"/bundlemain?bundledetail=&bundleid="+bundleid+"\">"+bundleDictionary.get("Bundle-Name")+"(" + bundleDictionary.get("Bundle-Version")+") </A>";
            rowContent[rowVal++] = bundle[i].getLocation();
            if (SMFAdminBundle.startLevel != null) {
                // The start level cell shows the bundle's level and, when isOutofSync reports that
                // its state disagrees with the active level and its persistent start flag, an
                // extra icon carrying the out-of-sync text as alt.
                boolean outofsync = isOutofSync(bundle[i],bundle[i].getState());
                rowContent[rowVal++] = (Integer.valueOf(SMFAdminBundle.startLevel.getBundleStartLevel(bundle[i]))).toString()+
                (outofsync ? " <img src=\"/staticcontent/installed.gif\" alt=\""+msg.getString("BUNDLE_OUT_OF_SYNC")+"\">" :"");
                                
            }
            
            
            // The last argument is true for bundle 0, for this admin bundle and for any bundle
            // Utils.isHTTPBundle reports, the same set for which performAction only adds a no-op
            // message; every other bundle gets a check<id> checkbox with false.
            if (bid!=0 && (bundle[i]!=bc.getBundle()) && (!Utils.isHTTPBundle(bundle[i])))
                rowContent[rowVal] = HTMLForm.constructInput("checkbox","check"+bundleid,"check"+bundleid, msg.getString("BUNDLE_TITLE_DELETION"), false);
            else 
                rowContent[rowVal] = HTMLForm.constructInput("checkbox","check"+bundleid,"check"+bundleid, msg.getString("BUNDLE_TITLE_DELETION"), true);
                
            table.createRow(rowContent);
        }
        // Add the action buttons and the main table to form.
        
        HTMLTable temp = new HTMLTable(0,"non-data");
        
        
        // Identical button rows sit above and below the table, named start/stop/update/uninstall
        // and start1/stop1/update1/uninstall1; processPost accepts either name of each pair as the
        // same action.
        temp.createRow(new String[] {
            HTMLForm.constructInput("submit","start",action1,action1,false),
            HTMLForm.constructInput("submit","stop",action2,action2,false),
            HTMLForm.constructInput("submit","update",action3,action3,false),
            HTMLForm.constructInput("submit","uninstall",action4,action4,false)});
        main.addTable(temp);
        
        main.addBreak(1);
        main.addTable(table);
        
        main.addBreak(1);
        
        // Add the different button options.
        
        temp = new HTMLTable(0,"non-data");
        temp.createRow(new String[] {
            HTMLForm.constructInput("submit","start1",action1,action1,false),
            HTMLForm.constructInput("submit","stop1",action2,action2,false),
            HTMLForm.constructInput("submit","update1",action3,action3,false),
            HTMLForm.constructInput("submit","uninstall1",action4,action4,false)});
        main.addTable(temp);
        
    }
/** This method is invoked from the GET method when all the parameters are 
 *  provided to display the detail view of an individual bundle.
 * 
 * @param Reference to HttpServletRequest.
 * @param Reference to HttpservletResponse.
 * @param Reference to MessageFormat
 * @exception IOException
 * @exception ServletException 
 */
    
    public void individualBundleDetail(HttpServletRequest request, HttpServletResponse response, MessageFormat msg)
           throws IOException, ServletException
    {
        PrintWriter out         = response.getWriter();
        String uri              = Utils.constructURI(request,null);
        String id               = request.getParameter("bundleid");
        HttpSession session     = request.getSession();
        // A message left by a previous processPost under bundlemsg is shown once in the title area
        // and then removed from the session, so a reload does not repeat it.
        String msgs             = (String)session.getValue("bundlemsg");
        session.removeValue("bundlemsg");

        // Get the Strings
        
        String action1      = msg.getString("BUNDLE_START");
        String action2      = msg.getString("BUNDLE_STOP");
        String action3      = msg.getString("BUNDLE_UPDATE");
        String action4      = msg.getString("BUNDLE_UNINSTALL");
        
    
        // Display the headline.
        
        Utils.writeTitle(out, (msgs==null ? "" : msgs), msg.getString("IND_BUNDLES"), msg.getString("BUNDLE_INFORMATION"), msg.getString("ADMINISTRATION"), msg);

        // Display information on the specifc bundle.
        

        long bundleID = -1;
        try {
            // Any parse failure, including a missing bundleid, prints the invalid-id message with
            // the raw value passed through htmlEncode and returns; processGet still closes the
            // page afterwards.
            bundleID = (new Long(id)).longValue();
        } catch (Throwable t) {
            out.print(msg.getString(msg.getString("BUNDLE_INVALID_ID"), new Object[] { htmlEncode(id) }));
            return;
        }
        
        // A well-formed id that matches no installed bundle gets the same message, e.g.
        // bundleid=999 when no bundle has that id.
        Bundle bundle = bc.getBundle(bundleID);
    
        if (bundle == null) {
            out.print(msg.getString(msg.getString("BUNDLE_INVALID_ID"), new Object[] { htmlEncode(id) }));
            return;
        }
        
        HTMLForm bundleform = new HTMLForm("POST",uri,"_top");
        
        int state = bundle.getState();
        // Add Information regarding the Bundle
        boolean outofsync = false;
        
        HTMLTable startlevel = null;

        // With the start level service the bundle's own level is editable in a bundlesl<id> field,
        // and the change button gets true as its last argument only when the id text equals "0".
        // processPost tells this form apart from the main page's by the hidden id field added
        // below.
        if (SMFAdminBundle.startLevel != null) {
            outofsync = isOutofSync(bundle,state);
            
            startlevel = new HTMLTable(0,"non-data");
            
            // Add Start level details to the page if the StartLevel service is available.
            
            boolean system = false;
            
            if (id.equals("0")) {
                system = true;
            }
            
            startlevel.createRow(new String[] {
            HTMLForm.constructLabel(msg.getString("BUNDLE_SL"),"bundlesl"+id,false),
            HTMLForm.constructText("bundlesl"+id,"5", (Integer.valueOf(SMFAdminBundle.startLevel.getBundleStartLevel(bundle))).toString(),msg.getString("BUNDLE_BUNDLE_SL")),
            HTMLForm.constructInput("submit","change",msg.getString("BUNDLE_CHANGE"),msg.getString("BUNDLE_CHANGE"),system)});
        }
        
        HTMLTable bundleInfo = new HTMLTable(0, "non-data");
        
        bundleInfo.createRow(new String[] {msg.getString("BUNDLE_IDENTITY_COLON"), bundle.getLocation()});
        bundleInfo.createRow(new String[] {msg.getString("BUNDLE_ID_COLON"),id});
        // The status row shows the localized state name and, when isOutofSync is true, both an
        // icon and the out-of-sync text in parentheses.
        bundleInfo.createRow(new String[] {msg.getString("BUNDLE_STATUS"),getStateName(state,msg)+(outofsync ? " <img src=\"/staticcontent/installed.gif\" alt=\""+msg.getString("BUNDLE_OUT_OF_SYNC")+"\">" : "")+(outofsync ? "("+msg.getString("BUNDLE_OUT_OF_SYNC")+")" : "")});
        
        bundleform.addTable(bundleInfo);

        if ( startlevel !=null )
            bundleform.addTable(startlevel);
        
        bundleform.addBreak(1);
        
        // Display the options for changing the state.
        
        String disp1;
        
        // The four action buttons get true as their last argument for the system bundle, this
        // admin bundle and HTTP bundles, mirroring the checks in bundlesDetail and performAction.
        if (id.equals("0") || (bundle == bc.getBundle()) || (Utils.isHTTPBundle(bundle))) {
        disp1 = HTMLForm.constructInput("submit","start",action1,action1,true)+
                   " "+HTMLForm.constructInput("submit","stop",action2,action2,true)+
                   " "+HTMLForm.constructInput("submit","update",action3,action3,true)+
                   " "+HTMLForm.constructInput("submit","uninstall",action4,action4, true); 
        }
        else {
        disp1 = HTMLForm.constructInput("submit","start",action1,action1,false)+
                   " "+HTMLForm.constructInput("submit","stop",action2,action2,false)+
                   " "+HTMLForm.constructInput("submit","update",action3,action3,false)+
                   " "+HTMLForm.constructInput("submit","uninstall",action4,action4, false);
        }
        HTMLTable temp1 = new HTMLTable(0,"non-data");
        temp1.createRow(new String[] {disp1});
        bundleform.addTable(temp1);
        
        // The hidden check<id> field makes this form post the same parameter a checked box posts
        // on the list page, so performAction acts on this bundle; the hidden id field makes
        // performAction return the bundle id, which processPost then stores as BundleID.
        bundleform.addInput("hidden","check"+id,"check"+id,"Hidden",false);
        bundleform.addInput("hidden","id",id,"Hidden",false);
        bundleform.addBreak(1);
        
        // Registered services and services in use share one helper; Bundle returns null from these
        // getters when there are none, which fillServiceInformation turns into a single 'no
        // service' line naming the category.
        fillServiceInformation(bundleform,bundle.getRegisteredServices(),msg.getString("BUNDLE_REGISTERED_SERVICES"),msg);
        fillServiceInformation(bundleform,bundle.getServicesInUse(),msg.getString("BUNDLE_SERVICE_DEPENDENCIES"),msg);
        displayPackageInformation(bundleform,bundle,msg);
        displayPermissionInformation(bundleform,bundle,msg);
        // Configuration rendering is wrapped so that any Throwable is logged and replaced by a
        // short message, and the rest of the form built so far is still printed.
        try {
            displayConfigurationInformation(bundleform,bundle,request,msg);
        } catch (Throwable t) {
            SMFAdminBundle.logError("Unexpected Exception when displaying configuration information",t);
            bundleform.addPlainText(msg.getString("BUNDLE_UNHANDLED_EXCEPTION"),1);
        }
        out.print(bundleform.construct());
    }
/** This method is invoked from the bundle views to check whether the
 *  bundle is in sync with the persistently started property.
 * 
 * @param Refernce to Bundle.
 * @param Reference to Bundle's State. 
 */    
    
    private static String htmlEncode(String s)
    {
        // Replaces each of <, >, &, double quote and single quote with its character reference and
        // copies every other character; e.g. a<b&c becomes a&lt;b&amp;c. A null input returns
        // null.
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<':  sb.append("&lt;"); break;
                case '>':  sb.append("&gt;"); break;
                case '&':  sb.append("&amp;"); break;
                case '"':  sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

    private boolean isOutofSync(Bundle b, int bundleState)
    {
        
            // Callers use this only when SMFAdminBundle.startLevel is set. Example: active level
            // 6, bundle level 4, persistently started, state RESOLVED gives true; the same bundle
            // at level 8 gives false, and at level 8 an ACTIVE bundle gives true.
            boolean result = false;
        
            int activesl = SMFAdminBundle.startLevel.getStartLevel();
        
            // If Bundle's start level is greater than active sl then 
            // the bundle should only be installed or resolved; any
            // other state is out of sync.
        
            if (SMFAdminBundle.startLevel.getBundleStartLevel(b) > activesl) {
                
                if (bundleState!=Bundle.RESOLVED && bundleState!=Bundle.INSTALLED)
                    result = true;
            }
            else {
                if (bundleState!=Bundle.ACTIVE && SMFAdminBundle.startLevel.isBundlePersistentlyStarted(b)) {
                    result = true;
                }               
            }
            return result;
    }
/** This method is invoked from individual view page to find out the list of 
 *  services published or used by the installed bundle.
 * 
 * @param Reference to HTMLForm object.
 * @param Reference to ServiceReference[] i.e Services Info. 
 * @param Reference to information to be displayed.
 * @param Reference to MessageFormat 
 */    
private void fillServiceInformation(HTMLForm form, ServiceReference[] sref, String sref1, MessageFormat msg)
{
    // With a non-null array each service becomes one row linking to /servicemain by its
    // service.id, with the text built by ServiceMain.fillServiceClass; the label sref1 becomes the
    // section heading.
    if (sref != null) {
        form.addPlainText(sref1,2);
        HTMLTable table = new HTMLTable(1,msg.getString("BUNDLE_SERVICE_SUMMARY"),"servicelist");
        table.createHeading(new String[] {msg.getString("BUNDLE_SERVICE_NAMES")});
        
        for (int i=0 ; i<sref.length ; i++) {
            StringBuffer temp = ServiceMain.fillServiceClass(sref[i]);
            // The framework sets service.id as a Long on every registered service, so the cast
            // holds for any reference in the array.
            String id  = ((Long)sref[i].getProperty(Constants.SERVICE_ID)).toString();
            table.createRow(new String[]
            {"<A href=\"/servicemain?servicedetail&id="+id+"\">"+temp.toString()+"</A>"});
            
        }   
        form.addTable(table);
        form.addBreak(1);
    }
    else
        form.addPlainText(msg.getString(msg.getString("BUNDLE_NO_SERVICE"),new Object[] {sref1}),2);
 }
 
/** This method is invoked from individual view page to list out the packages 
 *  exported by the bundle and the bundles importing them.
 * 
 * @param Reference to HTMLForm object.
 * @param Reference to Bundle 
 * @param Reference to MessageFormat
 */
 
    private void displayPackageInformation(HTMLForm form, Bundle bundle, MessageFormat msg)
    {
        // rowSpan counts the extra rows already added by packages with more than one importer, so
        // i + rowSpan is the index of the row about to be created for package i.
        int rowSpan = 0;
 
        // PackageAdmin returns null when the bundle exports nothing, which ends the section with a
        // single message.
        ExportedPackage[] packages = adminBundle.packageAdminService.getExportedPackages(bundle);
    
        if (packages == null) {
            form.addPlainText(msg.getString("BUNDLE_NO_EXPORTED_PACKAGES"),2);
            return;
        }
            
        form.addPlainText(msg.getString("BUNDLE_PACKAGE_INFO"),2);
        HTMLTable table = new HTMLTable(1,msg.getString("BUNDLE_PACKAGE_SUMMARY"),"package");
            table.createHeading(new String[] {msg.getString("BUNDLE_PACKAGE_NAME"),msg.getString("BUNDLE_IMPORTING_BUNDLES")});
        for (int i=0 ; i<packages.length ; i++) {
                
            Bundle[] importingBundles = packages[i].getImportingBundles();
                
            // A package nobody imports gets one row with an empty importer cell; one with n
            // importers gets a first row given a span of n in column 0 and then n-1 single-cell
            // rows. Example: package 0 with 3 importers adds rows 0 to 2 and raises rowSpan to 2,
            // so package 1 starts at row 1 + 2 = 3.
            if (importingBundles != null && importingBundles.length == 0) {
                table.createRow(new String[] {packages[i].getName(), ""});
            } else if (importingBundles != null) {
                
            	table.setRowSpan(i + rowSpan,importingBundles.length,0);
                table.createRow(new String[] {packages[i].getName()," <A href=\"/bundlemain?bundledetail=&bundleid="+importingBundles[0].getBundleId() + "\">"+importingBundles[0].getLocation() + "</A>"});
                        
                for (int j=1 ; j<importingBundles.length ; j++) {
                    table.createRow(new String[] {" <A href=\"/bundlemain?bundledetail=&bundleid="+importingBundles[j].getBundleId() + "\">"+importingBundles[j].getLocation() + "</A>"});
                    // Manual Row Span adjustment
                    rowSpan++;
                }
            }
        }
        
        form.addTable(table);
    
    }
 
/** This method is invoked from individual view page to list out the permissions
 *  metadata allocated to the individual bundle.
 * 
 * @param Reference to HTMLForm object.
 * @param Reference to Bundle 
 * @param Reference to MessageFormat
 */    
 
    private void displayPermissionInformation(HTMLForm form, Bundle bundle, MessageFormat msg)
    {
        
        // Without a permission admin service the section is left out entirely, with no message.
        if ( adminBundle.permissionAdminService == null )
            return;
        // Get the PermissionInfo array.
        
        PermissionInfo[] pinfo = adminBundle.permissionAdminService.getPermissions(bundle.getLocation());
        
        // PermissionAdmin returns null when no permissions are assigned to the bundle's location.
        if ( pinfo == null) {
            form.addPlainText(msg.getString("BUNDLE_NO_PERMISSION"),2);
            return;
        }
            
        // Display detail of every permission info in table format.
        form.addPlainText(msg.getString("BUNDLE_PERMISSION"),2);     
        HTMLTable table = new HTMLTable(1,msg.getString("BUNDLE_PERMISSION_SUMMARY"),"permission");
        table.createHeading(new String[] {msg.getString("TYPE"),msg.getString("NAME"),msg.getString("BUNDLE_ACTION")});
        for (int i=0 ; i<pinfo.length ; i++) {
            table.createRow(new String[] {pinfo[i].getType() , pinfo[i].getName(), pinfo[i].getActions()});
        }
        form.addTable(table);

    }
/** This method is invoked from individual view page to list out the 
 *  configuration properties of individual bundle.
 * 
 * @param Reference to HTMLForm object.
 * @param Reference to Bundle 
 * @param Reference to HttpServletRequest
 * @param Reference to MessageFormat
 */    
 
    private void displayConfigurationInformation(HTMLForm form, Bundle b, HttpServletRequest req, MessageFormat msg)
    {
        MetaTypeProvider provider = null;
        String[] pidArray         = (String[]) null;
        String[] fpidArray        = (String[]) null;
        Configuration config[]    = null;
            
        // The locale string selects the localized ObjectClassDefinition; the session is where
        // fillConfigurationInfo keeps the list values of multi-valued attributes between requests.
        String localeString   = msg.getLocale().toString();
        
        HttpSession session = req.getSession();
    
        // Check whether the MetaType and ConfigurationAdmin services are available.
        
        if (adminBundle.metaType==null) {
            // A missing metatype or configuration admin service ends the section with a message
            // naming which one; the metatype check comes first.
            form.addPlainText(msg.getString("BUNDLE_NO_METATYPE_SERVICE"),2);
            return;
        } else if (adminBundle.configurationAdmin==null) {
            form.addPlainText(msg.getString("BUNDLE_NO_CONFIGURATION_SERVICE"),2);
            return;
        }
        // Lets look for the MetaDataProvider information regarding this bundle.
        // If it exists then get the ID's from the meta type service.
        
        
        try {
            // Any Throwable from these lookups is ignored; whatever was assigned before it stays,
            // and the null checks below decide whether there is anything to show.
            provider = adminBundle.metaType.getMetaTypeProvider(b);
            pidArray = adminBundle.metaType.getPids(b);
            fpidArray = adminBundle.metaType.getFactoryPids(b);
        } catch (Throwable t) {
        
        }
        
        // Nothing is rendered unless a provider exists and at least one of the two PID lists does.
        if ( provider == null  || (pidArray == null && fpidArray == null)) {
            form.addPlainText(msg.getString("BUNDLE_NO_CONFIGURATION"),2);
            return;
        }
             if (pidArray!=null) {
                for (int i=0 ; i<pidArray.length ; i++) {
                    // For each plain PID, getConfiguration with the bundle's location returns that
                    // configuration, creating it if absent; its properties are null while it has
                    // none, which fillConfigurationInfo treats as empty. Fields are suffixed with
                    // objectDefinition.getID(), the suffix processPost's configure branch uses for
                    // plain PIDs.
                    ObjectClassDefinition objectDefinition = provider.getObjectClassDefinition(pidArray[i],localeString);
                    form.addPlainText(objectDefinition.getName(),2);
                    AttributeDefinition[] attributeDefinition = objectDefinition.getAttributeDefinitions(ObjectClassDefinition.ALL);
                    Configuration c = null;
                    Dictionary d = null;
                    try {
                
                        c = adminBundle.configurationAdmin.getConfiguration(pidArray[i],b.getLocation());
                        d = c.getProperties();
                    
                    } catch (Throwable t) {
                        // A failure for one PID adds an error line, is logged, and moves on to the
                        // next PID without stopping the page.
                        form.addPlainText(msg.getString("BUNDLE_ERROR_CONFIGURATION"),2);
                        SMFAdminBundle.logError("Exception while getting configuration information for "+pidArray[i],t);
                        continue;
                    }
                    
                    fillConfigurationInfo(form,d,attributeDefinition,session,objectDefinition.getID(), msg);
                }
            }
            if (fpidArray!=null) {
                for (int i=0 ; i<fpidArray.length ; i++ ) {
                    Dictionary d;
                    ObjectClassDefinition objectDefinition = provider.getObjectClassDefinition(fpidArray[i],localeString);
                    form.addPlainText(objectDefinition.getName(),2);
                    AttributeDefinition[] attributeDefinition = objectDefinition.getAttributeDefinitions(ObjectClassDefinition.ALL);
                    Configuration configinfo[] = (Configuration[])null;
    
                    try {
                        // Existing configurations of this factory are found with an LDAP filter on
                        // service.factoryPID equal to the factory PID.
                        configinfo = adminBundle.configurationAdmin.listConfigurations("(service.factoryPID="+fpidArray[i]+")");
                    } catch (Throwable t) {
                        form.addPlainText(msg.getString("BUNDLE_ERROR_CONFIGURATION"),2);
                        SMFAdminBundle.logError("Exception while getting configuration information for "+fpidArray[i],t);
                        continue;
                    }
            
                    if (configinfo!=null) {
                        for (int j=0 ; j<configinfo.length ; j++) {
                            // Each existing factory configuration gets a heading with its PID and
                            // a delete<pid> button, handled in processPost's fallback branch, and
                            // fields suffixed with that PID, the same suffix used when it is
                            // saved.
                            String pid = configinfo[j].getPid();
                            HTMLTable headtable = new HTMLTable(0,"non-data");
                  
                            headtable.createHeading(new String[] {pid,
                                HTMLForm.constructInput("submit", "delete"+pid,msg.getString("DELETE"),msg.getString("DELETE"),false)
                            });
                            form.addTable(headtable);
                            fillConfigurationInfo(form,configinfo[j].getProperties(),attributeDefinition,session,configinfo[j].getPid(),msg);
                        }
                    }
                    else
                        form.addPlainText(msg.getString("BUNDLE_NO_FACTORY_SETTINGS"),4);
                    // Add section for new configuration entry.
                  
                    form.addPlainText("<H3>",0);
                    // The new-setting section uses the ObjectClassDefinition ID as suffix; a
                    // posted check<ID> box tells processPost to create a new factory configuration
                    // from these fields, and the null dictionary passed below means only defaults
                    // are shown.
                    form.addLabel(msg.getString("BUNDLE_ADD_NEW_SETTING"),"check"+objectDefinition.getID(),false);
                    form.addInput("checkbox","check"+objectDefinition.getID(),"check"+objectDefinition.getID(),msg.getString("BUNDLE_TITLE_NEWSETTING"),false);
                    form.addPlainText("</H3>",0);
                    
                    fillConfigurationInfo(form,null,attributeDefinition,session,objectDefinition.getID(),msg);
                   
                }
            }
            // One configure button and one hidden bundleID field serve every PID on the page;
            // processPost uses bundleID to look the bundle up again.
            form.addBreak(1);
            form.addInput("submit","configure",msg.getString("CONFIGURE"), msg.getString("CONFIGURE"),false);
            form.addInput("hidden","bundleID",(new Long(b.getBundleId())).toString(),"Hidden",false);
    }
/** This method is invoked from displayConfiguationInformation to fill in 
 *  individual HTMLTables for different configurable information.
 * 
 * @param Reference to HTMLForm object.
 * @param Reference to Data dictionary. 
 * @param Reference to AttributeDefinition[]
 * @param Reference to HttpSession object.
 * @param Reference to ID information used to uniquely identify the session entries. 
 * @param Reference to MessageFormat
 */    
    
    private void fillConfigurationInfo(HTMLForm form, Dictionary d, AttributeDefinition[] attributeDefinition, HttpSession session, String id, MessageFormat msg){
        // If Dictionary is null an empty one is used, so there are no current values.
    
        if (d==null)
            d = new Hashtable();
        
        // All attributes go into one table of label, input and type note; scalar and list
        // attributes use different field names, shown below.
        HTMLTable pairs = new HTMLTable(0,"non-data");
            
        for (int j = 0; j<attributeDefinition.length ; j++) {
            String[]  defaultValues = attributeDefinition[j].getDefaultValue();
            String[] optionValues = attributeDefinition[j].getOptionValues();
            String attrID = attributeDefinition[j].getID();
            int attrType = attributeDefinition[j].getType();
            int attrCard = attributeDefinition[j].getCardinality();
            String attrName = attributeDefinition[j].getName();
            
            // Cardinality 0 means a single value: the current dictionary value as text, else the
            // first default, else an empty string.
            if (attrCard == 0) {
                    String value = (d.get(attrID) == null ? null : d.get(attrID).toString());
                
                    if (value == null && defaultValues !=null && defaultValues.length > 0)
                        value = defaultValues[0];
                    else if (value == null && ( defaultValues ==null || defaultValues.length == 0))
                        value = "";
          
                    // If OptionValues are present in the Metadata display as Label Select
                
                    if (optionValues == null || optionValues.length == 0) {
                        // The text field is named txt + attrID + id; processConfigure reads that
                        // name first and falls back to select + attrID + id. Example: attrID port
                        // and id my.pid give txtportmy.pid.
                        String suffix = attrID+id;
                                               
                        pairs.createRow(new String[] {"<B>"+HTMLForm.constructLabel(attrName,"txt"+suffix,false)+"</B>",
                            HTMLForm.constructText("txt"+suffix,"10",htmlEncode(value), attrName), "(Type = "+getTypeString(attrType)+")"}); 
                    }
                    else  {
                        String[] labels = attributeDefinition[j].getOptionLabels();
                        // With option values the attribute becomes a drop-down in which the option
                        // equal to the current value is preselected; labels come from
                        // getOptionLabels at the same index.
                        HTMLSelect select = new HTMLSelect("select"+attrID+id,false,"1");
                    
                        for (int k =0 ; k < optionValues.length ; k++) {
                            if (optionValues[k].equals(value))
                                select.addOption(optionValues[k],labels[k],true);
                            else
                                select.addOption(optionValues[k],labels[k],false);
                        }
                        pairs.createRow(new String[] {"<B>"+HTMLForm.constructLabel(attrName,"select"+attrID+id,false)+"</B>", select.construct()});
                    }
            }
            else {
                // Non-zero cardinality means a list. A Vector left in the session under attrID +
                // id by an earlier add or remove post takes precedence over the stored value; it
                // is removed here and put back at the end, so it is still there when
                // processConfigure consumes it on save.
                Vector vect = (Vector) session.getValue(attrID+id);
                session.removeValue(attrID+id);
                    
                if (vect==null){
                    // Negative cardinality means the stored value is a Vector, copied here as
                    // strings; positive cardinality means a typed array, which fillVector
                    // converts.
                    if (attrCard<0) {
                        Vector oldVector = (Vector)d.get(attrID);
                        if (oldVector != null){
                            int size = oldVector.size();
                            vect = new Vector(size);
                            for (int p=0 ; p<size ; p++)
                                vect.add(oldVector.get(p).toString());
                        }
                            
                    }
                    else {
                        Object objArray = d.get(attrID);
                        if (objArray != null) {
                            // First get the values from the dictionary to a vector
                                
                            vect = new Vector();
                                
                            // When fillVector cannot convert the array, a row reporting the
                            // unsupported type is added, the empty Vector is saved in the session
                            // under the attribute key, and the attribute loop is left.
                            if (!fillVector(vect,objArray,attrType)) {
                                pairs.createRow(new String[] { msg.getString(msg.getString("BUNDLE_NO_CLASS_SUPPORT"),new Object[] {getTypeString(attrType)})});
                                session.putValue(attrID+id,vect);
                                break;
                            }
                        }
                    }
                                
                    // With no session list and no stored value the list starts from the default
                    // values, or empty when there are none.
                    if (vect==null){
                        vect = new Vector();
                        if (defaultValues!=null) { 
                            for ( int l=0 ; l<defaultValues.length ; l++) 
                                vect.add(defaultValues[l]);
                        }
                    }
                }
                // Create an HTML Table to display the entries.
                
                HTMLTable valueTable = new HTMLTable(1,msg.getString("BUNDLE_NONSCALAR_TABLE_SUMMARY"),"non-scalar");
                valueTable.createHeading(new String[] {msg.getString("VALUE"),msg.getString("SELECT")});
                
                int vectSize = vect.size();
                for (int j1=0 ; j1<vectSize ; j1++) {
                    // Each value gets a row with its encoded text and a checkbox named check +
                    // value + attrID + id; processPost's remove handling strips check and the
                    // attrID + id suffix to get the value back.
                    String valueString = vect.get(j1).toString();
                    
                    valueTable.createRow(new String[]
                    {htmlEncode(valueString), HTMLForm.constructInput("checkbox","check"+htmlEncode(valueString)+attrID+id,"check"+htmlEncode(valueString)+attrID+id, msg.getString("BUNDLE_TITLE_DELETION"),false)});
                }
                pairs.createRow(new String[] {"<B>"+attrName+"</B>",valueTable.construct()});
                
                // The remove<key> and add<key> buttons and the txt<key> field, with key = attrID +
                // id, drive processPost's fallback branch, which edits the session Vector and
                // redirects back.
                pairs.createRow(new String[]  {HTMLForm.constructInput("submit","remove"+attrID+id,msg.getString("REMOVE"),msg.getString("REMOVE"),false)+" "+
                                                  HTMLForm.constructInput("submit","add"+attrID+id,msg.getString("ADD"),msg.getString("ADD"),false),
                                                  HTMLForm.constructText("txt"+attrID+id,"10","",msg.getString("BUNDLE_ADD_DATA")),"(Type = "+getTypeString(attrType)+")"});
                
                session.putValue(attrID+id,vect);
            }
        }
        form.addTable(pairs);
    }
/** POST method implementation servlet.
 *  The method set the appropriate response content-type and invokes
 *  the processPost in a privileged context.
 * 
 * @param Reference to HttpServletRequest
 * @param Reference to HttpServletResponse 
 * @exception IOException
 * @exception ServletException 
 */
     
    public void doPost(final HttpServletRequest req, final HttpServletResponse res)
        throws IOException, ServletException
    {        
        // Same structure as doGet, except that exceptions other than IOException and
        // ServletException are printed to standard error with printStackTrace rather than logged.
        encoding = req.getCharacterEncoding();
        res.setContentType("text/html;charset=utf-8");

        try {
            try {                
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            processPost(req, res);
                            return null;
                        }
                   });
            } catch (PrivilegedActionException pae) {
                throw pae.getException();
            }
        } catch (IOException ioe) {
            throw ioe;
        } catch (ServletException se) {
            throw se;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
/** This is the actual privileged method which performs the submitted
 *  bundle, start level or configuration action and then redirects
 *  back to the SMFAdmin page.
 * 
 * @param Reference to HttpServletRequest
 * @param Reference to HttpServletResponse 
 * @exception IOException
 * @exception ServletException 
 */     
    public void processPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        Utils.setHeader(response);
        
        PrintWriter       out     = response.getWriter();
 
        // This parameter-name enumeration is created once and may be consumed by performAction or
        // by the fallback loop; the remove handling asks the request for a fresh one.
        Enumeration e             = request.getParameterNames();

        HttpSession session  = request.getSession();

        MessageFormat msg    = Utils.getMessageFormat(request, adminBundle);
   
        // bundleID stays -1 unless a branch identifies a bundle, and a non -1 value is stored as
        // BundleID before the redirect. The uninstall branch discards performAction's result, so
        // it never sets BundleID.
        long bundleID        = -1;
        
        // actionMessage goes to the session as bundlemsg for the detail page, while
        // addActionMessage feeds the shared list on the main page; left at its empty default,
        // bundlemsg is set to an empty string.
        String actionMessage = "";
    
        // Action codes: 1 start, 2 stop, 3 update, 4 uninstall.
        if (request.getParameter("start")!=null || request.getParameter("start1")!=null)
           bundleID = performAction(e,1,msg);
        else if (request.getParameter("stop")!=null || request.getParameter("stop1")!=null)
            bundleID = performAction(e,2,msg);
        else if (request.getParameter("update")!=null || request.getParameter("update1")!=null)
            bundleID = performAction(e,3,msg);
        else if (request.getParameter("uninstall")!=null || request.getParameter("uninstall1")!=null)
            performAction(e,4,msg);
        else if (request.getParameter("install")!=null) {
            
            // Only the first matching button in this chain is handled. The text typed into
            // bundleidentity is converted with the stored request encoding, and the buffer filled
            // by Utils.installBundle becomes the action message.
            String bundleIdentity = Utils.i18nConvert(request.getParameter("bundleidentity"), encoding);
            if (!Utils.isEmptyString(bundleIdentity)) {
                StringBuffer b=new StringBuffer();
                Utils.installBundle(bc,bundleIdentity,b,msg);
                addActionMessage(b.toString());                 
            }
            else
                addActionMessage(msg.getString("BUNDLE_INSTALL_FAILED"));                 
        }
        else if (request.getParameter("change")!=null){
        
            // Change bundle SL or framework SL.
            
            StartLevel sl = SMFAdminBundle.startLevel;
            
            // The change button comes from two forms: the main page posts activesl and initsl
            // without an id, while the detail page posts its hidden id and a bundlesl<id> field.
            if (sl != null) {
                int slval = -1;
                int islval = -1;
                if (request.getParameter("id")==null) {
                    try {
                        // Unparsable or missing levels leave -1, so the checks below report them;
                        // e.g. activesl=abc gives the invalid active level message and changes
                        // nothing, and initsl is only checked once activesl is positive.
                        slval = (new Integer(request.getParameter("activesl"))).intValue();
                        islval = (new Integer(request.getParameter("initsl"))).intValue();
                    } catch (Throwable t) {
                   
                    }
                    if (slval <= 0)
                        addActionMessage(msg.getString("BUNDLE_INVALID_ACTIVE_SL"));
                    else if (islval<=0)
                        addActionMessage(msg.getString("BUNDLE_INVALID_INIT_SL"));
                    else {
                        // The framework level is changed only when it differs from the current one
                        // and isProtectedBundleStateAffected finds that neither this admin bundle
                        // nor a persistently started HTTP bundle would end up above it.
                        if (slval!=sl.getStartLevel()) {
                            // Check whether protected bundles with persistently started property
                            // have a level higher than this level.
                            
                            if (!isProtectedBundleStateAffected(slval)) {
                                // The session id is added to SMFAdminBundle.fwActiveSL and
                                // activeSL is set in the session before setStartLevel is called,
                                // and both are undone if it throws; the block is synchronized on
                                // this servlet instance.
                                synchronized(this) {
                                    SMFAdminBundle.fwActiveSL.add(session.getId());
                                    session.putValue("activeSL","yes");
                                    try {
                                        sl.setStartLevel(slval);
                                    } catch (Exception ee) {
                                        session.removeValue("activeSL");
                                        SMFAdminBundle.fwActiveSL.remove(session.getId());
                                        SMFAdminBundle.logError("Exception while setting FW Active SL",ee);
                                    }
                                }
                                addActionMessage(msg.getString("BUNDLE_ACTIVE_SL_CHANGED"));
                           }
                           else
                                addActionMessage(msg.getString("BUNDLE_ACTIVE_SL_NOTCHANGED"));
                        }
                        // The initial bundle start level is compared and set independently of the
                        // active level, so one post can change both levels, one of them or
                        // neither.
                        if (islval!=sl.getInitialBundleStartLevel()) {
                            sl.setInitialBundleStartLevel(islval);
                            addActionMessage(msg.getString("BUNDLE_INIT_SL_CHANGED"));
                        }
                    }
                }
                else {
                    // A bundle level change from the detail page; bundleID keeps -1 if the id does
                    // not parse, and the BundleContext returns null for -1, which gives the
                    // invalid id message.
                    String id = request.getParameter("id");
                    try {
                        bundleID = Long.parseLong(id);
                    }catch (Throwable t) {
                    }
                    Bundle bundle = bc.getBundle(bundleID);
            
                    if (bundle == null)
                        addActionMessage(msg.getString("BUNDLE_INVALID_ID", new Object[] {id}));
                    else if (bundleID == 0)
                        addActionMessage(msg.getString("BUNDLE_PROTECTED_SL_ID", new Object[] {id}));
                    else {
                        // The system bundle is refused; for others the level is read from
                        // bundlesl<id>, and a non-number or missing field lands in the catch with
                        // the invalid level message, as does a level below 1, which
                        // StartLevel.setBundleStartLevel rejects with IllegalArgumentException.
                        String level = request.getParameter("bundlesl"+bundleID);
                        int bundlelevel = -1;
                        try {
                            bundlelevel = (new Integer(level)).intValue();
                            
                            // For protected bundles a move that would take a persistently started
                            // bundle above the active level is refused; an unchanged level adds no
                            // message at all.
                            if (!isProtectedBundleStateAffected(bundle,bundlelevel)) {
                                if (bundlelevel!=sl.getBundleStartLevel(bundle)) {
                                    sl.setBundleStartLevel(bundle,bundlelevel);
                                    addActionMessage(msg.getString(msg.getString("BUNDLE_BUNDLE_SL_CHANGED"),new Object[] {id}));
                                }
                            }
                            else {
                                actionMessage = msg.getString("BUNDLE_SL_NOTCHANGED");
                                addActionMessage(actionMessage);
                            }
                        } catch (Throwable t) {
                            actionMessage = msg.getString("BUNDLE_INVALID_SL");
                            addActionMessage(actionMessage);
                        }
                    }
                }
            } 
        }
        else if (request.getParameter("configure")!=null) {
           
            Long longValue = null;
            try {
                // A missing or malformed bundleID leaves bundleID at -1 and longValue null; an
                // unknown bundle redirects at once with BundleID -1 stored.
                longValue = new Long(request.getParameter("bundleID"));
                bundleID  = longValue.longValue();
            }catch (Throwable t) {
            }

            Bundle bundle = bc.getBundle(bundleID);

            if (bundle == null) {
                session.putValue("BundleID",new Long(-1));
                response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin", null)));
                return;
            }
            
            //  Check for the MetaType and Configuration Administration Availability
            
            if (adminBundle.metaType == null) {
                // Each early exit records its reason in bundlemsg and redirects to /smfadmin
                // without reaching the common tail, so BundleID is only set where these branches
                // do it themselves.
                session.putValue("bundlemsg",msg.getString("BUNDLE_NO_METATYPE_SERIVCE"));
                response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin", null)));
                return;
            } else if (adminBundle.configurationAdmin == null) {
                session.putValue("bundlemsg",msg.getString("BUNDLE_NO_CONFIGURATION_SERVICE"));
                response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin", null)));
                return;
            }
            
            MetaTypeProvider provider = null;
            String configError = null;
            String pids[] = (String[])null;
            String fpids[] = (String[])null;
            String locale = Utils.getLocale(request.getHeader("Accept-Language")).toString();
            
            try {
                provider = adminBundle.metaType.getMetaTypeProvider(bundle);
                pids = adminBundle.metaType.getPids(bundle);
                fpids = adminBundle.metaType.getFactoryPids(bundle);
            } catch (Throwable tt) {
                SMFAdminBundle.logError("Exception while getting MetaData",tt);
            }
            
            // Mirrors the check on the detail page; BundleID is kept in the session only when the
            // id parsed.
            if (provider == null || (pids == null && fpids == null)) {
                session.putValue("bundlemsg",msg.getString("BUNDLE_NO_CONFIGURATION"));
                if (bundleID!=-1) 
                    session.putValue("BundleID",longValue);
                    
                response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin", null)));
                return;
            }
            
            if (pids!=null) {
                for (int i=0 ; i<pids.length ; i++) {
                    
                    ObjectClassDefinition  ocd = null;
                    AttributeDefinition[]  adr = null;
                    AttributeDefinition[]  adp = null;
                    Configuration config = null;
                    Dictionary dtable;
                    
                    try {

                        // getConfiguration creates the configuration if absent, and its properties
                        // start as an empty Hashtable when there are none. Any failure here aborts
                        // the whole save with a no-access message and a redirect.
                        config = adminBundle.configurationAdmin.getConfiguration(pids[i],bundle.getLocation());
                        dtable = config.getProperties();

                        if (dtable == null)
                            dtable = new Hashtable();

                    } catch (Throwable t) {
                        
                        session.putValue("bundlemsg",msg.getString("BUNDLE_ERROR_NO_ACESS"));
                          
                        if (bundleID!=-1)
                            session.putValue("BundleID",longValue);
                                  
                        response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin",null)));
                        return;
                    }
                    
                    // Get the metadata information from MetaType service.
                    
                    boolean success = true;
                    
                    ocd = provider.getObjectClassDefinition(pids[i],locale);
                
                    // Required attributes check.
                
                    adr = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
                
                    // Required attributes are validated and written into the dictionary first,
                    // then optional ones; the first error stops both loops, stores the formatted
                    // error in configError and skips update for this PID, while later PIDs are
                    // still processed.
                    if (adr!=null) {
                        for (int j=0 ; j<adr.length ; j++) {
                            actionMessage = processConfigure(request,adr[j], dtable, ocd.getID(),true,msg);
                            if (!Utils.isEmptyString(actionMessage)) {
                                actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] {actionMessage,adr[j].getName()});
                                success = false;
                                configError = actionMessage;
                                break;
                            }
                        }
                    }
                
                    if (success) {
                        adp = ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
                        if (adp!=null) {
                            for (int k=0 ; k<adp.length ; k++) {
                                actionMessage = processConfigure(request,adp[k], dtable, ocd.getID(),false,msg);
                                if (!Utils.isEmptyString(actionMessage)) {
                                    actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] { actionMessage,adp[k].getName()});
                                    success = false;
                                    configError = actionMessage;
                                    break;
                                }
                            }
                        }
                    }
                    // update is called only when every required and optional attribute of this PID
                    // passed.
                    if (success) 
                        config.update(dtable);
                } 
            }
            if (fpids!=null) {
                for (int i=0 ; i<fpids.length ; i++) {
                    // Get the ObjectClassDefinition for this BundlePID
                    
                    ObjectClassDefinition ocd = provider.getObjectClassDefinition(fpids[i],locale);
                    // For each factory PID the same required-then-optional validation runs on
                    // every existing configuration of the factory, with that configuration's PID
                    // as field suffix, and then on the new-setting fields when their check box was
                    // posted.
                    AttributeDefinition[] adr = ocd.getAttributeDefinitions(ObjectClassDefinition.REQUIRED);
                    AttributeDefinition[] adp = ocd.getAttributeDefinitions(ObjectClassDefinition.OPTIONAL);
                    
                    Configuration confdata[] = (Configuration[])null;
                
                    try {
                        // A listConfigurations failure is logged and only this factory is skipped.
                        confdata = adminBundle.configurationAdmin.listConfigurations("(service.factoryPID="+fpids[i]+")");
                    } catch (Throwable ee) {
                        SMFAdminBundle.logError("Exception in listConfigurations", ee);
                        continue;
                    }
                    if (confdata!=null) {
                        for (int k=0 ; k<confdata.length ; k++) {
                            String fpid = confdata[k].getPid();
                        
                            Dictionary dtable;
                            boolean success = true;
                            dtable = confdata[k].getProperties();
                            if (dtable == null)
                                dtable = new Hashtable();
                            // Required attributes check.
                
                            if (adr!=null) {
                                for (int j=0 ; j<adr.length ; j++) {
                                    actionMessage = processConfigure(request,adr[j], dtable, confdata[k].getPid(),true,msg);
                                    if (!Utils.isEmptyString(actionMessage)) {
                                        actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] { actionMessage,adr[j].getName()});
                                        success = false;
                                        configError = actionMessage;
                                        break;
                                    }
                                }
                            }
                            if (success) {
                                if (adp!=null) {
                                    for (int l=0 ; l<adp.length ; l++) {
                                        actionMessage = processConfigure(request,adp[l], dtable, confdata[k].getPid(),false,msg);
                                        if (!Utils.isEmptyString(actionMessage)) {
                                            actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] { actionMessage,adp[l].getName()});
                                            success = false;
                                            configError = actionMessage;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (success) 
                                confdata[k].update(dtable);
                        }
                    }
                    // The new configuration is built in a fresh Hashtable from fields suffixed
                    // with the ObjectClassDefinition ID, and createFactoryConfiguration bound to
                    // the bundle's location is called only if every attribute passed.
                    if (request.getParameter("check"+ocd.getID())!=null) {
                        Hashtable addition = new Hashtable();
                        
                        boolean success = true;
                        
                        if (adr!=null) {
                            for (int j=0 ; j<adr.length ; j++) {
                                actionMessage = processConfigure(request,adr[j], addition, ocd.getID(),true,msg);
                                if (!Utils.isEmptyString(actionMessage)) {
                                    actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] { actionMessage,adr[j].getName()});
                                    success = false;
                                    configError = actionMessage;
                                    break;
                                }
                            }
                        }
                        if (success) {
                            if (adp!=null) {
                                for (int l=0 ; l<adp.length ; l++) {
                                    actionMessage = processConfigure(request,adp[l], addition, ocd.getID(),false,msg);
                                    if (!Utils.isEmptyString(actionMessage)) {
                                        actionMessage = msg.getString(msg.getString("BUNDLE_VALIDATE_ERROR"),new  Object[] { actionMessage,adp[l].getName()});
                                        success = false;
                                        configError = actionMessage;
                                        break;
                                    }
                                }
                            }
                        }
                        if (success) 
                            adminBundle.configurationAdmin.createFactoryConfiguration(fpids[i], bundle.getLocation()).update(addition);
                    }
                }
            }
            // configError holds the last failure over all PIDs and replaces whatever the final
            // processConfigure call returned; without a failure actionMessage keeps that last
            // result, null after a processed attribute or the initial empty string when none was
            // processed.
            if (configError != null)
                actionMessage = configError;
        }
        else {
            // Fallback for the list-edit and delete buttons, whose names carry a key: the first
            // parameter in enumeration order that starts with add, delete or remove decides the
            // action.
            boolean pidOk = false;
            String actionStr = null;
            
            while (e.hasMoreElements()) {
                String param = (String)e.nextElement();
                if (param.startsWith("add")) {
                    // add<key>: the txt<key> value, converted with the request encoding, is
                    // appended to the session Vector that fillConfigurationInfo stored under key,
                    // and bundleID comes from the hidden field. Example: button addportmy.pid
                    // appends the value of txtportmy.pid to the Vector under portmy.pid.
                    actionStr = param.substring(3);
                    Vector addVector = (Vector) session.getValue(actionStr);
                    addVector.add(Utils.i18nConvert(request.getParameter("txt"+actionStr), encoding));
                    bundleID = (new Long(request.getParameter("bundleID"))).longValue();
                    break;          
                }
                else if (param.startsWith("delete")) {
                    // delete<pid>: every configuration whose PID equals the suffix is deleted; if
                    // listing fails it is logged and the loop goes on to the next parameter.
                    Configuration configuration[] = (Configuration[])null;
                    try {
                        configuration = adminBundle.configurationAdmin.listConfigurations(null);
                    } catch (Throwable t) { 
                        SMFAdminBundle.logError("Unable to get Configuration information",t);
                    	continue;
                    }
                    if (configuration!=null) {
                        String pid = param.substring(6);
                        for (int index = 0 ; index < configuration.length ; index++) {
                            if (configuration[index].getPid().equals(pid))
                                configuration[index].delete();
                        }
                    }
                    break;  
                }
                else if (param.startsWith("remove")) {
                    // remove<key> only records the key here; the checked values are removed below
                    // using a fresh parameter enumeration.
                    actionStr = param.substring(6);
                    pidOk = true;
                    break;
                }
            }
        
            if (pidOk) {
                // Each posted check + value + key parameter gives its value by dropping the
                // five-letter prefix and the key suffix. Example: key portmy.pid (10 characters)
                // and parameter check8080portmy.pid (19 characters) give substring(5, 9) = 8080,
                // whose first occurrence is removed from the Vector.
                int len = actionStr.length();
                Vector aList = (Vector) session.getValue(actionStr);
                e = request.getParameterNames();
                while (e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    if (key.startsWith("check") && (key.endsWith(actionStr)))
                        aList.remove(key.substring(5,key.length()-len));
                }
                // bundleID is updated only when a non-empty bundleID field was posted.
                String bundleStr = request.getParameter("bundleID");
                if (bundleStr != null && bundleStr.length() > 0)
                    bundleID = (new Long(request.getParameter("bundleID"))).longValue();
            }
        }

        // Common tail for every branch that did not return early.
        if (bundleID != -1) 
            session.putValue("BundleID", new Long(bundleID));
        
        if (actionMessage == null) {
            session.removeValue("bundlemsg");
        }
        else {
            session.putValue("bundlemsg",actionMessage);
        }

        // Every path ends in a redirect to /smfadmin; the results travel through the session
        // values set above and the static message list.
        response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request,"/smfadmin",null)));
    }
/** This method is to check whether the proposed framework active start level
 *  would affect the SMFAdmin bundle or a persistently started HTTP bundle.
 * 
 * @param Framework Active Start Level.
 */    
    
    static boolean isProtectedBundleStateAffected(int activesl) {
        // The SMFAdmin bundle itself must stay within the active start level.
        if (activesl < SMFAdminBundle.startLevel.getBundleStartLevel(adminBundle.bc.getBundle()))
            return true;
		
        // After the check on this admin bundle above, each entry of SMFAdminBundle.httpRef is cast
        // to a ServiceReference and its registering bundle is checked, counting only when it is
        // persistently started. Example: admin bundle at level 3 and a requested level of 2 gives
        // true, and processPost leaves the level unchanged. Callers use this only when
        // SMFAdminBundle.startLevel is set.
        for (int i=0 ; i<SMFAdminBundle.httpRef.size() ; i++) {
            ServiceReference sr = (ServiceReference) SMFAdminBundle.httpRef.get(i);
            Bundle httpBundle = sr.getBundle();
            if ((activesl < SMFAdminBundle.startLevel.getBundleStartLevel(httpBundle)) && 
            (SMFAdminBundle.startLevel.isBundlePersistentlyStarted(httpBundle))) { 
                return true;
            }
        }
        return false;
    }
    
/** This method is to check whether the proposed start level for a protected
 *  bundle (system, SMFAdmin or HTTP bundle) with persistently started property
 *  would take it above the framework active start level. Other bundles are
 *  never considered affected.
 * 
 * @param Reference to bundle whose bundle start level has to be changed.
 * @param Proposed Bundle Start Level for the requested Bundle.
 */
    
    static boolean isProtectedBundleStateAffected(Bundle bundle,int bundleLevel) {
        
        // A protected bundle already above the active level is always allowed, as is any proposed
        // level at or below it. Example: active level 5, bundle at 3 and persistently started,
        // proposed 7 gives true; proposed 5 gives false, and the same bundle without the
        // persistent flag gives false for 7.
        if (((bundle.getBundleId()==0) || (bundle==adminBundle.bc.getBundle())) || (Utils.isHTTPBundle(bundle))) {
               
            int activeLevel = SMFAdminBundle.startLevel.getStartLevel();
                
            if (SMFAdminBundle.startLevel.getBundleStartLevel(bundle) > activeLevel) {
                // The Bundle is in either temp or resolved state irrespective of 
                // its persistently started property
                // Set Its state only after active start level goes below.
        
                return false;
            }
            else {
                // The Bundle Should be active only if the bundle is persistently
                // started. Otherwise it should not be active.
                if (bundleLevel <= activeLevel) {
                    return false;
                }
                if (SMFAdminBundle.startLevel.isBundlePersistentlyStarted(bundle)) {
                    return true;
                }
            }
            
        }
        
        return false;
    }
/** This method is used to parse and handle individual configuration items.
 * 
 * @returns Error String if the configuration items fails validation.
 * @param Reference to HttpServletRequest.
 * @param Reference to AttributeDefinition pertaining to the individual configuration attribute.
 * @param Reference to dictionary data to be updated for that PID.
 * @param Reference to PID or factory PID.
 * @param boolean value to determine whether present configuration attribute is a required one.
 * @param Reference to MessageFormat
 */
    
    private String processConfigure(HttpServletRequest request, AttributeDefinition ad, Dictionary dtable, String componentID, boolean req, MessageFormat msg) {
        String errMsg = null;
        Object attributeValue = null;
        String value          = null;
       
        // Parse and retreive the value for all the attributes requested.
        
        int attrType       = ad.getType();
        int attrCard       = ad.getCardinality();
        String attrID      = ad.getID();
        HttpSession  session = request.getSession();
            // Scalar Type
        
        if (attrCard == 0) {
            // Scalar values come from txt + attrID + componentID or, when that field is absent,
            // from select + attrID + componentID, each converted with the encoding stored by doGet
            // or doPost.
            value = Utils.i18nConvert(request.getParameter("txt"+attrID+componentID), encoding);
            
            if (value == null) {
                value =  Utils.i18nConvert(request.getParameter("select"+attrID+componentID), encoding);
            }
            attributeValue = null;               
            
            // Check whether the required attribute has valid value or not.
            if ( req && Utils.isEmptyString(value))
                return msg.getString(msg.getString("BUNDLE_EMPTY_REQUIRED_ATTRIBUTE"),new  Object[]{ad.getName()});
            
            // Validation runs for required attributes and for optional ones that have a value; an
            // empty optional value skips validation and is stored as getObject returns it, an
            // empty string unchanged.
            if ((req) ||
                (!req && !Utils.isEmptyString(value))) {
                errMsg = ad.validate(value);
                if (! Utils.isEmptyString(errMsg))
                    return errMsg;
            }
            try {
                // getObject turns the text into the attribute's type; a class that cannot be
                // loaded is reported, logged and returned as the error instead.
                dtable.put(attrID, getObject(attrType,value));
            } catch (NoClassDefFoundError e) {
                errMsg = msg.getString(msg.getString("BUNDLE_NO_CLASS"),new Object[] { e.getMessage()});
                SMFAdminBundle.logError(errMsg,e);
                return errMsg;
            }
        }
        else {
            // List attributes read the Vector that fillConfigurationInfo left in the session under
            // attrID + componentID and remove it, so the detail page must have been rendered in
            // this session first.
            Vector vect = (Vector) session.getValue(attrID+componentID);
            session.removeValue(attrID+componentID);
            int vectSize = vect.size();
            attributeValue = null;
            if ( req || ( (!req) && (vectSize > 0) ) ) {
    
                // Vector.toString gives [a, b]; stripping the brackets validates the values as the
                // comma-separated text a, b.
                String strValue = (vect.toString());
                errMsg          = ad.validate(strValue.substring(1,strValue.length()-1));
                if (!Utils.isEmptyString(errMsg))
                    return errMsg;
            }
            // Negative cardinality stores a Vector of typed objects; positive cardinality stores a
            // typed array, a primitive array for the primitive types.
            if (attrCard < 0) {
                Vector fVect = new Vector(vectSize);
                try {
                    for (int k=0 ; k<vectSize ; k++) 
                        fVect.add(getObject(attrType,(vect.get(k)).toString()));
                    dtable.put(attrID,fVect);
                    return null;
                } catch (NoClassDefFoundError e) {
                    errMsg = msg.getString(msg.getString("BUNDLE_NO_CLASS"),new Object[] { e.getMessage()});
                    SMFAdminBundle.logError(errMsg,e);
                    return errMsg;
                }
             }
             else {
                switch(attrType) {
                    case AttributeDefinition.STRING :
                        String[] strArray = new String[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            strArray[k] = (String)vect.get(k);
                        dtable.put(attrID,strArray);
                        break;
                    case AttributeDefinition.BOOLEAN :
                        boolean boolArray[] = new boolean[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            boolArray[k] = Boolean.valueOf((String)vect.get(k)).booleanValue();
                        dtable.put(attrID,boolArray);
                        break;
                    case AttributeDefinition.DOUBLE :
                        double[] dblArray = new double[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            dblArray[k] =(Double.parseDouble((String)vect.get(k)));
                        dtable.put(attrID,dblArray);
                        break;
                    case AttributeDefinition.FLOAT :
                        float[] fltArray = new float[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            fltArray[k] = (Float.parseFloat((String)vect.get(k)));
                        dtable.put(attrID,fltArray);
                        break;
                    case AttributeDefinition.INTEGER :
                        int[] intArray = new int[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            intArray[k] = (Integer.parseInt((String)vect.get(k)));
                        dtable.put(attrID,intArray);
                        break;
                    case AttributeDefinition.BYTE :
                        byte[] byteArray = new byte[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            byteArray[k] = (Byte.parseByte((String)vect.get(k)));
                        dtable.put(attrID,byteArray);
                        break;
                    case AttributeDefinition.CHARACTER :
                        char[] charArray = new char[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            charArray[k] = ((String)vect.get(k)).charAt(0);
                        dtable.put(attrID,charArray);
                        break;
                    case AttributeDefinition.LONG :
                        long[] longArray = new long[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            longArray[k] = Long.parseLong((String)vect.get(k));
                        dtable.put(attrID,longArray);
                        break;
                    case AttributeDefinition.SHORT :
                        short[] shortArray = new short[vectSize];
                        for (int k=0 ; k<vectSize ; k++)
                            shortArray[k] = (Short.parseShort((String)vect.get(k)));
                        dtable.put(attrID,shortArray);
                        break;
                    // BigDecimal and BigInteger construction sit in their own try blocks so that a
                    // NoClassDefFoundError becomes the localized no-class message.
                    case AttributeDefinition.BIGDECIMAL : 
                        try {
                            BigDecimal[] bigDArray = (BigDecimal[])null;
                            bigDArray = new BigDecimal[vectSize];
                            for (int k=0 ; k<vectSize ;k++)
                                bigDArray[k] = new BigDecimal((String)vect.get(k));
                            dtable.put(attrID,bigDArray);
                            break;
                        } catch (NoClassDefFoundError e) {
                            errMsg = msg.getString(msg.getString("BUNDLE_NO_CLASS"),new Object[] { e.getMessage()});
                            SMFAdminBundle.logError(errMsg,e);
                            return errMsg;
                        }
                    case AttributeDefinition.BIGINTEGER :
                        try {
                            BigInteger[] bigIArray = (BigInteger[])null;
                            bigIArray = new BigInteger[vectSize];
                            for (int k=0 ; k<vectSize ;k++)
                                bigIArray[k] = new BigInteger((String)vect.get(k));
                            dtable.put(attrID,bigIArray);
                            break;
                        }catch (NoClassDefFoundError e) {
                            errMsg = msg.getString(msg.getString("BUNDLE_NO_CLASS"),new Object[] {e.getMessage()});
                            SMFAdminBundle.logError(errMsg,e);
                            return errMsg;
                        }
            }
        }
    }
    // Reached after a successful store, or for a type code the switch does not cover, in which
    // case nothing is stored and null is returned.
    return null;
    }
/** This method is used to perform the action given by the Parameters as 
 *  <checkxxxx>(where xxxx is the bundle Id
 * 
 * @param Enumeration of Parameters.
 * @param Action to be performed.  
 * @param Reference to MessageFormat
 */
    
    private long performAction(Enumeration param, int action, MessageFormat msg) {
        // Walks the posted parameter names once: each name starting with check is parsed as a
        // bundle id after its first five characters and acted on with Utils.bundleAction, unless
        // the bundle is unknown or protected, which only adds a message. An id parameter anywhere
        // in the list makes the method return the last parsed bundle id; the main list posts no
        // id, so it gets -1.
        boolean found = false;
        long bundleid = -1;
        while (param.hasMoreElements()) {
            String actionString = (String)param.nextElement();
            if (actionString.equalsIgnoreCase("id"))
                found = true;
            if (actionString.startsWith("check")) {
                // Example: check12 gives bundle id 12.
                bundleid = Long.parseLong(actionString.substring(5));
                Bundle b = bc.getBundle(bundleid);
                if (b == null)
                    addActionMessage(msg.getString("BUNDLE_INVALID_ID", new Object[] {actionString.substring(5)}));
                else if (bundleid!=0 && (b!=bc.getBundle()) && !Utils.isHTTPBundle(b))                    
                    addActionMessage(Utils.bundleAction(b,action,msg));
                else {
                    addActionMessage(msg.getString(msg.getString("BUNDLE_NO_OP"), new Object[]{b.getLocation() }));
                }
            }
        }
        // On the detail page the hidden check<id> and id fields make this return that bundle's id.
        if (found)
            return bundleid;
        else 
            return -1;
    }
/** Method to get the Corresponding state images for individual bundles.
 *  
 * 
 * @param Bundles State.
 */

    private String getStateImage(int bundleState, MessageFormat msg) {
        // Known states become an img tag under /staticcontent with a localized alt text, STARTING
        // and STOPPING sharing one icon. Any other state, such as Bundle.UNINSTALLED (1), returns
        // the state in hex followed by a colon, e.g. 1:, with no image.
        StringBuffer result = new StringBuffer("<img src=\"/staticcontent");
        
        switch (bundleState) {
            case Bundle.INSTALLED : result.append("/installed.gif\" alt=\""+msg.getString("BUNDLE_INSTALLED")+"\">");break;
            case Bundle.RESOLVED :  result.append("/resolved.gif\" alt=\""+msg.getString("BUNDLE_RESOLVED")+"\">");break;
            case Bundle.ACTIVE :    result.append("/running.gif\" alt=\""+msg.getString("BUNDLE_RUNNING")+"\">"); break;
            case Bundle.STARTING :  result.append("/temporary.gif\" alt=\""+msg.getString("BUNDLE_STARTING")+"\">");break;
            case Bundle.STOPPING :  result.append("/temporary.gif\" alt=\""+msg.getString("BUNDLE_STOPPING")+"\">");break;
            default :               return Integer.toHexString(bundleState) + ":";
        }
        return result.toString();
    }
/** Method to get the Corresponding state name for individual bundles.
 * 
 * @param Bundles State.
 */

    private String getStateName(int i,MessageFormat msg) {
        // Unknown states return the hex value without a colon, e.g. Bundle.UNINSTALLED (1) gives
        // 1.
        switch (i) {
            case Bundle.INSTALLED : return msg.getString("BUNDLE_INSTALLED");
            case Bundle.RESOLVED :  return msg.getString("BUNDLE_RESOLVED");
            case Bundle.ACTIVE :    return msg.getString("BUNDLE_RUNNING"); 
            case Bundle.STARTING :  return msg.getString("BUNDLE_STARTING");
            case Bundle.STOPPING :  return msg.getString("BUNDLE_STOPPING");
            default :               return Integer.toHexString(i);
        }
    }
/** Method to get the Corresponding Data Type for every Configuration entry.
 * 
 * @param AttributeType. 
 */
    
    private String getTypeString(int attrType) {
    
        switch(attrType) {
            case AttributeDefinition.BIGDECIMAL : return "BigDecimal"; 
            case AttributeDefinition.BIGINTEGER : return "BigInteger";
            case AttributeDefinition.BOOLEAN    : return "Boolean";
            case AttributeDefinition.BYTE       : return "Byte";
            case AttributeDefinition.CHARACTER  : return "Character";
            case AttributeDefinition.DOUBLE     : return "Double";
            case AttributeDefinition.FLOAT      : return "Float";
            case AttributeDefinition.INTEGER    : return "Integer";
            case AttributeDefinition.LONG       : return "Long";
            case AttributeDefinition.SHORT      : return "Short";
            case AttributeDefinition.STRING     : return "String";
        }
        // An unknown type code is returned as its decimal number, e.g. code 99 gives the text 99.
        return (new StringBuffer().append(attrType)).toString();
    }
/** Method to get the corresponding Type Object for a Configuration entry 
 *  with type as String value.
 * 
 * @param AttributeType.
 * @param Corresponding String value for a typed object. 
 */
    
    private Object getObject(int type, String value) throws NoClassDefFoundError {
        // Input that Utils.isEmptyString treats as empty is returned as given, so a blank optional
        // field stores that text instead of a typed value.
        if (Utils.isEmptyString(value))
            return value;
            
        switch(type) {
            case AttributeDefinition.BIGDECIMAL : return new BigDecimal(value); 
            case AttributeDefinition.BIGINTEGER : return new BigInteger(value);
            case AttributeDefinition.BOOLEAN    : return new Boolean(value);
            case AttributeDefinition.BYTE       : return new Byte(value);
            // Only the first character is kept, e.g. xyz gives x. Malformed numbers make the
            // wrapper constructors throw NumberFormatException to the caller.
            case AttributeDefinition.CHARACTER  : return new Character(value.charAt(0));
            case AttributeDefinition.DOUBLE     : return new Double(value);
            case AttributeDefinition.FLOAT      : return new Float(value);
            case AttributeDefinition.INTEGER    : return new Integer(value);
            case AttributeDefinition.LONG       : return new Long(value);
            case AttributeDefinition.SHORT      : return new Short(value);
            case AttributeDefinition.STRING     : return value;
        }
        return value;
    }
/** This method is to convert array from object to Vector.
 *  
 * 
 * @param Vector into which the object values are entered.
 * @param Object of Typed Array to be put up
 * @param AttributeType.
 */    
    
    private boolean fillVector(Vector vect, Object objArray, int type) {
        // Converts a typed array read from a configuration dictionary into a Vector of strings for
        // display, e.g. an int array {80, 8080} gives 80 and 8080. It returns false and leaves the
        // Vector empty for a type code it does not know or when a class fails to load.
        try {
            switch(type) {
                case AttributeDefinition.BOOLEAN    : 
                                               boolean blnArray[] = (boolean[])objArray;
                                               for (int m=0 ; m < blnArray.length ; m++)
                                                    vect.add((new Boolean(blnArray[m])).toString());
                                               return true;
                case AttributeDefinition.DOUBLE     : 
                                               double dblArray[] = (double[])objArray;
                                               for (int m=0 ; m < dblArray.length ; m++)
                                                    vect.add((new Double(dblArray[m])).toString());
                                               return true;
                case AttributeDefinition.FLOAT      : 
                                               float fltArray[] = (float[])objArray;
                                               for (int m=0 ; m < fltArray.length ; m++)
                                                    vect.add((new Float(fltArray[m])).toString());
                                                return true;
                case AttributeDefinition.INTEGER    :
                                                int iArray[] = (int[])objArray;
                                                for (int m=0 ; m < iArray.length ; m++) 
                                                    vect.add((new Integer(iArray[m])).toString());
                                                return true;
                case AttributeDefinition.LONG       :
                                            long lArray[] = (long[])objArray;
                                            for (int m=0 ; m < lArray.length ; m++) 
                                                vect.add((new Long(lArray[m])).toString());
                                            return true;
                case AttributeDefinition.SHORT      :
                                              short sArray[] = (short[])objArray;
                                              for (int m=0 ; m < sArray.length ; m++) 
                                                  vect.add((new Short(sArray[m])).toString());
                                                return true;
                case AttributeDefinition.CHARACTER  :
                                              char cArray[] = (char[])objArray;
                                              for (int m=0 ; m < cArray.length ; m++) 
                                                vect.add((new Character(cArray[m])).toString());
                                              return true;
                case AttributeDefinition.BYTE       :
                                            byte byArray[] = (byte[])objArray;
                                            for (int m=0 ; m < byArray.length ; m++) 
                                                vect.add((new Byte(byArray[m])).toString());
                                                return true;
                case AttributeDefinition.STRING     :
                                            String stArray[] = (String[])objArray;
                                            for (int m=0 ; m < stArray.length ; m++) 
                                                vect.add(stArray[m]);
                                            return true;
                case AttributeDefinition.BIGDECIMAL :
                                              BigDecimal bdArray[] = (BigDecimal[])objArray;
                                              for (int m=0 ; m<bdArray.length ; m++)
                                                vect.add(bdArray[m].toString());
                                                return true;
                case AttributeDefinition.BIGINTEGER :
                                              BigInteger biArray[] = (BigInteger[])objArray;
                                              for (int m=0 ; m<biArray.length ; m++) 
                                                vect.add(biArray[m].toString());
                                                return true;
            }
        } catch (NoClassDefFoundError e) {
            SMFAdminBundle.logError("Missing Class",e);
            vect.clear();
            return false;
        }
        return false;
    }
    
/** Method to add any action performed into a display message Vector.
 * 
 *  This information is displayed in the admin message area as action messages. 
 * @param Action Message to be added to display list.
 */
    
    public static void addActionMessage(String value) {
        // Each message gets a trailing newline and is appended, in call order, to the static list
        // shared by all instances and requests.
        displayMessage.add(value+"\n");
    }
/** Method to get the Action Messages as one Display Message, newest first,
 *  which is shown in the admin message text area of the bundle page.
 *  
 * 
 * @param Reference to MessageFormat. 
 */
    
    private String getDisplayMessage(MessageFormat msg) {
        // Messages are emitted from the last added to the first, each formatted with its 1-based
        // position. Example: with three stored messages the output starts with number 3, the
        // newest.
        StringBuffer buffer = new StringBuffer();
        int len = displayMessage.size();
        for (int i=len-1 ; i>=0 ; i--) {
            String temp = (String) displayMessage.get(i);
            buffer.append(msg.getString(msg.getString("BUNDLE_ADMIN_MSG"),new Object[] { (new Integer(i+1)).toString(), temp }));
        }
        return buffer.toString();
    }
}
