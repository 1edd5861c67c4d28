package com.ibm.pvcws.internal.util;

import com.ibm.pvcws.internal.jaxrpc.exception.InvalidQNameException;
import com.ibm.pvcws.internal.trace.Messages;

/**
 * Checks the parts of a qualified name against the XML NCName syntax.
 */
public class QNameValidator {

    /**
     * @param local the local part; must be an NCName
     * @param prefix the prefix; null or "" for none, else an NCName
     */
    public static void validateQName(String local, String prefix) throws InvalidQNameException {
        if (!isNCName(local))
            throw new InvalidQNameException(Messages.getString("QNameValidator.invalid_local_part", local));
        // An empty prefix is treated like null and means no prefix, but an empty local part is
        // refused.
        if (prefix!=null && prefix.length()>0 && !isNCName(prefix))
            throw new InvalidQNameException(Messages.getString("QNameValidator.invalid_prefix", prefix));
    }

    /**
     * A colon is never accepted, so a whole "p:local" string fails here.
     */
    private static boolean isNCName(String s) {
        // Null and empty are both not NCNames.
        if (s==null || s.length()==0)
            return false;
        char c=s.charAt(0);
        // Character.isLetter accepts any Unicode letter, not only ASCII; digits, '-' and '.' are
        // refused in first place.
        if (!(Character.isLetter(c) || c=='_'))
            return false;
        for (int i=1; i<s.length(); ++i) {
            c=s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c=='_' || c=='-' || c=='.'))
                return false;
        }
        return true;
    }
}
