/*
 * Reverses reference-list encryption on the receiving side. The prepend methods supply the
 * envelope, the received reference-list element, the security parameter and, optionally, a
 * RefListParamImpl to collect into. commit turns each DataReference URI into an identifier entry
 * in that parameter, then decrypt hands each referenced EncryptedData element to the receiver the
 * factory registers for that element name, together with the same parameters. prepend with a
 * PartParameter is refused. clear installs a fresh empty parameter.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxp.util.Attribute;
import com.ibm.pvcws.jaxrpc.msg.Elem;
import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSParameter;
import com.ibm.pvcws.wss.WSSReceiver;
import com.ibm.pvcws.wss.handler.ReceiverSetter;
import com.ibm.pvcws.wss.handler.STAnalyzer;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.SecurityParameter;

import java.util.Enumeration;

import javax.xml.namespace.QName;

/** 
 * <p>リファレンスリストを復号化するクラス</p>
 * 
 */
public class RefListRecImpl implements WSSReceiver, ReceiverSetter, STAnalyzer {

static String copyright() {
	return "\n\n(C) Copyright Acme Vendor 2003, 2004.\n\n";
}


	private final WSSConstants _constants;
	private final WSSFactory _factory;


	/**
	 * _rp is never null after construction: clear installs a fresh RefListParamImpl, and prepend
	 * can only replace it with a non-null one.
	 */
	private RefListParamImpl _rp;
	private Elem _rlist;
	private SecurityParameter _secp;
	private Elem _envelope;


	/**
	 * このクラスを初期化するコンストラクタ。
	 * 
	 * @param factory 各種セレクタ
	 */
	protected RefListRecImpl(WSSFactory factory){
		_factory = factory;
		_constants = factory.getConstants();

		clear();
	}


	/**
	 * このクラスのqualified名を取得する。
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
		// A new instance is created rather than clearing the old one, so a parameter supplied
		// through prepend is not emptied by clear.
		_rp = new RefListParamImpl(_constants);
		_rlist = null;
		_secp = null;
		_envelope = null;
	}





	// ------------------------------------------------------------------------
	/**
	 * 処理途上のセキュリティ条件を入力する。
	 * 
	 * @param param セキュリティパラメータ
	 * @exception WSSException 指定されたセキュリティ条件が不正なとき
	 */
	public void prepend(SecurityParameter param)
	throws WSSException{
		if(param == null){
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}
		// Stored unchecked and passed on to every EncryptedData receiver in decrypt.
		_secp = param;
	}



	/**
	 * 文脈依存データを入力する。
	 * 
	 * @param param 文脈依存データ
	 * @exception WSSException 必須のデータや不適切なデータが入力された
	 */
	public void prepend(WSSParameter param)
	throws WSSException{
		if(param == null){
			throw new WSSException("FaultCode:221, null is not allowed to the parameter.");
		}
		// Only the concrete RefListParamImpl matches the field's type, and commit relies on that
		// type for addID.
		if(param instanceof RefListParamImpl){
			_rp = (RefListParamImpl)param;
		}else{
			throw new WSSException("FaultCode:220, unexpected parameter [ " + param.getClass().getName() + "].");
		}
	}


	/**
	 * 文脈依存データを入力する。
	 * 
	 * @param param 文脈依存データ
	 * @exception WSSException 常に送出される (未対応の操作)
	 */
	public void prepend(PartParameter param)
	throws WSSException{
		throw new WSSException("FaultCode:221, unsupported operation.");
	}


	/**
	 * 文脈依存要素を入力する。
	 * 
	 * @param element 文脈依存要素
	 * @exception WSSException 必須の要素が欠落、または不適切な要素が入力された
	 * @see com.ibm.pvcws.jaxrpc.msg.Envelope
	 * @see com.ibm.pvcws.wss.WSSReceiver
	 */
	public void prepend(Elem element)
	throws WSSException{
		if(element == null){
			throw new WSSException("FaultCode:221, null is not allowed.");
		}
		if(element.getQName().equals(Message.envelopeName)){
			_envelope = element;

		}else if(element.getQName().equals(_constants.QNAME_REF_LIST)){
			_rlist = element;

		}else{
			throw new WSSException("FaultCode:221, unexpected element [" + element.getQName() + "].");
		}
	}



	/**
	 * このインスタンスの設定にしたがい、復号化して、
	 * 暗号文を平文してSOAPメッセージに戻す。
	 * 
	 * @exception WSSException 処理に失敗した
	 */
	public void commit()
	throws WSSException{
		if(_rlist == null){
			throw new WSSException("FaultCode:221, the reference list in response SOAP message is not set.");
		}
		if(_envelope == null){
			throw new WSSException("FaultCode:221, the envelope element in response SOAP message is not set.");
		}
		// A null enumeration is an error, but an empty one falls through to isValid, which fails
		// unless the parameter already held entries.
		Enumeration children = _rlist.getChildren();
		if(children == null){
			throw new WSSException("FaultCode:221, no child element in ReferenceList element.");
		}
		Elem el;
		QName qn;
		Attribute tmp;

		while(children.hasMoreElements()){
			el = (Elem)children.nextElement();
			qn = el.getQName();
			// Children without a QName are skipped; any element other than DataReference is an
			// error.
			if(qn == null){
				continue;
			}
			if(qn.equals(_constants.QNAME_DATA_REF) == false){
				throw new WSSException("FaultCode:221, unexpected element [" + qn + "] in the ReferenceList element.");
			}
			// The URI is taken as #id: its first character is dropped and the rest is stored as a
			// type 1 entry keyed on ATTR_XEID, so #x7 registers x7, the id the generator writes on
			// EncryptedData.
			tmp = el.getAttribute(_constants.ATTR_URI);
			if(tmp == null){
				throw new WSSException("FaultCode:221, no URI attribute in the DataReference element.");
			}
			// 先頭の "#" を除いたID文字列を登録する
			_rp.addID(null, _constants.ATTR_XEID, tmp.value.substring(1), null);
		}
		if(_rp.isValid() == false){
			throw new WSSException("FaultCode:221, the reference list in response SOAP message is not correct.");
		}
		// Decryption starts only after every reference has been read, so a malformed entry fails
		// before any element is decrypted.
		decrypt();
	}



	private void decrypt()
	throws WSSException {
		// Entries are handled in list order, and each one is looked up by ATTR_XEID in the
		// envelope; the match must be an EncryptedData element.
		Enumeration references = _rp.getReferences();
		int i = 0;

		while(references.hasMoreElements()){
			PartParameter pp = (PartParameter)references.nextElement();
			Elem el = WSSUtils.getElementById(_envelope, _constants.ATTR_XEID, pp.getURI());
			if(el == null || el.getQName() == null || (el.getQName().equals(_constants.QNAME_ENC_DATA) == false)){
				throw new WSSException("FaultCode:250, not EncryptedData element that has the identifier [" + pp.getURI() + "].");
			}
			// A receiver is fetched for each entry and must implement both STAnalyzer and
			// ReceiverSetter to accept the security parameter, this list parameter and the part.
			WSSReceiver r = _factory.getReceiver(_constants.QNAME_ENC_DATA, null);
			if(r == null){
				throw new WSSException("FaultCode:221, not registered receiver for [" + _constants.QNAME_ENC_DATA + "].");
			}
			if((r instanceof STAnalyzer) == false){
				throw new WSSException("FaultCode:221, no implementation of STAnalyzer interface [" + r.getClass().getName() + "].");
			}
			if((r instanceof ReceiverSetter) == false){
				throw new WSSException("FaultCode:221, no implementation of ReceiverSetter interface [" + r.getClass().getName() + "].");
			}
			// Inputs go in the order element, security parameter, list parameter, part, then
			// commit; clear afterwards resets the receiver before the next entry.
			r.prepend(el);
			((STAnalyzer)r).prepend(_secp);
			((ReceiverSetter)r).prepend(_rp);
			((ReceiverSetter)r).prepend(pp);
			r.commit();
			r.clear();
		}
	}

}
