/*
 * Describes one schema element of a service's data model: its element and type names, occurrence
 * bounds, nillability, and nested child details that form a tree. The tree feeds wire metadata in
 * two ways. getQPart gives the flat part for this node. getTypeMap walks the children and maps
 * each type name to the parts of its children, and OperationDetail merges these maps per
 * operation. toString renders the tree with indentation, using a shared set of printed type names
 * so that a repeated type is expanded once.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.microedition.xml.rpc.Type;
import javax.xml.namespace.QName;

public class ClassDetail{

	private QName qName;
	private QName qType;
	private boolean isArray;
	private boolean isNillable;
	private int maxOccurs;
	private int minOccurs;
	private boolean isOptional;
	private Type type;
	/**
	 * Child nodes; null and an empty array both mean no children. Several nodes may hold the same
	 * array object, and getTypeMap depends on that identity to stop descending.
	 */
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

	public void setQName(QName name) {
		// name must not be null, since its local part is read before anything else.
		String localPart = name.getLocalPart();
		// if the namespace is from package resolve it into actual base namespace.
		String ns = "";
		if(name.getNamespaceURI()!=null && name.getNamespaceURI()!="")
			ns = NameSpaceResolver.resolvePackageNSToActualNS(name.getNamespaceURI());
		qName = new QName(ns, localPart);
	}

	public void setQType(QName type) {
		qType = type;
	}

	public boolean isArray() {
		return isArray;
	}

	/**
	 * Has the same effect as setOptional; both write isOptional.
	 */
	public void setIsOptional(boolean isOptional) {
		this.isOptional = isOptional;
		
	}

	public QPart getQPart() {
		// A new QPart is built on each call from the current name, type, bounds and nillability;
		// isArray, isOptional and type never reach it.
		return new QPart(qName, qType, minOccurs, maxOccurs, isNillable, true);
	}

	public Hashtable getTypeMap() {
		// Each public call starts with an empty walked set, so separate calls never share
		// recursion state.
		return getTypeMap(new HashSet());
	}

	// A recursive reference shares its child array with the first expansion (PortMapper), so each
	// child array is walked once; later holders add their parts without descending again.
	private Hashtable getTypeMap(Set walked) {
		Hashtable internalTypeMap = new Hashtable();
		ArrayList al = new ArrayList();
		// walked.add returns false when this exact array object was seen before. Arrays compare by
		// identity, so two distinct arrays with equal contents are both walked.
		boolean walk = classDetails != null && walked.add(classDetails);
		// Child parts are collected even when walk is false, so a repeated holder still maps its
		// own type to a full part list.
		for (int i = 0; classDetails != null && i < classDetails.length; i++) {
			al.add(classDetails[i].getQPart());
			if (walk)
				internalTypeMap.putAll(classDetails[i].getTypeMap(walked));
		}
		
		/*
		 * if the type has child elements already resolved then the qtype
		 * mapping will be already done so the qtype is only mapped if it is
		 * not already mapped.
		 * 
		 * A qtype that is a predefined type in QPart.typeTable is always
		 * mapped.
		 */
		if (!(internalTypeMap.get(getQType()) != null && QPart.typeTable
				.get(getQType()) == null)) {
			// Example: a node of type T with children A and B yields T mapped to the A and B
			// parts, plus the children's own entries. If a descendant already mapped T, that
			// deeper entry is kept, unless T is predefined in QPart.typeTable.
			internalTypeMap
					.put(getQType(), (QPart[]) al.toArray(new QPart[al.size()]));
		}
		return internalTypeMap;
	}

	public void setArray(boolean isArray) {
		this.isArray = isArray;
	}
	
	

	/**
	 * Renders this node on a new line indented by level tabs, then its children one level deeper.
	 * uniqueTypes is updated in place and is meant to be shared across the whole rendering; this
	 * node's own type is not added, only its children's.
	 */
	public String toString(int level, Set uniqueTypes) {
		StringBuffer sb = new StringBuffer(50);
		sb.append(System.getProperty("line.separator"));
		for(int j=0; j < level; j++)
    	{
			sb.append("\t");
    	}
		sb.append("ClassDetail[" + hashCode() + "]" + " qName=" +qName+" qType="+qType+" isNillable="+isNillable); 	
    	if(classDetails!=null && classDetails.length > 0)
		{
			sb.append(System.getProperty("line.separator"));
			for(int j=0; j<level+1; j++)
			{
				sb.append("\t");
			}
			sb.append(" >>>> ChildDetails are: ");
		}else{
			sb.append(System.getProperty("line.separator"));
			for(int j=0; j<level+1; j++)
			{
				sb.append("\t");
			}
			sb.append(" ChildDetails are empty");
		}
    	for (int j = 0; classDetails != null && j < classDetails.length; j++) {
			// A child is expanded when its type has not been printed yet or is predefined, so
			// predefined types are expanded every time.
			if(!uniqueTypes.contains(classDetails[j].getQType()) || QPart.typeTable.get(classDetails[j].getQType())!=null)
			{
				uniqueTypes.add(classDetails[j].getQType());
				sb.append(classDetails[j].toString(level+1, uniqueTypes));
				sb.append(System.getProperty("line.separator"));
			}else 
			{
				for(int count=0; count<level+1; count++)
		    	{
					sb.append("\t");
		    	}
				sb.append(" >>>> "+classDetails[j].getQType()+"Details already Printed: ");
			}
		}
    	return sb.toString();
    }

	public Type getType() {
		return type;
	}

	public void setOptional(boolean isOptional) {
		this.isOptional = isOptional;
	}

	public void setType(Type type) {
		this.type = type;
	}
	
	
}
