package com.ibm.pvcws.internal.marshal.nwrap;

public class Utils {



	/**
	 * An array type is first reduced to its component type; a class in the default package yields
	 * an empty string.
	 */
	public static String getPackageName(Class cl)
	{
	    if (cl.isArray()) {
	        cl = cl.getComponentType();
	    }
	    String fullName = cl.getName();
	    int dotIndex = fullName.lastIndexOf('.');
	    if (dotIndex < 0) {
	        return "";
	    } else {
	        return fullName.substring(0, dotIndex);
	    }
	}
 
    /**
     * GetName
     */
    public static String getName(Class cl)
    {
        if (cl.isArray()) {
            cl = cl.getComponentType();
        }

        String fullName = cl.getName();
        int dotIndex = fullName.lastIndexOf('.');
        if (dotIndex < 0) {
            return fullName;
        } else {
            return fullName.substring(dotIndex + 1);
        }

    }
	
	
	public static String getName(String fullName)
	{
	    int dotIndex = fullName.lastIndexOf('.');
	    if (dotIndex < 0) {
	        return fullName;
	    } else {
	        return fullName.substring(dotIndex + 1);
	    }
	}
	
	public static String getNS(Class cl)
	{
	    return getNS(getPackageName(cl));
	}
	
	
	
public static String getNS(String packageName)
{
    int dot1 = 0;
    int dot2;
    String suffix = "";
    while ((dot2 = packageName.indexOf('.', dot1)) != -1) {
        String label = packageName.substring(dot1, dot2);
        suffix = "." + label + suffix;
        dot1 = dot2 + 1;
    }
    String lastlabel = packageName.substring(dot1);
    return "http://" + lastlabel + suffix;
}


/**
 * getPackageNameFromNS:This utility method is formed getting the package name from namespace
 *@param:NamespaceURI
 */

public static String getPackageNameFromNS(String NamespaceURI){
	String substring = NamespaceURI.substring("http://".length(),NamespaceURI.length());
	StringBuffer tokenstring= new StringBuffer(substring);
	int indexOfLastDot = tokenstring.toString().lastIndexOf(".");
	int dotIndex= tokenstring.toString().length();
	StringBuffer newstring = new StringBuffer();
	// Each pass appends the last remaining label and deletes it together with its dot; the first
	// label has no dot, so the else branch empties the buffer, which ends the loop.
	while(dotIndex!=indexOfLastDot && dotIndex !=0){
			newstring.append(tokenstring.substring(indexOfLastDot+1, dotIndex));
			if(indexOfLastDot != -1 & dotIndex !=-1){
			tokenstring.delete(indexOfLastDot,dotIndex);
			newstring.append(".");
			}else{
			tokenstring.delete(0,dotIndex);
			}
		indexOfLastDot= tokenstring.toString().lastIndexOf(".");
		dotIndex = tokenstring.toString().length();
	}
	return newstring.toString();
}


}
