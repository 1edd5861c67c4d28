/*
 * Builds HTML fragments as strings: error and warning lines with labels looked up from
 * WSOSGiMessages, links, runs of spaces, and POST forms with hidden, text, submit, radio and
 * dropdown inputs. Attribute values pass through attr so each stays inside its double quotes,
 * while element text such as messages, link text and option labels is inserted as given. Every
 * method is static and returns a new string, with no shared state.
 */
package com.ibm.wsosgi.ui.util;

import com.ibm.wsosgi.ui.WSOSGiMessages;

/**
 * When studying this class, how many HTML errors can you find?
 */
public class HtmlGen {

	public static String error(String text) {
		return "<font color=\"red\">" + WSOSGiMessages.getString("HtmlGen.Error") + "</font> " + text + "<br>";
	}
	
	public static String warning(String text) {
		return "<font color=\"red\">" + WSOSGiMessages.getString("HtmlGen.Warning") + "</font> " + text + "<br>";
	}

	
	public static String hlink(String href, String text) {
		return "<a href=\"" + attr(href) + "\">" + text + "</a>\n";
	}

	private static String attr(String s) {
		// String.valueOf turns a null argument into "null", so attr does not throw on null.
		String in = String.valueOf(s);
		StringBuffer out = new StringBuffer(in.length());
		for (int i = 0; i < in.length(); i++) {
			char c = in.charAt(i);
			switch (c) {
				// Escaping these four characters keeps the value inside its double-quoted
				// attribute, e.g. a"b becomes a&quot;b.
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	// TODO: is this a macro? individual nbs may vary by browser
	public static String space(int cnt) {
		String rval = "";
		// A count of zero or below skips the loop and returns an empty string.
		for (int i=0; i<cnt; i++)
			rval += "&nbsp";
		return rval;
	}
	public static String space() { return space(1); }
	
	public static String form(String url, String contents) {
		return "<form method=\"POST\" accept-charset=\"UTF-8\" action=\"" + attr(url) + "\">\n" +
			contents + "</form>\n";
	}
	
	public static String form_hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\">\n";
	}
	
	public static String form_text(String name, String dfltValue, int size, int maxlen) {
		// Maps a null default to an empty value, since attr would otherwise write "null".
		String v = (dfltValue == null ? "" : dfltValue);
		return "<input type=\"text\" name=\"" + attr(name) + "\" value=\"" + attr(v) + "\"" +
			"size=\"" + size + "\" maxlength=\"" + maxlen + "\">\n";
	}
	
	public static String form_submit(String name, String value) {
		return "<input type=\"submit\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\">\n";
	}
	
	public static String form_radio(String name, String value) {
		return "<input type=\"radio\" name=\"" + attr(name) + "\" value=\"" + attr(value) + "\">\n";
	}
	
	public static String form_dropdown(String name, String[][] options, String dflt) {
		String rval = "<select name=\"" + attr(name) + "\" size=\"1\">\n";
		// Each row needs at least two entries: [0] is the escaped value, [1] the label.
		for(int i=0; i<options.length; i++) {
			rval += "<option value=\"" + attr(options[i][0]) + "\"";	
			// The reference test lets a null dflt match a null value. Example: dflt "b" with rows
			// {"a","A"},{"b","B"} marks only the second option.
			if (options[i][0] == dflt || (options[i][0] != null && options[i][0].equals(dflt))) {
				// "selected" is a boolean attribute, so it only has a value when it is true
				rval += " " + "selected";			
			}
			rval += ">"  + options[i][1] + "</option>\n";
		}
		rval += "</select>\n";
		return rval;
	}	
}
