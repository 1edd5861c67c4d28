package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.enc.EncElem;

/**
 * This is the predefined ElementSelector to select an array of Elem elements
 * based on a given predefined keyword. The currently supported
 * keywords are "bodycontent" and "usernametoken".
 */

public class ConfidentialElementSelector implements ElementSelector {
    private static final String clsName = ConfidentialElementSelector.class.getName();

    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
    }

    /**
     * Returns the alias, a globally unique name to register this ElementSelector instance
     *
     * @return the alias
     */
    public String getAlias() {
        return ALIAS;
    }

    /**
     * Returns the elements based on the information given in the
     * ElementSelectorContext
     *
     * getElements(ElementSelectorContext context)
     *
     * @param context ElementSelectorContext
     *
     * @return an array of the Elem based on the information in the context,
     * it may be an empty array rather than null.
     *
     * @exception WSSException if there is an error getting elements
     */
    public Elem[] getElements(ElementSelectorContext context) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer sbuf_1 = new StringBuffer("> ");
            sbuf_1.append("getElements(ElementSelectorContext context)");
            Logger.log(4,
                       clsName,
                       sbuf_1.toString());
        }

        // With an empty keyword match that finds no tokens, this shared empty array is returned
        // instead of null.
        Elem[] elems = emptyElems;
        WSSConstants constants = context.getFactory().getConstants();

        int i;

        Elem secHeader = context.getSecurityHeader();

        // A security header is required even for the body keyword, where it is not itself read.
        if (secHeader == null) {
            String msg = Messages.getString("8504", clsName + ".getElements()");
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
        }

        byte mode = context.getMode();
        String keyword = context.getKeyword();

        if (Logger.isDebugLogged()) {
            StringBuffer sbuf_2 = new StringBuffer("Mode = \"");
            sbuf_2.append(mode).append("\".");
            Logger.log(4, clsName, sbuf_2.toString());

            StringBuffer sbuf_3 = new StringBuffer("Keyword = \"");
            sbuf_3.append(keyword).append("\".");
            Logger.log(4, clsName, sbuf_3.toString());
        }

        // A null keyword is rejected before the predefined lookup is attempted.
        if (keyword == null) {
            String msg = Messages.getString("8220", clsName + ".getElements()");
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
        }

        // The numeric result of the keyword lookup must agree with BODYCONTENT and USERNAMETOKEN
        // and with the order of KEYWORDS.
        switch (WSSUtils.isPredefinedConfidentialKeywords(keyword)) {

        case BODYCONTENT :
            if (Logger.isDebugLogged()) {
                StringBuffer sbuf_4 = new StringBuffer("Processing the keyword \"");
                sbuf_4.append(KEYWORDS[BODYCONTENT]).append("\"...");
                Logger.log(4, clsName, sbuf_4.toString());
            }

            elems = new Elem[1];
            // The single body entry is built with the flag true, whereas UsernameToken entries use
            // false.
            elems[0] = new EncElem(true, context.getSOAPBody());
            break;

        case USERNAMETOKEN :
            if (Logger.isDebugLogged()) {
                StringBuffer sbuf_5 = new StringBuffer("Processing the keyword \"");
                sbuf_5.append(KEYWORDS[USERNAMETOKEN]).append("\"...");
                Logger.log(4, clsName, sbuf_5.toString());
            }

            Elem[] usernameTokens = WSSUtils.getElementsByName(secHeader,
                                                               constants.QNAME_UNT);

            // When no UsernameToken is present the empty array is kept, so the keyword is not
            // treated as an error.
            if (usernameTokens != null && usernameTokens.length > 0) {
                elems = new Elem[usernameTokens.length];

                int len = usernameTokens.length;
                for (i = 0; i < len; i++) {
                    elems[i] = new EncElem(false, usernameTokens[i]);
                }
            }
            break;

        // Any keyword the lookup does not map to the two cases, DIGESTVALUE included, ends in an
        // exception.
        default :
            String msg = Messages.getString("8221", new Object[] {
                                            keyword, clsName + ".getElements()" });
            throw new WSSException(constants.ERROR_INVALID_SECURITY, msg);
        }

        if (Logger.isDebugLogged()) {
            StringBuffer sbuf_6 = new StringBuffer("< ");
            sbuf_6.append("getElements(ElementSelectorContext) ");
            sbuf_6.append("returns Elem[]");
            Logger.log(4,
                       clsName,
                       sbuf_6.toString());
        }

        return elems;
    }

    /** Keyword id selecting the SOAP body content. */
    public static final int BODYCONTENT = 0;

    /** Keyword id selecting the UsernameToken elements of the security header. */
    public static final int USERNAMETOKEN = 1;

    /** Keyword id for digest values. */
    public static final int DIGESTVALUE = 2;

    /**
     * Entries are indexed by keyword id; DIGESTVALUE has no entry here, so indexing it would fail.
     */
    public static final String[] KEYWORDS = { "bodycontent".intern(),
                                              "usernametoken".intern() };

    /**
     * The alias is the fully qualified class name.
     */
    public static final String ALIAS = clsName;
}
