/*
 * Builds a reference list on the sending side and encrypts, in place, the message parts it names.
 * Callers supply a RefListParameter and two elements through the prepend methods: a parent (a
 * security header or EncryptedKey element) and the envelope. They then call commit once. commit
 * checks all three inputs, then constructMessage finds or creates the reference-list child under
 * the parent and passes each PartParameter to procPart, which locates the targets and, for each
 * one, adds a DataReference and replaces the target with an EncryptedData element through
 * encryptTarget and constructEncData. clear resets the per-message state so the instance can be
 * reused.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.namespace.NSDecl;
import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Envelope;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.jaxrpc.msg.Text;
import com.ibm.pvcws.wss.WSSBasicHandler;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSGenerator;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.EncKeyParameter;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.RefListParameter;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/**
 * <p>このクラスは、リファレンスリストを生成する機能を実現するクラスである。
 * </p>
 * 
 */
public class RefListGenImpl implements WSSGenerator {

static String copyright() {
	return "\n\nLicensed Materials - Property of Acme Vendor\nWeb Services\n(C) Copyright Acme Vendor 2003, 2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Vendor.\n\n";
}


	/**
	 * _constants supplies every QName and attribute name used here; after construction, _factory
	 * is used only to look up the key-info generator in constructEncData.
	 */
	private final WSSConstants _constants;
	private final WSSFactory _factory;


	/**
	 * Per-message state filled by the prepend methods and reset by clear; _isCommit blocks a
	 * second commit on the same state.
	 */
	protected RefListParameter _rp;
	private Envelope _envelope;
	private Elem _p;
	private boolean _isCommit;


	/**
	 * このクラスのインスタンスを生成する。
	 * 
	 * @param factory パラメタ
	 */
	public RefListGenImpl(WSSFactory factory){
		_factory = factory;
		_constants = factory.getConstants();
		// Starts in the same reset state that clear restores.
		clear();
	}

	/***
	 * このインストールモジュールのqualified名を取得する。
	 * 
	 * @return qualified名
	 */
	public QName getBaseQName(){
		return _constants.QNAME_REF_LIST;
	}


	/**
	 * このクラスのインスタンスを初期化する。
	 */
	public void clear(){
		_rp = null;
		_envelope = null;
		_p = null;
		_isCommit = false;
	}


	/**
	 * このクラスのインスタンスに、文脈依存データを追加する。
	 * 
	 * @param param 文脈依存データ
	 * @exception WSSException 必須のデータが欠落
	 */
	public void prepend(WSSParameter param) throws WSSException{
		if(param == null){
			throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
		}
		// Only a RefListParameter is accepted; a later call replaces an earlier one.
		if(param instanceof RefListParameter){
			_rp = (RefListParameter)param;

		}else{
			throw new WSSException("FaultCode:220, unexpected parameter [ " + param.getClass().getName() + "].");
		}
	}


	/**
	 * このクラスのインスタンスに、文脈依存要素を追加する。
	 * WS-Securityのヘッダのsecurity要素、enc:EncryptedKey要素、
	 * またはエンベロープ要素を入力する。
	 * 
	 * @param element 文脈依存要素
	 * @exception WSSException 必須の要素が欠落
	 * @see com.ibm.pvcws.jaxrpc.msg.Envelope
	 */
	public void prepend(Elem element) throws WSSException{
		if(element == null){
			throw new WSSException("FaultCode:220, null is not allowed to the parameter.");
		}
		// A security header or EncryptedKey element becomes the parent that receives the reference
		// list, while the envelope is kept separately as the root searched for targets; a repeated
		// call replaces the earlier element of the same role.
		if(element.getQName().equals(_constants.QNAME_SECURITY)
		   || element.getQName().equals(_constants.QNAME_ENC_KEY)){
			_p = element;
		}else if(element.getQName().equals(Message.envelopeName)){
			_envelope = (Envelope)element;
		}else{
			throw new WSSException("FaultCode:220, unexpected element [" + element.getQName() + "].");
		}
	}


	/**
	 * このインスタンスの設定に従い、メッセージを生成する。
	 * 
	 * @exception WSSException メッセージの生成に失敗した
	 */
	public void commit() throws WSSException{
		// All three inputs must be present, and commit may run only once per clear; _isCommit is
		// set only after constructMessage returns, so a failed build leaves it false.
		if(_rp == null){
			throw new WSSException("FaultCode:220, null is not allowed to the paremeter.");
		}
		if(_p == null){
			throw new WSSException("FaultCode:220, null is not allowed to the parent element.");
		}
		if(_envelope == null){
			throw new WSSException("FaultCode:220, null is not allowed to the envelope element.");
		}
		if(_isCommit){
			throw new WSSException("FaultCode:220, already invoked.");
		}
		constructMessage();
		_isCommit = true;
	}


	private void constructMessage()
	throws WSSException{
		// An existing reference-list child under the parent is reused, so DataReference entries
		// already there and the new ones share one list; only when none exists is one created,
		// with prefix e declared.
		Elem rlist = _p.getChild(_constants.QNAME_REF_LIST);
		if(rlist == null){
			NSDecl[] decls = new NSDecl[1];
			decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
			boolean[] mdecls = new boolean[1];
			mdecls[0] = false;
			rlist = WSSUtils.constructElement(_p, _constants.QNAME_REF_LIST, decls, mdecls);
		}
		Object obj;
		PartParameter pp;
		Enumeration references = _rp.getReferences();
		// Each entry must be a PartParameter; a null or other object aborts the build, and parts
		// handled before it stay encrypted in the envelope.
		while(references.hasMoreElements()){
			obj = references.nextElement();
			if(obj == null || (obj instanceof PartParameter) == false){
				throw new WSSException("FaultCode:220, not the instance of PartParemeter.");
			}
			pp = (PartParameter)obj;
			procPart(rlist, pp);
		}
	}


	private void procPart(Elem rel, PartParameter pp)
	throws WSSException {
		// The type byte comes from RefListParamImpl: 0 means lookup by QName and occurrence
		// number, 1 means lookup by identifier, and 2 means the body's children.
		byte type = pp.getType();
		Elem el;
		Enumeration elementByQN;
		String id;

		switch(type){
		case 0:
			// Type 0: every element returned for the QName and number is encrypted, each with a
			// fresh id that ties its DataReference to its EncryptedData element.
			elementByQN = WSSUtils.getElementByQN(_envelope, pp.getQname(), pp.getNumber());
			if(elementByQN == null){
				throw new WSSException("FaultCode:240, no element [" + pp.getQname() + "].");
			}
			while(elementByQN.hasMoreElements()){
				el = (Elem)elementByQN.nextElement();
				id = WSSUtils.makeUniqueId("enc");
				constructReference(rel, id);
				encryptTarget(el, pp, id);
			}
			break;

		case 1:
			// Type 1: a single element whose attribute named by getQname holds the URI value.
			el = WSSUtils.getElementById(_envelope, pp.getQname(), pp.getURI());
			if(el == null){
				throw new WSSException("FaultCode:240, no element that has the identifier [" + pp.getURI() + "].");
			}
			id = WSSUtils.makeUniqueId("enc");
			constructReference(rel, id);
			encryptTarget(el, pp, id);
			break;

		case 2:
			// Type 2: each direct child of the body is encrypted separately, so a body with three
			// children yields three DataReference and three EncryptedData elements; an empty body
			// is an error.
			el = _envelope.getBody();
			if(el == null){
				throw new WSSException("FaultCode:240, no SOAP body element.");
			}
			if(el.getNbrChildren() == 0){
				throw new WSSException("FaultCode:240, no child in the SOAP body element.");
			}
			elementByQN = el.getChildren();
			while(elementByQN.hasMoreElements()){
				el = (Elem)elementByQN.nextElement();
				id = WSSUtils.makeUniqueId("enc");
				constructReference(rel, id);
				encryptTarget(el, pp, id);
			}
			break;

		default:
			throw new WSSException("FaultCode:240, unknown type [" + type + "].");
		}
	}



	private void constructReference(Elem rel, String id)
	throws WSSException {
		// The URI is the id prefixed with #, matching the ATTR_XEID attribute that
		// constructEncData puts on the EncryptedData element; for example, id x7 gives URI #x7.
		Elem el = WSSUtils.constructElement(rel, _constants.QNAME_DATA_REF, null, null);
		el.addAttribute(new Attribute(_constants.ATTR_URI, "#" + id));
	}



	private void encryptTarget(Elem target, PartParameter pp, String id)
	throws WSSException {
		String str;
		WSSBasicHandler h;
		EncryptionHandler eh;
		boolean isWsuID = false;
		String wsuID = null;
		// The target's ATTR_WSUID value is captured before the target is removed, so
		// constructEncData can copy it onto the EncryptedData element that replaces it.
		Attribute attr = target.getAttribute(_constants.ATTR_WSUID);
		if(attr != null){
			isWsuID = true;
			wsuID = attr.value;
		}
		byte[] td = null;
		try{
		  // The serialized target, encoded as UTF-8 bytes, is the plaintext handed to the handler.
		  str=target.toXMLString(false);
		  td = str.getBytes("utf-8");
		}catch(org.xml.sax.SAXException ex){
			throw new WSSException("FaultCode:240, SAX exception.", ex);
		}catch(java.io.UnsupportedEncodingException ex){
			throw new WSSException("FaultCode:240, encoding exception.", ex);
		}
		// The part's handler must be an EncryptionHandler; it receives the parameter's data key
		// before each encryption, and its output is base64 encoded for the CipherValue text.
		h = pp.getHandler();
		if(h == null || (h instanceof EncryptionHandler) == false){
			throw new WSSException("FaultCode:240, not registered basic encryption handler.");
		}
		eh = (EncryptionHandler)h;
		eh.setKey(_rp.getDataEncKey());
		String cipher = WSSUtils.encode_base64(eh.encrypt(td, 0, td.length));
		// Encryption runs before the target is detached, so a failure there leaves the target in
		// place; the EncryptedData element is then built under the same parent.
		Elem parent = target.getParent();
		if(parent == null){
			throw new WSSException("FaultCode:240, no parent element [" + target.getQName() + "].");
		}
		parent.delChild(target);
		constructEncData(parent, pp, id, cipher, isWsuID, wsuID);
	}


	private void constructEncData(Elem parent, PartParameter pp, String id, String cipher, boolean isWsuID, String wsuID)
	throws WSSException {
		NSDecl[] decls;
		boolean[] mdecls;
		// When an id was captured, prefix u for the utility namespace is declared alongside e, so
		// the copied attribute has its namespace in scope.
		if(isWsuID){
			decls = new NSDecl[2];
			mdecls = new boolean[2];
			decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
			decls[1] = new NSDecl("u", _constants.URI_WSUTILITY);
			mdecls[1] = false;
			mdecls[0] = false;

		}else{
			decls = new NSDecl[1];
			mdecls = new boolean[1];
			decls[0] = new NSDecl("e", "http://www.w3.org/2001/04/xmlenc#");
			mdecls[0] = false;
		}
		Elem edata = WSSUtils.constructElement(parent, _constants.QNAME_ENC_DATA, decls, mdecls);
		// EncryptedData carries the generated id that the DataReference points to, the part's
		// encryption type, and the copied id when there was one.
		edata.addAttribute(new Attribute(_constants.ATTR_XEID, id));
		edata.addAttribute(new Attribute(_constants.ATTR_TYPE, pp.getEncryptionType()));
		if(isWsuID){
			edata.addAttribute(new Attribute(_constants.ATTR_WSUID, wsuID));
		}
		Elem el = WSSUtils.constructElement(edata, _constants.QNAME_ENC_METHOD, null, null);
		el.addAttribute(new Attribute(_constants.ATTR_ALGORITHM, pp.getAlgorithm()));
		// Unless the parameter is an EncKeyParameter, the factory's key-info generator runs on the
		// EncryptedData element in the order prepend element, prepend parameter, commit; it runs
		// after EncryptionMethod and before CipherData are added.
		if(!(_rp instanceof EncKeyParameter)){
			WSSGenerator g = _factory.getGenerator(_constants.QNAME_KEY_INFO, null);
			if(g == null){
				throw new WSSException("FaultCode:220, not registered generator for [" + _constants.QNAME_KEY_INFO + "].");
			}
			g.prepend(edata);
			g.prepend(_rp);
			g.commit();
		}
		// CipherData wraps CipherValue, whose single text child is the base64 ciphertext.
		el = WSSUtils.constructElement(edata, _constants.QNAME_CIP_DATA, null, null);
		el = WSSUtils.constructElement(el, _constants.QNAME_CIP_VALUE, null, null);
		Text tx = new Text(cipher, null);
		el.addChild(tx, true);
	}


}
