package com.ibm.pvc.osgiagent.protocol.agentadaptor.https;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
* SSL Enabler will handle SSL Certificates or SSL Handshakes.
* If security is not required, you may set the SSL handshake mode so that
* the SSL certificates are not required but a handshake will still occur.
*/

public class SSLEnablerActivator implements BundleActivator, ManagedService, ServiceTrackerCustomizer, BundleListener {
	
	/**
	 * Set in start. The static helpers use it, so they work only after the bundle has started.
	 */
	protected static BundleContext bc = null;
	/**
	 * Replaced in start by a LogTracker bound to this bundle's context; until then the agent's log
	 * is used.
	 */
	private static LogTracker log = OSGiAgentBundleActivator.log;

	/**
	 * Save the protocol handler property value in a convenient place.
	 */
	private static final String PROTOCOLHANDLER = System.getProperty(SSLEnablerConstants.PROTOCOL_HANDLER_KEY);

	/**
	 * Save the ConfigurationAdmin class in a convenient place.
	 */
	private static final String CMADMIN_CLASS = (SSLEnablerActivator.configurationAdminClass == null) ? (SSLEnablerActivator.configurationAdminClass = loadClass("org.osgi.service.cm.ConfigurationAdmin")).getName() : SSLEnablerActivator.configurationAdminClass.getName();
	
	
	/**
	 * Registration for the Managed Service
	 */
	protected ServiceRegistration managedServiceRegistration = null;
	
	/**
	 * Configuration Admin Tracker
	 */
	ServiceTracker cmTracker = null;


	
	/*
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */

	public void start(BundleContext bc) throws Exception {
		SSLEnablerActivator.bc = bc;
		// get the 'adapted' log
		SSLEnablerActivator.log = new LogTracker(SSLEnablerActivator.bc, System.err);

		// set up tracking for ConfigurationAdmin service
		cmTracker = new ServiceTracker(SSLEnablerActivator.bc, CMADMIN_CLASS, this);
		// Opening the tracker calls addingService for any ConfigurationAdmin already registered,
		// which registers the managed service.
		cmTracker.open();
	} // end-method
	
	
	/*
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		log.log(log.DEBUG, "ENTRY");

		// The tracker is closed before the managed service is unregistered. The log is closed
		// last, so nothing may log after it.
		cmTracker.close();

		// Unregister the Managed Service.
		if (managedServiceRegistration != null) {
			managedServiceRegistration.unregister();
			managedServiceRegistration = null;
		}
		
		log.log(log.DEBUG, "EXIT");
		log.close(); // make sure log owns 'close' responsibility!
	}
	
	
	/*
	 * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(Dictionary properties) throws ConfigurationException {
		// Logs the properties with the trust password masked in a copy; the caller's dictionary is
		// not changed. The values are not applied here. Connections read the configuration again
		// each time through getDictionary.
		log.log(log.DEBUG, "ENTRY");
		// Mask the trust store password before logging the properties
		Dictionary logged = properties;
		if (properties != null && properties.get(SSLEnablerConstants.CM_TRUST_PASSWORD) != null) {
			logged = new Hashtable();
			for (Enumeration keys = properties.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				logged.put(key, properties.get(key));
			}
			logged.put(SSLEnablerConstants.CM_TRUST_PASSWORD, "****");
		}
		log.log(log.DEBUG, "properties = " + logged);

		// Null properties mean no configuration exists yet.
		if ((bc != null) && properties == null) {
			return;
		}
		log.log(log.DEBUG, "EXIT");

	}
	
	
	// ServiceTrackerCustomizer interface

	/**
	 * Capture configuration admin service.
	 */
	public Object addingService(ServiceReference serviceReference) {
		log.log(log.DEBUG, "ENTRY");
		String[] classNames = null;
		ConfigurationAdmin confAdm = null;

		// Registers the managed service for each matching class name. Returning null tells
		// ServiceTracker not to track this reference, so modifiedService and removedService are
		// not called for it.
		classNames = (String[]) serviceReference.getProperty(Constants.OBJECTCLASS);
		for (int i = 0; i < classNames.length; i++) {
			if (classNames[i].equals(CMADMIN_CLASS)) {
				registerManagedService();
			}
		}

		log.log(log.DEBUG, "EXIT");
		return confAdm;
	}

	/*
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference reference, Object service) {
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "EXIT");
	}
	
	/*
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference reference, Object service) {
		log.log(log.DEBUG, "ENTRY");
		// nothing to do at this point
		log.log(log.DEBUG, "EXIT");
	}
	
	// BundleListener interface
	
	public void bundleChanged(BundleEvent event) {
		log.log(log.DEBUG, "ENTRY");

		log.log(log.DEBUG, "EXIT");

	}

	/**
	 * Register the Managed Service.
	 *
	 */
	protected void registerManagedService() {
		log.log(log.DEBUG, "ENTRY");
		String mode;
		Dictionary newDictionary = null;

		// Check to see if the values are already set in the CM
		if ((newDictionary = getDictionary(SSLEnablerConstants.MANAGEDSERVICEPID)) != null &&
				newDictionary.get(SSLEnablerConstants.CM_TRUST_PATH) != null
				&& !newDictionary.get(SSLEnablerConstants.CM_TRUST_PATH).equals("")
				&& newDictionary.get(SSLEnablerConstants.CM_TRUST_PASSWORD) != null
				&& newDictionary.get(Constants.SERVICE_VENDOR)  != null
				&& newDictionary.get("service.description") != null) {
			log.log(log.DEBUG, "CM Values are set, bypassing");
			managedServiceRegistration = bc.registerService(
					((managedServiceClass == null) ? (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), this, (java.util.Dictionary) newDictionary
					);
			setDictionary(SSLEnablerConstants.MANAGEDSERVICEPID, newDictionary);
			return;
		}
		
		log.log(log.DEBUG, "CM Values are NOT already set");
		Dictionary theDictionary = new Hashtable();
		// The default location for the Trust Store file
		String defaultPathAndFile = SSLEnablerConstants.USER_HOME + SSLEnablerConstants.FILE_SEPARATOR + SSLEnablerConstants.DEFAULT_TRUST_FILE_NAME;

		try {
			log.log(log.DEBUG, "Looking for file located in user.home: " + defaultPathAndFile);

			// The trust store is searched first in user.home, then in the current directory. If
			// neither has it, the path stays empty and the error is only logged: as a stack trace
			// when sslenabler.debug is "true", otherwise as a debug line. Registration goes on
			// with the empty path.
			if (new File(defaultPathAndFile).exists()) {
			// The Trust Store is located in the 'user.home' directory 				
			}
			else {
				// Otherwise look in the current working directory
				defaultPathAndFile = "." + SSLEnablerConstants.FILE_SEPARATOR + SSLEnablerConstants.DEFAULT_TRUST_FILE_NAME;
				log.log(log.DEBUG, "Looking for file in ."+SSLEnablerConstants.FILE_SEPARATOR+": " + defaultPathAndFile);
				if (new File(defaultPathAndFile).exists()) {
				}
				else {
					// The Trust Store could not be found
					defaultPathAndFile = "";
					throw new FileNotFoundException("Please place the Trust Store file in the correct location.");
				} // end-if
			} // end-if
		} catch (FileNotFoundException exFNF) {
			if (("true").equalsIgnoreCase(System.getProperty(SSLEnablerConstants.SSL_DEBUG, "false"))) {
				exFNF.printStackTrace();
			} else {
				log.log(log.DEBUG, exFNF.toString());
			}
		}
		log.log(log.DEBUG, "Truststore location was set to : " + defaultPathAndFile);
	
		// On this path the stored path and password are replaced by defaults; only a stored mode
		// is kept.
		theDictionary.put(Constants.SERVICE_VENDOR, SSLEnablerConstants.VENDOR);
		theDictionary.put("service.description", SSLEnablerConstants.PROJECTNAME);
		theDictionary.put(Constants.SERVICE_PID, SSLEnablerConstants.MANAGEDSERVICEPID);
		theDictionary.put(SSLEnablerConstants.CM_TRUST_PATH, defaultPathAndFile);
		theDictionary.put(SSLEnablerConstants.CM_TRUST_PASSWORD, SSLEnablerConstants.DEFAULT_TRUST_PASSWORD);

		// check to see if the mode was set
		mode = (String)(getDictionary(SSLEnablerConstants.MANAGEDSERVICEPID)).get(SSLEnablerConstants.CM_SSL_MODE);
		if (mode == null)
			// default to 'certificates'
			theDictionary.put(SSLEnablerConstants.CM_SSL_MODE, SSLEnablerConstants.MODE_CERTIFICATES);
		else
			theDictionary.put(SSLEnablerConstants.CM_SSL_MODE, mode);

		managedServiceRegistration = bc.registerService(
				((managedServiceClass == null) ? (managedServiceClass = loadClass("org.osgi.service.cm.ManagedService")) : managedServiceClass).getName(), this, (java.util.Dictionary) theDictionary
				);

		// Writing the configuration makes ConfigurationAdmin call updated on this service.
		setDictionary(SSLEnablerConstants.MANAGEDSERVICEPID, theDictionary);
		log.log(log.DEBUG, "EXIT");
	} // end-method
	
	/**
	 * Configure this URLConnection to have the SSL properties set.
	 * 
	 * @param connection the HttpsURLConnection
	 */
	public static void configureHttpsUrlConnection(HttpsURLConnection connection) {
			// Called for every HTTPS connection, so a configuration change applies to the next
			// connection. Mode names are compared case-sensitively. A missing configuration, a
			// null mode or an unknown mode leaves the JVM defaults in place.
			Dictionary properties = getDictionary(SSLEnablerConstants.MANAGEDSERVICEPID);
			if (properties == null)
				// No configuration available, leave the connection as is.
				return;

			String mode = ((String)properties.get(SSLEnablerConstants.CM_SSL_MODE));
			if ( (mode != null) && (mode.equals(SSLEnablerConstants.MODE_TRUST_ALL)) ) {
				// Trust all mode accepts any server.
				initSSLTrustAll(connection);
			} else if ( (mode != null) &&  (mode.equals(SSLEnablerConstants.MODE_CERTIFICATES)) ) {
				// Use the certificates of the configured trust store.
				initSSLCertificates(connection);
			} else { // Any other option
				// We will print a log message if SSL was not configured
				log.log(log.DEBUG, "SSL was disabled.  Mode = " + mode);
				return;
			} // end-if
	} // end-method

	/**
	 * This is not a recommended secure processing.
	 * The initSSLTrustAll will make the SSLProvider handshake with any solicited URL.
	 * 
	 * @param connection the HttpsURLConnection
	 */
	private static void initSSLTrustAll(HttpsURLConnection connection) {
		log.log(log.DEBUG, "ENTRY");

			try {
				// A missing protocol handler property is only logged; setup continues.
				if (PROTOCOLHANDLER == null) {
					// Protocol handler was never configured to point at the JSSE
					Exception exHandler = new Exception("Please set the Protocol Handler properties");
					throw exHandler;
				}
			} catch (Exception e) {
				log.log(log.DEBUG, e.toString());
			}

			// Create a trust manager that does not validate certificate chains.
			// This is insecure and accepts any server.
			TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
					return null;
					}

					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					}

					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					}
				} };

			// Install the all-trusting trust manager
			try {
				// A new context is built for each connection. If it cannot be built, the error is
				// printed and the connection keeps its default socket factory.
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new java.security.SecureRandom());
				connection.setSSLSocketFactory(sc.getSocketFactory());
				connection.setHostnameVerifier(
						new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) {
								return true;
							}
						});
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} catch (KeyManagementException ex) {
				ex.printStackTrace();
			}
			
			log.log(log.DEBUG, "EXIT");
	} // end-method


	/**
	 * Loads the configured trust store and links it to the secure socket of the
	 * connection, so that SSL checks the server certificates during the handshake.
	 * 
	 * @param connection the HttpsURLConnection
	 */
	private static void initSSLCertificates(HttpsURLConnection connection) {
		log.log(log.DEBUG, "ENTRY");

			// Any failure here is logged and the connection keeps its default settings; nothing
			// reaches the caller. This covers a missing file, an unset handler property, a null
			// path or password, and a wrong password.
			try {
				Dictionary properties = getDictionary(SSLEnablerConstants.MANAGEDSERVICEPID);
				String trust_path = (String)(properties.get(SSLEnablerConstants.CM_TRUST_PATH));
				String trust_password = null;

				// Check to see if the keystore exists
				File check = new File(trust_path);
				log.log(log.DEBUG, "Looking for the file at location: " + trust_path + " found?: " + check.exists());
				if (! check.exists())
					throw new FileNotFoundException("Please place the Trust Store file in the correct location.");

				if (PROTOCOLHANDLER == null) {
					// Protocol handler was never configured to point at the JSSE.
					Exception exHandler = new Exception("Please set the Protocol Handler properties");
					throw exHandler;
				}

				// The trust store must be of type JKS. The trust managers use the platform's
				// default algorithm.
				KeyStore ks = KeyStore.getInstance("JKS");
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust_password = (String)(properties.get(SSLEnablerConstants.CM_TRUST_PASSWORD));
				ks.load(new FileInputStream(trust_path), trust_password.toCharArray());
				tmf.init(ks);
				SSLContext ctx = SSLContext.getInstance("SSL");
				ctx.init(null, tmf.getTrustManagers(), null);
				connection.setSSLSocketFactory(ctx.getSocketFactory());
				connection.setHostnameVerifier(
						new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession session) {
								// A host is accepted when the session's peer host begins with the
								// requested hostname. Certificate checks are done by the trust
								// managers above.
								if (session.getPeerHost().startsWith(hostname))
									return true;
								else
									return false;
							} // end-method
						} // end-class
				); // end-method

			} catch (Exception e) {
				log.log(log.DEBUG, e.toString());
			}

		log.log(log.DEBUG, "EXIT");
		return;

	} // end-method
	
	/**
	 * Sets the updated service properties to the service registration.  Triggers
	 * the 'updated' method to be invoked.
	 *
	 * @param service_pid service persistent identifier
	 * @param newDictionary the new properties
	 */
	public static void setDictionary(String service_pid, Dictionary newDictionary) {
		// The configuration is bound to the location of the bundle that registered the PID; if
		// nothing is registered, the location is null. Only the first reference is used, and
		// failures are ignored silently.
		log.log(log.DEBUG, "ENTRY");
		String location = null;
		
		ConfigurationAdmin configAdmin = null;

		try {
			ServiceReference[] references = bc.getServiceReferences((String) null,
					"(" + Constants.SERVICE_PID + "=" + service_pid + ")");
			// We must first ensure that the service is not null,
			// then we can get the bundle's location.
			if (references != null) {
				ServiceReference reference = references[0];
				if (reference != null)
				location = reference.getBundle().getLocation();
			}
			ServiceReference configurationAdminReference = null;

				if ((configurationAdminReference =
						bc.getServiceReference(CMADMIN_CLASS)) != null) {
						configAdmin = (ConfigurationAdmin) bc.getService(configurationAdminReference);
				} // end-if
			if (configAdmin != null) {
				Configuration config = null;
				try {
					// using the pid and location
					config = configAdmin.getConfiguration(service_pid,location);
					if (config.getProperties() == null) {
					}
					// The update makes ConfigurationAdmin call updated on the managed service.
					config.update(newDictionary);
				} catch (Exception e) {
				}
			} //end-if configAdmin
		} catch (InvalidSyntaxException e) {
		}
		log.log(log.DEBUG, "EXIT");
	} // end-method

	/**
	 * This method will extract the configuration properties of a service.
	 * 
	 * @param service_pid service persistent identifier
	 * @return dictionary containing the configuration properties
	 */
	public static Dictionary getDictionary(String service_pid) {
		// Returns null when ConfigurationAdmin is unavailable or the lookup fails. Returns an
		// empty Hashtable when a configuration exists without properties.
		log.log(log.DEBUG, "ENTRY");
		Dictionary properties = null;
		String location = null;
		
		ConfigurationAdmin configAdmin = null;
		
		try {
			ServiceReference[] references = bc.getServiceReferences((String) null,
					"(" + Constants.SERVICE_PID + "=" + service_pid + ")");
			// If the references variable is not null, then we can
			// extract the ServiceReference from the array
			// and then extract the bundle's location.
			if (references != null) {
				ServiceReference refer = references[0];
				if (refer != null)
				location = refer.getBundle().getLocation();
			}
			ServiceReference configurationAdminReference = null;

				if ((configurationAdminReference =
						bc.getServiceReference(CMADMIN_CLASS)) != null) {
				configAdmin = (ConfigurationAdmin) bc.getService(configurationAdminReference);
			} // end-if

			if (configAdmin != null) {
				Configuration config = null;
				try {
					config = configAdmin.getConfiguration(service_pid,location);
					properties = config.getProperties();
					if (properties == null) {
						properties = new Hashtable();
					}
				} catch (Exception e) {
				}
			} // end-if configAdmin
		} catch (InvalidSyntaxException e) {
		}
		log.log(log.DEBUG, "EXIT");
		return properties;
	} // end-method

	static Class configurationAdminClass; // used to cache Class for org.osgi.service.cm.ConfigurationAdmin
	static Class managedServiceClass; // used to cache Class for org.osgi.service.cm.ManagedService

	/**
	 * Converts ClassNotFoundException into the unchecked NoClassDefFoundError so this can run
	 * inside static field initializers.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} // end-try
	} // end-method
	
} // end-class
