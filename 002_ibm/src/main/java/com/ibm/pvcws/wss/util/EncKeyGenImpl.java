package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.EncKeyParameter;

import javax.xml.namespace.QName;

/**
 * generate EncryptedKey
 * need following parameters.
 *   EncKeyParameter
 */

public class EncKeyGenImpl implements WSSGenerator {
	static String copyright() {
		return "\n\n(C) Copyright Sample Software Ltd. 2003, 2004.\n\n";
	} 

	// local variables
	private final WSSConstants _constants;
	private final WSSFactory _factory;

	// parameter
	protected EncKeyParameter _ep;
	// element
	private Envelope _envelope;
	// parent
	private Elem _p;
	// commit flag
	private boolean _isCommit;

	/**
	 * constructor
	 *
	 * @param factory the reference of WSSFactory
	 */
	public EncKeyGenImpl(WSSFactory factory) {
		_factory = factory;
		_constants = _factory.getConstants();
		// Every slot starts empty and the commit flag starts false.
		clear();
		return;
	}

	// WSSGenerator method

	/**
	 * get QName that this generator can generate
	 *
	 * @return QName of XML Element
	 */
	public QName getBaseQName() {
		return WSSConstants.QNAME_ENC_KEY;
	}

	/**
	 * clear the internal state
	 */
	public void clear() {
		_ep = null;
		_envelope = null;
		_p = null;
		_isCommit = false;
		return;
	}

	/**
	 * prepend WSSParameter
	 *
	 * @param param EncKeyParameter
	 * @exception WSSException fail to prepend
	 */
	public void prepend(WSSParameter param) throws WSSException {
		// check null
		if (param == null) {
			throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
		}

		// check QName
		if (param instanceof EncKeyParameter) {
			_ep = (EncKeyParameter) param;
		} else {
			throw new WSSException(
				"FaultCode:220, unexpected parameter [ " + param.getClass().getName() + "].");
		}
		return;
	}

	/**
	 * prepend XML Element
	 *
	 * @param element Security element (parent of EncryptedKey) or Envelope element
	 * @exception WSSException fail to prepend
	 */
	public void prepend(Elem element) throws WSSException {
		// check null
		if (element == null) {
			throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
		}

		// check QName
		if (element.getQName().equals(_constants.QNAME_SECURITY))
			_p = element;
		else if (element.getQName().equals(Message.envelopeName))
			_envelope = (Envelope) element;
		else
			throw new WSSException("FaultCode:220, unexpected element ["+ element.getQName() + "].");
		return;
	}

	/**
	 * construct the EncryptedKey element
	 *
	 * @exception WSSException fail to construct
	 */
	public void commit() throws WSSException {
		// sanity check
		if (_ep == null) {
			throw new WSSException("FaultCode:220, null is not allowed to the paremeter.");
		}
		if (_p == null) {
			throw new WSSException("FaultCode:220, null is not allowed to the parent element.");
		}
		if (_envelope == null) {
			throw new WSSException("FaultCode:220, null is not allowed to the envelope element.");
		}
		// A generator commits once. clear() resets the flag so the instance can be reused.
		if (_isCommit) {
			throw new WSSException("FaultCode:220, already invoked.");
		}

		// make XML tree
		constructMessage();

		_isCommit = true;
		return;
	}

	/**
	 * construct XML Encryption EncryptedKey element from EncKeyParameter.
	 */
	private void constructMessage() throws WSSException {
		// make EncryptedKey element
		Elem ekey = _p.getChild(WSSConstants.QNAME_ENC_KEY);
		if (ekey == null) {
			NSDecl decls[] = new NSDecl[1];
			decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
			boolean mdecls[] = new boolean[1];
			mdecls[0] = false;
			ekey = WSSUtils.constructElement(_p, WSSConstants.QNAME_ENC_KEY, decls, mdecls);
		}

		// make EncryptionMethod element
		Elem el = WSSUtils.constructElement(ekey, WSSConstants.QNAME_ENC_METHOD, null, null);
		// make Algorithm attribute
		el.addAttribute(new Attribute(WSSConstants.ATTR_ALGORITHM, _ep.getAlgorithm()));

		// get KeyInfo generator
		WSSGenerator g = _factory.getGenerator(WSSConstants.QNAME_KEY_INFO, null);
		if (g == null) {
			throw new WSSException("FaultCode:220, not registered generator for ["
					+ WSSConstants.QNAME_KEY_INFO + "].");
		}
		// prepend EncKeyParameter and initialize
		g.prepend(ekey);
		g.prepend(_ep);
		g.commit();

		// get BasicHandler
		EncryptionHandler h = _ep.getHandler();
		if (h == null) {
			throw new WSSException("FaultCode:240, not registered basic encryption handler.");
		}
		// set key
		h.setKey(_ep.getKeyEncKey());
		// get data encryption key
		WSSKey wsskey = _ep.getDataEncKey();
		// using BasicHandler, encrypt the data encryption key
		String cipher = WSSUtils.encode_base64(h.encrypt(wsskey.getKey().getEncoded(), 0, wsskey.getKey().getEncoded().length));

		// make CipherData element
		el = WSSUtils.constructElement(ekey, WSSConstants.QNAME_CIP_DATA, null, null);
		el = WSSUtils.constructElement(el, WSSConstants.QNAME_CIP_VALUE, null, null);
		Text tx = new Text(cipher, null);
		el.addChild(tx, true);

		// get ReferenceList generator
		g = _factory.getGenerator(WSSConstants.QNAME_REF_LIST, null);
		if (g == null) {
			throw new WSSException("FaultCode:220, not registered generator for ["
					+ WSSConstants.QNAME_REF_LIST + "].");
		}
		// prepend EncKeyParameter and initialize
		g.prepend(_envelope);
		g.prepend(ekey);
		g.prepend(_ep);
		g.commit();

		return;
	}
}
