/*
 * Serves the HTML pages of an OSGi UserAdmin console as a servlet: a list of all roles, forms to
 * create users and groups, and a detail page for one role's properties, credentials and members.
 * Each GET renders a page from the UserAdmin service plus per-session draft state. Each POST
 * changes either the service or that draft, then redirects back to a GET URL. The draft
 * properties, the chosen members and the typed name live in the HTTP session between those round
 * trips. Two static name lists, kept current by roleChanged, drive the role table and the member
 * pickers.
 */
package com.ibm.osg.smfadmin;

import com.ibm.pvc.msg.MessageFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdminEvent;
import org.osgi.service.useradmin.UserAdminListener;

/**
 * One instance serves both as the servlet and as a UserAdminListener, so the events it receives
 * update the same static lists its pages read.
 */
public class UserAdmn extends HttpServlet implements UserAdminListener {
  
  /**
   * Names of existing groups and users, shared by every instance of the class. Entries are added
   * and removed only through groupSSC and userSSC in roleChanged, never written directly here.
   */
  static public Vector groupRole = new Vector(1);
  static public Vector userRole = new Vector(1);
  /**
   * Each Sorter is built over its backing Vector, so names added through userSSC or groupSSC
   * become visible in userRole or groupRole, which the pages then read by index.
   */
  static public Sorter userSSC = new Sorter(userRole);
  static public Sorter groupSSC = new Sorter(groupRole);
  SMFAdminBundle adminBundle;
  BundleContext bc = null;
  /**
   * Holds the character encoding of the current request, captured at the start of doGet and
   * doPost. Every later Utils.i18nConvert call on parameter names and values uses it.
   */
  private String encoding = null;
  
  /**
   * Keeps the bundle for its userAdmin service and message catalogue, and copies its
   * BundleContext.
   */
  public UserAdmn(SMFAdminBundle adminBundle) {
    this.adminBundle = adminBundle;
    bc = adminBundle.bc;
  }

  /**
   * Makes sure the session holds its draft containers before any page code runs, then renders the
   * page inside a privileged block.
   */
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
    // The encoding is read before any parameter is used, so the conversions in this request see
    // the right charset.
    encoding = req.getCharacterEncoding();
    res.setContentType("text/html;charset=utf-8");
    HttpSession session = req.getSession();
    // The FirstTime marker makes this setup run once per session. The empty tables and vectors
    // created here are mutated in place later, so every later lookup of userProps, groupProps,
    // basicRole or requiredRole can cast without a null check.
    if (session.getValue("FirstTime") == null) {
      session.putValue("FirstTime", "");    
      session.putValue("userProps", new Hashtable(1));
      session.putValue("groupProps", new Hashtable(1));
      session.putValue("basicRole", new Vector(1));
      session.putValue("requiredRole", new Vector(1));
    }  
    
    
    // processGet runs under AccessController.doPrivileged, so the page code uses this bundle's own
    // permissions rather than those of the caller's stack.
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
      } catch (PrivilegedActionException e) {
        // The checked exception thrown inside run() arrives wrapped, so it is unwrapped here, and
        // the outer catches can rethrow IOException and ServletException unchanged to the
        // container.
        throw e.getException();
      }
    } catch (IOException e) {
      throw e;
   } catch (ServletException e) {
      throw e;
    } catch (Exception e) {
      // Any other failure is logged and not rethrown, so the client may get a partly written page
      // instead of an error status.
      SMFAdminBundle.logError("Exception in UserAdmin page", e);
    } 
  }
      
    /**
     * Chooses the page from the query parameters, in priority order: create-user form,
     * create-group form, single-role view, and otherwise the list of all roles. Every path except
     * the early return for a missing service ends with Utils.closePage.
     */
    private void processGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Utils.setHeader(response);
        PrintWriter output = response.getWriter();
        
        MessageFormat mf = Utils.getMessageFormat(request, adminBundle);
        String tab_admin = mf.getString("ADMINISTRATION");
        String tab_name = mf.getString("USER_ADMIN");
        // With no UserAdmin service bound, only a notice page is written. Every branch below
        // dereferences userAdmin, so this return guards them all.
        if (adminBundle.userAdmin == null) {
            Utils.writeTitle(output, "", tab_name, mf.getString("USER_ADMIN_NO_SERVICE"), tab_admin, mf);
            Utils.closePage(output, mf);
            return;
        }
        if (request.getParameter("createuser") != null) {
            createUserGet(request, response, mf);
        }
        else if (request.getParameter("creategroup") != null) {
            if (request.getParameter("showprop") != null)
                createGroupGet(request, response, true, mf);
            else
                createGroupGet(request, response, false, mf);
        }
        else if (request.getParameter("showrole") != null || request.getParameter("rolename") != null) {
            // rolename on its own is enough to open a role, so redirects that carry only rolename,
            // such as the one after Remove, land here as well.
            showRoleGet(request, response, mf);
        }
        else {//list of roles
            String name_name = mf.getString("NAME");
            String name_type = mf.getString("TYPE");
            String name_delete = mf.getString("DELETE");
            String middle="";
            // The form posts back to this same page without extra parameters. With no createuser,
            // creategroup or user field present, processPost treats the submission as a bulk
            // delete of the ticked roles.
            String createUser = Utils.constructURI(request, null);
            Utils.writeTitle(output, middle, tab_name, mf.getString("USER_ADMIN_ROLES"), tab_admin, mf);
            HTMLForm topForm = new HTMLForm("POST", response.encodeURL(createUser), "");
            HTMLTable topTable = new HTMLTable(0, "non-data");
            // This table of links to the create pages is added both above and below the role
            // table, using the same HTMLTable object twice.
            topTable.createRow(new String[]{"<A href="+'\"'+response.encodeURL(Utils.constructURI(request, new String[]{"createuser=true"}))+'\"'+ '>'+mf.getString("USER_ADMIN_CREATE_NEWUSER")+"</A>", 
                   " ",
                   "<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"creategroup=true"}))+'\"'+ '>'+mf.getString("USER_ADMIN_CREATE_NEWGROUP")+"</A> "  });            
            topForm.addTable(topTable);
            topForm.addBreak(1);
            topForm.addInput("submit", "delete", name_delete, name_delete, false);
            topForm.addBreak(2);
            // Only sort=desc flips the order. A missing value, or any other value, gives
            // ascending.
            String sort = request.getParameter("sort");
            boolean order = false;
            if (sort != null && sort.equals("desc")) {
                order = true;
            }
            HTMLTable table = new HTMLTable(1, mf.getString("USER_ADMIN_TABLE_SUMMARY"),"main");
            // Rows have to be filled before the heading is built, because the heading's Select
            // label points at the id of the first checkbox, which only fillRoleTable knows.
            String first_check = fillRoleTable(table, order, request, response, mf);
            String select_check = HTMLForm.constructLabel(mf.getString("SELECT"), first_check, false);
            // The type-column link always requests the opposite order. Example: the page is in
            // desc, so the link carries sort=asc and the descending arrow image is shown.
            if (order) 
              table.createHeading(new String[] {name_name, "<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"sort=asc"}))+ '\"' + '>'+name_type + "</A> <img src=\"" + "/staticcontent" + "/desc.gif\" alt=\"" + mf.getString("DESCENDING") + "\">", select_check});
            else
              table.createHeading(new String[] {name_name, "<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"sort=desc"}))+ '\"' + '>'+name_type + "</A> <img src=\"" + "/staticcontent" + "/asc.gif\" alt=\"" + mf.getString("ASCENDING") + "\">", select_check});
            // The same Delete button sits above and below the table. Both have the name delete,
            // and processPost acts only on the check-prefixed fields, so either button gives the
            // same result.
            topForm.addTable(table);
            
            topForm.addBreak(1);
            topForm.addInput("submit", "delete", name_delete, name_delete, false); 
            topForm.addBreak(2);           
            topForm.addTable(topTable);
            output.print(topForm.construct());
        }//list of roles
        Utils.closePage(output, mf);
        
    }


    /**
     * Adds one row per role: a link to its detail page, its type, and a delete checkbox named
     * "check" plus the role name. It returns the name of the first checkbox written, or null when
     * there are no rows.
     */
    private String fillRoleTable(HTMLTable table, boolean order, HttpServletRequest request, HttpServletResponse response, MessageFormat mf) {
  
        String type_user = mf.getString("USER_ADMIN_USER");
        String type_group = mf.getString("USER_ADMIN_GROUP");
        String type_role = mf.getString("USER_ADMIN_ROLE");
        String name_delete = mf.getString("BUNDLE_TITLE_DELETION");
        
        String first_check = null;
        
        // The "order" here is by type: descending lists users, then user.anyone, then groups, and
        // ascending lists groups, then user.anyone, then users. Within each type the names keep
        // the order of the static vectors.
        if (order) { // descent order
            int size = userRole.size();
            for (int i=0; i < size; i++) {
                String roleName = (String)userRole.get(i);
                // processPost strips exactly five characters ("check") from these names to recover
                // the role. Example: the role admin gives checkadmin, which gives back admin.
                String checkname = "check" + roleName;
                if (first_check == null)
                    first_check = checkname;
                table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+URLEncoder.encode(roleName)}))+ '\"' + '>' + escapeHtml(roleName) + "</A>",
                                              type_user,
                                              HTMLForm.constructInput("checkbox", checkname, checkname, name_delete,false)});
            }
            // The predefined user.anyone role is not kept in either static list, so it is asked
            // for from the service and shown with the type Role. Its checkbox is built with a
            // different final flag from the others.
            if (adminBundle.userAdmin.getRole("user.anyone") != null) {
                if (first_check == null)
                    first_check = "checkuser.anyone";
                table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+"user.anyone"}))+ '\"' + '>' + " user.anyone " + "</A>",
                                              type_role,
                                              HTMLForm.constructInput("checkbox", "checkuser.anyone", "checkuser.anyone", name_delete, true)});
            }
            size = groupRole.size();
            for (int i=0; i < size; i++) {
                String roleName = (String)groupRole.get(i);
                String checkname = "check" + roleName;
                if (first_check == null)
                    first_check = checkname;
                table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+URLEncoder.encode(roleName)}))+ '\"' + '>' + escapeHtml(roleName) +"</A>" ,
                                              type_group,
                                              HTMLForm.constructInput("checkbox", checkname, checkname, name_delete,false)});
            }
      }
      else { // ascent order
          // Mirror of the descending branch with the user and group blocks swapped, and
          // user.anyone still in the middle.
          int size = groupRole.size();
          for (int i=0; i < size; i++) {
              String roleName = (String)groupRole.get(i);
              String checkname = "check" + roleName;
              if (first_check == null)
                  first_check = checkname;
              table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+URLEncoder.encode(roleName)}))+ '\"' + '>' + escapeHtml(roleName) + "</A>",
                                            type_group,
                                            HTMLForm.constructInput("checkbox", checkname, checkname, name_delete,false)});
          }
          if (adminBundle.userAdmin.getRole("user.anyone") != null) {
              if (first_check == null)
                first_check = "checkuser.anyone";
              table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+"user.anyone"}))+ '\"' + '>' + " user.anyone " +"</A>",
                                            type_role,
                                            HTMLForm.constructInput("checkbox", "checkuser.anyone", "checkuser.anyone", name_delete, true)});
          }
          size = userRole.size();
          for (int i=0; i < size; i++) {
              String roleName = (String)userRole.get(i);
              String checkname = "check" + roleName;
              if (first_check == null)
                    first_check = checkname;
              table.createRow(new String[] {"<A href=\"" + response.encodeURL(Utils.constructURI(request, new String[]{"showrole", "rolename="+URLEncoder.encode(roleName)}))+ '\"' + '>' + escapeHtml(roleName) +"</A>",
                                            type_user,
                                            HTMLForm.constructInput("checkbox", checkname, checkname, name_delete,false)});
         }
      }  
      // Null is returned only when there are no users, no groups and no user.anyone role. The
      // caller still passes it to the label.
      return first_check;
    }        

    /**
     * Replaces the five HTML-special characters with entities so a role name can be placed in
     * element text. Example: a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input gives back
     * null.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    /**
     * Renders the create-user form from session draft state: the name typed last time, the pending
     * property table, and fields to add one more property.
     */
    private void createUserGet(HttpServletRequest request, HttpServletResponse response, MessageFormat mf) throws IOException, ServletException {
        PrintWriter output = response.getWriter();
        HttpSession session = request.getSession();
        String tab_name = mf.getString("USER_ADMIN_CREATE_NEWUSER");
        String lab_name = mf.getString("USER_ADMIN_USER_NAME");
        String createUser = Utils.constructURI(request, null);
        String msg = request.getParameter("msg");
        // msg arrives URL-encoded from the redirect built in createUserPost after a failed create.
        // It is shown as the middle part of the title.
        if (msg != null)
          msg = URLDecoder.decode(msg);
        Utils.writeTitle(output, Utils.isEmptyString(msg)?"" : msg, tab_name, tab_name, mf.getString("ADMINISTRATION"), mf);
        HTMLForm topform = new HTMLForm("POST", response.encodeURL(createUser), "");
        // userName is stored on every create-user POST, so the name field keeps what was typed
        // across the add and remove property round trips.
        String curName = (String) session.getValue("userName");
        
        HTMLTable table = new HTMLTable(0,"non-data");
        table.createRow(new String[] {HTMLForm.constructLabel(lab_name, "txtusername", false),
                                      HTMLForm.constructText("txtusername", "20", Utils.isEmptyString(curName)?"" : curName, lab_name),
                                      HTMLForm.constructInput("submit", "create", mf.getString("USER_ADMIN_CREATE_USER"), mf.getString("USER_ADMIN_CREATE_USER"), false),
                                      HTMLForm.constructInput("submit", "cancel", mf.getString("USER_ADMIN_CANCEL"), mf.getString("USER_ADMIN_CANCEL"), false)});
        topform.addTable(table);
        topform.addBreak(1);
        // The draft Hashtable keys carry a one-character type prefix, which createPropertySection
        // removes for display.
        createPropertySection(topform, (Hashtable)session.getValue("userProps"), mf);
        createNewPropSection(topform, false, mf);
        // This hidden field makes processPost send the submission to createUserPost, whichever
        // button was pressed.
        topform.addInput("hidden", "createuser", "createuser", "Hidden", false);
        output.write(topform.construct());    
    }
    
    
    /**
     * Renders the create-group form. The name field and buttons are always present, and below them
     * either the pending properties or the member picker appears, depending on shownProps.
     */
    private void createGroupGet(HttpServletRequest request, HttpServletResponse response, boolean shownProps, MessageFormat mf) throws IOException, ServletException  {
        PrintWriter output = response.getWriter();
        HttpSession session = request.getSession();
        String tab_name = mf.getString("USER_ADMIN_CREATE_NEWGROUP");
        String lab_name = mf.getString("USER_ADMIN_CREATE_GROUP");
        String createUser = Utils.constructURI(request, null);
        String msg = request.getParameter("msg");
        if (msg != null)
          msg = URLDecoder.decode(msg);
        Utils.writeTitle(output, Utils.isEmptyString(msg)?"" : msg, tab_name, tab_name, mf.getString("ADMINISTRATION"), mf);
        HTMLForm topform = new HTMLForm("POST", response.encodeURL(createUser), "");
        HTMLTable subtable = new HTMLTable(0,"non-data");
        
        // The draft group name is kept under its own session key, so a user draft and a group
        // draft do not overwrite each other.
        String curName = (String) session.getValue("groupName");
        subtable.createRow(new String[] {HTMLForm.constructLabel(lab_name, "txtusername", false),
                                         HTMLForm.constructText("txtusername", "20", Utils.isEmptyString(curName)?"" : curName, lab_name),
                                         HTMLForm.constructInput("submit", "create", mf.getString("USER_ADMIN_CREATE_GROUP"), mf.getString("USER_ADMIN_CREATE_GROUP"), false),
                                         HTMLForm.constructInput("submit", "cancel", mf.getString("USER_ADMIN_CANCEL"), mf.getString("USER_ADMIN_CANCEL"), false)});
        topform.addTable(subtable);
        topform.addBreak(1);
        HTMLTable subtable2 = new HTMLTable(0,"non-data");
        // These buttons post back to createGroupPost, which redirects with showprop or showmembers
        // to swap the lower section.
        subtable2.createRow(new String[] {HTMLForm.constructInput("submit", "switchprop", mf.getString("USER_ADMIN_PROPS"), mf.getString("USER_ADMIN_PROPS"), false),
                                          HTMLForm.constructInput("submit", "switchmember", mf.getString("USER_ADMIN_MEMBERS"), mf.getString("USER_ADMIN_MEMBERS"), false)});                                                                                                                    
        topform.addTable(subtable2);
        topform.addBreak(1);
        
        
        // Without showprop, for example on the first visit or after showmembers, the member picker
        // is shown.
        if (shownProps) {
            createPropertySection(topform, (Hashtable)session.getValue("groupProps"), mf);
            createNewPropSection(topform, false, mf);
        }
        else {
            // No name is excluded here, because the group does not exist yet, so every listed
            // group is offered.
            createMemberSection(topform, (Vector)session.getValue("basicRole"), (Vector)session.getValue("requiredRole"), null, mf, mf.getString("USER_ADMIN_NEW_ROLE"));
        }
        // Routes every submission of this form to createGroupPost in processPost.
        topform.addInput("hidden", "creategroup", "creategroup", "Hidden", false);
        output.print(topform.construct()); 
    } 
    
    
    /**
     * Lists the draft properties of a role not yet created. Each key is stored as a type letter
     * plus the name, where c marks a credential and p a property, as set by addProps.
     */
    private void createPropertySection(HTMLForm topform, Dictionary props, MessageFormat mf) {
        topform.addPlainText(mf.getString("USER_ADMIN_PROPS"), 2);
        Enumeration allProps = props.keys();
        String first_check = null;
        if (allProps.hasMoreElements()) { 
            HTMLTable propTable = new HTMLTable(1, mf.getString("USER_ADMIN_PROPSTABLE_SUMMARY1"), "props-1");
            while (allProps.hasMoreElements()) {       
                 boolean isCredential = false;
                 // Keys and values are cast to String, so the dictionary must hold only strings,
                 // which addProps guarantees.
                 String key = (String)allProps.nextElement();
                 String value = (String)props.get(key);
                 // Only the first character is tested. Example: key cpin is shown as pin of type
                 // credential, and key pcolor is shown as color of type property.
                 if (key.startsWith("c"))
                     isCredential = true;
                 
                 if (first_check == null)
                    first_check = "check" + key;
                 // The checkbox keeps the full prefixed key, for example checkcpin. After
                 // removeProps strips "check", the remaining cpin matches the Hashtable key
                 // exactly.
                 propTable.createRow(new String[] { key.substring(1), value, isCredential ? mf.getString("USER_ADMIN_CRED") : mf.getString("USER_ADMIN_PROPERTY"), HTMLForm.constructInput("checkbox", "check" + key, "check"+key, mf.getString("BUNDLE_TITLE_DELETION"), false)});
             }
             // The heading is created after the rows so its Select label can point at the first
             // checkbox id. The table is built only when at least one key exists.
             propTable.createHeading(new String[] {mf.getString("NAME"), mf.getString("VALUE"), mf.getString("USER_ADMIN_PROPS1"), HTMLForm.constructLabel(mf.getString("SELECT"), first_check, false)}); 
       topform.addTable(propTable);
        }
        else
             topform.addPlainText(mf.getString("USER_ADMIN_NO_PROPS"), 4);
       topform.addBreak(1);   
     
    }
    
    
    /**
     * Builds the name, value and credential-flag inputs for adding one property. The field names
     * txtname, txtvalue and checkcred are the ones addProps and showRolePost read.
     */
    private void createNewPropSection(HTMLForm topform, boolean current, MessageFormat mf) {
        HTMLTable cnTable = new HTMLTable(0, "non-data");
        String lab_name = mf.getString("NAME");
        String lab_value = mf.getString("VALUE");
        String lab_add = mf.getString("ADD");
        cnTable.createRow(new String[] {HTMLForm.constructLabel(lab_name, "txtname", false),
                                        HTMLForm.constructText("txtname", "20", "", lab_name),
                                        " "});
        cnTable.createRow(new String[] {HTMLForm.constructLabel(lab_value, "txtvalue", false),
                                        HTMLForm.constructText("txtvalue", "20", "", lab_value),
                                        HTMLForm.constructLabel(mf.getString("USER_ADMIN_CRED"), "checkcred", false)+  
                                        HTMLForm.constructInput("checkbox", "checkcred", "checkcred", mf.getString("BUNDLE_TITLE_CREDENTIAL"), false)});
        topform.addTable(cnTable);
        
        topform.addBreak(1);
        HTMLTable buTable = new HTMLTable(0, "non-data");
        String[] buttons = new String[1];
        // current is true on the page of an existing role, where deletion goes through the delete
        // buttons of showPropertySection. The draft forms pass false and also get a Remove button
        // that posts removeprop.
        if (!current)
            buttons[0] = new String(HTMLForm.constructInput("submit", "addprop", lab_add, lab_add, false) + " " +
                HTMLForm.constructInput("submit", "removeprop", mf.getString("REMOVE"), mf.getString("REMOVE"),false));
        else
            buttons[0] = new String(HTMLForm.constructInput("submit", "addprop", lab_add, lab_add, false));
        buTable.createRow(buttons);
        topform.addTable(buTable);
        
    }
    
    
    
    /**
     * Builds the two-list member picker. The left list offers roles not yet chosen, and the right
     * list shows the chosen basic and required ones. excluded is a group name that must not be
     * offered, namely the group being edited.
     */
    private void createMemberSection(HTMLForm topform, Vector basic, Vector required, String excluded, MessageFormat mf, String lab_added) {
        topform.addPlainText(mf.getString("USER_ADMIN_MEMBERS"),2);
        HTMLTable table = new HTMLTable(0,"non-data");
        // Labels point at the ids ExistingRole and AddedRole, which are also the parameter names
        // read by the POST handlers.
        table.createHeading(new String[] {HTMLForm.constructLabel(mf.getString("USER_ADMIN_AVAILABLE_ROLE"), "ExistingRole", true), " ", HTMLForm.constructLabel(lab_added, "AddedRole", true)});
        table.setRowSpan(0,3,0);
        table.setRowSpan(0,3,2);
        HTMLSelect ExistingRole = new HTMLSelect("ExistingRole", true, "5");
        // A role already in either chosen list is left out of the available list, so it cannot be
        // picked twice through this form.
        if (!basic.contains("user.anyone") && !required.contains("user.anyone"))
            ExistingRole.addOption("user.anyone", "user.anyone", false);
        // [Users] is both a heading and a selectable entry meaning all users. Once it has been
        // chosen, the whole user block, heading included, is hidden.
        if (!basic.contains("[Users]") && !required.contains("[Users]")) {
            ExistingRole.addOption("[Users]", "Users:", false); 
            int size = userRole.size();
            for (int i =0; i < size; i++) {
                String roleName = (String)userRole.get(i);
                if (!basic.contains(roleName) && !required.contains(roleName) )
                    ExistingRole.addOption(roleName, roleName, false);
             }
        }
        // Same pattern for groups, and the excluded name is also skipped. Example: while editing
        // group staff, staff is never offered as its own member.
        if (!basic.contains("[Groups]") && !required.contains("[Groups]")) {
            ExistingRole.addOption("[Groups]", "Groups:", false);
            int size = groupRole.size();
            for (int i =0; i < size; i++) {
                String roleName = (String)groupRole.get(i);
                // excluded is tested only for groups, because a user name cannot be the name of
                // the group being edited.
                if ((excluded == null || !excluded.equals(roleName)) && (!basic.contains(roleName)) && (!required.contains(roleName) ))
                    ExistingRole.addOption(roleName, roleName, false);
            }
        }
        HTMLSelect AddedRole = new HTMLSelect("AddedRole", true, "5");       
        // Basic and Required appear as marker options that split the right list into its two
        // parts. Their values are the literal words Basic and Required.
        AddedRole.addOption("Basic", mf.getString("USER_ADMIN_BASIC1"), false);
        int size = basic.size();
        for (int i = 0; i < size; i++) {
            String roleName = (String)basic.get(i);
            AddedRole.addOption(roleName, roleName, false);
        }
        // When Remove is pressed in the create-group flow, removeFromRole also receives the marker
        // values if they are selected, but they are never stored in either vector.
        AddedRole.addOption("Required", mf.getString("USER_ADMIN_REQUIRED1"), false);
        size = required.size();
        for (int i = 0; i < size; i++) {
            String roleName = (String)required.get(i);
            AddedRole.addOption(roleName, roleName, false);
        }
        table.createRow(new String[] {ExistingRole.construct(), HTMLForm.constructInput("submit", "Basic", mf.getString("USER_ADMIN_BASIC"), mf.getString("USER_ADMIN_BASIC"), false), AddedRole.construct()});
        table.createRow(new String[] {HTMLForm.constructInput("submit", "Required", mf.getString("USER_ADMIN_REQUIRED"), mf.getString("USER_ADMIN_REQUIRED"), false)});
        table.createRow(new String[] {HTMLForm.constructInput("submit", "Remove", mf.getString("USER_ADMIN_REMOVE1"), mf.getString("USER_ADMIN_REMOVE1"), false)});
        topform.addTable(table);
       
    }
    
    
    /**
     * Renders the detail page for the role named by rolename. Groups get property/member tabs, and
     * other roles get their property and credential table. The role name is carried in a hidden
     * user field so the POST goes to showRolePost.
     */
    private void showRoleGet(HttpServletRequest request, HttpServletResponse response, MessageFormat mf) throws IOException, ServletException {
        String roleName = request.getParameter("rolename");
        if (roleName != null)
            roleName = URLDecoder.decode(roleName);
        // A null rolename, as in a plain showrole link, is passed straight to getRole, and the
        // null result is handled just below.
        Role role = adminBundle.userAdmin.getRole(roleName);
        PrintWriter output = response.getWriter();
        String middle = "";
        String createUser = Utils.constructURI(request, null);
        // A missing role prints only the localized message, without the page title or closePage.
        // The inner getString fetches the pattern, and the outer call fills in the escaped name.
        if (role == null) {
            output.print(mf.getString(mf.getString("USER_ADMIN_NO_ROLE"), new Object[] {escapeHtml(roleName)}));
            return;
        }
        HTMLForm topform = new HTMLForm("POST", response.encodeURL(createUser), "");
        String tab_name = mf.getString("ADMINISTRATION");
        
        // Any type other than USER and ROLE is treated as a group and cast to Group.
        if (role.getType() != Role.USER && role.getType() != Role.ROLE) {  
            Utils.writeTitle(output, middle, mf.getString("USER_ADMIN_IND_GROUP"), mf.getString(mf.getString("USER_ADMIN_GROUP_INFORMATION"), new Object[] {roleName}), tab_name, mf);
            if (request.getParameter("showprop") != null)
                showGroupGet((Group)role, true, topform, mf);
            else
                showGroupGet((Group)role, false, topform, mf);    
        }
        else {
            Utils.writeTitle(output, middle, mf.getString("USER_ADMIN_IND_USER"), mf.getString(mf.getString("USER_ADMIN_USER_INFORMATION"), new Object[] {roleName}), tab_name, mf);
            // Type 0 is Role.ROLE, a plain role without credentials, so null is passed. Users get
            // their credentials dictionary.
            if (role.getType() == 0)
                showPropertySection(topform, role.getProperties(), null, mf);
            else
                showPropertySection(topform, role.getProperties(), ((User)role).getCredentials(), mf);
        }
        // processPost checks for this field to route the submission to showRolePost, which uses
        // its value to look the role up again.
        topform.addInput("hidden", "user", roleName, "Hidden", false);
        output.print(topform.construct());
      
    }
    

    
    /**
     * Adds the tab buttons and then either the group's properties and credentials or its member
     * picker, depending on shownProps.
     */
    private void showGroupGet(Group group, boolean shownProps, HTMLForm topform, MessageFormat mf) {
        String roleName = group.getName();
        String name_prop = mf.getString("USER_ADMIN_PROPS");
        String name_mem  = mf.getString("USER_ADMIN_MEMBERS");
        HTMLTable table = new HTMLTable(0, "non-data");
        table.createRow(new String[] {HTMLForm.constructInput("submit", "switchprop", name_prop, name_prop, false),
                                      HTMLForm.constructInput("submit", "switchmember", name_mem, name_mem, false)});
        topform.addTable(table);
        topform.addBreak(1);                              
        // The cast to User is valid because an OSGi Group is a User, so groups also carry
        // credentials.
        if (shownProps)
            showPropertySection(topform, group.getProperties(), ((User)group).getCredentials(), mf);
        else {
           // The member picker takes name vectors, so the Role arrays are converted to names. Both
           // lists start empty and stay empty when the service returns null for no members.
           Vector basic = new Vector();
           Vector required = new Vector();
           Role[] members = group.getMembers();
           if (members != null) {
               for (int i =0; i < members.length; i++) {
                   basic.add(members[i].getName());
               }
           }
           members = group.getRequiredMembers();
           if (members != null) {
               for (int i =0; i < members.length; i++) {
                   required.add(members[i].getName());
               }
           }             
           // The group's own name is excluded from the offered groups, and the right list is
           // labelled as existing roles rather than new ones.
           createMemberSection(topform, basic, required, roleName, mf, mf.getString("USER_ADMIN_EXISTING_ROLES"));
       }
    }
   
   
    /**
     * Applies changes under the same privileged wrapper and exception handling as doGet. The
     * session setup is skipped because a POST is expected to follow a GET in the same session.
     */
    public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws IOException, ServletException {
        encoding = req.getCharacterEncoding();
        res.setContentType("text/html;charset=utf-8");
      
        try {
            try {
                AccessController.doPrivileged(
                    new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                        
                            processPost(req, res);
                        
                            return null;
                        }
                    }
                );
            } catch (PrivilegedActionException e) {
                    throw e.getException();
            }
        } catch (IOException e) {
         throw e;
        } catch (ServletException e) {
         throw e;
       } catch (Exception e) {
            SMFAdminBundle.logError("Exception in UserAdmin page", e);
      } 
        
     }           
       
    /**
     * Dispatches on the hidden field each form carries: createuser, creategroup, user, or none for
     * the role list. Every handler below ends with a redirect rather than writing a page.
     */
    private void processPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Utils.setHeader(response);

        MessageFormat mf = Utils.getMessageFormat(request, adminBundle);
        if (request.getParameter("createuser") != null)
             createUserPost(request, response, mf);
        else if (request.getParameter("creategroup") != null)
             createGroupPost(request, response, mf);
        else if (request.getParameter("user")!= null) {
             // Only the role detail page sets the user field, so the role being edited is known
             // here.
             showRolePost(request, response);
        }
        else {
            // On the role list each ticked checkbox arrives as a parameter named "check" plus the
            // role name. Parameters with other names, such as the delete button, are ignored.
            Enumeration allNames = request.getParameterNames();
             while (allNames.hasMoreElements()) {
                 String key = Utils.i18nConvert((String)allNames.nextElement(), encoding);
                 // Parameter names are converted with the request encoding before matching, so
                 // role names in other character sets survive the round trip.
                 if (key.startsWith("check")) {  
                     String roleName = key.substring(5);
                     // user.anyone is never removed; the user only gets a message saying so. Any
                     // other ticked role is removed from the service and reported.
                     if (!roleName.equals("user.anyone")) {
                       adminBundle.userAdmin.removeRole(roleName);
                       BundleMain.addActionMessage(mf.getString(mf.getString("USER_ADMIN_REMOVED"), new Object[] {roleName}));
                     }
                     else
                       BundleMain.addActionMessage(mf.getString(mf.getString("USER_ADMIN_CANNOT_REMOVE"), new Object[] {roleName}));
                 }           
             }
            // Redirecting back to the plain list URL makes a browser refresh repeat a GET instead
            // of the delete.
            response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
        }
    }
    
    
    
    /**
     * Shows an existing role's properties as editable text fields and its credentials masked as
     * ****. Both get delete checkboxes and share one table and one Select label.
     */
    private void showPropertySection(HTMLForm form, Dictionary props, Dictionary credentials, MessageFormat mf) {
         form.addPlainText(mf.getString("USER_ADMIN_PROPS"),2); 
         HTMLTable table = new HTMLTable(0, "non-data");
         table.createRow(new String[] {HTMLForm.constructInput("submit", "configure", mf.getString("CONFIGURE"), mf.getString("CONFIGURE"), false),
                                       HTMLForm.constructInput("reset", "reset", mf.getString("USER_ADMIN_RESET"), mf.getString("USER_ADMIN_RESET"), false),
                                       HTMLForm.constructInput("submit", "delete", mf.getString("DELETE"), mf.getString("DELETE"),false)});
          form.addTable(table);
         form.addBreak(1);
         // props must not be null. Its keys and values are cast to String, so non-string entries
         // in the role's dictionary would fail here.
         Enumeration allProps = props.keys();
         HTMLTable propTable = new HTMLTable(1, mf.getString ("USER_ADMIN_PROPSTABLE_SUMMARY"), "props");
         Vector roleList = new Vector();
         // propSSC fills roleList as names are added, and the loop that follows reads roleList by
         // index in that order.
         Sorter propSSC = new Sorter(roleList);
         String name = null;
         
         while (allProps.hasMoreElements()) {
             name = (String)allProps.nextElement();
             propSSC.add(name);
         }
         int size = roleList.size();
         String first_check = null;
         // The text field name is "props" plus the property name. showRolePost strips five
         // characters to recover it. Example: props + color gives propscolor, which gives back
         // color.
         for (int i =0; i < size; i++) {
            name = (String)roleList.get(i);
            String value = (String)props.get(name);
            if (first_check == null)
                first_check = "check" + name;
            propTable.createRow(new String[] { name, HTMLForm.constructText("props"+name, "10", value, mf.getString("USER_ADMIN_PROPERTIES")), HTMLForm.constructInput("checkbox", "check"+name, "check"+name, mf.getString("BUNDLE_TITLE_DELETION"), false)});
         }
         // roleList is emptied so the same Sorter can be reused to collect the credential names
         // separately from the properties.
         roleList.clear();
         // without credentials the exhausted property enumeration is reused, so no rows are added
         if (credentials != null)
             allProps = credentials.keys();
         while (allProps.hasMoreElements()) {
             name = (String)allProps.nextElement();
             propSSC.add(name);
         }
         size = roleList.size();
         for (int i =0; i < size; i++) {
             name = (String)roleList.get(i);
             if (first_check == null)
                first_check = "check" + name;    
             // Credential values are never written to the page. The checkbox uses the bare name,
             // so a delete removes that name from both dictionaries in showRolePost.
             propTable.createRow(new String[] { name, "****", HTMLForm.constructInput("checkbox", "check" + name, "check" + name, mf.getString("BUNDLE_TITLE_DELETION"), false)});
         }        
         // With no properties and no credentials there is no checkbox to point at, so plain text
         // is used instead of a label.
         propTable.createHeading(new String[] { mf.getString("NAME"), mf.getString("VALUE"), (first_check == null)?mf.getString("SELECT"): HTMLForm.constructLabel(mf.getString("SELECT"), first_check, false)});      
         form.addTable(propTable);
         form.addPlainText(mf.getString("USER_ADMIN_NOTE"),3); 
         HTMLTable table2 = new HTMLTable(0, "non-data");
         table2.createRow(new String[] {HTMLForm.constructInput("submit", "configure1", mf.getString("CONFIGURE"), mf.getString("CONFIGURE"), false),
                                        HTMLForm.constructInput("reset", "reset", mf.getString("USER_ADMIN_RESET"), mf.getString("USER_ADMIN_RESET"), false),
                                        HTMLForm.constructInput("submit", "delete1", mf.getString("DELETE"), mf.getString("DELETE"),false)});
         form.addTable(table2);
         form.addBreak(1);
         form.addPlainText(mf.getString("USER_ADMIN_ADD_PROPS"),2); 
         // Passing true leaves out the Remove button, because deleting existing entries is done
         // with the delete buttons above.
         createNewPropSection(form, true, mf);
     }    
        
        
    /**
     * Adds one draft property to a session Hashtable under a prefixed key: c when the credential
     * box is ticked, otherwise p. Example: name pin with the box ticked is stored as cpin. An
     * empty name adds nothing.
     */
    private void addProps(HttpServletRequest request, Dictionary props) {
        String name = Utils.i18nConvert(request.getParameter("txtname"), encoding);
        String value = Utils.i18nConvert(request.getParameter("txtvalue"), encoding);
        if (Utils.isEmptyString(name))
            return;
        String type = null;
        // Only the presence of checkcred matters. An unticked checkbox is not submitted at all.
        if (request.getParameter("checkcred") != null )
            type = "c";
        else
            type = "p";
        // Putting the same prefixed name again replaces the earlier value, while the same name as
        // the other type is kept as a separate entry.
        props.put(type + name, value);
    }    
    
    
    /**
     * Removes from props every key whose checkbox was ticked, after stripping the five-letter
     * "check" prefix. A name that is not present is a no-op, so the same request can be applied to
     * the properties and then to the credentials.
     */
    private void removeProps(HttpServletRequest request, Dictionary props) {
        Enumeration allNames = request.getParameterNames();
        while (allNames.hasMoreElements()) {
            String key = Utils.i18nConvert((String) allNames.nextElement(), encoding);
            // Any parameter starting with check counts, and that includes checkcred, which would
            // remove the key "cred".
            if (key.startsWith("check")) {
                key = key.substring(5);
                props.remove(key);
            }
        }
    }
         
    
    /**
     * Creates a user or group from the typed name and the session drafts. It returns 1 for an
     * empty name, -1 when the service returns null (reported to the user as already existing), and
     * 0 on success. For a user, basic and required are null and are never read.
     */
    private int createRole(HttpServletRequest request, Vector basic, Vector required, boolean iUser, MessageFormat mf) {
         String name = Utils.i18nConvert(request.getParameter("txtusername"), encoding);
            
            // Nothing in the session is cleared on failure, so the drafts survive for the next
            // attempt.
            if (Utils.isEmptyString(name))
                return 1;
            Hashtable props;
            // The draft table is chosen to match the form, so properties added on the group form
            // never end up on a new user.
            if (iUser)
                props =  (Hashtable) request.getSession().getValue("userProps");
            else
                props =  (Hashtable) request.getSession().getValue("groupProps");
             
            // Held as User for both cases, because Group extends User and both expose
            // getProperties and getCredentials.
            User newRole=null;
            if (iUser) 
                newRole=(User) adminBundle.userAdmin.createRole(name, Role.USER);
            else 
                newRole=(Group) adminBundle.userAdmin.createRole(name, Role.GROUP);
            // A null from createRole is treated as the role already existing, and the draft
            // properties are then kept.
            if (newRole != null) {
                Dictionary roleProps = newRole.getProperties();
                Dictionary rolePri = newRole.getCredentials();
                Enumeration allProps = props.keys();
                while (allProps.hasMoreElements()) {
                    boolean isCredential = false;
                    String key = (String) allProps.nextElement();
                    String value = (String)props.get(key);
                    // The prefix decides the target dictionary and is then dropped. Example:
                    // cpin=1234 becomes credential pin, and pcolor=red becomes property color.
                    if (key.startsWith("c"))
                        isCredential = true;
                    key = key.substring(1);
                    if (isCredential) 
                        rolePri.put(key, value);  
                    else 
                        roleProps.put(key, value);
                 }//next props   
                // Clearing only after a successful create means the next create form starts empty.
                props.clear();
                // Only groups have members, so the basic and required drafts are applied only in
                // this branch.
                if (iUser == false) {
                    addRoles((Group)newRole, basic, required);
                    BundleMain.addActionMessage(mf.getString(mf.getString("USER_ADMIN_CREATED"), new Object[] {mf.getString("USER_ADMIN_GROUP"), name}));
                }
                else
                   BundleMain.addActionMessage(mf.getString(mf.getString("USER_ADMIN_CREATED"), new Object[] {mf.getString("USER_ADMIN_USER"), name}));  
              
                 // The success message has already been queued through BundleMain for the list
                 // page that the caller redirects to.
                 return 0;
            }
            else
                return -1;
    }
    
    
    /**
     * Adds the chosen members to a new group and empties both drafts. The [Users] and [Groups]
     * markers expand to every name currently in the static lists. Other entries are looked up one
     * by one, and null is passed when a name is no longer in the service.
     */
    private void addRoles(Group group, Vector basic, Vector required) {
         int numBasic = basic.size();
         int numRequired = required.size();      
         // Vector.remove shifts the later entries down, and the count is reduced to match.
         // Example: basic [[Users], alice] becomes [alice] with numBasic 1, so the loop below
         // reads only alice.
         if (basic.contains("[Users]")) {
            basic.remove("[Users]");
            numBasic--;
            int size = userRole.size();
            for (int i = 0; i < size; i++)
                group.addMember(adminBundle.userAdmin.getRole((String)userRole.get(i)));
         }
         if (required.contains("[Users]")) {
            required.remove("[Users]");
            numRequired--;
            int size = userRole.size();
            for (int i = 0; i < size; i++)
                group.addRequiredMember(adminBundle.userAdmin.getRole((String)userRole.get(i)));
         }
         // The new group is skipped by name, so expanding [Groups] never makes a group a member of
         // itself.
         if (basic.contains("[Groups]")) {
           basic.remove("[Groups]");
           numBasic--; 
           int size = groupRole.size();
           for (int i = 0; i < size; i++) {
                String groupName = (String)groupRole.get(i);
                if (!group.getName().equals(groupName))
                   group.addMember(adminBundle.userAdmin.getRole(groupName));
           }
         } 
         if (required.contains("[Groups]")) {
             required.remove("[Groups]");
             numRequired--;
             int size = groupRole.size();
             for (int i = 0; i < size; i++) {
                 String groupName = (String)groupRole.get(i);
                if (!group.getName().equals(groupName))
                   group.addRequiredMember(adminBundle.userAdmin.getRole(groupName));
             }
         }
         // These loops run by the reduced counts over vectors whose markers have been taken out,
         // so no marker name reaches getRole.
         for (int i = 0; i < numBasic; i++)
            group.addMember(adminBundle.userAdmin.getRole((String)basic.get(i)));  
         for (int i = 0; i < numRequired; i++)
            group.addRequiredMember(adminBundle.userAdmin.getRole((String)required.get(i))); 
         // Emptying both vectors here resets the session draft after a create, because they are
         // the session's own objects.
         basic.clear();
         required.clear();
    }
    
    
    /**
     * Appends each selected name to a session draft vector in order, without checking for
     * duplicates. A null array, meaning nothing was selected, adds nothing.
     */
    private void addtoRole(String[] roles, Vector vect) {
          if (roles == null)
              return;
          for (int i = 0; i < roles.length; i++) {
              vect.add(roles[i]);
          }
    }
   
   
   /**
    * Each name is removed from both drafts, one occurrence per vector. The marker values Basic and
    * Required are never stored, so they match nothing.
    */
   private void removeFromRole(String[] roles, Vector basic, Vector required) {
         if (roles == null)
             return;
         for (int i = 0; i < roles.length; i++) {
             basic.remove(roles[i]);
             required.remove(roles[i]);
         }
   }
   
 
   /**
    * Handles the create-user form. The typed name is saved first so every redirect back to the
    * form shows it again. Then exactly one button action runs and ends in a redirect. A POST with
    * none of these buttons writes no response.
    */
   private void createUserPost(HttpServletRequest request, HttpServletResponse response, MessageFormat mf) throws IOException, ServletException {
       HttpSession session = request.getSession();   
       String userName = Utils.i18nConvert(request.getParameter("txtusername"), encoding);
       // This is stored before any button check, so even an addprop round trip keeps the name.
       session.putValue("userName", userName);
       // Adding or removing a draft property returns to the same form through a redirect, so
       // refreshing the page does not repeat the change.
       if (request.getParameter("addprop") != null) {
           addProps(request, (Hashtable) session.getValue("userProps"));
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"createuser=true"})));   
       }
       else if (request.getParameter("removeprop") != null) {
           removeProps(request, (Hashtable) session.getValue("userProps"));
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"createuser=true"})));   
       }
       else if (request.getParameter("create") != null) {
           // Null member vectors are fine here, because createRole reads them only when creating a
           // group.
           int ret = createRole(request, null, null, true, mf);
           if (ret == 0) {
               session.removeValue("userName");
               response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
           }
           else {
               // The message rides in the query string and is decoded by createUserGet. Only the
               // user name placed inside it is URL-encoded here.
               String msg = "";
               if (ret == 1)
                 msg = mf.getString("USER_ADMIN_EMPTY_ROLE");
               else if (ret == -1)
                 msg =  mf.getString(mf.getString("USER_ADMIN_ALREADY_EXIST"), new Object[] {URLEncoder.encode(userName)});
               // An unknown return code cannot occur, because createRole returns only 0, 1 or -1.
               // Any non-zero code lands on the form with its message.
               response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[]{"createuser=true", "msg="+msg})));
           } 
       }  
       else if (request.getParameter("cancel") != null) {
           // Cancel throws away the whole draft, the properties and the name, before going back to
           // the list.
           Hashtable props = (Hashtable) session.getValue("userProps");
           props.clear();
           session.removeValue("userName");
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
       }      
   }
    
    
   /**
    * Applies edits to an existing role named by the hidden user field, then redirects back to its
    * detail page with the matching tab. The role must still exist, because getProperties is called
    * on it without a null check.
    */
   private void showRolePost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
       String roleName = Utils.i18nConvert(request.getParameter("user"), encoding);
       Role role = adminBundle.userAdmin.getRole(roleName);
       Dictionary props = role.getProperties();
       Dictionary credentials = null;
       // Type 0 (Role.ROLE) has no credentials. For users and groups the credentials dictionary is
       // fetched so that delete and add can reach it.
       if (role.getType() != 0)
           credentials = ((User)role).getCredentials();
       // Two sets of buttons exist (delete and delete1, configure and configure1), one above and
       // one below the table, and they act the same.
       if (request.getParameter("delete") != null || request.getParameter("delete1") != null) {
           removeProps(request, props);
           if (credentials != null)
               removeProps(request, credentials);
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showprop=true"})));      
        }
        else if (request.getParameter("configure") != null || request.getParameter("configure1") != null) {
             // Every text field named props plus a name is written back, changed or not. Setting
             // the same value again leaves the property unchanged.
             Enumeration allNames = request.getParameterNames();
             while (allNames.hasMoreElements()) {
                 String key = (String)allNames.nextElement();
                 // The name is matched on the raw parameter name and converted only after the
                 // prefix is stripped, unlike removeProps, which converts first.
                 if (key.startsWith("props")) {
                     props.put(Utils.i18nConvert(key.substring(5), encoding), Utils.i18nConvert(request.getParameter(key), encoding));
                 }
             }
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showprop=true"})));         
        }
        else if (request.getParameter("addprop") != null) {
             // Unlike addProps, the name is stored with no type prefix, straight into the role's
             // own dictionaries.
             String name = Utils.i18nConvert(request.getParameter("txtname"), encoding);
             String value = Utils.i18nConvert(request.getParameter("txtvalue"), encoding);
             if (!Utils.isEmptyString(name)) {
                 // The credential flag is ignored for a plain role, whose credentials are null, so
                 // the entry goes into the properties instead.
                 if ((request.getParameter("checkcred")) != null && credentials != null)
                     credentials.put(name, value);
                 else
                     props.put(name, value);
             }
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showprop=true"})));           
        }
        else if (request.getParameter("switchprop") != null) {
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showprop=true"})));         
        }
        else if (request.getParameter("switchmember") != null) {
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showmembers=true"})));         
        } 
        else if (request.getParameter("Basic") != null) {
             // Selected names are added as basic members. The marker values expand to every known
             // user or group, and the group's own name is skipped.
             String[] roles = Utils.i18nConvert(request.getParameterValues("ExistingRole"), encoding);
             Group group = (Group) role;
             if (roles != null) {
                 for (int i = 0; i < roles.length; i++) {
                     // Heading labels such as Users: are only display text; the option value
                     // [Users] is what gets submitted.
                     if (roles[i].equals("[Users]")) {
                          int size = userRole.size();
                          for (int j = 0; j < size; j++)
                              group.addMember(adminBundle.userAdmin.getRole((String)userRole.get(j)));
                      }
                      else if (roles[i].equals("[Groups]")) {
                          // The group's own name is compared by its current name, so it is never
                          // added as its own member.
                          int size = groupRole.size();
                          for (int j = 0; j < size; j++) {
                              String groupName = (String)groupRole.get(j);
                              if (!group.getName().equals(groupName))
                                  group.addMember(adminBundle.userAdmin.getRole(groupName));
                          }
                      }
                      else
                          group.addMember(adminBundle.userAdmin.getRole(roles[i]));
                  }
             }            
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showmembers=true"})));         
        }               
        else if (request.getParameter("Required") != null) {
             // Same expansion as for Basic, but the members are added as required members.
             String[] roles = Utils.i18nConvert(request.getParameterValues("ExistingRole"), encoding);
             Group group = (Group) role;
             if (roles != null) {
                 for (int i = 0; i < roles.length; i++) {
                     if (roles[i].equals("[Users]")) {
                          int size = userRole.size();
                          for (int j = 0; j < size; j++)
                              group.addRequiredMember((adminBundle.userAdmin.getRole((String)userRole.get(j))));
                      }
                      else if (roles[i].equals("[Groups]")) {
                          int size = groupRole.size();
                          for (int j = 0; j < size; j++) {
                              String groupName = (String)groupRole.get(j);
                              if (!group.getName().equals(groupName))
                                  group.addRequiredMember(adminBundle.userAdmin.getRole((String)groupRole.get(j)));
                          }
                      }
                      else
                          group.addRequiredMember(adminBundle.userAdmin.getRole(roles[i]));
                  }
             }            
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName), "showmembers=true"})));         
        }
        else if (request.getParameter("Remove") != null) {
             // Removal is done through removeMember for every selected entry in the right list,
             // whether it is listed under Basic or Required. Marker values are looked up too, and
             // getRole returns null for them unless a role with that name exists.
             String[] roles = Utils.i18nConvert(request.getParameterValues("AddedRole"), encoding);
             if (roles != null) {
                 for (int i = 0; i < roles.length; i++)
                     ((Group)role).removeMember((adminBundle.userAdmin.getRole(roles[i])));
             }            
             // This redirect carries neither showprop nor showmembers, and showRoleGet then shows
             // the member tab by default.
             response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"showrole=true", "rolename="+URLEncoder.encode(roleName)})));         
        } 
    }    
    
    
    
    /**
     * Handles the create-group form. The draft name, properties and basic and required member
     * lists live in the session until Create or Cancel. Every action redirects back to the form or
     * to the list.
     */
    private void createGroupPost(HttpServletRequest request, HttpServletResponse response, MessageFormat mf) throws IOException, ServletException {
       HttpSession session = request.getSession();   
       String groupName = Utils.i18nConvert(request.getParameter("txtusername"), encoding);
       // Saved before dispatching so every redirect back to the form keeps the typed name.
       session.putValue("groupName", groupName);
       if (request.getParameter("addprop") != null) {
           addProps(request, (Hashtable) session.getValue("groupProps"));
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"creategroup=true", "showprop=true"})));   
       }
       else if (request.getParameter("removeprop") != null) {
           removeProps(request, (Hashtable) session.getValue("groupProps"));
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"creategroup=true", "showprop=true"})));   
       }   
       else if (request.getParameter("create") != null) {
           // The session's own vectors are passed, so addRoles empties the drafts when the group
           // is created.
           int ret = createRole(request, (Vector)session.getValue("basicRole"), (Vector)session.getValue("requiredRole"), false, mf);
           if (ret == 0) {
              session.removeValue("groupName");
              response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
           }
           else {
               String msg = "";
               if (ret == 1)
                 msg = mf.getString("USER_ADMIN_EMPTY_ROLE");
               else if (ret == -1)
                 msg = mf.getString(mf.getString("USER_ADMIN_ALREADY_EXIST"), new Object[] {URLEncoder.encode(groupName)}); 
               response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[]{"creategroup=true", "msg="+msg})));
           }  
       }  
       else if (request.getParameter("Basic") != null) {
            // Adding to the draft changes only the session. Nothing reaches the service until
            // Create is pressed.
            String[] roles = request.getParameterValues("ExistingRole");
            if (roles != null) 
               addtoRole(Utils.i18nConvert(roles, encoding), (Vector) session.getValue("basicRole"));
            response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[]{"creategroup=true"})));  
       }
       else if (request.getParameter("Required") != null) {
            String[] roles = request.getParameterValues("ExistingRole");
            if (roles != null)
               addtoRole(Utils.i18nConvert(roles, encoding), (Vector) session.getValue("requiredRole"));
            response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[]{"creategroup=true"})));            
       } 
       else if (request.getParameter("Remove") != null) {
            // Removal checks both drafts, so the user does not need to say whether a name was
            // basic or required.
            String[] roles = request.getParameterValues("AddedRole");
            if (roles != null) 
              removeFromRole(Utils.i18nConvert(roles, encoding), (Vector) session.getValue("basicRole"), (Vector) session.getValue("requiredRole"));
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[]{"creategroup=true"}))); 
       }
       else if (request.getParameter("switchprop") != null) {
           // These only switch the visible section. The typed name has already been saved above.
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"creategroup=true", "showprop=true"})));
       }
       else if (request.getParameter("switchmember") != null) {
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, new String[] {"creategroup=true", "showmembers=true"})));
       }
       else if (request.getParameter("cancel") != null) {
           // Cancel resets all four group drafts in place. The session objects stay, so later
           // casts still work.
           Hashtable props = (Hashtable) session.getValue("groupProps");
           props.clear();
           ((Vector) session.getValue("basicRole")).clear();
           ((Vector) session.getValue("requiredRole")).clear();
           session.removeValue("groupName");
           response.sendRedirect(response.encodeRedirectURL(Utils.constructURI(request, null)));
       }      
   }
    
   
   // keeps the sorted user and group name lists in step with the UserAdmin service
   public void roleChanged(UserAdminEvent event) {
      // Events from any UserAdmin service other than the one this bundle registered as usrAdminRef
      // are ignored.
      if (!event.getServiceReference().equals(SMFAdminBundle.usrAdminRef)) 
        return; 
      Role role = event.getRole();
      int type = role.getType();
      String roleName = role.getName();
      switch (event.getType()) {
          // Only USER and GROUP roles are tracked. Plain roles such as user.anyone are not stored
          // in either list.
          case UserAdminEvent.ROLE_CREATED :
              if (type == Role.USER)
                  userSSC.add(roleName);
              else if (type == Role.GROUP)
                  groupSSC.add(roleName);
              return;    
          // A change to properties or members does not affect the name lists, so there is nothing
          // to update.
          case UserAdminEvent.ROLE_CHANGED :         
              return;     
          // Removal uses the type of the removed role to choose the list, mirroring how it was
          // added.
          case UserAdminEvent.ROLE_REMOVED :
              if (type == Role.USER)
                  userSSC.remove(roleName);
              else if (type == Role.GROUP)
                  groupSSC.remove(roleName);
              return;    
      }
   }
   
}
