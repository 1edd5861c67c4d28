/*
 * Resolves the key for an incoming KeyInfo element of the STR Reference kind. getKey first checks
 * the configured key info type. procKeyInfo then finds the single SecurityTokenReference child,
 * probeSecurityTokenReference finds its single Reference child, and getURI reads that element's
 * URI attribute as the token id. The id is stored on a pooled KeyInfoResult and carried in a
 * KeyLocatorContext. A configured token consumer runs first, and then the configured KeyLocator
 * returns the key. Any structural problem, or a configured type other than 2, ends in a
 * WSSException carrying ERROR_INVALID_SECURITY.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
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
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * Support the consumption of the SecurityTokenReference ReferenceType KeyInfo
 * subelement.
 */
public class STRReferenceContentConsumer implements KeyInfoConsumerComponent {
	/**
	 * Class name used as the logging source and as the method-name prefix in error message
	 * arguments.
	 */
	private static final String clsName = STRReferenceContentConsumer.class
			.getName();

	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}

	//
	// Implements KeyInfoConsumerComponent
	//
	public WSSKey getKey(Elem target, Context context)
			throws com.ibm.pvcws.wss.WSSException {
		// The context must be a KeyInfoContext whose configuration is a KeyInfoConsumerConfig. A
		// null target throws 8504 after the factory is read but before the configuration is read.
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> getKey(");

			// Display the Elem information.
			final String objName = "Elem";
			QName qName = (target == null) ? null : target.qName;
			trace.append(objName + " target[" + qName + "],");

			trace.append("Context context)");
			Logger.log(4, clsName, trace.toString());
		}

		// Get the KeyInfoContext and Factory objects from the
		// parameters.
		KeyInfoContext keyInfoContext = (KeyInfoContext) context;
		WSSFactory factory = keyInfoContext.getFactory();
		WSSConstants consts = factory.getConstants();

		// If the target object is null throw the exception.
		if (target == null) {
			String methodName = clsName + ".invoke";
			String errorMsg = Messages.getString("8504", methodName);
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errorMsg);
		}

		// Get the KeyInfoConsumerConfig from the KeyInfoContext.
		KeyInfoConsumerConfig kiConfig = (KeyInfoConsumerConfig) keyInfoContext
				.getConfiguration();
		if (Logger.isDebugLogged()) {
			String msg = "The configuraion: " + kiConfig;
			Logger.log(4, clsName, msg);
		}

		MessageContext msgContext = keyInfoContext.getMessageContext();
		ObjectPool objPool = keyInfoContext.getObjectPool();
		// Only affects how WSSUtils.getValueType reads the value type below.
		boolean isWAS6 = "WAS 6.0" == factory.getServerType();
		byte mode = keyInfoContext.getMode();

		// The result is pooled before the type check, so it stays in the pool even when the method
		// later throws. Its pool id is set only on the type-2 path, once the token id is known.
		KeyInfoResult result = new KeyInfoResult(kiConfig);
		objPool.add(result);

		String keyInfoType = kiConfig.getKeyInfoType();
		int kiType = WSSUtils.isKeyInfoType(keyInfoType);

		// Type 2 is the STR Reference KeyInfo type.
		if (kiType == 2) {
			// Holds the Reference child found inside the SecurityTokenReference, so getURI and
			// getValueType below read that element's attributes.
			Elem secTokenRef = procKeyInfo(target, consts);

			String tokenId = getURI(secTokenRef, consts);

			result.setPoolId(tokenId);

			QName VT = WSSUtils.getValueType(secTokenRef, isWAS6, consts);

			KeyLocator keyLocator = kiConfig.getKeyLocator();

			TokenConsumerConfig tokenConfig = kiConfig.getTokenConsumer();

			// Built before the token consumer runs, because the TokenContext below carries this
			// same object to it.
			KeyLocatorContext keyLocContext = new KeyLocatorContext(
					keyInfoContext, kiType, mode, tokenId, null, null, VT,
					tokenConfig);

			if (tokenConfig != null) {
				TokenContext tokenContext = new TokenContext(keyInfoContext,
						tokenConfig, keyLocator, keyLocContext, tokenId,
						kiType, null);

				// The consumer is invoked with a null element and runs before keyLocator.getKey,
				// so the locator sees the shared context only after the consumer has handled it.
				tokenConfig.getInstance().invoke(null, tokenContext);
			}

			WSSKey key = keyLocator.getKey(keyLocContext);

			// Drops the property keyed by the locator's class from the locator context, so that
			// entry does not outlive this lookup.
			keyLocContext.getProperties().remove(keyLocator.getClass());

			if (Logger.isDebugLogged()) {
				StringBuffer trace = new StringBuffer(
						"< getKey(Elem, Context) returns ");

				// Display the WSSKey information.
				final String objName = "WSSKey";
				trace.append(objName + "[" + key + "]");

				Logger.log(4, clsName,
						trace.toString());
			}

			return key;
		} else {
			// The error id comes from two flags: mode 3 counts as signing here, and the message
			// context says whether this side is the server. For example, signing on a client gives
			// 151 and a non-signing client gives 153.
			boolean isSign = (mode == 3);
			boolean isServer = msgContext.isServer();
			String errorId;
			if (isSign && isServer) {
				errorId = "150";
			} else if (isSign) {
				errorId = "151";
			} else if (isServer) {
				errorId = "152";
			} else {
				errorId = "153";
			}
			String msg = Messages.getString(errorId, new Object[] { clsName,
					"STRREF", keyInfoType });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
		}
	}

	/**
	 * Scans only the direct children of target. Children without a qName are skipped and other
	 * names are only logged. The first SecurityTokenReference is probed at once, so a missing
	 * Reference in it throws before a later duplicate is noticed. A second match throws 8002, and
	 * no match throws 8003.
	 */
	private static Elem procKeyInfo(Elem target, WSSConstants consts)
			throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> procKeyInfo(");

			// Display the Elem information.
			final String objName = "Elem";
			QName qName = (target == null) ? null : target.qName;
			trace.append(objName + " target[" + qName + "],");

			trace.append("WSSConstants consts)");
			Logger.log(4, clsName, trace.toString());
		}

		// Get the target element's children and process them. There should be
		// one and only
		// one SecurityTokenReference element.
		Elem secTokenReference = null;
		Enumeration children = target.getChildren();
		while (children.hasMoreElements()) {
			Elem child = (Elem) children.nextElement();
			QName qName = child.qName;

			if (qName == null) {
				continue;
			}

			// A SecurityTokenReference element is processed; a second one
			// is an error. Other elements are ignored.
			if (consts.QNAME_SEC_TOKEN_REF.equals(qName)) {
				// Duplicated element exists.
				if (secTokenReference != null) {
					String methodName = clsName + ".procKeyInfo()";
					String errorMsg = Messages.getString("8002", new Object[] {
							target.qName.getLocalPart(),
							qName.getLocalPart(), methodName });
					throw new WSSException(consts.ERROR_INVALID_SECURITY,
							errorMsg);
				}

				secTokenReference = probeSecurityTokenReference(child, consts);
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer msg = new StringBuffer(
							"There is an unknown element \"");
					msg.append(qName);
					msg.append("\" in the \"");
					msg.append(target.qName);
					msg.append("\" element.");
					Logger.log(4, clsName, msg
							.toString());
				}
			}
		}

		// Check if the SecurityTokenReference element is found in the
		// KeyInfo element. If not, throw an Exception.
		if (secTokenReference == null) {
			String methodName = clsName + ".procKeyInfo()";
			String errorMsg = Messages
					.getString("8003", new Object[] {
							target.qName.getLocalPart(),
							consts.QNAME_SEC_TOKEN_REF.getLocalPart(),
							methodName });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errorMsg);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer(
					"< procKeyInfo(Elem, WSSConstants) returns ");

			// Display the Elem information.
			final String objName = "Elem";
			trace.append(objName + "[" + secTokenReference + "]");

			Logger.log(4, clsName, trace.toString());
		}

		return secTokenReference;
	}

	/**
	 * Same scan one level down: returns the only Reference child and ignores other children. A
	 * second Reference throws 8002 and none throws 8003. The child is returned as is, and its
	 * attributes are read by the caller.
	 */
	private static Elem probeSecurityTokenReference(Elem target,
			WSSConstants consts) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> procSTR(");

			// Display the Elem information.
			final String objName = "Elem";
			QName qName = (target == null) ? null : target.qName;
			trace.append(objName + " target[" + qName + "],");

			trace.append("WSSConstants consts)");
			Logger.log(4, clsName, trace.toString());
		}

		Elem secReferenceElem = null;
		Enumeration children = target.getChildren();
		while (children.hasMoreElements()) {
			Elem child = (Elem) children.nextElement();
			QName qName = child.qName;

			if (qName == null) {
				continue;
			}

			if (consts.QNAME_WSS_REFERENCE.equals(qName)) {
				// Duplicated element exists.
				if (secReferenceElem != null) {
					String methodName = clsName + ".procSTR()";
					String errorMsg = Messages.getString("8002", new Object[] {
							target.qName.getLocalPart(),
							qName.getLocalPart(), methodName });
					throw new WSSException(consts.ERROR_INVALID_SECURITY,
							errorMsg);
				}

				secReferenceElem = child;
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer msg = new StringBuffer(
							"There is an unknown element \"");
					msg.append(qName);
					msg.append("\" in the \"");
					msg.append(target.qName);
					msg.append("\" element.");
					Logger.log(4, clsName, msg
							.toString());
				}
			}

		}

		// Check if the Reference element is found in the
		// SecurityTokenReference element. If not, throw an Exception.
		if (secReferenceElem == null) {
			String methodName = clsName + ".procSTR()";
			String errorMsg = Messages.getString("8003", new Object[] {
					target.qName.getLocalPart(),
					consts.QNAME_WSS_REFERENCE.getLocalPart(), methodName });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errorMsg);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer(
					"< procSTR(Elem, WSSConstants) returns ");

			// Display the Elem information.
			final String objName = "Elem";
			trace.append(objName + "[" + secReferenceElem + "]");

			Logger.log(4, clsName, trace.toString());
		}

		return secReferenceElem;
	}

	/**
	 * Reads the URI attribute of the Reference element, and a missing attribute throws 8000. The
	 * value goes through WSSUtils.trim, and one leading '#' is removed. So "#tok1" becomes the
	 * token id "tok1", while "tok1" is returned unchanged.
	 */
	private static String getURI(Elem target, WSSConstants consts)
			throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> getURI(");

			// Display the Elem information.
			final String objName = "Elem";
			QName qName = (target == null) ? null : target.qName;
			trace.append(objName + " target[" + qName + "],");

			trace.append("WSSConstants consts)");
			Logger.log(4, clsName, trace.toString());
		}

		Attribute attr = target.getAttribute(WSSConstants.ATTR_URI);

		if (attr == null) {
			String methodName = clsName + ".procSTR()";
			String errorMsg = Messages.getString("8000", new Object[] {
					target.qName.getLocalPart(), WSSConstants.ATTR_URI, methodName });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errorMsg);
		}

		String uri = WSSUtils.trim(attr.value);
		if (uri.startsWith("#")) {
			uri = uri.substring(1);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer(
					"< getURI(Elem, WSSConstants) returns ");

			// Display the Elem information.
			final String objName = "String";
			trace.append(objName + "[" + uri + "]");

			Logger.log(4, clsName, trace.toString());
		}

		return uri;
	}
}
