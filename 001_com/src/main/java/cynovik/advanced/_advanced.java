/*
 * Renders an advanced-search popup: a search-expression field and one checkbox per table of
 * contents. Its embedded script sends the query back to the window that opened it and then closes
 * the popup. _jspService builds RequestData, SearchData and TocData from the same application,
 * request and response. Colours and fonts come from the search preferences, and every label is
 * localized through ServletResources. The text direction is computed once; it sets the body dir
 * attribute and decides which side margins and buttons align to. The static char arrays hold the
 * fixed HTML, CSS and script written between the dynamic values.
 */
package cynovik.advanced;

import com.ibm.ws.jsp.runtime.HttpJspBase;
import com.ibm.ws.jsp.runtime.JspClassInformation;
import com.ibm.ws.jsp.runtime.WsSkipPageException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.SkipPageException;

import org.apache.jasper.runtime.ProtectedFunctionMapper;
import org.eclipse.help.internal.webapp.data.RequestData;
import org.eclipse.help.internal.webapp.data.SearchData;
import org.eclipse.help.internal.webapp.data.TocData;
import org.eclipse.help.internal.webapp.data.WebappPreferences;

public final class _advanced extends HttpJspBase implements JspClassInformation
{
	static private String[] _jspx_dependants;
	public String[] getDependants() 
	{ 
		return _jspx_dependants; 
	}
	
	/**
	 * Fills the single entry that getDependants returns, which names the included header page.
	 */
	static
	{
		_jspx_dependants= new String[1];
		_jspx_dependants[0]= "/advanced/header.jsp^1143566513000^Tue Mar 28 11:21:53 CST 2006";
	}
	
	static private ProtectedFunctionMapper _jspx_fnmap_0= null;
	 static private String jsp_version = new String("unknown");
	 public String getVersionInformation() { return jsp_version; }
	 static private boolean debugClassFile = false;
	 public boolean isDebugClassFile() { return debugClassFile; }
	 
	 private static final char[] _jspx_char_array_0 = "\n".toCharArray();
	 /**
	  * This strict doctype and the transitional one in _jspx_char_array_2 are alternatives. The
	  * Mozilla check in _jspService writes exactly one of them.
	  */
	 private static final char[] _jspx_char_array_1 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n".toCharArray();
	 private static final char[] _jspx_char_array_2 = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n".toCharArray();
	 private static final char[] _jspx_char_array_3 = "<!------------------------------------------------------------------------------\n ! Copyright (c) 2000, 2004 IBM Corporation and others.\n ! All rights reserved. This program and the accompanying materials \n ! are made available under the terms of the Common Public License v1.0\n ! which accompanies this distribution, and is available at\n ! http://www.eclipse.org/legal/cpl-v10.html\n ! \n ! Contributors:\n !     IBM Corporation - initial API and implementation\n ------------------------------------------------------------------------------->".toCharArray();
	 private static final char[] _jspx_char_array_4 = "\n\n".toCharArray();
	 private static final char[] _jspx_char_array_5 = "\n\n\n<html>\n<head>\n<title>".toCharArray();
	 private static final char[] _jspx_char_array_6 = "</title>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<meta http-equiv=\"Pragma\" content=\"no-cache\">\n<meta http-equiv=\"Expires\" content=\"-1\">\n\n<style type=\"text/css\">\n\n/* need this one for Mozilla */\nHTML { \n\twidth:100%;\n\theight:100%;\n\tmargin:0px;\n\tpadding:0px;\n\tborder:0px;\n }\n \nBODY {\n\tfont: ".toCharArray();
	 private static final char[] _jspx_char_array_7 = ";\n\tbackground:".toCharArray();
	 private static final char[] _jspx_char_array_8 = ";\n\tborder:1px solid ThreeDShadow;\n\tpadding:0px;\n\tmargin:0px;\n}\n\nTABLE {\n\tfont:".toCharArray();
	 private static final char[] _jspx_char_array_9 = ";\n}\n\nTD, TR {\n\tmargin:0px;\n\tpadding:0px;\n\tborder:0px;\n}\n\nFORM {\n\tmargin:0px;\n\tpadding:0px;\n\tborder:0px;\n\theight:100%;\n}\n\n\n#searchTable {\n\tbackground:transparent; \n\tmargin:10px 0px 20px 0px;\n}\n\n#searchWord {\n\tborder:1px solid ThreeDShadow;\n\twidth:100%;\n\tfont:icon;\n}\n\n#booksContainer {\n\tbackground:".toCharArray();
	 private static final char[] _jspx_char_array_10 = ";\n\tborder:1px solid ThreeDShadow;\n\tmargin:0px 10px;\n\toverflow:auto;\n}\n\n.book {\n\tmargin:0xp;\n\tborder:0px;\n\tpadding:0px;\n}\n\n.button {\n\tfont:".toCharArray();
	 private static final char[] _jspx_char_array_11 = ";\n}\n\n".toCharArray();
	 /**
	  * Checkbox styling, written only when searchData reports a Mozilla browser.
	  */
	 private static final char[] _jspx_char_array_12 = "\ninput[type=\"checkbox\"] {\n\tborder:2px solid ThreeDShadow; \n\tmargin:0xp; \n\tpadding:0px;\t\n\theight:12px;\n\twidth:12px;\n}\n".toCharArray();
	 /**
	  * The script's doAdvancedSearch returns early on an empty search word. Otherwise it appends
	  * one scope parameter per checked checkbox, using the checkbox name. It saves the selection
	  * and the search word in the opener, runs the opener's doSearch and closes this window. When
	  * the opener has no saved selection yet, restoreSelectedBooks checks every box.
	  */
	 private static final char[] _jspx_char_array_13 = "\n</style>\n\n<script language=\"JavaScript\">\n\nfunction doAdvancedSearch()\n{\n\ttry\n\t{\n\t\tvar form = document.forms[\"searchForm\"];\n\t\tvar searchWord = form.searchWord.value;\n\t\tvar maxHits = form.maxHits.value;\n\t\tif (!searchWord || searchWord == \"\")\n\t\t\treturn;\n\t\n\t\tvar scope = \"\";\n\t\tvar buttons = document.getElementsByTagName(\"INPUT\");\n\t\tfor (var i=0; i<buttons.length; i++)\n\t\t{\n\t\t\tif (buttons[i].type != \"checkbox\") continue;\n\t\t\tif (buttons[i].checked == false) continue;\n\t\t\tscope += \"&scope=\"+encodeURIComponent(buttons[i].name);\n\t\t}\n\t\t\n\t\t// persist selection\n\t\twindow.opener.saveSelectedBooks(getSelectedBooks());\n\t\t\n\t\twindow.opener.document.forms[\"searchForm\"].searchWord.value = searchWord;\n\t\tvar query = \"searchWord=\"+encodeURIComponent(searchWord)+\"&scopedSearch=true&maxHits=\"+maxHits + scope;\n\t\twindow.opener.doSearch(query);\n\t\twindow.opener.focus();\n\t\twindow.close();\n\t} catch(ex) {}\n}\n\nfunction restoreSelectedBooks()\n{\n\tvar selectedBooks = window.opener.selectedBooks;\n\tvar inputs = document.body.getElementsByTagName(\"INPUT\");\n\tfor (var i=0; i<inputs.length; i++) {\n\t\tif (inputs[i].type == \"checkbox\" && isSelected(inputs[i].name, selectedBooks))\n\t\t\tinputs[i].checked = true;\n\t}\n}\n\n\nfunction getSelectedBooks()\n{\n\tvar selectedBooks = new Array();\n\tvar inputs = document.body.getElementsByTagName(\"INPUT\");\n\tfor (var i=0; i<inputs.length; i++) {\n\t\tif (inputs[i].type == \"checkbox\"  && inputs[i].checked)\n\t\t\tselectedBooks[selectedBooks.length] = inputs[i].name;\n\t}\n\treturn selectedBooks;\n}\n\nfunction isSelected(book, selectedBooks)\n{\n\t// the first time select all\n\tif (!selectedBooks)\n\t\treturn true;\n\t\t\n\tfor (var i=0; i<selectedBooks.length; i++)\n\t\tif (book == selectedBooks[i])\n\t\t\treturn true;\n\treturn false;\n}\n\nfunction onloadHandler()\n{\n\t// select the books from previous run, or all otherwise\n\trestoreSelectedBooks();\n}\n\n</script>\n\n</head>\n\n<body dir=\"".toCharArray();
	 private static final char[] _jspx_char_array_14 = "\" onload=\"onloadHandler()\">\n\n<form name=\"searchForm\" onsubmit=\"doAdvancedSearch()\">\n<div style=\"overflow:auto;height:250px;\">\n\t<table id=\"searchTable\" width=\"100%\" cellspacing=0 cellpading=0 border=0 align=center >\n\t\t<tr><td style=\"padding:0px 10px;\"><label for=\"searchWord\">".toCharArray();
	 private static final char[] _jspx_char_array_15 = "</label>\n\t\t</td></tr>\n\t\t<tr><td style=\"padding:0px 10px;\"><input type=\"text\" id=\"searchWord\" name=\"searchWord\" value=\"".toCharArray();
	 private static final char[] _jspx_char_array_16 = "\" maxlength=256 alt='".toCharArray();
	 /**
	  * Separator between the alt and title attributes. It is reused for the search field and for
	  * the Search and Cancel buttons, so each label appears three times.
	  */
	 private static final char[] _jspx_char_array_17 = "' title='".toCharArray();
	 /**
	  * Fixes maxHits at 500; the script copies this value into the query.
	  */
	 private static final char[] _jspx_char_array_18 = "'>\n          \t  \t<input type=\"hidden\" name=\"maxHits\" value=\"500\" >\n        </td></tr>\n        <tr><td style=\"padding:0px 10px;\">".toCharArray();
	 private static final char[] _jspx_char_array_19 = "\n        </td></tr>\n    </table>\n  \n  \t<table id=\"filterTable\" width=\"100%\" cellspacing=0 cellpading=0 border=0 align=center  style=\"background:transparent;\">\n\t\t<tr><td><div id=\"selectBook\" style=\"margin-".toCharArray();
	 private static final char[] _jspx_char_array_20 = ":10px;\">".toCharArray();
	 private static final char[] _jspx_char_array_21 = "</div>\n\t\t</td></tr>\n\t\t<tr><td>\n\t\t\t<div id=\"booksContainer\">\n".toCharArray();
	 private static final char[] _jspx_char_array_22 = "\n\t\t\t\t<div class=\"book\"><input class=\"checkbox\" type=\"checkbox\" name='".toCharArray();
	 private static final char[] _jspx_char_array_23 = "' id=\"checkbox".toCharArray();
	 private static final char[] _jspx_char_array_24 = "\" alt=\"".toCharArray();
	 private static final char[] _jspx_char_array_25 = "\"><label for=\"checkbox".toCharArray();
	 private static final char[] _jspx_char_array_26 = "\">".toCharArray();
	 private static final char[] _jspx_char_array_27 = "</label></div>\n".toCharArray();
	 private static final char[] _jspx_char_array_28 = "\n\t\t\t</div>\n\t\t</td></tr>\n\t</table>\n</div>\n<div style=\"height:50px;\">\n\t<table valign=\"bottom\" align=\"".toCharArray();
	 private static final char[] _jspx_char_array_29 = "\">\n\t\t<tr id=\"buttonsTable\" valign=\"bottom\"><td valign=\"bottom\" align=\"".toCharArray();
	 private static final char[] _jspx_char_array_30 = "\">\n  \t\t\t<table cellspacing=10 cellpading=0 border=0 align=".toCharArray();
	 private static final char[] _jspx_char_array_31 = "  style=\"background:transparent;\">\n\t\t\t\t<tr>\n\t\t\t\t\t<td>\n\t\t\t\t\t\t<input id=\"searchButton\" class='button'  type=\"button\" onclick=\"doAdvancedSearch()\" value='".toCharArray();
	 private static final char[] _jspx_char_array_32 = "'  id=\"go\" alt='".toCharArray();
	 private static final char[] _jspx_char_array_33 = "'>\n\t\t\t\t\t</td>\n\t\t\t\t\t<td>\n\t\t\t\t\t  \t<input class='button' type=\"button\" onclick=\"window.close()\"  type=\"button\"  value='".toCharArray();
	 private static final char[] _jspx_char_array_34 = "'  id=\"cancel\" alt='".toCharArray();
	 private static final char[] _jspx_char_array_35 = "'>\n\t\t\t\t\t</td>\n\t\t\t\t</tr>\n  \t\t\t</table>\n\t\t</td></tr>\n\t</table>\n</div>\n </form>\n\n</body>\n</html>\n".toCharArray();
	 
	 public void _jspService(HttpServletRequest  request, HttpServletResponse  response)
	   throws java.io.IOException, ServletException
	 {
	   				
	   	JspFactory _jspxFactory=null;
	   	javax.servlet.jsp.PageContext pageContext=null;
	   	Object exception=null;
	   	Object page=this;
	   	JspWriter _jspx_out=null;

		try
		{
		    _jspxFactory = javax.servlet.jsp.JspFactory.getDefaultFactory(); 
			// The content type is set before the page context is created, so the writer it returns
			// encodes UTF-8.
			response.setContentType("text/html; charset=UTF-8");
			pageContext = _jspxFactory.getPageContext(this,request, response,null, true, 8192, true); 

			ServletContext application = pageContext.getServletContext(); 
			pageContext.getServletConfig(); 
			pageContext.getSession();
			JspWriter out = pageContext.getOut(); 
			_jspx_out = out;

			out.write(_jspx_char_array_0);
			
				//set encoding
				request.setCharacterEncoding("UTF-8");
				// The encoding is set before the data objects are created, so request parameters
				// read afterwards are decoded as UTF-8. rtl is computed once and reused for dir
				// and for every alignment below.
				boolean rtl = org.eclipse.help.internal.webapp.data.UrlUtil.isRTL(request, response);
				String dir = rtl?"rtl":"ltr";
			
			// This RequestData exists only for the browser check. SearchData makes the same check
			// again further down for the checkbox styling.
			if (new RequestData(application, request, response).isMozilla()){
			out.write(_jspx_char_array_1);
			}
			else{
			out.write(_jspx_char_array_2);
			}
			out.write(_jspx_char_array_3);
			out.write(_jspx_char_array_4);
			SearchData searchData = new SearchData(application, request, response);
			WebappPreferences prefs = searchData.getPrefs();
			out.write(_jspx_char_array_5);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Advanced", request));
			out.write(_jspx_char_array_6);
			// The four style values go to the CSS slots in this order. viewFont goes to BODY,
			// toolbarBackground to the BODY background, viewFont to TABLE, and toolbarBackground
			// again to what follows _jspx_char_array_7. viewBackground goes to #booksContainer,
			// and a final viewFont to the .button class.
			out.print(prefs.getViewFont());
			out.write(_jspx_char_array_7);
			out.print(prefs.getToolbarBackground());
			out.write(_jspx_char_array_8);
			out.print(prefs.getViewFont());
			out.write(_jspx_char_array_7);
			out.print(prefs.getToolbarBackground());
			out.write(_jspx_char_array_9);
			out.print(prefs.getViewBackground());
			out.write(_jspx_char_array_10);
			out.print(prefs.getViewFont());
			out.write(_jspx_char_array_11);
			if (searchData.isMozilla()){
			out.write(_jspx_char_array_12);
			}
			out.write(_jspx_char_array_13);
			out.print(dir);
			out.write(_jspx_char_array_14);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("SearchExpression", request));
			out.write(_jspx_char_array_15);
			// HTML-encoded because it lands inside a double-quoted value attribute, so a quote or
			// angle bracket in the word cannot end the attribute.
			out.print(org.eclipse.help.internal.webapp.data.UrlUtil.htmlEncode(searchData.getSearchWord()));
			out.write(_jspx_char_array_16);
			// SearchExpression fills the label, alt and title of the field, with
			// _jspx_char_array_17 separating the last two.
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("SearchExpression", request));
			out.write(_jspx_char_array_17);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("SearchExpression", request));
			out.write(_jspx_char_array_18);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("expression_label", request));
			out.write(_jspx_char_array_19);
			// The book-selection prompt is indented on the side where the text starts: right for
			// rtl, left otherwise.
			out.print(rtl ? "right" : "left");
			out.write(_jspx_char_array_20);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Select", request));
			out.write(_jspx_char_array_21);
			// one checkbox per book, named by its toc href
			TocData tocData = new TocData(application, request, response);
			// getTocCount is called on every pass; with no tables of contents the container div is
			// written empty.
			for (int i = 0; i < tocData.getTocCount(); i++)
			{
				String label = tocData.getTocLabel(i);
			out.write(_jspx_char_array_22);
			// For index 2 with label L, this writes a checkbox named by getTocHref(2) with id
			// checkbox2 and alt L, then a label for checkbox2 showing L. That name is what the
			// script sends as a scope value.
			out.print(tocData.getTocHref(i));
			out.write(_jspx_char_array_23);
			out.print(i);
			out.write(_jspx_char_array_24);
			out.print(label);
			out.write(_jspx_char_array_25);
			// The same index is printed into the label's for attribute, so clicking the label
			// toggles the matching checkbox.
			out.print(i);
			out.write(_jspx_char_array_26);
			out.print(label);
			out.write(_jspx_char_array_27);
			}
			out.write(_jspx_char_array_28);
			// Buttons align to the side where text ends: left for rtl, right otherwise. The table,
			// its cell and the inner table all use this value.
			out.print(rtl ? "left" : "right");
			out.write(_jspx_char_array_29);
			out.print(rtl ? "left" : "right");
			out.write(_jspx_char_array_30);
			out.print(rtl ? "left" : "right");
			out.write(_jspx_char_array_31);
			// Search and, below, Cancel are each printed three times, as button value, alt and
			// title.
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Search", request));
			out.write(_jspx_char_array_32);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Search", request));
			out.write(_jspx_char_array_17);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Search", request));
			out.write(_jspx_char_array_33);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Cancel", request));
			out.write(_jspx_char_array_34);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Cancel", request));
			out.write(_jspx_char_array_17);
			out.print(org.eclipse.help.internal.webapp.data.ServletResources.getString("Cancel", request));
			out.write(_jspx_char_array_35);
		
		}
		catch(Throwable t)
		{	
			// SkipPageException is not reported. Any other throwable clears buffered output and
			// goes to handlePageException.
			if (!(t instanceof SkipPageException)){
				JspWriter out = _jspx_out;
				if (out != null && out.getBufferSize() != 0)
					out.clearBuffer();
				if (pageContext != null) pageContext.handlePageException(t);
			}
			else {
				if(t instanceof WsSkipPageException)
					((WsSkipPageException)t).printStackTraceIfTraceEnabled();
			}
		} finally {
		 	// Releases the page context on every path, including after an exception, provided the
		 	// factory was obtained.
		 	if( _jspxFactory!=null) _jspxFactory.releasePageContext(pageContext);
	   	}
	 }
}
