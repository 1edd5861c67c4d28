package com.ibm.pvcws.wss.internal.auth.token;

import javax.xml.namespace.QName;

/**
 * Names a token to propagate: its value type and its id. Token generators read these from
 * the Vector in the message context property com.ibm.pvcws.wss.token.propagation.
 */
public class TokenId {

	/**
	 * An immutable pair; a null type or id is kept as given, with no check.
	 */
	private final QName _type;
	private final String _id;

	public TokenId(QName type, String id) {
		_type = type;
		_id = id;
	}

	public QName getType() {
		return _type;
	}

	public String getId() {
		return _id;
	}
}
