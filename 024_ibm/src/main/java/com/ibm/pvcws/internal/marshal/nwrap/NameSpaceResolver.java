/*
 * Maps namespaces derived from Java package names to configured namespaces, read once from
 * PackageToNSMap.properties on the class path.
 */
package com.ibm.pvcws.internal.marshal.nwrap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NameSpaceResolver {

	private static String PackageNSMAPFile = "PackageToNSMap.properties";
	private static Properties properties;
	
	static{
		InputStream fis = NameSpaceResolver.class.getClassLoader().getResourceAsStream(PackageNSMAPFile);
		properties = new Properties();
		try {
			// A missing resource leaves the table empty, so every lookup returns its fallback.
			if (fis != null)
				properties.load(fis);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A namespace whose derived package name has an entry returns that entry; any other namespace
	 * returns unchanged.
	 */
	public static String resolvePackageNSToActualNS(String ns){
		String packageName = Utils.getPackageNameFromNS(ns);
		if(properties.containsKey(packageName))
			return properties.getProperty(packageName,ns);
		
		return ns;
	}
	
	public static String resolvePackageToActualNS(String packageName){
		// Falls back to the namespace Utils derives from the package name.
		String defaultNS = Utils.getNS(packageName);
		return properties.getProperty(packageName, defaultNS);
	}
}
