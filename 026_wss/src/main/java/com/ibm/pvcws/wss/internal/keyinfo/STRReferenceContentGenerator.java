/*
 * Produces the key for an outgoing message and writes the matching STR Reference KeyInfo under the
 * given parent element. getKey checks that the configured key info type is 2 and builds the value
 * type from two context properties. It then optionally runs the configured token generator against
 * the security header to obtain a reference, asks the KeyLocator for the key, and finally calls
 * createKeyInfo. createKeyInfo appends KeyInfo, SecurityTokenReference and Reference elements,
 * declaring a namespace prefix only when none is found at the parent.
 */
package com.ibm.pvcws.wss.internal.keyinfo;

import com.ibm.pvcws.internal.jaxp.namespace.NSDecl;
import com.ibm.pvcws.internal.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.security.MessageContext;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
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

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Support the creation of the SecurityTokenReference ReferenceType KeyInfo
 * subelement.
 */
public class STRReferenceContentGenerator implements KeyInfoGeneratorComponent {
	private static final String clsName = STRReferenceContentGenerator.class
			.getName();

	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}

	//
	// Implements KeyInfoGeneratorComponent
	//
	public WSSKey getKey(Elem parent, Context context)
			throws com.ibm.pvcws.wss.WSSException {
		// parent must be non-null and is checked before the context is cast. The KeyInfo subtree
		// is appended to it only after the key has been found.
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> getKey(");

			// Display the Elem information.
			final String objName = "Elem";
			QName qName = (parent == null) ? null : parent.qName;
			trace.append(objName + " parent[" + qName + "],");

			trace.append("Context context)");
			Logger.log(4, clsName, trace.toString());
		}

		if (parent == null) {
			String methodName = clsName + ".invoke()";
			String msg = Messages.getString("8530", methodName);
			throw new WSSException(msg);
		}

		KeyInfoContext keyInfoContext = (KeyInfoContext) context;
		WSSConstants consts = keyInfoContext.getFactory().getConstants();

		Elem securityHeader = keyInfoContext.getSecurityHeader();

		KeyInfoGeneratorConfig kiConfig = (KeyInfoGeneratorConfig) keyInfoContext
				.getConfiguration();
		if (Logger.isDebugLogged()) {
			String msg = "The configuraion: " + kiConfig;
			Logger.log(4, clsName, msg);
		}

		MessageContext msgContext = keyInfoContext.getMessageContext();
		byte mode = keyInfoContext.getMode();

		String keyInfoType = kiConfig.getKeyInfoType();
		int kiType = WSSUtils.isKeyInfoType(keyInfoType);

		// Type 2 is the STR Reference KeyInfo type.
		if (kiType == 2) {
			Hashtable params = keyInfoContext.getProperties();
			String VT = (String) params.get("com.ibm.pvcws.wss.keyinfo.valueTypeLN");
			String VTURI = (String) params.get("com.ibm.pvcws.wss.keyinfo.valueTypeNS");

			// The default is VALUE_X509V3, and a non-empty local name overrides it. Local name "T"
			// with namespace "urn:x" gives {urn:x}T, and "T" with no namespace gives a QName with
			// an empty namespace. An empty or absent local name keeps the default even when a
			// namespace is set.
			QName VTName = consts.VALUE_X509V3;
			if (VT != null && VT.length() > 0) {
				if (VTURI == null) {
					VTName = new QName("", VT);
				} else {
					VTName = new QName(VTURI, VT);
				}
			}

			// Both stay null when no token generator is configured.
			String ref = null;
			String valueType = null;

			TokenGeneratorConfig tokenConfig = kiConfig.getTokenGenerator();
			if (tokenConfig != null) {
				TokenGeneratorComponent tokenGenerator = tokenConfig
						.getInstance();
				if (tokenGenerator == null) {
					String methodName = clsName + ".getKey()";
					String errorMsg = Messages.getString("8164", methodName);
					throw new WSSException(consts.ERROR_INVALID_SECURITY,
							errorMsg);
				}

				// The generator receives the key name and the security header, but no locator,
				// locator context or token id.
				TokenContext tokenContext = new TokenContext(keyInfoContext,
						tokenConfig, null, null, null, kiType, kiConfig
								.getKeyName());

				tokenGenerator.invoke(securityHeader, tokenContext);

				ref = tokenContext.getTokenReference();

				valueType = tokenContext.getValueInMessage();
			}

			KeyLocator keyLocator = kiConfig.getKeyLocator();

			// ref is null here unless the token generator supplied one.
			KeyLocatorContext kiContext = new KeyLocatorContext(keyInfoContext,
					kiType, mode, ref, kiConfig.getKeyName(),
					consts.VALUE_BASE64BINARY, VTName, tokenConfig);

			WSSKey key = keyLocator.getKey(kiContext);

			// The string later written as the Reference URI comes from the generator's
			// getValueInMessage. When that is null, or no generator ran, it comes from the locator
			// context after getKey.
			if (valueType == null) {
				valueType = kiContext.getTokenReference();
			}

			createKeyInfo(parent, VTName, valueType, consts);

			if (Logger.isDebugLogged()) {
				StringBuffer trace = new StringBuffer(
						"< getKey(Elem, Context) returns ");

				// Display the WSSKey information.
				final String objName = "WSSKey";
				trace.append(objName + "[" + key + "]");

				Logger.log(4, clsName, trace
						.toString());
			}

			return key;
		} else {
			// Here mode 2 counts as signing, unlike mode 3 in the consumer. Ids 160 to 163 follow
			// the same sign/server pattern.
			boolean isSign = (mode == 2);
			boolean isServer = msgContext.isServer();
			String errorId;
			if (isSign && isServer) {
				errorId = "160";
			} else if (isSign) {
				errorId = "161";
			} else if (isServer) {
				errorId = "162";
			} else {
				errorId = "163";
			}
			String msg = Messages.getString(errorId, new Object[] { clsName,
					"STRREF", keyInfoType });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
		}
	}

	/**
	 * Resulting shape is parent/KeyInfo/SecurityTokenReference/Reference, with URI set to ref and
	 * a ValueType attribute.
	 */
	private static void createKeyInfo(Elem parent, QName VT, String ref,
			WSSConstants consts) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("> createKeyInfo(");

			// Display the Elem information.
			final String objName1 = "Elem";
			QName qName = (parent == null) ? null : parent.qName;
			trace.append(objName1 + " parent[" + qName + "], ");

			final String objName2 = "String";
			trace.append(objName2 + " ref[" + ref + "], ");

			trace.append("WSSConstants consts)");
			Logger.log(4, clsName, trace.toString());
		}

		// The prefix is looked up at parent. Only when the XML Signature namespace has no prefix
		// there is a new prefix derived from "d" declared on KeyInfo.
		Vector namespaces = null;
		String dsNS = "http://www.w3.org/2000/09/xmldsig#";
		String dsMP = null;
		if (parent != null) {
			dsMP = NamespaceResolver.getPrefix(dsNS, parent);
		}
		if (dsMP == null) {
			dsMP = WSSUtils.getNewPrefix(parent, "d", dsNS);
			namespaces = new Vector();
			namespaces.addElement(new NSDecl(dsMP, dsNS));
		}

		Elem keyInfo = new Elem(new QName(dsNS, "KeyInfo", dsMP),
				parent, namespaces);

		parent.addChild(keyInfo);

		// Reset so the KeyInfo declaration is not repeated on SecurityTokenReference. The
		// WS-Security prefix is likewise looked up at parent, not at KeyInfo.
		namespaces = null;
		String wssNS = consts.URI_WSSECURITY;
		String wssMP = null;
		if (parent != null) {
			wssMP = NamespaceResolver.getPrefix(wssNS, parent);
		}
		if (wssMP == null) {
			wssMP = WSSUtils.getNewPrefix(parent, "w", wssNS);
			namespaces = new Vector();
			namespaces.addElement(new NSDecl(wssMP, wssNS));
		}

		Elem secToRef = new Elem(new QName(wssNS, "SecurityTokenReference", wssMP),
				keyInfo, namespaces);

		keyInfo.addChild(secToRef);

		// From here parent is the SecurityTokenReference, which is also the element reported by
		// message 8417.
		parent = secToRef;

		Elem reference = new Elem(new QName(wssNS, "Reference",
				wssMP), parent, null);

		parent.addChild(reference);

		reference.addAttribute(new Attribute(WSSConstants.ATTR_URI, ref));

		// ValueType is written as text resolved against the namespaces in scope at the Reference
		// element. A null result throws 8417 after all three elements have already been added.
		String vt = NamespaceResolver.toXMLString(VT, reference);
		if (vt == null) {
			String errorMsg = Messages.getString("8417", new Object[] { VT,
					parent });
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errorMsg);
		}
		reference.addAttribute(new Attribute(WSSConstants.ATTR_VALUE_TYPE, vt));

		if (Logger.isDebugLogged()) {
			StringBuffer trace = new StringBuffer("< createKeyInfo(Elem, QName,"
					+ " String, Context)");
			Logger.log(4, clsName, trace.toString());
		}
	}
}
