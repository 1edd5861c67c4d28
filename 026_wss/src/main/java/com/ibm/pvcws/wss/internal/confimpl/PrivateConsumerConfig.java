/*
 * Holds the consumer-side security settings and checks that they are complete and consistent
 * before use. The validate method walks the sections in a fixed order: required integrity and
 * confidentiality parts, required tokens, caller, signature consumers, encryption consumers,
 * derived key-info consumers, token consumers, then timestamp. It stops at the first problem with
 * a WSSException. Along the way it fills in derived state: the _kcons array, each signature or
 * encryption consumer's identity list, and the timestamp consumer's part. The getters hand out the
 * stored objects directly, so callers share the same arrays and tables.
 */
package com.ibm.pvcws.wss.internal.confimpl;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.KeyInfoConsumerComponent;
import com.ibm.pvcws.wss.internal.KeyLocator;
import com.ibm.pvcws.wss.internal.NonceManager;
import com.ibm.pvcws.wss.internal.TokenConsumerComponent;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.EncryptionConsumerConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.ReferencePartConfig;
import com.ibm.pvcws.wss.internal.config.SignatureConsumerConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;
import com.ibm.pvcws.wss.internal.config.TimestampConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.config.WSSConsumerConfig;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Top-level consumer configuration. The nested static classes hold one section each, and each has
 * its own validate method that checks only its own required fields. Cross-section checks, such as
 * algorithm permission, token matching and identity lists, are done here in the outer validate.
 */
public class PrivateConsumerConfig
		extends PrivateCommonConfig
		implements WSSConsumerConfig
{
	//***************************************************************
	// Class variables

    private static final String clsName = PrivateConsumerConfig.class.getName();

	//***************************************************************
	// Instance variables

	protected WSSFactory _factory;
	/**
	 * Returned by getMyActor and printed as myActor. The validate method never reads it.
	 */
	protected String _mact;
	/**
	 * These flags are exposed only through the matching is... getters and are shown in toString.
	 * The validate method does not consult any of them.
	 */
	protected boolean _urec;
	protected boolean _vreq;
	protected boolean _dreq;
	protected boolean _treq;
	protected boolean _lreq;
	protected boolean _tsreq;
	/**
	 * A null array means the section is absent, and validate skips it. A non-null array has each
	 * entry validated, its usage checked, and each of its parts checked by dialect.
	 */
	protected PrivateCommonConfig.ReferencePartConfImpl[] _iparts;
	protected PrivateCommonConfig.ReferencePartConfImpl[] _cparts;
	/**
	 * Every entry must be the very same object as some entry of _tcons. Otherwise validate fails.
	 */
	protected TokenConsumerConfImpl[] _stokens;
	/**
	 * Optional. When set, validate requires a token consumer with the same type whose caller flag
	 * is true.
	 */
	protected PrivateConsumerConfig.CallerConfImpl _caller;
	protected PrivateConsumerConfig.SignatureConsumerConfImpl[] _scons;
	protected PrivateConsumerConfig.EncryptionConsumerConfImpl[] _econs;
	/**
	 * Derived by validate from the signature and encryption key infos whose type check returns 0.
	 * It is not reset when none qualify.
	 */
	protected PrivateConsumerConfig.KeyInfoConsumerConfImpl[] _kcons;
	/**
	 * Validated after the required-token and caller checks have already searched it.
	 */
	protected PrivateConsumerConfig.TokenConsumerConfImpl[] _tcons;
	protected PrivateConsumerConfig.TimestampConsumerConfImpl _tscon;
	protected NonceManager _nmgr;
	/**
	 * Final, and the same instance is returned by getProperties. Changes a caller makes to the
	 * returned table are visible here.
	 */
	protected final Hashtable _props = new Hashtable();

	//***************************************************************
	// Constructors

	protected PrivateConsumerConfig()
		throws
			WSSException
	{
		// The factory built here supplies the constants used by validate and the allow... checks.
		// Those checks decide which canonicalization, signature, digest, transform and encryption
		// algorithms are accepted.
		_factory = WSSFactory.newInstance("DOM");
	}

	//***************************************************************
	// Utility methods

	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}

	//***************************************************************
	// Public methods

	public void validate(WSSConstants constants)
		throws
			WSSException
	{
		//*******************************************************
		// Initialize

		WSSConstants c = _factory.getConstants();

		//*******************************************************
		// requiredIntegrity

		if (_iparts != null) {
			// The constants argument is not consulted; the factory's constants are used instead
			// for every nested validate call and error code. Each required-integrity entry is
			// validated first. A non-null usage must then be recognised by WSSUtils.isUsage, where
			// a negative result means rejection. A null usage passes without a check.
			int i5 = _iparts.length;
			for (int i1 = 0; i1 < i5; i1++) {

				//***************************************************
				// Initialize

				PrivateCommonConfig.ReferencePartConfImpl r = _iparts[i1];

				//***************************************************
				// Validate

				r.validate(c);

				//***************************************************
				// Usage

				if ((r._usage != null) &&
						(WSSUtils.isUsage(r._usage) < 0))
				{
					//*******************************************
					// Add debug information

					String s1 = Messages.getString(
						"8006",
						new Object[] {
							new String("requiredIntegrity"),
							new String(r._usage),
							new String(r.toString())});

					//*******************************************
					// Throw

					throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
				}

				//***************************************************
				// Parts

				if (r._parts != null) {
					// A null part array is allowed and skipped. Each present part is validated and
					// then checked according to its dialect.
					int i6 = r._parts.length;
					for (int i2 = 0; i2 < i6; i2++) {

						//*******************************************
						// Initialize

						PrivateCommonConfig.PartConfImpl p = r._parts[i2];

						//*******************************************
						// Validate

						p.validate(c);

						//*******************************************
						// Look up dialect

						String s1 = p._dialect;
						String s2 = p._keyword;
						// The constant is compared first, so a null dialect gives false instead of
						// a NullPointerException. A null dialect therefore falls through to the
						// final else and is reported as an unknown dialect.
						if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(s1)) {
							// Under the predefined dialect, the keyword must be one of the
							// integrity keywords. A negative return from
							// isPredefinedIntegralKeywords means it is not one of them.
							if (WSSUtils.isPredefinedIntegralKeywords(s2) < 0) {

								//***************************************
								// Add debug information

								String s3 = Messages.getString(
									"8008",
									new Object[] {
										new String("requiredIntegrity/messageParts"),
										s2,
										new String(p.toString())});

								//***************************************
								// Throw

								throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
							}
						} else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(s1)) {
							// The xpath-like dialect accepts any non-null keyword. Only its
							// presence is checked here, not its syntax.
							if (s2 == null) {

								//***************************************
								// Add debug information

								String s3 = Messages.getString(
									"8009",
									new Object[] {
										new String("requiredIntegrity/messageParts"),
										new String(p.toString())});

								//***************************************
								// Throw

								throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
							}
						} else {

							//*******************************************
							// Add debug information

							String s3 = Messages.getString(
								"8007",
								new Object[] {
									new String("requiredIntegrity/messageParts"),
									s1,
									new String(p.toString())});

							//*******************************************
							// Throw

							throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
						}
					}
				}
			}
		}

		//*******************************************************
		// requiredConfidentiality

		if (_cparts != null) {
			// Same checks as the integrity section, except that predefined keywords are tested
			// against the confidentiality keyword set. The error messages also name
			// requiredConfidentiality.
			int i5 = _cparts.length;
			for (int i1 = 0; i1 < i5; i1++) {

				//***************************************************
				// Initialize

				PrivateCommonConfig.ReferencePartConfImpl r = _cparts[i1];

				//***************************************************
				// Validate

				r.validate(c);

				//***************************************************
				// Usage

				if ((r._usage != null) &&
						(WSSUtils.isUsage(r._usage) < 0))
				{
					//*******************************************
					// Add debug information

					String s1 = Messages.getString(
						"8006",
						new Object[] {
							new String("requiredConfidentiality"),
							new String(r._usage),
							new String(r.toString())});

					//*******************************************
					// Throw

					throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
				}

				//***************************************************
				// Parts

				if (r._parts != null) {
					int i6 = r._parts.length;
					for (int i2 = 0; i2 < i6; i2++) {

						//*******************************************
						// Initialize

						PrivateCommonConfig.PartConfImpl p = r._parts[i2];

						//*******************************************
						// Validate

						p.validate(c);

						//*******************************************
						// Look up dialect

						String s1 = p._dialect;
						String s2 = p._keyword;
						if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(s1)) {
							// For example, a keyword accepted for integrity can still fail here if
							// isPredefinedConfidentialKeywords returns a negative number for it.
							if (WSSUtils.isPredefinedConfidentialKeywords(s2) < 0) {

								//***************************************
								// Add debug information

								String s3 = Messages.getString(
									"8008",
									new Object[] {
										new String("requiredConfidentiality/messageParts"),
										s2,
										new String(p.toString())});

								//***************************************
								// Throw

								throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
							}
						} else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(s1)) {
							if (s2 == null) {

								//***************************************
								// Add debug information

								String s3 = Messages.getString(
									"8009",
									new Object[] {
										new String("requiredConfidentiality/messageParts"),
										new String(p.toString())});

								//***************************************
								// Throw

								throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
							}
						} else {

							//*******************************************
							// Add debug information

							String s3 = Messages.getString(
								"8007",
								new Object[] {
									new String("requiredConfidentiality/messageParts"),
									s1,
									new String(p.toString())});

							//*******************************************
							// Throw

							throw new WSSException(c.ERROR_INVALID_SECURITY, s3);
						}
					}
				}
			}
		}

		//*******************************************************
		// requiredSecurityToken

		if (_stokens != null) {
			// Each required token must appear in _tcons. No nested validate call is made here,
			// because the token consumers are validated later in this method.
			int i5 = _stokens.length;
			for (int i1 = 0; i1 < i5; i1++) {

				//***************************************************
				// Initialize

				PrivateConsumerConfig.TokenConsumerConfImpl ts = _stokens[i1];
				// Stays false when _tcons is null, so any required token with no token consumers
				// configured fails.
				boolean flag1 = false;

				//***************************************************
				// Look up

				if (_tcons != null) {
					int i7 = _tcons.length;
					for (int i2 = 0; i2 < i7; i2++) {
						PrivateConsumerConfig.TokenConsumerConfImpl t =
							_tcons[i2];
						// TokenConsumerConfImpl does not override equals, so this compares
						// references. Two separate objects with identical settings do not match,
						// and the check then throws.
						if (ts.equals(t)) {
							flag1 = true;
							break;
						}
					}
				}

				//***************************************************
				// If not found

				if (flag1 == false) {

					//***********************************************
					// Add debug information

					String s1 = Messages.getString("8016", ts._name);

					//***********************************************
					// Throw

					throw new WSSException(s1);
				}
			}
		}

		//*******************************************************
		// Caller

		if (_caller != null) {

			//***************************************************
			// Initialize

			PrivateConsumerConfig.CallerConfImpl p = _caller;
			// Read before p.validate, so it may be null here. The validate call below rejects a
			// null type before the type is used in the lookup.
			QName t = p._type;

			//***************************************************
			// Validate

			p.validate(c);

			//***************************************************
			// Check

			boolean flag2 = checkCallerRequired(_tcons, t);
			// Fails unless some token consumer has an equal type and its caller flag set. See
			// checkCallerRequired.
			if (!flag2) {
				throw new WSSException(Messages.getString("8017", p));
			}
		}

		//*******************************************************
		// signatureConsumer

		Vector vector2 = new Vector();
		// Collects the key-info configs of signature and encryption consumers whose type check
		// returns 0. After both loops they are copied into _kcons.
		if (_scons != null) {
			int i3 = _scons.length;
			for (int i1 = 0; i1 < i3; i1++) {

				//***************************************************
				// Initialize

				PrivateConsumerConfig.SignatureConsumerConfImpl sc =
					_scons[i1];

				//***************************************************
				// Validate

				sc.validate(c);

				//***************************************************
				// Canonicalization Method

				PrivateCommonConfig.AlgorithmConfImpl m = sc._cmethod;
				// sc.validate above has already rejected a null canonicalization method, so m is
				// non-null here. The same holds for the signature method below.
				m.validate(c);
				// Permission is decided by the factory, so the same configuration can pass or fail
				// depending on which algorithms the factory allows.
				if (_factory.allowCanonicalization(m._algo) == false) {

					//***********************************************
					// Add debug information

					String s1 = Messages.getString("8020", m._algo);

					//***********************************************
					// Throw

					throw new WSSException(s1);
				}

				//***************************************************
				// Signature Method

				m = sc._smethod;
				m.validate(c);
				if (_factory.allowSignature(m._algo) == false) {

					//***********************************************
					// Add debug information

					String s1 = Messages.getString("8021", m._algo);

					//***********************************************
					// Throw

					throw new WSSException(s1);
				}

				//***************************************************
				// Reference(s)

				int i5 = sc._references.length;
				// sc.validate guarantees a non-null references array. An empty array passes with
				// no digest or transform checks.
				for (int i2 = 0; i2 < i5; i2++) {

					//*******************************************
					// Initialize

					PrivateCommonConfig.SigningReferenceConfImpl r =
						sc._references[i2];

					//*******************************************
					// Validate

					r.validate(c);

					//*******************************************
					// Digest Method

					PrivateCommonConfig.AlgorithmConfImpl m1 = r._dmethod;
					// A null digest method is expected to be rejected by r.validate above before
					// its algorithm is read.
					m1.validate(c);
					if (_factory.allowDigest(m1._algo) == false) {

						//***************************************
						// Add debug information

						String s1 = Messages.getString("8022", m1._algo);

						//***************************************
						// Throw

						throw new WSSException(s1);
					}

					//*******************************************
					// Transform(s)

					if (r._transforms != null) {
						// Transforms are optional. Every transform present must be validated and
						// allowed by the factory.
						int i6 = r._transforms.length;
						for (int i4 = 0; i4 < i6; i4++) {

							//***********************************
							// Initialize

							PrivateCommonConfig.AlgorithmConfImpl m2 =
								r._transforms[i4];

							//***********************************
							// Validate

							m2.validate(c);

							//***********************************
							// Transform Method

							if (_factory.allowTransform(m2._algo) == false) {

								//*******************************
								// Add debug information

								String s1 = Messages.getString("8023", m2._algo);

								//**********************************
								// Throw

								throw new WSSException(s1);
							}
						}
					}
				}

				//***************************************************
				// Key Info

				PrivateConsumerConfig.KeyInfoConsumerConfImpl ki = sc._kinfo;
				ki.validate(c);
				// Three outcomes: a negative result rejects the key-info type, 0 adds the key info
				// to vector2, and a positive result is accepted but not collected.
				int i7 = WSSUtils.isKeyInfoType(ki._kitype);
				if (i7 < 0) {

					//*******************************************
					// Add debug information

					String s1 = Messages.getString("8030", ki._kitype);

					//*******************************************
					// Throw

					throw new WSSException(s1);
				} else if (i7 == 0) {
					// After this branch, checkIdentity(sc, _scons) records in sc's identity list
					// the other signature consumers whose algorithms cover sc's.
					vector2.add(ki);
				}

				//***************************************************
				// Check Identity List

				checkIdentity(sc, _scons);
			}
		}

		//*******************************************************
		// encryptionConsumer

		if (_econs != null) {
			// Runs after all signature consumers, so any failure there stops validation before
			// encryption consumers are examined.
			int i4 = _econs.length;
			for (int i1 = 0; i1 < i4; i1++) {

				//***************************************************
				// Initialize

				PrivateConsumerConfig.EncryptionConsumerConfImpl ec =
					_econs[i1];

				//***************************************************
				// Validate

				ec.validate(c);

				//***************************************************
				// Data Encryption Method

				PrivateCommonConfig.AlgorithmConfImpl m = ec._dmethod;
				m.validate(c);
				if (_factory.allowDataEncryption(m._algo) == false) {

					//***********************************************
					// Add debug information

					String s1 = Messages.getString("8025", m._algo);

					//***********************************************
					// Throw

					throw new WSSException(s1);
				}

				//***************************************************
				// Key Encryption Method

				m = ec._kmethod;
				// The key-encryption method is optional. When it is present it must validate and
				// be allowed by the factory, otherwise it is skipped.
				if (m != null) {
					m.validate(c);
					if (_factory.allowKeyEncryption(m._algo) == false) {

						//*******************************************
						// Add debug information

						String s1 = Messages.getString("8026", m._algo);

						//*******************************************
						// Throw

						throw new WSSException(s1);
					}
				}

				//***************************************************
				// Key Info

				PrivateConsumerConfig.KeyInfoConsumerConfImpl ki = ec._kinfo;
				ki.validate(c);
				int i5 = WSSUtils.isKeyInfoType(ki._kitype);
				if (i5 < 0) {

					//*******************************************
					// Add debug information

					String s1 = Messages.getString("8030", ki._kitype);

					//*******************************************
					// Throw

					throw new WSSException(s1);
				} else if (i5 == 0) {
					// Appended after all signature key infos. For example, with two signature
					// consumers and one encryption consumer all yielding type 0, _kcons ends up as
					// [sig0, sig1, enc0].
					vector2.add(ki);
				}

				//***************************************************
				// Check Identity List

				checkIdentity(ec, _econs);
			}
		}

		//*******************************************************
		// keyIdKeyInfoConsumer

		if (vector2.size() > 0) {
			// Only a non-empty collection replaces _kcons. With nothing collected, _kcons keeps
			// whatever it held before, which is null on a fresh object.
			int i6 = vector2.size();
			_kcons = new PrivateConsumerConfig.KeyInfoConsumerConfImpl[i6];
			for (int i8 = 0; i8 < i6; i8++) {
				_kcons[i8] = (PrivateConsumerConfig.KeyInfoConsumerConfImpl)
					vector2.get(i8);
			}
		}

		//*******************************************************
		// tokenConsumer

		if (_tcons != null) {
			// Token consumers are validated here, after the required-token and caller checks above
			// have already looked them up by reference and read their type.
			int i5 = _tcons.length;
			for (int i9 = 0; i9 < i5; i9++) {

				//***************************************************
				// Initialize

				PrivateConsumerConfig.TokenConsumerConfImpl tc =
					_tcons[i9];

				//***************************************************
				// Validate

				tc.validate(c);

				//***************************************************
				// Usage

				if ((tc._usage != null) &&
						(WSSUtils.isUsage(tc._usage) < 0))
				{
					//*******************************************
					// Add debug information

					String s1 = Messages.getString(
						"8006",
						new Object[] {
							new String("tokenConsumer"),
							new String(tc._usage),
							new String(tc.toString())});

					//*******************************************
					// Throw

					throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
				}

				//***************************************************
				// Logging

				if (_stokens != null) {
					// For each token consumer that is, by reference, also a required token, a
					// level-2 log entry is written. This loop only logs and never rejects
					// anything.
					int i6 = _stokens.length;
					for (int i10 = 0; i10 < i6; i10++) {
						PrivateConsumerConfig.TokenConsumerConfImpl t =
							_stokens[i10];
						if (t.equals(tc)) {
							// The verification message takes precedence. A token marked for both
							// verification and decryption logs only the first, and one with
							// neither flag logs nothing.
							if (t._verify) {
								Logger.log(
									2, clsName,
									Messages.getString("8037", t._name));
							} else if (t._decrypt) {
								Logger.log(
									2, clsName,
									Messages.getString("8038", t._name));
							}
						}
					}
				}
			}
		}

		//*******************************************************
		// timestampConsumer

		if (_tscon != null) {

			//***************************************************
			// Initialize

			PrivateConsumerConfig.TimestampConsumerConfImpl ts = _tscon;

			//***************************************************
			// Validate

			ts.validate(c);

			//***************************************************
			// Properties

			Hashtable p = ts._props;
			// A fresh part is built from the timestamp consumer's own properties table, not from
			// the outer _props.
			PrivateCommonConfig.PartConfImpl x = new PrivateCommonConfig.PartConfImpl();
			// Both values pass through WSSUtils.trim, and a missing key gives null. The dialect
			// and keyword checks below then work on the trimmed values.
			x._dialect = WSSUtils.trim((String)p.get(
				"com.ibm.pvcws.wss.timestamp.dialect"));
			x._keyword = WSSUtils.trim((String)p.get(
				"com.ibm.pvcws.wss.timestamp.keyword"));

			// With no dialect property, the keyword is ignored and ts._p is left unchanged, so
			// getPart keeps returning its earlier value.
			if (x._dialect != null) {
				// Same three-way dialect rule as the message parts, but checked against the
				// timestamp keyword set. Only a passing part is stored into ts._p.
				if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-predefined".equals(x._dialect)) {
					if (WSSUtils.isPredefinedTimestampKeywords(x._keyword) < 0) {

						//***************************************
						// Add debug information

						String s1 = Messages.getString(
							"8008",
							new Object[] {
								new String("addTimestamp/properties"),
								x._keyword,
								new String(ts.toString())});

						//***************************************
						// Throw

						throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
					}
				} else if ("http://www.ibm.com/wct/webservices/wssecurity/dialect-xpathlike".equals(x._dialect)) {
					// The xpath-like dialect only requires the keyword to be present.
					if (x._keyword == null) {

						//***************************************
						// Add debug information

						String s1 = Messages.getString(
							"8009",
							new Object[] {
								new String("addTimestamp/properties"),
								new String(ts.toString())});

						//***************************************
						// Throw

						throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
					}
				} else {

					//*******************************************
					// Add debug information

					String s1 = Messages.getString(
						"8007",
						new Object[] {
							new String("addTimestamp/properties"),
							new String(x._dialect),
							new String(ts.toString())});

					//*******************************************
					// Throw

					throw new WSSException(c.ERROR_INVALID_SECURITY, s1);
				}

				//***************************************************
				// Set

				ts._p = x;
			}
		}
	}

	public WSSFactory getFactory() {
		return _factory;
	}

	public String getMyActor() {
		return _mact;
	}

	public boolean isUltimateReceiver() {
		return _urec;
	}

	public boolean isVerificationRequired() {
		return _vreq;
	}

	public boolean isDecryptionRequired() {
		return _dreq;
	}

	public boolean isTokenRequired() {
		return _treq;
	}

	public boolean isLoginRequired() {
		return _lreq;
	}

	public boolean isTimestampRequired() {
		return _tsreq;
	}

	/**
	 * Returns the internal array itself, not a copy. The same holds for the other array getters
	 * below.
	 */
	public ReferencePartConfig[] getRequiredIntegralParts() {
		return _iparts;
	}

	public ReferencePartConfig[] getRequiredConfidentialParts() {
		return _cparts;
	}

	public TokenConsumerConfig[] getRequiredSecurityTokens() {
		return _stokens;
	}

	public CallerConfig getCaller() {
		return _caller;
	}

	public SignatureConsumerConfig[] getSignatureConsumers() {
		return _scons;
	}

	public EncryptionConsumerConfig[] getEncryptionConsumers() {
		return _econs;
	}

	/**
	 * Null until validate finds at least one key info of type 0.
	 */
	public KeyInfoConsumerConfig[] getKeyInfoConsumers() {
		return _kcons;
	}

	public TokenConsumerConfig[] getTokenConsumers() {
		return _tcons;
	}

	public TimestampConsumerConfig getTimestampConsumer() {
		return _tscon;
	}

	public NonceManager getNonceManager() {
		return _nmgr;
	}

	public Hashtable getProperties() {
		return _props;
	}

	public String toString() {
		// Each array element is followed by ", ". For example, two integrity parts a and b print
		// as requiredIntegralParts=<a, b, >, while a null array prints as <null>.
		StringBuffer b = new StringBuffer(clsName);
		b.append(" [");
		b.append("myActor=<").append(_mact).append(">, ");
		b.append("ultimateReceiver=<").append(_urec).append(">, ");
		b.append("verificationRequired=<").append(_vreq).append(">, ");
		b.append("decryptionRequired=<").append(_dreq).append(">, ");
		b.append("tokenRequired=<").append(_treq).append(">, ");
		b.append("timestampRequired=<").append(_tsreq).append(">, ");
		b.append("requiredIntegralParts=<");
		if (_iparts != null) {
			int i1 = _iparts.length;
			for (int i2 = 0; i2 < i1; i2++) {
				b.append(_iparts[i2]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("requiredConfidentialParts=<");
		if (_cparts != null) {
			int i3 = _cparts.length;
			for (int i4 = 0; i4 < i3; i4++) {
				b.append(_cparts[i4]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("caller=<").append(_caller).append(">, ");
		b.append("signatureConsumers=<");
		if (_scons != null) {
			int i5 = _scons.length;
			for (int i6 = 0; i6 < i5; i6++) {
				b.append(_scons[i6]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("encryptionConsumers=<");
		if (_econs != null) {
			int i7 = _econs.length;
			for (int i8 = 0; i8 < i7; i8++) {
				b.append(_econs[i8]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("keyIdKeyInfoConsumers=<");
		if (_kcons != null) {
			int i7 = _kcons.length;
			for (int i8 = 0; i8 < i7; i8++) {
				b.append(_kcons[i8]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("tokenConsumers=<");
		if (_tcons != null) {
			int i7 = _tcons.length;
			for (int i8 = 0; i8 < i7; i8++) {
				b.append(_tcons[i8]);
				b.append(", ");
			}
		} else {
			b.append("null");
		}
		b.append(">, ");
		b.append("timestampConsumer=<").append(_tscon).append(">, ");
		b.append("nonceManager=<").append(_nmgr).append(">, ");
		b.append("properties=<").append(_props).append(">]");
		return b.toString();
	}

	//***************************************************
	// Private methods

	private boolean checkCallerRequired(
		PrivateConsumerConfig.TokenConsumerConfImpl[] impls,
		QName type)
	{
		// Linear search over the token consumers. A null array counts as empty and gives false.
		// For example, with tokens {typeA, caller=false} and {typeA, caller=true}, a search for
		// typeA returns true at the second entry.
		boolean flag = false;
		int i1;
		if (impls == null) {
			i1 = 0;
		} else {
			i1 = impls.length;
		}
		for (int i2 = 0; i2 < i1; i2++) {
			PrivateConsumerConfig.TokenConsumerConfImpl impl = impls[i2];
			if ((impl._type.equals(type)) && (impl._caller)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * For each other signature consumer c with the same canonicalization and signature algorithms,
	 * c is added to impl's identity list if every reference of impl has a match in c. A match
	 * means the same digest algorithm and transforms that include all of impl's transforms. The
	 * test is one-directional. If impl has one reference {D, [T1]} and c has {D, [T1, T2]}, then c
	 * joins impl's list. Checked from c's side, T2 is missing from impl, so impl does not join c's
	 * list.
	 */
	private void checkIdentity(
		PrivateConsumerConfig.SignatureConsumerConfImpl impl,
		PrivateConsumerConfig.SignatureConsumerConfImpl[] impls)
	{
		int i1;
		if (impls == null) {
			i1 = 0;
		} else {
			i1 = impls.length;
		}
		// With zero or one consumer there is nothing to compare, so the identity list is left
		// untouched.
		if (i1 > 1) {
			String cAlgo = impl._cmethod._algo;
			String sAlgo = impl._smethod._algo;
			int i3;
			PrivateCommonConfig.SigningReferenceConfImpl[] r = impl._references;
			if (r == null) {
				i3 = 0;
			} else {
				i3 = r.length;
			}
			for (int i4 = 0; i4 < i1; i4++) {
				PrivateConsumerConfig.SignatureConsumerConfImpl c = impls[i4];
				// SignatureConsumerConfImpl does not override equals, so this skips only impl
				// itself, by reference.
				if (impl.equals(c)) {
					continue;
				}
				if (cAlgo.equals(c._cmethod._algo) == false) {
					continue;
				}
				if (sAlgo.equals(c._smethod._algo) == false) {
					continue;
				}
				// Starts true and becomes false as soon as one of impl's references finds no match
				// in c. If impl has no references, c qualifies on its algorithms alone.
				boolean flag1 = true;
				int i5;
				PrivateCommonConfig.SigningReferenceConfImpl[] s = c._references;
				if (s == null) {
					i5 = 0;
				} else {
					i5 = s.length;
				}
				for (int i6 = 0; i6 < i3; i6++) {
					PrivateCommonConfig.SigningReferenceConfImpl r1 = r[i6];
					String s1 = r1._dmethod._algo;
					int i7;
					PrivateCommonConfig.AlgorithmConfImpl[] a1 =
						r1._transforms;
					if (a1 == null) {
						i7 = 0;
					} else {
						i7 = a1.length;
					}
					boolean flag2 = false;
					// Searches c's references for one that covers r1. The first covering reference
					// is enough, and the same c reference may cover several of impl's references.
					for (int i8 = 0; i8 < i5; i8++) {
						PrivateCommonConfig.SigningReferenceConfImpl s2 =
							s[i8];
						String s3 = s2._dmethod._algo;
						int i9;
						PrivateCommonConfig.AlgorithmConfImpl[] a2 =
							s2._transforms;
						if (a2 == null) {
							i9 = 0;
						} else {
							i9 = a2.length;
						}
						if (s1.equals(s3) == false) {
							continue;
						}
						boolean flag3 = true;
						// Subset test: each of r1's transform algorithms must appear somewhere in
						// s2's transforms. Order and extra transforms in s2 do not matter.
						for (int i10 = 0; i10 < i7; i10++) {
							String t1 = a1[i10]._algo;
							boolean flag4 = false;
							for (int i11 = 0; i11 < i9; i11++) {
								String t2 = a2[i11]._algo;
								if (t1.equals(t2)) {
									flag4 = true;
									break;
								}
							}
							if (flag4 == false) {
								flag3 = false;
								break;
							}
						}
						if (flag3) {
							flag2 = true;
							break;
						}
					}
					if (flag2 == false) {
						flag1 = false;
						break;
					}
				}
				// Appends without checking whether c is already listed, so calling validate again
				// adds c a second time.
				if (flag1) {
					impl._identity.addElement(c);
				}
			}
		}
	}

	/**
	 * For each other encryption consumer c, c is added to impl's identity list when the
	 * data-encryption algorithms are equal and the key-encryption methods match. They match when
	 * both are absent or both are present with equal algorithms. For example, impl {AES, none}
	 * matches c {AES, none} but not c {AES, K}.
	 */
	private void checkIdentity(
		PrivateConsumerConfig.EncryptionConsumerConfImpl impl,
		PrivateConsumerConfig.EncryptionConsumerConfImpl[] impls)
	{
		int i1;
		if (impls == null) {
			i1 = 0;
		} else {
			i1 = impls.length;
		}
		if (i1 > 1) {
			String dAlgo = impl._dmethod._algo;
			String kAlgo;
			if (impl._kmethod == null) {
				kAlgo = null;
			} else {
				kAlgo = impl._kmethod._algo;
			}
			for (int i4 = 0; i4 < i1; i4++) {
				PrivateConsumerConfig.EncryptionConsumerConfImpl c = impls[i4];
				if (c.equals(impl)) {
					continue;
				}
				if (dAlgo.equals(c._dmethod._algo) == false) {
					continue;
				}
				PrivateCommonConfig.AlgorithmConfImpl m = c._kmethod;
				boolean flag;
				// A null key method on one side only counts as a mismatch. This case split stops
				// equals from ever being called on null.
				if (kAlgo == null) {
					if (m == null) {
						flag = true;
					} else {
						flag = false;
					}
				} else {
					if (m == null) {
						flag = false;
					} else {
						flag = kAlgo.equals(m._algo);
					}
				}
				if (flag) {
					impl._identity.addElement(c);
				}
			}
		}
	}

	//***************************************************************
	// Inner classes

	protected static class CallerConfImpl
		implements
			CallerConfig
	{
		/**
		 * Caller section. Its own validate requires only a type. The outer validate then checks
		 * that a token consumer of that type has its caller flag set.
		 */
		private static final String clsName =
			CallerConfImpl.class.getName();

		protected String _name;
		protected QName _type;
		protected String _pname;
		protected PrivateCommonConfig.ReferencePartConfImpl _part;
		protected final Hashtable _props = new Hashtable();

		protected CallerConfImpl() {
		}

		/**
		 * Throws if the type is missing. Only after that check passes is _pname cleared; no getter
		 * returns it, and toString does not print it.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
			//***********************************************************
			// Type

			if (_type == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8000",
					new Object[] {
						new String("Caller"),
						new String("type"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Cleanup

			_pname = null;
		}

		public QName getType() {
			return _type;
		}

		public ReferencePartConfig getPart() {
			return _part;
		}

		public Hashtable getProperties() {
			return _props;
		}

		/**
		 * The name fields are not printed.
		 */
		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append(" [");
			b.append("part=<").append(_part).append(">, ");
			b.append("type=<").append(_type).append(">, ");
			b.append("properties=<").append(_props).append(">]");
			return b.toString();
		}
	}

	/**
	 * One signature consumer. The outer validate checks its algorithms against the factory,
	 * collects its key info, and fills _identity via checkIdentity.
	 */
	protected static class SignatureConsumerConfImpl
		implements
			SignatureConsumerConfig
	{
		private static final String clsName =
			SignatureConsumerConfImpl.class.getName();

		protected String _name;
		protected PrivateCommonConfig.AlgorithmConfImpl _cmethod;
		protected PrivateCommonConfig.AlgorithmConfImpl _smethod;
		protected String _kiname;
		protected PrivateConsumerConfig.KeyInfoConsumerConfImpl _kinfo;
		protected PrivateCommonConfig.SigningReferenceConfImpl[] _references;
		protected final Hashtable _props = new Hashtable();
		protected PrivateConsumerConfig _master;
		/**
		 * Filled by the outer checkIdentity with other signature consumers whose algorithms cover
		 * this one's. It is never cleared here.
		 */
		protected final Vector _identity = new Vector();

		protected SignatureConsumerConfImpl() {
		}

		/**
		 * Checks in order: canonicalization method, signature method, key info, references. The
		 * first missing one throws. _kiname is cleared only when all four are present.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
			//***********************************************************
			// Canonicalization Method

			if (_cmethod == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8001",
					new Object[] {
						new String("signingInfo"),
						new String("canonicalizationMethod"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Signature Method

			if (_smethod == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8001",
					new Object[] {
						new String("signingInfo"),
						new String("signatureMethod"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Key Info

			if (_kinfo == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8002",
					new Object[] {
						new String("signingInfo"),
						new String("keyInfo"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Reference(s)

			if (_references == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8002",
					new Object[] {
						new String("signingInfo"),
						new String("partReference"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Cleanup

			_kiname = null;
		}

		public AlgorithmConfig getCanonicalizationMethod() {
			return _cmethod;
		}

		public AlgorithmConfig getSignatureMethod() {
			return _smethod;
		}

		public KeyInfoConsumerConfig getSigningKeyInfo() {
			return _kinfo;
		}

		public SigningReferenceConfig[] getReferences() {
			return _references;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public WSSConsumerConfig getMaster() {
			return _master;
		}

		public Vector getIdentityList() {
			return _identity;
		}

		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append(" [");
			b.append("canonicalizationMethod=<").append(_cmethod).append(">, ");
			b.append("signatureMethod=<").append(_smethod).append(">, ");
			b.append("signingKeyInfo=<").append(_kinfo).append(">, ");
			// The references array is appended as an array object, so this prints Java's default
			// array text rather than the individual references.
			b.append("references=<").append(_references).append(">, ");
			b.append("properties=<").append(_props).append(">]");
			return b.toString();
		}
	}

	/**
	 * One encryption consumer. A key-encryption method is optional, while the data method, key
	 * info and reference are required by validate.
	 */
	protected static class EncryptionConsumerConfImpl
		implements
			EncryptionConsumerConfig
	{
		private static final String clsName =
			EncryptionConsumerConfImpl.class.getName();

		protected String _name;
		protected PrivateCommonConfig.AlgorithmConfImpl _dmethod;
		protected PrivateCommonConfig.AlgorithmConfImpl _kmethod;
		protected String _kiname;
		protected PrivateConsumerConfig.KeyInfoConsumerConfImpl _kinfo;
		protected PrivateCommonConfig.ReferencePartConfImpl _reference;
		protected final Hashtable _props = new Hashtable();

		/**
		 * Set outside this class and returned by getMaster. Nothing shown assigns it.
		 */
		protected PrivateConsumerConfig _master = null;
		/**
		 * Filled by the outer checkIdentity with encryption consumers that use the same data and
		 * key-encryption algorithms.
		 */
		protected final Vector _identity = new Vector();

		protected EncryptionConsumerConfImpl() {
		}

		/**
		 * Checks data-encryption method, key info and reference in that order. _kmethod is not
		 * required. _kiname is cleared only after all three pass.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
			//***********************************************************
			// Data Encryption Method

			if (_dmethod == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8001",
					new Object[] {
						new String("encryptionInfo"),
						new String("encryptionMethod"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Key Info

			if (_kinfo == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8002",
					new Object[] {
						new String("encryptionInfo"),
						new String("keyInfo"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Reference

			if (_reference == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8002",
					new Object[] {
						new String("encryptionInfo"),
						new String("ref"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Cleanup

			_kiname = null;
		}

		public AlgorithmConfig getDataEncryptionMethod() {
			return _dmethod;
		}

		public AlgorithmConfig getKeyEncryptionMethod() {
			return _kmethod;
		}

		public KeyInfoConsumerConfig getEncryptionKeyInfo() {
			return _kinfo;
		}

		public ReferencePartConfig getReference() {
			return _reference;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public WSSConsumerConfig getMaster() {
			return _master;
		}

		public Vector getIdentityList() {
			return _identity;
		}

		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append(" [");
			b.append("dataEncryptionMethod=<").append(_dmethod).append(">, ");
			b.append("keyEncryptionMethod=<").append(_kmethod).append(">, ");
			b.append("encryptionKeyInfo=<").append(_kinfo).append(">, ");
			b.append("reference=<").append(_reference).append(">, ");
			b.append("properties=<").append(_props).append(">]");
			return b.toString();
		}
	}

	/**
	 * One token consumer. It is matched by reference against the required tokens and the key-info
	 * configs, and by type and caller flag for the caller check.
	 */
	protected static class TokenConsumerConfImpl
		implements
			TokenConsumerConfig
	{
		private static final String clsName =
			TokenConsumerConfImpl.class.getName();

		protected String _name;
		protected String _clsname;
		protected TokenConsumerComponent _instance;
		protected String _usage;
		protected QName _type;
		protected boolean _salone;
		protected boolean _trustany;
		protected String _taname;
		protected KeyStoreSupport _tanchor;
		protected boolean _caller;
		protected Hashtable _cprops;
		protected CallerConfig _callerConfig;
		protected boolean _verify;
		/**
		 * The verify and decrypt flags drive only the log message chosen in the outer validate.
		 * Verification wins when both are set.
		 */
		protected boolean _decrypt;
		protected final Hashtable _props = new Hashtable();

		protected TokenConsumerConfImpl() {
		}

		/**
		 * Requires a component instance and a value type. _taname is cleared after both are
		 * confirmed; no getter returns it.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
			//***********************************************************
			// Class Name

			if (_instance == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8000",
					new Object[] {
						new String("tokenConsumer"),
						new String("classname"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(
					constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Type

			if (_type == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8000",
					new Object[] {
						new String("tokenConsumer"),
						new String("valueType"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(
					constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Cleanup

			_taname = null;
		}

		public TokenConsumerComponent getInstance() {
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

		public boolean isTrustAnyCertificate() {
			return _trustany;
		}

		public KeyStoreSupport getTrustAnchor() {
			return _tanchor;
		}

		public boolean isCallerRequired() {
			return _caller;
		}

		public Hashtable getCallerProperties() {
			return _cprops;
		}

		public CallerConfig getCaller() {
			return _callerConfig;
		}

		public boolean isUsedForVerification() {
			return _verify;
		}

		public boolean isUsedForDecryption() {
			return _decrypt;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append(" [");
			b.append("className=<").append(_clsname).append(">, ");
			b.append("usage=<").append(_usage).append(">, ");
			b.append("type=<").append(_type).append(">, ");
			b.append("standAlone=<").append(_salone).append(">, ");
			b.append("trustAny=<").append(_trustany).append(">, ");
			b.append("trustAnchor=<").append(_tanchor).append(">, ");
			b.append("callerRequired=<").append(_caller).append(">, ");
			b.append("callerProperties=<").append(_cprops).append(">, ");
			b.append("usedForVerification=<").append(_verify).append(">, ");
			b.append("usedForDecryption=<").append(_decrypt).append(">, ");
			b.append("properties=<").append(_props).append(">]");
			return b.toString();
		}
	}

	/**
	 * Timestamp consumer. Its own validate checks nothing; the outer validate reads its properties
	 * to build the part returned by getPart.
	 */
	protected static class TimestampConsumerConfImpl
		implements
			TimestampConsumerConfig
	{
		private static final String clsName =
			TimestampConsumerConfImpl.class.getName();

		protected String _mact;
		/**
		 * Default values, used unless code elsewhere sets the fields. getMaxAge and getClockSkew
		 * return them unchanged.
		 */
		protected int _maxage = 300000;
		protected int _clockskew = 36000000;
		/**
		 * Private, but the enclosing class assigns it during validate. It stays null when no
		 * dialect property is set.
		 */
		private PrivateCommonConfig.PartConfImpl _p;
		protected final Hashtable _props = new Hashtable();

		protected TimestampConsumerConfImpl() {
		}

		/**
		 * Empty, so a timestamp consumer always passes its own validation. Its property checks run
		 * in the outer validate.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
		}

		public String getMyActor() {
			return _mact;
		}

		public int getMaxAge() {
			return _maxage;
		}

		public int getClockSkew() {
			return _clockskew;
		}

		public ReferencePartConfig.PartConfig getPart() {
			return _p;
		}

		public Hashtable getProperties() {
			return _props;
		}

		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append(" [");
			b.append("myActor=<").append(_mact).append(">, ");
			b.append("timestampMaxAge=<").append(_maxage).append(">, ");
			b.append("timestampClockSkew=<").append(_clockskew).append(">, ");
			b.append("properties=<").append(_props).append(">]");
			return b.toString();
		}
	}

	/**
	 * One key-info consumer. Its type is classified by WSSUtils.isKeyInfoType in the outer
	 * validate to decide whether it joins _kcons.
	 */
	protected static class KeyInfoConsumerConfImpl
		implements
			KeyInfoConsumerConfig
	{
		protected String _name;
		protected KeyInfoConsumerComponent _instance;
		protected String _clsname;
		protected String _kitype;
		protected String _klname;
		protected KeyLocator _klocator;
		protected String _tcname;
		protected PrivateConsumerConfig.TokenConsumerConfImpl _tcon;
		protected final Hashtable _props = new Hashtable();

		protected KeyInfoConsumerConfImpl() {
		}

		/**
		 * Requires a component instance and a key-info type, in that order. Once both are present,
		 * the token-consumer and key-locator name fields are cleared.
		 */
		public void validate(WSSConstants constants)
			throws
				WSSException
		{
			//***********************************************************
			// Class Name

			if (_instance == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8000",
					new Object[] {
						new String("keyInfo"),
						new String("classname"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// KeyInfo Type

			if (_kitype == null) {

				//*******************************************************
				// Add debug information

				String s1 = Messages.getString(
					"8000",
					new Object[] {
						new String("keyInfo"),
						new String("type"),
						new String(this.toString())});

				//*******************************************************
				// Throw

				throw new WSSException(constants.ERROR_INVALID_SECURITY, s1);
			}

			//***********************************************************
			// Cleanup

			_tcname = null;
			_klname = null;
		}

		public KeyInfoConsumerComponent getInstance() {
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

		public TokenConsumerConfig getTokenConsumer() {
			return _tcon;
		}

		public Hashtable getProperties() {
			return _props;
		}

		/**
		 * This nested class declares no clsName of its own, so the enclosing class's name is
		 * printed. The output also uses parentheses instead of the square brackets the other
		 * toString methods use.
		 */
		public String toString() {
			StringBuffer b = new StringBuffer(clsName);
			b.append("(");
			b.append("className=<").append(_clsname).append(">, ");
			b.append("keyInfoType=<").append(_kitype).append(">, ");
			b.append("keyLocator=<").append(_klocator).append(">, ");
			b.append("tokenConsumer=<").append(_tcon).append(">, ");
			b.append("properties=<").append(_props).append(">");
			b.append(")");
			return b.toString();
		}
	}
}
