package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NamespaceResolver;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxp.util.QNameUtils;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Header;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.handler.STReceiver;
import com.ibm.pvcws.wss.param.SecurityParameter;

import java.util.Enumeration;

import javax.xml.namespace.QName;

import org.xml.sax.SAXException;

/**
 * This class is the receiver to process a response
 * based on what is set this receiver.
 *
 */
public class ResponseRecImpl implements WSSReceiver {

	/**
	 * Constructor.
	 */
	protected ResponseRecImpl(WSSFactory factory) {
		// The security parameter collects the tokens received while processing Security headers,
		// so later handlers can look them up.
		_factory = factory;
		_constants = factory.getConstants();

		_sp = SecurityParamImpl.getInstance(_constants);

		clear();
	}

	/**
	 * Clear receiver to reuse.
	 */
	public void clear() {
		// Clearing also empties the collected tokens, so they do not carry over to the next
		// response.
		_envelope = null;

		_sp.clear();
	}

	/**
	 * Get base QName of this receiver.
	 * @return the base QName of this receiver.
	 */
	public QName getBaseQName() {
		return Message.envelopeName;
	}

	/**
	 * @return always null.
	 */
	public Object getInfo() {
		return null;
	}

	/**
	 * Prepend an element to the response.
	 * @param element to receive and process.
	 * @throws WSSException if the element is null or not an envelope.
	 */
	public void prepend(Elem element) throws WSSException {
   		if (element == null) {
	   		throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
   		}

   		if (element instanceof Envelope) {
   			_envelope = (Envelope)element;
   		} else {
	   		throw new WSSException("FaultCode:221, unexpected element [" + element.getQName() + "].");
   		}
	}

	/**
	 * Commit the prepended changes to the response.
	 * @throws WSSException if the envelope is not set, the header holds
	 * unexpected elements, or an error occurs while processing the headers.
	 */
	public void commit() throws WSSException {

		/** Envelope */
		if (_envelope == null) {
			throw new WSSException("FaultCode:221, the envelope in response SOAP message is not set.");
		}

		/** Header */
		Header header = _envelope.getHeader();
		if (header == null) {
			return;
		}

		Elem timestamp = null;
		// The array is sized to the number of header children, so every child being a Security
		// element still fits.
		Elem[] security = new Elem[((Elem)header).getNbrChildren()];
		Elem el;
		int countSecurity = 0;

		Enumeration children = ((Elem)header).getChildren();
		if (children == null) {
			return;
		}
		QName qn;
		while (children.hasMoreElements()) {
			el = (Elem)children.nextElement();
			qn = el.getQName();
			// Children without a QName, such as text nodes, are skipped.
			if (qn == null) {
				continue;
			}

			/** Security */
			if (qn.equals(_constants.QNAME_SECURITY)) {
				security[countSecurity++] = el;
				continue;
			} /** Timestamp */
			else if (qn.equals(_constants.QNAME_TIMESTAMP)) {
				if (timestamp == null) {
					timestamp = el;
				} else {
					throw new WSSException("FaultCode:221, too many timestamp headers.");
				}
			} else {
				// Any header other than Security or one Timestamp rejects the whole response.
				throw new WSSException("FaultCode:221, unexpected elements in the header [" + qn + "].");
			}
		}

		/** Process Timestamp header. */
		if (timestamp != null) {
			procTimestampHeader(timestamp);
		}

		if (countSecurity > 0) {
			/** Process a Security header. */
			for (int i=0; i<countSecurity; i++) {
				procSecurityHeader(security[i]);
			}
		}
	}

	/**
	 * Process the timestamp header prepended to this receiver.
	 * @param timestamp  the timestamp header to process.
	 * @throws WSSException if there is no timestamp handler,
	 * or if an error occurs while processing the timestamp header.
	 */
	public void procTimestampHeader(Elem timestamp) throws WSSException {
		// The receiver returned by the factory is cleared after use so it can be reused.
		WSSReceiver trec = _factory.getReceiver(_constants.QNAME_TIMESTAMP, null);
		if (trec == null) {
			throw new WSSException("FaultCode:221, no timestamp handler.");
		}

		trec.prepend(timestamp);
		trec.commit();
		trec.clear();
	}

	/**
	 * Process the security header prepended to this receiver.
	 * @param security  the security header to process.
	 * @throws WSSException if the security header has no children,
	 * a child has no handler, or if an error occurs while processing
	 * the security header.
	 */
	public void procSecurityHeader(Elem security) throws WSSException {

		Enumeration children = ((Elem)security).getChildren();
		if (children == null) {
			throw new WSSException("FaultCode:221, no child element in Security element.");
		}

		Elem el;
		WSSReceiver rec = null;
		QName qn, vt;
		Attribute tmp;

		while (children.hasMoreElements()) {
			el = (Elem)children.nextElement();
			qn = el.getQName();
		
			if (qn == null) {
				continue;
			}

			// Encrypted data inside Security has no receiver of its own here and is skipped.
			if (qn.equals(WSSConstants.QNAME_ENC_DATA)) {
				continue;
			}

			/** The value type selects the handler of a binary security token. */
			vt = null;
			// The ValueType prefix is resolved against the token element's namespace declarations;
			// an unknown prefix fails.
			if (qn.equals(_constants.QNAME_BST)) {
				tmp = el.getAttribute(WSSConstants.ATTR_VALUE_TYPE);
				if (tmp == null) {
					throw new WSSException("FaultCode:203, no value type in binary security token.");
				}

				try {
					vt = NamespaceResolver.createQName(tmp.value, false, (Elem)el);
				} catch (SAXException es) {
					throw new WSSException("FaultCode:221, no namespace declaration [" + QNameUtils.getPfx(tmp.value) + "].");
				}
			}

			rec = null;
			try {
				rec = _factory.getReceiver(qn, vt);
				if (rec == null) {
					throw new WSSException("FaultCode:221, no handler for [" + qn + "].");
				}

				// Token analyzers also get the shared security parameter and the envelope, so they
				// can resolve tokens received earlier.
				if (rec instanceof STAnalyzer) {
					((STAnalyzer)rec).prepend(_sp);
					rec.prepend(_envelope);
				}
				rec.prepend(el);
				rec.commit();

				/** Keep the received security token. */
				if (rec instanceof STReceiver) {
					// Tokens are kept in document order, so a later child can only refer to a
					// token that appears before it.
					_sp.addSecurityToken(((STReceiver)rec).getSecToken());
				}
			} finally {
				// The receiver is cleared even when commit throws, leaving it ready for the next
				// message.
				if (rec != null) {
					rec.clear();
				}
			}
		}
	}

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
	}

	private final WSSConstants _constants;
	private final WSSFactory _factory;

	private Envelope _envelope;

	private final SecurityParameter _sp;

}
