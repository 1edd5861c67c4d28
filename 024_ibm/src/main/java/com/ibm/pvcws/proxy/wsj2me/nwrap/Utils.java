package com.ibm.pvcws.proxy.wsj2me.nwrap;

import com.ibm.pvcws.wsdlgleaner.QPart;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class Utils {
	
	/**
	 * An array class is replaced by its component type, one level deep. For java.lang.String this
	 * returns "java.lang". A name without a dot, such as a primitive or a class in the default
	 * package, returns an empty string.
	 */
	public static String getPackageName(Class c){		
		if(c.isArray()) {			
			c = c.getComponentType();
		}		
		String str = c.getName();
		int i = str.lastIndexOf('.');
		if(i<0) return "";		
		return str.substring(0,i);
	}
	
	/**
	 * Uses the same array handling as getPackageName but keeps the text after the last dot, so
	 * java.lang.String gives "String".
	 */
	public static String getName(Class c){		
		if(c.isArray()) {			
			c = c.getComponentType();
		}		
		String str = c.getName();
		int i = str.lastIndexOf('.');		
		if(i<0) return str;		
		return str.substring(i+1);
	}
	
	public static String getName(String className){		     
		int i = className.lastIndexOf('.');		
		if(i<0) return className;		
		return className.substring(i+1);
	}
	
	public static String getNS(Class c){
		String packageName = getPackageName(c);
		return getNS(packageName);
	}
	
	public static String getNS(String packageName){
		int dotIndex = 0;
		int dotIndexPrev = 0;
		String NS = "";
		while((dotIndex = packageName.indexOf('.',dotIndexPrev))!=-1){
			NS = new StringBuffer(".").
				append(packageName.substring(dotIndexPrev,dotIndex)).
				append(NS).toString();
			dotIndexPrev = dotIndex + 1;
		}
		NS = new StringBuffer("http://").
			append(packageName.substring(dotIndexPrev)).
			append(NS).toString();
		return NS;
	}
	
	public static String getPackageNameFromNS(String strNS){
		StringBuffer ns = new StringBuffer(strNS.substring(7, strNS.length())); 
		int from = ns.toString().lastIndexOf(".");
		int to = ns.toString().length();
		StringBuffer packageName = new StringBuffer();
		while(from != to){
			if(to == 0) break;
			packageName.append(ns.substring(from+1, to));
			// When from is -1, only the first segment remains, so the else branch empties the
			// buffer and no trailing dot is added.
			if((from != -1) & (to != -1)){
				ns.delete(from,to);
				packageName.append(".");
			}else{
				ns.delete(0,to);
			}
			from = ns.toString().lastIndexOf(".");
			to = ns.toString().length();
		}
		return packageName.toString();
	}
	
	public static void printTypeMap(Hashtable typeMap) {
		// The TreeSet tests membership with QNameComparator, which returns 0 for equal QNames, so
		// each qType is expanded at most once across all keys.
		Set printedQTypes = new TreeSet(new QNameComparator());
		Iterator itr = (typeMap.keySet()).iterator();
		StringBuffer buffer = new StringBuffer();
		while(itr.hasNext()) {
			QName qType = (QName)itr.next();			
			buffer.append("________________________________________________________");
			buffer.append(System.getProperty("line.separator"));
			buffer.append(new StringBuffer("Iterating for QType ").append(qType).toString());
			buffer.append(System.getProperty("line.separator"));
			printTypeMap(typeMap,qType,buffer,1,printedQTypes);
			buffer.append("________________________________________________________");
		}
	}
	
	private static void printTypeMap(Hashtable typeMap, QName qType, StringBuffer buffer, int tabSpace, Set printedQTypes) {
		buffer.append(System.getProperty("line.separator"));
		for(int j=0; j<tabSpace; j++)
			buffer.append("	");
		// A qType seen before, including one reached again through a cycle, gets a single "Already
		// Printed" line, and this check is what ends the recursion.
		if(printedQTypes.contains(qType)) {
			buffer.append(new StringBuffer(" Already Printed QType :: ").append(qType).toString());
			buffer.append(System.getProperty("line.separator"));
			return;
		}
		printedQTypes.add(qType);		
		QPart[] childQParts = (QPart[])typeMap.get(qType);
		if(childQParts==null || childQParts.length==0) {
			buffer.append(" ChildQParts is Empty");
		}
		buffer.append(System.getProperty("line.separator"));
		// Each part's name, qType and flags are written, then its qType is walked one tab deeper.
		for(int i=0; childQParts!=null && i<childQParts.length;i++) {
				buffer.append(" Qpart:: ");
				buffer.append(new StringBuffer(" qName= ").append(childQParts[i].name).toString());
				buffer.append(new StringBuffer(" qType= ").append(childQParts[i].qType).toString());
				buffer.append(new StringBuffer(" isNillable= ").append(childQParts[i].isNillable).toString());
				buffer.append(new StringBuffer(" isArray= ").append(childQParts[i].isArray).toString());
				printTypeMap(typeMap,(childQParts[i].qType),buffer,tabSpace+1,printedQTypes);
				buffer.append(System.getProperty("line.separator"));
		}
		
	}
	
	public static void printTypeMapSerially(Hashtable typeMap) {
		Iterator itr = (typeMap.keySet()).iterator();
		while(itr.hasNext()) {
			Object key = itr.next();
			QPart[] qparts = (QPart[])typeMap.get(key);
			for(int i=0;i<qparts.length;i++) {
			}
		}
	}

}
