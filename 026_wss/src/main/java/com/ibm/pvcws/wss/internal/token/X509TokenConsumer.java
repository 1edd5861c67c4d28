/*
 * Consumes an X.509 v3 security token for a token context, either by parsing a supplied element
 * or, when no element is given, by obtaining a certificate from the context's key locator or
 * finding one already pooled. Both paths put an X509BSToken into the context's object pool, tagged
 * with the consumer configuration that produced it. Before a certificate is stored in that token,
 * validateCert checks its expiry and, unless the configuration trusts any certificate, checks it
 * against an issuer certificate found in the trust anchor. Every failure is raised as a
 * WSSException carrying the invalid-security-token error code.
 */
package com.ibm.pvcws.wss.internal.token;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.X509BSToken;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.KeyLocatorContext;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Stateless token consumer: all working data comes from the Context passed to invoke, so one
 * instance can serve repeated calls.
 */
public class X509TokenConsumer implements TokenConsumerComponent {

	private static final String clsName;
	/**
	 * Set in the static block to the fully qualified class name; getAlias returns this value.
	 */
	public static final String ALIAS;

	static {
		clsName = X509TokenConsumer.class.getName();
		ALIAS = clsName;
	}

	public X509TokenConsumer() {
	}

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
	}

	public String getAlias() {
		return ALIAS;
	}

	/**
	 * Entry point, which checks the configured token type and then picks the element-parsing path
	 * or the key-locator path.
	 */
	public void invoke(Elem target, Context context) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer message = new StringBuffer("> invoke(");
			QName qName = target == null ? null : target.qName;
			message.append("Elem target[").append(qName).append("],");
			message.append("Context context)");
			Logger.log(4, clsName, message.toString());
		}
		// The context must be a TokenContext; any other Context type fails this cast with a
		// ClassCastException.
		TokenContext tokenContext = (TokenContext) context;
		WSSFactory factory = tokenContext.getFactory();
		WSSConstants consts = factory.getConstants();
		TokenConsumerConfig config = (TokenConsumerConfig) tokenContext.getConfiguration();
		if (Logger.isDebugLogged())
			Logger.log(4, clsName, (new StringBuffer("The configuraion: ")).append(config).toString());
		QName tokenType = config.getType();
		// The configured type is checked before the target is examined, so a wrong type is
		// rejected even when no element is supplied.
		if (!consts.VALUE_X509V3.equals(tokenType)) {
			String msg = Messages.getString("8459", new Object[] { tokenType,
					(new StringBuffer(String.valueOf(clsName))).append(".invoke").toString() });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		// A null target means there is no token element to parse, so the certificate has to come
		// from the key info type and the key locator.
		if (target == null)
			invoke(config, factory, consts, tokenContext);
		else
			invoke(target, config, consts, tokenContext);
		if (Logger.isDebugLogged())
			Logger.log(4, clsName, "< invoke(Elem, Context)");
	}

	/**
	 * Handles the case with no element; what happens depends only on the key info type reported by
	 * the context, and any value other than 0 to 3 leaves the pool unchanged.
	 */
	private static void invoke(TokenConsumerConfig config, WSSFactory factory, WSSConstants consts,
			TokenContext context) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer message = (new StringBuffer("> invoke(TokenConsumerConfig config, ")).append(
					"WSSFactory factory, WSSConstants consts, TokenContext context)");
			Logger.log(4, clsName, message.toString());
		}
		String tokenId = context.getTokenId();
		ObjectPool pool = context.getObjectPool();
		switch (context.getKeyInfoType()) {
		default:
			break;

		case 0:
			Token cert = pool.getToken(config, tokenId);
			// Type 0 reuses a token already pooled for this configuration and id; only when none
			// is found does it build one from the key locator.
			if (!(cert instanceof X509BSToken)) {
				X509BSToken token = new X509BSToken(tokenId, null, consts.VALUE_X509V3);
				token.setUsedTokenConsumer(config);
				pool.add(token);
				KeyLocator keyLocator = context.getKeyLocator();
				KeyLocatorContext keyLocatorContext = context.getKeyLocatorContext();
				// A key locator is required here; without one there is no source for the
				// certificate.
				if (keyLocator == null) {
					String msg = Messages.getString("8165",
							(new StringBuffer(String.valueOf(clsName))).append(".invoke()").toString());
					throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
				}
				// getKey is called only for its effect on keyLocatorContext; the certificate is
				// read back from that context on the next line.
				keyLocator.getKey(keyLocatorContext);
				X509Certificate cert2 = keyLocatorContext.getCertificate();
				// Validation runs before setCert, so the pooled token never receives a certificate
				// that failed the checks.
				validateCert(cert2, config, consts);
				token.setCert(cert2);
				Elem keyInfoElem = context.getKeyInfoElement();
				// When the context has a key info element, the validated certificate is
				// base64-encoded and handed to X509TokenGenerator.createToken, and the resulting
				// element is attached to the token.
				if (keyInfoElem != null) {
					String certB64;
					try {
						certB64 = WSSUtils.encode_base64(cert2.getEncoded());
					} catch (Exception e) {
						String msg = Messages.getString("8408");
						throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
					}
					Elem newkeyInfoElem = X509TokenGenerator.createToken(keyInfoElem, consts.VALUE_X509V3, certB64, null,
							consts);
					token.setElement(newkeyInfoElem);
				}
			}
			break;

		case 1:
			// Unlike type 0, type 1 does not look in the pool first; it always adds a new token
			// and never attaches an element.
			X509BSToken token = new X509BSToken(tokenId, null, consts.VALUE_X509V3);
			token.setUsedTokenConsumer(config);
			pool.add(token);
			KeyLocator keyLocator = context.getKeyLocator();
			KeyLocatorContext keyLocatorContext = context.getKeyLocatorContext();
			if (keyLocator == null) {
				String msg = Messages.getString("8165",
						(new StringBuffer(String.valueOf(clsName))).append(".invoke()").toString());
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			keyLocator.getKey(keyLocatorContext);
			X509Certificate certificate = keyLocatorContext.getCertificate();
			validateCert(certificate, config, consts);
			token.setCert(certificate);
			break;

		// Types 2 and 3 only check that a token for this id is already pooled with the right
		// class. A null pool entry fails the instanceof test and is reported as a WSSException.
		case 2:
		case 3:
			Token token2 = pool.getToken(config, tokenId);
			if (!(token2 instanceof X509BSToken)) {
				String msg = Messages.getString("8047",
						new Object[] { token2 == null ? null : token2.getClass().getName(),
								X509BSToken.class.getName() });
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			break;
		}
		if (Logger.isDebugLogged()) {
			StringBuffer message = (new StringBuffer("< invoke(TokenConsumerConfig, ")).append(
					"WSSFactory, WSSConstants, TokenContext)");
			Logger.log(4, clsName, message.toString());
		}
	}

	/**
	 * Parses a token element: it reads the id, value type, encoding type and base64 certificate,
	 * then validates the certificate and stores it on the pooled token.
	 */
	private static void invoke(Elem target, TokenConsumerConfig config, WSSConstants consts, TokenContext context)
			throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer message = new StringBuffer("> invoke(");
			QName qName = target == null ? null : target.qName;
			message.append("Elem target[").append(qName).append("],");
			message.append("TokenConsumerConfig config, WSSConstants consts, ").append("TokenContext context)");
			Logger.log(4, clsName, message.toString());
		}
		String tokenId = WSSUtils.getId(target, consts, true);
		ObjectPool pool = context.getObjectPool();
		// The token takes its type from the configuration, which invoke(Elem, Context) has already
		// confirmed equals VALUE_X509V3.
		X509BSToken token = new X509BSToken(tokenId, null, config.getType());
		token.setElement(target);
		token.setUsedTokenConsumer(config);
		pool.add(token);
		if (tokenId == null) {
			QName qName = target == null ? null : target.qName;
			String msg = Messages.getString("8400", new Object[] { qName,
					(new StringBuffer(String.valueOf(clsName))).append(".invoke()").toString() });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		QName valueType = WSSUtils.getValueType(target, true, consts);
		// The element's own value type must also be X.509 v3, independent of the configuration
		// check.
		if (!consts.VALUE_X509V3.equals(valueType)) {
			String msg = Messages.getString("8459", new Object[] { valueType,
					(new StringBuffer(String.valueOf(clsName))).append(".invoke()").toString() });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		QName encodingType = WSSUtils.getEncodingType(target, true, consts);
		if (!consts.VALUE_BASE64BINARY.equals(encodingType)) {
			String msg = Messages.getString("8407", new Object[] { encodingType,
					(new StringBuffer(String.valueOf(clsName))).append(".invoke()").toString() });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		// The element text passes through eraseSpaces before decode_base64, and the decoded bytes
		// are what KeyStoreSupport turns into a Certificate.
		byte tokenContent[] = WSSUtils.decode_base64(WSSUtils.eraseSpaces(WSSUtils.getTextValue(target)));
		Certificate cert = KeyStoreSupport.generateCertificate(tokenContent, consts);
		// A null result from generateCertificate and a non-X.509 certificate are reported as
		// separate errors.
		if (cert == null) {
			String msg = Messages.getString("8408");
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		if (!(cert instanceof X509Certificate)) {
			String msg = Messages.getString("8047",
					new Object[] { cert.getClass().getName(), X509Certificate.class.getName() });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		X509Certificate cert2 = (X509Certificate) cert;
		validateCert(cert2, config, consts);
		token.setCert(cert2);
		if (Logger.isDebugLogged()) {
			StringBuffer message = (new StringBuffer("< invoke(Elem, TokenConsumerConfig, ")).append(
					"WSSConstants, TokenContext)");
			Logger.log(4, clsName, message.toString());
		}
	}

	/**
	 * Validates expiry for every certificate; issuer, trust anchor and signature checks run only
	 * when the configuration does not trust any certificate.
	 */
	private static void validateCert(X509Certificate cert, TokenConsumerConfig config, WSSConstants consts)
			throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer message = new StringBuffer("> validateCert(");
			String certName = cert.getSubjectDN().getName();
			message.append("X509Certificate cert[").append(certName).append("], ");
			message.append("TokenConsumerConfig config, WSSConstants consts)");
			Logger.log(4, clsName, message.toString());
		}
		// The UTC calendar does not change the result, because Date.getTime returns epoch
		// milliseconds whatever the time zone.
		Date cd = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
		long timenow = cd.getTime();
		// The comparison is strict: with notAfter at 1000 ms, a current time of 1000 passes and
		// 1001 throws.
		if (timenow > cert.getNotAfter().getTime()) {
			String certName = cert.getSubjectDN().getName();
			String msg = Messages.getString("8401", new Object[] { certName, cert });
			throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
		}
		boolean trustAllCerts = false;
		// Trusting any certificate skips the whole block below, but the expiry check above has
		// already run by this point.
		if (config.isTrustAnyCertificate())
			trustAllCerts = true;
		if (!trustAllCerts) {
			String issuer = cert.getIssuerDN().getName();
			String subject = cert.getSubjectDN().getName();
			if (issuer == null) {
				String msg = Messages.getString("8402", cert);
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			if (subject == null) {
				String msg = Messages.getString("8403", cert);
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			X509Certificate trustRootCA = null;
			// The issuer DN is encoded with X509Data.encodeDName and used to look up a certificate
			// by subject DN in the trust anchor, which ties the token's issuer to a trust-anchor
			// subject.
			Certificate trustRootCert = config.getTrustAnchor().getKeyInfoBySubjectDN(
					X509Data.encodeDName(issuer.toString())).getCertificate();
			if (trustRootCert == null) {
				String msg = Messages.getString("8404", issuer);
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			if (!(trustRootCert instanceof X509Certificate)) {
				String msg = Messages.getString("8047", new Object[] { trustRootCert.getClass().getName(),
						X509Certificate.class.getName() });
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			trustRootCA = (X509Certificate) trustRootCert;
			long rootnotAfter = trustRootCA.getNotAfter().getTime();
			// The issuer certificate from the trust anchor must also still be valid, using the
			// same strict comparison against the same timenow.
			if (timenow > rootnotAfter) {
				subject = trustRootCA.getSubjectDN().getName();
				String msg = Messages.getString("8405", new Object[] { subject, cert });
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg);
			}
			// Signature verification uses the issuer's public key; any exception from getPublicKey
			// or verify becomes a WSSException that keeps the original as its cause.
			try {
				PublicKey rootKey = trustRootCA.getPublicKey();
				cert.verify(rootKey);
			} catch (Exception e) {
				String rootSubject = trustRootCA.getSubjectDN().getName();
				String msg = Messages.getString("8406", new Object[] { subject, rootSubject });
				throw new WSSException(consts.ERROR_INVALID_SECURITY_TOKEN, msg, e);
			}
		}
		if (Logger.isDebugLogged()) {
			StringBuffer message = (new StringBuffer("< validateCert(X509Certificate, ")).append(
					"TokenConsumerConfig, WSSConstants)");
			Logger.log(4, clsName, message.toString());
		}
	}
}
