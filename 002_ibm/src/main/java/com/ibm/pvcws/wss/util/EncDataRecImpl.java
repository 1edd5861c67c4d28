/*
 * Parses one received EncryptedData element, decrypts its cipher value and puts the resulting XML
 * nodes back into the tree where the element was. Callers prepend the element, the reference-list
 * parameter, the part parameter and the security parameter, then call commit. commit checks the
 * Type attribute and reads the EncryptionMethod, KeyInfo and CipherData children, each at most
 * once, filling the part parameter from them. decrypt then takes the data key from the
 * reference-list parameter and parses the plaintext. It hands each inserted header element to its
 * registered receiver, adding any security tokens to the security parameter. clear resets all four
 * inputs so the instance can be reused.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.IncParserImpl;
import com.ibm.pvcws.jaxp.util.Logger;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.handler.ReceiverSetter;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.handler.STReceiver;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;

import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * parse the EncryptedData
 * need following parameters.
 *   SecurityParameter (need for prepend to KeyInfo receiver)
 *   RefListParameter
 *   PartParameter - this parameter is response Parameter
 */

public class EncDataRecImpl implements WSSReceiver, ReceiverSetter, STAnalyzer {
	static String copyright() {
		return "\n\n(C) Copyright Sample Software Ltd. 2003, 2004.\n\n";
	} 

	// local variables
	private final WSSConstants _constants;
	/**
	 * The factory supplies the constants, the basic encryption handler for the algorithm, and the
	 * receivers for KeyInfo and for decrypted header elements.
	 */
	private final WSSFactory _factory;

	// parameter
	private RefListParamImpl _rp;
	/**
	 * Kept as implementation types; the casts in prepend throw ClassCastException when another
	 * implementation of the parameter interfaces is passed.
	 */
	private PartParamImpl _pp;

	// element
	private Elem _edata;
	/**
	 * Passed unchanged to the KeyInfo receiver and to STAnalyzer receivers of decrypted headers;
	 * decrypt also adds their security tokens to it.
	 */
	private SecurityParameter _secp;

	/**
	 * constructor
	 *
	 * @param factory the reference of WSSFactory
	 */
	protected EncDataRecImpl(WSSFactory factory) {
		_factory = factory;
		_constants = _factory.getConstants();
		// clear doubles as initialiser, so a new instance starts with every input null and commit
		// fails until the required ones are prepended.
		clear();
		return;
	}

	// WSSReceiver method

	/**
	 * get QName that this receiver can receive
	 *
	 * @return QName of XML Element
	 */
	public QName getBaseQName() {
		return WSSConstants.QNAME_ENC_DATA;
	}

	/**
	 * clear the internal state
	 */
	public void clear() {
		_rp = null;
		_pp = null;
		_edata = null;
		_secp = null;
		return;
	}

	/**
	 * prepend SecurityParameter
	 *
	 * @param param SecurityParameter
	 */
	public void prepend(SecurityParameter param) throws WSSException {
		// check null
		if (param == null) {
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}
		_secp = param;
		return;
	}

	// ReceiverSetter method

	/**
	 * prepend WSSParameter
	 *
	 * @param param WSSParameter
	 * @exception WSSException fail to prepend
	 */
	public void prepend(WSSParameter param) throws WSSException {
		// check null
		if (param == null) {
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}

		// check QName
		if (param instanceof RefListParameter) {
			// Only a reference-list parameter is accepted here; any other WSSParameter is rejected
			// with fault 220.
			_rp = (RefListParamImpl) param;
		} else {
			throw new WSSException(
				"FaultCode:220, unexpected parameter [ " + param.getClass().getName() + "].");
		}

		return;
	}

	/**
	 * prepend PartParameter
	 *
	 * @param param PartParameter
	 */
	public void prepend(PartParameter param) throws WSSException {
		if (param == null) {
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}
		_pp = (PartParamImpl) param;
		return;
	}

	/**
	 * prepend XML element
	 *
	 * @param element XML element
	 */
	public void prepend(Elem element) throws WSSException {
		if (element == null) {
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}
		// The full QName, namespace included, must match EncryptedData, so _edata only ever holds
		// such an element.
		if (element.getQName().equals(WSSConstants.QNAME_ENC_DATA))
			_edata = element;
		else
			throw new WSSException("FaultCode:221, unexpected element ["
				+element.getQName()+"].");
		return;
	}

	/**
	 * parse the EncryptedData element and decrypt the cipher data.
	 */
	public void commit() throws WSSException {
		// sanity check
		if (_edata == null)
			throw new WSSException("FaultCode:221, the encrypted data in response SOAP message is not set.");
		// The security parameter is not among the required inputs checked here.
		if (_rp == null)
			throw new WSSException("FaultCode:221, the instance of RefListParameter is not set.");
		if (_pp == null)
			throw new WSSException("FaultCode:221, the instance of PartParameter is not set.");

		// get Type attribute (required)
		Attribute tmp = _edata.getAttribute(WSSConstants.ATTR_TYPE);
		if (tmp == null)
			throw new WSSException("FaultCode:221, no type attribute in the EncryptedData element.");
		// Only the two XML Encryption types are accepted; the matching URI is stored on the part
		// parameter.
		if (tmp.value.equals("http://www.w3.org/2001/04/xmlenc#Content")
		||  tmp.value.equals("http://www.w3.org/2001/04/xmlenc#Element"))
			_pp.setEncryptionType(tmp.value);
		else
			throw new WSSException("FaultCode:221, unsupported type ["+tmp.value+"].");

		// These flags allow at most one of each child. None is required here, so a missing child
		// shows up only if _pp.isValid rejects the result.
		boolean finEM = false;
		boolean finKI = false;
		boolean finCD = false;

		Elem el;
		QName qn;
		Enumeration children = _edata.getChildren();
		if (children == null) {
			throw new WSSException("FaultCode:221, no child element in EncryptedData element.");
		}
		while (children.hasMoreElements()) {
			el = (Elem) children.nextElement();
			qn = el.getQName();

			// Children with a null QName are skipped rather than rejected. Children are handled in
			// document order, so KeyInfo processing sees whatever EncryptionMethod already stored
			// on _pp.
			if (qn == null) {
				continue;
			} else if (qn.equals(WSSConstants.QNAME_ENC_METHOD)) {
				if (finEM)
					throw new WSSException("FaultCode:221, too many EncryptionMethod element.");
				procEncMethod(el);
				finEM = true;
			} else if (qn.equals(WSSConstants.QNAME_KEY_INFO)) {
				if (finKI)
					throw new WSSException("FaultCode:221, too many KeyInfo element.");
				procKeyInfo(el);
				finKI = true;
			} else if (qn.equals(WSSConstants.QNAME_CIP_DATA)) {
				if (finCD)
					throw new WSSException("FaultCode:221, too many CipherData element.");
				procCipherData(el);
				finCD = true;
			} else {
				throw new WSSException("FaultCode:221, unexpected element ["
						+ qn + "] in the EncryptedData element.");
			}
		}

		// check _pp
		if (! _pp.isValid())
			throw new WSSException("FaultCode:221, the encrypted data in response SOAP message is not correct.");

		// decrypt uses the handler stored by procEncMethod, the bytes stored by procCipherData,
		// and the data key read from _rp, which was passed to the KeyInfo receiver.
		decrypt();

		return;
	}

	/**
	 * process EncryptionMethod element and prepare BasicEncryption handler(3DES)
	 */
	private void procEncMethod(Elem emethod) throws WSSException {
		// get and check Algorithm attribute (required)
		Attribute tmp = emethod.getAttribute(WSSConstants.ATTR_ALGORITHM);
		if (tmp == null)
			throw new WSSException("FaultCode:221, no algorithm attribute in the EncryptionMethod element.");

		// no child element is allowed
		if (emethod.getNbrChildren(true) > 0) {
			throw new WSSException("FaultCode:221, chile element exists in the EncryptionMethod element.");
		}

		// make handler 
		if (tmp.value.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
			// Triple DES CBC is the only algorithm supported. The handler is looked up by the same
			// URI and must be an EncryptionHandler, otherwise fault 221 is thrown.
			WSSBasicHandler h = _factory.getBasicHandler(tmp.value);
			if (h != null && (h instanceof EncryptionHandler)) {
				_pp.setHandler(h);
			} else {
				throw new WSSException("FaultCode:221, not registered basic encryption handler for ["
						+ tmp.value + "].");
			}
		} else {
			throw new WSSException("FaultCode:221, unsupported algorithm as block encryption ["
						+ tmp.value + "].");
		}
		return;
	}

	/**
	 * searching WSSReceiver implementation for KeyInfo and process data
	 *
	 * @param kinfo KeyInfo element
	 */
	private void procKeyInfo(Elem kinfo) throws WSSException {
		// The receiver must also implement STAnalyzer and ReceiverSetter, because it gets the
		// element, security parameter, reference list and part parameter in that order before
		// commit. clear runs right after, so none of this element's state stays in it.
		WSSReceiver r = _factory.getReceiver(WSSConstants.QNAME_KEY_INFO, null);
		if (r == null) {
			throw new WSSException("FaultCode:221, not registered receiver for ["
					+ WSSConstants.QNAME_KEY_INFO + "].");
		}
		if (! (r instanceof STAnalyzer)) {
			throw new WSSException("FaultCode:221, no implementation of STAnalyzer interface ["
					+ r.getClass().getName() + "].");
		}
		if (! (r instanceof ReceiverSetter)) {
			throw new WSSException("FaultCode:221, no implementation of ReceiverSetter interface ["
					+ r.getClass().getName() + "].");
		}
		r.prepend(kinfo);
		((STAnalyzer) r).prepend(_secp);
		((ReceiverSetter) r).prepend(_rp);
		((ReceiverSetter) r).prepend(_pp);
		r.commit();
		r.clear();

		return;
	}

	/**
	 * process CipherData element, decode the base64 CipherValue and store the bytes to PartParamImpl.
	 * the stored data is decoded, so this can be used as input of the BasicHandler directly.
	 *
	 */
	private void procCipherData(Elem cdata) throws WSSException {
		// too many child element
		if (cdata.getNbrChildren(true) != 1)
			throw new WSSException("FaultCode:221, too many elements in the CipherData element.");

		// get CipherValue element
		Elem el = cdata.getChild(WSSConstants.QNAME_CIP_VALUE);
		if (el == null) {
			throw new WSSException("FaultCode:221, no CipherValue element in the CipherData element.");
		}
		// Whitespace is stripped before decoding so that line-wrapped base64 decodes. For example,
		// " QUJD\n RA== " becomes "QUJDRA==".
		String cv = WSSUtils.getTextValue(el);
		// clean LF CR SPACE and HT, and its all
		cv = WSSUtils.eraseSpaces(cv);
		_pp.setByteData(WSSUtils.decode_base64(cv));
		return;
	}


	/**
	 * decrypt the target.
	 *
	 */
	private void decrypt() throws WSSException {
		// The empty branch only means the check passed; anything else, including null, throws
		// fault 250.
		WSSBasicHandler h = _pp.getHandler();
		if (h != null && (h instanceof EncryptionHandler)) {
		} else {
			throw new WSSException("FaultCode:250, not registered basic digest handler.");
		}
		EncryptionHandler eh = (EncryptionHandler) h;
		// The key is not null-checked here, so this relies on a data key already being on _rp when
		// decrypt runs.
		WSSKey key = _rp.getDataEncKey();
		// TODO hard coded
		if (eh.getAlgorithm().equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc")) {
			key.setType(11);
			eh.setKey(key);
			Logger.log((byte) 7, "decrypting the cipher data.\n");
			Logger.log((byte) 7, "decrypting target=[" + _pp.getURI() + "].\n");
			// The whole stored ciphertext is decrypted from offset 0, and row receives the
			// plaintext XML bytes.
			byte[] row = eh.decrypt(_pp.getByteData(), 0, _pp.getByteData().length);
			Logger.log((byte) 7, "decrypted data length=[" + row.length + "]\n");
			// parse as XML and construct Elem. convert to Elem
			Elem parent = _edata.getParent();
			IncParserImpl parser;
			Elem droot;
			// If _edata is not found among the parent's children, position stays 0 and the nodes
			// go in at the front.
			int position = 0;
			try {
				parser = new IncParserImpl();
				// The plaintext is parsed as UTF-8 and the parser is given the parent. The result
				// must be a root with exactly one child.
				droot = parser.parse(row, "utf-8", parent);
				// The loop finds _edata by identity so the decrypted nodes take its exact place.
				// For example, if it is child 2, the first node goes to index 2 and the next to 3.
				for (int i = 0; i < parent.getNbrChildren(); i++) {
					if (parent.getChild(i) == _edata) {
						position = i;
						break;
					}
				}
			} catch (SAXException ex) {
				throw new WSSException("FaultCode:250, SAX exception.", ex);
			}
			if (droot == null || droot.getNbrChildren(true) != 1)
				throw new WSSException("FaultCode:250, The parsing result is null.");
			// This descends into the parser's wrapper element, whose children are the decrypted
			// nodes; at least one is required.
			droot = droot.getChild(new QName("http:\\\\www.zurich.ibm.com\\IncParse", "incParseDoc"));
			if (droot == null || droot.getNbrChildren() == 0)
				throw new WSSException("FaultCode:250, The parsing result is null.");
			// replace EncryptedData with the decrypted content
			parent.delChild(_edata);
			_edata = null;
			Elem el;
			Enumeration children = droot.getChildren();
			if (children != null) {
				while (children.hasMoreElements()) {
					el = (Elem) children.nextElement();
					parent.insertChildAt(el, position++);
					// Each node is re-parented to the message element, since it came from the
					// parser's wrapper.
					el.setParent(parent);

					if (el.getQName() == null)
						continue;

					// Only header elements are processed further. Each goes to the receiver
					// registered for its QName, and nodes with no receiver stay in place
					// untouched.
					if (WSSUtils.isHeaderElement(el)) {
						// get Envelope element
						Elem envelope = WSSUtils.getEnvelope(el);

						WSSReceiver rec = _factory.getReceiver(el.getQName(), null);
						if (rec != null) {
							rec.prepend(el);

							// STAnalyzer receivers also get the security parameter and the
							// envelope before commit. Tokens from STReceiver instances are added
							// to _secp, so _secp must be set when such headers appear.
							if (rec instanceof STAnalyzer) {
								((STAnalyzer) rec).prepend(_secp);
								rec.prepend(envelope);
							}

							rec.commit();
							if (rec instanceof STReceiver) {
								_secp.addSecurityToken(((STReceiver) rec).getSecToken());
							}

							rec.clear();
						}
					}
				}
			}
		} else {
			throw new WSSException("FaultCode:221, unsupported algorithm as block encryption ["
						+ eh.getAlgorithm() + "].");
		}
		return;
	}
}
