/*
 * Checks, after decryption, that every message part the consumer configuration lists as
 * required-confidential was covered by a DecryptionResult, and links the decrypting token to the
 * configured caller. invoke first resolves the configured parts into concrete elements through
 * getParts. It then walks the DecryptionResult objects in the shared ObjectPool and matches each
 * decrypted part to one not-yet-processed RequiredPart via getRelatedPart, which tests each
 * candidate with checkBinding. Each match sets that part's _processed flag and records the
 * result's token, and checkCaller may then add an AuthResult to the same pool. A final pass over
 * every RequiredPart throws a WSSException or logs a warning, according to the part's usage code
 * and whether it was matched.
 */
package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.config.EncryptionConsumerConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.dsig.SignatureGenerator;
import com.ibm.pvcws.wss.internal.dsig.VerifiedPartChecker;
import com.ibm.pvcws.wss.internal.keyinfo.KeyInfoResult;
import com.ibm.pvcws.wss.internal.token.AuthResult;
import com.ibm.pvcws.wss.internal.util.ConfidentialElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Checks that the required confidential parts of the message were decrypted.
 * 
 */
public class DecryptedPartChecker implements WSSConsumerComponent {

    private static final String clsName = DecryptedPartChecker.class.getName();

    // ==========================================================
    // Constants
    // ==========================================================

    public final static String ALIAS = clsName;

    // ==========================================================
    // WSSConsumerComponent Implementations
    // ==========================================================

    public String getAlias() {
        // The alias is the fully qualified class name, the same string used as the logging source.
        return ALIAS;
    }

    /**
     * Requires context to be a WSSContext, since the cast fails otherwise. Returns silently when
     * no required confidential parts are configured. Otherwise it either completes or throws a
     * WSSException with ERROR_FAILED_CHECK.
     */
    public void invoke(Elem target, Context context) throws WSSException {
        String mn = "invoke";
        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "> " + mn + "(" + "Elem target["
                    + (target == null ? null : target.qName) + "],"
                    + "Context context)");

        // Take a context and search for DecryptionResults
        WSSContext wssContext = (WSSContext) context;
        WSSFactory factory = wssContext.getFactory();
        WSSConstants consts = factory.getConstants();

        // Throw an exception if no target
        if (target == null) {
            // A null target fails with message 8504, naming this method, before any configuration
            // is read.
            String msg1 = Messages.getString("8504", clsName + "." + mn + "()");
            throw new WSSException(consts.ERROR_FAILED_CHECK, msg1);
        }

        WSSConsumerConfig config = (WSSConsumerConfig) wssContext.getConfiguration();
        TokenConsumerConfig[] tccs = config.getTokenConsumers();
        ReferencePartConfig[] rpcs = config.getRequiredConfidentialParts();
        EncryptionConsumerConfig[] eccs = config.getEncryptionConsumers();
        MessageContext msgContext = wssContext.getMessageContext();
        ObjectPool pool = wssContext.getObjectPool();

        // getParts itself throws when a configured part selects no element in the envelope. A null
        // or empty return means nothing is required, so the check ends here without looking at any
        // result.
        RequiredParts[] rpss = getParts(
            wssContext.getSOAPEnvelope(), tccs, rpcs, eccs,
            msgContext.isServer(), factory, consts, wssContext);
        int rpssn = (rpss == null ? 0 : rpss.length);
        if (rpssn == 0) {
            if (Logger.isDebugLogged())
                Logger.log(4, clsName, "< " + mn + "(Elem, Context)");
            return;
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "Processing the decrypted results...");

        // The pool holds results of several kinds. Only DecryptionResult instances are examined
        // below, in pool order, and that order decides which result claims an element first.
        Result[] results = pool.getResults();
        int resultn = results.length;
        if (Logger.isDebugLogged())
            Logger.log(4, clsName, resultn + " results found.");

        if (resultn > 0) {
            for (int i = 0; i < resultn; i++) {
                Result result = results[i];
                if (result instanceof DecryptionResult) {
                    DecryptionResult dr = (DecryptionResult) result;
                    Vector rcs = new Vector();
                    DecryptionResult.DecryptedPart[] dps = dr._parts;
                    int dpn = dps.length;

                    if (dpn > 0) {
                        for (int j = 0; j < dpn; j++) {
                            // Throws the binding error when no candidate matched and at least one
                            // failed its binding check. Returns null when the decrypted part
                            // corresponds to no required part; such a part is simply ignored.
                            RequiredPart rp = getRelatedPart(dr, dps[j], rpss, consts);
                            if (rp != null) {
                                // getRelatedPart skips processed parts, so this claim is final:
                                // the same element cannot be matched again by a later part or
                                // result.
                                rp._processed = true;
                                // Because each part is matched at most once, this loop adds at
                                // most one token per RequiredPart. The token may be null, which
                                // Vector accepts.
                                rp._tokens.addElement(dr._token);

                                // rcs collects distinct ReferencePartConfigs matched by this
                                // result. checkCaller uses it to decide whether the caller's
                                // part was actually encrypted with this result's token.
                                if (!rcs.contains(rp._rc))
                                    rcs.addElement(rp._rc);
                            }
                        }
                    }

                    // checkCaller runs once per DecryptionResult, after that result's parts are
                    // matched, and sees only the parts matched by this result.
                    checkCaller(dr, rcs, config.getCaller(), pool);
                }
            }
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName,
                "Checking whether all required confidentiality is processed...");

        // The final pass runs only after every result has been applied, so a part decrypted by any
        // result counts as processed.
        for (int i = 0; i < rpssn; i++) {
            RequiredPart[] ps = rpss[i]._parts;
            int pn = ps.length;
            if (pn > 0) {
                for (int j = 0; j < pn; j++) {
                    RequiredPart p = ps[j];
                    String usage = p._pc.getUsage();
                    int u = WSSUtils.isUsage(usage);
                    String keyword = p._pc.getKeyword();
                    // Outcome per usage code from WSSUtils.isUsage: unprocessed with 0 throws
                    // 8342; unprocessed with 1 or 3 logs warning 8343 and continues; unprocessed
                    // with any other code is ignored; processed with 2 throws 8344; processed with
                    // any other code passes. For example, a part with code 2 that no result
                    // decrypted passes silently.
                    if (!p._processed) {
                        switch (u) {
                        case 0:
                            String msg2 = Messages.getString("8342", keyword);
                            // The first violating part ends the check, so the parts after it are
                            // not examined.
                            throw new WSSException(consts.ERROR_FAILED_CHECK, msg2);
                        case 1:
                        case 3:
                            String msg1 = Messages.getString("8343", new Object[] { keyword,
                                    usage });
                            Logger.log(2, clsName, msg1);
                            break;
                        default:
                            // just skip it
                            break;
                        }
                    } else if (u == 2) {
                        String msg3 = Messages.getString("8344", new Object[] { keyword,
                                usage });
                        throw new WSSException(consts.ERROR_FAILED_CHECK, msg3);
                    }
                }
            }
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "< " + mn + "(Elem, Context)");
    }

    // ==========================================================
    // Private static methods
    // ==========================================================

    private static RequiredParts[] getParts(
        Envelope envelope,
        TokenConsumerConfig[] tccs,
        ReferencePartConfig[] rpcs,
        EncryptionConsumerConfig[] eccs,
        boolean server,
        WSSFactory factory,
        WSSConstants consts,
        Context context)
        throws WSSException {
        // Builds one RequiredParts per PartConfig across all ReferencePartConfigs, in
        // configuration order, each holding one RequiredPart per element found. For example,
        // configs with 2 and 1 PartConfigs give three lists, and a PartConfig selecting two
        // elements gives a list of two. Returns null rather than an empty array when there are no
        // PartConfigs at all.
        String mn = "getParts";
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> " + mn + "(");
            sb.append("Envelope envelope["
                    + (envelope == null ? null : envelope.qName) + "], ");
            sb.append("TokenConsumerConfig[] tccs, ReferencePartConfig[] rpcs, ");
            sb.append("EncryptionConsumerConfig[] eccs, boolean isServer, ");
            sb.append("WSSFactory factory, WSSConstants consts, Context context)");
            Logger.log(4, clsName, sb.toString());
        }

        // Returns null if no required confidential parts.
        RequiredParts[] result = null;

        /*
         * Calculate all parts using SignatureGenerator.getMessagePart method
         * for each reference parts.
         */

        int rpcn = rpcs.length;
        if (rpcn > 0) {
            // The capacity is only an initial size; the Vector grows if there are more
            // PartConfigs.
            Vector v = new Vector(rpcn * 2);
            for (int i = 0; i < rpcn; i++) {
                ReferencePartConfig ri = rpcs[i];
                if (Logger.isDebugLogged()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Processing ReferencePartConfig [");
                    sb.append(ri).append("]...");
                    Logger.log(4, clsName, sb.toString());
                }
                ReferencePartConfig.PartConfig[] rpss = ri.getParts();
                int rpsn = rpss.length;
                if (rpsn > 0) {
                    for (int j = 0; j < rpsn; j++) {
                        ReferencePartConfig.PartConfig pc = rpss[j];
                        if (Logger.isDebugLogged()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Processing PartConfig [");
                            sb.append(pc).append("]...");
                            Logger.log(4, clsName, sb.toString());
                        }
                        String dialect = pc.getDialect();
                        String keyword = pc.getKeyword();
                        byte type = (byte) 1;
                        String alias = ConfidentialElementSelector.ALIAS;
                        // Reuses SignatureGenerator's part lookup, passing the
                        // confidential-element selector alias and the token consumer configs.
                        Elem[] es = SignatureGenerator.getMessagePart(
                            envelope, type, dialect, keyword, alias, tccs,
                            factory, consts, context);
                        int esn = es.length;
                        if (Logger.isDebugLogged())
                            Logger.log(4, clsName, esn + " parts found.");
                        // A configured part absent from the message fails at once, before any
                        // decryption result is looked at. The message key is 340 on the server
                        // side and 341 otherwise, both with the dialect and keyword.
                        if (esn == 0) {
                            String msgKey = (server ? "340" : "341");
                            String msg1 = Messages.getString(msgKey, new Object[] {
                                    dialect, keyword });
                            throw new WSSException(consts.ERROR_FAILED_CHECK, msg1);
                        }
                        RequiredPart[] rps = new RequiredPart[esn];
                        for (int k = 0; k < esn; k++) {
                            // Every returned element must be an EncElem or the cast fails;
                            // getRelatedPart later reads its _type and _elem.
                            rps[k] = new RequiredPart(ri, pc, (EncElem) es[k]);
                        }
                        v.addElement(new RequiredParts(rps));
                    }
                }
            }

            // Copies the Vector into a typed array. The earlier checks guarantee vn is positive
            // here, so result is set.
            int vn = v.size();
            if (vn > 0) {
                result = new RequiredParts[vn];
                for (int i = 0; i < vn; i++) {
                    result[i] = (RequiredParts) v.elementAt(i);
                }
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< " + mn + "(");
            sb.append("Envelope, TokenConsumerConfig[], ");
            sb.append("ReferencePartConfig[], SignatureConsumerConfig[], ");
            sb.append("boolean, WSSFactory, WSSConstants, Context)");
            sb.append(" returns RequiredParts[]");
            Logger.log(4, clsName, sb.toString());
        }

        return result;
    }

    /**
     * Finds the first unprocessed RequiredPart, scanning lists and then parts in order, whose
     * binding accepts the DecryptionResult and whose element matches the decrypted part. Binding
     * failures are remembered rather than thrown, so later candidates can still match. A match
     * discards them; with no match, the last failure recorded is thrown. For example, if candidate
     * A fails its binding and candidate B matches, B is returned and A's error is dropped. If A
     * fails and nothing matches, A's error is thrown. If nothing fails and nothing matches, null
     * is returned.
     */
    private static RequiredPart getRelatedPart(
        DecryptionResult result,
        DecryptionResult.DecryptedPart target,
        RequiredParts[] rpss,
        WSSConstants consts)
        throws WSSException {
        String mn = "getRelatedPart";
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> " + mn + "(");
            sb.append("DecryptionResult result, DecryptedPart part");
            sb.append("RequiredParts[] rpss, WSSConstants consts)");
            Logger.log(4, clsName, sb.toString());
        }

        RequiredPart result0 = null;

        int rpssn = rpss.length;
        if (Logger.isDebugLogged())
            Logger.log(4, clsName, rpssn + " lists of required parts found.");

        WSSException ex = null;
        if (rpssn > 0) {
            for (int i = 0; i < rpssn; i++) {
                RequiredPart[] rps = rpss[i]._parts;
                int rn = rps.length;
                if (Logger.isDebugLogged())
                    Logger.log(4, clsName, rn + " required parts found.");
                if (rn > 0) {
                    for (int j = 0; j < rn; j++) {
                        RequiredPart ri = rps[j];
                        // Skipping processed parts keeps matching one-to-one between required
                        // elements and decrypted parts.
                        if (!ri._processed) {
                            // check bindings config, then compare uri
                            Object[] bindings = ri._rc.getBindings();
                            // Null means the result is acceptable for this part's
                            // ReferencePartConfig bindings; otherwise the error is only noted.
                            WSSException ex0 = checkBinding(bindings, result, consts);
                            if (ex0 == null) {
                                // A match needs the same _type on both sides, and either the same
                                // URI as judged by VerifiedPartChecker.hasSameUri or equal element
                                // objects.
                                if (ri._elem._type == target._type
                                        && (VerifiedPartChecker.hasSameUri(ri._elem._elem, target._object, consts) || ri._elem._elem.equals(target._object))) {
                                    // there was a DecryptedPart which corresponds
                                    // to the RequiredPart
                                    result0 = ri;
                                    // Leaves only the inner loop; the check after it stops the
                                    // outer loop and clears any recorded error.
                                    break;
                                }
                            } else {
                                ex = ex0;
                            }
                        }
                    }
                }
                if (result0 != null) {
                    ex = null;
                    break;
                }
            }
        }

        // Reached with an error only when nothing matched, so a binding failure on a non-matching
        // candidate still fails the whole check.
        if (ex != null) {
            throw ex;
        }

        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< " + mn + "(");
            sb.append("DecryptionResult, DecryptedPart, RequiredParts[], ");
            sb.append("WSSConstants) returns RequiredPart[" + result0 + "]");
            Logger.log(4, clsName, sb.toString());
        }

        return result0;
    }

    /**
     * Links the token of a DecryptionResult to the configured caller by adding an AuthResult to
     * the pool. This happens only when a caller is configured, the result has a token, the caller
     * type is unset or equals the token's type, and the caller's ReferencePartConfig is among
     * those this result matched. Any other case only logs; nothing is thrown.
     */
    private static void checkCaller(
        DecryptionResult result,
        Vector rcs,
        WSSConsumerConfig.CallerConfig callerConfig,
        ObjectPool pool)
        throws WSSException {
        String mn = "checkCaller";
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> " + mn + "(");
            sb.append("DecryptionResult result, Vector rcs, CallerConfig cc, ");
            sb.append("ObjectPool pool)");
            Logger.log(4, clsName, sb.toString());
        }

        boolean match = true;

        if (callerConfig != null) {
            // A result with no token cannot be linked, so the caller is not authenticated by this
            // result.
            if (result._token == null) {
                if (Logger.isDebugLogged())
                    Logger.log(4, clsName, "The token used for decryption "
                            + "not found...");
            } else {
                // Check value type.
                QName callerType = callerConfig.getType();
                if (Logger.isDebugLogged()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Checking the value type of the caller[");
                    sb.append(callerType).append("].");
                    Logger.log(4, clsName, sb.toString());
                }
                QName type = result._token.getType();
                // A null caller type accepts a token of any type.
                if (callerType != null && !callerType.equals(type)) {
                    if (Logger.isDebugLogged()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("The value type of the decrypted part")
                          .append(" are different: ").append(type).append(".");
                        Logger.log(4, clsName, sb.toString());
                    }
                    match = false;
                }

                if (match) {
                    ReferencePartConfig cpc = callerConfig.getPart();
                    if (cpc == null) {
                        if (Logger.isDebugLogged())
                            Logger.log(4, clsName, "ReferencePart of Caller"
                                    + " Config is null.");
                    } else if (cpc.isOneOfIntegralParts()) {
                        if (Logger.isDebugLogged())
                            Logger.log(4, clsName, "ReferencePart of Caller"
                                    + " Config is not confidential part.");
                    } else {
                        if (Logger.isDebugLogged()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Checking the part of Caller config");
                            sb.append("...: ").append(cpc).append(".");
                            Logger.log(4, clsName, sb.toString());
                        }
                        // rcs holds only the ReferencePartConfigs this result matched, so the
                        // caller is linked only when its own configured part was decrypted with
                        // this result's token. contains compares with equals.
                        if (rcs.contains(cpc)) {
                            if (Logger.isDebugLogged()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("Linked the token[");
                                sb.append(result._token).append("]");
                                sb.append(" and the Caller[");
                                sb.append(callerConfig).append("].");
                                Logger.log(4, clsName, sb.toString());
                            }
                            AuthResult ar = new AuthResult(result._token, callerConfig);
                            // Each qualifying DecryptionResult adds its own AuthResult, so several
                            // results can each link the same caller.
                            pool.add(ar);
                        }
                    }
                }
            }
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "< " + mn + "(DecryptionResult, "
                    + "Vector, CallerConfig, ObjectPool)");
    }

    /**
     * Returns null to accept the result for a part, or the error explaining the rejection. Null or
     * empty bindings impose no restriction and return null. A result whose own config is in
     * bindings is accepted directly. Otherwise it is accepted if some bound config leads, through
     * the result's _identities and _kresults, to a key-info result and token that both lack
     * errors. When no bound config leads to any recorded error, null is also returned.
     */
    private static WSSException checkBinding(
        Object[] bindings,
        DecryptionResult result,
        WSSConstants consts) {
        String mn = "checkBinding";
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> " + mn + "(");
            sb.append("Object[] bs, DecryptionResult result, WSSConstants consts)");
            Logger.log(4, clsName, sb.toString());
        }

        WSSException ex = null;

        boolean bound = false;

        int bn = (bindings == null ? 0 : bindings.length);
        if (bn > 0) {
            EncryptionConsumerConfig ecc = result._config;
            for (int i = 0; i < bn; i++) {
                // Bindings are compared with equals against the result's own config; each entry
                // must be non-null.
                if (bindings[i].equals(ecc)) {
                    bound = true;
                    break;
                }
            }
        }

        if (bound) {
            if (Logger.isDebugLogged())
                Logger.log(4, clsName, "The configuration of encryption "
                        + "consumer was found in the bindings.");
        } else {
            if (Logger.isDebugLogged())
                Logger.log(4, clsName, "The configuration of encryption "
                        + "consumer was NOT found in the bindings.");

            // Look for a token that has bound.
            if (bn > 0) {
                for (int i = 0; i < bn; i++) {
                    // Every binding entry must be an EncryptionConsumerConfig, or this cast fails.
                    EncryptionConsumerConfig ecc = (EncryptionConsumerConfig) bindings[i];
                    // _identities maps an EncryptionConsumerConfig to its KeyInfoResult, and
                    // _kresults maps that KeyInfoResult to the resolved Token.
                    KeyInfoResult kres = (KeyInfoResult) result._identities.get(ecc);
                    if (kres == null) {
                        if (Logger.isDebugLogged())
                            Logger.log(4, clsName, "There is no keyinfo"
                                    + " result corresponding to the configuration of"
                                    + " encryption consumer.");
                    } else {
                        Exception ex0 = kres.getError();
                        if (ex0 == null) {
                            if (Logger.isDebugLogged())
                                Logger.log(4, clsName, "The keyinfo result "
                                        + "has no exception.");
                            Token token = (Token) result._kresults.get(kres);

                            if (token == null) {
                                if (Logger.isDebugLogged())
                                    Logger.log(4, clsName, "There is no token"
                                            + " corresponding to the keyinfo result.");
                            } else {
                                ex0 = token.getError();
                                if (ex0 == null) {
                                    if (Logger.isDebugLogged()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("The token [");
                                        sb.append(token).append("] has no exception.");
                                        Logger.log(4, clsName, sb.toString());
                                    }

                                    // There is a valid token.
                                    bound = true;
                                    break;
                                } else {
                                    if (Logger.isDebugLogged()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("The token [");
                                        sb.append(token).append("] has the exception [");
                                        sb.append(token.getError().getMessage());
                                        sb.append("].");
                                        Logger.log(4, clsName, sb.toString());
                                    }
                                    // Errors overwrite one another, so the error from the last
                                    // failing binding is the one returned.
                                    ex = token.getError();
                                }
                            }
                        } else {
                            if (Logger.isDebugLogged()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("The keyinfo result has the exception [");
                                sb.append(ex0.getMessage()).append("].");
                                Logger.log(4, clsName, sb.toString());
                            }
                            // A WSSException is returned as it is; any other exception is wrapped
                            // with message 8133 and kept as the cause.
                            if (ex0 instanceof WSSException) {
                                ex = (WSSException) ex0;
                            } else {
                                String msg1 = Messages.getString("8133");
                                ex = new WSSException(consts.ERROR_FAILED_CHECK,
                                    msg1, ex0);
                            }
                        }
                    }
                }
            }

            // A valid token found through any binding clears errors from bindings checked earlier.
            // For example, with bindings A and B, where A's key info failed and B has an
            // error-free token, the result is accepted.
            if (bound)
                ex = null;
        }

        if (Logger.isDebugLogged()) {
            String exstr = (ex == null ? "null" : ex.toString());
            StringBuffer sb = new StringBuffer();
            sb.append("> " + mn + "(Object[], DecryptionResult, ");
            sb.append("WSSConstants, returns WSSException[" + exstr + "]");
            Logger.log(4, clsName, sb.toString());
        }

        return ex;
    }

    // ==========================================================
    // Private Classes
    // ==========================================================

    private static class RequiredParts {

        /**
         * Holds the elements found for one PartConfig; the final pass in invoke walks each list.
         */
        private RequiredParts(RequiredPart[] parts) {
            _parts = parts;
        }

        /**
         * Parts are comma-separated; a null or empty array prints as null.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");

            sb.append("parts=<");
            if (_parts == null || _parts.length == 0) {
                sb.append("null");
            } else {
                int pn = _parts.length;
                for (int i = 0; i < pn - 1; i++) {
                    sb.append(_parts[i]).append(", ");
                }
                sb.append(_parts[pn - 1]);
            }
            sb.append(">]");

            return sb.toString();
        }

        private RequiredPart[] _parts;
    }

    private static class RequiredPart {
        /**
         * A part starts unprocessed with no tokens; getRelatedPart and invoke change it in place.
         */
        RequiredPart(
            ReferencePartConfig rc,
            ReferencePartConfig.PartConfig pc,
            EncElem elem) {
            _rc = rc;
            _pc = pc;
            _elem = elem;
            _tokens = new Vector();
            _processed = false;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");

            sb.append("rc=<").append(_rc).append(">, ");
            sb.append("pc=<").append(_pc).append(">, ");
            sb.append("elem=<" + (_elem == null ? null : _elem.qName) + ">, ");
            sb.append("processed=<" + _processed + ">]");

            return sb.toString();
        }

        /**
         * The ReferencePartConfig the part came from. Its bindings drive checkBinding, and it is
         * the entry collected into rcs for checkCaller.
         */
        private ReferencePartConfig _rc;

        /**
         * The PartConfig that selected the element; invoke reads its usage and keyword in the
         * final pass.
         */
        private ReferencePartConfig.PartConfig _pc;

        /**
         * The element found in the envelope, compared against each decrypted part's _type and
         * _object.
         */
        private EncElem _elem;

        /**
         * Tokens of the DecryptionResults that matched this part, filled in by invoke.
         */
        private final Vector _tokens;

        /**
         * Set once a decrypted part is matched and never reset, so it both blocks further matching
         * and drives the final check.
         */
        private boolean _processed;
    }
}
