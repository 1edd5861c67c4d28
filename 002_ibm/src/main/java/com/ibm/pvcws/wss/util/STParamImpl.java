package com.ibm.pvcws.wss.util;

import com.ibm.pvcws.wss.WSSConstants;
import com.ibm.pvcws.wss.param.STParameter;

import javax.xml.namespace.QName;

public class STParamImpl implements STParameter {

	protected STParamImpl(WSSConstants constants) {
		_constants = constants;

		clear();
	}

	/**
	 * Get base QName of this parameter.
	 * @return the base QName of this parameter.
	 */
	public QName getBaseQName() {
		// Subclasses return their own base QName; this base has none, so it cannot select a
		// generator by itself.
		return null;
	}

	public boolean isValid() {
		// A token is valid only with a non-empty id.
		return (_id != null && _id.length() > 0);
	}

	public void clear() {
		_id = null;

		_isUsed = false;
	}

	/**
	 * Get value of wsu:id.
	 * @return the value of wsu:id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Set wsu:id. If null, make ID value automatically.
	 * @param id the ID value.
	 */
	public void setId(String id) {
		// Passing null generates a unique id with the "ST" prefix instead of clearing it.
		if (id == null) {
			_id = WSSUtils.makeUniqueId("ST");
		} else {
			_id = id;
		}
	}

	/**
	 * Get the status of used token.
	 * @return true if this token was used.
	 */
	public boolean isUsed() {
		return _isUsed;
	}

	/**
	 * Set to indicate the status of used token.
	 * @param isUsed true if this token was used.
	 */
	public void setUsed(boolean isUsed) {
		// The request generator uses this flag to decide whether the token goes before or after
		// the placeholder elements.
		_isUsed = isUsed;
	}

	protected final WSSConstants _constants;
	private String _id;
	private boolean _isUsed;
}
