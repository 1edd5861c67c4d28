/*
 * Plain holder for an element's name, type, namespace URI, namespace prefix and WSRF prefix, each
 * set and read on its own with no checks. toString reports only the namespace URI and prefix, so
 * two details that differ only in name or type print the same.
 */
package com.ibm.pvcws.wsdlgleaner.docstyle;

public class ElementDetail {
	private String elementName;
	private String nameSpaceURI;
	private String nameSpacePrefix;
	private String elementType;
	private String wsrfPrefix;
	
	
	
	public String getElementName() {
		return elementName;
	}
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}
	public String getNameSpaceURI() {
		return nameSpaceURI;
	}
	public void setNameSpaceURI(String nameSpaceURI) {
		this.nameSpaceURI = nameSpaceURI;
	}
	public String getNameSpacePrefix() {
		return nameSpacePrefix;
	}
	public void setNameSpacePrefix(String nameSpacePrefix) {
		this.nameSpacePrefix = nameSpacePrefix;
	}
	public String getElementType() {
		return elementType;
	}
	public void setElementType(String elementType) {
		this.elementType = elementType;
	}
	public String toString(){
		StringBuffer stBuf = new StringBuffer();
		stBuf.append("namespace URI is ");
		stBuf.append(nameSpaceURI);
		stBuf.append(" prefix is ");
		stBuf.append(nameSpacePrefix);
		return stBuf.toString();
	}
	public String getWsrfPrefix() {
		return wsrfPrefix;
	}
	public void setWsrfPrefix(String prefix) {
		this.wsrfPrefix = prefix;
	}
}
