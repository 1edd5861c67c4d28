package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.callback.ContextCallback;
import com.ibm.pvcws.wss.auth.callback.LTPABinaryCallback;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.LTPAToken;
import com.ibm.pvcws.wss.internal.auth.token.TokenId;
import com.ibm.pvcws.wss.internal.config.CallbackHandlerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.CallbackContext;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.io.IOException;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

/**
 * An implementation class of the component that generates the LTPA
 * security token to be inserted in the SOAP Envelope of the outgoing
 * SOAP message.
 */
public class LTPATokenGenerator implements TokenGeneratorComponent {
    private final static String clsName = LTPATokenGenerator.class.getName();
    /**
     * The name of the component.
     */
    public final static String ALIAS = clsName;
    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
    }

    /**
     * Constructor.
     */
    public LTPATokenGenerator() {}

    //--------------------------------------------------------------------------
    // Implements TokenGeneratorComponent.
    //--------------------------------------------------------------------------

    /**
     * Returns the alias of this TokenGeneratorComponent.
     *
     * @return the alias.
     */
    public String getAlias() {
        return ALIAS;
    }

    /**
     * Entry point for TokenGeneratorComponent to generate a LTPA security
     * token and set it to the given element in a SOAP Envelope.
     *
     * @param parent the element in which a LTPA security token is inserted
     * @param context the context that provides all information,
     *                including the configuration information
     * @exception WSSException if an error occurs
     */
    public void invoke(Elem parent, Context context) throws WSSException {
        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("> invoke(");
            QName qNm = parent == null ? null : parent.qName;
            strbuf.append("Elem parent[").append(qNm).append("], ");
            strbuf.append("Context context)");
            Logger.log(4, clsName, strbuf.toString());
        }

        // A null parent is rejected before any configuration is read.
        if(parent == null){
            String errMsg = Messages.getString("8530", clsName + ".invoke()");
            throw new WSSException(errMsg);
        }

        // The context must be a TokenContext whose configuration is a TokenGeneratorConfig. Any
        // other type fails with a ClassCastException.
        TokenContext tkCntxt = (TokenContext)context;
        MessageContext msgCntxt = tkCntxt.getMessageContext();
        WSSFactory factory = tkCntxt.getFactory();
        WSSConstants consts = factory.getConstants();
        ObjectPool pool = tkCntxt.getObjectPool();
        TokenGeneratorConfig cfg = (TokenGeneratorConfig)tkCntxt.getConfiguration();
        CallbackHandlerConfig cbiCfg = cfg.getCallbackHandler();

        if(Logger.isDebugLogged()){
            String logMsg = "The configuraion: " + cfg;
            Logger.log(4, clsName, logMsg);
        }

        QName type = cfg.getType();
        // Only the LTPA value type is accepted. A config with any other type fails before the
        // callback handler is run.
        if(!WSSConstants.VALUE_LTPA.equals(type)){
            String errMsg = Messages.getString("8459",
                    new Object[]{type, clsName + ".invoke"});
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }

        boolean isStandAlone = cfg.isStandAlone();
        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("Is the token stand-alone?: ");
            strbuf.append(isStandAlone).append(".");
            Logger.log(4, clsName, strbuf.toString());
        }

        String binary = null;

        if(cbiCfg != null){
            String cbiClsNm = cbiCfg.getClassName();
            CallbackHandler cbi = cbiCfg.getInstance();
            if(cbi == null){
                // Only custom handlers are looked up from the factory first. If that lookup
                // returns null, the class is instantiated by name below.
                if(cbiCfg.isCustom()){
                    cbi = factory.getCallbackHandler(cbiClsNm);
                }
                if(cbi == null){
                    if(Logger.isDebugLogged()){
                        StringBuffer strbuf = new StringBuffer("Instantiating the callback handler ");
                        strbuf.append("[").append(cbiClsNm).append("]...");
                        Logger.log(4, clsName, strbuf.toString());
                    }
                    Object instance = WSSFactory.createInstance(cbiClsNm);
                    // The instance must implement CallbackHandler. Otherwise the call fails, and
                    // the error names the class that was actually created.
                    if(!(instance instanceof CallbackHandler)){
                        Object[] objs = {
                                instance.getClass().getName(),
                                javax.security.auth.callback.CallbackHandler.class.getName()
                        };
                        String errMsg = Messages.getString("8047", objs);
                        throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
                    }

                    cbi = (CallbackHandler)instance;

                    if(Logger.isDebugLogged()){
                        StringBuffer strbuf = new StringBuffer("Succeeded to instantiate ");
                        strbuf.append("the callback handler [").append(cbiClsNm).append("].");
                        Logger.log(4, clsName, strbuf.toString());
                    }
                    // The created handler is cached on the config. Later invocations with the same
                    // config reuse it instead of instantiating a new one.
                    cbiCfg.setInstance(cbi);
                }
            }

            CallbackContext cbiCntxt = new CallbackContext(tkCntxt, cbiCfg, null);
            // The LTPA binary callback must stay at index 0, because its result is read back from
            // callbacks[0] after handle returns. The context callback gives the handler access to
            // the token context and the handler config.
            Callback[] callbacks = {new LTPABinaryCallback(), new ContextCallback(cbiCntxt)};

            if(Logger.isDebugLogged()){
                StringBuffer strbuf = new StringBuffer("Invoking the callback handler ");
                strbuf.append("[").append(cbiClsNm).append("]...");
                Logger.log(4, clsName, strbuf.toString());
            }

            // Both an unsupported callback and an I/O failure in the handler are reported with the
            // same message, and the original exception is kept as the cause.
            try{
                cbi.handle(callbacks);
            }catch(UnsupportedCallbackException uceExc){
                String errMsg = Messages.getString("8415", cbiClsNm);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg, uceExc);
            }catch(IOException ioExc){
                String errMsg = Messages.getString("8415", cbiClsNm);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg, ioExc);
            }

            LTPABinaryCallback bCallback = (LTPABinaryCallback)callbacks[0];
            binary = bCallback.getBinary();
            if(Logger.isDebugLogged()){
                StringBuffer strbuf = new StringBuffer("Succeeded to invoke the callback handler ");
                strbuf.append("[").append(cbiClsNm).append("].");
                Logger.log(4, clsName, strbuf.toString());
            }
        }

        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("Acquired LTPA binary security token: ");
            // The binary itself is never logged; only whether it is null is shown, as "****".
            strbuf.append("binary=\"").append(binary == null ? null : "****").append("\".");
            Logger.log(4, clsName, strbuf.toString());
        }

        // Both a missing and an empty binary are rejected here, after the callback step. A config
        // without a callback handler always ends up here, since binary then stays null.
        if(binary == null || binary.length() == 0){
            String errMsg = Messages.getString("8449", clsName + ".invoke()");
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }

        String tid = null;
        // A token id is only looked up for stand-alone tokens. Referenced tokens keep a null id,
        // so no wsu:Id attribute is written for them. The property must hold a Vector; any other
        // type, or an absent message context, is ignored.
        if(isStandAlone && msgCntxt != null){
            Object tkPup = msgCntxt.getProperty("com.ibm.pvcws.wss.token.propagation");
            if(tkPup != null && tkPup instanceof Vector){
                Vector v = (Vector)tkPup;
                for(int i = 0, leng = v.size(); i < leng; ++i){
                    Object obj = v.elementAt(i);
                    if(obj instanceof TokenId){
                        TokenId tId = (TokenId)obj;
                        if(cfg.getType().equals(tId.getType())){
                            // The first TokenId whose type matches the configured type wins. Each
                            // later match is only logged at level 2 and dropped. With ids "a" then
                            // "b" of the same type, "a" is used and "b" is reported.
                            if(tid == null){
                                tid = tId.getId();
                            }else{
                                String logMsg = Messages.getString("8463", new Object[]{tId.getId(), tid});
                                Logger.log(2, clsName, logMsg);
                            }
                        }
                    }
                }
            }
        }

        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("The identifier of this token: ");
            strbuf.append("\"").append(tid).append("\".");
            Logger.log(4, clsName, strbuf.toString());
        }

        // The element is created and pooled only when the pool has no LTPA token from this same
        // config with the same binary. A second invoke with an unchanged binary therefore adds no
        // second element to the envelope.
        if(!checkToken(cfg, binary, pool)){
            Elem elem = createToken(parent, type, binary, tid, consts);
            setTokenToPool(cfg, binary, tid, elem, pool);
        }

        if(Logger.isDebugLogged()){
            Logger.log(4, clsName, "< invoke(Elem, Context)");
        }

        return;
    }

    /**
     * Checks the LTPA token already exists in the given Object Pool.
     * If the object pool contains the same token as the given one,
     * then this returns true. If not, this returns false.
     *
     * @param cfg the LTPA token configuration (can't be null)
     * @param binary the LTPA token binary (can't be null)
     * @param pl the object pool.
     * @return true if the pool already contains the token,
     *         false otherwise
     * @exception WSSException if an error occurs
     */
    private static boolean checkToken(TokenGeneratorConfig cfg, String binary,
            ObjectPool pl) throws WSSException {
        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("> checkToken(");
            strbuf.append("String binary[").append(binary == null ? null : "****").append("], ");
            strbuf.append("ObjectPool pool)");
            Logger.log(4, clsName, strbuf.toString());
        }

        boolean tokenExists = false;
        // An empty pool skips the scan and the method reports that no matching token exists.
        Token[] tokens = pl.getTokens();
        int len = tokens.length;
        if(len > 0){
            for(int i = 0; i < len; ++i){
                if(tokens[i] instanceof LTPAToken){
                    LTPAToken ltpa = (LTPAToken)tokens[i];
                    // A match needs both the generating config and the binary to be equal. The
                    // same binary produced under a different config still counts as a new token.
                    // The loop does not stop at the first hit, but the result is the same.
                    if(ltpa.getUsedTokenGenerator().equals(cfg) &&
                            ltpa.getBinary().equals(binary)){
                        tokenExists = true;
                    }
                }
            }
        }

        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("< checkToken(TokenGeneratorConfig, ");
            strbuf.append("String, ObjectPool) ");
            strbuf.append("returns boolean[").append(tokenExists).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }

        return tokenExists;
    }


    /**
     * Creates a LTPA security token to be inserted into the given element
     * in a SOAP Envelope. If a null is given to tId, this creates a LTPA
     * security token without "wsu:Id" attribute. Otherwise, this creates
     * a LTPA security token with "wsu:Id" attribute.
     *
     * @param parent the element where a LTPA security token is inserted
     * @param vtype the type of the security token
     * @param binary the binary component of the token
     * @param tid the ID of this security token
     * @param consts the WSSConstants
     * @return the created LTPA security token element
     * @exception WSSException if an error occurs
     */
    private static Elem createToken(Elem parent, QName vtype,
            String binary, String tid, WSSConstants consts) throws WSSException {
        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("> createToken(");
            QName qNm = parent == null ? null : parent.qName;
            strbuf.append("Elem parent[").append(qNm).append("], ");
            strbuf.append("QName vtype[").append(vtype).append("], ");
            strbuf.append("String binary[").append(binary == null ? null : "****").append("], ");
            strbuf.append("String id[").append(tid).append("], ");
            strbuf.append("WSSConstants consts)");
            Logger.log(4, clsName, strbuf.toString());
        }

        Vector decls = null;

        // The wsu:Id attribute and its namespace are handled only when an id was found in invoke.
        boolean isId = tid != null;

        String wsuriStr = consts.URI_WSUTILITY;
        String wsuriPrf = null;
        String wssuriStr = consts.URI_WSSECURITY;
        String wsseStr = null;

        String ltpauriPrf = null;

        // Namespace of the LTPA token type
        String ltpauriStr = "http://www.ibm.com/websphere/appserver/tokentype/5.0.2";

        if(isId){
            // Prepares WS-Utility namespace declaration for wsu:Id attribute,
            // if necessary.
            if(parent != null){
                wsuriPrf = NamespaceResolver.getPrefix(wsuriStr, parent);
            }
            // If parent has no prefix bound to the WS-Utility namespace, a fresh one based on "u"
            // is chosen and declared on the new element. This keeps it from clashing with prefixes
            // already in use under parent.
            if(wsuriPrf == null){
                wsuriPrf = WSSUtils.getNewPrefix(parent, "u", wsuriStr);
                if(decls == null){
                    decls = new Vector();
                }

                decls.addElement(new NSDecl(wsuriPrf, wsuriStr));
            }
        }

        // Prepares WS-Security and LTPA token type namespace declarations

        if(parent != null){
            wsseStr = NamespaceResolver.getPrefix(wssuriStr, parent);
            ltpauriPrf = NamespaceResolver.getPrefix(ltpauriStr, parent);
        }

        // Prepares ws-security namespace prefix not to interfere with other
        // namespace prefixes in the given parent element.
        if(wsseStr == null){
            // Same approach for the WS-Security namespace, using "w" as the base of the prefix.
            wsseStr = WSSUtils.getNewPrefix(parent, "w", wssuriStr);
            if(decls == null){
                decls = new Vector();
            }

            decls.addElement(new NSDecl(wsseStr, wssuriStr));
        }

        // Prepares a namespace prefix for the LTPA token type not to interfere
        // with other namespace prefixes in the given parent element.
        if(ltpauriPrf == null){
            // Same approach for the LTPA token type namespace, using "l" as the base. The decls
            // vector is created lazily, so it stays null when every namespace is already in scope.
            ltpauriPrf = WSSUtils.getNewPrefix(parent, "l", ltpauriStr);
            if(decls == null){
                decls = new Vector();
            }

            decls.addElement(new NSDecl(ltpauriPrf, ltpauriStr));
        }

        // WSSE Element name
        QName qNm = new QName(wssuriStr, consts.QNAME_BST.getLocalPart(), wsseStr);
        // The element is built with the collected declarations attached, so the prefixes chosen
        // above are declared on it. It is then inserted as the first child of parent, ahead of any
        // existing children.
        Elem bst = new Elem(qNm, parent, decls);

        // Insert the binarySecurityToken element
        parent.insertChildAt(bst, 0);

        String ebStr = null;
        QName ebQNm = consts.VALUE_BASE64BINARY;
        // The encoding type QName is turned into a prefixed string by resolving against bst. This
        // only works after bst carries its declarations and sits under parent. A namespace that
        // cannot be resolved yields null and fails the call.
        ebStr = NamespaceResolver.toXMLString(ebQNm, bst);
        if(ebStr == null){
            Object[] objs = new Object[]{ebQNm, bst};
            String errMsg = Messages.getString("8417", objs);
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }
        bst.addAttribute(new Attribute(WSSConstants.ATTR_ENCODING_TYPE, ebStr));

        // The value type is resolved the same way. It succeeds because the LTPA token type
        // namespace was either found on parent or declared on bst above.
        String vtStr = NamespaceResolver.toXMLString(vtype, bst);
        if(vtStr == null){
            Object[] objs = new Object[]{vtype, bst};
            String errMsg = Messages.getString("8417", objs);
            throw new WSSException(consts.ERROR_INVALID_SECURITY, errMsg);
        }
        bst.addAttribute(new Attribute(WSSConstants.ATTR_VALUE_TYPE, vtStr));

        // Add wsu:Id attribute
        if(isId){
            QName uQNm = new QName(wsuriStr, consts.ATTR_WSUID.getLocalPart(), wsuriPrf);
            bst.addAttribute(new Attribute(uQNm, tid));
        }

        // Add characters
        bst.addChild(new Text(binary, bst), true);

        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("< createToken(Elem, QName, String, ");
            strbuf.append("String, WSSConstants) returns Elem[");
            strbuf.append(bst.qName).append("]");
            Logger.log(4, clsName, strbuf.toString());
        }

        return bst;
    }

    /**
     * Adds a newly generated LTPA token with the given element to the given
     * object pool.
     *
     * @param cfg the LTPA token configuration
     * @param binary the LTPA token binary
     * @param tid the id of this LTPA token
     * @param elem the LTPA token element in a SOAP Envelope
     * @param pool the object pool where this LTPA token is set
     */
    private static void setTokenToPool(TokenGeneratorConfig cfg, String binary,
            String tid, Elem elem, ObjectPool pool){
        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("> setTokenToPool(");
            strbuf.append("TokenGeneratorConfig config, ");
            strbuf.append("String binary[").append(binary == null ? null : "****").append("], ");
            strbuf.append("String tid[").append(tid).append("], ");
            QName qNm = elem == null ? null : elem.qName;
            strbuf.append("Elem elem[").append(qNm).append("], ");
            strbuf.append("ObjectPool pool)");
            Logger.log(4, clsName, strbuf.toString());
        }

        // The pooled token carries the same id, binary and type that were written into the
        // element.
        LTPAToken tk = new LTPAToken(tid, binary, cfg.getType());
        tk.setElement(elem);
        // A stand-alone token is marked as not referenced. Any other token is marked as
        // referenced, which means it is expected to be pointed to from elsewhere in the message.
        tk.setReferenced(!cfg.isStandAlone());
        // Recording the config is what lets checkToken recognise this token on a later call.
        tk.setUsedTokenGenerator(cfg);

        pool.add(tk);

        if(Logger.isDebugLogged()){
            StringBuffer strbuf = new StringBuffer("< setTokenToPool(TokenGeneratorConfig, ");
            strbuf.append("String, String, Elem, ObjectPool)");
            Logger.log(4, clsName, strbuf.toString());
        }
    }
}
