package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * The implementation of the KeyNameConsumer.<br>
 */
public class KeyNameContentConsumer implements KeyInfoConsumerComponent {

    //-------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------
	
	
	final private static String clsName = KeyNameContentConsumer.class.getName();

    public KeyNameContentConsumer() {
    }


    /**
     * Returns the WSSKey from KeyName content of the KeyInfo element added to Elem parameter.<br>
     * A KeyInfoResult holding the key name is added to the ObjectPool of the Context parameter.<br>
     *
     * @param ele Elem : Elem (SOAPElement) that refer KeyInfo content.
     * @param context Context : Context for supporting processing.
     *
     * @return WSSKey : WSSKey object that has resolved with KeyInfo.
     *
     */
    public WSSKey getKey(Elem ele, Context context) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf
				= new StringBuffer("> ");
			strbuf.append("getKey(");
			QName qn = (ele == null) ? null : ele.qName;	
			strbuf.append("Elem target[").append(qn).append("],");
			strbuf.append("Context context)");			
			Logger.log(4, clsName, strbuf.toString());
		}	
		   
		// The context is always cast to KeyInfoContext, so any other Context type fails here with
		// a ClassCastException before the null check on ele below.
		final KeyInfoContext infoContext = (KeyInfoContext)context;
		final WSSConstants consts = infoContext.getFactory().getConstants();
		       
		if (ele != null) {
			//
			// What kind of KeyInfo type(KEYNAME) is in configuration?
			//
			final KeyInfoConsumerConfig config
				= (KeyInfoConsumerConfig)infoContext.getConfiguration();
	
			if (Logger.isDebugLogged()) {
				String msg = "The configuraion: " + config;
				Logger.log(4, clsName, msg);
			}		
	
			final MessageContext msgContext = infoContext.getMessageContext();
			final ObjectPool pool = infoContext.getObjectPool();
			final byte mode = infoContext.getMode();
	
			// Create KeyInfoResult in ObjectPool.
			final KeyInfoResult keyResult = new KeyInfoResult(config);
			// The result is pooled before the type check and before the key is resolved, so it
			// stays in the pool even when this method throws afterwards.
			pool.add(keyResult);
	
			final String configKeyType = config.getKeyInfoType();
			final int type = WSSUtils.isKeyInfoType(configKeyType);
	
			// 1 is the KEYNAME key info type.
			if (type != 1) {
				//
				// KEYNAME is not user'e requirements.
				//
				final boolean isEncrypt = (mode == 3);
				final boolean isServer  = msgContext.isServer();
	
				String resourceID = null;
				// The message depends on two flags: encryption mode 3 on a server gives "150",
				// mode 3 on a client "151", any other mode on a server "152", and otherwise "153".
				if (isEncrypt && isServer)
					resourceID = "150";
				else if (isEncrypt)
					resourceID = "151";
				else if (isServer)
					resourceID = "152";
				else
					resourceID = "153";
	
				String reason = Messages.getString(resourceID,
						new Object[]{clsName, "KEYNAME", configKeyType});
				throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
			}
	        
			// Read the key name from the KeyName element.
			final String keyName = getKeyName(procKeyInfo(ele, consts));
	
			// Keep key ID in KeyInfoResult object.
			// The keyName is not processed yet. 
			// We don't know exact key identification(ID.issueSerial, ID.KeyName and so on yet)	
			keyResult.setPoolId(keyName);
	
			// Context object for KeyLocator.
			final KeyLocator locator  = config.getKeyLocator();
			final TokenConsumerConfig tokenConfig = config.getTokenConsumer();
			// The locator context is built before the token consumer runs so that the consumer can
			// store its token in this context for the locator to use.
			KeyLocatorContext newContext = new KeyLocatorContext(infoContext, type, mode,
					keyName, null, null, null, tokenConfig);
	
			// Preparing for Token into the KeyLocatorContext.
			if (tokenConfig != null) {
				// A null element is passed, so the token consumer works only from the
				// TokenContext, which carries the locator, the locator context and the key name.
				tokenConfig.getInstance().invoke(null,
						new TokenContext(infoContext, tokenConfig, locator, newContext, keyName, type, null));
			}
			final WSSKey wssKey = locator.getKey(newContext);
	
			// Clear Token Into KeyLocatorContext.
			newContext.getProperties().remove(locator.getClass());
	
			if (Logger.isDebugLogged()) {
				StringBuffer strbuf = new StringBuffer("< getKey(Elem, Context) returns WSSKey[");
				strbuf.append(wssKey).append("]");	
				Logger.log(4, clsName, strbuf.toString());
			}
			return wssKey;
		}
		// The Elem is null. 
		String reason
			= Messages.getString("8504",
								 new StringBuffer(clsName).append(".invoke").toString());
		// This is reached only when ele is null.
		throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);
    }

    /**
     * Exactly one KeyName child is required. Children with a null QName are skipped, other unknown
     * children are only logged, and a second KeyName or a missing KeyName throws.
     */
    private static Elem procKeyInfo(Elem ele, WSSConstants consts) throws WSSException {		
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf
				= new StringBuffer("> ");
			strbuf.append("procKeyInfo(");
			QName qn = (ele == null) ? null : ele.qName;	
			strbuf.append("Elem target[").append(qn).append("],");
			strbuf.append("WSSConstants consts)");			
			Logger.log(4, clsName, strbuf.toString());
		}
		
		Elem result = null;
		final Enumeration children = ele.getChildren();
		while (children.hasMoreElements()) {
			Elem tmpEle = (Elem)children.nextElement();
			
			QName qn = tmpEle.qName;
			
			if (qn == null)
				continue;
				
			if (WSSConstants.QNAME_KEY_NAME.equals(qn)) {
				if (result != null) {
					//
					// Too many same elements.
					//
					String reason
						= Messages.getString("8002", 
							new Object[]{ele.qName.getLocalPart(),
										 qn.getLocalPart(),
									     new StringBuffer(clsName).append(".procKeyInfo()").toString()});
					throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);					
				}
				// The element should be KeyName.
				result = tmpEle;
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer strbuf
						= new StringBuffer("There is an unknown element \"").append(qn);
					strbuf.append("\" in the \"").append(ele.qName).append("\" element.");	
					Logger.log(4, clsName, strbuf.toString());
				}
			}
		}
		
		if (result == null) {
			//
			// The KeyName element is not contained in the ele element.
			//
			String reason
				= Messages.getString("8003", 
					new Object[]{ele.qName.getLocalPart(), 
					            WSSConstants.QNAME_KEY_NAME.getLocalPart(),
							    new StringBuffer(clsName).append(".procKeyInfo()").toString()});
			throw new WSSException(consts.ERROR_INVALID_SECURITY, reason);				
		}
		
		if (Logger.isDebugLogged()) {
			QName qln = result.qName;
			StringBuffer strbuf
				= new StringBuffer("< procKeyInfo(Elem, WSSConstants) returns Elem[");
			strbuf.append(qln).append("]");			
			Logger.log(4, clsName, strbuf.toString());
		}
		return result;		
    }
    
    
	private static String getKeyName(Elem keyNameEle) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf = new StringBuffer("> ");
			strbuf.append("getKeyName(");
			QName qln = (keyNameEle == null) ? null : keyNameEle.qName;
			strbuf.append("Elem target[").append(qln).append("])");			
			Logger.log(4, clsName, strbuf.toString());
		}
		
		String keyName = WSSUtils.getTextValue(keyNameEle);
		
		// Trim white space from the key name.
		keyName = WSSUtils.trim(keyName);
		
		// A null return from encodeDName keeps the trimmed name; otherwise the encoded form
		// replaces it, so a name given as a distinguished name can match the locator's form.
		String change = X509Data.encodeDName(keyName);
		if (change != null) {
			keyName = change;
		}
		if (Logger.isDebugLogged()) {
			StringBuffer strbuf = new StringBuffer("< ");
			strbuf.append("getKeyName(Elem) returns String[");
			strbuf.append(keyName).append("]");			
			Logger.log(4, clsName, strbuf.toString());
		}
		return keyName;
	}
   
}
