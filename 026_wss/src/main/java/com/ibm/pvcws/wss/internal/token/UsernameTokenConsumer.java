/*
 * Consumes a UsernameToken element on the service side, checks it and authenticates the user.
 * invoke registers a UsernameToken object in the TokenContext's object pool, then walks the
 * element's children to collect Username, Password, Created and Nonce, rejecting duplicates.
 * Created and Nonce are checked as soon as each is read, through checkCreated and checkNonce, and
 * only when the configuration properties enable them. authenticateUser then runs the authenticator
 * chosen from the config properties, the MessageContext or a default. Only if it returns does
 * invoke store the credentials on the pooled token and optionally add an AuthResult.
 */
package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.UsernameToken;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.AuthenticationContext;
import com.ibm.pvcws.wss.internal.context.AuthenticatorContext;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.time.TimestampConsumer;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Consumer process the UsernameToken at the service side.
 * <P>
 * Only a plain text password type is accepted. With the "WAS 6.0" server
 * type, the password Type attribute is required.
 * </P>
 *
 * @see com.ibm.pvcws.wss.internal.config.TokenConsumerConfig
 *
 */
public class UsernameTokenConsumer implements TokenConsumerComponent {

    /**
     * Serves as the trace source name, as the alias, and as the method label inserted into error
     * messages.
     */
    private final static String clsName = UsernameTokenConsumer.class.getName();

    /**
     * The alias name of this consumer module.
     */
    public final static String ALIAS = clsName;

    /**
     * Returns an alias name of this consumer module(component).
     *
     * @return The alias name of this module(component)
     */
    public String getAlias() {
        return ALIAS;
    }

    /**
     * Invoke function of TokenConsume
     * <P>
     * Parses the UsernameToken element, checks Created and Nonce, and
     * authenticates the user.
     * </P>
     *
     * @param target
     * @param context TokenContext
     * @throws WSSException
     */
    public void invoke(Elem target, Context context) throws WSSException {
        // The trace reads target defensively, so a null target logs as "null" here.
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> invoke(");
            QName tname = (target == null) ? null : target.qName;
            sb.append("Elem target[").append(tname).append("], ");
            sb.append("Context context)");
            Logger.log(4, clsName, sb.toString());
        }
        // The context must be a TokenContext, since the factory, object pool and nonce manager all
        // come from it; any other Context type fails this cast.
        TokenContext tctx = (TokenContext) context;
        WSSFactory factory = tctx.getFactory();
        WSSConstants wsc = factory.getConstants();
        ObjectPool pool = tctx.getObjectPool();
        NonceManager nmanager = tctx.getNonceManager();
        String server = factory.getServerType();
        // An exact, case-sensitive match. It turns on two extra rules: the configured token type
        // must be VALUE_UNT, and the Password Type attribute is required.
        boolean isWAS60 = "WAS 6.0".equals(server);
        TokenConsumerConfig config = (TokenConsumerConfig) tctx.getConfiguration();

        Hashtable props = config.getProperties();

        if (Logger.isDebugLogged()) {
            Logger.log(4, clsName, "The configuraion: "+config);
        }

        QName tokentype = config.getType();
        if (isWAS60) {
            // This check runs before any parsing or pooling, so a wrong configured type leaves the
            // pool untouched.
            if (!wsc.VALUE_UNT.equals(tokentype)) {
                String nlsmsg = Messages.getString("8459", new Object[] {tokentype, clsName+".invoke"});
                throw new WSSException(wsc.ERROR_INVALID_SECURITY, nlsmsg);
            }
        }

        String tid = WSSUtils.getId(target, wsc, true);
        // Username and password start as null and are filled in only after authentication, near
        // the end of invoke.
        UsernameToken utknobj = new UsernameToken(tid, null, null, tokentype);

        utknobj.setElement(target);
        utknobj.setUsedTokenConsumer(config);
        // The token is pooled before the children are checked. If a later check or the
        // authentication throws, the pool already holds this object with its username and password
        // unset.
        pool.add(utknobj);

        String username = null;
        String password = null;
        String created = null;
        String nonce = null;

        // Children are taken in document order, and any whose qName is null are skipped.
        for (Enumeration e = target.getChildren(); e.hasMoreElements();) {
            Elem elm = (Elem) e.nextElement();
            QName qname = elm.qName;
            if (qname == null) {
                continue;
            }
            if (wsc.QNAME_USERNAME.equals(qname)) {
                // A second Username child is rejected with message 8002 and an invalid-token
                // error. The same pattern guards Password, Created and Nonce.
                if (username != null) {
                    String nlsmsg = Messages.getString(
                        "8002", new Object[] {target.qName.getLocalPart(), qname.getLocalPart(), clsName+".invoke()"});
                    throw new WSSException(wsc.ERROR_INVALID_SECURITY_TOKEN, nlsmsg);
                }
                username = WSSUtils.getTextValue(elm);
                username = WSSUtils.trim(username);
            } else if (wsc.QNAME_PASSWORD.equals(qname)) {
                if (password != null) {
                    String nlsmsg = Messages.getString(
                        "8002", new Object[] {target.qName.getLocalPart(), qname.getLocalPart(), clsName+".invoke()"});
                    throw new WSSException(wsc.ERROR_INVALID_SECURITY_TOKEN, nlsmsg);
                }
                password = WSSUtils.getTextValue(elm);
                password = WSSUtils.trim(password);

                //check type attr
                Attribute attr = elm.getAttribute(WSSConstants.ATTR_TYPE);
                // Without the WAS 6.0 server type, a missing Type attribute is accepted and no
                // password type check is made.
                if ((attr == null) && isWAS60) {
                    String nlsmsg = Messages.getString("8000",
                        new Object[] {elm.qName.getLocalPart(),  WSSConstants.ATTR_TYPE, clsName+".invoke()"});
                    throw new WSSException(wsc.ERROR_INVALID_SECURITY_TOKEN, nlsmsg);
                }

                if (attr != null) {
                    String typeStr = attr.value;
                    typeStr = WSSUtils.trim(typeStr);
                    // A Type attribute that is present but blank after trimming is rejected under
                    // any server type, with the same message 8000 as a missing one.
                    if (typeStr == null || typeStr.length() == 0) {
                        String nlsmsg = Messages.getString("8000",
                            new Object[] {elm.qName.getLocalPart(),  WSSConstants.ATTR_TYPE, clsName+".invoke()"});
                        throw new WSSException(wsc.ERROR_INVALID_SECURITY_TOKEN, nlsmsg);
                    }
                    // The trimmed Type text is turned into a QName with the Password element as
                    // context. Any value other than VALUE_PWDTEXT fails with message 8324.
                    QName qtoken = WSSUtils.getQName(elm, typeStr, wsc);
                    if (!wsc.VALUE_PWDTEXT.equals(qtoken)) {
                        String nlsmsg = Messages.getString("8324",
                            new Object[] {elm.qName.getLocalPart(), qtoken});
                        throw new WSSException(wsc.ERROR_INVALID_SECURITY_TOKEN, nlsmsg);
                    }
                }

            } else if (wsc.QNAME_CREATED.equals(qname)) {
                // Duplicate Created or Nonce children report ERROR_FAILED_CHECK, not the
                // invalid-token error used for Username and Password.
                if (created != null) {
                    String nlsmsg = Messages.getString(
                        "8002", new Object[] {target.qName.getLocalPart(), qname.getLocalPart(), clsName+".invoke()"});
                    throw new WSSException(wsc.ERROR_FAILED_CHECK, nlsmsg);
                }
                created = WSSUtils.getTextValue(elm);
                created = WSSUtils.trim(created);
                // Checking here means a stale Created stops the walk before later children are
                // read and before any authentication.
                checkCreated(props, created, wsc);

            } else if (wsc.QNAME_NONCE.equals(qname)) {
                if (nonce != null) {
                    String nlsmsg = Messages.getString(
                        "8002", new Object[] {target.qName.getLocalPart(), qname.getLocalPart(), clsName+".invoke()"});
                    throw new WSSException(wsc.ERROR_FAILED_CHECK, nlsmsg);
                }
                nonce = WSSUtils.getTextValue(elm);
                // All whitespace is erased, not just trimmed, so Base64 text split across lines
                // still decodes in checkNonce.
                nonce = WSSUtils.eraseSpaces(nonce);
                checkNonce(props, nonce, wsc, nmanager);

            } else {
                // Unrecognised children do not fail the token; they are only traced.
                if (Logger.isDebugLogged()) {
                    StringBuffer wk = new StringBuffer();
                    wk.append("There is an unknown element \"").append(qname);
                    wk.append("\" in the \"").append(target.qName).append("\" element.");
                    Logger.log(4, clsName, wk.toString());
                }
            }
        }// end-walking elements

        // Call authenticataion
        MessageContext mctx = context.getMessageContext();
        // The URI is passed through unchanged, null included, to the non-deprecated authenticator.
        String uri = (String) mctx.getProperty("REQUEST_URI");
        String request = null;
        try {
            // If serialization fails, the error is logged at level 1 and swallowed. request then
            // stays null and authentication still proceeds.
            request = context.getSOAPEnvelope().toXMLString(false, false).trim();
        } catch (SAXException ex) {
            StringBuffer wk = new StringBuffer();
            wk.append("XML serialization of the SOAP envelope is failed.");
            Logger.log(1, clsName, wk.toString());
        }

        // Authenticator precedence: first a name from the config properties, then one from the
        // MessageContext (the deprecated interface, so bDep is true), otherwise
        // LoginProcessor.AUTHENTICATOR.
        String authName = (String) props.get("com.ibm.pvcws.wss.authenticator");
        if (authName != null) {
            authenticateUser(authName, username, password, uri, request, false, factory, context);
        } else {
            authName = (String) mctx.getProperty(
                "com.ibm.pvcws.wss.authenticator");
            if (authName != null) {
                authenticateUser(authName, username, password, uri, request, true, factory, context);
            } else {
                authenticateUser(LoginProcessor.AUTHENTICATOR, username,
                    password, uri, request, false, factory, context);
            }
        }

        // This point is reached only when authenticateUser returned without throwing.
        utknobj.setUsername(username);
        if (password == null) {
            utknobj.setPassword(null);
        } else {
            // The password is stored as a char array; a missing Password element leaves it null.
            utknobj.setPassword(password.toCharArray());
        }
        // Where the caller is a username token, the token authenticated is the caller.
        if (config.isCallerRequired()) {
            // The authenticated token is paired with the configured caller so that later
            // components can find it in the pool.
            pool.add(new AuthResult(utknobj, config.getCaller()));
        }
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< invoke(Elem, TokenContext)");
            Logger.log(4, clsName, sb.toString());
        }
    }

    private static void checkCreated(Hashtable props, String strCreated,
        WSSConstants wsc) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> checkCreated(");
            sb.append("Hashtable props, ");
            sb.append("String created[").append(strCreated).append("], ");
            sb.append("WSSConstants consts)");
            Logger.log(4, clsName, sb.toString());
        }
        // Verify created
        Object objTemp = props.get("com.ibm.pvcws.wss.token.verifyCreated");
        // With no verifyCreated property, or a value whose toString WSSUtils.isTrue rejects,
        // Created is not parsed or checked at all.
        if (objTemp != null && WSSUtils.isTrue(objTemp.toString())) {
            // Get maxAge
            int maxAge = 5 * 60 * 1000;
            objTemp = props.get("com.ibm.pvcws.wss.token.maxAge");
            if (objTemp != null && objTemp instanceof Integer) {
                int intValue = ((Integer) objTemp).intValue();
                if (intValue > 0) {
                    maxAge = intValue * 1000;
                }
            }
            // Get clockSkew
            int clockSkew = 10 * 60 * 60 * 1000;
            objTemp = props.get("com.ibm.pvcws.wss.token.clockSkew");
            if (objTemp != null && objTemp instanceof Integer) {
                int intValue = ((Integer) objTemp).intValue();
                if (intValue > 0) {
                    clockSkew = intValue * 1000;
                }
            }
            // Check created
            Calendar sender = WSSUtils.str2cal(strCreated);
            Calendar receiver = Calendar.getInstance(TimeZone.getTimeZone
                ("UTC"));
            TimestampConsumer.checkCreated(sender, receiver, maxAge,
                clockSkew, wsc);
        }

        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< checkCreated(Hashtable, ");
            sb.append("String, WSSConstants)");
            Logger.log(4, clsName, sb.toString());
        }
    }

    private static void checkNonce(Hashtable props, String strNonce,
        WSSConstants wsc, NonceManager nmanager) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> checkNonce(");
            sb.append("Hashtable props, ");
            sb.append("String nonce[").append(strNonce).append("], ");
            sb.append("WSSConstants consts, NonceManager nmanager)");
            Logger.log(4, clsName, sb.toString());
        }
        // Verify nonce
        Object objTemp = props.get("com.ibm.pvcws.wss.token.verifyNonce");
        // Decoding happens only when verifyNonce is enabled. The text, the decoded bytes and the
        // TokenContext's NonceManager all go to TimestampConsumer.checkNonce.
        if (objTemp != null && WSSUtils.isTrue(objTemp.toString())) {
            byte[] bytNonce = WSSUtils.decode_base64(strNonce);
            TimestampConsumer.checkNonce(strNonce, bytNonce, wsc, nmanager);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< checkNonce(Hashtable, ");
            sb.append("String, WSSConstants, NonceManager)");
            Logger.log(4, clsName, sb.toString());
        }
    }


    /**
     * Authenticate the password with the authenticator specified in
     * the config, the MessageContext, or the default one.
     */
    private static void authenticateUser(String name, String strUsername,
        String strPassword, String strURI, String request, boolean bDep,
        WSSFactory factory, Context ctx) throws WSSException {
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("> authenticateUser(");
            sb.append("String authenticator[").append(name).append("], ");
            sb.append("String username[").append(strUsername).append("], ");
            // The password is masked in the trace, and the message body is not traced.
            sb.append("String password[").append("****").append("], ");
            sb.append("String serviceURI[").append(strURI).append("], ");
            sb.append("String message, "); // Logging the message content may not necessary.
            sb.append("boolean deprecated[").append(bDep).append("], ");
            sb.append("WSSFactory, ");
            sb.append("Context context)");
            Logger.log(4, clsName, sb.toString());
        }

        // The deprecated path builds an AuthenticatorContext that gets only the username and
        // password, not the URI or request text.
        if (bDep) {
            AuthenticatorContext actx = new AuthenticatorContext(ctx,
                strUsername, strPassword, null);
            factory.getDeprecatedAuthenticator(name).authenticate(actx);
        } else {
            // The current path passes the configuration, URI and serialized request. It resolves
            // the authenticator by name through the factory and delegates the decision to it.
            AuthenticationContext actx = new AuthenticationContext(ctx,
                ctx.getConfiguration(), strUsername, strPassword, strURI, request);
            factory.getAuthenticator(name).authenticate(actx);
        }
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer();
            sb.append("< authenticateUser(String, String, ");
            sb.append("String, String, String, boolean, WSSFactory, Context)");
            Logger.log(4, clsName, sb.toString());
        }
    }


}
