package com.ibm.pvcws.wsdlgleaner.docstyle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ClassFinder {
	private static HashSet hashSet;

    /**
     * This method returns an array of MethodDetail. Each MethodDetail holds the 
     * name, the parameters, the return type and the exceptions thrown of a 
     * method of the input interface.  
     * Each element of the array corresponds to each method of the input interface 
     * @param c
     * @throws ClassNotFoundException
     */
    public static MethodDetail[] getInterfaceMethodClasses(Class c) throws ClassNotFoundException{
    	Method[] meth = getMethods(c);
    	MethodDetail[] methodDetail = (MethodDetail[])null;
    	if(meth != null)
    		methodDetail = new MethodDetail[meth.length];
    	else
    		methodDetail = new MethodDetail[0];
    	
    	if(meth != null){
    		for(int i=0; i < meth.length; i++){
    			methodDetail[i] = new MethodDetail();
    			methodDetail[i].setName(meth[i].getName());
    			methodDetail[i].setException(meth[i].getExceptionTypes());
    			methodDetail[i].setParameters(meth[i].getParameterTypes());
    			methodDetail[i].setReturnType(meth[i].getReturnType());
    		}
    		return methodDetail;
    	}
		return methodDetail;
    }
    
    /**
     * This function collects the methods of the interfaces implemented by the 
     * given class, leaving out the WSRF and WS-Notification interfaces. 
     * If the class implements no interfaces, its own methods are returned.
     * @param theWSClass
     * @return the collected methods
     */
    public static Method[] getMethods(Class theWSClass){
    	// parse the methods of the high level interface and find out the method names
        Vector     total_Methods = new Vector(10);
        
        // Find out if the present interface has sub-interface ..
        Class[]    theChildInterfaces = theWSClass.getInterfaces();
        if( theChildInterfaces.length == 0){
        	return theWSClass.getMethods();
        }
        
        for( int i = 0; i<theChildInterfaces.length; i++){
        	
            if(theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsrf.wsrp.WSResourcePropertiesIfc") ||
            		theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsrf.wsrlt.WSResourceLifeTimeIfc") ||
            		theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsn.WSNotificationProducerIfc") ||
            		theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsn.WSSubscriptionManagerIfc") ||
            		theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsn.WSNotificationConsumerIfc") ||
            		theChildInterfaces[i].getName().equalsIgnoreCase("com.ibm.wsn.nb.WSNotificationBrokerIfc") )
               continue;// skip the WSRF and WS-Notification interfaces
            
            Method[] childMethods = theChildInterfaces[i].getMethods();
            
            for( int x=0; x< childMethods.length; x++){    
                total_Methods.add(childMethods[x]);
            }
        }
        Method[] filtered_Methods = new Method[total_Methods.size()];
        for(int i=0; i< total_Methods.size(); i++){
        	filtered_Methods[i] = (Method)total_Methods.get(i);
        }
        return filtered_Methods;
    }    
    
    /**
     * This function takes the java class representing a service implementation 
     * and then returns an array of all java classes that are involved in the 
     * service implementation
     * 
     * @param c
     * @return Class[]  class[] containing java classes
     * @throws ClassNotFoundException 
     */
    public static Class[] getMethodDetailsForOperation(Class c) throws ClassNotFoundException{
    	Method[] meth = c.getMethods();
    	// The set is held in a static field during the walk, so two walks at once in different
    	// threads share and clear each other's state.
    	hashSet = new HashSet();
    	for(int i=0; i < meth.length; i++){
    		MethodDetail methodDetail = new MethodDetail();
    		methodDetail.setException(meth[i].getExceptionTypes());
    		for(int j=0; j < methodDetail.getException().length; j++ ){
    			processClass(methodDetail.getException()[j]);
    		}
    		methodDetail.setParameters(meth[i].getParameterTypes());
    		for(int j=0; j < methodDetail.getParameters().length; j++){
    			processClass(methodDetail.getParameters()[j]);
    		}
    		methodDetail.setReturnType(meth[i].getReturnType());
    		processClass(meth[i].getReturnType());
    	}
    	Class[] allClasses = new Class[hashSet.size()]; 
    	Iterator iterator=hashSet.iterator();  
    	int i=0;
    	while(iterator.hasNext()){  
    		allClasses[i]=(Class)iterator.next();
    		++i;
    	}
    	
    	hashSet.clear();
    	hashSet=null;
    	return allClasses;
    }    
    
    public static Class[] getMethodDetails(Class c) throws ClassNotFoundException{
    	Method[] meth = getMethods(c);
    	hashSet = new HashSet();
    	if(meth != null){
    		for(int i=0; i < meth.length; i++){
    			MethodDetail methodDetail = new MethodDetail();
    			methodDetail.setException(meth[i].getExceptionTypes());
    			for(int j=0; j < methodDetail.getException().length; j++ ){
    				processClass(methodDetail.getException()[j]);
    			}
    			methodDetail.setParameters(meth[i].getParameterTypes());
    			for(int j=0; j < methodDetail.getParameters().length; j++){
    				processClass(methodDetail.getParameters()[j]);
    			}
    			methodDetail.setReturnType(meth[i].getReturnType());
    			processClass(meth[i].getReturnType());
    		}
    	}
    	Class[] allClasses = new Class[hashSet.size()]; 
    	Iterator iterator=hashSet.iterator();  
    	int i=0;
    	while(iterator.hasNext()){  
    		allClasses[i]=(Class)iterator.next();
    		++i;
    	}
    	
    	hashSet.clear();
    	hashSet=null;
    	return allClasses;
    }
    
    /**
     * Adds cls and the classes reached through its public fields, bean accessors and superclasses
     * to hashSet; primitives, java.* classes and arrays named by descriptor are left out.
     */
    public static void processClass(Class cls) throws ClassNotFoundException{

    	if(cls.getName().equals("void") | cls.getName().equals("int") | 
    			cls.getName().equals("short") | cls.getName().equals("double") | 
    			cls.getName().equals("char") | cls.getName().equals("float") | 
    			cls.getName().equals("boolean") | cls.getName().equals("char") |
    			cls.getName().startsWith("java.") | cls.getName().startsWith("["))
    		return;

    	// already processed classes are not walked again
    	if(!hashSet.add(cls))
    		return;
    	if((!cls.getName().equalsIgnoreCase("org.w3c.dom.Element"))){
    		ClassFinder.printFieldArray(cls);
    	}
    	if((cls.getName().equalsIgnoreCase("org.w3c.dom.Element")) && (cls.getName().indexOf("java.")!=-1)){
    		// nothing more to process for this class
    	}
    	else{
    		cls.getMethods();
    		HashMap getterSetterFields = findGetSetClassFields(cls);
    		Set testSet = getterSetterFields.entrySet();
    		Iterator i = testSet.iterator();
    		while ( i.hasNext()) {
    			Map.Entry mpEntry = (Map.Entry)i.next();
    			String retClassName =  (String)mpEntry.getValue();
    			if (retClassName != null & (!retClassName.equals("void"))) { 

    				String className = retClassName.toString();
    				// An object array type name such as "[Lcom.x.Y;" is reduced to "com.x.Y"
    				// before loading.
    				if (className.startsWith("[L")) { 
    					className = className.substring(2, className.length() -1); 
    				}

    				if(!(className.equals("int") | className.equals("short") | 
    						className.equals("double") | className.equals("long") | 
    						className.equals("char") | className.equals("float") | 
    						className.equals("boolean") | 
    						className.equals("byte"))) {
    					// Throws ClassNotFoundException when a named type cannot be loaded by this
    					// class's loader.
    					Class.forName(className);
    					hashSet.add(Class.forName(className));
    				}
    			}
    		}		
    	}

    	Class superClass = cls.getSuperclass();
    	if (superClass!=null && !superClass.equals("java.lang.Object")) {
    		processClass(superClass);
    	}

    }        
    
    /**
     * Recurses into the type of each public field, including inherited ones, apart from the listed
     * primitives and types.
     */
    public static void printFieldArray(Class cls) throws ClassNotFoundException{
    	Field[] fld = cls.getFields();
    	for(int i=0; i < fld.length; i++) {
    		String fieldType = fld[i].getType().getName();
    		if(!(fieldType.equals("int") | fieldType.equals("short") | 
    				fieldType.equals("double") | fieldType.equals("long") | fieldType.equals("byte") | 
    				fieldType.equals("char") | fieldType.equals("float") | 
    				fieldType.equals("boolean") | 
    				fieldType.equals("char") | 
    				fieldType.equals("java.lang.Throwable") | 
    				fieldType.equals("java.util.Vector"))) {
    			processClass(Class.forName(fieldType));
    		}
    	}
    }
    
    /**
     * This function takes the input class and returns a map from field names 
     * to the type names of its public fields and of its public get..() 
     * and set..() methods.
     * Please note that both primitive type and requested types are returned back.
     * @param cls
     * @return map of field name to type name
     */
    public static HashMap findGetSetClassFields(Class cls){
    	// check for get..() methods return type Or check the set..() methods parameter types
    	HashMap methodMap = new HashMap();
    	Method[] methods = cls.getDeclaredMethods();
    	int methodLength = methods.length;
    	Field[] fields = cls.getDeclaredFields();
    	for(int i=0; i < fields.length;i++){
    		// Compares for equality, so a field or method that is also static, final or
    		// synchronized is not counted.
    		if(fields[i].getModifiers() ==Modifier.PUBLIC){
    			String name = fields[i].getName();

    			String classType = fields[i].getType().getName();
    			methodMap.put(name, classType);
    		}
    	}
    	for(int i=0; i < methodLength; i++){
    		String methodName = methods[i].getName();
    		if(methodName.startsWith("get")){
    			if(methods[i].getModifiers() ==Modifier.PUBLIC){
    				Class  c  = methods[i].getReturnType();
    				if(c!=null){
    					if(c.isArray()){
    						
    					}
    				}
    				// A method named just "get" leaves an empty name, which makes
    				// convertFirstLetterToLowerCase throw.
    				String fieldName=methods[i].getName().substring(3);

    				methodMap.put(convertFirstLetterToLowerCase(fieldName), c.getName());
    			}
    		}

    		if(methodName.startsWith("set")){
    			if(methods[i].getModifiers() ==Modifier.PUBLIC){
    				Class[]  c  = methods[i].getParameterTypes();
    				for(int j=0; j < c.length; j++){
    					if(c!=null){
    						if(c[j].isArray()){
    							
    						}
    					}
    					String fieldName=methods[i].getName().substring(3);

    					methodMap.put(convertFirstLetterToLowerCase(fieldName), c[j].getName());
    				}
    			}
    		}
    	}
    	return methodMap;
    }
	/**
	 * Lowers only the first character, e.g. "Name" gives "name"; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String convertFirstLetterToLowerCase(String field){
		StringBuffer convertedField = new StringBuffer(); 
		char firstChar = field.charAt(0);
		firstChar = Character.toLowerCase(firstChar);
		convertedField.append(firstChar);
		convertedField.append(field.substring(1));
		return convertedField.toString();
	}    
	
    
	public static void main(String[] arg) throws ClassNotFoundException{
		Class c = Class.forName("com.ibm.wsrf.common.wsbasefaults.BaseFault");
		ClassFinder.findGetSetClassFields(c);
	}
    
}
