/*
 * Holds the settings for building a secured message: enable flags, integrity and confidentiality
 * part references, ordered signature and encryption operations, token generators, a timestamp
 * generator and a nonce manager, each kept in a nested holder class. Code in the package fills
 * these objects through their protected fields, then calls validate. validate checks each group in
 * turn: it runs each item's own required-field check, tests algorithms against the DOM factory,
 * and tests dialects and keywords against WSSUtils tables. It throws WSSException on the first
 * problem. It also changes state: it may mark the timestamp as signed, clear stand-alone flags on
 * token generators, and attach a part or SOAP-header flag to the timestamp.
 */
package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoGeneratorComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.TokenGeneratorComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.CallbackHandlerConfig;
import com.ibm.pvcws.wss.internal.config.Configuration;
import com.ibm.pvcws.wss.internal.config.EncryptionGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SignatureGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;
import com.ibm.pvcws.wss.internal.config.TimestampGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.TokenGeneratorConfig;
import com.ibm.pvcws.wss.internal.config.WSSGeneratorConfig;
import com.ibm.pvcws.wss.internal.util.Duration;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Hashtable;

import javax.security.auth.callback.CallbackHandler;
import javax.xml.namespace.QName;

/**
 * The getters return the live arrays and objects, not copies, so callers see what validate
 * changes, such as the timestamp's signed flag or a token generator's stand-alone flag.
 */
public class PrivateGeneratorConfig extends PrivateCommonConfig
		implements WSSGeneratorConfig {
	/**
	 * Class name used as the trace source in Logger calls and as the prefix of toString output.
	 */
	private static final String clsName = PrivateGeneratorConfig.class.getName();
	//Attributes-------------------------------------------------------------
	protected WSSFactory				_factory;
	/**
	 * Returned by getTargetActor; validate neither reads nor checks it.
	 */
	protected String					_tact;
	/**
	 * These four flags are returned unchanged by isSignatureEnabled, isEncryptionEnabled,
	 * isTokenEnabled and isTimestampEnabled; validate does not compare them with _ops, _tgens or
	 * _tsgen.
	 */
	protected boolean					_sreq;
	protected boolean					_ereq;
	protected boolean					_treq;
	protected boolean					_tsreq;
	/**
	 * Integrity part references; validate checks each part's dialect and keyword, and a predefined
	 * keyword whose profile is 1 sets the timestamp generator's signed flag.
	 */
	protected PrivateCommonConfig.ReferencePartConfImpl[]		_iparts;
	/**
	 * Confidentiality part references, checked like _iparts but against the confidential keyword
	 * table and with no side effect on other settings.
	 */
	protected PrivateCommonConfig.ReferencePartConfImpl[]		_cparts;
	/**
	 * Tokens listed as stand-alone; validate requires each one to be the very same object as some
	 * entry of _tgens.
	 */
	protected TokenGeneratorConfImpl[]	_stokens;
	/**
	 * Mixed array in order; validate checks only entries that are SignatureGeneratorConfImpl or
	 * EncryptionGeneratorConfImpl and passes over any other Configuration.
	 */
	protected Configuration[]					_ops;
	/**
	 * Every token generator; validate checks each one and may clear its stand-alone flag.
	 */
	protected TokenGeneratorConfImpl[]	_tgens;
	/**
	 * Returned as is by getNonceManager; validate does not check it.
	 */
	protected NonceManager				_nmgr;
	/**
	 * May be null; when present, validate reads its properties and writes its signed, part and
	 * SOAP-header settings.
	 */
	protected TimestampGeneratorConfImpl	_tsgen;
	/**
	 * Created with the object and returned itself by getProperties, so callers add entries to it
	 * directly.
	 */
	protected final Hashtable			_props = new Hashtable();

	//Constructors------------------------------------------------------------


	protected PrivateGeneratorConfig() throws WSSException {
		// This DOM factory supplies the error-code constants and every allow test on algorithms in
		// validate; if newInstance throws, the config object is not built.
		_factory = WSSFactory.newInstance("DOM");
	}

	//Programming interface---------------------------------------------------

	static String copyright() {
		return "\n\n(C) Copyright IBM Corp. 2003, 2006.\n\n";
	}

	/**
	 * Checks run in a fixed order: integrity parts, confidentiality parts, stand-alone tokens,
	 * operations, token generators, timestamp. The first failure throws, so later groups are
	 * neither checked nor adjusted. Error codes come from the factory's constants, not from the
	 * argument.
	 */
	public void validate(WSSConstants c) throws WSSException {
		final WSSConstants wssc = _factory.getConstants();

		int i = 0;
		int size = 0;
		PrivateCommonConfig.ReferencePartConfImpl refimpl = null;
		//integral reference
		if (_iparts != null) {
			// A null array skips the whole group without error.
			size = _iparts.length;
			for (i = 0; i < size; i++) {
				refimpl = _iparts[i];
				refimpl.validate(wssc);
				// A reference with a null parts array is accepted here and has no parts to check.
				if (refimpl._parts != null) {
					final int partslen = refimpl._parts.length;
					String dialect = null, keyword = null;
					PartConfImpl pimpl = null;
					for (int j = 0; j < partslen; j++) {
						pimpl = refimpl._parts[j];
						pimpl.validate(wssc);
						dialect = pimpl._dialect;
						keyword = pimpl._keyword;
						// Only two dialects are accepted; any other value, including a null
						// dialect, falls through to the 8007 error branch.
						if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(dialect)) {
							// A negative result rejects the keyword; results other than 1 and
							// negatives are accepted with no effect.
							final int profile = WSSUtils.isPredefinedIntegralKeywords(keyword);
							// 1: the timestamp is to be signed
							if (profile == 1) {
								// This has effect only if a timestamp generator is already set;
								// the timestamp checks later in validate do not reset the flag.
								if (_tsgen != null) {
									_tsgen._signed = true;
								}
							} else if (profile < 0) {
								final String errmsg = Messages.getString("8008", new Object[] { "integrity/messageParts", keyword, pimpl.toString() });
								throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
							}
				        } else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(dialect)) {
				        	// For the xpath-like dialect, any non-null keyword is accepted; its
				        	// content is not examined here.
				        	if (keyword == null) {
								final String errmsg = Messages.getString("8009", new Object[] { "integrity/messageParts", pimpl.toString() });
								throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
				        	}
				        } else {
							final String errmsg = Messages.getString("8007", new Object[] { "integrity/messageParts", dialect, pimpl.toString() });
							throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
				        }
					}
				}
			}
		}

		//confidential reference
		if (_cparts != null) {
			size = _cparts.length;
			for (i = 0; i < size; i++) {
				refimpl = _cparts[i];
				refimpl.validate(wssc);
				if (refimpl._parts != null) {
					final int partslen = refimpl._parts.length;
					String dialect = null, keyword = null;
					PartConfImpl pimpl = null;
					for (int j = 0; j < partslen; j++) {
						pimpl = refimpl._parts[j];
						pimpl.validate(wssc);
						dialect = pimpl._dialect;
						keyword = pimpl._keyword;
						if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(dialect)) {
							// Unlike the integrity branch, any non-negative result is accepted
							// with no side effect.
							final int profile = WSSUtils.isPredefinedConfidentialKeywords(keyword);
							if (profile < 0) {
								final String errmsg = Messages.getString("8008", new Object[] { "confidentiality/messageParts", keyword, pimpl.toString() });
								throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
							}
				        } else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(dialect)) {
				        	if (keyword == null) {
								final String errmsg = Messages.getString("8009", new Object[] { "confidentiality/messageParts", pimpl.toString() });
								throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
				        	}
				        } else {
							final String errmsg = Messages.getString("8007", new Object[] { "confidentiality/messageParts", dialect, pimpl.toString() });
							throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
				        }
					}
				}
			}
		}

		//stand alone token generators
		if (_stokens != null) {
			TokenGeneratorConfImpl timpl = null;
			size = _stokens.length;
			for (i = 0; i < size; i++) {
				timpl = _stokens[i];
				boolean verified = false;
				// If _tgens is null, the first stand-alone entry fails.
				if (_tgens != null) {
					final int tgensize = _tgens.length;
					for (int j = 0; j < tgensize; j++) {
						// TokenGeneratorConfImpl does not override equals, so this compares
						// identity. Example: if _tgens holds A and B, a separate object with the
						// same fields as A still fails with 8015.
						if (timpl.equals(_tgens[j])) {
							verified = true;
							break;
						}
					}
				}
				if (!verified) {
					throw new WSSException(Messages.getString("8015", timpl._name));
		        }
			}
		}

		//explicit operations
		if (_ops != null) {
			Configuration opimpl = null;
			size = _ops.length;
			for (i = 0; i < size; i++) {
				opimpl = _ops[i];
				// The operation's own validate runs first. It throws if the methods, key info or
				// references are null, and the lines below dereference them without further null
				// checks.
				if (opimpl instanceof SignatureGeneratorConfImpl) {
					final SignatureGeneratorConfImpl sigopimpl = (SignatureGeneratorConfImpl) opimpl;
					sigopimpl.validate(wssc);
					PrivateCommonConfig.AlgorithmConfImpl aimpl = sigopimpl._cmethod;
					// Each algorithm gets two checks: its own validate, then the factory's allow
					// test for that role (canonicalization, signature, digest or transform).
					aimpl.validate(wssc);
					if (!_factory.allowCanonicalization(aimpl._algo)) {
						throw new WSSException(Messages.getString("8020", aimpl._algo));
					}
					aimpl = sigopimpl._smethod;
					aimpl.validate(wssc);
					if (!_factory.allowSignature(aimpl._algo)) {
						throw new WSSException(Messages.getString("8021", aimpl._algo));
					}
					// An empty references array passes, because the operation's validate rejects
					// only null.
					final int sigrefsize = sigopimpl._references.length;
					int j=0;
					PrivateCommonConfig.SigningReferenceConfImpl signimpl = null;
					for (j = 0; j < sigrefsize; j++) {
						signimpl = sigopimpl._references[j];
						signimpl.validate(wssc);
						aimpl = signimpl._dmethod;
						aimpl.validate(wssc);
						if (!_factory.allowDigest(aimpl._algo)) {
							throw new WSSException(Messages.getString("8022", aimpl._algo));
				        }
						// Transforms are optional; a null array skips the transform checks for
						// that reference.
						if (signimpl._transforms != null) {
							final int transize = signimpl._transforms.length;
							PrivateCommonConfig.AlgorithmConfImpl tformimpl = null;
							for (int k = 0; k < transize; k++) {
								tformimpl = signimpl._transforms[k];
								tformimpl.validate(wssc);
								if (!_factory.allowTransform(tformimpl._algo)) {
									throw new WSSException(Messages.getString("8023", tformimpl._algo));
						        }
							}
						}
					}
					KeyInfoGeneratorConfImpl keyimpl = sigopimpl._kinfo;
					keyimpl.validate(wssc);
					// The key info type must be one WSSUtils recognizes; a negative result rejects
					// it with 8030.
					if (WSSUtils.isKeyInfoType(keyimpl._kitype) < 0) {
						throw new WSSException(Messages.getString("8030", keyimpl._kitype));
					}
				} else if (opimpl instanceof EncryptionGeneratorConfImpl) {
					final EncryptionGeneratorConfImpl encopimpl = (EncryptionGeneratorConfImpl) opimpl;
					encopimpl.validate(wssc);
					PrivateCommonConfig.AlgorithmConfImpl aimpl = encopimpl._dmethod;
					aimpl.validate(wssc);
					if (!_factory.allowDataEncryption(aimpl._algo)) {
						throw new WSSException(Messages.getString("8025", aimpl._algo));
					}
					// The key encryption method is optional; when it is null, no key-encryption
					// check is made.
					if ((aimpl = encopimpl._kmethod) != null) {
						aimpl.validate(wssc);
						if (!_factory.allowKeyEncryption(aimpl._algo)) {
							throw new WSSException(Messages.getString("8026", aimpl._algo));
						}
					}
					KeyInfoGeneratorConfImpl keyimpl = encopimpl._kinfo;
					keyimpl.validate(wssc);
					if (WSSUtils.isKeyInfoType(keyimpl._kitype) < 0) {
						throw new WSSException(Messages.getString("8030", keyimpl._kitype));
					}
				}
			}
		}

		//token generators
		if (_tgens != null) {
			final int size2 = _tgens.length;
			TokenGeneratorConfImpl timpl = null;
			for (i = 0; i < size2; i++) {
				timpl = _tgens[i];
				timpl.validate(wssc);
				CallbackHandlerConfImpl cbhimpl = timpl._cbhandler;
				if (cbhimpl != null) {
					cbhimpl.validate(wssc);
				}
				// A token generator used for signing or encryption does not stay stand-alone: the
				// flag is cleared and a level-2 message is logged. If both flags are set, only the
				// signing message is logged.
				if (timpl._salone) {
					if (timpl._sign) {
						timpl._salone = false;
						Logger.log(2, clsName,
							Messages.getString("8035", timpl._name));
					} else if (timpl._encrypt) {
						timpl._salone = false;
						Logger.log(2, clsName,
							Messages.getString("8036", timpl._name));
					}
				}
			}
		}

		//timestamp generator
		if (_tsgen != null) {
			final TimestampGeneratorConfImpl timpl = _tsgen;
			// The timestamp's own validate accepts any state, so the checks below do all of the
			// timestamp validation.
			timpl.validate(wssc);
			//adding part element
			final Hashtable props = timpl._props;
			// A new part is built from the timestamp properties on each call. If there is no
			// dialect property, no part is attached and the flags keep their values.
			PrivateCommonConfig.PartConfImpl p = new PrivateCommonConfig.PartConfImpl();
			p._dialect = WSSUtils.trim((String) props.get("com.ibm.pvcws.wss.timestamp.dialect"));
			p._keyword = WSSUtils.trim((String) props.get("com.ibm.pvcws.wss.timestamp.keyword"));
			if (p._dialect != null) {
				if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(p._dialect)) {
					// Results are handled one by one. A negative result is an error, 0 attaches
					// the part, 2 attaches it and sets the SOAP-header flag, and 3 sets only the
					// flag. A result of 1, or any other value, changes nothing.
					final int result = WSSUtils.isPredefinedTimestampKeywords(p._keyword);
					if (result < 0) {
						final String errmsg = Messages.getString("8008", new Object[] { "addTimestamp/properties", p._keyword, timpl.toString() });
						throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
					} else if (result == 0) {
						timpl._p = p;
					} else if (result == 2) {
						timpl._p = p;
						timpl._soapHeader = true;
					} else if (result == 3) {
						timpl._soapHeader = true;
					}
				} else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(p._dialect)) {
		        	// A null keyword is rejected with 8009; any other keyword attaches the part as
		        	// is.
		        	if (p._keyword != null) {
		        		timpl._p = p;
		        	} else {
						final String errmsg = Messages.getString("8009", new Object[] { "addTimestamp/properties", timpl.toString() });
						throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
		        	}
				} else {
					final String errmsg = Messages.getString("8007", new Object[] { "addTimestamp/properties", p._dialect, timpl.toString() });
					throw new WSSException(wssc.ERROR_INVALID_SECURITY, errmsg);
				}
			}
		}
	}

	public WSSFactory getFactory() {
		return _factory;
	}

	public String getTargetActor() {
		return _tact;
	}

	public boolean isSignatureEnabled() {
		return _sreq;
	}

	public boolean isEncryptionEnabled() {
		return _ereq;
	}

	public boolean isTokenEnabled() {
		return _treq;
	}

	public boolean isTimestampEnabled() {
		return _tsreq;
	}

	/**
	 * Returns the internal array, so changes made to its elements are visible to the holder and to
	 * later validate calls.
	 */
	public ReferencePartConfig[] getIntegralParts() {
		return _iparts;
	}

	public ReferencePartConfig[] getConfidentialParts() {
		return _cparts;
	}

	/**
	 * Entries are of mixed types; callers must test each entry's type, as validate does.
	 */
	public Configuration[] getOperationGenerators() {
		return _ops;
	}

	public TokenGeneratorConfig[] getTokenGenerators() {
		return _tgens;
	}

	public TimestampGeneratorConfig getTimestampGenerator() {
		return _tsgen;
	}

	public NonceManager getNonceManager() {
		return _nmgr;
	}

	public Hashtable getProperties() {
		return _props;
	}

	/**
	 * Each array element is followed by a comma separator, the last one included, and a null array
	 * prints as null. Nested callback handlers print their password as a fixed mask through their
	 * own toString.
	 */
	public String toString() {
		final StringBuffer sb = new StringBuffer(clsName).append(" [");
		sb.append("targetActor=<").append(_tact).append(">, ");
		sb.append("signatureEnabled=<").append(_sreq).append(">, ");
		sb.append("encryptionEnabled=<").append(_ereq).append(">, ");
		sb.append("tokenEnabled=<").append(_treq).append(">, ");
		sb.append("timestampEnabled=<").append(_tsreq).append(">, ");
		sb.append("integralParts=<");
		if (_iparts != null) {
			final int size = _iparts.length;
			for (int i=0; i<size; i++) {
				sb.append(_iparts[i]).append(", ");
			}
		} else {
			sb.append("null");
		}
		sb.append(">, ");
		sb.append("confidentialParts=<");
		if (_cparts != null) {
			final int size = _cparts.length;
			for (int i=0; i<size; i++) {
				sb.append(_cparts[i]).append(", ");
			}
		} else {
			sb.append("null");
		}
		sb.append(">, ");
		sb.append("operationGenerators=<");
		if (_ops != null) {
			final int size = _ops.length;
			for (int i=0; i<size; i++) {
				sb.append(_ops[i]).append(", ");
			}
		} else {
			sb.append("null");
		}
		sb.append(">, ");
		sb.append("tokenGenerators=<");
		if (_tgens != null) {
			final int size = _tgens.length;
			for (int i=0; i<size; i++) {
				sb.append(_tgens[i]).append(", ");
			}
		} else {
			sb.append("null");
		}
		sb.append(">, ");
		sb.append("timestampGenerator=<").append(_tsgen).append(">, ");
		sb.append("nonceManager=<").append(_nmgr).append(">, ");
		sb.append("properties=<").append(_props).append(">");
		sb.append(")");
		return sb.toString();
	}

	//Other facilities--------------------------------------------------------
	protected static class SignatureGeneratorConfImpl
			implements SignatureGeneratorConfig {
		//Attributes----------------------------------------------------------
		protected 			String							_name;
		/**
		 * The canonicalization and signature methods are required by validate, and the outer
		 * validate then tests them against the factory.
		 */
		protected 			AlgorithmConfImpl				_cmethod;
		protected 			AlgorithmConfImpl				_smethod;
		/**
		 * Cleared by validate only after all required fields are found.
		 */
		protected 			String							_kiname;
		protected 			KeyInfoGeneratorConfImpl		_kinfo;
		protected 			SigningReferenceConfImpl[]		_references;
		protected final		Hashtable						_props = new Hashtable();
		/**
		 * Returned by getMaster; this class neither sets nor checks it.
		 */
		protected			PrivateGeneratorConfig			_master;

		//Programming interface-----------------------------------------------
		public void validate(WSSConstants c) throws WSSException {
			// Checks only that the items are present, in this order. The first missing one throws,
			// so a config that lacks several items reports only the first.
			if (_cmethod == null) {
				final String errmsg = Messages.getString("8001", new Object[] { "signingInfo", "canonicalizationMethod", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_smethod == null) {
				final String errmsg = Messages.getString("8001", new Object[] { "signingInfo", "signatureMethod", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_kinfo == null) {
				final String errmsg = Messages.getString("8002", new Object[] { "signingInfo", "keyInfo", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_references == null) {
				final String errmsg = Messages.getString("8002", new Object[] { "signingInfo", "partReference", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}

			// Reached only when every check passed, so a failed validate leaves the name in place.
			_kiname = null;
		}

		public AlgorithmConfig getCanonicalizationMethod() {
			return _cmethod;
		}

		public AlgorithmConfig getSignatureMethod() {
			return _smethod;
		}

		public KeyInfoGeneratorConfig getSigningKeyInfo() {
			return _kinfo;
		}

		public SigningReferenceConfig[] getReferences() {
			return _references;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public WSSGeneratorConfig getMaster() {
			return _master;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("canonicalizationMethod=<").append(_cmethod).append(">, ");
			sb.append("signatureMethod=<").append(_smethod).append(">, ");
			sb.append("signingKeyInfo=<").append(_kinfo).append(">, ");
			sb.append("references=<").append(_references).append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}

	protected static class EncryptionGeneratorConfImpl
			implements EncryptionGeneratorConfig {
		//Attributes----------------------------------------------------------
		protected 	String							_name;
		/**
		 * The data encryption method is required; the key encryption method on the next line may
		 * be null, and the outer validate then skips it.
		 */
		protected 	AlgorithmConfImpl				_dmethod;
		protected 	AlgorithmConfImpl				_kmethod;
		protected 	String							_kiname;
		protected 	KeyInfoGeneratorConfImpl		_kinfo;
		/**
		 * A single reference, unlike the signature operation's array; validate requires it to be
		 * non-null.
		 */
		protected 	ReferencePartConfImpl			_reference;
		protected final	Hashtable					_props = new Hashtable();
		protected	PrivateGeneratorConfig			_master;

		//Programming interface-----------------------------------------------
		public void validate(WSSConstants c) throws WSSException {
			if (_dmethod == null) {
				final String errmsg = Messages.getString("8001", new Object[] { "encryptionInfo", "encryptionMethod", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_kinfo == null) {
				final String errmsg = Messages.getString("8002", new Object[] { "encryptionInfo", "keyInfo", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_reference == null) {
				final String errmsg = Messages.getString("8002", new Object[] { "encryptionInfo", "ref", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}

			// Cleared only after all three required fields are found.
			_kiname = null;
		}

		public AlgorithmConfig getDataEncryptionMethod() {
			return _dmethod;
		}

		public AlgorithmConfig getKeyEncryptionMethod() {
			return _kmethod;
		}

		public KeyInfoGeneratorConfig getEncryptionKeyInfo() {
			return _kinfo;
		}

		public ReferencePartConfig getReference() {
			return _reference;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public WSSGeneratorConfig getMaster() {
			return _master;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("dataEncryptionMethod=<").append(_dmethod).append(">, ");
			sb.append("keyEncryptionMethod=<").append(_kmethod).append(">, ");
			sb.append("encryptionKeyInfo=<").append(_kinfo).append(">, ");
			sb.append("reference=<").append(_reference).append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}

	protected static class TokenGeneratorConfImpl
			implements TokenGeneratorConfig {
		//Attributes----------------------------------------------------------
		protected			String							_name;
		/**
		 * The class name is not checked; validate requires the _instance object instead.
		 */
		protected 			String							_clsname;
		protected			TokenGeneratorComponent			_instance;
		protected 			String							_usage;
		protected 			QName							_type;
		/**
		 * The outer validate clears this flag when _sign or _encrypt is set, so isStandAlone shows
		 * the final value only after validation.
		 */
		protected 			boolean							_salone;
		protected 			CallbackHandlerConfImpl			_cbhandler;
		/**
		 * _sign and _encrypt have no getters; only the outer validate reads them.
		 */
		protected 			boolean							_sign;
		protected			boolean							_encrypt;
		protected final	Hashtable							_props = new Hashtable();
		//Programming interface-----------------------------------------------
		public void validate(WSSConstants c) throws WSSException {
			// Only _instance and _type are required; usage, class name and callback handler may be
			// null.
			if (_instance == null) {
				final String errmsg = Messages.getString("8000", new Object[] { "tokenGenerator", "classname", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_type == null) {
				final String errmsg = Messages.getString("8000", new Object[] { "tokenGenerator", "valueType", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
		}

		public TokenGeneratorComponent getInstance() {
			return _instance;
		}

		public String getClassname() {
			return _clsname;
		}

		public String getUsage() {
			return _usage;
		}

		public QName getType() {
			return _type;
		}

		public boolean isStandAlone() {
			return _salone;
		}

		public CallbackHandlerConfig getCallbackHandler() {
			return _cbhandler;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("className=<").append(_clsname).append(">, ");
			sb.append("usage=<").append(_usage).append(">, ");
			sb.append("type=<").append(_type).append(">, ");
			sb.append("standAlone=<").append(_salone).append(">, ");
			sb.append("callbackHandler=<").append(_cbhandler).append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}

	protected static class CallbackHandlerConfImpl
			implements CallbackHandlerConfig {
		//Attributes----------------------------------------------------------

		private CallbackHandler	_instance;
		protected KeyStoreSupport			_kstore;
		protected boolean					_custom;
		protected String					_clsname;
		protected String					_username;
		/**
		 * Returned directly by getUserPassword, so writes to the returned array change this
		 * config; toString always prints a fixed mask in its place.
		 */
		protected char[]					_userpwd;
		protected final Hashtable			_props = new Hashtable();
		//Programming interface-----------------------------------------------

		public void validate(WSSConstants c) throws WSSException {
			// Only the class name is required; the handler instance, key store and user fields may
			// all be null.
			if (_clsname == null) {
				final String errmsg = Messages.getString("8000", new Object[] { "tokenConsumer", "classname", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
		}

		public boolean isCustom() {
			return _custom;
		}

		public String getClassName() {
			return _clsname;
		}

		public CallbackHandler getInstance() {
			return _instance;
		}

		/**
		 * The only way to set the private handler instance; the value is not checked.
		 */
		public void setInstance(CallbackHandler ins) {
			_instance = ins;
		}

		public KeyStoreSupport getKeyStore() {
			return _kstore;
		}

		public String getUserName() {
			return _username;
		}

		public char[] getUserPassword() {
			return _userpwd;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("className=<").append(_clsname).append(">, ");
			sb.append("custom=<").append(_custom).append(">, ");
			sb.append("keystore=<").append(_kstore).append(">, ");
			sb.append("userName=<").append(_username).append(">, ");
			sb.append("userPassword=<").append("XXXXXXXX").append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}

	protected static class TimestampGeneratorConfImpl
			implements TimestampGeneratorConfig {
		//Attributes----------------------------------------------------------
		protected 			String							_tact;  //it can be null
		/**
		 * The duration text and the Duration object are kept separately, and nothing here checks
		 * one against the other.
		 */
		protected 			String							_dstr;
		protected			Duration						_duration;
		/**
		 * _signed, _p and _soapHeader are private and set only by the outer validate, so before
		 * validation they read false, null and false.
		 */
		private 			boolean							_signed;
		private 			PartConfImpl					_p;
		private 			boolean							_soapHeader;
		protected final 	Hashtable						_props = new Hashtable();

		//Programming interface-----------------------------------------------
		public void validate(WSSConstants c) throws WSSException {
		}

		public String getTargetActor() {
			return _tact;
		}

		public Duration getDuration() {
			return _duration;
		}

		public String getDurationStr() {
			return _dstr;
		}

		public boolean toBeSigned() {
			return _signed;
		}

		/**
		 * Null unless the timestamp properties named a dialect and the outer validate attached a
		 * part for its keyword.
		 */
		public ReferencePartConfig.PartConfig getPart() {
			return _p;
		}

		public boolean isSOAPHeaderElement() {
			return _soapHeader;
		}

		public Hashtable getProperties() {
			return _props;
		}

		/**
		 * The attached part is not included in this output.
		 */
		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("targetActor=<").append(_tact).append(">, ");
			sb.append("duration=<").append(_dstr).append(">, ");
			sb.append("signed=<").append(_signed).append(">, ");
			sb.append("isSOAPHeaderElement=<").append(_soapHeader).append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}

	protected static class KeyInfoGeneratorConfImpl
			implements KeyInfoGeneratorConfig {
		//Attributes----------------------------------------------------------
		protected 			String						_name;
		protected			KeyInfoGeneratorComponent	_instance;
		protected 			String						_clsname;
		protected 			String						_kitype;  //it is not nullable
		protected			String						_klname;
		protected			KeyLocator					_klocator;
		protected			String						_keyname;
		protected			String						_tgname;
		/**
		 * Returned by getTokenGenerator; validate does not require it.
		 */
		protected			TokenGeneratorConfImpl		_tgen;
		protected final	Hashtable						_props = new Hashtable();
		//Programming interface-----------------------------------------------
		public void validate(WSSConstants c) throws WSSException {
			// Requires the instance and the key info type; the outer validate then checks the type
			// against WSSUtils.
			if (_instance == null) {
				final String errmsg = Messages.getString("8000", new Object[] { "keyInfo", "classname", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			if (_kitype == null) {
				final String errmsg = Messages.getString("8000", new Object[] { "keyInfo", "type", toString() });
				throw new WSSException(c.ERROR_INVALID_SECURITY, errmsg);
			}
			// The token generator and key locator names are cleared only after both checks pass.
			_tgname = null;
			_klname = null;
		}

		public KeyInfoGeneratorComponent getInstance() {
			return _instance;
		}

		public String getClassname() {
			return _clsname;
		}

		public String getKeyInfoType() {
			return _kitype;
		}

		public KeyLocator getKeyLocator() {
			return _klocator;
		}

		public String getKeyName() {
			return _keyname;
		}

		public TokenGeneratorConfig getTokenGenerator() {
			return _tgen;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public String toString() {
			final StringBuffer sb = new StringBuffer(getClass().getName()).append(" [");
			sb.append("className=<").append(_clsname).append(">, ");
			sb.append("keyInfoType=<").append(_kitype).append(">, ");
			sb.append("keyLocator=<").append(_klocator).append(">, ");
			sb.append("keyName=<").append(_keyname).append(">, ");
			sb.append("tokenGenerator=<").append(_tgen).append(">, ");
			sb.append("properties=<").append(_props).append(">]");
			return sb.toString();
		}
	}
}
