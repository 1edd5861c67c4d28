/*
 * Checks and decrypts XML Encryption structures inside a SOAP envelope, then records what was
 * decrypted. invoke accepts either an EncryptedKey or a ReferenceList element. The check methods
 * walk that element's children and build a DecryptionResult holding the key-encryption algorithm,
 * the wrapped key bytes, the key found through KeyInfo, and one DecryptedPart for each
 * DataReference. decrypt then unwraps the shared key if there is one, decrypts each part and
 * splices the plaintext nodes into the envelope tree in place of the EncryptedData.
 * setDecryptionResult finally attaches token and key-info results and adds the result to the
 * object pool, so the three steps must run in that order.
 */
package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxp.util.Attribute;
import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ObjectPool;
import com.ibm.pvcws.wss.internal.Token;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.WSSConsumerComponent;
import com.ibm.pvcws.wss.internal.config.EncryptionConsumerConfig;
import com.ibm.pvcws.wss.internal.config.KeyInfoConsumerConfig;
import com.ibm.pvcws.wss.internal.config.TokenConsumerConfig;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.context.EncryptionContext;
import com.ibm.pvcws.wss.internal.context.EncryptionHandlerContext;
import com.ibm.pvcws.wss.internal.context.KeyInfoContext;
import com.ibm.pvcws.wss.internal.core.WSSConsumer;
import com.ibm.pvcws.wss.internal.dsig.SignatureConsumer;
import com.ibm.pvcws.wss.internal.keyinfo.KeyInfoResult;
import com.ibm.pvcws.wss.internal.util.IncParserImpl;
import com.ibm.pvcws.wss.internal.util.WSSFactory;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * Consumer component for encrypted content. It keeps no instance state; every helper is static,
 * and data moves between steps only through the DecryptionResult, the object pool and the envelope
 * tree.
 */
public class EncryptionConsumer implements WSSConsumerComponent {

	private final static String clsName = EncryptionConsumer.class.getName();

	/**
	 * Component alias returned by getAlias; it is the fully qualified class name.
	 */
	public final static String ALIAS = clsName;

	/**
	 * Qualified name of the wrapper element under which decryptEncryptedData looks up the parsed
	 * plaintext nodes after incremental parsing.
	 */
	private final static QName INC_PARSE_ELEM =
		new QName("http:\\\\www.incparse.example\\IncParse", "incParseDoc");

	static String copyright() {
		return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
	}

	public String getAlias() {
		return ALIAS;
	}

	// check xeb:EncryptedKey and xeb:ReferenceList elements

	public void invoke(Elem target, Context context) throws WSSException {

		final String methodName = "invoke";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("Context context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// set up the environment
		EncryptionContext encContext = (EncryptionContext) context;
		// The factory supplies the constants, the algorithm allow-lists and the encryption
		// handlers used by every later step.
		WSSFactory wssFactory = encContext.getFactory();
		WSSConstants wssConsts = wssFactory.getConstants();

		// check the state
		if (target == null) {
			// A null target is rejected before any configuration is read, so the helpers below can
			// dereference target.qName without checking.
			String errMsg = Messages.getString("8504", new StringBuffer(clsName).append(".invoke").toString());
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// retrieve the configuration
		EncryptionConsumerConfig config = (EncryptionConsumerConfig) encContext.getConfiguration();
		if (Logger.isDebugLogged())
			Logger.log(4, clsName, "The configuraion: " + config);

		// retrieve the object pool
		ObjectPool pool = encContext.getObjectPool();

		// retrieve the SOAP envelope
		Envelope envelope = encContext.getSOAPEnvelope();

		// Filled by one of the two check methods; decrypt and setDecryptionResult below both work
		// on this same object.
		DecryptionResult part = null;
		// Only these two element kinds are accepted; any other qualified name ends processing with
		// a failed-check exception before anything is decrypted.
		if (WSSConstants.QNAME_ENC_KEY.equals(target.qName)) {
			// check the xeb:EncryptedKey element
			part = checkEncryptedKey(envelope, target, config, wssFactory,
				wssConsts, pool, encContext);
		} else if (WSSConstants.QNAME_REF_LIST.equals(target.qName)) {
			// check the xeb:ReferenceList element
			part = checkReferenceList(envelope, target, config, wssFactory,
				wssConsts, pool, encContext);
		} else {
			String errMsg =
				Messages.getString(
					"8510",
					new Object[] {
						target.qName,
						new StringBuffer(clsName).append(".invoke").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// data decryption
		decrypt(part, wssFactory, wssConsts, encContext);

		// cache the decryption result
		setDecryptionResult(part, config, wssConsts, pool);

		if (Logger.isDebugLogged())
			Logger.log(4, clsName, "< invoke(Elem, Context)");
	}

	/**
	 * check the structure of the xeb:EncryptedKey element
	 */
	private static DecryptionResult checkEncryptedKey(
		Envelope envelope,
		Elem target,
		EncryptionConsumerConfig config,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		ObjectPool pool,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "checkEncryptedKey";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			if (envelope != null) {
				targetQName = envelope.qName;
			}
			bufMsg.append("Envelope envelope[").append(targetQName).append("],");
			targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("EncryptionConsumerConfig config, WSSFactory factory, ");
			bufMsg.append("WSSConstants consts, ObjectPool pool, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// Collects everything found under EncryptedKey. Its _parts come from a nested
		// ReferenceList, if one is present.
		DecryptionResult part = new DecryptionResult(config);

		// Both stay null until their child element is seen. A non-null value doubles as the
		// "already seen" flag for the duplicate checks below.
		byte[] cipV = null;
		WSSKey encKey = null;

		// Children are read in document order. Any child of a known kind may appear at most once;
		// a second occurrence raises a failed-check exception.
		Enumeration en = target.getChildren();
		while (en.hasMoreElements()) {
			Elem child = (Elem) en.nextElement();
			QName qName = child.qName;
			// Children without a qualified name are skipped and are not reported as unknown.
			if (qName == null)
				continue;
			if (WSSConstants.QNAME_ENC_METHOD.equals(qName)) {
				// A second EncryptionMethod is detected because _algoKEM was already set by the
				// first.
				if (part._algoKEM != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedKey()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				Attribute attrAlgorithm = child.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (attrAlgorithm == null) {
					String errMsg = Messages.getString("8000", new Object[] {qName.getLocalPart(), WSSConstants.ATTR_ALGORITHM, new StringBuffer(clsName).append(".checkEncryptedKey()").toString()});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// The Algorithm attribute is trimmed before comparison, so surrounding whitespace
				// in the message does not cause a mismatch.
				String algoKM = WSSUtils.trim(attrAlgorithm.value);
				// Two conditions must both hold: the algorithm must equal the one set in the
				// configuration, and the factory must allow it for key encryption. Failing either
				// one rejects the message.
				if (!config.getKeyEncryptionMethod().getAlgorithm().equals(algoKM)
					|| !wssFactory.allowKeyEncryption(algoKM)) {
					String errMsg = Messages.getString("8320", algoKM);
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// _paramKEM is set only when EncryptionMethod has child elements. Otherwise it
				// stays unset and the handler's unmarshalParameter receives it as it is.
				part._algoKEM = algoKM;
				// retrieve the parameter elements
				if (child.getNbrChildren(true) > 0)
					part._paramKEM = child;
			} else if (WSSConstants.QNAME_KEY_INFO.equals(qName)) {
				// Only one KeyInfo is accepted; the key it resolves is the one later used to
				// unwrap the cipher bytes.
				if (encKey != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedKey()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// The key is resolved by the KeyInfo consumer named in the configuration, through
				// WSSConsumer.invokeKIC, and its results are left in the pool for getToken to find
				// later.
				KeyInfoConsumerConfig kic = config.getEncryptionKeyInfo();
				encKey =
					WSSConsumer.invokeKIC(
						child,
						kic,
						pool,
						new KeyInfoContext(encContext, kic, (byte) 1));
			} else if (WSSConstants.QNAME_CIP_DATA.equals(qName)) {
				if (cipV != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedKey()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// Holds the base64-decoded CipherValue bytes; they are the wrapped symmetric key.
				// The result may be null if CipherData has no CipherValue.
				cipV = checkCipherData(child, wssConsts);
			} else if (WSSConstants.QNAME_REF_LIST.equals(qName)) {
				// A ReferenceList nested in EncryptedKey fills part._parts and part._algoDEM
				// directly, so the data parts share this EncryptedKey's unwrapped key.
				checkReferenceList(
					part,
					envelope,
					child,
					config,
					wssFactory,
					wssConsts,
					pool,
					encContext);
			} else {
				// Unknown children are only logged at debug level and otherwise ignored; they do
				// not fail the check.
				if (Logger.isDebugLogged()) {
					StringBuffer bufMsg =
						new StringBuffer("There is an unknown element \"").append(qName);
					bufMsg.append("\" in the \"").append(target.qName).append("\" element.");
					Logger.log(4, clsName, bufMsg.toString());
				}
			}
		}

		// Fields are assigned after the loop, so missing elements leave nulls here.
		// decryptEncryptedKey reports them only later, at decryption time.
		part._cipV = cipV;
		part._encKey = encKey;

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");			
			bufMsg.append(methodName).append("(Envelope, Elem, ");
			bufMsg.append("EncryptionConsumerConfig, WSSFactory, WSSConstants, ObjectPool, ");
			bufMsg.append("EncryptionContext) returns DecryptionResult[").append(part).append("]");	
			Logger.log(4, clsName, bufMsg.toString());
		}

		return part;
	}

	/**
	 * check the structure of the xeb:ReferenceList element
	 */
	private static DecryptionResult checkReferenceList(
		Envelope envelope,
		Elem target,
		EncryptionConsumerConfig config,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		ObjectPool pool,
		EncryptionContext encContext)
		throws WSSException {

		// Standalone ReferenceList path: no EncryptedKey is involved, and this path assigns
		// neither _cipV nor _encKey on the result.
		final String methodName = "checkReferenceList";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			if (envelope != null) {
				targetQName = envelope.qName;
			}
			bufMsg.append("Envelope envelope[").append(targetQName).append("],");
			targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("EncryptionConsumerConfig config, WSSFactory factory, ");
			bufMsg.append("WSSConstants consts, ObjectPool pool, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		DecryptionResult part = new DecryptionResult(config);

		// Delegates to the overload that fills an existing result, which is the same code the
		// EncryptedKey path uses for a nested list.
		checkReferenceList(
			part,
			envelope,
			target,
			config,
			wssFactory,
			wssConsts,
			pool,
			encContext);

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");			
			bufMsg.append(methodName).append("(Envelope, Elem, ");
			bufMsg.append("EncryptionConsumerConfig, WSSFactory, WSSConstants, ObjectPool, ");
			bufMsg.append("EncryptionContext) returns DecryptionResult[").append(part).append("]");
			Logger.log(4, clsName, bufMsg.toString());
		}

		return part;
	}

	/**
	 * check the structure of the xeb:ReferenceList element
	 */
	private static void checkReferenceList(
		DecryptionResult part,
		Envelope envelope,
		Elem target,
		EncryptionConsumerConfig config,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		ObjectPool pool,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "checkReferenceList";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			bufMsg.append("DecryptionResult part, ");
			if (envelope != null) {
				targetQName = envelope.qName;
			}
			bufMsg.append("Envelope envelope[").append(targetQName).append("],");
			targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("EncryptionConsumerConfig config, WSSFactory factory, ");
			bufMsg.append("WSSConstants consts, ObjectPool pool, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// Collects one DecryptedPart for each DataReference, in document order, before they are
		// copied into an array.
		Vector vecDP = new Vector();
		Enumeration en = target.getChildren();
		while (en.hasMoreElements()) {
			Elem child = (Elem) en.nextElement();
			QName qName = child.qName;
			if (qName == null)
				continue;
			if (WSSConstants.QNAME_DATA_REF.equals(qName)) {
				Attribute attrURI = child.getAttribute(WSSConstants.ATTR_URI);
				if (attrURI == null) {
					String errMsg =
						Messages.getString(
							"8000",
							new Object[] {
								qName.getLocalPart(),
								WSSConstants.ATTR_URI,
								new StringBuffer(clsName).append(
									".checkReferenceList()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				String strURI = attrURI.value;
				// A URI is accepted only as a same-document fragment of at least two characters.
				// For example, "#id-1" passes, while "#" and "id-1" are rejected.
				if (strURI == null || strURI.length() < 2 || strURI.charAt(0) != '#') {
					String errMsg =
						Messages.getString(
							"8044",
							new Object[] {
								strURI,
								new StringBuffer(clsName).append(
									".checkReferenceList()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// Removes the leading '#', so "#id-1" becomes "id-1", the form used for the id
				// lookup in the envelope.
				strURI = strURI.substring(1);

				// get the URI-referenced data element
				Elem dataElem = WSSUtils.getElementById(envelope, wssConsts, strURI);
				// The referenced element must itself be EncryptedData; references to any other
				// element kind are rejected.
				if (!WSSConstants.QNAME_ENC_DATA.equals(dataElem.qName)) {
					String errMsg = 
						Messages.getString("8322", new Object[] {strURI, dataElem.qName});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// Each referenced EncryptedData is checked on its own, including its own
				// EncryptionMethod, KeyInfo and CipherData.
				DecryptionResult.DecryptedPart dp = checkEncryptedData(
					dataElem,
					config,
					wssFactory,
					wssConsts,
					pool,
					encContext);
				dp._uri = strURI;
				// Overwritten for each reference, so the result keeps the data algorithm of the
				// last DataReference processed. decryptEncryptedKey uses it to build the symmetric
				// key.
				part._algoDEM = dp._algoDEM;
				vecDP.addElement(dp);
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer bufMsg =
						new StringBuffer("There is an unknown element \"").append(qName);
					bufMsg.append("\" in the \"").append(target.qName).append("\" element.");
					Logger.log(4, clsName, bufMsg.toString());
				}
			}
		}

		// If no DataReference was found, _parts is left as it was, and decrypt then handles the
		// empty case.
		int size = vecDP.size();
		if (size > 0) {
			DecryptionResult.DecryptedPart[] dp = new DecryptionResult.DecryptedPart[size];
			for (int i = 0; i < size; i++)
				dp[i] = (DecryptionResult.DecryptedPart) vecDP.elementAt(i);
			part._parts = dp;
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");			
			bufMsg.append(methodName).append("(DecryptionResult, ");
			bufMsg.append("Envelope, Elem, EncryptionConsumerConfig, WSSFactory, ");
			bufMsg.append("WSSConstants, ObjectPool, EncryptionContext)");
			Logger.log(4, clsName, bufMsg.toString());
		}

	}

	/**
	 * check the structure of the xeb:EncryptedData element
	 */
	private static DecryptionResult.DecryptedPart checkEncryptedData(
		Elem target,
		EncryptionConsumerConfig config,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		ObjectPool pool,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "checkEncryptedData";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("EncryptionConsumerConfig config, WSSFactory factory, ");
			bufMsg.append("WSSConstants consts, ObjectPool pool, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		QName qName = target.qName;

		// The Type attribute is required, and only the XML Encryption Element and Content type
		// URIs are accepted.
		Attribute attrType = target.getAttribute(WSSConstants.ATTR_TYPE);
		if (attrType == null) {
			String errMsg = Messages.getString("8000", new Object[] {qName.getLocalPart(), WSSConstants.ATTR_TYPE, new StringBuffer(clsName).append(".checkEncryptedData()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// check type = "http://www.w3.org/2001/04/xmlenc#Element" and
		// ...xmlenc#Content
		String type = WSSUtils.trim(attrType.value);
		// bContent decides what gets replaced later. False means the EncryptedData element itself
		// is swapped for one decrypted element; true means all children of its parent are replaced
		// by the decrypted nodes.
		boolean bContent = false;
		if ("http://www.w3.org/2001/04/xmlenc#Element".equals(type)) {
			bContent = false;
		} else if ("http://www.w3.org/2001/04/xmlenc#Content".equals(type)) {
			bContent = true;
		} else {
			String errMsg =
				Messages.getString("8324", new Object[] { target.qName.getLocalPart(), type });
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		DecryptionResult.DecryptedPart part = new DecryptionResult.DecryptedPart();
		part._type = bContent;
		part._edata = target;
		// For Content the parent is stored, and for Element the EncryptedData itself.
		// decryptEncryptedData uses this to find the node whose children are rewritten.
		if (bContent) {
			part._object = target.parent;
		} else {
			part._object = target;
		}

		// These follow the same once-only rules as in checkEncryptedKey. Here decKey is a key
		// named directly by this EncryptedData's KeyInfo.
		byte[] cipV = null;
		WSSKey decKey = null;

		Enumeration en = target.getChildren();
		while (en.hasMoreElements()) {
			Elem child = (Elem) en.nextElement();
			qName = child.qName;
			if (qName == null) {
				continue;
			}
			if (WSSConstants.QNAME_ENC_METHOD.equals(qName)) {
				if (part._algoDEM != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedData()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				Attribute attrAlgorithm = child.getAttribute(WSSConstants.ATTR_ALGORITHM);
				if (attrAlgorithm == null) {
					String errMsg = Messages.getString("8000", new Object[] {qName.getLocalPart(), WSSConstants.ATTR_ALGORITHM, new StringBuffer(clsName).append(".checkEncryptedData()").toString()});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// The Algorithm attribute is trimmed, then must match the configured data
				// encryption method and be allowed by the factory for data encryption.
				String algoDM = WSSUtils.trim(attrAlgorithm.value);
				if (!config.getDataEncryptionMethod().getAlgorithm().equals(algoDM)
					|| !wssFactory.allowDataEncryption(algoDM)) {
					String errMsg = Messages.getString("8321", algoDM);
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				part._algoDEM = algoDM;
				// retrieve the parameter elements
				if (child.getNbrChildren(true) > 0)
					part._paramDEM = child;
			} else if (WSSConstants.QNAME_KEY_INFO.equals(qName)) {
				if (decKey != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedData()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				KeyInfoConsumerConfig kic = config.getEncryptionKeyInfo();
				decKey =
					WSSConsumer.invokeKIC(
						child,
						kic,
						pool,
						new KeyInfoContext(encContext, kic, (byte) 1));
			} else if (WSSConstants.QNAME_CIP_DATA.equals(qName)) {
				if (cipV != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkEncryptedData()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				cipV = checkCipherData(child, wssConsts);
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer bufMsg =
						new StringBuffer("There is an unknown element \"").append(qName);
					bufMsg.append("\" in the \"").append(target.qName).append("\" element.");
					Logger.log(4, clsName, bufMsg.toString());
				}
			}
		}

		// A missing KeyInfo leaves _encKey null here. decrypt may still fill it with the key
		// unwrapped from an enclosing EncryptedKey.
		part._cipV = cipV;
		part._encKey = decKey;

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");
			bufMsg.append(methodName).append("(Elem, ");
			bufMsg.append("EncryptionConsumerConfig, WSSFactory, WSSConstants, ObjectPool, ");
			bufMsg.append("EncryptionContext) returns DecryptedPart[").append(part).append("]");
			Logger.log(4, clsName, bufMsg.toString());
		}

		return part;
	}

	/**
	 * check the structure of the xeb:CipherData element
	 */
	private static byte[] checkCipherData(Elem target, WSSConstants wssConsts) throws WSSException {

		final String methodName = "checkCipherData";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			QName targetQName = null;
			if (target != null) {
				targetQName = target.qName;
			}
			bufMsg.append("Elem target[").append(targetQName).append("],");
			bufMsg.append("WSSConstants consts)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// Returns null when there is no CipherValue child. Callers find the null only at
		// decryption time, where it raises a failed-check exception.
		byte[] cipV = null;
		Enumeration en = target.getChildren();
		while (en.hasMoreElements()) {
			Elem child = (Elem) en.nextElement();
			QName qName = child.qName;
			if (qName == null) {
				continue;
			}
			if (WSSConstants.QNAME_CIP_VALUE.equals(qName)) {
				if (cipV != null) {
					String errMsg =
						Messages.getString(
							"8002",
							new Object[] {
								target.qName.getLocalPart(),
								qName.getLocalPart(),
								new StringBuffer(clsName).append(
									".checkCipherData()").toString()
								});
					throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
				}
				// All whitespace is removed from the element text before base64 decoding, so
				// line-wrapped base64 decodes correctly.
				cipV = WSSUtils.decode_base64(WSSUtils.eraseSpaces(WSSUtils.getTextValue(child)));
			} else {
				if (Logger.isDebugLogged()) {
					StringBuffer bufMsg =
						new StringBuffer("There is an unknown element \"").append(qName);
					bufMsg.append("\" in the \"").append(target.qName).append("\" element.");
					Logger.log(4, clsName, bufMsg.toString());
				}
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");
			bufMsg.append(methodName).append("(Elem, WSSConstants) returns byte[]");
			Logger.log(4, clsName, bufMsg.toString());
		}

		return cipV;
	}

	/**
	 * Decrypts every part of the result. If the result carries a wrapped key, that key is
	 * unwrapped once and shared by all parts first.
	 */
	private static void decrypt(
		DecryptionResult part,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "decrypt";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptionResult result[").append(part).append("],");
			bufMsg.append("WSSFactory factory, WSSConstants consts, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		DecryptionResult.DecryptedPart[] dp = part._parts;
		int size = dp.length;

		// A result with no parts is an error even when an EncryptedKey was present, because there
		// is nothing to decrypt.
		if (size == 0) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						new StringBuffer(WSSConstants.QNAME_REF_LIST.getLocalPart()).append(
							" / ").append(
								WSSConstants.QNAME_ENC_KEY.getLocalPart()).toString(),
						new StringBuffer(WSSConstants.QNAME_DATA_REF.getLocalPart()).append(
							" / ").append(
								WSSConstants.QNAME_REF_LIST.getLocalPart()).toString(),
						new StringBuffer(clsName).append(".decrypt()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// decrypt encrypted key, if necessary
		if (part._encKey != null || part._cipV != null) {
			// The unwrapped key replaces each part's _encKey, including any key that the part's
			// own KeyInfo produced.
			WSSKey decKey = decryptEncryptedKey(part, wssFactory, wssConsts, encContext);
			for (int i = 0; i < size; i++)
				dp[i]._encKey = decKey;
		}

		// Parts are decrypted one after another in document order. An exception on one part stops
		// the loop, and later parts stay encrypted.
		for (int i = 0; i < size; i++) {
			decryptEncryptedData(dp[i], wssFactory, wssConsts, encContext);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(DecryptionResult, ");
			bufMsg.append("WSSFactory, WSSConstants, EncryptionContext)");
			Logger.log(4, clsName, bufMsg.toString());
		}
	}

	/**
	 * Unwraps the symmetric key carried in EncryptedKey. Four inputs must all be present first:
	 * the data algorithm, the key algorithm, the cipher bytes and the unwrapping key. The first
	 * missing one raises a failed-check exception.
	 */
	private static WSSKey decryptEncryptedKey(
		DecryptionResult part,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "decryptEncryptedKey";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptionResult result[").append(part).append("],");
			bufMsg.append("WSSFactory factory, WSSConstants consts, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// The data algorithm is checked first, because it selects the handler that turns the raw
		// key bytes into a usable key.
		if (part._algoDEM == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_DATA.getLocalPart(),
						WSSConstants.QNAME_ENC_METHOD.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedKey()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}
		if (part._algoKEM == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_KEY.getLocalPart(),
						WSSConstants.QNAME_ENC_METHOD.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedKey()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}
		if (part._cipV == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_KEY.getLocalPart(),
						WSSConstants.QNAME_CIP_DATA.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedKey()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}
		if (part._encKey == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_KEY.getLocalPart(),
						WSSConstants.QNAME_KEY_INFO.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedKey()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// decrypt the symmetric key used to encrypt data
		EncryptionHandler encHandler = wssFactory.getKeyEncryptionHandler(part._algoKEM);
		// The handler is chosen by the key-encryption algorithm that was validated during
		// checking. _paramKEM supplies optional algorithm parameters.
		EncryptionHandlerContext encHC = new EncryptionHandlerContext(encContext, null);
		AlgorithmParameterSpec paramSpec = encHandler.unmarshalParameter(part._paramKEM, encHC);
		// The whole cipher value, from offset 0 to its full length, is unwrapped with the key
		// found through KeyInfo.
		byte[] keyBytes =
			encHandler.decrypt(part._encKey, paramSpec, part._cipV, 0, part._cipV.length);
		if (Logger.isInfoLogged()) {
			// the key material itself is never written to the log
			Logger.log(
				3,
				clsName,
				"The key used for data decryption has been decrypted.");
		}

		// generate the WSSKey given to decrypt the data
		EncryptionHandler dataHandler = wssFactory.getDataEncryptionHandler(part._algoDEM);
		// The raw key bytes are turned into a key by the data-encryption handler, so the key type
		// matches the algorithm used for the data.
		WSSKey symKey = dataHandler.generateKey(keyBytes);

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append("decrypt(DecryptionResult, ");
			bufMsg.append("WSSFactory, WSSConstants, EncryptionContext) returns WSSKey[");
			bufMsg.append(symKey).append("]");
			Logger.log(4, clsName, bufMsg.toString());
		}

		return symKey;
	}

	/**
	 * Decrypts one EncryptedData part and rewrites the envelope tree in place. On success, for
	 * Element type, part._object points to the new decrypted element instead of the EncryptedData.
	 */
	private static void decryptEncryptedData(
		DecryptionResult.DecryptedPart part,
		WSSFactory wssFactory,
		WSSConstants wssConsts,
		EncryptionContext encContext)
		throws WSSException {

		final String methodName = "decryptEncryptedData";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptedPart part[").append(part).append("],");
			bufMsg.append("WSSFactory factory, WSSConstants consts, EncryptionContext context)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// The same three inputs are required whether the key came from the part's KeyInfo or from
		// the unwrapped EncryptedKey.
		if (part._algoDEM == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_DATA.getLocalPart(),
						WSSConstants.QNAME_ENC_METHOD.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedData()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}
		if (part._cipV == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_DATA.getLocalPart(),
						WSSConstants.QNAME_CIP_DATA.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedData()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}
		if (part._encKey == null) {
			String errMsg =
				Messages.getString(
					"8003",
					new Object[] {
						WSSConstants.QNAME_ENC_DATA.getLocalPart(),
						WSSConstants.QNAME_KEY_INFO.getLocalPart(),
						new StringBuffer(clsName).append(".decryptEncryptedData()").toString()});
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		// decrypt data with part._encKey
		EncryptionHandler handler = wssFactory.getDataEncryptionHandler(part._algoDEM);
		EncryptionHandlerContext encHC = new EncryptionHandlerContext(encContext, null);
		// _paramDEM is non-null only when this part's EncryptionMethod had child elements.
		AlgorithmParameterSpec paramSpec = handler.unmarshalParameter(part._paramDEM, encHC);
		byte[] bytecontent =
			handler.decrypt(part._encKey, paramSpec, part._cipV, 0, part._cipV.length);
		if (Logger.isInfoLogged()) {
			// the decrypted content itself is never written to the log
			Logger.log(
				3,
				clsName,
				"Decrypted element (uri=\"" + part._uri + "\").");
		}

		// replace the xeb:EncryptedData element by the decrypted data.
		boolean bType = part._type;
		// The parent is the node whose children change. For Content it is the stored parent
		// itself; for Element it is the EncryptedData's parent.
		Elem edata = part._edata;
		Elem parent = part._object;
		if (bType) {
			parent = part._object;
		} else {
			parent = part._object.parent;
		}

		// parse the decrypted data
		Elem inc = null;
		try {
			IncParserImpl incParser = new IncParserImpl();
			// The plaintext bytes are parsed as UTF-8 in the context of the parent, which is
			// passed to the parser. Parse errors are wrapped in a failed-check exception that
			// carries the reference URI.
			inc = incParser.parse(bytecontent, "utf-8", parent);
		} catch (SAXException ex) {
			String errMsg = Messages.getString("8323", part._uri);
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg, ex);
		}
		// The parse result must have exactly one child, counted with getNbrChildren(true); only
		// then is the wrapper element looked up under it.
		if (inc == null || inc.getNbrChildren(true) != 1) { // we expect one incParseDoc element 
			String errMsg = Messages.getString("8323", part._uri);
			throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
		}

		inc = inc.getChild(INC_PARSE_ELEM);
		// Element type needs exactly one root element under the wrapper. Content type needs at
		// least one node.
		if (!bType) {
			if (inc == null || inc.getNbrChildren() != 1) { // we expect one new root element
				String errMsg = Messages.getString("8323", part._uri);
				throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
			}
			// Finds the EncryptedData's position so the decrypted element lands in the same place.
			// For children [A, EncryptedData, B] the index is 1, and after the swap the order is
			// [A, dec, B]. If no match is found, index stays 0.
			int index = 0;
			for (int i = 0; i < parent.getNbrChildren(); i++) {
				if (parent.getChild(i) == edata) {
					index = i;
					break;
				}
			}
			parent.delChild(edata);
			// attach the decrypted data
			Elem dec = inc.getChild(0);
			// The element is re-parented after insertion, so that later parent lookups on it, such
			// as by other parts, see the envelope tree rather than the parse wrapper.
			parent.insertChildAt(dec, index++);
			dec.setParent(parent);
			part._object = dec;
		} else { // Content type
			if (inc == null || inc.getNbrChildren() == 0) { 
				String errMsg = Messages.getString("8323", part._uri);
				throw new WSSException(wssConsts.ERROR_FAILED_CHECK, errMsg);
			}

			// All of the parent's children are removed, the EncryptedData and any siblings alike,
			// and then replaced by the decrypted nodes in order.
			parent.children.removeAllElements();

			// attach the decrypted data
			Enumeration en = inc.getChildren();
			if (en != null) {
				while (en.hasMoreElements()) {
					Elem dec = (Elem) en.nextElement();
					parent.addChild(dec);
					dec.setParent(parent);
				}
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(DecryptedPart, ");
			bufMsg.append("WSSFactory, WSSConstants, EncryptionContext)");
			Logger.log(4, clsName, bufMsg.toString());
		}
		return;
	}

	/**
	 * Runs after decryption. It attaches the token and key-info bookkeeping to the result, then
	 * adds the result to the pool for later consumers.
	 */
	private static void setDecryptionResult(
		DecryptionResult dresult,
		EncryptionConsumerConfig config,
		WSSConstants wssConsts,
		ObjectPool pool)
		throws WSSException {

		final String methodName = "setDecryptionResult";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptionResult result,");
			bufMsg.append("EncryptionConsumerConfig config, WSSConstants consts, ObjectPool pool)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		// The token lookup must happen before pool.add, because getToken can throw, and in that
		// case the result is never added.
		dresult._token = getToken(dresult, config, wssConsts, pool);
		// set the encryption result
		pool.add(dresult);

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");
			bufMsg.append(methodName).append("(DecryptionResult,");
			bufMsg.append("EncryptionConsumerConfig, WSSConstants, ObjectPool)");
			Logger.log(4, clsName, bufMsg.toString());
		}
	}

	/**
	 * Returns the first error-free KeyInfo result produced by the given KeyInfo consumer
	 * configuration, or null. Each result examined before the match is stored in
	 * dresult._kresults, keyed by its consumer configuration. Results after the match are not
	 * looked at.
	 */
	private static KeyInfoResult getProcessedResult(
		DecryptionResult dresult,
		KeyInfoResult[] kresults,
		KeyInfoConsumerConfig kic) {

		final String methodName = "getProcessedResult";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptionResult dresult,");
			bufMsg.append("KeyInfoResult[] results, KeyInfoConsumerConfig config)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		KeyInfoResult kresult = null;
		int size = kresults.length;
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				KeyInfoResult kres = kresults[i];
				// Both conditions are required. A result from the right consumer that carries an
				// error is treated like a non-matching one and stored in _kresults.
				if (kic.equals(kres.getKeyInfoConsumer()) && kres.getError() == null) {
					kresult = kres;
					break;
				} else {
					dresult._kresults.put((Object) kres.getKeyInfoConsumer(), (Object) kres);
				}
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");
			bufMsg.append(methodName).append("(VerificationResult,");
			bufMsg.append("KeyInfoResult[], KeyInfoConsumerConfig ) returns KeyInfoResult[");
			bufMsg.append(kresult).append("]");
			Logger.log(4, clsName, bufMsg.toString());
		}

		return kresult;
	}

	/**
	 * Builds the token view of the decryption. It finds the matching KeyInfo result, marks its
	 * token as referenced, records identity matches, and maps results to excepted tokens. All of
	 * this reads the KeyInfo results held in the pool.
	 */
	private static Token getToken(
		DecryptionResult dresult,
		EncryptionConsumerConfig config,
		WSSConstants wssConsts,
		ObjectPool pool)
		throws WSSException {

		final String methodName = "getToken";
		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("> ");
			bufMsg.append(methodName).append("(");
			bufMsg.append("DecryptionResult dresult,");
			bufMsg.append("EncryptionConsumerConfig config, WSSConstants consts, ObjectPool pool)");
			Logger.log(4, clsName, bufMsg.toString());
		}

		Token token = null;
		Token[] exctokens = null;
		// The KeyInfo results are read from the pool through SignatureConsumer, the same list that
		// KeyInfo processing during checking added to.
		KeyInfoResult[] results = SignatureConsumer.getKeyInfoResults(pool);
		int nbrs = results.length;
		KeyInfoResult result =
			getProcessedResult(dresult, results, config.getEncryptionKeyInfo());

		// Without a matching result, no token is returned and exctokens stays null, so the
		// excepted-token step below is skipped.
		if (result != null) {
			String poolID = result.getPoolId();
			token = pool.getToken(result.getKeyInfoConsumer().getTokenConsumer(), poolID);
			if (token != null) {
				// A token that carries an error makes the whole decryption result fail here,
				// before the result is added to the pool.
				if (token.getError() != null) {
					throw token.getError();
				}
				// Marks the token as used by this decryption, so other code reading the pool can
				// tell it was referenced.
				token.setReferenced(true);
			}
			exctokens = pool.getExceptTokens(poolID);
		}

		// add Identities 
		Vector vec = config.getIdentityList();
		// For each identity configuration, the first KeyInfo result produced by that identity's
		// KeyInfo consumer is recorded in _identities, keyed by the identity configuration.
		int sizeT = vec.size();
		if (sizeT > 0) {
			for (int i = 0; i < sizeT; i++) {
				EncryptionConsumerConfig iconfig = (EncryptionConsumerConfig) vec.elementAt(i);
				KeyInfoConsumerConfig kconfig = iconfig.getEncryptionKeyInfo();
				for (int j = 0; j < nbrs; j++) {
					if (kconfig.equals(results[j].getKeyInfoConsumer())) {
						dresult._identities.put(iconfig, results[j]);
						break;
					}
				}
			}
		}

		// Each KeyInfo result whose token consumer matches an excepted token's consumer is mapped
		// to the first such token in _kresults. Results without a token consumer are skipped.
		if (exctokens != null && exctokens.length > 0) {
			for (int i = 0; i < nbrs; i++) {
				KeyInfoResult kRes = results[i];
				TokenConsumerConfig tc = kRes.getKeyInfoConsumer().getTokenConsumer();
				if (tc != null) {
					int sizeE = exctokens.length;
					for (int j = 0; j < sizeE; j++) {
						Token ext = exctokens[j];
						if (tc.equals(ext.getUsedTokenConsumer())) {
							dresult._kresults.put(kRes, ext);
							break;
						}
					}
				}
			}
		}

		if (Logger.isDebugLogged()) {
			StringBuffer bufMsg = new StringBuffer("< ");
			bufMsg.append("setDecryptionResult(DecryptionResult,");
			bufMsg.append("EncryptionConsumerConfig, WSSConstants, ObjectPool) returns Token[");
			bufMsg.append(token).append("]");
			Logger.log(4, clsName, bufMsg.toString());
		}
		// May be null when no error-free matching KeyInfo result exists, or when the pool holds no
		// token for it.
		return token;
	}

}
