/*
 * Builds HTML fragments as strings for a web UI: red error and warning lines with localized
 * labels, links, non-breaking spaces and POST form controls. Attribute values go through the
 * private escape helper, which replaces the five HTML-special characters with entities. Every
 * method is static and keeps no state, so callers join the returned fragments themselves, for
 * example passing the output of several form_ calls as the inner text of form.
 */
package com.ibm.pvcws.internal.osgi.ui.util;

import com.ibm.pvcws.internal.osgi.ui.WSOSGiMessages;

public class HtmlGen {

    public HtmlGen() {
    }

    /**
     * The label text comes from WSOSGiMessages under the key HtmlGen.Error; warning uses the same
     * red styling with the key HtmlGen.Warning.
     */
    public static String error(String message) {
        return "<font color=\"red\">" + WSOSGiMessages.getString("HtmlGen.Error") + "</font> " + message + "<br>";
    }

    public static String warning(String message) {
        return "<font color=\"red\">" + WSOSGiMessages.getString("HtmlGen.Warning") + "</font> " + message + "<br>";
    }

    public static String hlink(String link, String display) {
        return "<a href=\"" + escape(link) + "\">" + display + "</a>\n";
    }

    /**
     * Appends one entity per count, so zero or a negative count gives an empty string.
     */
    public static String space(int nbsp) {
        String s = "";
        for (int i = 0; i < nbsp; i++) {
            s += "&nbsp";
        }
        return s;
    }

    public static String space() {
        return space(1);
    }

    public static String form(String command, String inner) {
        return "<form method=\"POST\" accept-charset=\"UTF-8\" action=\"" + escape(command) + "\">\n" + inner + "</form>\n";
    }

    public static String form_hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">\n";
    }

    public static String form_text(String name, String value, int size, int maxlength) {
        // Without this, escape would return null and concatenation would write the text null into
        // the attribute.
        if (value == null)
            value = "";
        return "<input type=\"text\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\"" + "size=\"" + size + "\" maxlength=\"" +
               maxlength + "\">\n";
    }

    public static String form_submit(String name, String value) {
        return "<input type=\"submit\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">\n";
    }

    public static String form_radio(String name, String value) {
        return "<input type=\"radio\" name=\"" + escape(name) + "\" value=\"" + escape(value) + "\">\n";
    }

    /**
     * Each row of list is {value, label}. Matching by reference first means a null selected marks
     * any row whose value is null.
     */
    public static String form_dropdown(String name, String[][] list, String selected) {
        String s = "<select name=\"" + escape(name) + "\" size=\"1\">\n";
        for (int i = 0; i < list.length; i++) {
            s += "<option value=\"" + escape(list[i][0]) + "\"";
            if (list[i][0] == selected || (list[i][0] != null && list[i][0].equals(selected)))
                s += " selected";
            s += ">" + escape(list[i][1]) + "</option>\n";
        }
        s += "</select>\n";
        return s;
    }

    /**
     * Null is passed back as null. For example, a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escape(String text) {
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
}
