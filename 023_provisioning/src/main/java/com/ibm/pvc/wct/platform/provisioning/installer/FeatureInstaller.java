package com.ibm.pvc.wct.platform.provisioning.installer;

import com.ibm.pvc.wct.platform.provisioning.ProvisioningPlugin;
import com.ibm.pvc.wct.platform.provisioning.ProvisioningUtils;
import com.ibm.pvc.wct.platform.provisioning.msgs.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.operations.IInstallFeatureOperation;
import org.eclipse.update.operations.IOperation;
import org.eclipse.update.operations.IOperationFactory;
import org.eclipse.update.operations.IOperationListener;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.standalone.InstallCommand;
import org.osgi.framework.BundleContext;

/**
 * Class responsible for installing the features
 */
public class FeatureInstaller implements Runnable, IOperationListener  {
	// List of features encoded in the provision_info.xml file
	// Can be null
	private Vector	features = null;
	// Features that have install errors
	private Vector	featuresWithErrors = null;
	// The bundleContext
	BundleContext context = ProvisioningPlugin.getBundleContext();
	// The plugin directory
	private String pluginDirectory = 
		ProvisioningUtils.getPluginDirectory(context.getBundle().getLocation());
	// Flag indicating if installation is complete
	private boolean done = false;
	// Flag indicating if there was an install error
	private boolean error = false;
	// Config file that is renamed to its backup name after the install
	private String configFile = null;
	// Flag indicating if a UI will be shown
	private boolean showUI = false;
	// Flag indicating if the program is restarted after provisioning
	private boolean doRestart = false;
	// File the collected error messages are written to
	private String errorFile = null;
	// Last logged message
	String message = null;
	// Last logged status
	Status status = null;
	// Collected error messages
	private StringBuffer errorMessage = null;
	// Flag indicating if features are installed one at a time
	private boolean useStandalone = false;
	// Flag indicating if the update site requires authentication
	private boolean siteAuthEnabled = false;
	// Feature currently being installed
	private OptionalFeature currentFeature = null;
	
	/**
	 * Constructor
	 * @param features list of features encoded in the provision_info.xml file
	 * @param configFile config file that is renamed to its backup name
	 */
	public FeatureInstaller(Vector features, String configFile, boolean showUI, boolean doRestart,
		boolean useStandalone, String errorFile, boolean siteAuthEnabled) {
		// Initialize
		this.features = features;
		this.configFile = configFile;
		this.showUI = showUI;
		this.doRestart = doRestart;
		this.useStandalone = useStandalone;
		this.errorFile = errorFile;
		this.siteAuthEnabled = siteAuthEnabled;
	}

	/**
	 * Installs the optional features
	 */
	public void run() {
		// Clear the error message
		errorMessage = new StringBuffer("");
		
		// Check if the list is empty
		if (features == null || features.size() == 0) {
			done = true;
			cleanup();
			finish();
		}
		// Continue the install
		else {
			siteInstall(null);
			cleanup();
			finish();
		}
	}
	
	/**
	 * Installs the features based on the site descriptor
	 * @param monitor progress monitor
	 */
	private void siteInstall(IProgressMonitor monitor)	{
		// Check if site requires authentication
		if(this.siteAuthEnabled) {
			// This replaces the JVM-wide default authenticator, so every later HTTP authentication
			// challenge in the process reaches it; only the update site host of whichever feature
			// is current is answered with that feature's credentials.
			Authenticator.setDefault(
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						message = new StringBuffer("Authenticating to site host: ")
							.append(getRequestingSite()).toString();
						status = new Status(IStatus.INFO,context.getBundle().getSymbolicName(), 
							IStatus.OK, message, null);
						Platform.getLog(context.getBundle()).log(status);
						// The credentials come from currentFeature, which must already be set by
						// the time the site asks for them; both install paths set it before any
						// site is contacted.
						try {
							String siteHost = new URL(currentFeature.getUrl()).getHost();
							if (getRequestingHost() == null || !getRequestingHost().equalsIgnoreCase(siteHost)) {
								return null;
							}
						} catch (MalformedURLException e) {
							return null;
						}
						return(getSiteCredentials());
					}
				}
			);
		}
		
		// Invoke standalone install if requested
		if (this.useStandalone) {
			// Perform installs one at a time
			doStandaloneInstall(monitor);
		}
		// Invoke batch install
		else {
			// Perform installs in a batch
			doBatchInstall(monitor);
		}
		done = true;
	}

	/**
	 * Rename the config file to its backup name and write the error file
	 */
	private void cleanup() {
		File errFile = null;
		FileWriter writer = null;
		File oldFile = new File(configFile);
		File newFile = new File(configFile + ProvisioningPlugin.BACKUP_EXTENSION);
		// The config file is always renamed, on success or failure and even with no features, so
		// the provisioning input is not picked up again; the result of renameTo is ignored.
		oldFile.renameTo(newFile);
		
		// Log error message
		if (errorFile != null && errorMessage.length() > 0) {
			errFile = new File(errorFile);
			try {
				writer = new FileWriter(errFile);
				writer.write(errorMessage.toString());
				writer.close();
			} catch (IOException e) {
				// This logs the last recorded message, not the IOException, so the log entry
				// carries whatever text was logged before.
				status = new Status(IStatus.ERROR,context.getBundle().getSymbolicName(),
					IStatus.OK, message, null);
				Platform.getLog(context.getBundle()).log(status);
			}
		}
	}

	
	/**
	 * Install each feature separately. Perform the install using 
	 * the org.eclipse.update.standalone.InstallCommand class.
	 */
	private void doStandaloneInstall(IProgressMonitor monitor) {
		IPlatformConfiguration config = 
    		ConfiguratorUtils.getCurrentPlatformConfiguration();
		
		for (int i = 0; i < features.size(); i++) {
			Object object = features.get(i);
			if (object instanceof OptionalFeature) {
				OptionalFeature feature = (OptionalFeature)object;
				
				// Check if the feature is already installed
				IPlatformConfiguration.IFeatureEntry entry = 
					config.findConfiguredFeatureEntry(feature.getId());

				// Check if this feature is already installed
				if (entry != null && 
						entry.getFeatureIdentifier().equals(feature.getId()) && 
						entry.getFeatureVersion().equals(feature.getVersion())) {
					message = MessageFormat.format(
						Messages.getString("PlatformProvisioning.FeatureAlreadyInstalled"), 
						new String[] {feature.getId(), feature.getVersion() });
					status = new Status(IStatus.INFO, context.getBundle().getSymbolicName(), 
						IStatus.OK, message, null);
					Platform.getLog(context.getBundle()).log(status);
					continue;
				}
				// Feature doesnt exist
				// Perform the install
				else {
					try {
						InstallCommand installCmd = 
							new InstallCommand(feature.getId(), 
							feature.getVersion(), feature.getUrl(),
							ProvisioningUtils.getSharedApplicationDirectory(),
							"false");
						// Set before running the command so that an authentication challenge
						// raised during the install answers with this feature's credentials.
						currentFeature = feature;
						boolean rc = installCmd.run();
						// Log message
						if (!rc) {
							provisionError(feature, Messages.getString("PlatformProvisioning.InstallFeatureFailure"));
						} else {
							message = MessageFormat.format(
								Messages.getString("PlatformProvisioning.InstallFeatureSuccess"), 
								new String[] {feature.getId(), 
									feature.getVersion(), feature.getUrl(),
									ProvisioningUtils.getSharedApplicationDirectory()});
							status = new Status(IStatus.OK, context.getBundle().getSymbolicName(),
									IStatus.OK, message, null);
							Platform.getLog(context.getBundle()).log(status);
						}
					} catch (Exception e) {
						provisionError(feature, Messages.getString("PlatformProvisioning.InstallFeatureFailure"));
					}
				}
			}
		}
	}
	
	/**
	 * Batch install. Perform the install in a batch operation. This might lead
	 * to the automatic inclusion of some features.
	 * @param monitor
	 */
	private void doBatchInstall(IProgressMonitor monitor) {
		ConfiguratorUtils.getCurrentPlatformConfiguration();
    	
    	// Get the factory to create the install operation
    	IOperationFactory factory = OperationsManager
                .getOperationFactory();
    	
    	// Batch feature install operation
		IInstallFeatureOperation batchOperation[] =  
			new IInstallFeatureOperation[features.size()];
		 
		// Website
		ISite site = null;
		// URL for the feature to be loaded
		URL featuresUrl = null;
		// IFeature
		IFeature feature = null;
		// Install configuration
		IInstallConfiguration currentInstallConfiguration = null;
		// Configured sites list
		IConfiguredSite[] configuredSites = (IConfiguredSite[]) null;
		// Affinity feature site
		IConfiguredSite affinityFatureConfiguredSite = null; 
		// Local site
		IConfiguredSite localSite = null;
		// Flag for creating the site
		boolean localSiteCreated = false;
		// Local site file
		File localSiteFile = null;
		String sharedFeaturesDirectory = 
				new StringBuffer(String.valueOf(ProvisioningUtils.getSharedApplicationDirectory()))
					.append("/eclipse/").toString();
		
		try {
			/* list of configured sites */
			currentInstallConfiguration = 
				SiteManager.getLocalSite().getCurrentConfiguration();
			configuredSites = currentInstallConfiguration.getConfiguredSites();		
		} catch (CoreException e) {
			status = new Status(IStatus.ERROR,context.getBundle().getSymbolicName(),
				IStatus.OK, e.getMessage(), null);
			Platform.getLog(context.getBundle()).log(status);
			provisionError(null, e.getMessage());
			return;
			
		}
		
		/* find featureReferences 
		 * based on update site descriptor, get features (BatchedOperation) */
		for (int i = 0; i < features.size(); i++) {
			Object object = features.get(i);
			if (object instanceof OptionalFeature) {
				OptionalFeature feature2 = (OptionalFeature)object;
				
				// Set in case an exception is generated
				currentFeature = feature2;
				
				try {
					// Create the site
					site = SiteManager.getSite(new URL(feature2.getUrl()), monitor);
					
					// Get the IFeature object for this site
					featuresUrl = new URL(new StringBuffer(String.valueOf(feature2.getUrl()))
						.append("/").append("features")
						.append("/").append(feature2.getId())
						.append("_").append(feature2.getVersion())
						.append(".jar").toString());
					
					feature = site.createFeature(null, featuresUrl, monitor);
					
					/* Get the configured site based on the 
					 * affinity feature */
					affinityFatureConfiguredSite = 
						getAffinityFeatureSite(configuredSites, feature.getAffinityFeature());
					
					// Loop through configured sites
					// Use the configured site located in the shared features directory
					if (affinityFatureConfiguredSite == null) {
						for(int j=0; j < configuredSites.length ; j++) { 						
							// Every matching site is checked and the last match wins, because the
							// loop does not stop at the first one.
							if(configuredSites[j].getSite().getURL().toString().indexOf(sharedFeaturesDirectory) > -1)
								affinityFatureConfiguredSite = configuredSites[j];
						}						
					}
		    
					if (affinityFatureConfiguredSite == null) {
						// The local site is created at most once per batch and reused by every
						// later feature that has no affinity site.
						if (!localSiteCreated) {
							//local file site is where the product is installed
							localSiteFile = new File(ProvisioningUtils.getSharedApplicationDirectory());
							
							// The eclipse subdirectory is created before the configured site is
							// registered on the shared application directory.
							new File(localSiteFile.getAbsolutePath()+"/eclipse")
								.mkdirs();							
							
							// Create the local site, have it verified (which makes it updateable) and add it to the configuration
							localSite = currentInstallConfiguration.createConfiguredSite(localSiteFile);
							localSite.verifyUpdatableStatus();
							currentInstallConfiguration.addConfiguredSite(localSite);
							// Mark the site as created so later features reuse localSite instead
							// of registering a second site.
							localSiteCreated = true;
						} 
						
						affinityFatureConfiguredSite = localSite;
					}
				} catch (MalformedURLException e)
				{
					// This is an error during processing. Generate error and exit
					provisionError(feature2, e.getMessage());					
					return;
				} catch (CoreException e)
				{
					// Status code 42 signals a site access failure
					if (e.getStatus().getCode() == 42) {
						provisionError(feature2, e.getMessage(), true);	
					}
					else {					
						provisionError(feature2, e.getMessage());
					}
					// Any failure while resolving one feature stops the whole batch, and no
					// install operation is executed, including for features already resolved.
					return;
				}
				
				//Create an operation to install the feature and include it in the batch of features to install (features & version)
				batchOperation[i] = 
					factory.createInstallOperation(affinityFatureConfiguredSite, feature, null, null, null);
				
			}
		}
		
		
		// The array length equals the size of the feature list, so this check holds whenever run()
		// reached this point, even if slots are null.
		if (batchOperation.length > 0)  {
			//Create a batched operation, based on the install operation
			IOperation batchedInstallOperation = 
				factory.createBatchInstallOperation(batchOperation);
			
			try {
				// This object is passed as the listener, so afterExecute logs each feature as it
				// is installed.
				batchedInstallOperation.execute(monitor, this);
			} catch (CoreException e1) {
				status = new Status(IStatus.ERROR,context.getBundle().getSymbolicName(),
					IStatus.OK, e1.getMessage(), null);
				Platform.getLog(context.getBundle()).log(status);
				provisionError(null, e1.getMessage());
				return;
			} catch (InvocationTargetException e1) {
				status = new Status(IStatus.ERROR,context.getBundle().getSymbolicName(),
					IStatus.OK, e1.getMessage(), null);
				Platform.getLog(context.getBundle()).log(status);
				provisionError(null, e1.getMessage());
				return;
			}
		}
	}
    	
	
	/**
	 * Finish provisioning. Wait for the install to complete, then exit
	 * with a code telling whether the program needs to be restarted.
	 */
	private void finish() {
		// Check if the install thread is finished
		int rc = -1;
		// Busy-waits on done; when called from run() the install has already completed on this
		// thread, so the loop exits at once.
		while (!done) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}
		// Restart
		if (doRestart) {
			status = new Status(IStatus.INFO, context.getBundle().getSymbolicName(),
				IStatus.OK, "Fishined provisioning.  Restarting...", null);
			// The process exit code distinguishes the two outcomes, so whatever launched this
			// program can tell a restart request (23) from a plain exit (0).
			rc = 23; // Exit code requesting a restart
		}
		// Exit
		else {
			status = new Status(IStatus.INFO, context.getBundle().getSymbolicName(),
					IStatus.OK, "Fishined provisioning.  Exiting...", null);
			rc = 0;
		}
		// Log the message
		Platform.getLog(context.getBundle()).log(status);
		
		//Sleep for a few seconds before exiting
		try {
			// The exit is delayed by three seconds after logging the final status.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Exit the JVM
		System.exit(rc);
	}
	
	/**
	 * Log a message for a provisioning error.
	 * @param message message to be logged
	 */
	private void provisionError(OptionalFeature feature, String message) {
		provisionError(feature, message, false);
	}
	
	/**
	 * Log a message for a provisioning error.
	 * @param message message to be logged
	 */
	private void provisionError(OptionalFeature feature, String message, boolean siteAccessError) {
		// Set the error flag
		error = true;
		// Record error message
		if (siteAccessError) {
			// For a site access error the message text is formatted with no arguments, and feature
			// must not be null because its URL is appended.
			this.message = MessageFormat.format(message, null);
			errorMessage.append(new StringBuffer("Failed while accessing site: ")
			.append(feature.getUrl()).append("\n").toString());
		} else if (feature != null) {
			if (featuresWithErrors == null)
				featuresWithErrors = new Vector();
			featuresWithErrors.add(feature);
			this.message = MessageFormat.format(
					message, 
				new String[] {feature.getId(), 
					feature.getVersion(), feature.getUrl(),
					ProvisioningUtils.getSharedApplicationDirectory() });
			// This uses the same jar URL layout as doBatchInstall, so the error file names the
			// exact artifact that failed.
			String featureUrl = new StringBuffer(String.valueOf(feature.getUrl()))
				.append("/").append("features")
				.append("/").append(feature.getId())
				.append("_").append(feature.getVersion())
				.append(".jar").toString();
			errorMessage.append(new StringBuffer("Failed while installing feature: ")
				.append(featureUrl).append("\n").toString());
		} else {
			// With no feature, the raw message goes into the error file while the log reuses the
			// previous this.message.
			errorMessage.append(new StringBuffer(String.valueOf(message)).append("\n").toString());
		}
		status = new Status(IStatus.ERROR, context.getBundle().getSymbolicName(),
				IStatus.OK, this.message, null);
		Platform.getLog(context.getBundle()).log(status);
	}
	
	/**
	 * Operation listener: execute after each operation
	 */
	public boolean afterExecute(IOperation operation, Object data) {
		if (!(operation instanceof IInstallFeatureOperation)) return true;
		
		IInstallFeatureOperation featureOperation = 
			(IInstallFeatureOperation) operation;
		IFeature feature = featureOperation.getFeature();
		IIncludedFeatureReference featureReferences[] = 
			null;
		
		this.message = 
			new StringBuffer("Installed feature: ")
				.append(featureOperation.getFeature().getVersionedIdentifier().toString())
				.toString();
		try {
			featureReferences = feature.getIncludedFeatureReferences();
			// Each included feature is appended on its own line, so one log entry records
			// everything the batch pulled in.
			if(featureReferences.length > 0) {
				for(int i = 0; i < featureReferences.length; i++) {
					this.message = 
						this.message + 
						("\n\tand included feature: " + 
						featureReferences[i].getVersionedIdentifier()	.toString());
				}	
			}
		} catch (CoreException e) {		
			e.printStackTrace();
		}
		status = new Status(IStatus.INFO, context.getBundle().getSymbolicName(),
				IStatus.OK, this.message, null);
		Platform.getLog(context.getBundle()).log(status);	

		return true;
	}

	
	/**
	 * Operation listener: execute before each operation
	 */
	public boolean beforeExecute(IOperation operation, Object data) {
		return true;
	}

	/**
	 * Find the configured site containing the affinity feature.
	 * @param configuredSites configured sites
	 * @param affinityFeatureId is the id of the affinity feature
	 * @return a configuredSite which contains the affinityFeatureId
	 */
	public IConfiguredSite getAffinityFeatureSite(IConfiguredSite[] configuredSites, String affinityFeatureId) throws CoreException {
		IFeatureReference [] features = null;
		IFeatureReference feature = null;
		IConfiguredSite   site = null;
		
		for(int i = 0; i < configuredSites.length; i++) {
			features = configuredSites[i].getFeatureReferences();
			for(int j=0; j < features.length; j++) {
				feature = features[j];
				// getFeature(null) resolves each reference, which may throw CoreException; only
				// the identifier is compared, so any version matches.
				if(feature.getFeature(null).getVersionedIdentifier()
						.getIdentifier().equals(affinityFeatureId)) {
					site = configuredSites[i];
					// This break leaves only the inner loop, so a match in a later configured site
					// overrides an earlier one.
					break;
				}
			}
		}
		return site;
	}
	
	/**
	 * Return the site credentials.
	 */
	final PasswordAuthentication getSiteCredentials() {
		PasswordAuthentication pwdAuth = 
			null;

		// Return the new PasswordAuthentication object
		pwdAuth = new PasswordAuthentication(this.currentFeature.getSiteUsername(),
				this.currentFeature.getSitePassword().toCharArray());
		return pwdAuth;
	}
}
