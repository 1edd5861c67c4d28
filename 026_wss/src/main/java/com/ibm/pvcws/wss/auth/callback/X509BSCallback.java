package com.ibm.pvcws.wss.auth.callback;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;

/**
 * Callback for passing binary security token of type <code>X509v3</code>.
 * <p>
 * Users can pass in either a certificate object ({@link java.security.cert.X509Certificate}) or a byte array of a certificate
 * in the binary encoded format defined by X.509 ASN.1. If the former is passed, {@link #getBinary()} converts it to the latter.
 * </p>
 * 
 */
public class X509BSCallback implements Callback {
	
	private static final String clsName = X509BSCallback.class.getName();
	
	private X509Certificate _cert;
	/**
	 * If both _binary and _cert are set, getBinary returns _binary and ignores the certificate.
	 */
	private byte[] _binary;
	private String _kspath;
	private String _alias;
	
    static String copyright() {
        return "\n\n(C) Copyright Example Vendor 2003, 2006.\n\n";
    }
	
	/**
	 * Sets the x509 certificate.
	 * @param cert the x509 certificate
	 */
	public void setCert(X509Certificate cert) {
		_cert = cert;
	}
	
	/**
	 * Returns the x509 certificate.
	 * @return the x509 certificate
	 */
	public X509Certificate getCert() {
		return _cert;
	}

	/**
	 * Sets the binary.
	 * @param binary the binary
	 */
	public void setBinary(byte[] binary) {
		_binary = binary;
	}

	/**
	 * Returns the binary.  If the binary is created from the certificate, this method will do the conversion so that the caller doesn't have to write the code for conversion.
	 * @return the binary
	 * @throws WSSException if the conversion of the certificate to the binary results an exception
	 */
	public byte[] getBinary() throws WSSException {
		
		// The certificate is encoded only while _binary is null, and the result is cached. After
		// that, a later setCert has no effect on getBinary unless setBinary(null) is called first.
		// With neither field set, this returns null.
		if (_binary == null && _cert != null) {
			try {
				_binary = _cert.getEncoded();
			} catch (CertificateEncodingException e) {
				// The encoding failure is wrapped with this method's name, and the original
				// exception is kept as the cause.
				throw new WSSException(Messages.getString("8670", clsName+".getBinary()"), e);
			}
		}
		
		return _binary;
	}

	/**
	 * Sets the keystore file path.
	 * @param kspath the path of a keystore file
	 */
	public void setKeyStorePath(String kspath) {
		_kspath = kspath;
	}

	/**
	 * Returns the keystore file path.
	 * @return the keystore file path
	 */
	public String getKeyStorePath() {
		return _kspath;
	}
	
	/**
	 * Sets the certificate alias.
	 * @param alias the alias of the certificate
	 */
	public void setAlias(String alias) {
		_alias = alias;
	}
	
	/**
	 * Returns the alias of the certificate.
	 * @return the alias of the certificate
	 */
	public String getAlias() {
		return _alias;
	}

}
