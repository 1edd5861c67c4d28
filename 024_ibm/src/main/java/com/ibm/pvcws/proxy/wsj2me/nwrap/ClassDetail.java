/*
 * Describes one schema element as a node in a tree: its name with namespace resolved, its type
 * QName, occurrence bounds, nillable and optional flags, and its child nodes in classDetails.
 * getQPart turns a node into a QPart. getTypeMap walks the tree and builds a table from each type
 * QName to the QParts of that type's children. toString prints the tree, indented one tab per
 * level. Both walks use QPart.typeTable to decide which types may be repeated.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

public class ClassDetail{
	
	private QName qName;
	private QName qType;
	private int maxOccurs;
	private int minOccurs;
	private boolean isNillable;
	private boolean isOptional;
	private boolean isArray;
	private Type type;
	private ClassDetail[] classDetails;
	
	
	public ClassDetail[] getClassDetails() {
		return classDetails;
	}
	public boolean isNillable() {
		return isNillable;
	}
	public int getMaxOccurs() {
		return maxOccurs;
	}
	public int getMinOccurs() {
		return minOccurs;
	}
	public QName getQName() {
		return qName;
	}
	public QName getQType() {
		return qType;
	}
	public boolean isOptional() {
		return isOptional;
	}
	public void setClassDetails(ClassDetail[] classDetails) {
		this.classDetails = classDetails;
	}
	public void setNillable(boolean isNillable) {
		this.isNillable = isNillable;
	}
	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}
	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}
	/**
	 * The namespace goes through NameSpaceResolver before it is stored, so getQName can differ
	 * from the QName passed in; a null argument throws NullPointerException.
	 */
	public void setQName(QName qName) {
		String localPart=qName.getLocalPart();
		String resolvedNS=NameSpaceResolver.resolvePackageNSToActualNS(qName.getNamespaceURI());
		this.qName = new QName(resolvedNS,localPart);
	}
	public void setQType(QName type) {
		this.qType = type;
	}
	public boolean isArray() {
		return isArray;
	}
	public void setIsOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}
	public QPart getQPart() {
		QPart qpart = new QPart(qName,qType,minOccurs,maxOccurs,isNillable,true);
		return qpart;
	}
	/**
	 * Children's tables are merged first, so the deeper entries go in before this node's own. If a
	 * descendant already mapped this node's type and that type is not in QPart.typeTable, the
	 * descendant's entry is kept; otherwise this node's child parts replace it. A node with no
	 * children maps its type to an empty array. Hashtable rejects null keys, so qType must be set.
	 */
	public Hashtable getTypeMap(){
		Hashtable hashTable=new Hashtable();
		ArrayList list=new ArrayList();
		for (int i=0;(classDetails!=null) && i<classDetails.length;i++){
			list.add(classDetails[i].getQPart());
			hashTable.putAll(classDetails[i].getTypeMap());
		}
		if(hashTable.get(getQType())!=null && QPart.typeTable.get(getQType())==null)
			return hashTable;
		hashTable.put(getQType(),(QPart[])list.toArray(new QPart[list.size()]));
		return hashTable;
	}
	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}
	/**
	 * typesAlreadyPrinted is shared across the whole walk and filled as children are visited, so a
	 * type outside QPart.typeTable is expanded only once and a type that contains itself does not
	 * recurse forever.
	 */
	public String toString(int noOfTabs,Set typesAlreadyPrinted){
		StringBuffer stBuf=new StringBuffer(50);
		stBuf.append(System.getProperty("line.separator"));
		for(int i=0;i<noOfTabs;i++) stBuf.append("\t");
		
		stBuf.append("ClassDetail[" + this.hashCode() + "]")
			.append(" qName=" + qName)
			.append(" qType=" + qType)
			.append(" isNillable=" + isNillable);
		
		if (classDetails != null && classDetails.length > 0) {
			stBuf.append(System.getProperty("line.separator"));
			for(int i=0;i<noOfTabs+1;i++) stBuf.append("\t");
			stBuf.append(" >>>> ChildDetails are: ");
		} else {
			stBuf.append(System.getProperty("line.separator"));
			for(int i=0;i<noOfTabs+1;i++) stBuf.append("\t");
			stBuf.append(" ChildDetails are empty");
		}
		for (int i = 0; (classDetails != null) && (i < classDetails.length); i++) {	
			if(typesAlreadyPrinted.contains(classDetails[i].getQType()) && QPart.typeTable.get(classDetails[i].getQType())==null){
				for(int j=0;j<noOfTabs+1;j++) stBuf.append("\t");
				stBuf.append(" >>>> ").append(classDetails[i].getQType()).append("Details already Printed: ");
			}else{
				typesAlreadyPrinted.add(classDetails[i].getQType());
				stBuf.append(classDetails[i].toString(noOfTabs+1,typesAlreadyPrinted));
				stBuf.append(System.getProperty("line.separator"));
			}
		}
		return stBuf.toString();
	}
	public Type getType() {
		return type;
	}
	public void setOptional(boolean isOptional2) {
		this.isOptional = isOptional2;
	}
	public void setType(Type type) {
		this.type = type;
	}
}
