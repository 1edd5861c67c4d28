/*
 * Answers queries about the OSGi framework this plug-in runs in, with bundles keyed by their IDs
 * written as decimal strings: state, headers, location, registered services, exported packages,
 * the bundles that import those packages, unsatisfied constraints, and the whole set of bundles an
 * application depends on. The constructor takes the bundle context from CorePlugin and indexes the
 * bundles installed at that moment. Most per-bundle methods then look up their bundle in that
 * index through retrieveBundle. Service and package data come from the PlatformAdmin and
 * PackageAdmin services, whose references are kept in fields shared between calls. The
 * prerequisite search keeps a growing set and a found flag in fields, and repeats its pass over
 * the set until a pass adds no bundle.
 */
package com.ibm.pvc.platform.manager.core.internal;

import com.ibm.pvc.platform.manager.core.CorePlugin;
import com.ibm.pvc.platform.manager.core.msgs.Messages;

import java.text.MessageFormat;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.StateHelper;
import org.eclipse.osgi.service.resolver.VersionConstraint;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 *   Provides bundle, service and package information of the OSGi framework.
 *   
 *   
 */

public class Bundles   
{
	
        /**
         * Bundles installed when this instance was built; later installs are not in it or in
         * bundlesMap.
         */
        private Bundle [] bundles;
	private BundleContext context;
	/**
	 * Maps Long.toString(bundleId) to its Bundle, so bundle 42 is stored under the key "42".
	 */
	private Map bundlesMap;
	/**
	 * Service references and services are kept in fields, so a later method can reuse what an
	 * earlier one fetched; getBundlePackageSet depends on this for packageAdmin.
	 */
	private ServiceReference platformAdminRef = null;
	private PlatformAdmin platformAdmin = null;
	/**
	 * Holds the service list from the last getBundleServices or getAllBundleServices call; each
	 * call overwrites it.
	 */
	private ServiceReference[] services = null;
	private ServiceReference packageAdminRef = null;
	private PackageAdmin packageAdmin = null;

	/**
	 * Set by the dependency helpers when a pass adds a new bundle to appPrerequisites; it is
	 * cleared at the start of every pass.
	 */
	private boolean found = false;
	/**
	 * Bundles gathered by getApplicationPrerequisites; it is replaced on each call and only grows
	 * during one search.
	 */
	private HashSet appPrerequisites = null;
	/**
	 * construct Bundles instance
	 */
	
	public Bundles()
	{
		
		
//		get the bundle context and index the installed bundles by ID
		context = CorePlugin.getBundleContext();
		
		// CorePlugin.start must have run first, because getBundleContext is null before that and
		// after stop.
		bundles = context.getBundles();
		
		if( bundles != null)
		{
			bundlesMap = new HashMap();
			for( int i = 0; i < bundles.length; i++)
				bundlesMap.put( Long.toString( bundles[i].getBundleId()), bundles[i]);
		}
	}
	
//	retrieve current bundle by bundle ID
	private Bundle retrieveBundle( String bundleID)
{
       // Returns null for an ID not in the snapshot, so every public per-bundle method needs an ID
       // taken from getAllInstalledBundlesID or a bundle that already existed at construction.
       Bundle bundle =(Bundle) bundlesMap.get( bundleID);

       return bundle;
}
    
	/**
	 *   get the bundle status by passing  bundle ID
	 */

	public String getBundleStatus( String bundleId)
	{
		String status = null;

		// Maps the numeric OSGi state to a localized label; any state not listed leaves status
		// null.
		Bundle currentBundle = retrieveBundle( bundleId);
		switch (currentBundle.getState()) {
			
		case Bundle.UNINSTALLED: 
			status = Messages.getString("PlatformManagerCore.PluginUninstalledState");
			break; 
		case Bundle.INSTALLED:   
			status = Messages.getString("PlatformManagerCore.PluginInstalledState");
			break; 
		case Bundle.RESOLVED:     
			status = Messages.getString("PlatformManagerCore.PluginResolvedState");
			break; 
		case Bundle.ACTIVE:      
			status = Messages.getString("PlatformManagerCore.PluginActiveState");
			break; 
		case Bundle.STARTING:
			status = Messages.getString("PlatformManagerCore.PluginStartingState");
			break;
		case Bundle.STOPPING:
			status = Messages.getString("PlatformManagerCore.PluginStoppingState");
			break;
		default:      
			break;
		}
	         
	        return status;
		}	

//	get the bundle name by passing bundle ID
	public String getBundleName( String bundleId)
	{
		String name = null;

		Bundle currentBundle = retrieveBundle( bundleId);

		// Gives the raw Bundle-Name header, or null when the manifest has none.
		Dictionary dict = currentBundle.getHeaders();
		name = (String) dict.get("Bundle-Name"); 
	        return name;

	}

//	 get the bundle location by passing bundle ID
	public String getBundleLocation( String bundleId)
	{
		String location = null;

		   Bundle currentBundle = retrieveBundle( bundleId);
		   
		   location = currentBundle.getLocation();
		return location;
	}

	//	get the bundle IDs
	public String[] getAllInstalledBundlesID()
	{


		// Order follows the HashMap and is not sorted by ID, so the system bundle's "0" may appear
		// anywhere.
		Set keys = bundlesMap.keySet();
		return (String[]) keys.toArray( new String[keys.size()]); 
	}

//	Handling log message
	public void log( String message, Throwable exception)
	{

		// Entries are logged as ERROR under this plug-in's symbolic name, not under the bundle the
		// message is about.
		String symbolicName = context.getBundle().getSymbolicName();

		IStatus status = new Status( IStatus.ERROR, symbolicName, 0, message, exception);

//		log the message into Eclipse log file
		Platform.getLog(context.getBundle()).log( status);
	}


	/**
	 *  start the bundle by giving bundle ID
	 */
	
	public void startBundle( String bundleId) throws Exception
	{
		Bundle currentBundle = retrieveBundle( bundleId);
	
		 currentBundle.start();
	}

	/**
	 *  stop the bundle
	 */
	
	public void stopBundle( String bundleId) throws Exception
	{
		Bundle currentBundle = retrieveBundle( bundleId);
       
		currentBundle.stop();
	}
	
//	 bundles headers
	public Dictionary getBundleHeaders( String bundleId)
	{

	       Bundle currentBundle = retrieveBundle( bundleId);
		Dictionary dict = null;
		dict = currentBundle.getHeaders();
		return dict;
	}

//	bundle constraints
	public String[]  getBundleConstraints( String bundleId)
	{
		String[] constraintsString;
		BundleDescription bundleDesc = null;

		Bundle currentBundle = retrieveBundle( bundleId);
			
		// The PlatformAdmin reference is fetched again on every call; a missing service or service
		// object gives null.
		platformAdminRef = context.getServiceReference(PlatformAdmin.class.getName());

		if (platformAdminRef != null)
		{
			platformAdmin = (PlatformAdmin) context.getService(platformAdminRef);
		}
		else
			return null;

		if (platformAdmin != null)
		{
			// getState(false) asks for the framework's resolver state without requesting a mutable
			// copy; the bundle is matched by its numeric ID.
			bundleDesc = platformAdmin.getState( false).getBundle( currentBundle.getBundleId());
				
		}else
		{
 			return null;
		}

		StateHelper stateHelper = platformAdmin.getStateHelper();
		// Lists only the constraints the resolver could not satisfy, so a fully resolved bundle
		// gives an empty array and then null, not an empty array.
		VersionConstraint[] constraints = stateHelper.getUnsatisfiedConstraints( bundleDesc);
	
		if( constraints.length == 0)
		{
			return null;
		}else
		{
			int cLength = constraints.length;
			constraintsString = new String[cLength];
		
			for( int i=0; i < cLength; i++)
			{
				constraintsString[i] = constraints[i].toString();
			}
 			return constraintsString;
		}
	}
//	get all the services registered by a bundle and the bundles using them
	public String[] getBundleServices( String bundleId)
	{
		String[] formattedServices = null;
	        Bundle currentBundle = retrieveBundle( bundleId);
		
		// getRegisteredServices returns null when the bundle registers nothing, and that case gets
		// a one-element message array below; an empty array falls through and the method returns
		// null.
		services = currentBundle.getRegisteredServices();
		
		if( services != null)
		{
			int sLength = services.length;
			if( sLength != 0)
			{
				formattedServices = new String[services.length];

				StringBuffer sb;
			
				for( int i = 0; i < sLength; i++)
				{
					sb = new StringBuffer();

					// Each entry is built as the service's class text, the registering bundle,
					// every property except objectClass (matched case-insensitively), then the
					// bundles using the service, and ends with a dashed separator line.
					sb.append(resolveService(services[i].toString()));
					sb.append("\n");
					sb.append(Messages.getString("PlatformManagerCore.ServiceRegBundle") + "\n");
                                        sb.append(services[i].getBundle());
					sb.append("\n");
					sb.append(Messages.getString("PlatformManagerCore.ServiceProp") + "\n");
					
					String[] keys = services[i].getPropertyKeys();
					
					for( int k = 0; k < keys.length; k++)
					{
						// objectClass is skipped here because resolveService already shows it at
						// the top of the entry.
						if( !keys[k].equalsIgnoreCase("objectClass"))
						{
							sb.append(keys[k]);
							sb.append(" = ");
							sb.append(services[i].getProperty( keys[k]));
							sb.append("\n");
						}
					}
					// getUsingBundles is null when no bundle holds the service; that case gets the
					// "no use" label instead of a list.
					Bundle[] bundles = services[i].getUsingBundles();
					if( bundles != null)
					{
					      sb.append(Messages.getString("PlatformManagerCore.ServiceUsingBundle") + "\n");
					      for( int k = 0; k < bundles.length; k++)
					      {
					      	sb.append(bundles[k]);
					      	sb.append("\n");
					      }
						
					}else
					{
						sb.append(Messages.getString("PlatformManagerCore.ServiceNoUse") + "\n");
					}
					sb.append("\n--------------------------------------------------------\n");
					formattedServices[i] = sb.toString();
				}
				return formattedServices;
			}
		}else{
			formattedServices = new String[1];
			StringBuffer sb = new StringBuffer();
                        sb.append(Messages.getString("PlatformManagerCore.BundleNoSerivces") + "\n");
			sb.append("\n--------------------------------------------------------\n");
			formattedServices[0] = sb.toString();;
		}
		return formattedServices;
	}
//  get all the services (registered & used) in osgi framework
	public String[] getAllBundleServices()
	{
		String[] formattedServices = null;

		try
		{
			// Null filter and null class ask for every registered service in the framework; a
			// filter syntax error cannot come from null, but it still maps to a null result.
			services = context.getServiceReferences( null, null);
		}
		catch( InvalidSyntaxException e)
		{
			return null;
		}

		// A null or empty service list gives null; the text format matches getBundleServices.
		if( services != null)
		{
			int sLength = services.length;
			if( sLength != 0)
			{
				formattedServices = new String[services.length];

				StringBuffer sb;
			
				for( int i = 0; i < sLength; i++)
				{
					sb = new StringBuffer();

					sb.append(resolveService(services[i].toString()));
					sb.append("\n");
					sb.append(Messages.getString("PlatformManagerCore.ServiceRegBundle") + "\n");
                                        sb.append(services[i].getBundle());
					sb.append("\n");
					sb.append(Messages.getString("PlatformManagerCore.ServiceProp") + "\n");
					
					String[] keys = services[i].getPropertyKeys();
					
					for( int k = 0; k < keys.length; k++)
					{
						if( !keys[k].equalsIgnoreCase("objectClass"))
						{
							sb.append(keys[k]);
							sb.append(" = ");
							sb.append(services[i].getProperty( keys[k]));
							sb.append("\n");
						}
					}
					Bundle[] bundles = services[i].getUsingBundles();
					if( bundles != null)
					{
					      sb.append(Messages.getString("PlatformManagerCore.ServiceUsingBundle") + "\n");
					      for( int k = 0; k < bundles.length; k++)
					      {
					      	sb.append(bundles[k]);
					      	sb.append("\n");
					      }
						
					}else
					{
						sb.append(Messages.getString("PlatformManagerCore.ServiceNoUse") + "\n");
					}
					sb.append("\n--------------------------------------------------------\n");
					formattedServices[i] = sb.toString();
				}
				return formattedServices;
			}
		}
		return formattedServices;
	}
	
//	helpper method
	private String resolveService( String s)
	{
		// Takes the text between the first '{' and the first '}', so "{a.B}={x=1}" gives "a.B". A
		// string without '{' starts at index 0, and one without '}' makes substring throw.
		int beginingService = s.indexOf('{');

		int finishService = s.indexOf('}');

		return s.substring(beginingService+1,finishService);
	}
//  get all the bundles packages(exported)
	public Set getAllBundlePackages()
	{
		// Uses a fresh bundle list from the context instead of the constructor's snapshot, so
		// bundles installed later are included.
		Bundle[]            bundles = this.context.getBundles();  

		Set pkgForAllBundles = null;

	//	handle a missing package admin service

		packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());

		if (packageAdminRef != null)
		{
			packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
			if (packageAdmin == null)
			{
				// Null signals that PackageAdmin is unavailable; an empty set means no bundle
				// exports anything.
				return pkgForAllBundles;
			}
		}
		else
		{
			return pkgForAllBundles;
		}


		int length = bundles.length;
		pkgForAllBundles = new HashSet();  
		for( int i = 0; i < length; i++)
		{
			Bundle bundle = bundles[i];
			// Bundles whose getExportedPackages result is null add nothing; each other bundle adds
			// one string made from all its packages.
			ExportedPackage[] pkgs = packageAdmin.getExportedPackages( bundle);

			if( pkgs != null)
			{
				StringBuffer result = getPackagesInfo( pkgs, false);
		
				// Being a HashSet, the result merges identical texts and keeps no bundle order.
				pkgForAllBundles.add(new StringBuffer().append( result).toString());

			}
		}
		    return pkgForAllBundles;
	}

//  get packages by bundle Id, using the package admin service obtained earlier or fetched here
	public Set getBundlePackageSet( String bundleId)
	{
		// An empty set is returned both when PackageAdmin is unavailable and when the bundle
		// exports nothing.
		Set formatedPackages = new HashSet();
		ExportedPackage[] packages = null;

		Bundle currentBundle = retrieveBundle( bundleId);
		// packageAdmin is fetched here when no earlier method has set it.
		if (packageAdmin == null)
		{
			packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());
			if (packageAdminRef == null)
				return formatedPackages;
			packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
			if (packageAdmin == null)
				return formatedPackages;
		}
		packages = packageAdmin.getExportedPackages( currentBundle);

		if( packages != null)
		{
			// With singleBundle true, getPackagesInfo ends each package with a newline instead of
			// a separator line.
			StringBuffer result = getPackagesInfo( packages, true);
		  
			formatedPackages.add(new StringBuffer().append( result).toString());

		}
		return formatedPackages;
	}
//  get packages by bundle ID
	public String[] getBundlePackages( String bundleId)
	{
		String[] formattedPackages = null;

		StringBuffer sb = null;

		ExportedPackage[] packages = null;

		// handle a missing package admin service

		Bundle currentBundle = retrieveBundle( bundleId);

		// Unlike getBundlePackageSet, this always fetches PackageAdmin again and overwrites the
		// shared field.
		packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());

		if (packageAdminRef != null)
		{
			packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
			if (packageAdmin == null)
			{
				return formattedPackages;
			}
		}
		else
		{
			return formattedPackages;
		}

		packages = packageAdmin.getExportedPackages( currentBundle);

		if( packages != null)
		{
			int length = packages.length;
			formattedPackages = new String[length];

			for( int i = 0; i < length; i++)
			{
				// Each entry is just the package's string form and a newline, with no exporter or
				// importer details.
				formattedPackages[i] = new StringBuffer().append( packages[i]).append("\n").toString();
			}
			return formattedPackages;
		}else
		{ 
			// Null packages gives a one-element message array, but a missing PackageAdmin gives
			// null.
			formattedPackages = new String[1];
			sb = new StringBuffer();
			sb.append(Messages.getString("PlatformManagerCore.BundleNoPackages") + "\n");
			sb.append("\n--------------------------------------------------------");
			formattedPackages[0] = sb.toString(); 
		}
		return formattedPackages;
	}
//  get imported packages
	public String[] getImportBundlePackages( String bundleID)
	{
		
		// Collects one string per bundle that imports one of this bundle's exported packages; a
		// bundle importing two of them appears twice.
		Vector temp = new Vector();

		Bundle currentBundle = retrieveBundle( bundleID);

		String[] formattedBundle = null;
	   	try{
	   		ExportedPackage[] packages = null;

		      	
		      packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());

		      if (packageAdminRef != null)
		      {
			      packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
			      if (packageAdmin != null)
			      {
				      packages = packageAdmin.getExportedPackages( currentBundle);
			      }
		      }

		      if( packages!=null)
			{
	            int exportedPackagesSize = packages.length;
		
		       for(int i=0; i<packages.length; i++)
		       {
		           	ExportedPackage tempExportedPackage = packages[i];
		           	
		           	// The first package with no exporting bundle, or with null importers, ends the
		           	// method with a single "no imports" message, and importers collected from
		           	// earlier packages are dropped.
		           	if (tempExportedPackage.getExportingBundle() == null)
		           	{
		           		formattedBundle = new String[1];
		           		formattedBundle[0] = new StringBuffer().append(Messages.getString("PlatformManagerCore.BundleNoImports") + "\n").append("\n--------------------------------------------------------\n").toString();
		           		// The return value is fixed before the finally block runs, so the
		           		// reassignment of formattedBundle there does not change this message
		           		// array.
		           		return formattedBundle;
		           	}
		           	else 
		           	{
		           		Bundle[] importBundles = tempExportedPackage.getImportingBundles();
		           			
		           		if (importBundles != null) 
					{
						
						formattedBundle = new String[importBundles.length + 1];
		           			int importBundlesSize = exportedPackagesSize + importBundles.length;
		           			for(int k=0; k < importBundles.length; k++)
		           			{
		           				formattedBundle[k] = new StringBuffer().append(importBundles[k]).append( "\n").toString();
		           				temp.addElement(formattedBundle[k]);
		           			}
			       } 
				else
				{
					formattedBundle = new String[1];
		           		formattedBundle[0] = new StringBuffer().append(Messages.getString("PlatformManagerCore.BundleNoImports") + "\n").append("\n--------------------------------------------------------\n").toString();
		           		return formattedBundle;
					
				}									
		           }		 				
		       }
			}else
			{
				formattedBundle = new String[1];
			
				formattedBundle[0] = new StringBuffer().append(Messages.getString("PlatformManagerCore.BundleNoImports") + "\n").append("\n--------------------------------------------------------\n").toString();
				return formattedBundle;
			}
		}catch (Exception e)
		{
			// After an exception the method goes on to return whatever importers were collected
			// before it.
			System.out.println("Fail to make the import: ");
			e.printStackTrace();
		} finally
		{
			// This finally block runs on every path; it only decides the result when no return in
			// the try ran, where it copies the collected entries from temp in order.
			context.ungetService( packageAdminRef); 
			int tempSize = temp.size();
			formattedBundle = new String[tempSize];

			for( int i = 0; i < tempSize; i++)
			{
				
				formattedBundle[i] = (String) temp.elementAt(i);
			}
		}
		return formattedBundle;
	}
 
//	helpper method
	private StringBuffer getPackagesInfo( ExportedPackage[] packages, boolean singleBundle)
	{
		StringBuffer sb = null;
		if( packages != null)
		{
			sb = new StringBuffer();

			for( int i = 0; i < packages.length; i++)
			{
				// Each package is written as a label, its name, the exporting bundle, and the
				// importing bundles, one per line.
				sb.append(new StringBuffer("\n").append(Messages.getString("PlatformManagerCore.PackageName")).append("\n")
					.append(packages[i]).toString()); 
				sb.append("\n"); 
					   
				sb.append(Messages.getString("PlatformManagerCore.PackageExportBundle") + "\n");
				sb.append(packages[i].getExportingBundle());
				sb.append("\n");
				sb.append(Messages.getString("PlatformManagerCore.PackageInportBundle") + "\n");
				Bundle[] iBundles = packages[i].getImportingBundles();
				for( int k = 0; k < iBundles.length; k++)
				{
					sb.append(iBundles[k]);
					sb.append("\n");
				}
					   
				// For several bundles, packages are split by dashed lines and the last has no
				// trailing newline; for one bundle each package just ends with a newline.
				if( !singleBundle)
				{
					if( i != packages.length - 1)
					{
						sb.append("\n--------------------------------------------------------\n");
					}else
					{
						sb.append("\n--------------------------------------------------------");
					}
				}else
				{
					sb.append("\n");
				}
			}
		}
		return sb;
	}
//  get application prerequisites
	public String[] getApplicationPrerequisites(String bundleID)
	{
	       // The result always includes the input bundle's own ID, and the IDs come out in HashSet
	       // order.
	       Bundle inputBundle   = retrieveBundle( bundleID);
	       String []tempArray = null;
	       Bundle [] tempBundleArray = null;
	       appPrerequisites = new HashSet();
	       appPrerequisites.add(inputBundle);
		// Passes a snapshot array, so the helper can add to appPrerequisites while it iterates
		// over that array.
		getApplicationPrerequisites(appPrerequisites.toArray());
		int pSize = appPrerequisites.size();
		tempArray = new String[pSize];
		tempBundleArray = (Bundle []) appPrerequisites.toArray(new Bundle[pSize]);
		for(int i=0; i < pSize; i++)
	       {
	               
			tempArray[i] = Long.toString( tempBundleArray[i].getBundleId());
		 }

	return tempArray;
	}
//	helpper method
	private void getApplicationPrerequisites( Object[] tempBundleList)
	{
		// Makes one pass over the given bundles, resolving Import-Package, Import-Service and
		// Require-Bundle against installed bundles and adding their providers to appPrerequisites.
		// When a header adds a new bundle, it starts another pass over the whole enlarged set. The
		// search ends because the set only grows and can hold no more than the installed bundles.
		Bundle bundle;

		// The flag is reset before each pass, so after a nested pass returns it stays false until
		// this loop adds another new bundle.
		found = false;
		int tSize = tempBundleList.length;
		for( int i = 0; i < tSize; i++)
		{
			bundle = (Bundle) tempBundleList[i];

			ManifestElement[] elements = (ManifestElement[]) null;

			ManifestElement[] elementsSVC = (ManifestElement[]) null;

			ManifestElement[] elementsBDL = (ManifestElement[]) null;
			try
			{
				// parseHeader returns null for an absent header, so a bundle without
				// Import-Package skips the lookup.
				elements = ManifestElement.parseHeader( Constants.IMPORT_PACKAGE, (String) bundle.getHeaders().get( Constants.IMPORT_PACKAGE ));

				if( elements != null)
				{
					getImportedPkgBundles( elements);
				}

				elementsSVC = ManifestElement.parseHeader( "Import-Service",(String) bundle.getHeaders().get( "Import-Service" ));

				if( elementsSVC != null)
				{
					getImportedSvcBundles( elementsSVC);
				}

				elementsBDL = ManifestElement.parseHeader( Constants.REQUIRE_BUNDLE,(String) bundle.getHeaders().get( Constants.REQUIRE_BUNDLE ));

				if( elementsBDL != null)
				{
					getRequiredBundles( elementsBDL);
				}

				if( found)
				{
					// The nested pass rescans every bundle in the set, including ones already
					// checked, to pick up the dependencies of those just added.
					getApplicationPrerequisites( appPrerequisites.toArray());
				}

			}
			catch( Throwable e)
			{
				// A header that fails to parse is logged with the bundle's symbolic name, and that
				// bundle's remaining headers are skipped; the loop moves on to the next bundle.
				String msg = MessageFormat.format(Messages.getString("PlatformManagerPlugin.ManifestParseFailure"),
						new String[] { bundle.getSymbolicName() });

				String symbolicName = context.getBundle().getSymbolicName();

				IStatus status = new Status( IStatus.ERROR, symbolicName, 0, msg, e);

				//	log the message into Eclipse log file
				Platform.getLog(context.getBundle()).log( status);
			}
		}
	}
//	help method
	private void getImportedPkgBundles( ManifestElement[] iPackages)
	{
		ExportedPackage[] exportedPackages = null;

		packageAdminRef = context.getServiceReference(PackageAdmin.class.getName());

		if (packageAdminRef != null)
		{
			packageAdmin = (PackageAdmin) context.getService(packageAdminRef);
			// A null bundle asks PackageAdmin for every package exported in the framework.
			exportedPackages = packageAdmin.getExportedPackages( (Bundle)null);

			int iSize = iPackages.length;
			for( int i = 0; i < iSize; i++)
			{
				int ePackageSize = exportedPackages.length; 
				for( int k = 0; k < ePackageSize; k++)
				{
	
					// getValue is the package name without attributes, so versions are ignored and
					// every exporter of a matching name is added.
					if( exportedPackages[k].getName().equals(iPackages[i].getValue()))
					{
						// add returns false for a bundle already in the set, so only new bundles
						// cause another pass.
						if( appPrerequisites.add(exportedPackages[k].getExportingBundle()))
						{
							found = true;
						}
					}
				}
			}
		}
		context.ungetService( packageAdminRef);
	}

//	help method
	private void getImportedSvcBundles( ManifestElement[] iSVCs)
	{
		// Each imported service name is compared with the Export-Service values of every installed
		// bundle, and each bundle declaring it is added.
		Bundle[] bundleslist = (Bundle[]) context.getBundles();

		ManifestElement[] elements = (ManifestElement[]) null;

		int iSize = iSVCs.length;
		for( int i = 0; i < iSize; i++)
		{
			int bSize = bundleslist.length;
			for( int k = 0; k < bSize; k++)
			{
			      try
			      {
			      	elements = ManifestElement.parseHeader( "Export-Service",(String) bundleslist[k].getHeaders().get( "Export-Service"));

			      	if( elements != null)
			      	{
			      		int eleSize = elements.length;
			      		for( int j = 0; j < eleSize; j++)
			      		{
			      		
			      			if( elements[j].getValue().equals(iSVCs[i].getValue()))
			      			{
			      				if( appPrerequisites.add(bundleslist[k]))
			      				{
			      					found = true;
			      				}
			      			}
			      		}
			      	}
			      }
			      catch( Throwable e)
			      {
			      	// A bundle whose Export-Service header does not parse is logged and skipped,
			      	// and the search goes on with the next bundle.
			      	String msg = MessageFormat.format(Messages.getString("PlatformManagerPlugin.ManifestParseFailure"),
			      			new String[] { bundleslist[k].getSymbolicName() });

			      	String symbolicName = context.getBundle().getSymbolicName();

			      	IStatus status = new Status( IStatus.ERROR, symbolicName, 0, msg, e);

//				log the message into Eclipse log file
			      	Platform.getLog(context.getBundle()).log( status);
			      }
			}
		}
	}
//  helper method
	public static String getPluginName( String id) {

	        String name = null;

		// Static, so it reads the context from CorePlugin directly and scans all installed bundles
		// on each call.
		Bundle[] bundles = CorePlugin.getBundleContext().getBundles();
		int bSize = bundles.length;
		for (int i = 0; i < bSize; i++)
		{
			Bundle bundle = bundles[i];
			// The first bundle with this symbolic name wins; its Bundle-Name may be null, and no
			// match gives the localized unknown-name label.
			if (bundle.getSymbolicName() != null && bundle.getSymbolicName().equals(id)) {
				Dictionary dict = bundle.getHeaders();
				name = (String) dict.get("Bundle-Name");
				return name;
			}

		}
		return Messages.getString("PlatformManagerCore.UnknownPluginName");
	}

//	helpper method
	private void getRequiredBundles( ManifestElement[] rBundles)
	{
		Bundle[] bundleslist = (Bundle[]) context.getBundles();
		int rSize = rBundles.length;
		for( int i = 0; i < rSize; i++)
		{
			int bSize = bundleslist.length;
			for( int k = 0; k < bSize; k++)
			{
			
				// Matches on symbolic name only, so every installed version of a required bundle
				// is added.
				if( rBundles[i].getValue().equals( bundleslist[k].getSymbolicName()))
				{
					if( appPrerequisites.add(bundleslist[k]))
					{
						found = true;
					}
				}
			}
		}
	}
}
