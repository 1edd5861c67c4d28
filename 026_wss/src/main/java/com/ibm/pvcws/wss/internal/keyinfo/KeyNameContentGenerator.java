/*
 * Builds an outgoing KeyInfo element whose KeyName content names the key, and returns that key.
 * getKey first checks that the configured key info type is the KEYNAME type. It then optionally
 * runs the configured token generator against the security header to get a token reference, and
 * asks the configured KeyLocator for the key. The token reference, or else the value the locator
 * context reports, becomes the KeyName text. createKeyInfo places that text in a new KeyInfo child
 * of the given element.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Text;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyInfoGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Generates a KeyInfo element with KeyName content.
 */
public class KeyNameContentGenerator implements KeyInfoGeneratorComponent {

    //-------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------
	
	final private static String clsName = KeyNameContentGenerator.class.getName();

    public KeyNameContentGenerator() {
        super();
    }

    /**
     * Returns WSSKey data from KeyName.
     *
     * @param newEle Elem : The element that the KeyInfo element is added to.
     * @param context Context : Security Context for generating WSSKey.
     */
    public WSSKey getKey(Elem newEle, Context context) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf
				= new StringBuffer("> ");
			strbuf.append("getKey(");
			QName qn = (newEle == null) ? null : newEle.qName;	
			strbuf.append("Elem parent[").append(qn).append("],");
			strbuf.append("Context context)");			
			Logger.log(4, clsName, strbuf.toString());
		}
	
		// The KeyInfo element is added as a child of newEle, so a null element is rejected before
		// any configuration is read.
		if (newEle == null) {
			// We need Elem. We cannot insert KeyInfo into null object.
			throw new WSSException(
					Messages.getString("8530",
							new StringBuffer(clsName).append(".invoke()").toString()));
		}
		
		final KeyInfoContext infoContext = (KeyInfoContext)context;
		final WSSConstants consts = infoContext.getFactory().getConstants();
		final Elem secHeader = infoContext.getSecurityHeader();
	
		final KeyInfoGeneratorConfig config
		= (KeyInfoGeneratorConfig)infoContext.getConfiguration();
		if (Logger.isDebugLogged()) {
		   	String msg = "The configuraion: " + config;
		   	Logger.log(4, clsName, msg);
		}
		
		final MessageContext msgContext = infoContext.getMessageContext();
		final byte mode = infoContext.getMode();
		
		final String configKeyType = config.getKeyInfoType();
		// isKeyInfoType maps the configured type string to a number, and only 1 (KEYNAME) is
		// accepted by this generator.
		final int type = WSSUtils.isKeyInfoType(configKeyType);
		// 1 is the KEYNAME key info type.
		if (type != 1) {
			//
			// KEYNAME is not user'e requirements.
			//
			final boolean isDecrypt = (mode == 2);
			final boolean isServer  = msgContext.isServer();
		
			// The message is picked by two flags: mode 2 on the server gives "160", mode 2 on the
			// client gives "161", any other mode on the server gives "162", and the rest give
			// "163".
			String resourceID = null;
			if (isDecrypt && isServer)
				resourceID = "160";
			else if (isDecrypt)
				resourceID = "161";
			else if (isServer)
				resourceID = "162";
			else
				resourceID = "163";
		
			String reason = Messages.getString(resourceID,
					new Object[]{clsName, "KEYNAME", configKeyType});
			throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
		}	
		String tokenReference = null;
	
		final TokenGeneratorConfig tokenConfig = config.getTokenGenerator();
		// A token generator is optional, but when it is configured its component instance must be
		// set, otherwise error 8164 is raised.
		if (tokenConfig != null) {
			TokenGeneratorComponent tokenComp = tokenConfig.getInstance();
			if (tokenComp == null) {
				//
				// TokenGenerator object has not been set to TokenGeneratorConfig.
				//
				String reason
					= Messages.getString("8164",
										 new StringBuffer(clsName).append(".getKey()").toString());
				throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
			}
	
			// The token context carries the key info type and the configured key name; after
			// invoke, the reference it holds is read back as the KeyName text.
			TokenContext tokenContext = new TokenContext(infoContext, tokenConfig, null, null,
					null, type, config.getKeyName());
			tokenComp.invoke(secHeader, tokenContext);
			tokenReference = tokenContext.getTokenReference();
		}
	
		// We have to know where the token is.
		final KeyLocator locator = config.getKeyLocator();
		// tokenReference is still null here when no token generator is configured, and the
		// configured key name is passed separately for the locator.
		KeyLocatorContext locatorContext
		= new KeyLocatorContext(infoContext, type, mode, tokenReference,
				config.getKeyName(), null, null, tokenConfig);
		final WSSKey result = locator.getKey(locatorContext);	
		// Without a token reference, the name comes from what the locator put in its context, so
		// locator.getKey must run before createKeyInfo.
		if (tokenReference == null) {
			tokenReference = locatorContext.getValueInMessage();
		}
	
		createKeyInfo(newEle, tokenReference, consts);			
		
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf = new StringBuffer("< ");
			strbuf.append("getKey(Elem, Context) returns WSSKey[");
			strbuf.append(result).append("]");			
			Logger.log(4, clsName, strbuf.toString());
		}			
		return result;
    }

    private static void createKeyInfo(Elem newEle, String keyName, WSSConstants consts) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf
				= new StringBuffer("> ");
			strbuf.append("createKeyInfo(");
			QName qn = (newEle == null) ? null : newEle.qName;	
			strbuf.append("Elem parent[").append(qn).append("], ");
			strbuf.append("String keyName[").append(keyName).append("], ");
			strbuf.append("WSSConstants consts)");			
			Logger.log(4, clsName, strbuf.toString());
		}		

		// "d" is only the preferred prefix, used when the signature namespace has no prefix yet.
		final String DS_PREFIX = "d";
		final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
			
		Vector nsDecls = null;
			
		String dsigPrefix = null;
			
		// An existing prefix bound to the XML Signature namespace in scope of newEle is reused, so
		// no extra namespace declaration is written.
		if (newEle != null) {
			dsigPrefix = NamespaceResolver.getPrefix(DS_NS, newEle);
		}
						
		// When no prefix is in scope, a new one is obtained and declared on the KeyInfo element
		// itself through nsDecls.
		if (dsigPrefix == null) {
			dsigPrefix = WSSUtils.getNewPrefix(newEle, DS_PREFIX, DS_NS);
				
			nsDecls = new Vector();
				
			NSDecl nsDecl = new NSDecl(dsigPrefix, DS_NS);
			nsDecls.addElement(nsDecl);
		}
			
		// KeyInfo 
		QName qn = new QName(DS_NS, "KeyInfo", dsigPrefix);
		// nsDecls stays null when an existing prefix was found, so KeyInfo then carries no
		// declarations of its own.
		Elem keyInfoEle = new Elem(qn, newEle, nsDecls);
			
		newEle.addChild(keyInfoEle);
			
		// KeyName 
		qn = new QName(DS_NS, "KeyName", dsigPrefix);
		// KeyName uses the same prefix and relies on the declaration held by its KeyInfo parent.
		Elem keyNameEle = new Elem(qn, keyInfoEle, null);
		
		keyInfoEle.addChild(keyNameEle);
			
		Text keyNameText = new Text(keyName, keyNameEle);		
		keyNameEle.addChild(keyNameText, true);		
			
		if (Logger.isDebugLogged()) {			
			StringBuffer strbuf = new StringBuffer("< ");
			strbuf.append("createKeyInfo(Elem, String, Context)");
			Logger.log(4, clsName, strbuf.toString());
		}	
    }
}
