package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Header;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.param.BSTParameter;
import com.ibm.pvcws.wss.param.EncKeyParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.STParameter;
import com.ibm.pvcws.wss.param.SignatureParameter;
import com.ibm.pvcws.wss.param.TimestampParameter;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * This class is the generator to make new security header
 * based on each WSSParameter set to this generator.
 *
 */
public class RequestGenImpl implements WSSGenerator {

	/**
	 * The generator keeps the factory to look up sub-generators for each parameter type during
	 * commit.
	 */
	public RequestGenImpl(WSSFactory factory) {
		_factory = factory;
		_constants = factory.getConstants();
		clear();
	}

	/**
	 * Get base QName of this generator.
	 * @return the base QName of this generator.
	 */
	public QName getBaseQName() {
		return Message.envelopeName;
	}

	/**
	 * Clear generator to reuse.
	 */
	public void clear() {
		// Resets all collected state so one instance can build several requests; the envelope is
		// kept and is replaced by the next prepend.
		_tp = null;

		_isSP = false;
		_isTP = false;

		_stlist = new Vector();
		_tlist = new Vector();
	}

	/**
	 * Prepend a parameter to the request.
	 * @param param  the parameter to be generate to the request.
	 * @throws WSSException  if the parameter is null, of an unexpected type,
	 * or a second timestamp parameter.
	 */
   	public void prepend(WSSParameter param) throws WSSException {
   		// Each accepted parameter sets _isSP, so commit does nothing unless at least one parameter
   		// was prepended.
   		if (param == null) {
	   		throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
   		}

   		if (param instanceof TimestampParameter) {
   			// Only one timestamp per request; a second one is rejected instead of silently
   			// replacing the first.
   			if (_isTP == true) {
	   			throw new WSSException("FaultCode:220, the instance of TimestampParameter has already configured.");
   			}
   			_tp = (TimestampParameter)param;

   			_isTP = true;
   		} else if (param instanceof STParameter) {
   			_stlist.addElement(param);
   		} else if (param instanceof RefListParameter ||
   				   param instanceof SignatureParameter) {
   			// Signature and reference list parameters keep their prepend order here; commit walks
   			// this list both backwards and forwards.
   			_tlist.addElement(param);
   		} else {
	   		throw new WSSException("FaultCode:220, unexpected parameter [" + param.getClass().getName() + "].");
   		}

   		_isSP = true;
  	}

	/**
	 * Prepend an element to the request.
	 * @param element  the envelope of the request
	 * @throws WSSException  if the element is null or not an envelope.
	 */
  	public void prepend(Elem element) throws WSSException {
   		if (element == null) {
	   		throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
   		}

   		if (element instanceof Envelope) {
   			_envelope = (Envelope)element;
   		} else {
	   		throw new WSSException("FaultCode:220, unexpected element [" + element.getQName() + "].");
   		}
   	}

	/**
	 * Commit the prepended changes to the request.
	 * @throws WSSException if an error occurs while committing the changes
	 * to the request.
	 */
  	public void commit() throws WSSException {
  		// With no parameters, commit leaves the envelope untouched and does not even require one
  		// to be set.
  		if (_isSP == false ) {
  			return;
  		}

   		/**
   		 * Get/Create Header.
   		 */
		Header header = _envelope.getHeader();
		// A missing header is created and placed as the first child of the envelope, ahead of the
		// body.
		if (header == null) {
			header = new Header(((Elem)_envelope), null);		
			((Elem)_envelope).insertChildAt(header, 0);
		}

		/**
		 * Get/Create Security.
		 */
    	Elem sec = ((Elem)header).getChild(_constants.QNAME_SECURITY);
    	// The Security element is created only once per header, declares the "w" prefix and is
    	// marked mustUnderstand="1".
    	if (sec == null) {
			NSDecl[] decls = new NSDecl[1];
			decls[0] = new NSDecl("w", _constants.URI_WSSECURITY);
			boolean[] mdecls = new boolean[1];
			mdecls[0] = false;
    		sec = WSSUtils.constructElement(((Elem)header), _constants.QNAME_SECURITY, decls, mdecls);

    		Attribute attr = new Attribute(Header.mustUnderstandName, "1");
    		sec.addAttribute(attr);
		}

		WSSGenerator generator;

		/**
		 * Timestamp.
		 */
		if (_tp != null && _tp.isExistence() == true) {
			generator = (WSSGenerator)_factory.getGenerator(_tp.getBaseQName(), null);
			if (generator == null) {
				throw new WSSException("FaultCode:220, not registered generator for [" + _tp.getBaseQName() + "].");
			}
			generator.prepend((Elem)header);
			generator.prepend(_tp);
			generator.commit();
		}

		/**
		 * Used Security Token.
		 */
		Enumeration e = _stlist.elements();
  		STParameter sp;
		while (e.hasMoreElements()) {
  			sp = (STParameter)e.nextElement();
  			if (sp.isUsed() == false) {
  				continue;
  			}

	    	QName vt = null;
	    	if (sp instanceof BSTParameter) {
	    		vt = ((BSTParameter)sp).getValueType();
	    	}

	    	// A binary security token passes its value type so the factory can pick a generator
	    	// per token kind; other tokens pass null.
	    	generator = (WSSGenerator)_factory.getGenerator(sp.getBaseQName(), vt);
	    	if (generator == null) {
				throw new WSSException("FaultCode:220, not registered generator for [" + sp.getBaseQName() + "].");
	   	 	}
			generator.prepend((Elem)sec);
	    	generator.prepend(sp);
	    	generator.commit();
 		}

		/**
		 * Empty elements for encrypted key, signature and reference list,
		 * created in reverse order of the parameters.
		 */
 		WSSParameter p;
 		// Walking backwards creates one empty placeholder per signature or reference list, in
 		// reverse order of the parameters. A parameter that is neither, including an encrypted
 		// key, throws here before any of them is generated.
 		for (int i=_tlist.size()-1; i>=0; i--) {
 			p = (WSSParameter)_tlist.elementAt(i);
	    	
			NSDecl[] decls;
			boolean[] nsdecls = new boolean[1];

 			if (p instanceof EncKeyParameter) {
				decls = new NSDecl[1];
				decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
				nsdecls[0] = false;
				WSSUtils.constructElement((Elem)sec, WSSConstants.QNAME_ENC_KEY, decls, nsdecls);
 			} else if (p instanceof SignatureParameter) {
 				decls = new NSDecl[1];
 				decls[0] = new NSDecl("d", "http://www.w3.org/2000/09/xmldsig#");
 				nsdecls[0] = false;
 				WSSUtils.constructElement((Elem)sec, WSSConstants.QNAME_SIGNATURE, decls, nsdecls);
 			} else if (p instanceof RefListParameter) {
 				decls = new NSDecl[1];
				decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
				nsdecls[0] = false;
				WSSUtils.constructElement((Elem)sec, WSSConstants.QNAME_REF_LIST, decls, nsdecls);
 			} else {
		   		throw new WSSException("FaultCode:220, unexpected parameter [" + p.getClass().getName() + "].");
 			}
 		}

		/**
		 * Unused Security Token.
		 */
		e = _stlist.elements();
		while (e.hasMoreElements()) {
	    	sp = (STParameter)e.nextElement();
  			if (sp.isUsed() == true) {
  				continue;
  			}

   			QName vt = null;
	    	if (sp instanceof BSTParameter) {
				vt = ((BSTParameter)sp).getValueType();
	   	 	}

	    	generator = (WSSGenerator)_factory.getGenerator(sp.getBaseQName(), vt);
	    	if (generator == null) {
				throw new WSSException("FaultCode:220, not registered generator for [" + sp.getBaseQName() + "].");
	   	 	}
			generator.prepend((Elem)sec);
	    	generator.prepend(sp);
	    	generator.commit();
 		}

 		/**
 		 * Signature, ReferenceList
 		 */
		e = _tlist.elements();
		// Each signature or reference list generator gets the Security element, the whole envelope
		// and its parameter, and runs in prepend order.
		while (e.hasMoreElements()) {
  			p = (WSSParameter)e.nextElement();

  			generator = (WSSGenerator)_factory.getGenerator(p.getBaseQName(), null);
			if (generator == null) {
				throw new WSSException("FaultCode:220, not registered generator for [" + p.getBaseQName() + "].");
	   	 	}
	   	 	generator.prepend((Elem)sec);
	   	 	generator.prepend(_envelope);
	    	generator.prepend(p);
	    	generator.commit();
   		}
  	}

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
	}

	private final WSSConstants _constants;
	private final WSSFactory _factory;

	private Envelope _envelope;
	private TimestampParameter _tp;
	private Vector _stlist; 	//SecurityToken
	private Vector _tlist;

	private boolean _isSP;
	private boolean _isTP;

}
