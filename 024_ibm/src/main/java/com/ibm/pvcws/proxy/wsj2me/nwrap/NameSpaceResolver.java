/*
 * Maps Java package names to namespace URIs using a properties file loaded once from the
 * classpath; when a package has no entry, each lookup falls back to a namespace derived from its
 * input.
 */
package com.ibm.pvcws.proxy.wsj2me.nwrap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class NameSpaceResolver {
	
	private static String PackageNSMAPFile="PackageToNSMap.properties";
	
	private static Properties properties;
	
	static {
		Class nameSpaceResolverClass=com.ibm.pvcws.proxy.wsj2me.nwrap.NameSpaceResolver.class;
		ClassLoader classLoader=nameSpaceResolverClass.getClassLoader();
		InputStream inputStream=classLoader.getResourceAsStream(PackageNSMAPFile);
		properties=new Properties();
		// A missing file leaves the table empty and a read error is only printed, so lookups then
		// return their fallback.
		try {
			if (inputStream != null)
				properties.load(inputStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String resolvePackageNSToActualNS(String packageNS){
		String packageName=Utils.getPackageNameFromNS(packageNS);
		String actualNS= properties.getProperty(packageName,packageNS);
		return actualNS;
	}
	
	public static String resolvePackageToActualNS(String packageName){
		String packageNS=Utils.getNS(packageName);
		String actualNS= properties.getProperty(packageName,packageNS);
		return actualNS;
	}
	
}
