/*
 * Builds an X.509 binary security token element for an outgoing message and records it in a token
 * pool. invoke obtains a certificate, and optionally its raw bytes, a key store path and an alias,
 * from a configured callback handler. getInfo derives and caches per-certificate data in
 * _cert2info: the base64 encoding, the encoded subject name and a base64 key id. checkToken looks
 * for an equivalent pooled token. Based on the key-info type, createToken builds the element,
 * which is either inserted as the first child of the given element or only handed to
 * setTokenToPool. The reference values for that token are stored on the TokenContext.
 */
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
import com.ibm.pvcws.wss.auth.callback.X509BSCallback;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.auth.token.TokenId;
import com.ibm.pvcws.wss.internal.auth.token.X509BSToken;
import com.ibm.pvcws.wss.internal.config.CallbackHandlerConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.context.CallbackContext;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.TokenContext;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;
import com.ibm.pvcws.wss.internal.util.X509Data;

import java.io.IOException;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;

public class X509TokenGenerator implements TokenGeneratorComponent {

	private static final String clsName = X509TokenGenerator.class.getName();
	public static final String ALIAS = clsName;
	private static final int STATUS_OK = 0;
	private static final int STATUS_CERT_ERROR = 1;
	private static final int STATUS_KEYID_ERROR = 2;
	/**
	 * Cache shared by every invoke call on this instance, keyed by certificate object. Entries are
	 * added only for certificates that were not yet expired when first seen, including ones whose
	 * key id could not be computed.
	 */
	private final Hashtable _cert2info = new Hashtable();

	static String copyright() {
		return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n";
	}

	public String getAlias() {
		return ALIAS;
	}

	/**
	 * el must be non-null and con must be a TokenContext, or the cast below throws
	 * ClassCastException; el receives the new token as child 0 when one is inserted.
	 */
	public void invoke(Elem el, Context con) throws WSSException {
		boolean debug = Logger.isDebugLogged();

		if (debug) {
			StringBuffer sb = new StringBuffer("> invoke(");

			QName qn = (el == null ? null : el.qName);

			sb.append("Elem parent[").append(qn).append("], ");
			sb.append("Context context)");
			Logger.log(4, clsName, sb.toString());
		}

		if (el == null) {
			String msg = Messages.getString("8530", new StringBuffer().append(
					clsName).append(".invoke()").toString());
			throw new WSSException(msg);
		}

		TokenContext tc = (TokenContext) con;
		MessageContext mc = tc.getMessageContext();
		WSSFactory fac = tc.getFactory();

		WSSConstants consts = tc.getFactory().getConstants();
		ObjectPool pool = tc.getObjectPool();
		TokenGeneratorConfig config = (TokenGeneratorConfig) tc
				.getConfiguration();
		CallbackHandlerConfig cbhc = config.getCallbackHandler();

		if (debug) {
			Logger.log(4, clsName, new StringBuffer().append(
					"The configuraion: ").append(config).toString());
		}

		// Only the VALUE_X509V3 value type is accepted; any other configured type aborts before
		// any callback runs.
		QName vtype = config.getType();

		// check value type
		if (!consts.VALUE_X509V3.equals(vtype)) {
			Object[] fs = { vtype, new StringBuffer()
					.append(clsName).append(".invoke").toString() };
			String msg = Messages.getString("8459", fs);
			throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
		}

		boolean standAlone = config.isStandAlone();
		// kitype 2 sets direct, 0 sets kid, 1 sets ski, 3 sets embedded; any other value leaves
		// all four false, so only standAlone steers the branches below.
		int kitype = tc.getKeyInfoType();
		boolean direct = (kitype == 2);
		boolean kid = (kitype == 0);
		boolean ski = (kitype == 1);
		boolean embedded = (kitype == 3);

		if (debug) {
			StringBuffer sb = new StringBuffer(
					"Is the token stand-alone?: ");
			sb.append(standAlone).append(".");
			Logger.log(4, clsName, sb.toString());

			sb = new StringBuffer("The type of KeyInfo: ");
			sb.append(kitype).append(".");
			Logger.log(4, clsName, sb.toString());
		}

		X509Certificate cert = null;
		String binary = null;
		String kspath = null;
		String alias = null;

		// Without a callback handler configuration, cert, binary, kspath and alias all stay null
		// when getInfo is called.
		if (cbhc != null) {
			String className = cbhc.getClassName();
			CallbackHandler callbackHandler = cbhc.getInstance();

			// Handler resolution order: the instance already stored on the configuration, then the
			// factory lookup for custom handlers, then reflective creation from the class name.
			if (callbackHandler == null) {
				boolean custom = cbhc.isCustom();

				if (custom) {
					callbackHandler = fac.getCallbackHandler(className);
				}

				if (callbackHandler == null) {
					if (debug) {
						StringBuffer sb = new StringBuffer(
								"Instantiating the callback handler [");

						sb.append(className).append("]...");
						Logger.log(4, clsName, sb.toString());
					}

					Object obj = WSSFactory.createInstance(className);
					String[] fs = null;

					if (!(obj instanceof CallbackHandler)) {
						fs = new String[] { obj.getClass().getName(),
								CallbackHandler.class.getName() };

						String msg = Messages.getString("8047", fs);

						throw new WSSException(consts.ERROR_INVALID_SECURITY,
								msg);
					}

					callbackHandler = (CallbackHandler) obj;

					if (debug) {
						StringBuffer sb = new StringBuffer(
								"Succeeded to instantiate the " + "callback handler [");

						sb.append(className).append("].");
						Logger.log(4, clsName, sb.toString());
					}

					// Storing the new handler on the configuration lets later invocations skip
					// instantiation.
					cbhc.setInstance(callbackHandler);
				}
			}

			// The handler receives two callbacks: the X509BSCallback it must fill and a
			// ContextCallback carrying the token context, configuration and key name reference.
			CallbackContext cont = new CallbackContext(tc, cbhc, tc
					.getKeyNameRef());
			Callback cb = new X509BSCallback();
			Callback cb2 = new ContextCallback(cont);
			Callback[] cbs = new Callback[] { cb, cb2 };

			if (debug) {
				StringBuffer sb = new StringBuffer(
						"Invoking the callback handler [");

				sb.append(className).append("]...");
				Logger.log(4, clsName, sb.toString());
			}

			// Both unsupported-callback and I/O failures become the same security fault, with the
			// original exception kept as the cause.
			try {
				callbackHandler.handle(cbs);
			} catch (UnsupportedCallbackException e) {
				String msg = Messages.getString("8415", className);
				throw new WSSException(consts.ERROR_INVALID_SECURITY,
						msg, e);
			} catch (IOException e) {
				String msg = Messages.getString("8415", className);
				throw new WSSException(consts.ERROR_INVALID_SECURITY,
						msg, e);
			}

			// Index 0 is the X509BSCallback created above, so the cast always matches the array
			// built here.
			X509BSCallback callback = (X509BSCallback) cbs[0];

			cert = callback.getCert();

			byte[] b = callback.getBinary();
			// Raw bytes from the handler take precedence; when none are given, binary is filled
			// from the cached certificate information below.
			if (b != null) {
				binary = WSSUtils.encode_base64(b);
			}

			kspath = callback.getKeyStorePath();
			alias = callback.getAlias();

			if (debug) {
				StringBuffer sb = new StringBuffer(
						"Succeeded to invoke the callback handler [");

				sb.append(className).append("].");
				Logger.log(4, clsName, sb.toString());
			}
		}

		// check binary and certificate info
		CertInformation certInfo = getInfo(_cert2info, kspath, alias, cert,
				binary, consts);

		// A null result, which happens for an expired certificate, is only logged here; the null
		// check that follows decides whether invoke fails.
		if (certInfo == null) {
			String msg = Messages.getString("8416", (cert == null ? null
					: cert.getSubjectDN().getName()));

			Logger.log(2, clsName, msg);
		} else if (binary == null) {
			// getBinary can still throw if the cached certificate has expired since it was cached.
			binary = certInfo.getBinary();
		}

		// Both a certificate and its base64 form are required to build the element.
		if (cert == null || binary == null) {
			String methodName = clsName;

			methodName += ".invoke()";

			String msg = Messages.getString("8410", methodName);
			throw new WSSException(consts.ERROR_INVALID_SECURITY,
					msg);
		}

		// An existing pooled token only affects whether a new pool entry is added; it is never
		// reused as the element.
		X509BSToken token = checkToken(config, cert, kitype, consts, pool);
		boolean makeToken = false;
		boolean setToPool = true;
		String id = null;
		String vid = null;

		// In these modes a new element with a wsu id is always built and inserted, even when a
		// matching pooled token exists; the match only suppresses a second pool entry.
		if (standAlone || direct || embedded) {
			if (token != null) {
				setToPool = false;
			}

			if (mc != null) {
				Object tp = mc
						.getProperty("com.ibm.pvcws.wss.token.propagation");

				// The propagation property is read only when it is a Vector. Non-TokenId entries
				// are skipped, the first entry whose type equals the configured type supplies the
				// id, and later matches are logged and ignored.
				if (tp != null && tp instanceof Vector) {
					Vector v = (Vector) tp;
					int v_size = v.size();

					for (int i = 0; i < v_size; i++) {
						Object obj = v.elementAt(i);

						if (!(obj instanceof TokenId)) {
							continue;
						}

						TokenId tid = (TokenId) obj;

						if (config.getType().equals(tid.getType())) {
							if (id == null) {
								id = tid.getId();
							} else {
								String[] fs = { tid.getId(), id };

								String msg = Messages.getString("8463", fs);

								Logger.log(2, clsName, msg);
								// ignores
							}
						}
					}
				}
			}

			if (id == null) {
				// Without a propagated id, a fresh one with the x509bst_ prefix is generated.
				id = WSSUtils.makeUniqueId("x509bst_");
			}

			makeToken = true;
			vid = null;

			// Direct references point at the element's own id. For example, id x509bst_7 gives the
			// value #x509bst_7. Embedded mode keeps the id as token reference but puts a separate
			// embedded_ id in the message.
			if (direct) {
				vid = id;

				tc.setTokenReference(id);
				tc.setValueInMessage("#" + id);
			} else if (embedded) {
				vid = id;

				tc.setTokenReference(id);
				tc.setValueInMessage(WSSUtils.makeUniqueId("embedded_"));
			} else if (standAlone) {
				vid = id;
			}
		} else {
			// In kid and ski modes no element is inserted and vid stays null, so the pooled
			// element carries no wsu id. The token is identified by the base64 key id or the
			// encoded subject name instead.
			if (kid) {
				// When certInfo is null, id stays null, nothing is set on the context, and
				// setToPool stays true.
				if (certInfo != null) {
					id = certInfo.getB64KeyId();

					tc.setTokenReference(id);
					tc.setValueInMessage(id);

					// A pooled token with the same id already covers this certificate, so no
					// duplicate entry is added.
					if (token != null && id.equals(token.getId())) {
						setToPool = false;
					}
				}
			} else if (ski) {
				if (certInfo != null) {
					id = certInfo.getSubjectName();

					tc.setTokenReference(id);
					tc.setValueInMessage(id);

					if (token != null && id.equals(token.getId())) {
						setToPool = false;
					}
				}
			}
		}

		Elem btoken = null;

		// The element is built only when it will be inserted, pooled, or both. With kid or ski it
		// is pooled but never inserted.
		if (makeToken || setToPool) {
			btoken = createToken(el, config.getType(), binary, vid, consts);
		}

		if (makeToken) {
			el.insertChildAt(btoken, 0);
		}

		if (setToPool) {
			setTokenToPool(config, cert, id, kitype, btoken, pool);
		}

		if (debug) {
			Logger.log(4, clsName, "< invoke(Elem, Context)");
		}
	}

	/**
	 * Scans every pooled token and returns the last X509BSToken matching this configuration,
	 * key-info type and certificate, or null when none matches.
	 */
	private static X509BSToken checkToken(TokenGeneratorConfig config,
			X509Certificate cert, int kitype, WSSConstants consts,
			ObjectPool pool) throws WSSException {
		boolean debug = Logger.isDebugLogged();

		if (debug) {
			StringBuffer sb = new StringBuffer("> checkToken(");

			sb.append("TokenGeneratorConfig config, ");
			sb.append("X509Certificate cert[").append(
					cert == null ? null : cert.getSubjectDN().getName()).append(
					"], ");
			sb.append("int kitype[").append(kitype).append("], ");
			sb.append("WSSConstants consts, ObjectPool pool)");
			Logger.log(4, clsName, sb.toString());
		}

		X509BSToken result = null;

		Token[] tokens = pool.getTokens();

		if (tokens.length > 0) {
			for (int i = 0; i < tokens.length; i++) {
				Token token = tokens[i];

				if (!(token instanceof X509BSToken)) {
					continue;
				}

				X509BSToken t = (X509BSToken) token;

				if (t.getUsedTokenGenerator().equals(config)
						&& t.getKeyInfoType() == kitype
						&& t.getCert(consts).equals(cert)) {
					result = t;
				}
			}
		}

		if (debug) {
			StringBuffer sb = new StringBuffer(
					"< checkToken(TokenGeneratorConfig, ");

			sb.append("X509Certificate, int, WSSConstants, ObjectPool) ");
			sb.append("returns Token[").append(result).append("]");
			Logger.log(4, clsName, sb.toString());
		}

		return result;
	}

	/**
	 * Builds the token element with EncodingType and ValueType attributes, plus a wsu id attribute
	 * only when id is non-null. The element comes back detached from parent, holding the base64
	 * text.
	 */
	static Elem createToken(Elem parent, QName vtype, String binary, String id,
			WSSConstants consts) throws WSSException {
		boolean debug = Logger.isDebugLogged();

		if (debug) {
			StringBuffer sb = new StringBuffer("> createToken(");

			QName qn = (parent == null ? null : parent.qName);

			sb.append("Elem parent[").append(qn).append("], ");
			sb.append("QName vtype[").append(vtype).append("], ");
			sb.append("String binary[").append(binary).append("], ");
			sb.append("String insertId[").append(id).append("], ");
			sb.append("WSSConstants consts)");
			Logger.log(4, clsName, sb.toString());
		}

		Vector v = null;

		// The utility namespace is only needed for the id attribute, so its prefix is resolved or
		// declared only when an id will be written.
		boolean domake = (id != null);

		String suri = consts.URI_WSUTILITY;
		String u = null;
		String wsuri = consts.URI_WSSECURITY;
		String w = null;

		if (domake) {
			if (parent != null) {
				// Prefixes already bound in the parent's scope are reused; otherwise a new prefix
				// is chosen and declared on the new element through v.
				u = NamespaceResolver.getPrefix(suri, parent);
			}

			if (u == null) {
				u = WSSUtils.getNewPrefix(parent, "u", suri);

				if (v == null) {
					v = new Vector();
				}

				v.addElement(new NSDecl(u, suri));
			}
		}

		if (parent != null) {
			w = NamespaceResolver.getPrefix(wsuri, parent);
		}

		if (w == null) {
			w = WSSUtils.getNewPrefix(parent, "w", wsuri);

			if (v == null) {
				v = new Vector();
			}

			v.addElement(new NSDecl(w, wsuri));
		}

		QName qname = new QName(wsuri, consts.QNAME_BST.getLocalPart(), w);

		Elem result = new Elem(qname, parent, v);

		// The element is attached to parent while QName attribute values are converted to prefixed
		// strings, and is removed again afterwards, so the caller decides where it finally goes.
		parent.addChild(result);

		String valueEtype;
		valueEtype = NamespaceResolver.toXMLString(consts.VALUE_BASE64BINARY,
				result);

		// A null string means the QName's namespace has no prefix in scope for the element; this
		// aborts with a security fault.
		if (valueEtype == null) {
			Object[] fs = { consts.VALUE_BASE64BINARY, result };

			String msg = Messages.getString("8417", fs);

			throw new WSSException(consts.ERROR_INVALID_SECURITY,
					msg);
		}

		Attribute atr = new Attribute(WSSConstants.ATTR_ENCODING_TYPE,
				valueEtype);
		result.addAttribute(atr);

		String valueVtype;
		valueVtype = NamespaceResolver.toXMLString(vtype, result);

		if (valueVtype == null) {
			Object[] fs = { vtype, result };

			String msg = Messages.getString("8417", fs);

			throw new WSSException(consts.ERROR_INVALID_SECURITY,
					msg);
		}

		atr = new Attribute(WSSConstants.ATTR_VALUE_TYPE, valueVtype);
		result.addAttribute(atr);

		if (domake) {
			qname = new QName(suri, consts.ATTR_WSUID.getLocalPart(), u);
			atr = new Attribute(qname, id);
			result.addAttribute(atr);
		}

		parent.delChild(result);

		// The base64 certificate data becomes the element's only text content.
		Text text = new Text(binary, result);

		result.addChild(text, true);

		if (debug) {
			StringBuffer sb = new StringBuffer("< createToken(Elem, QName, ");

			sb.append("String, String, WSSConstants) ");
			sb.append("returns Elem[").append(result.qName).append("]");
			Logger.log(4, clsName, sb.toString());
		}

		return result;
	}

	private static void setTokenToPool(TokenGeneratorConfig config,
			X509Certificate cert, String tid, int kitype, Elem btoken,
			ObjectPool pool) {
		boolean debug = Logger.isDebugLogged();

		if (debug) {
			StringBuffer sb = new StringBuffer("> setTokenToPool(");

			sb.append("TokenGeneratorConfig config, ");
			sb.append("X509Certificate cert[").append(
					cert == null ? null : cert.getSubjectDN().getName()).append(
					"], ");
			sb.append("String tid[").append(tid).append("], ");
			sb.append("int kitype[").append(kitype).append("], ");
			sb.append("Elem elem[").append(
					btoken == null ? null : btoken.qName).append("], ");
			sb.append("ObjectPool pool)");
			Logger.log(4, clsName, sb.toString());
		}

		// Registers the element with the pool; the token is marked referenced unless the
		// configuration is stand-alone. tid may be null in the kid and ski branches when no
		// certificate information was found.
		X509BSToken token = new X509BSToken(tid, cert, config.getType());

		token.setElement(btoken);
		token.setReferenced(!config.isStandAlone());
		token.setUsedTokenGenerator(config);
		token.setKeyInfoType(kitype);
		pool.add(token);

		if (debug) {
			StringBuffer sb = new StringBuffer("< setTokenToPool(TokenGeneratorConfig, ");

			sb.append("X509Certificate, String, int, Elem, ObjectPool)");
			Logger.log(4, clsName, sb.toString());
		}
	}

	/**
	 * Returns cached information when present. Otherwise, for a non-null certificate, it computes
	 * the information and caches it only when the certificate is not yet expired. An expired
	 * certificate yields null and nothing is cached.
	 */
	private static CertInformation getInfo(Hashtable cert2info, String kspath,
			String alias, X509Certificate cert, String binary,
			WSSConstants consts) throws WSSException {
		boolean debug = Logger.isDebugLogged();

		if (debug) {
			StringBuffer sb = new StringBuffer("> getInfo(");

			sb.append("Hashtable cert2info, ");
			sb.append("String kspath[").append(kspath).append("], ");
			sb.append("String alias[").append(alias).append("], ");
			sb.append("X509Certificate cert[").append(
					cert == null ? null : cert.getSubjectDN().getName()).append(
					"], ");
			sb.append("String binary[").append(binary).append("], ");
			sb.append("WSSConstants consts)");
			Logger.log(4, clsName, sb.toString());
		}

		CertInformation certInfo = (CertInformation) cert2info.get(cert);

		if (certInfo != null) {
			if (debug) {
				String msg = "The cached information corresponding the "
						+ "specified certficate is found.";
				Logger.log(4, clsName, msg);
			}
		} else if (cert != null) {
			int status = STATUS_OK;
			String errMes = null;
			String name = cert.getSubjectDN().getName();
			String name2 = X509Data.encodeDName(name);

			// When the encoding fails, only a message is recorded: status stays OK and the cached
			// binary stays null.
			if (binary == null) {
				byte[] bs = null;

				try {
					bs = cert.getEncoded();
					binary = WSSUtils.encode_base64(bs);
				} catch (Exception e) {
					errMes = Messages.getString("8670", new StringBuffer()
							.append(clsName).append(".getInfo()").toString());

					// ignores
				}
			}

			// Example: notAfter one second before now gives diff -1000, status 1, and no entry is
			// cached or returned.
			long expiration = cert.getNotAfter().getTime();
			long now = System.currentTimeMillis();
			long diff = expiration - now;

			if (diff < 0) {
				status++;

				String[] fs = { name, alias, kspath, Long.toString(diff) };

				errMes = Messages.getString("8101", fs);
			}

			if (status == STATUS_OK) {
				Key key = cert.getPublicKey();
				byte[] id_byte = null;

				// A key id failure sets status 2; the entry is still cached, so getBinary and
				// getSubjectName keep working while getB64KeyId throws.
				try {
					id_byte = KeyStoreSupport.getKeyId(key.getEncoded(),
							consts);
				} catch (Exception e) {
					status = STATUS_KEYID_ERROR;

					errMes = e.getMessage();
				}

				String b64keyid = WSSUtils.encode_base64(id_byte);

				certInfo = new CertInformation(kspath, alias, binary, name,
						name2, b64keyid, expiration, status, consts.ERROR_INVALID_SECURITY,
						errMes);
				cert2info.put(cert, certInfo);
			}
		}

		if (debug) {
			StringBuffer sb = new StringBuffer("< getInfo(Hashtable, String, String, ");

			sb.append("X509Certificate, String, WSSConstants) ");
			sb.append("returns[CertInformation[").append(certInfo).append("]");
			Logger.log(4, clsName, sb.toString());
		}

		return certInfo;
	}

	/**
	 * Immutable certificate data except for _status and _errorMes, which checkExpiration updates.
	 * Each accessor first checks status bits and then expiration, so cached entries start failing
	 * once the certificate expires.
	 */
	private static class CertInformation {
		private String _kspath;
		private String _alias;
		private String _binary;
		private String _subjectDN;
		private String _encSubjectDN;
		private String _b64KeyId;
		private int _status;
		private long _expiration;
		private QName _faultCode;
		private String _errorMes;

		private CertInformation(String kspath, String alias, String binary,
				String subjectDN, String encSubjectDN, String b64keyid,
				long expiration, int status, QName faultCode, String errorMes) {
			_kspath = kspath;
			_alias = alias;
			_binary = binary;
			_subjectDN = subjectDN;
			_encSubjectDN = encSubjectDN;
			_b64KeyId = b64keyid;
			_expiration = expiration;
			_status = status;
			_faultCode = faultCode;
			_errorMes = errorMes;
		}

		private String getBinary() throws WSSException {
			// Status works as bit flags: 1 is the certificate-error bit and 2 is the key-id-error
			// bit. A value of 3 has both bits set.
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR) {
				throw new WSSException(_errorMes);
			}

			checkExpiration();

			return _binary;
		}

		private String getSubjectName() throws WSSException {
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR) {
				throw new WSSException(_errorMes);
			}

			checkExpiration();

			return _encSubjectDN;
		}

		private String getB64KeyId() throws WSSException {
			if (((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR)
					|| ((_status & STATUS_KEYID_ERROR) == STATUS_KEYID_ERROR)) {
				throw new WSSException(_errorMes);
			}

			checkExpiration();

			return _b64KeyId;
		}

		/**
		 * A negative expiration disables the check. On expiry, incrementing _status turns 0 into 1
		 * and 2 into 3, so later accessor calls fail on the bit test without repeating the time
		 * check.
		 */
		private void checkExpiration() throws WSSException {
			if (_expiration < 0) {
				return;
			}

			long now = System.currentTimeMillis();
			long diff = _expiration - now;

			if (diff < 0) {
				_status++;

				String[] fs = { _subjectDN, _alias, _kspath,
						Long.toString(diff) };

				_errorMes = Messages.getString("8101", fs);

				// Only this expiry path attaches the stored fault code; the bit-test throws in the
				// accessors carry the message alone.
				throw new WSSException(_faultCode, _errorMes);
			}
		}

		/**
		 * Prints only the key store path, alias and status, not the certificate data or key id.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(getClass().getName())
					.append("(");

			sb.append("keystorePath=[").append(_kspath).append("], ");
			sb.append("alias=[").append(_alias).append("], ");
			sb.append("status=[").append(_status).append("], ");
			sb.append(")");

			return sb.toString();
		}
	}
}
