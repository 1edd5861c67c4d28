package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.config.KeyLocatorConfig;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import org.osgi.framework.Bundle;

/**
 * This class provides a number of keystore related utility methods.
 */
public class KeyStoreSupport {

	private final static String clsName = KeyStoreSupport.class.getName();

	private static final int STATUS_OK = 0;
	private static final int STATUS_CERT_ERROR = 1;
	private static final int STATUS_KEYID_ERROR = 2;
	private static final int STATUS_KEY_ERROR = 4;
	
	/**
	 * Constants used in generating KeyId from certificate or public key
	 */
	// Tag expected at the start of the encoded key
	private static final byte BER_SEQUENCE = 0x30;
	
	// Tag of the subjectPublicKey value
	private static final byte BER_BITSTRING = 0x03;	

	/**
	 * Number of miliseconds in 1 day.
	 */
	private static final long DAYS_IN_MS = 24 * 3600 * 1000;
	
	// 60 days in milisecond
	private static final long DEFAULT_MS_BEFORE_EXPIRE_WARNING = 5184000000L; 

	/**
	 *  Hashtable used to save key related information, keyed by key name
	 */
	protected final Hashtable _keylist = new Hashtable();
	
	/**
	 *  Hashtable used to map base64 encoded KeyId to key name
	 */
	private final Hashtable _b64KeyId2KeyName = new Hashtable();
	
	/**
	 *  Hashtable used to map Subject DN to key name
	 */
	private final Hashtable _subject2KeyName = new Hashtable();

	/**
	 *  Hashtable used to map encoded Certificate to key name
	 */
	private final Hashtable _cert2KeyName = new Hashtable();
	
	/**
	 * Flag indicating whether this instance has loaded the keystore
	 */
	private boolean _isLoad;
	
	/**
	 * <code>Bundle</code> for this plugin
	 */
	private Bundle _bundle;
	
	/**
	 * An instance of <code>WSSConstants</code>
	 */
	private WSSConstants _consts;
	
	/**
	 * <code>KeyStoreConfig</code> object as seen by the xml configuration file
	 */
	private KeyLocatorConfig.KeyStoreConfig _ksconfig;

	/**
	 * An array of <code>KeyInformationConfig</code> objects
	 */
	private KeyLocatorConfig.KeyInformationConfig[] _kiconfigs;
	
	/**
	 * The amount of time to display warnings when the key or certificate is about to expire.
	 */
	private long _msBeforeExpireWarning;

	private KeyStoreSupport() {
	}
	
	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
	}
	
	public static KeyStoreSupport newInstance() {
		return new KeyStoreSupport();
	}
	
	/**
	 * Initialize this instance with the configuration of a KeyLocator.
	 * 
	 * @param	bundle			The Bundle for this plugin module.
	 * @param	consts			The instance of WSSConstants	
	 * @param	ksconfig		The KeyStoreConfig object for this KeyLocator
	 * @param	kiconfigs		The KeyInformationConfig objects for this KeyLocator
	 * @param	daysBeforeExpireWarning	Days before expiration to start warning; a negative value selects the default of 60 days
	 */
	public void init(Bundle bundle, WSSConstants consts, 
					 KeyLocatorConfig.KeyStoreConfig ksconfig, KeyLocatorConfig.KeyInformationConfig[] kiconfigs,
					 long daysBeforeExpireWarning) {		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("> init(");
			sbuff.append("Bundle bundle, WSSConstants consts, ");
			sbuff.append("KeyStoreConfig ksconfig[").append(ksconfig).append("], ");
			sbuff.append("KeyInformationConfig[] kiconfigs[").append(kiconfigs).append("], ");
			sbuff.append("long daysBeforeExpiration[").append(daysBeforeExpireWarning).append("])");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		_bundle = bundle;
		_consts = consts;
		_ksconfig = ksconfig;
		_kiconfigs = kiconfigs;
		
		if (daysBeforeExpireWarning < 0) {
		    _msBeforeExpireWarning = DEFAULT_MS_BEFORE_EXPIRE_WARNING;
		} else {
		    _msBeforeExpireWarning = daysBeforeExpireWarning * DAYS_IN_MS;
		}
			
		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("< init(Bundle, WSSConstants, KeyStoreConfig, ");
			sbuff.append("KeyInformationConfig[], boolean, long)");
			Logger.log(4, clsName, sbuff.toString());
		}
	}

	/**
	 * Load the keystore and populate the key(s/ pairs) specified in the configuration file.
	 * 
	 * @throws WSSException
	 *		Thrown if loading the keystore failed.
	 * 
	 */
	private synchronized void load() throws WSSException {
		// Loading runs at most once per instance; _isLoad is set even when there is no keystore
		// configuration, so later calls never retry.
		if (_isLoad) {
			return;
		}

		if (_ksconfig != null) {
			String ksType = _ksconfig.getType();
			String ksPath = _ksconfig.getPath();
			String ksPass = _ksconfig.getPassword();
			InputStream instream = null;
			
			//
			// If _ksconfig.getPath() returns an empty path, then we do not need to load
			// a keystore file at any location.
			//
			if (ksPath != null && ksPath.length() > 0) {
				//
				// Without a bundle the keystore is read as a class resource. Otherwise it
				// is taken from the bundle if it is found there, and from the file system
				// if it is not.
				// 
				if (_bundle == null) {
					// Without a bundle the path is resolved as a class resource, relative to this
					// class's package unless it starts with "/".
					instream = getClass().getResourceAsStream(ksPath); 						
				} else if (_bundle.getResource(ksPath) != null) {
					URL url = _bundle.getResource(ksPath);    		
					try {
						// An open failure is swallowed, leaving instream null; the warning below
						// reports it and the keystore is then loaded from a null stream.
						instream = url.openStream();
					} catch (IOException e) {
					}						
				} else {
					try {
						// A missing file is likewise swallowed, so a bad path does not stop
						// loading.
						instream = new FileInputStream(ksPath);  
					} catch (FileNotFoundException e) {
					}			
				}
			}
			
			// The missing-keystore message is logged only when info logging is on; load continues
			// either way.
			if (instream == null && Logger.isInfoLogged()) {
				// Issue warning message if we failed to find the keystore file			
	    		String localstr = Messages.getString("8185", ksPath);
	    		Logger.log(3, clsName, localstr);		    		
			} 
			
			// With KeyInformation entries only the configured aliases are loaded, under their key
			// names; without them every alias is loaded as a certificate only, with no public or
			// private key.
			if (_kiconfigs != null && _kiconfigs.length > 0) {
				load(instream, ksPath, ksType, ksPass);
			} else {	
				loadCert(instream, ksPath, ksType, ksPass);
			}
		}
		
		// The flag is set only after a successful load; if load throws, the next lookup tries
		// again.
		_isLoad = true;
	}
	
	private void loadCert(InputStream instream, String ksPath, String ksType, String ksPass)
		throws WSSException {

		// Load keystore
		char[] kspass = null;
		// An empty password is passed as null, so KeyStore.load skips its integrity check.
		if (ksPass != null && ksPass.length() != 0) {
			kspass = ksPass.toCharArray();
		}	
		
		try {
			KeyStore keyStore = KeyStore.getInstance(ksType);
			// KeyStore.load with a null stream gives an empty keystore rather than failing, so the
			// alias loops below then find nothing.
			keyStore.load(instream, kspass);

			// Populate certs
			Enumeration all = keyStore.aliases();
			while (all.hasMoreElements()) {
				String alias = all.nextElement().toString();
				Certificate cert = keyStore.getCertificate(alias);

				int status = STATUS_OK;
				String errorMessage = null;

				// Aliases without an X.509 certificate are skipped and cannot be found by any
				// lookup.
				if (cert != null && cert instanceof X509Certificate) {
					X509Certificate x509cert = (X509Certificate)cert;
					
					// Certificates are keyed by their encoded bytes wrapped in ByteArray, so
					// getKeyInfoByCert must pass a ByteArray of the same encoding.
					_cert2KeyName.put(
							new ByteArray(cert.getEncoded()), 
							alias); 
					
					String subjectDN = x509cert.getSubjectDN().getName();
					String encSubjectDN = X509Data.encodeDName(subjectDN);
					// The subject map holds the encoded DN, so getKeyInfoBySubjectDN must be
					// called with the encoded form; a second alias with the same subject replaces
					// the first.
					_subject2KeyName.put(encSubjectDN, alias); 

					//
					// Make sure the certificate is not expired
					//  
					long expDate = x509cert.getNotAfter().getTime();

					long timeleft = expDate - System.currentTimeMillis();
					if (timeleft < 0) {
						//
						// The certificate has expired. 
						// Mark this key as unusable. 
						// 
						status ++;
						errorMessage = 
								Messages.getString("8101", new Object[] {subjectDN, alias, ksPath, Long.toString(timeleft)});
					}
					
					// Expired certificates are still stored, so a lookup finds them and fails only
					// when a key or certificate getter is called.
					_keylist.put(
							alias, 
							new KeyInformation(
									ksPath,
									alias,
									alias,
									null, 	// public key
									null,	// private key
									cert,
									subjectDN,
									encSubjectDN,
									null, // b64 keyId
									status,
									expDate,
									_msBeforeExpireWarning,	
									_consts.ERROR_INVALID_SECURITY,
									errorMessage));										
				}
			}
		} catch (KeyStoreException e) {
			String errMes = Messages.getString("8100", ksPath);
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes, e);
		} catch (Exception e) {
			String errMes = Messages.getString("8110", ksPath);
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes, e);
		}	
	}

	private void load(InputStream instream, String ksPath, String ksType, String ksPass)
		throws WSSException {
				
		// Load keystore
		char[] kspass = null;
		if (ksPass != null && ksPass.length() != 0) {
			kspass = ksPass.toCharArray();
		}
		
		try {
			KeyStore keyStore = KeyStore.getInstance(ksType);
			keyStore.load(instream, kspass);

			// Populate key/cert
			int len = _kiconfigs.length;
			for (int i = 0; i < len; i ++) {
				KeyLocatorConfig.KeyInformationConfig ki = _kiconfigs[i];

				String keyname = ki.getName();
				String alias = ki.getAlias();

				// isKeyEntry is checked before the certificate so that a private key with no
				// certificate can still be stored by the branch further down.
				boolean isPrivateKey = keyStore.isKeyEntry(alias);
				Certificate cert = keyStore.getCertificate(alias);

				Key privateKey = null;				
				Key publicKey = null;
				
				byte[] keyId = null;      
								
				WSSKey wssPublicKey = null;				
				WSSKey wssPrivateKey = null;
				String b64KeyId = null;
															
				int status = STATUS_OK;
				// -1 marks "no expiration known"; checkExpiration skips entries whose expiration
				// is negative.
				long expDate = -1;
				String errorMessage = null;
				
				if (cert != null && cert instanceof X509Certificate) {
					X509Certificate x509cert = (X509Certificate)cert;
					
					_cert2KeyName.put(
							new ByteArray(cert.getEncoded()), 
							keyname); 

					String subjectDN = x509cert.getSubjectDN().getName();
					String encSubjectDN = X509Data.encodeDName(subjectDN);
					_subject2KeyName.put(encSubjectDN, keyname);

					//
					// Make sure the certificate is not expired
					//  
					expDate = x509cert.getNotAfter().getTime();

					long timeleft = expDate - System.currentTimeMillis();
					if (timeleft < 0) {
						//
						// The certificate of KeyInformation key has expired. 
						// Mark this key as unusable. 
						// 
						status ++;
						errorMessage =
							Messages.getString("8101", new Object[] {subjectDN, alias, ksPath, Long.toString(timeleft)});
					} else {
						// The public key, KeyId and private key are taken only from an unexpired
						// certificate; an expired one leaves them all null.
						publicKey = cert.getPublicKey();
						wssPublicKey = new WSSKey(publicKey, _consts);

						// Generate KeyId
						//
						try {
							keyId = KeyStoreSupport.getKeyId(publicKey.getEncoded(), _consts);			
							
							b64KeyId = WSSUtils.encode_base64(keyId);

							_b64KeyId2KeyName.put(b64KeyId, keyname);
						} catch (Exception e) {
							// Even if the KeyId is not generated, the key/cert can still be 
							// used for signature/encryption using key name.
							status = STATUS_KEYID_ERROR; 
							errorMessage = e.getMessage();
						}
						
						if (isPrivateKey) {
							// we have a private key
							String kpass = ki.getKeyPass();
							
							char[] keypass = null;
							if (kpass != null && kpass.length() != 0) {
								keypass = kpass.toCharArray();
							}
							
							try {
								// A null key password is passed through to KeyStore.getKey when
								// none is configured.
								privateKey = keyStore.getKey(alias, keypass);

								// A null private key is only logged; the entry keeps status 0 and
								// getPrivateKey then returns null.
								if (privateKey == null) {										
									if (Logger.isInfoLogged()) {	
										String localstr =
			  									Messages.getString
			  										("8107",  
			  										new Object[] {alias, ksPath, alias, ksPath});
										Logger.log(3, clsName, localstr);
									}
								} else {
									wssPrivateKey = new WSSKey(privateKey, _consts);
								}
							} catch (NoSuchAlgorithmException e) {
								// Added rather than assigned so that a KeyId error already
								// recorded keeps its bit.
								status = status + STATUS_KEY_ERROR; 
								errorMessage = 
										Messages.getString(
										"8108", 
										new String[] {
												alias,
												ksPath,
												e.getClass().getName() + ": " + e.getMessage()							
										});
							} catch (KeyStoreException e) {
								status = status + STATUS_KEY_ERROR; 
								errorMessage = 
										Messages.getString(
										"8109", 
										new String[] {
												alias,
												ksPath,
												e.getClass().getName() + ": " + e.getMessage()
										}
										);
							}								
						}
					}
					
					_keylist.put(
							keyname, 
							new KeyInformation(
									ksPath,
									alias,
									ki.getName(),
									wssPublicKey,
									wssPrivateKey,
									cert,
									subjectDN,
									encSubjectDN,
									b64KeyId,
									status,
									expDate,
									_msBeforeExpireWarning,
									_consts.ERROR_INVALID_SECURITY,
									errorMessage));					
				} else if (isPrivateKey) {
	            	// Process the private key even if there's no associated cert since
	            	// the key is going to be looked up by keyname
		
		            // Use "keyname" instead of cert subject to store keyinfo
		            String subject = keyname; 
		            // The key name is encoded as if it were a DN; when encoding yields nothing,
		            // the raw key name is used as the subject key instead.
		            String encSubject = X509Data.encodeDName(subject);
		            if (encSubject == null || encSubject.length() == 0) {
		              encSubject = subject;
		            } 
		            
		            _subject2KeyName.put(encSubject, keyname);
		
		            String kpass = ki.getKeyPass();	            
		            char[] keypass = null;
		            if (kpass != null && kpass.length() != 0) {
		              keypass = kpass.toCharArray();
		            }
		
		            try {
		              privateKey = keyStore.getKey(alias, keypass);
		              if (privateKey == null) {										
							if (Logger.isInfoLogged()) {	
								String localstr =
		  									Messages.getString
		  										("8107",  
		  										new Object[] {alias, ksPath, alias, ksPath});
								Logger.log(3, clsName, localstr);
							}
		              }
		              // This runs even when getKey returned null, so both key fields may hold a
		              // WSSKey wrapping null.
		              wssPrivateKey = new WSSKey(privateKey, _consts);
		              // With no certificate the private key also serves as the public key; expDate
		              // stays -1, so this entry never expires.
		              wssPublicKey = wssPrivateKey;
		              
		            } catch (NoSuchAlgorithmException e) {
		            	status += STATUS_KEY_ERROR; 
		            	errorMessage = 
		                	Messages.getString(
		                		"8108",
		                		new Object[] {
		                				alias,
		                				ksPath,
		                				e.getMessage()							
		                		});
		            } catch (KeyStoreException e) {
		            	// Unlike the branches above this assigns, but status is still 0 here so
		            	// the result is the same 4.
		            	status = STATUS_KEY_ERROR; 
		            	errorMessage = 
		            			Messages.getString(
		            				"8109",
		            				new Object[] {
		            						alias,
		            						ksPath,
		            						e.getMessage()
		            			});
		            }

					_keylist.put(
							keyname, 
							new KeyInformation(
									ksPath,
									alias,
									ki.getName(),
									wssPublicKey,
									wssPrivateKey,
									cert,
									subject,
									encSubject,
									b64KeyId,
									status,
									expDate,
									_msBeforeExpireWarning,
									_consts.ERROR_INVALID_SECURITY,
									errorMessage));					
				}
			}
		} catch (KeyStoreException e) {
			String errMes = 
					Messages.getString("8100", ksPath);
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes, e);
		} catch (Exception e) {
			String errMes = 
					Messages.getString("8110", ksPath);
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes, e);
		}
	}
	
	/**
	 * Return the path for the keystore for that instance of KeyStoreSupport.
	 * 
	 * @return	The path of the keystore of that instance of KeyStoreSupport.
	 */
	public String getKeystorePath() {
		String ks_path = null;
		
		if (_ksconfig != null) {
			ks_path = _ksconfig.getPath();
		} 
		
		return ks_path;		
	}
	
	/**
	 * Retrieve information about the key. Key Information (name, certificate and key) 
	 * is available from KeyStore specified in the configuration file. 
	 * Throws WSSException when the key is not usable. 
	 * 
	 * @param	keyname	Name of the key
	 * @return	key information corresponding to the name
	 * @throws WSSException
	 */
	public KeyInformation getKeyInfoByKeyName(String keyname) throws WSSException {

		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("> getKeyInfoByKeyName(");
			sbuff.append("String keyName[").append(keyname).append("])");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		if (!_isLoad) {
			load();
		}

		// An empty key list means the keystore gave no usable entries; this is reported apart from
		// an unknown name.
		if (_keylist.isEmpty()) {
			String errMes = Messages.getString("8111");
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes);
		}

		KeyInformation keyinfo = null;
		if (keyname != null) {
			keyinfo = (KeyInformation)_keylist.get(keyname);
		}

		if (keyinfo == null) {
			String errMes = Messages.getString("8112", keyname);
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("< getKeyInfoByKeyName(String) ");
			sbuff.append("returns KeyInformation[").append(keyinfo).append("]");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		return keyinfo;
	}

	/**
	 * Retrieve key information using the KeyId. Key Information (name, certificate and key) 
	 * is available from KeyStore specified in the configuration file. 
	 * Throws WSSException when the key is not usable. 
	 * 
	 * @param	keyId
	 * @return	key information to the key
	 * @throws WSSException
	 */
	public KeyInformation getKeyInfoByKeyId(String keyId) throws WSSException {
		
		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("> getKeyInfoByKeyId(");
			sbuff.append("String keyId[").append(keyId).append("])");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		if (!_isLoad) {
			load();
		}

		if (_keylist.isEmpty()) {
			String errMes = Messages.getString("8111");
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes);
		}

		KeyInformation keyinfo = null;
		if (keyId != null) {
			// The key must be given base64 encoded, exactly as produced from getKeyId during
			// loading.
			String keyname = (String)_b64KeyId2KeyName.get(keyId);
			if (keyname != null) {
				keyinfo = (KeyInformation)_keylist.get(keyname);
			}
		}

		if (keyinfo == null) {
			String errmes = Messages.getString("8115", keyId); 
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errmes);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("< getKeyInfoByKeyId(String) ");
			sbuff.append("returns KeyInformation[").append(keyinfo).append("]");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		return keyinfo;
	}
	
	
	/**
	 * Retrieve key information using Certificate (or EncodedKeyValue). 
	 * Key Information (name, certificate and key) is available from KeyStore specified in the 
	 * configuration file. Throws WSSException when the key is not usable. 
	 * 
	 * @param	cert	An X509certificate
	 * @param	encoded	0-th byte array of encoded key value of cert 
	 * 					(this is often passed to avoid the recalculation)
	 * @return	key information to the key
	 * @throws WSSException
	 */
	public KeyInformation getKeyInfoByCert(Certificate cert, ByteArray encoded)
			throws WSSException {
	
		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("> getKeyInfoByCert(");
			// cert is tested for null only after instanceof, which is already false for null, so a
			// null cert logs as null.
			String subjectDN = cert instanceof X509Certificate 
				? (cert == null ? null : ((X509Certificate)cert).getSubjectDN().getName())
				: (cert == null ? null : cert.getClass().getName());
			sbuff.append("Certificate cert[").append(subjectDN).append("], ");
			sbuff.append("ByteArray encoded)");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		if (!_isLoad) {
			load();
		}

		if (_keylist.isEmpty()) {
			String errMes = Messages.getString("8111");
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes);
		}

		KeyInformation keyinfo = null;
		if (cert != null && _cert2KeyName!= null) {
			// The lookup uses the ByteArray argument; when it is not given, it is computed from
			// cert.
			if (encoded == null) {
				try {
					encoded = new ByteArray(cert.getEncoded());
				} catch (CertificateEncodingException e) {
					// Left null; the certificate is then reported as not found below.
				}
			}
			String keyname = encoded == null ? null : (String)_cert2KeyName.get(encoded);
			if (keyname != null) {
				keyinfo = (KeyInformation)_keylist.get(keyname);
			}
		}

		if (keyinfo == null) {
			String subjectDN = cert instanceof X509Certificate 
				? (cert == null ? null : ((X509Certificate)cert).getSubjectDN().getName())
				: (cert == null ? null : cert.getClass().getName());
			String errmes = Messages.getString("8116", subjectDN); 
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errmes);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("< getKeyInfoByCert(Certificate, ");
			sbuff.append("ByteArray) returns KeyInformation[").append(keyinfo).append("]");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		return keyinfo;
	}

	/**
	 * Retrieve key information using X.500 Subject Distinguished Name (DN)
	 * Key Information (name, certificate and key) is available from KeyStore specified in the 
	 * configuration file. Throws WSSException when the key is not usable. 
	 * 
	 * @param	subjectDN	Subject name of the certificate
	 * @return	key information to the key
	 * @throws WSSException
	 */
	public KeyInformation getKeyInfoBySubjectDN(String subjectDN) 
			throws WSSException {
		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("> getKeyInfoBySubjectDN(");
			sbuff.append("String subjectDN[").append(subjectDN).append("])");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		if (!_isLoad) {
			load();
		}

		if (_keylist.isEmpty()) {
			String errMes = Messages.getString("8111");
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errMes);
		}

		KeyInformation keyinfo = null;
		if (subjectDN != null) {
			String keyname = (String)_subject2KeyName.get(subjectDN);
			if (keyname != null) {
				keyinfo = (KeyInformation)_keylist.get(keyname);
			}
		}

		if (keyinfo == null) {
			String errmes = Messages.getString("8117", subjectDN); 
			throw new WSSException(_consts.ERROR_INVALID_SECURITY, errmes);
		}

		if (Logger.isDebugLogged()) {
			StringBuffer sbuff = new StringBuffer("< getKeyInfoBySubjectDN(String) ");
			sbuff.append("returns KeyInformation[").append(keyinfo).append("]");
			Logger.log(4, clsName, sbuff.toString());
		}
		
		return keyinfo;
	}

	/**
	 * Generate an X509 certificate (implementation of Certificate interface)
	 * from an encoded bytes. 
	 * 
	 * @param 	encoded	Encoded bytes (0-th) of a X509 certificate. 
	 * 					The certificate in the keystore is in BER format
	 * @param	consts	The instance of WSSConstants
	 * @return  certificate
	 * @throws WSSException
	 */
	public static Certificate generateCertificate(byte[] encoded, WSSConstants consts) 
						throws WSSException  {

		if (encoded == null) {
			String errMes = Messages.getString("8113");					
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errMes);		
		}
		
		Certificate cert = null;	
 
		try {
			CertificateFactory certFactory = 
					CertificateFactory.getInstance("X.509");

			InputStream instream = new ByteArrayInputStream(encoded);
			cert = certFactory.generateCertificate(instream);
			// The stream is closed only on success; a ByteArrayInputStream holds no system
			// resource.
			instream.close();			
		} catch (Exception e) {
			String errMes = Messages.getString("8114");		  
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errMes, e);
		}

		return cert;
	}

	/**
	 * Generate a <code>WSSKey</code> from a <code>Certificate</code>. 
	 * 
	 * @param 	cert	An X509certificate
	 * @param	consts	The instance of WSSConstants
	 * @return  wssKey
	 * @throws WSSException
	 */
	public static WSSKey getKeyFromCert(Certificate cert, WSSConstants consts) 
						throws WSSException  {
		if (cert == null) {
			String errMes = Messages.getString("8118");		  
			throw new WSSException(consts.ERROR_INVALID_SECURITY, errMes);
		}

		WSSKey wssKey = null;
		PublicKey publicKey = cert.getPublicKey();
		// The key type is worked out from the public key itself, while load passes the constants
		// instance to WSSKey instead.
		wssKey = new WSSKey(publicKey, WSSKey.getKeyType(publicKey, consts));
		
		return wssKey;
	}

	/**
	 * Generate KeyIdentifier of the key. If the key type is in BER format,
	 * then that is the way to compute the keyId.
	 * KeyIdentifier is the SHA-1 transformation of the value of the
	 * BIT STRING subjectPublicKey (excluding the length, number of leading
	 * 0 bit and he tag).
	 * 
	 * Note that this implementation use a substantially simplified method
	 * to determine the KeyId. That is, so long as the key value is in BER
	 * format, this implemention will return the SHA-1 hash value of the key
	 * excluding first several bytes. 
	 * 
	 * For example, the actual key value contains the key storage type. 
	 * (e.g., 0x00 for RSA). Modification of these bytes may be necessary 
	 * depending on the key store type, but we CURRENTLY assume that it's 
	 * the case not to worry about that. 
	 * 
	 * To do this accurately, we will need to know the storage type (Crypto API?) 
	 * and modify this method. 
	 * 
	 * @param	bytes	DER encoded public key bytes
	 * @param 	consts	The instance of WSSConstants
	 * @return	KeyIdentifier calculated from the public key
	 * @throws WSSException
	 */
	public static byte[] getKeyId(byte[] bytes, WSSConstants consts) 
				throws WSSException {
		
		//
		// step (1): 
		//
		// Check that the byte array (key value) starts with 0x30, which is
		// the constructed SEQUENCE type (Tag: 0x30).
		//
		int i = 0;
		
		// The key bytes must begin with a SEQUENCE tag; anything else is rejected before any
		// length byte is read, so an empty array fails here with an index exception rather than a
		// WSSException.
		if (bytes[i] != BER_SEQUENCE) {
			String errMes = Messages.getString("8103", WSSUtils.encode_base64(bytes));
		    throw new WSSException(consts.ERROR_INVALID_SECURITY, errMes);
		}
		
		//
		// step (2): 
		//
		// Skip the tag and length of the outer SEQUENCE.
		//
		int x = bytes[(i + 1)] & 0xff;
		
		// Encoding in short form.
		if ((x & 0x80) == 0) { 
		        // Only the tag and length of the outer SEQUENCE are skipped, not its content, so i
		        // now points at the first inner element.
		        i += 2;
			
		// Long form: the length byte is followed by (x & 0x7f) length bytes.
		} else { 
		        // For 0x82 this advances past tag, the 0x82 byte and two length bytes: i = 0 + 2 +
		        // 2 = 4.
		        i += 2 + (x & 0x7f);
		}

		//
		// Skip the element that precedes the subjectPublicKey.
		//
		x = bytes[i + 1] & 0xff;
		
		// Encoding in short form.
		if ((x & 0x80) == 0) {
		        // In short form x already holds the element's content length, which is added to i
		        // after the branch.
		        i += 2;				  

		// Long form: the length is held in the following (x & 0x7f) bytes.
		} else { 
			// After this step i points just past the last length byte, so the length bytes sit at
			// i-n .. i-1 for n length bytes.
			i += 2 + (x & 0x7f);

			// Only one to four length bytes are accepted. With four bytes the value can exceed
			// Integer.MAX_VALUE and turn negative in x.
			switch (x & 0x7f) {
			  case 1:
			    x = bytes[(i - 1)] & 0xff;
			    break;
	
			  case 2:
			    // Big-endian assembly: length bytes 0x01 0x26 give (0x01 << 8) + 0x26 = 294.
			    x = ((bytes[(i - 2)] & 0xff) << 8) 
					  + (bytes[(i - 1)] & 0xff);
			    break;
	
			  case 3:
			    x = ((bytes[(i - 3)] & 0xff) << 16) 
			          + ((bytes[(i - 2)] & 0xff) << 8) 
			          + (bytes[(i - 1)] & 0xff);
			    break;
	
			  case 4:
			    x = ((bytes[(i - 4)] & 0xff) << 24) 
			          + ((bytes[(i - 3)] & 0xff) << 16) 
			          + ((bytes[(i - 2)] & 0xff) << 8) 
			          + (bytes[(i - 1)] & 0xff);
			    break;
			  // A long form with zero or more than four length bytes cannot be skipped and is
			  // reported with the base64 of the whole key.
			  default:
				    String errmes = Messages.getString("8104", WSSUtils.encode_base64(bytes));				    
				    throw new WSSException(consts.ERROR_INVALID_SECURITY, errmes);				    
			}
		}

		// Skips the content of the first inner element so that i lands on the tag of the
		// subjectPublicKey.
		i += x;
		
		//
		// step (3): subjectPublicKey is a BIT STRING
		//
		if (bytes[i] != BER_BITSTRING) {
		    String errmes = Messages.getString("8105", new Object[]{Integer.toString(bytes[i] & 0xff), Integer.toString(i), WSSUtils.encode_base64(bytes)});
		    throw new RuntimeException(errmes);
		}
		
		// The BIT STRING's own length is only used to work out how many header bytes to skip; the
		// digest below runs to the end of the array whatever that length says.
		x = bytes[(i + 1)] & 0xff;
		
		// Encoding in short form: skip tag, length and the unused-bits byte.
		if ((x & 0x80) == 0) { 
		  // Three bytes are skipped in short form: the tag, the length and the leading unused-bits
		  // byte of the BIT STRING.
		  i += 3;
				
		// Long form: also skip the (x & 0x7f) length bytes.
		} else { 
		  // In long form the length bytes are skipped too; for 0x81 that is 3 + 1 = 4 bytes.
		  i += 3 + (x & 0x7f);
		}
		
		try {
			// "SHA" names SHA-1, so the KeyId is always 20 bytes long.
			MessageDigest digest = MessageDigest.getInstance("SHA");
			// Hashes everything from the key value to the end of the encoded bytes.
			digest.update(bytes, i, bytes.length - i);
			
			return digest.digest();
		} catch(Exception ex) {
			String errmes = Messages.getString("8106", new Object[]{WSSUtils.encode_base64(bytes), ex});
			throw new RuntimeException(errmes);
		}
	}
	
	/**
	 * Key related information
	 * 
	 */
	public static class KeyInformation {

		/**
		 * The keystore path (URL) 
		 */
		private String _kspath;
		
		/**
		 * Unique string to identify the key in the keystore whose value is 
		 * the aliasname in the configuration file
		 */
		private String _alias;
		
		/**
		 * Unique string to identify the key for users. 
		 * The attribute value of keyname attribute in
		 * the KeyInformation element of the configuration file 
		 * when the value is not null. Otherwise, the alias.
		 */
		private String _name;
		
		/**
		 *  Public key 
		 */
		private WSSKey _publicKey;
		
		/**
		 *  Private key
		 */
		private WSSKey _privateKey;
		
		/**
		 * Certificate of the key pair
		 */
		private Certificate _certificate;
		
		/**
		 *  Subject Distinguished name in non-encoded format
		 */
		private String _subjectDN;
			
		/**
		 *  Subject Distinguished name in encoded format
		 */
		private String _encSubjectDN;
		
		/**
		 *  Base64 encoded KeyId
		 */
		private String _b64KeyId;

		/**
		 *  Status of the key <br>
		 *  0 : good
		 *  1 : cert expired 
		 *  2 : error generating Base64 KeyId
		 *  4 : key error
		 */
		private int _status;
		
		/**
		 *  Expiration date of the certificate in miliseconds (calculated from Epoch)
		 */
		private long _expiration;
		
		/**
		 *  How long before expiration (in milliseconds) users are warned that the key or cert is about to expire.
		 */
		private long _daysInMSBeforeExpireWarning;
		
		/**
		 * The faultcode for throwing exception if the key information is not valid.
		 */
		private QName _faultCode; 
		
		/**
		 * Error description message of the failure.
		 */
		private String _errorMes;  // Error information (for debugging)
		
		/**
		 * Instances of KeyInformation are to be created by KeyStoreSupport only. 
		 */
		private KeyInformation(String kspath, String alias, String name, 
							WSSKey publicKey, WSSKey privateKey, 
							Certificate cert, String subjectDN, String encSubjectDN,
							String b64KeyId,
							int status, long expiration, 
							long daysInMSBeforeExpireWarning,
							QName faultCode, 
							String errorMes) {
			_kspath = kspath;
			_alias = alias;
			_name = name;
			_publicKey = publicKey;
			_privateKey = privateKey;
			_certificate = cert;
			_subjectDN = subjectDN;
			_encSubjectDN = encSubjectDN;
			_b64KeyId = b64KeyId;
			_status = status;
			_expiration = expiration;
			_daysInMSBeforeExpireWarning = daysInMSBeforeExpireWarning;
			_errorMes = errorMes;
			_faultCode = faultCode;
		}
		
		/**
		 * Retrieve the alias string of the key pair in the keystore.
		 * 
		 * @return	Return the unique identifier of the key in the keystore.
		 */
		public String getAlias() {
			return _alias;
		}
		
		/**
		 * Retrive the name attribute of the KeyInformation element in the configuration file 
		 * if the value is not null. Otherwise, retrieve the value attributed to the tag
		 * of the element KeyInformation in the configuration file.	
		 * @return	Return the unique identifier of the key for potential users (not for systems).
		 */		
		public String getName() {
			return _name;
		}
		
		/**
		 * Retrive the public key of the key pair
		 * @return	Return the public key of the key pair.
		 * @throws WSSException
		 */
		public WSSKey getPublicKey() throws WSSException {
			// Only the certificate-expired bit blocks the public key; a KeyId or private-key error
			// does not.
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR) {
				throw new WSSException(_faultCode, _errorMes);
			}

			checkExpiration();

 			return _publicKey;
		}
		
		/**
		 * Retrive the private key of the key pair
		 * @return	Return the private key of the key pair.
		 * @throws WSSException
		 */			
		public WSSKey getPrivateKey() throws WSSException {
			
			// If there's an error with certs or keys, then try to throw a 
			// wss:InvalidSecurity fault rather than rt exception. 
			// Note that as of now, if there's no cert but private key is 
			// there, we store the private key as pulic key as well. 
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR ||
				(_status & STATUS_KEY_ERROR) == STATUS_KEY_ERROR) {
				throw new WSSException(_faultCode, _errorMes);
			} 

			checkExpiration();
			
 			return _privateKey;
		}
		
		/**
		 * Retrive the certificate of the public key of the key pair
		 * @return	Return the certificate of the key pair.
		 * @throws WSSException
		 */			
		public Certificate getCertificate() throws WSSException {
			
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR) {
				throw new WSSException(_faultCode, _errorMes);
			} 

			checkExpiration();
			
 			return _certificate;
		}
		
		/**
		 * Retrive the Subject Distinguish Name (SubjectDN) of the certificate
		 * @return	Return the Subject Distinguish Name (SubjectDN) of the certificate
		 * @throws WSSException
		 */			
		public String getSubjectDN() throws WSSException {
			
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR) {
				throw new WSSException(_faultCode, _errorMes);
			} 
			
			checkExpiration();
			
 			// Returns the encoded DN, the same form used as the key of the subject lookup map.
 			return _encSubjectDN;
		}
		
		/**
		 * Retrive base64 encoded KeyId for the key
		 * @return	Return the base64 encoded KeyId for the key
		 * @throws WSSException
		 */			
		public String getB64KeyId() throws WSSException {
			
			if ((_status & STATUS_CERT_ERROR) == STATUS_CERT_ERROR ||
				(_status & STATUS_KEYID_ERROR) == STATUS_KEYID_ERROR) {
				throw new WSSException(_faultCode, _errorMes);
			} 
						
			checkExpiration();
			
 			return _b64KeyId;
		}
		
		
		/**
		 * Check to see if the key and cert that's used for this key information has expired.
		 * If the expiration date has neared, then warning will be sent out.
		 * If the expiration date has passed, then the exception with error message will be thrown.
		 */
		public void checkExpiration() throws WSSException {
		    // Entries without a certificate carry -1 and are never checked.
		    if (_expiration >= 0) {
		        long timeleft = _expiration - System.currentTimeMillis();
		        if (timeleft < 0) {
		        	// Incrementing assumes bit 0 was clear; if it had already been set, the
		        	// increment would carry into the KeyId bit instead.
		        	_status ++;
		        	_errorMes = Messages.getString("8101", new Object[] {_subjectDN, _alias, _kspath, Long.toString(timeleft)});
		        	throw new WSSException(_faultCode, _errorMes);
		            
		        } else if (timeleft < _daysInMSBeforeExpireWarning) {
		            // Issue the warning
		            long daysleft = timeleft / DAYS_IN_MS;
		    		String localstr = Messages.getString("8102", new Object[] {_subjectDN, _alias, _kspath, new Long(daysleft)});
		    		Logger.log(2, clsName, localstr);
		        }
		    }
		}
		
		/**
		 * For debugging only.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer(this.getClass().getName()).append(" [");
			
			sb.append("keystorePath=<").append(_kspath).append(">, ");
			sb.append("alias=<").append(_alias).append(">, ");
			sb.append("name=<").append(_name).append(">, ");
			sb.append("status=<").append(_status).append(">]");
			sb.append(")");
			
			return sb.toString();
		}
	}
}
