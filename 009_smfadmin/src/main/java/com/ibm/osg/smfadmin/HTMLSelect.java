package com.ibm.osg.smfadmin;

/**
* Provides support for the HTML select element.
*/
public final class HTMLSelect {
	/**
	 * Holds the OPTION markup in the order addOption was called; construct() wraps it in SELECT
	 * tags.
	 */
	StringBuffer inputBuffer;
	String name;
	boolean multiple;
	String size;
	
	/**
	* Constructs an HTMLSelect object.
	* 
	* @param name 
	* <P>
	* The name of the select element.
	* </P>
	* @param multiple 
	* <P>
	* True if multiple selection is allowed;
	* false if the select element is to have
	* single selection.
	* </P>
	* @param size 
	* <P>
	* The number of options to show when the
	* select is in expanded mode.
	* </P>
	*/
	HTMLSelect(String name, boolean multiple, String size) {
		this.name = name;
		this.multiple = multiple;
		this.size = size;
		
		inputBuffer = new StringBuffer();
	}
	
	/**
	* Add an option element.
	* @param value 
	* <P>
	* The value of the option.
	* </P>
	* @param text 
	* <P>
	* The displayed value of the option.
	* </P>
	* @param selected 
	* <P>
	* If the option is to be pre-selected.
	* </P>
	*/
	public void addOption(String value, String text, boolean selected) {
		// A null value leaves out the value attribute. Text and value are inserted unescaped.
		inputBuffer.append(new StringBuffer("<OPTION").append((selected)? " selected":"").append((value != null)? new StringBuffer(" value=\"").append(value).append("\"").toString():"").append(">").append(text).append("</OPTION>").toString());
	}
	
	/**
	* Construct the select element.
	* This string should be placed inside a form.
	*/
	public String construct() {
		StringBuffer buffer = new StringBuffer();
		// A null name leaves out both name and id, so no label can refer to this select. Size is
		// always written, even when it is null.
		buffer.append(new StringBuffer("<SELECT size=\"").append(size).append("\"").append((multiple)? " multiple":"").append((name != null)? new StringBuffer(" name=\"").append(name).append("\" id=\"").append(name).append("\">").toString(): ">").toString());
		buffer.append(inputBuffer.toString());
		buffer.append("</SELECT>");
		return buffer.toString();
	}
}
