/*
 * Checks an XML signature (a ds:Signature element) in a received SOAP envelope against a
 * SignatureConsumerConfig, then records the outcome in the context's object pool. invoke walks the
 * Signature's children. It hands SignedInfo to checkSignedInfo, which parses each Reference
 * through checkReference and its Transforms through checkTransforms, decodes SignatureValue, and
 * resolves KeyInfo into a key. Parsing only collects algorithms, parameter elements and digests
 * into a VerificationResult and its VerifiedPart entries, rejecting any algorithm the
 * configuration or factory does not accept. verify then recomputes every reference digest and
 * checks the signature over canonicalized SignedInfo. Only after verify returns does
 * setVerificationResult attach the signing token and identities, taken from KeyInfoResults already
 * in the pool, and add the result to that pool.
 */
package com.ibm.pvcws.wss.internal.dsig;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Result;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.config.AlgorithmConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.SignatureConsumerConfig;
import com.ibm.pvcws.wss.internal.config.SigningReferenceConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.DigestHandlerContext;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.context.SignatureContext;
import com.ibm.pvcws.wss.internal.context.SignatureHandlerContext;
import com.ibm.pvcws.wss.internal.context.TransformHandlerContext;
import com.ibm.pvcws.wss.internal.core.WSSConsumer;
import com.ibm.pvcws.wss.internal.dsig.VerificationResult.VerifiedPart;
import com.ibm.pvcws.wss.internal.keyinfo.KeyInfoResult;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * This is a <code>WSSConsumerComponent</code>
 * implementation to check signatures.
 */
public class SignatureConsumer implements WSSConsumerComponent {
	/** class name */
	private static final String clsName = SignatureConsumer.class.getName();
	
	/** ALIAS as a String */
	public static final String ALIAS = clsName;
	
	/** an empty KeyInfoResult array */
	private static final KeyInfoResult[] emptyResults = new KeyInfoResult[0];

	/** returns this class's alias ID */
	public String getAlias() {
		// The alias is the fully qualified class name, so it is distinct for each component class
		// that uses this pattern.
		return ALIAS;
	}

	/**
	 * Checks signatures as the WSS consumer.
	 * 
	 * @param target a <code>Elem</code> to be checked
	 * @param context a <code>Context</code>
	 * @exception WSSException if a WSS error occurs
	 */
	public void invoke(Elem target, Context context) throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> invoke(");
			QName qn1 = (target == null) ? null : target.qName;
			sbuf.append("Elem target[").append(qn1).append("],");
			sbuf.append("Context context)");
			Logger.log(4, clsName, sbuf.toString());
		}
		Envelope envelope;
		ObjectPool pool;
		SignatureConsumerConfig config;

		// The cast is unchecked, so a Context that is not a SignatureContext fails here with a
		// ClassCastException rather than a WSSException.
		SignatureContext scontext = (SignatureContext) context;
		WSSFactory wssFactory = scontext.getFactory();
		WSSConstants wssConstants = wssFactory.getConstants();

		// The factory and constants are fetched first because even this null-target error needs
		// wssConstants for its error code.
		if (target == null) {
			String msg = Messages.getString(
				"8504",
				clsName + ".invoke()");
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}

		config = (SignatureConsumerConfig) scontext.getConfiguration();
		if (Logger.isDebugLogged()) {
			Logger.log(4, clsName, "The configuraion: " + config);
		}
		pool = scontext.getObjectPool();
		envelope = scontext.getSOAPEnvelope();

		// The whole QName is compared, namespace included, so an element with the right local name
		// in another namespace is rejected.
		if (!WSSConstants.QNAME_SIGNATURE.equals(target.qName)) {
			String msg = Messages.getString(
				"8510",
				new Object[] { target.qName, clsName + ".invoke()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		// A Signature with no children gets the same message as one lacking SignedInfo after the
		// loop: parent name plus the missing SignedInfo name.
		int nbrChildren = target.getNbrChildren(true);
		if (nbrChildren == 0) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					target.qName.getLocalPart(),
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					clsName + ".invoke()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}

		VerificationResult vresult = null;
		byte[] sigV = null;
		WSSKey sigKey = null;

		QName eachQN;
		Elem eachElem;
		// Children are visited in document order, and those with a null qName are skipped.
		// SignedInfo, SignatureValue and KeyInfo may each appear once; a second copy throws with
		// message 8002. Any other element is only logged.
		for (Enumeration eachEnum = target.getChildren(); eachEnum.hasMoreElements();) {
			eachElem = (Elem) eachEnum.nextElement();
			eachQN = eachElem.qName;
			if (eachQN == null) {
				continue;
			}
			if (WSSConstants.QNAME_SIGNED_INFO.equals(eachQN)) {
				if (vresult != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".invoke()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// SignedInfo is only parsed here, not yet checked. Digests and the signature are
				// computed later in verify, once the value and key are known.
				vresult =
					checkSignedInfo(
						envelope,
						eachElem,
						config,
						wssFactory,
						wssConstants);
			} else if (WSSConstants.QNAME_SIG_VALUE.equals(eachQN)) {
				if (sigV != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".invoke()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// Whitespace is removed before base64 decoding, so a value split over several
				// lines or indented still decodes to the same bytes.
				sigV =
					WSSUtils.decode_base64(
						WSSUtils.eraseSpaces(
							WSSUtils.getTextValue(eachElem)));
			} else if (WSSConstants.QNAME_KEY_INFO.equals(eachQN)) {
				if (sigKey != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".invoke()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// The key is resolved with the configured signing key info. If invokeKIC returns
				// null, sigKey stays null and verify later reports KeyInfo as missing.
				KeyInfoConsumerConfig kic = config.getSigningKeyInfo();
				KeyInfoContext kicontext =
					new KeyInfoContext(
						scontext,
						kic,
						(byte) 3);

				// Resolving KeyInfo may leave KeyInfoResults in the pool. getToken reads them
				// afterwards through getKeyInfoResults.
				sigKey = WSSConsumer.invokeKIC(
					eachElem,
					kic,
					pool,
					kicontext);
			} else {
				// Unknown children are tolerated and do not fail the check; they are only visible
				// in the debug log.
				if (Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("There is an unknown element \"").append(
						eachQN);
					sbuf
						.append("\" in the \"")
						.append(target.qName)
						.append("\" element.");
					Logger.log(4, clsName, sbuf.toString());
				}
			}
		}
		// vresult is set only if a ds:SignedInfo child was seen; a Signature whose children lack
		// it is reported with 8003 as missing that element.
		if (vresult == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					target.qName.getLocalPart(),
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					clsName + ".invoke()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		// The value and key are attached only after the loop. The order of SignedInfo,
		// SignatureValue and KeyInfo inside Signature therefore does not matter.
		vresult._sigV = sigV;
		vresult._sigKey = sigKey;

		// verify throws on any failure, so setVerificationResult is reached, and the result
		// pooled, only for a signature that checked out.
		verify(vresult, wssFactory, wssConstants, scontext);
		setVerificationResult(
			vresult,
			config,
			wssConstants,
			pool);

		if (Logger.isDebugLogged()) {
			Logger.log(4, clsName, "< invoke(Elem, Context)");
		}
	}

	/** 
	 * checks SignedInfo, and return VerificationResult 
	 *
	 * @param envelope a <code>Envelope</code>
	 * @param target a <code>Elem</code>
	 * @param config a SignatureConsumerConfig
	 * @param factory a WSSFactory
	 * @param wssConstants a <code>WSSConstants</code>
	 * @exception WSSException if a WSS error occurs
	 */
	private static VerificationResult checkSignedInfo(
		Envelope envelope,
		Elem target,
		SignatureConsumerConfig config,
		WSSFactory factory,
		WSSConstants wssConstants)
		throws WSSException {

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> checkSignedInfo(");
			QName qn1 = (envelope == null) ? null : envelope.qName;
			sbuf.append("Envelope envelope[").append(envelope).append("],");
			QName qn2 = (target == null) ? null : target.qName;
			sbuf.append("Elem target[").append(qn2).append("],");
			sbuf.append("SignatureConsumerConfig config, ");
			sbuf.append("WSSFactory factory, WSSConstants consts)");
			Logger.log(4, clsName, sbuf.toString());
		}

		// _object keeps the SignedInfo element itself. verify later canonicalizes it to get the
		// bytes the signature covers.
		VerificationResult vresult = new VerificationResult(config);
		vresult._object = target;

		QName eachQN;
		Elem eachElem;
		// One VerifiedPart per Reference is collected here, in document order.
		Vector vrefs = new Vector();

		Enumeration eachEnum = target.getChildren();
		while (eachEnum.hasMoreElements()) {
			eachElem = (Elem) eachEnum.nextElement();
			eachQN = eachElem.qName;
			if (eachQN == null) {
				continue;
			}
			// The CanonicalizationMethod algorithm, after trimming, must equal the configured one
			// exactly and must also be allowed by the factory; otherwise message 8210. For
			// example, a configured URI surrounded by spaces in the message still matches after
			// trim, but any other URI fails.
			if (WSSConstants.QNAME_C14N_METHOD.equals(eachQN)) {
				if (vresult._algoCM != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".checkSignedInfo()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				Attribute attr =
					eachElem.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (attr == null) {
					String msg = Messages.getString(
						"8000",
						new Object[] {
							eachElem.qName.getLocalPart(),
							WSSConstants.ATTR_ALGORITHM,
							clsName + ".checkSignedInfo()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				String algo = WSSUtils.trim(attr.value);
				if (config
					.getCanonicalizationMethod()
					.getAlgorithm()
					.equals(algo)
					&& factory.allowCanonicalization(algo)) {
					vresult._algoCM = algo;
				} else {
					String msg = Messages.getString("8210", algo);
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// The element is kept as the parameter source only if it has children. Otherwise
				// _paramCM stays null, and the handler's unmarshalParameter gets null.
				if (eachElem.getNbrChildren(true) > 0) {
					vresult._paramCM = eachElem;
				}
			} else if (WSSConstants.QNAME_SIG_METHOD.equals(eachQN)) {
				if (vresult._algoSM != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".checkSignedInfo()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				Attribute attr =
					eachElem.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (attr == null) {
					String msg = Messages.getString(
						"8000",
						new Object[] {
							eachQN.getLocalPart(),
							WSSConstants.ATTR_ALGORITHM,
							clsName + ".checkSignedInfo()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				String algo = WSSUtils.trim(attr.value);
				if (config
					.getSignatureMethod()
					.getAlgorithm()
					.equals(algo) 
					 && factory.allowSignature(algo)) {
					vresult._algoSM = algo;
				} else {
					String msg = Messages.getString("8211", algo);
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				if (eachElem.getNbrChildren(true) > 0) {
					vresult._paramSM = eachElem;
				}
			} else if (WSSConstants.QNAME_DS_REFERENCE.equals(eachQN)) {
				// Each Reference is matched against the configured references. If none accepts it,
				// the exception propagates and the whole SignedInfo check stops.
				vrefs.addElement(
					checkReference(
						envelope,
						eachElem,
						config,
						factory,
						wssConstants));
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("There is an unknown element \"").append(
						eachQN);
					sbuf
						.append("\" in the \"")
						.append(target.qName)
						.append("\" element.");
					Logger.log(4, clsName, sbuf.toString());
				}
			}
		}
		// The vector is copied into a typed array in the same order, so _parts[i] is the i-th
		// Reference of SignedInfo.
		int nbrRefs = vrefs.size();
		if (nbrRefs > 0) {
			VerifiedPart[] vrefList = new VerifiedPart[nbrRefs];
			for (int i = 0; i < nbrRefs; i++) {
				vrefList[i] = (VerifiedPart) vrefs.elementAt(i);
			}
			vresult._parts = vrefList;
		}
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< checkSignedInfo(Envelope, Elem, ");
			sbuf.append("SignatureConsumerConfig, WSSFactory, ");
			sbuf.append("WSSConstants) returns VerificationResult[");
			sbuf.append(vresult).append("]");
			Logger.log(4, clsName, sbuf.toString());
		}
		return vresult;
	}

	/** 
	 * ensures a reference is valid
	 * 
	 * @param envelope a <code>Envelope</code>
	 * @param target a <code>Elem</code>
	 * @param config a SignatureConsumerConfig
	 * @param factory a WSSFactory
	 * @param wssConstants a <code>WSSConstants</code>
	 * @exception WSSException if a WSS error occurs
	 */
	private static VerifiedPart checkReference(
		Envelope envelope,
		Elem target,
		SignatureConsumerConfig config,
		WSSFactory factory,
		WSSConstants wssConstants)
		throws WSSException {
			
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> checkReference(");
			QName qn1 = (envelope == null) ? null : envelope.qName;
			sbuf.append("Envelope envelope[").append(envelope).append("],");
			QName qn2 = (target == null) ? null : target.qName;
			sbuf.append("Elem target[").append(qn2).append("],");
			sbuf.append("SignatureConsumerConfig config, ");
			sbuf.append("WSSFactory factory, WSSConstants consts)");
			Logger.log(4, clsName, sbuf.toString());
		}

		// Each configured SigningReferenceConfig is tried in order, and the first one that parses
		// the Reference without throwing wins and is stored in _srconfig. For example, with
		// configs A and B, where A rejects the DigestMethod and B accepts it, the result comes
		// from B and exceptions[0] holds A's failure.
		boolean passed = false;
		VerifiedPart vref = null;
		
		SigningReferenceConfig[] srconfigs =	config.getReferences();
		int nconfigs = srconfigs.length;
		// exceptions is sized to the number of configs. idx counts failures, so when nothing
		// passed, idx equals nconfigs.
		Exception[] exceptions = new Exception[nconfigs];
		int idx = 0;
		for(int i = 0; i < nconfigs; i++){
			try{
				SigningReferenceConfig srconfig = srconfigs[i];
				vref = checkReference(envelope, target, config, srconfig, factory, wssConstants);
				vref._srconfig = srconfig;
				passed = true;
				break;
			}catch(Exception e){
				exceptions[idx++] = e;
			}
		}
		if(!passed){
			// With a single configuration, its WSSException is rethrown unchanged so the caller
			// sees the precise reason. A different exception type is wrapped with message 8240 as
			// its cause.
			if(nconfigs == 1){
				if(exceptions[0] instanceof WSSException){
					throw (WSSException)exceptions[0];
				}
				String msg = Messages.getString("8240");
				throw new WSSException(
					wssConstants.ERROR_INVALID_SECURITY,
					msg,
					exceptions[0]);
			}
			// With several configurations, every collected failure is written to the debug log,
			// numbered by the order in which the configs were tried.
			if (Logger.isDebugLogged()) {
				Logger.log(
					4,
					clsName,
					"" + idx + " exceptions were catched.");
					for(int n = 0; n < idx; n++){
						StringBuffer sbuf = new StringBuffer();
						sbuf.append("No.").append(n);
						sbuf.append("'s exception: ").append(exceptions[n]);
						Logger.log(4, clsName, sbuf.toString());
					}
			}
			// Only the last failure is chained as the cause of message 8241. Earlier ones are
			// visible only in the debug log above.
			String msg = Messages.getString("8241");
			throw new WSSException(
				wssConstants.ERROR_INVALID_SECURITY,
				msg,
				exceptions[idx-1]);
		}
		

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< checkReference(");
			sbuf.append("VerificationResult, Envelope, Elem, ");
			sbuf.append("SignatureConsumerConfig, WSSFactory, ");
			sbuf.append("WSSConstants)");
			Logger.log(4, clsName, sbuf.toString());
		}
		return vref;
	}
			
	/** 
	 * ensures a reference is valid
	 * 
	 * @param envelope a <code>Envelope</code>
	 * @param target a <code>Elem</code>
	 * @param config a SignatureConsumerConfig
	 * @param srconfig a SigningReferenceConfig
	 * @param factory a WSSFactory
	 * @param wssConstants a <code>WSSConstants</code>
	 * @exception WSSException if a WSS error occurs
	 */
	private static VerifiedPart checkReference(
			Envelope envelope,
			Elem target,
			SignatureConsumerConfig config,
			SigningReferenceConfig srconfig,
			WSSFactory factory,
			WSSConstants wssConstants)
			throws WSSException {
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> checkReference(");
			QName qn1 = (envelope == null) ? null : envelope.qName;
			sbuf.append("Envelope envelope[").append(envelope).append("],");
			QName qn2 = (target == null) ? null : target.qName;
			sbuf.append("Elem target[").append(qn2).append("],");
			sbuf.append("SignatureConsumerConfig config, ");
			sbuf.append("SigningReferenceConfig srconfig, ");
			sbuf.append("WSSFactory factory, WSSConstants consts)");
			Logger.log(4, clsName, sbuf.toString());
		}
	
		// The copy flag comes from the reference config. verify passes it only to the first
		// transform of this reference.
		VerifiedPart vref = new VerifiedPart();
		vref._reqcopy = srconfig.referenceShouldBeCopied();
	
		QName eachQN;
		Elem eachElem;
		String uri = null;
		Elem elem = null;
	
		// ds:URI
		Attribute attr =
			target.getAttribute(WSSConstants.ATTR_URI);
		// The URI attribute is mandatory; an absent attribute throws message 8000, while an empty
		// value is allowed.
		if (attr == null) {
			String msg = Messages.getString(
				"8000",
				new Object[] {
					target.qName.getLocalPart(),
					WSSConstants.ATTR_URI,
					clsName + ".checkReference()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		uri = attr.value;
	
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("Processing URI [").append(uri).append("]...");
			Logger.log(4, clsName, sbuf.toString());
		}
	
		// A null or empty URI selects the whole envelope, recorded as an empty _uri.
		if (uri == null
			|| uri.length() == 0) {
			// empty URI refers to the whole envelope
			vref._uri = "";
			elem = envelope;
		} else if (!(uri.length() < 2 || uri.charAt(0) != '#')) {
			vref._uri = uri.substring(1);
			elem = WSSUtils.getElementById(envelope, wssConstants, vref._uri);
		} else {
			String msg = Messages.getString(
				"8044",
				new Object[] { uri, clsName + ".checkReference()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		// _object is the referenced element as found. verify feeds it to the first transform.
		vref._object = elem;
	
		for (Enumeration eachEnum = target.getChildren();
			eachEnum.hasMoreElements();
			) {
			eachElem = (Elem) eachEnum.nextElement();
			eachQN = eachElem.qName;
			if (eachQN == null) {
				continue;
			}
			// Transforms are handed to checkTransforms, which fills _algoT and _paramT on this
			// VerifiedPart.
			if (WSSConstants.QNAME_TRANSFORMS.equals(eachQN)) {
				checkTransforms(
					vref,
					eachElem,
					srconfig,
					factory,
					wssConstants);
			} else if (
				WSSConstants.QNAME_DIG_METHOD.equals(eachQN)) {
				if (vref._algoDM != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".checkReference()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				Attribute algo =
					eachElem.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (algo == null) {
					String msg = Messages.getString(
						"8000",
						new Object[] {
							eachElem.qName.getLocalPart(),
							WSSConstants.ATTR_ALGORITHM,
							clsName + ".checkReference()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				String algoStr = WSSUtils.trim(algo.value);
				// The DigestMethod must equal the digest method of this particular reference
				// config and be allowed by the factory. A mismatch throws 8212, which the outer
				// checkReference catches before trying the next config.
				if (srconfig
					.getDigestMethod()
					.getAlgorithm()
					.equals(algoStr) 
					&& factory.allowDigest(algoStr)) {
					vref._algoDM = algoStr;
				} else {
					String msg = Messages.getString("8212", algoStr);
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// Parameter children are kept the same way as for SignedInfo's methods, so
				// _paramDM is null when DigestMethod is empty.
				if (eachElem.getNbrChildren(true) > 0) {
					vref._paramDM = eachElem;
				}
			} else if (
				WSSConstants.QNAME_DIG_VALUE.equals(eachQN)) {
				if (vref._digV != null) {
					String msg = Messages.getString(
						"8002",
						new Object[] {
							target.qName.getLocalPart(),
							eachQN.getLocalPart(),
							clsName + ".checkReference()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				// DigestValue is decoded like SignatureValue: whitespace removed, then base64.
				vref._digV =
					WSSUtils.decode_base64(
						WSSUtils.eraseSpaces(
							WSSUtils.getTextValue(eachElem)));
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("There is an unknown element \"").append(
						eachQN);
					sbuf
						.append("\" in the \"")
						.append(target.qName)
						.append("\" element.");
					Logger.log(4, clsName, sbuf.toString());
				}
			}
		}
	
		
		// A missing DigestMethod, DigestValue or Transforms is not reported here. verify checks
		// each of them before digesting.
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< checkReference(Envelope, Elem, ");
			sbuf.append("SignatureConsumerConfig, ");
			sbuf.append("SigningReferenceConfig, WSSFactory, WSSConstants)");
			Logger.log(4, clsName, sbuf.toString());
		}
		return vref;
	}

	/** 
	 * check certain transforms as the WSS consumer 
	 * 
	 * @param vref a VerifiedPart
	 * @param target a Elem
	 * @param srconfig a SigningReferenceConfig
	 * @param factory a WSSFactory
	 * @param wssConstants a WSSConstants
	 * @exception WSSException if a WSS error occurs
	 */
	private static void checkTransforms(
			VerifiedPart vref,
			Elem target,
			SigningReferenceConfig srconfig,
			WSSFactory factory,
			WSSConstants wssConstants)
			throws WSSException {
			
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> checkTransforms(");
			sbuf.append("VerifiedPart vref, ");
			QName qn1 = (target == null) ? null : target.qName;
			sbuf.append("Elem target[").append(qn1).append("],");
			sbuf.append("SigningReferenceConfig srconfig, ");
			sbuf.append("WSSFactory factory, WSSConstants consts)");
			Logger.log(4, clsName, sbuf.toString());
		}

		// algos and params are parallel lists. params receives null for a Transform without
		// children, so index i in both always refers to the same Transform.
		int count = 0;
		QName eachQN;
		Elem eachElem;
		Vector algos = new Vector();
		Vector params = new Vector();
		Attribute attr = null;
		String algo;
	
		// Allowed transforms come from the reference config. Their order is not enforced; each
		// Transform only has to appear somewhere in this list.
		AlgorithmConfig[] transforms =
		srconfig.getTransforms();
	
		for (Enumeration eachEnum = target.getChildren();
			eachEnum.hasMoreElements();
			) {
			eachElem = (Elem) eachEnum.nextElement();
			eachQN = eachElem.qName;
			if (eachQN == null) {
				continue;
			}
	
			if (WSSConstants.QNAME_TRANSFORM.equals(eachQN)) {
				// ds:Algorithm
				attr =
					eachElem.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (attr == null) {
					String msg = Messages.getString(
						"8000",
						new Object[] {
							eachElem.qName.getLocalPart(),
							WSSConstants.ATTR_ALGORITHM,
							clsName + ".checkTransforms()" });
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				algo = WSSUtils.trim(attr.value);
	
				// A Transform must pass two checks: the factory must allow the algorithm, and the
				// reference config must list it by exact string. Failing either throws 8213.
				if (!factory.allowTransform(algo)
					|| !include(algo, transforms)) {
					String msg = Messages.getString("8213", algo);
					throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg);
				}
				algos.addElement(algo);
	
				if (eachElem.getNbrChildren(true) > 0) {
					params.addElement(eachElem);
				} else {
					params.addElement(null);
				}
				count++;
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("There is an unknown element \"").append(
						eachQN);
					sbuf
						.append("\" in the \"")
						.append(target.qName)
						.append("\" element.");
					Logger.log(4, clsName, sbuf.toString());
				}
			}
		}
	
		// A Transforms element without any Transform child is rejected with message 8003.
		if (algos.size() == 0) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					target.getQName().getLocalPart(),
					WSSConstants.QNAME_TRANSFORM.getLocalPart(),
					clsName + ".checkTransforms" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
	
		// count is incremented together with each addElement, so it equals algos.size() and the
		// arrays match the vectors one to one.
		vref._algoT = new String[count];
		vref._paramT = new Elem[count];
		for (int ij = 0; ij < count; ij++) {
			vref._algoT[ij] =
				(String) algos.get(ij);
			vref._paramT[ij] =
				(Elem) params.get(ij);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< checkTransforms(VerifiedPart, ");
			sbuf.append("Envelope, Elem, SigningReferenceConfig, WSSFactory, WSSConstants)");
			Logger.log(4, clsName, sbuf.toString());
		}
	}

	/** 
	 * verifies using VerificationResult 
	 * 
	 * @param vresult a VerificationResult
	 * @param factory a WSSFactory
	 * @param wssConstants a WSSConstants
	 * @param context a SignatureContext
	 * @exception WSSException if a WSS error occurs
	 */
	private static void verify(
		VerificationResult vresult,
		WSSFactory factory,
		WSSConstants wssConstants,
		SignatureContext context)
		throws WSSException {

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> verify(");
			sbuf.append("VerificationResult result[").append(vresult).append("], ");
			sbuf.append("WSSFactory factory, WSSConstants consts, ");
			sbuf.append("SignatureContext context)");
			Logger.log(4, clsName, sbuf.toString());
		}
	
		int i = 0, j = 0, noOfTransforms = 0;
	
		VerifiedPart vref = null;
	
		// before verification, check basic elements on the DSIG processing
		if (vresult._object == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNATURE.getLocalPart(),
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		if (vresult._algoCM == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					WSSConstants.QNAME_C14N_METHOD.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		if (vresult._algoSM == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					WSSConstants.QNAME_SIG_METHOD.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		// A SignedInfo with no Reference is rejected here, before any digest work starts.
		if ((vresult._parts.length == 0)) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNED_INFO.getLocalPart(),
					WSSConstants.QNAME_DS_REFERENCE.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		if (vresult._sigV == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNATURE.getLocalPart(),
					WSSConstants.QNAME_SIG_VALUE.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
		if (vresult._sigKey == null) {
			String msg = Messages.getString(
				"8003",
				new Object[] {
					WSSConstants.QNAME_SIGNATURE.getLocalPart(),
					WSSConstants.QNAME_KEY_INFO.getLocalPart(),
					clsName + ".verify()" });
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg);
		}
	
		// --------------------------------------------------
		// First, verify each reference
		// --------------------------------------------------
		int iLen = vresult._parts.length;
		// Each reference is checked completely (presence checks, transforms, digest) before the
		// next one starts. The first mismatch throws, so later references are never examined.
		for (i = 0; i < iLen; i++) {
			vref = vresult._parts[i];
	
			if (vref._algoDM == null) {
				String msg = Messages.getString(
					"8003",
					new Object[] {
						WSSConstants
							.QNAME_DS_REFERENCE
							.getLocalPart(),
						WSSConstants
							.QNAME_DIG_METHOD
							.getLocalPart(),
						clsName + ".verify()" });
				throw new WSSException(
					wssConstants.ERROR_FAILED_CHECK,
					msg);
			}

			if (vref._algoT == null) {
				String msg = Messages.getString(
					"8003",
					new Object[] {
						WSSConstants
							.QNAME_DS_REFERENCE
							.getLocalPart(),
						WSSConstants
							.QNAME_TRANSFORMS
							.getLocalPart(),
						clsName + ".verify()" });
				throw new WSSException(
					wssConstants.ERROR_FAILED_CHECK,
					msg);
			}

			if (vref._digV == null) {
				String msg = Messages.getString(
					"8003",
					new Object[] {
						WSSConstants
							.QNAME_DS_REFERENCE
							.getLocalPart(),
						WSSConstants
							.QNAME_DIG_VALUE
							.getLocalPart(),
						clsName + ".verify()" });
				throw new WSSException(
					wssConstants.ERROR_FAILED_CHECK,
					msg);
			}
			
			// Info logging serializes the referenced element. If serialization fails, only a
			// message is logged and verification continues.
			if(Logger.isInfoLogged()){
				String serial = null;
				try{
					serial = vref._object.toXMLString(false, true);
					StringBuffer sbuf = new StringBuffer();
					sbuf.append("The element to be verified (uri=\"");
					sbuf.append(vref._uri).append("\"): ");
					sbuf.append(serial);
					Logger.log(3, clsName, sbuf.toString());
				}catch(Exception e){
					QName qname = (vref._object == null) ? null : vref._object.qName;
					String msg = Messages.getString("8215", new Object[]{qname, vref._uri});
					Logger.log(3, clsName, msg);
				}
			}
			
			Elem result = vref._object;
			byte[] data = null;
			byte[] references = null;
			AlgorithmParameterSpec param = null;
	
			noOfTransforms = vref._algoT.length;
			// Transforms run in document order, each taking the previous output. With two
			// transforms, j=0 receives vref._object and j=1 receives what j=0 returned.
			for (j = 0; j < noOfTransforms; j++) {
				// perform transforms
				TransformHandler tfh =	factory.getTransformHandler(vref._algoT[j]);
				// The copy flag is set only for j == 0, because only the first transform receives
				// the referenced element itself. Later transforms receive the previous transform's
				// output.
				TransformHandlerContext tfhContext =	new TransformHandlerContext(
							context,
							vresult._config.getMaster(),
							null,
							result,
							false,
							((vref._reqcopy == true) && (j == 0)));
				AlgorithmParameterSpec spec = tfh.unmarshalParameter(vref._paramT[j], tfhContext);
				result = tfh.transform(spec);
			}
			
			String serial;
			try{
				// The final transformed element is serialized and UTF-8 encoded. These bytes are
				// what gets digested, and a failure here is fatal with message 8215.
				serial = result.toXMLString(false, true);
				data = serial.getBytes("utf-8");
			}catch(Exception e){
				QName qname = (result == null) ? null : result.qName;
				String msg = Messages.getString("8215", new Object[]{qname, vref._uri});
				throw new WSSException(
						wssConstants.ERROR_FAILED_CHECK,
						msg,
						e);
			}
			
			if(Logger.isInfoLogged()){
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("The transformed element to be verified (uri=\"");
				sbuf.append(vref._uri).append("\") : ");
				sbuf.append(serial);
				Logger.log(3, clsName, sbuf.toString());
			}
			
			//--------------------------
			// create digest value
			//--------------------------
			DigestHandler dh =
				factory.getDigestHandler(vref._algoDM);
			DigestHandlerContext dhContext =
				new DigestHandlerContext(context, null);
			param =
				dh.unmarshalParameter(vref._paramDM, dhContext);
			references = vref._digV;
			
			//----------------
			// verify
			//----------------
			if (!dh.verify(
				param,
				data,
				0,
				data.length,
				references,
				0,
				references.length)) {
				String msg = Messages.getString(
					"8216",
					new Object[] {
						vref._uri,
						WSSUtils.encode_base64(references)});
				throw new WSSException(
					wssConstants.ERROR_FAILED_CHECK,
					msg);
			}
			if(Logger.isInfoLogged()){
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("Digest value of the elment (uri=\"");
				sbuf.append(vref._uri).append("\") is OK.");
				Logger.log(3, clsName, sbuf.toString());
			}
			// cleanup
			vref._algoDM = null;
			vref._uri = null;
			vref._algoT = null;
			vref._paramDM = null;
			vref._paramT = null;
			vref._digV = null;
	
		} // end of each reference
	
		// --------------------------------------------------
		// Second, verify SignedInfo
		// --------------------------------------------------
		String canonTransform = vresult._algoCM;
		if(Logger.isInfoLogged()){
			String msg = null;
			try{
				String serial = vresult._object.toXMLString(false, true);
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("The ds:SignedInfo Element: ").append(serial);
				Logger.log(3, clsName, sbuf.toString());
			}catch(Exception e){
				Elem elem = (vresult._object == null) ? null : vresult._object;
				msg = Messages.getString("8217", (elem==null)?null:elem.qName);
				Logger.log(3, clsName, msg);
			}
		}
		//----------------
		// create C14N transform
		//----------------
		TransformHandler tfh = null;
		TransformHandlerContext tfhContext = null;
		AlgorithmParameterSpec param = null;
		Elem result = null;
		byte[] data = null;
		byte[] sigValue = null;
		
		tfh = factory.getTransformHandler(canonTransform);
		// The canonicalization transform runs on the SignedInfo element itself, with the boolean
		// flag true and no copy requested.
		tfhContext =	new TransformHandlerContext(context, vresult._config.getMaster(),
						null, vresult._object, true, false);
		param =	tfh.unmarshalParameter(vresult._paramCM, tfhContext);
		result = tfh.transform(param);
		
		// A serialization failure here is fatal with message 8217. The canonical bytes are what
		// the signature must cover.
		String serial;
		try{
			serial = result.toXMLString(false, true);
			data =serial.getBytes("utf-8");
		}catch(Exception e){
			String msg = Messages.getString("8217");
			throw new WSSException(
				wssConstants.ERROR_FAILED_CHECK,
				msg,
				e);
		}
		
		if(Logger.isInfoLogged()){
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("The transformed ds:SignedInfo element : ").append(serial);
			Logger.log(3, clsName, sbuf.toString());
		}
	
		//--------------------------
		// verify signature value
		//--------------------------
		SignatureHandler sh =			factory.getSignatureHandler(vresult._algoSM);
		SignatureHandlerContext shContext	= new SignatureHandlerContext(context, null);
		param =	sh.unmarshalParameter(vresult._paramSM, shContext);
		sigValue = vresult._sigV;
		
		// On success, the signature-level parsing fields are cleared and the method returns early.
		// The result keeps _config and _parts for the pool.
		if (sh.verify(
				vresult._sigKey,
				param,
				data,
				0,
				data.length,
				sigValue,
				0,
				sigValue.length)) {
			if(Logger.isInfoLogged()){
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("Signature value of the SignedInfo elment is OK.");
				Logger.log(3, clsName, sbuf.toString());
			}
			// cleanup
			vresult._algoSM = null;
			vresult._algoCM = null;
			vresult._paramCM = null;
			vresult._paramCM = null;
			vresult._object = null;
			vresult._sigKey = null;
			vresult._sigV = null;
			if (Logger.isDebugLogged()) {
				StringBuffer sbuf = new StringBuffer();
				sbuf.append("> verify(VerificationResult, ");
				sbuf.append("WSSFactory, WSSConstants, SignatureContext)");
				Logger.log(4, clsName, sbuf.toString());
			}

			return;
		}
		// Reached only when the signature does not verify. The message carries the received
		// signature value re-encoded in base64.
		String msg = Messages.getString(
			"8218",
			WSSUtils.encode_base64(sigValue));
		throw new WSSException(
			wssConstants.ERROR_FAILED_CHECK,
			msg);
	}
	
	/**
	 * set signature into Context
	 *
	 * @param vresult a VerificationResult
	 * @param config a SignatureConsumerConfig
	 * @param wssConstants a WSSConstants
	 * @param pool a ObjectPool
	 * @exception WSSException if a WSS error occurs
	 */

	private static void setVerificationResult(
		VerificationResult vresult,
		SignatureConsumerConfig config,
		WSSConstants wssConstants,
		ObjectPool pool) throws WSSException{
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> setVerificationResult(VerificationResult result,");
			sbuf.append("SignatureConsumerConfig config, ");
			sbuf.append("WSSConstants consts, ObjectPool pool)");
			Logger.log(4, clsName, sbuf.toString());
		}
		
		// The token is looked up only after verification succeeded. The result is stored with it
		// in the pool, where later components can find it.
		Token token = getToken(vresult, config, wssConstants, pool);
		vresult._token = token;
		pool.add(vresult);
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< setVerificationResult(VerificationResult,");
			sbuf.append("SignatureConsumerConfig, WSSConstants, ObjectPool)");
			Logger.log(4, clsName, sbuf.toString());
		}
	}

	/**
	 * get KeyInfoResults from Context 
	 * @param pool a ObjectPool
	 * @return a KeyInfoResult[]
	 */
	public static KeyInfoResult[] getKeyInfoResults(ObjectPool pool){
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getKeyInfoResults(ObjectPool pool)");
			Logger.log(4, clsName, sbuf.toString());
		}
		// The shared empty array is returned when the pool holds no results at all.
		KeyInfoResult[] kresults = emptyResults;
		
		// There are two passes: first count the KeyInfoResults, then fill an array of exactly that
		// size, keeping pool order. For a pool of [KeyInfoResult a, other, KeyInfoResult b], the
		// count is 2 and the result is [a, b]. If there are results but none are KeyInfoResults, a
		// new zero-length array is returned.
		Result[] rresults = pool.getResults();
		int nResults = rresults.length;
		if(nResults > 0){
			int count = 0;
			for(int i = 0; i < nResults; i++){
				if(rresults[i] instanceof KeyInfoResult)
					count++;
			}
			kresults = new KeyInfoResult[count];
			count = 0;
			for(int i = 0; i < nResults; i++){
				if(rresults[i] instanceof KeyInfoResult)
					kresults[count++] = (KeyInfoResult) rresults[i];
			}
		}
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getKeyInfoResults(ObjectPool pool) ");
			sbuf.append("returns KeyInfoResult[]");
			Logger.log(4, clsName, sbuf.toString());
		}
		return kresults;
	}
	
	/**
	 * get a KeyInfoResult processed with the specified KeyInfoConsumerConfig 
	 * @param vresult a VerificationResult
	 * @param kresults a KeyInfoResult[]
	 * @param config a KeyInfoConsumerConfig
	 * @return a KeyInfoResult if the token has already processed.
	 */
	private static KeyInfoResult getProcessedResult(
		VerificationResult vresult,
		KeyInfoResult[] kresults,
		KeyInfoConsumerConfig config){
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getProcessedResult(VerificationResult vresult,");
			sbuf.append("KeyInfoResult[] results, KeyInfoConsumerConfig config)");
			Logger.log(4, clsName, sbuf.toString());
		}
		
		KeyInfoResult kresult = null;
		
		// Returns the first KeyInfoResult whose consumer config equals the signing config and
		// which has no error. Every result examined before it goes into _kresults, keyed by its
		// consumer config, including a matching one that has an error. For [x, y, z] with y
		// matching and error-free, x is stored, y is returned, and z is never stored.
		int length = kresults.length;
		if(length > 0){
			KeyInfoResult eachKresult = null;
			for(int i = 0; i < length; i++){
				eachKresult = kresults[i];
				if(config.equals(eachKresult.getKeyInfoConsumer())
					&& eachKresult.getError() == null){
					kresult = eachKresult;
					break;
				}else{
					vresult._kresults.put(
							eachKresult.getKeyInfoConsumer(),
							eachKresult);
				}
			}
		}
		
		if(Logger.isDebugLogged()){
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< getProcessedResult(VerificationResult,");
			sbuf.append("KeyInfoResult[], KeyInfoConsumerConfig ) returns KeyInfoResult[");
			sbuf.append(kresult).append("]");
			Logger.log(4, clsName, sbuf.toString());
		}
		return kresult;
	}
	
	/**
	 * get a Token used in the signature
	 * 
	 * @param vresult a VerificationResult
	 * @param config a SignatureConsumerConfig
	 * @param wssConstants a WSSConstants
	 * @param pool a ObjectPool
	 * @return a Token
	 * @exception WSSException if a WSS error occurs
	 */
	private static Token getToken(
			VerificationResult vresult,
			SignatureConsumerConfig config,
			WSSConstants wssConstants,
			ObjectPool pool) throws WSSException{
			
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> getToken(VerificationResult vresult,");
			sbuf.append("SignatureConsumerConfig config, ");
			sbuf.append("WSSConstants consts, ObjectPool pool)");
			Logger.log(4, clsName, sbuf.toString());
		}
		
		/* The signing key info is specified explicitly in the configuration. */
		Token token = null;
		Token[] excludeTokens = null;
		
		// KeyInfoResults are gathered from the pool, so this depends on key info processing having
		// already stored them there.
		KeyInfoResult[] kresults = getKeyInfoResults(pool);
		int length = kresults.length;
		KeyInfoConsumerConfig signingKeyinfo = config.getSigningKeyInfo();
		KeyInfoResult kresult = getProcessedResult(vresult, kresults, signingKeyinfo);
		// For the processed signing key info, the token is fetched by its token consumer config
		// and pool id. A token carrying an error has that error rethrown. Otherwise the token is
		// marked as referenced.
		if(kresult != null){
			String poolId = kresult.getPoolId();
			token = pool.getToken(kresult.getKeyInfoConsumer().getTokenConsumer(), poolId);
			if(token != null){
				Exception exception = token.getError();
				if(exception != null)
					throw (WSSException) exception;
				else
					token.setReferenced(true);
			}
			// Excluded tokens are fetched by the same pool id even when no token was found.
			excludeTokens = pool.getExceptTokens(poolId);
		}
		
		/* Settting Identies */
		Vector vIdenties = config.getIdentityList();
		int size = vIdenties.size();
		SignatureConsumerConfig eachIdentity;
		KeyInfoConsumerConfig eachKeyinfo;
		// For each configured identity, the first KeyInfoResult with an equal key info consumer
		// config is recorded under that identity. Identities with no matching result are simply
		// left out.
		if(size > 0){
			for(int i = 0; i < size; i++){
				eachIdentity = (SignatureConsumerConfig) vIdenties.elementAt(i);
				eachKeyinfo = eachIdentity.getSigningKeyInfo();
				for(int j = 0; j < length; j++){
					if(eachKeyinfo.equals(kresults[j].getKeyInfoConsumer())){
						vresult._identities.put(eachIdentity, kresults[j]);
						break;
					}
				}
			}
		}
		
		/* Setting KeyInfoResults if needs */
		if(excludeTokens != null && excludeTokens.length > 0){
			TokenConsumerConfig eachTokenConsumer;
			Token eachToken;
			KeyInfoResult eachKResult;
			for(int i = 0; i < length; i++){
				eachKResult = kresults[i];
				eachTokenConsumer = eachKResult.getKeyInfoConsumer().getTokenConsumer();
				if(eachTokenConsumer == null)
					continue;
				int iLen = excludeTokens.length;
				for(int j = 0; j< iLen; j++){
					eachToken = excludeTokens[j];
					if(eachTokenConsumer.equals(eachToken.getUsedTokenConsumer())){
						vresult._kresults.put(eachKResult, eachToken);
						break;
					}
				}
			}
		}
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< setVerificationResult(VerificationResult,");
			sbuf.append("SignatureConsumerConfig, WSSConstants, ObjectPool) returns Token[");
			sbuf.append(token).append("]");
			Logger.log(4, clsName, sbuf.toString());
		}
		// The token is null when no processed signing result was found or when the pool held no
		// token for it.
		return token;
	}

	/**
	 * checks if an algorithm is included
	 * 
	 * @param algorithm a String
	 * @param algos a AlgorithmConfig[]
	 * @return true if the algorithm is included, otherwise false.
	 */
	private static boolean include(
		String algorithm,
		AlgorithmConfig[] algos) {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("> include(");
			sbuf.append("String algorithm[").append(algorithm).append("], ");
			sbuf.append("AlgorithmConfig[] aconfigs)");
			Logger.log(4, clsName, sbuf.toString());
		}
		boolean ret = false;

		// This is a linear exact-string search, so an empty array always yields false. For
		// example, an algorithm that differs only in letter case from a configured one does not
		// match.
		for (int i = 0; i < algos.length; i++) {
			if (algorithm.equals(algos[i].getAlgorithm())) {
				ret = true;
				break;
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("< include(String, ");
			sbuf.append("AlgorithmConfig[]) returns boolean[");
			sbuf.append(ret).append("]");
			Logger.log(4, clsName, sbuf.toString());
		}
		return ret;
	}

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. "
			+ "2003, 2006.\n\n";
	}
}
