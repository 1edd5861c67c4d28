/*
 * Holds the data that reference-list generation and receipt work from: an optional data-encryption
 * key and an ordered list of PartParameter entries. Each add method appends a PartParamImpl whose
 * type byte tells the generator how to find its target: 0 by QName and occurrence number, 1 by
 * identifier, 2 for the body content. isValid is true once at least one entry exists, and clear
 * empties both the list and the key so the instance can be refilled.
 */
package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.jaxrpc.msg.Message;
import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.enc.EncryptionHandler;
import com.ibm.pvcws.wss.param.PartParameter;
import com.ibm.pvcws.wss.param.RefListParameter;
import com.ibm.pvcws.wss.param.STParameter;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * <p>このクラスは、 "ref-list"を構成する情報を操作するための機能を提供するクラスである。
 * </p>
 * 
 */
public class RefListParamImpl implements RefListParameter {

static String copyright() {
	return "\n\n(C) Copyright Acme Vendor 2003, 2004.\n\n";
}


	/**
	 * Initial capacity of the vector; the vector grows beyond it as entries are added.
	 */
	private static final byte BLOCK_SIZE = 5;

	/** リファレンスリスト名関連クラス **/
	protected final WSSConstants _constants;
	private WSSKey _dataEncKey = null;
	private Vector _references = null;


	protected RefListParamImpl(WSSConstants constants){
		// リファレンスリスト名関連クラス
		_constants = constants;

		_references = new Vector(BLOCK_SIZE);
	}


	/***
	 * このクラスの情報の要素名をするqualified名を取得する。
	 * 
	 * @return qualified名
	 */
	public QName getBaseQName(){
		return _constants.QNAME_REF_LIST;
	}

	/***
	 * このクラスの情報を十分に持っているか否かを返す。
	 * 
	 * @return true:十分に持っている場合
	 */
	public boolean isValid(){
		if(_references.isEmpty() == false){
			return true;

		}else{
			return false;
		}
	}


	/**
	 * このクラスのインスタンスを初期化する。
	 */
	public void clear(){
		_dataEncKey = null;
		_references.removeAllElements();
	}

	// ------------------------------------------------------------------------
	// クラス固有
	// ------------------------------------------------------------------------
	/**
	 * データ暗号鍵を取得する。
	 * 
	 * @return データ暗号鍵
	 */
	public WSSKey getDataEncKey(){
		return _dataEncKey;
	}


	/**
	 * リファレンスリストの要素を取得する。
	 * 
	 * @return リファレンスリストの要素の列挙
	 */
	public Enumeration getReferences(){
		// Entries come back in insertion order, which is the order in which the generator encrypts
		// and the receiver decrypts them.
		return _references.elements();
	}

	/**
	 * データ暗号鍵を設定する。
	 * 
	 * @param dataEncKey データ暗号鍵
	 */
	public void setDataEncKey(WSSKey dataEncKey){
		_dataEncKey = dataEncKey;
	}


	/***
	 * リファレンスリストの要素を削除します。
	 * 
	 * @param part リファレンスリストの要素
	 */
	public void removePart(PartParameter part){
		// Vector.removeElement drops only the first entry equal to part, so a part added twice
		// remains once.
		_references.removeElement(part);
	}


 	/***
 	 * 暗号化対象のqualified名をリファレンスリストに追加します。
 	 * 
 	 * @param handler 基本処理の暗号化系ハンドラ
 	 * @param qname 暗号化対象のqualified名
 	 * @param number 暗号化対象のqualified名が重複する場合の順番
 	 * @param encryptionType 暗号化タイプ
 	 * @exception WSSException enc:ReferenceListでエンベロープ要素、ヘッダ要素、ボディ要素を指定した
 	 */
	public void addQName(EncryptionHandler handler, QName qname, int number, String encryptionType)
	throws WSSException{
		// The envelope, header and body QNames are refused with fault 200; body content goes
		// through addBodyContent instead.
		if(qname.equals(Message.envelopeName) || qname.equals(Message.headerName) || qname.equals(Message.bodyName)){
			throw new WSSException("FaultCode:200, not encrypt SOAP envelope, header, and body.");

		}else{
			// Type 0 keeps number to choose among elements that share the QName, and carries no
			// URI.
			PartParamImpl part = new PartParamImpl(handler, (byte) 0, qname, number, null);
			part.setEncryptionType(encryptionType);
			_references.addElement(part);
		}
	}


    /***
    * 暗号化対象のID文字列(wsu:Id)をリファレンスリストに追加します。
    * 
    * @param handler 基本処理の暗号化系ハンドラ
    * @param key QName:その要素名、String:その属性名
    * @param URI ID文字列
    * @param encryptionType 暗号化タイプ
    * @return PartParameter
    */
       	public PartParameter addID(EncryptionHandler handler, javax.xml.namespace.QName key, String URI, String encryptionType){
		// Type 1 stores key as the lookup name and URI as the value to match; the part is returned
		// so the caller can adjust it further.
		PartParamImpl part = new PartParamImpl(handler, (byte) 1, key, 0, URI);
		part.setEncryptionType(encryptionType);
		_references.addElement(part);
       		return part;
	}


    /***
    * STパラメータをリファレンスリストに追加します。
    * 
    * @param handler 基本処理の暗号化系ハンドラ
    * @param param STパラメータ
    */
    public void addSecToken(EncryptionHandler handler, STParameter param){
          	// A security token becomes a type 1 lookup on the ATTR_WSUID attribute with the
          	// token's id, always using the Element encryption type.
          	PartParamImpl part = new PartParamImpl(handler, (byte) 1,_constants.ATTR_WSUID, 0, param.getId());
       	 	part.setEncryptionType("http://www.w3.org/2001/04/xmlenc#Element");
       		_references.addElement(part);
    }

	/***
	 * メッセージの本文をリファレンスリストに追加します。
	 * 
	 * @param handler 基本処理の暗号化系ハンドラ
	 */
	public void addBodyContent(EncryptionHandler handler){
		// Type 2 needs no QName or URI, because the generator takes the body's children directly;
		// it uses the Content encryption type.
		PartParamImpl part = new PartParamImpl(handler, (byte) 2, null, 0, null);
		part.setEncryptionType("http://www.w3.org/2001/04/xmlenc#Content");
		_references.addElement(part);
	}



}
