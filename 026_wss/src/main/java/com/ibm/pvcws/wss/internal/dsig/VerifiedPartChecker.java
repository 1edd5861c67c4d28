/*
 * Checks, after signatures have been verified, that each required integral part set for the
 * consumer was covered by a verified signature, and links signing tokens to the caller config.
 * invoke first calls getParts, which finds the message elements for every configured part and
 * fails if a part finds none. It then walks the VerificationResults in the object pool and matches
 * each verified part to a required part through getRelatedPart, which uses checkBinding and
 * hasSameUri. The _processed flags on RequiredPart are shared across all results, so a required
 * element is claimed by the first result that matches it. Last, each part's usage decides whether
 * being covered or not covered is an error.
 */
package com.ibm.pvcws.wss.internal.dsig;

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
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SignatureConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.keyinfo.KeyInfoResult;
import com.ibm.pvcws.wss.internal.token.AuthResult;
import com.ibm.pvcws.wss.internal.util.IntegralElementSelector;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Consumer component that does no signing itself; it only reads the configuration, the envelope
 * and the results other components have left in the object pool.
 */
public class VerifiedPartChecker implements WSSConsumerComponent {
    private static final String clsName = VerifiedPartChecker.class.getName();

    /**
     * The alias is the fully qualified class name, and getAlias returns it.
     */
    public static final String ALIAS = clsName;

    static String copyright() {
        return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n";
    }

    public String getAlias() {
        return ALIAS;
    }

    /**
     * Returns normally when nothing is required or every usage rule holds; otherwise throws a
     * WSSException with the failed-check error code, either from here or from getParts or
     * getRelatedPart.
     */
    public void invoke(Elem target, Context context) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> invoke(");
            QName qName = ((target == null) ? null : target.qName);
            buf.append("Elem target[").append(qName).append("],");
            buf.append("Context context)");
            Logger.log(4, clsName, buf.toString());
        }

        WSSContext wssc = (WSSContext) context;
        WSSFactory factory = wssc.getFactory();
        WSSConstants consts = factory.getConstants();
        // The target is read only for logging and this presence check. The factory and constants
        // come first because the error code for the exception is taken from them.
        if (target == null) {
            String inputName = clsName + ".invoke()";
            String msg = Messages.getString("8504", inputName);
            throw new WSSException(consts.ERROR_FAILED_CHECK, msg);
        }

        WSSConsumerConfig wcc = (WSSConsumerConfig) wssc.getConfiguration();
        TokenConsumerConfig[] tccs = wcc.getTokenConsumers();
        ReferencePartConfig[] rpcs = wcc.getRequiredIntegralParts();
        SignatureConsumerConfig[] sccs = wcc.getSignatureConsumers();
        MessageContext msgCtx = wssc.getMessageContext();
        boolean isServer = msgCtx.isServer();
        ObjectPool pool = wssc.getObjectPool();
        Envelope envelope = wssc.getSOAPEnvelope();
        // This can throw before any result is looked at, when a configured part finds no element
        // in the envelope; the message key then depends on isServer.
        RequiredParts[] rpss =
            getParts(envelope, tccs, rpcs, sccs, isServer, factory, consts, wssc);
        // getParts returns null when no required integral part is configured
        int sizePartsSet = (rpss == null) ? 0 : rpss.length;
        if (sizePartsSet == 0) {
            if (Logger.isDebugLogged()) {
                StringBuffer buf = new StringBuffer("< invoke(Elem, Context)");
                Logger.log(4, clsName, buf.toString());
            }
            return;
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "Processing the verified results...");
        }

        // The pool can hold results of other kinds; only VerificationResult instances take part in
        // the matching below.
        Result[] results = pool.getResults();
        int sizeResults = results.length;
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer(String.valueOf(sizeResults));
            buf.append(" results found.");
            Logger.log(4, clsName, buf.toString());
        }

        Vector rcs = null;
        if (sizeResults > 0) {
            rcs = new Vector();

            for (int a = 0; a < sizeResults; a++) {
                Result result = results[a];

                if (result instanceof VerificationResult) {
                    VerificationResult vResult = (VerificationResult) result;
                    VerificationResult.VerifiedPart[] vps = vResult._parts;
                    int sizeVerifiedParts = vps.length;
                    // Holds this result's own matched reference configs, kept unique with
                    // Vector.contains (equals), and is handed to checkCaller for this result only.
                    Vector matched = new Vector();
                    if (sizeVerifiedParts > 0) {
                        for (int b = 0; b < sizeVerifiedParts; b++) {
                            // Can throw the binding error that getRelatedPart kept, which ends the
                            // whole invoke call.
                            RequiredPart rp =
                                getRelatedPart(vResult, vps[b], rpss, consts);
                            if (rp != null) {
                                // Setting the flag takes the part out of later matching, because
                                // getRelatedPart skips processed parts. A second signature over
                                // the same element therefore matches nothing new.
                                rp._processed = true;
                                // The token may be null; checkCaller handles that case for the
                                // same result.
                                rp._tokens.addElement(vResult._token);
                                if (!rcs.contains(rp._rc)) {
                                    rcs.addElement(rp._rc);
                                }
                                if (!matched.contains(rp._rc)) {
                                    matched.addElement(rp._rc);
                                }
                            }
                        }
                    }

                    // Runs for every verification result, even one with no parts. The caller
                    // check sees only the configurations matched by this result.
                    checkCaller(vResult, matched, wcc.getCaller(), pool);
                }
            }
        }

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "Checking whether all required integrity is processed...");
        }

        /* Check every required part against its usage.
         */
        for (int a = 0; a < sizePartsSet; a++) {
            // Each RequiredParts entry holds the elements found for one PartConfig, so this walks
            // every located element once.
            RequiredPart[] rps = rpss[a]._parts;
            int sizeRequiredParts = rps.length;
            if (sizeRequiredParts > 0) {
                for (int b = 0; b < sizeRequiredParts; b++) {
                    RequiredPart rp = rps[b];
                    String usage = rp._pc.getUsage();
                    // The usage string is turned into an int code. Only codes 0, 1, 2 and 3 get
                    // special handling below, and any other code passes silently.
                    int integrity = WSSUtils.isUsage(usage);
                    String label = rp._pc.getKeyword();
                    // An unprocessed part is one that no verified part was matched to in any
                    // result.
                    if (!rp._processed) {
                        switch (integrity) {
                            // Unprocessed with code 0 stops processing; the exception message
                            // carries the part's keyword.
                            case 0 : {
                                String msg = Messages.getString("8232", label);
                                throw new WSSException(consts.ERROR_FAILED_CHECK, msg);
                            }
                            // Unprocessed with code 1 or 3 is only logged, with the keyword and
                            // usage, and the loop goes on to the next part.
                            case 1 :
                            case 3 : {
                                String keywords = Messages.getString("8233",
                                    new Object[] { label, usage });
                                Logger.log(2, clsName, keywords);
                                break;
                            }
                        }
                    } else {
                        // A processed part fails only with code 2. Processed parts with codes 0, 1
                        // or 3, and unprocessed parts with code 2, are accepted without a message.
                        if (integrity == 2) {
                            String msg = Messages.getString("8234",
                                new Object[] { label, usage });
                            throw new WSSException(consts.ERROR_FAILED_CHECK, msg);
                        }
                    }
                }
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("< invoke(Elem, Context)");
            Logger.log(4, clsName, buf.toString());
        }
    }

    /**
     * Builds one RequiredParts per PartConfig across all ReferencePartConfigs, in config order.
     * Returns null when rpcs is empty or every ReferencePartConfig has no PartConfigs, and throws
     * as soon as a PartConfig selects no element.
     */
    private static RequiredParts[] getParts(
        Envelope envelope,
        TokenConsumerConfig[] tccs,
        ReferencePartConfig[] rpcs,
        SignatureConsumerConfig[] sccs,
        boolean isServer,
        WSSFactory factory,
        WSSConstants consts,
        Context context)
        throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> getParts(");
            QName qName = ((envelope == null) ? null : envelope.qName);
            buf.append("Envelope envelope[").append(qName).append("], ");
            buf.append("TokenConsumerConfig[] tccs, ReferencePartConfig[] rpcs, ");
            buf.append("SignatureConsumerConfig[] sccs, boolean isServer, ");
            buf.append("WSSFactory factory, WSSConstants consts, Context context)");
            Logger.log(4, clsName, buf.toString());
        }

        RequiredParts[] rpss = null;

        int sizeRpc = rpcs.length;
        if (sizeRpc > 0) {
            // The initial capacity is only a sizing hint; the Vector grows when a config has more
            // PartConfigs.
            Vector v = new Vector(sizeRpc * 2);

            for (int a = 0; a < sizeRpc; a++) {
                ReferencePartConfig rpc = rpcs[a];
                if (Logger.isDebugLogged()) {
                    StringBuffer buf = new StringBuffer("Processing ReferencePartConfig [");
                    buf.append(rpc).append("]...");
                    Logger.log(4, clsName, buf.toString());
                }

                ReferencePartConfig.PartConfig[] pcs = rpc.getParts();
                int sizePc = pcs.length;
                if (sizePc > 0) {
                    for (int b = 0; b < sizePc; b++) {
                        ReferencePartConfig.PartConfig pc = pcs[b];
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer("Processing PartConfig [");
                            buf.append(pc).append("]...");
                            Logger.log(4, clsName, buf.toString());
                        }

                        String dialect = pc.getDialect();
                        String keyword = pc.getKeyword();

                        // Finds the envelope elements named by this dialect and keyword through
                        // the integral-element selector. The token consumer configs are passed
                        // along for the lookup.
                        Elem[] parts =
                            SignatureGenerator.getMessagePart(
                                envelope,
                                (byte) 3,
                                dialect,
                                keyword,
                                IntegralElementSelector.ALIAS,
                                tccs,
                                factory,
                                consts,
                                context);

                        int sizeParts = parts.length;
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer(Integer.toString(sizeParts));
                            buf.append(" parts found.");
                            Logger.log(4, clsName, buf.toString());
                        }
                        if (sizeParts != 0) {
                            // Each found element gets its own RequiredPart that shares the same
                            // rpc and pc. For example, a keyword that selects two elements gives
                            // one RequiredParts with two entries, and each must be matched
                            // separately.
                            RequiredPart[] rps = new RequiredPart[sizeParts];
                            for (int c = 0; c < sizeParts; c++) {
                                rps[c] = new RequiredPart(rpc, pc, parts[c]);
                            }
                            v.addElement(new RequiredParts(rps));
                        } else {
                            String key = null;
                            // Only the message key differs between server and client; the error
                            // code is the same.
                            if (isServer) {
                                key = "8230";
                            } else {
                                key = "8231";
                            }
                            String msg = Messages.getString(key, new Object[] { dialect, keyword });
                            throw new WSSException(consts.ERROR_FAILED_CHECK, msg);
                        }
                    }
                }
            }

            // A Vector of size zero leaves rpss null, which is the case invoke checks for before
            // reading results.
            int sizeV = v.size();
            if (sizeV > 0) {
                rpss = new RequiredParts[sizeV];
                for (int a = 0; a < sizeV; a++) {
                    rpss[a] = (RequiredParts) v.elementAt(a);
                }
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("< getParts(Envelope, TokenConsumerConfig[], ");
            buf
                .append("ReferencePartConfig[], SignatureConsumerConfig[], boolean, ");
            buf.append("WSSFactory, WSSConstants, Context) returns RequiredParts[]");
            Logger.log(4, clsName, buf.toString());
        }

        return rpss;
    }

    /**
     * Searches the lists in order for the first unprocessed required part whose reference config's
     * bindings accept the result and whose element is the verified one. Binding errors are held
     * back and thrown only if no part matches at all. If nothing matches and no binding failed, it
     * returns null, and invoke ignores that verified part.
     */
    private static RequiredPart getRelatedPart(
        VerificationResult result,
        VerificationResult.VerifiedPart part,
        RequiredParts[] rpss,
        WSSConstants consts)
        throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> getRelatedPart(");
            buf.append("VerificationResult result, VerifiedPart part");
            buf.append("RequiredParts[] rpss, WSSConstants consts)");
            Logger.log(4, clsName, buf.toString());
        }

        // rpss is never null here, because invoke returns before matching when getParts gave null.
        int sizePartsSet = rpss.length;
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer(String.valueOf(sizePartsSet));
            buf.append(" lists of required parts found.");
            Logger.log(4, clsName, buf.toString());
        }

        WSSException err = null;
        RequiredPart rp = null;

        if (sizePartsSet > 0) {
            for (int a = 0; a < sizePartsSet; a++) {
                RequiredPart[] rps = rpss[a]._parts;
                int sizeRequiredParts = rps.length;
                if (Logger.isDebugLogged()) {
                    StringBuffer buf = new StringBuffer(String.valueOf(sizeRequiredParts));
                    buf.append(" required parts found.");
                    Logger.log(4, clsName, buf.toString());
                }

                if (sizeRequiredParts > 0) {
                    for (int b = 0; b < sizeRequiredParts; b++) {
                        RequiredPart rpa = rps[b];
                        // Parts already claimed by an earlier verified part are skipped before
                        // their bindings are checked.
                        if (!rpa._processed) {
                            Object[] bs = rpa._rc.getBindings();
                            WSSException bindErr = checkBinding(bs, result, consts);
                            if (bindErr == null) {
                                // Elements match either by a shared non-empty id or by
                                // Elem.equals. Comparing ids lets a verified element match a
                                // required element even when the two are not equal objects.
                                if (hasSameUri(rpa._elem, part._object, consts)
                                    || rpa._elem.equals(part._object)) {
                                    rp = rpa;
                                    break;
                                }
                            } else {
                                // Only the most recent binding failure is kept; earlier ones are
                                // overwritten. A part whose binding fails is never compared by
                                // element.
                                err = bindErr;
                            }
                        }
                    }
                }

                // Stops at the first match in list order and drops any binding error seen before
                // it, so a match anywhere makes earlier failures irrelevant.
                if (rp != null) {
                    err = null;
                    break;
                }
            }
        }

        // Thrown only when no part matched. Reaching this throw needs at least one unprocessed
        // part whose bindings rejected this result.
        if (err != null) {
            throw err;
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("< getRelatedPart(VerificationResult, ");
            buf.append("VerifiedPart, RequiredParts[], WSSConstants) ");
            buf.append("returns RequiredPart[").append(rp).append("]");
            Logger.log(4, clsName, buf.toString());
        }

        return rp;
    }

    /**
     * Public helper: true only when both elements carry an id that is non-null, non-empty and
     * equal. For example, ids "a" and "a" give true, while a missing or empty id on either side
     * gives false, so two elements without ids never match here.
     */
    public static boolean hasSameUri(Elem rp, Elem vp, WSSConstants consts) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> hasSameUri(");
            QName qName1 = (rp == null) ? null : rp.qName;
            buf.append("Elem rp[").append(qName1).append("], ");
            QName qName2 = (vp == null) ? null : vp.qName;
            buf.append("Elem vp[").append(qName2).append("], ");
            buf.append("WSSConstants consts)");
            Logger.log(4, clsName, buf.toString());
        }

        String id1 = WSSUtils.getId(rp, consts, false);
        String id2 = WSSUtils.getId(vp, consts, false);
        boolean b = false;
        if (id1 != null && id1.length() > 0 &&
            id2 != null && id2.length() > 0) {
            if (id1.equals(id2)) {
                b = true;
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("< hasSameUri(Elem, Elem, WSSConstants) ");
            buf.append("returns boolean[").append(b).append("]");
            Logger.log(4, clsName, buf.toString());
        }

        return b;
    }

    /**
     * Adds an AuthResult to the pool only when a caller config exists, the result has a token, the
     * caller's type is null or equals the token's type, and the caller's part is a non-null
     * integral part found in v. In every other case it does nothing and throws nothing.
     */
    private static void checkCaller(VerificationResult result, Vector v, WSSConsumerConfig.CallerConfig cc,
        ObjectPool pool)
        throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> checkCaller(");
            buf.append("VerificationResult result, Vector rcs, CallerConfig cc, ");
            buf.append("ObjectPool pool)");
            Logger.log(4, clsName, buf.toString());
        }

        if (cc != null) {
            boolean bool = true;

            if (result._token == null) {
                if (Logger.isDebugLogged()) {
                    Logger.log(4, clsName, "The token used for signature verification not found...");
                }
            } else {
                /*
                 * Check whether the value type of the caller is the same as the token
                 * used for signature verification.
                 */
                QName type = cc.getType();
                if (Logger.isDebugLogged()) {
                    StringBuffer buf = new StringBuffer("Checking the value type of the caller[");
                    buf.append(type).append("].");
                    Logger.log(4, clsName, buf.toString());
                }
                QName tokenType = result._token.getType();
                // A caller config with no type accepts a token of any type; with a type, the
                // QNames must be equal.
                if (type != null && !type.equals(tokenType)) {
                    if (Logger.isDebugLogged()) {
                        StringBuffer buf = new StringBuffer("The value type of the verified part are different: ");
                        buf.append(tokenType).append(".");
                        Logger.log(4, clsName, buf.toString());
                    }
                    bool = false;
                }

                if (bool) {
                    /*
                     * Check whether the target part of the caller belong to Required Integral Parts.
                     */
                    ReferencePartConfig rp = cc.getPart();
                    if (rp == null) {
                        if (Logger.isDebugLogged()) {
                            Logger.log(4, clsName, "ReferencePart of Caller Config is null.");
                        }
                    } else if (!rp.isOneOfIntegralParts()) {
                        if (Logger.isDebugLogged()) {
                            Logger.log(4, clsName, "ReferencePart of Caller Config is not integral part.");
                        }
                    } else {
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer("Checking the part of Caller config...: ");
                            buf.append(rp).append(".");
                            Logger.log(4, clsName, buf.toString());
                        }
                        // v holds only the configs this result matched, so a caller is linked only
                        // to a token whose signature covered the caller's own part.
                        if (v.contains(rp)) {
                            if (Logger.isDebugLogged()) {
                                StringBuffer buf = new StringBuffer("Linked the token[");
                                buf.append(result._token).append("] and the Caller[");
                                buf.append(cc).append("].");
                                Logger.log(4, clsName, buf.toString());
                            }
                            // Each qualifying verification result adds its own AuthResult, so
                            // several results can link several tokens to the same caller.
                            pool.add(new AuthResult(result._token, cc));
                        }
                    }
                }
            }
        }

        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("< checkCaller(VerificationResult, ");
            buf.append("Vector, CallerConfig, ObjectPool)");
            Logger.log(4, clsName, buf.toString());
        }
    }

    /**
     * Returns null when the result is accepted for these bindings, or an error otherwise. A null
     * or empty bindings array accepts any result. An exact match of the result's signature
     * consumer config also accepts it directly. Failing that, each binding is tried through its
     * key-info result and token.
     */
    private static WSSException checkBinding(Object[] bs, VerificationResult result, WSSConstants consts) {
        if (Logger.isDebugLogged()) {
            StringBuffer buf = new StringBuffer("> checkBinding(");
            buf.append("Object[] bs, VerificationResult result, WSSConstants consts)");
            Logger.log(4, clsName, buf.toString());
        }

        // err keeps the last failure seen while trying the bindings, and match is set once any
        // path accepts the result.
        WSSException err = null;
        boolean match = false;

        int sizeBindings = (bs == null) ? 0 : bs.length;
        if (sizeBindings > 0) {
            SignatureConsumerConfig scc = result._config;
            for (int b = 0; b < sizeBindings; ++b) {
                // Uses the binding's equals against the config that produced this verification.
                if (bs[b].equals(scc)) {
                    match = true;
                    break;
                }
            }
        }

        if (match) {
            if (Logger.isDebugLogged()) {
                Logger.log(4, clsName, "The configuration of signature consumer was found in the bindings.");
            }
        } else {
            if (Logger.isDebugLogged()) {
                Logger.log(4, clsName, "The configuration of signature consumer was NOT found in the bindings.");
            }

            // Fallback path: a binding other than the result's own config still counts if the key
            // info for it resolved to a token without an error.
            if (sizeBindings > 0) {
                for (int b = 0; b < sizeBindings; ++b) {
                    SignatureConsumerConfig scc = (SignatureConsumerConfig) bs[b];
                    // A binding with no key-info entry in this result is skipped and records no
                    // error.
                    KeyInfoResult ir = (KeyInfoResult) result._identities.get(scc);
                    if (ir == null) {
                        if (Logger.isDebugLogged()) {
                            Logger.log(4, clsName, "There is no keyinfo result corresponding to the configuration of signature consumer.");
                        }
                        continue;
                    }

                    Exception ex = ir.getError();
                    if (ex == null) {
                        if (Logger.isDebugLogged()) {
                            Logger.log(4, clsName, "The keyinfo result has no exception.");
                        }
                    } else {
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer("The keyinfo result has the exception [");
                            buf.append(ex.getMessage()).append("].");
                            Logger.log(4, clsName, buf.toString());
                        }
                        // WSSExceptions are kept as they are; any other exception is wrapped with
                        // the failed-check code and keeps the cause.
                        if (ex instanceof WSSException) {
                            err = (WSSException) ex;
                        } else {
                            String msg = Messages.getString("8133");
                            err = new WSSException(consts.ERROR_FAILED_CHECK, msg, ex);
                        }
                        continue;
                    }

                    // The token is looked up by the key-info result, not by the config.
                    Token token = (Token) result._kresults.get(ir);
                    if (token == null) {
                        if (Logger.isDebugLogged()) {
                            Logger.log(4, clsName, "There is no token corresponding to the keyinfo result.");
                        }
                        continue;
                    }

                    ex = token.getError();
                    if (ex == null) {
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer("The token [");
                            buf.append(token).append("] has no exception.");
                            Logger.log(4, clsName, buf.toString());
                        }
                        // The first binding with an error-free token accepts the result and ends
                        // the search.
                        match = true;
                        break;
                    } else {
                        if (Logger.isDebugLogged()) {
                            StringBuffer buf = new StringBuffer("The token [");
                            buf.append(token).append("] has the exception [");
                            buf.append(token.getError().getMessage()).append("].");
                            Logger.log(4, clsName, buf.toString());
                        }
                        // The token's error is kept as it is, and the loop goes on to the
                        // remaining bindings.
                        err = token.getError();
                        continue;
                    }
                }
            }

            // A binding that succeeds clears errors from earlier bindings, so the order of
            // bindings affects only which error is reported, not whether the result is accepted.
            if (match) {
                err = null;
            }
        }

        if (Logger.isDebugLogged()) {
            String tmp = ((err == null) ? "null" : err.toString());
            StringBuffer buf = new StringBuffer("> checkBinding(Object[], ");
            buf.append("VerificationResult, WSSConstants, returns WSSException[");
            buf.append(tmp).append("]");
            Logger.log(4, clsName, buf.toString());
        }

        return err;
    }

    /**
     * One located element together with the reference and part configs that required it.
     * _processed starts false, and within this class it is only ever set to true. _tokens gathers
     * the token of each result that matched it.
     */
    private static class RequiredPart {
        private ReferencePartConfig _rc;
        private ReferencePartConfig.PartConfig _pc;
        private Elem _elem;
        private final Vector _tokens;
        private boolean _processed;

        RequiredPart(ReferencePartConfig rc, ReferencePartConfig.PartConfig pc, Elem elem) {
            _rc = rc;
            _pc = pc;
            _elem = elem;
            _tokens = new Vector();
            _processed = false;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(this.getClass().getName()).append(" [");
            buf.append("rc=<").append(_rc).append(">, ");
            buf.append("pc=<").append(_pc).append(">, ");
            QName qName = ((_elem == null) ? null : _elem.qName);
            buf.append("elem=<").append(qName).append(">, ");
            buf.append("processed=<").append(_processed).append(">]");

            return buf.toString();
        }
    }

    /**
     * Holds the elements selected by a single PartConfig, in the order getMessagePart returned
     * them.
     */
    private static class RequiredParts {
        private RequiredPart[] _parts;

        private RequiredParts(RequiredPart[] parts) {
            _parts = parts;
        }

        public String toString() {
            StringBuffer buf = new StringBuffer(this.getClass().getName()).append(" [");
            buf.append("parts=<");

            // A null array and an empty array both print as "null".
            if (_parts != null && _parts.length != 0) {
                int sizeParts = _parts.length;
                // Every element except the last is followed by a separator, and the last is
                // appended after the loop, which needs at least one element; the length check
                // above ensures this.
                for (int a = 0; a < sizeParts - 1; a++) {
                    buf.append(_parts[a]).append(", ");
                }
                buf.append(_parts[sizeParts - 1]);
            } else {
                buf.append("null");
            }

            buf.append(">]");

            return buf.toString();
        }
    }
}
