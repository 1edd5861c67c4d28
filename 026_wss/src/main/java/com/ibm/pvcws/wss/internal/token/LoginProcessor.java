/*
 * Checks the caller of a consumed message after token processing and then authorizes it. invoke
 * rejects a null target and passes the caller configuration and ObjectPool to checkCaller.
 * checkCaller requires exactly one AuthResult in the pool, produced under that same caller
 * configuration, whose token matches every caller property. It then runs one authorizer, chosen in
 * this order: one named in the token consumer's properties, then one named in the message context,
 * then the BasicAuthorizer alias. Roles come reflectively from an optional web-container context
 * resolved once in the static initializer. After authorization succeeds, the username and roles
 * are stored in the current WSSUserAuthContext; every failed check throws WSSException.
 */
package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.Configuration;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.auth.WSSUserAuthContext;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.auth.module.BasicAuthenticator;
import com.ibm.pvcws.wss.internal.auth.module.BasicAuthorizer;
import com.ibm.pvcws.wss.internal.auth.token.UsernameToken;
import com.ibm.pvcws.wss.internal.auth.token.X509BSToken;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.context.AuthenticatorContext;
import com.ibm.pvcws.wss.internal.context.AuthorizationContext;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.WSSContext;
import com.ibm.pvcws.wss.internal.util.WSSFactory;

import java.lang.reflect.Method;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * <p>Description:  LoginProcessor is a class that implements the 
 * WSSConsumerComponent interface. It checks the caller of a consumed
 * message against the caller configuration and authorizes it.
 * It is used by the consumer runtime.</p>
 */
public class LoginProcessor
implements WSSConsumerComponent {

	static String copyright() { return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n"; }

	/**
	 * Fully qualified name of this class, used as the logger source in every trace call and as
	 * ALIAS.
	 */
	private static final String clsName;
	/**
	 * Equals clsName; getAlias returns it so the consumer runtime can look this component up.
	 */
	public  static final String ALIAS;
	private static final String CLASSNAME_USERAUTHCONTEXT =
		"com.ibm.pvc.webcontainer.security.UserAuthContext";
	private static final String METHODNAME_GETCURRENTCONTEXT =
		"getCurrentContext";
	private static final String METHODNAME_GETROLES =
		"getRoles";
	/**
	 * Reflective handles set by the static initializer; each stays null when its class or method
	 * lookup fails, and checkCaller calls them only while webContainerIsSupported is true.
	 */
	private static final Method METHOD_GETCURRENTCONTEXT;
	private static final Method METHOD_GETROLES;
	static final String AUTHENTICATOR = BasicAuthenticator.ALIAS;
	static final String AUTHORIZER = BasicAuthorizer.ALIAS;

	/**
	 * Shared empty array passed to getMethod, because both looked-up methods take no parameters.
	 */
	private static final Class[] EMPTY_CLASS_LIST = new Class[0];

	/**
	 * Shared empty argument array for the reflective calls to the no-argument methods.
	 */
	private static final Object[] EMPTY_OBJECT_LIST = new Object[0];

	/**
	 * Cleared by the static initializer when either reflective lookup fails, and only read
	 * afterwards; when false, checkCaller skips the role lookup and roles stay null.
	 */
	private static boolean webContainerIsSupported = true;

	/** loginProcessorClass is the Class representing this class, loaded lazily. */
	static Class loginProcessorClass;

	static {
		// Resolves this class by name when the cached field is null; a ClassNotFoundException
		// becomes a NoClassDefFoundError, so class initialization fails instead of continuing
		// without a name.
		Class cls = loginProcessorClass;
		if( null == cls ) {
			try {
				cls = Class.forName( "com.ibm.pvcws.wss.internal.token.LoginProcessor" );
			}
			catch( ClassNotFoundException cnfe ) {
				throw new NoClassDefFoundError( cnfe.getMessage() );
			}
			
			loginProcessorClass = cls;
		}
		clsName = cls.getName();
		ALIAS   = clsName;

		// Look up the web container's user authentication context reflectively, if it is present.
		Class tmpUAC = null;
		Method tmpMethod = null;
		try {
			// Class.forName throws when the web-container class is absent; the catch clears the
			// flag, and METHOD_GETCURRENTCONTEXT stays null.
			tmpUAC = Class.forName( CLASSNAME_USERAUTHCONTEXT );
			if( null == tmpUAC ) {
				webContainerIsSupported = false;
			}
			else {
				tmpMethod = tmpUAC.getMethod( METHODNAME_GETCURRENTCONTEXT, EMPTY_CLASS_LIST );
			}
		}
		catch( Exception e ) {
			webContainerIsSupported = false;
		}
		METHOD_GETCURRENTCONTEXT = tmpMethod;

		tmpMethod = null;
		// getRoles is looked up only after the first lookup succeeded, so tmpUAC is non-null here;
		// if this lookup fails, the flag is cleared even though METHOD_GETCURRENTCONTEXT was set,
		// and neither handle is used.
		if( webContainerIsSupported) {
			try {
				tmpMethod = tmpUAC.getMethod( METHODNAME_GETROLES, EMPTY_CLASS_LIST );
			}
			catch( Exception e ) {
				webContainerIsSupported = false;
			}
		}
		METHOD_GETROLES = tmpMethod;

	}

	/**
	 * <p>Returns the component alias for a consumer component.
	 *
	 * @return the alias of this consumer component
	 */
	public String getAlias() {
		return ALIAS;
	}

	/**
	 * <p>This method performs the work of the consumer component: it checks
	 * the caller of the message against the caller configuration.
	 *
	 * @param target - the element to process.
	 *
	 * @param context - the WSSContext object that holds the information needed to process.
	 *
	 * @throws WSSException is thrown if 'target' is <tt>null</tt>,
	 * 			or if the caller check or the authorization fails.
	 */
	public void invoke(Elem target,
					   Context context)
	throws WSSException {
		// The entry trace logs the target's QName, or null when target is null, before the null
		// check below throws.
		if(Logger.isDebugLogged()) {
			StringBuffer inv = new StringBuffer("> invoke(");
			QName targetQName = (null == target) ? null : target.qName;
			inv.append("Elem target[").append(targetQName).append("],");
			inv.append("Context context)");
			Logger.log(4,clsName,inv.toString());
		}

		// Unpack the context.
		//1. Retrieve the factory.
		//2. Retrieve the Configuration, i.e. the caller configure.
		//3. Retrieve the ObjectPool, i.e. the security token received.
		WSSContext wssContext = (WSSContext)context;
		// The cast requires the runtime to pass a WSSContext; any other Context type fails with
		// ClassCastException before any checks run.
		WSSFactory factory = wssContext.getFactory();
		WSSConstants consts = factory.getConstants();

		// The null check follows the factory lookup because the error code is taken from the
		// factory's constants.
		if(null == target) {
			String message = Messages.getString("8504",clsName +".invoke()");
			throw new WSSException( consts.ERROR_FAILED_CHECK,
									message );
		}

		// Inspect the context.
		//1. Get the caller configuration.
		//2. Get the results from the ObjectPool.
		//3. Walk through the results, look for all the AuthResult in results.
		//4. For username token, create a secure context with username as user name.
		checkCaller( ((WSSConsumerConfig)wssContext.getConfiguration()).getCaller(),
					 factory, consts, context, wssContext.getObjectPool() );

		if(Logger.isDebugLogged()) {
			StringBuffer inv = new StringBuffer("< invoke(Elem, Context)");
			Logger.log(4,clsName,inv.toString());
		}
	}
	// End of "public void invoke(Elem, Context)".


	private static Token checkCaller(
		WSSConsumerConfig.CallerConfig cc,
		WSSFactory factory, WSSConstants consts,
		Context context, ObjectPool pool)
	throws WSSException {
		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("> checkCaller(");
			sbuf.append("CallerConfig cc[").append(cc).append("],");
			sbuf.append("WSSFactory factory, WSSConstants consts, ");
			sbuf.append("Context context, ObjectPool pool)");
			Logger.log(4,clsName,sbuf.toString());
		}

		// Stays null when cc is null, so a consumer without a caller configuration skips checking,
		// authorization and the auth-context update, and returns null.
		Token retToken = null;
		if( null != cc ) {
			Result[] results = pool.getResults();
			int nresults = results.length;
			if(Logger.isDebugLogged()) {
				StringBuffer sbuf = new StringBuffer();
				sbuf.append(nresults).append(" results found.");
				Logger.log(4,clsName,sbuf.toString());
			}

			AuthResult authResult = null;

			// Exactly one AuthResult is allowed: for pool results [X, AuthResult, Y] it is picked
			// up; for [AuthResult, AuthResult] the second one throws error 8422; with none, error
			// 8421 follows below.
			if( nresults > 0 ) {
				for( int i = 0; i < nresults; ++i ) {
					Result result = results[ i ];
					if( result instanceof AuthResult ) {
						if( null != authResult ) {
							String msg = Messages.getString("8422");
							throw new WSSException(
								consts.ERROR_INVALID_SECURITY_TOKEN,
								msg );
						}
						authResult = (AuthResult)result;
					}
				}
			}
			if( null == authResult ) {
				String msg = Messages.getString("8421");
				throw new WSSException( consts.ERROR_INVALID_SECURITY_TOKEN,
										 msg );
			}

			// An AuthResult without a token cannot be matched against the caller, so it is
			// rejected as an invalid token.
			Token authToken = authResult.getToken();
			if( null == authToken ) {
				String msg = Messages.getString("8423");
				throw new WSSException( consts.ERROR_INVALID_SECURITY_TOKEN,
										 msg );
			}
			
			QName valueType = authToken.getType();
			if(Logger.isDebugLogged()) {
				StringBuffer sbuf = new StringBuffer("The value type of the candidate token: ");
				sbuf.append(valueType).append(".");
				Logger.log(4,clsName,sbuf.toString());
			}

			// The caller configuration must declare a type, although the token's own type is only
			// logged here, not compared.
			if( null == cc.getType() ) {
				String msg = Messages.getString("8424");
				throw new WSSException( consts.ERROR_INVALID_SECURITY_TOKEN,
										 msg );
			}

			// The token is accepted only when the AuthResult was produced under this same caller
			// configuration and every caller property matches the token. If either check fails,
			// the caller check fails.
			if( cc.equals(((AuthResult)authResult)._config) ) {
				if( checkProperties( cc, authToken ) ) {
					retToken = authToken;
				}
			}
			// Reached with retToken null when the AuthResult came from a different caller
			// configuration or a property did not match.
			if( null == retToken ) {
				throw new WSSException( consts.ERROR_FAILED_CHECK,
										"The caller token does not match the caller configuration." );
			}

			// Only a UsernameToken yields a username; for any other token, such as X509BSToken,
			// the authorizer receives null and the auth context stores null.
			String username = null;
			if( retToken instanceof UsernameToken ) {
				username = ((UsernameToken)retToken).getUsername();
			}

			List roles = null;
			// Roles stay null when the web container is unsupported, when getCurrentContext
			// returns null, or when either reflective call throws; such exceptions are only logged
			// at debug level and never stop authorization.
			if( !webContainerIsSupported ) {
				if( Logger.isDebugLogged() ) {
					Logger.log( 4, clsName,
								"Web container may not be supported in this release." );
				}
			}
			else {
				try {
					Object[] objs = EMPTY_OBJECT_LIST;
					// getCurrentContext is invoked as a static method, so the receiver is null;
					// its result is the receiver for getRoles.
					Object uac = METHOD_GETCURRENTCONTEXT.invoke( null, objs );
					if( uac != null ) {
						// see what we got.		  
						roles = (List) METHOD_GETROLES.invoke( uac, objs );							   
					}
				}
				catch (Exception e) {
					if( Logger.isDebugLogged() ) {
						StringBuffer sb = new StringBuffer( "An exception is thrown " );
						sb.append( "when the runtime get the user authentication context from web container: " );
						sb.append( e.toString() );
						Logger.log( 4, clsName, sb.toString() );
					}
				}
			}

			// Gather the request URI and the serialized envelope for the authorizer.

			MessageContext msgContext = context.getMessageContext();
			// The REQUEST_URI property may be absent, in which case the authorizer receives a null
			// service URI.
			String serviceURI = (String)msgContext.getProperty( "REQUEST_URI" );

			String service;
			try {
				// On SAXException the envelope text becomes null and an error is logged at level
				// 1, but authorization still proceeds with the null value.
				service = context.getSOAPEnvelope().toXMLString( false, false ).trim();
			}
			catch( SAXException e ) {
				service = null;
				StringBuffer sbuf = new StringBuffer("XML serialization of the SOAP envelope is failed.");
				Logger.log(1,clsName,sbuf.toString());
			}

            // Authorizer precedence: the token consumer's property first, then the message-context
            // property, then the BasicAuthorizer default; exactly one authorizer runs.
            TokenConsumerConfig consumerConfig = retToken.getUsedTokenConsumer();
            // an authorizer set in the token consumer configuration takes precedence.
            String authorizerClass = 
            	(String)consumerConfig.getProperties().get("com.ibm.pvcws.wss.authorizer");
			if( authorizerClass != null ) {
                authorizeUser( authorizerClass, username, roles, serviceURI, service, factory, context, consumerConfig);
			}
			else {
				// This branch passes the token's credentials, a password or certificate, instead
				// of roles, the URI and the envelope.
				authorizerClass = (String)msgContext.getProperty("com.ibm.pvcws.wss.authenticator");
				if( authorizerClass != null) {
					char[] password = null;
					String strPwd = null;
					X509Certificate cert = null;
					if( retToken instanceof UsernameToken ) {
						password = ((UsernameToken)retToken).getPassword();
						if (password != null) {
							// The password char array is copied into a String only when present; a
							// UsernameToken without a password passes null.
							strPwd = new String(password);
						}
					}
					else if(retToken instanceof X509BSToken) {
						// Only an X509BSToken supplies a certificate; for other token types both
						// the password and the certificate passed are null.
						cert = ((X509BSToken)retToken).getCert(consts);
					}
					authorizeUser(authorizerClass, username, strPwd, cert, factory, context);
				}
				else {
					// Default path: the BasicAuthorizer alias receives the same arguments as the
					// consumer-configured authorizer.
					authorizeUser( AUTHORIZER, username, roles, serviceURI, service, factory, context, consumerConfig );
				}
			}
			// Runs only after the authorizer returns without throwing; a context is created and
			// made current if none exists, then its user and roles are overwritten, including with
			// nulls.
			WSSUserAuthContext wsc = WSSUserAuthContext.getCurrentContext();
			if( null == wsc ) {
				wsc = WSSUserAuthContext.getInstance();
				WSSUserAuthContext.setCurrentContext( wsc );
			}
			wsc.setUser( username );
			wsc.setRoles( roles );
		}
		// End of cc null check
		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("< checkCaller(CallerConfig, ");
			sbuf.append("WSSFactory, Context, ObjectPool) ");
			sbuf.append("returns Token[").append(retToken).append("]");
			Logger.log(4,clsName,sbuf.toString());
		}
		// invoke ignores this value; a null return only means no caller configuration was set.
		return retToken;
	}
	// End of "private static Token checkCaller(CallerConfig, 
	//								WSSFactory, WSSConstants, Context, ObjectPool)".

	private static boolean checkProperties(
		WSSConsumerConfig.CallerConfig cc,
		Token token) {
		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("> checkProperties(");
			sbuf.append("CallerConfig cc[").append(cc).append("],");
			sbuf.append("Token token)");
			Logger.log(4,clsName,sbuf.toString());
		}

		// Starts true, so an empty caller property table matches any token; the loop ends at the
		// first mismatch.
		boolean retBool = true;

		Hashtable props = cc.getProperties();
		Enumeration keys = props.keys();
		// Each caller property must appear in the token with an equal non-empty value: caller
		// {a:"1"} against token a="1" gives true, a="" or missing gives false, and a="2" gives
		// false.
		while( retBool && keys.hasMoreElements() ) {
			String key = (String)keys.nextElement();
			String cvalue = (String)props.get( key );
			String tvalue = token.getProperty( key );
			if(Logger.isDebugLogged()) {
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("The key used to search is \"");
				sbuf.append(key).append("\", the value in the caller properties is \"");
				sbuf.append(cvalue).append("\", and the value in the token properties is \"");
				sbuf.append(tvalue).append("\".");
				Logger.log(4,clsName,sbuf.toString());
			}
			if( tvalue == null || tvalue.length() == 0 ) {
				if(Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer("The value in the token properties is invalid.");
					Logger.log(4,clsName,sbuf.toString());
				}
				retBool = false;
			}
			else if( !cvalue.equals( tvalue ) ) {
				if(Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer("The two values is different.");
					Logger.log(4,clsName,sbuf.toString());
				}
				retBool = false;
			}
		}

		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("> checkProperties(CallerConfig, Token) ");
			sbuf.append("returns boolean[").append(retBool).append("]");
			Logger.log(4,clsName,sbuf.toString());
		}

		return retBool;
	}
	// End of "private static boolean checkProperties(CallerConfig, Token)".

    private static void authorizeUser( String authorizerName, String username, List roles, String serviceURI, String service, WSSFactory factory, Context context, Configuration config )
        throws WSSException
    {
		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("> authorizeUser(");
			sbuf.append("String authorizer[").append(authorizerName).append("], ");
			sbuf.append("String username[").append(username).append("], ");
			sbuf.append("List role[").append(roles).append("], ");
			sbuf.append("String serviceURI[").append(serviceURI).append("], ");
			sbuf.append("String message, ");
			sbuf.append("WSSFactory factory, Context context, Configuration config)");
			Logger.log(4,clsName,sbuf.toString());
		}

        // Bundles the caller identity, roles, request URI and serialized envelope into an
        // AuthorizationContext; the authorizer signals rejection by throwing WSSException, which
        // propagates out of checkCaller and invoke.
        AuthorizationContext authCtx = new AuthorizationContext(context,config,username,roles,serviceURI,service);
        factory.getAuthorizer(authorizerName).authorize(authCtx);

		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("< authorizeUser(String, String, ");
			sbuf.append("List, String, String, String, WSSFactory, Context, Configuration)");
			Logger.log(4,clsName,sbuf.toString());
		}
    }

    private static void authorizeUser( String authorizerName, String username, String password, X509Certificate cert, WSSFactory factory, Context context )
        throws WSSException
    {
		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("> authorizeUser(");
			sbuf.append("String authorizer[").append(authorizerName).append("], ");
			sbuf.append("String username[").append(username).append("], ");
			sbuf.append("String password[***], ");
            // The trace masks the password and logs only the certificate's subject name, or null
            // when there is no certificate.
            String X509Subject = ( cert == null ) ? null : cert.getSubjectDN().getName();
			sbuf.append("X509Certificate cert[").append( X509Subject ).append("], ");
			sbuf.append("WSSFactory factory, Context context)");
			Logger.log(4,clsName,sbuf.toString());
		}

        // Wraps the raw credentials in an AuthenticatorContext and hands them to the authenticator
        // the factory returns for this name; any WSSException propagates to the caller.
        AuthenticatorContext authCtx = new AuthenticatorContext(context,username,password,cert);
        factory.getDeprecatedAuthenticator(authorizerName).authorize(authCtx);

		if(Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer("< authorizeUser(String, String, ");
			sbuf.append("String, X509Certificate, WSSFactory, Context)");
			Logger.log(4,clsName,sbuf.toString());
		}
    }
}
// End of "public class LoginProcessor".
