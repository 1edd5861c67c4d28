package com.ibm.pvcws.wss.internal.auth.token;

import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.util.KeyStoreSupport;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.xml.namespace.QName;

/**
 * &lt;p&gt;An X.509 WS-Security Binary Security Token&lt;p&gt;&lt;/p&gt;
 */

public class X509BSToken extends WSSToken {

	
	// The name of this class (for use in messages).
	private static final String clsName 
		= com.ibm.pvcws.wss.internal.auth.token.X509BSToken.class.getName();

	/**
	 * The certificate and _binary are two forms of the same token. Whichever one is missing is
	 * derived from the other on first request and then cached.
	 */
	private X509Certificate _cert;

	private byte[] _binary;

   /** 
    * Constructor.  
    *
    * @param String id
    * @param java.security.cert.X509Certificate cert The X509Certificate representing the token
    * @param QName vtype 
    */
   public X509BSToken(String id, X509Certificate cert, QName vtype) {
	  // A null id becomes an empty string, matching the other token types.
	  if (id == null) _id = "";
	  else _id = id;
	  _cert = cert;
	  _vtype = vtype;
   }
   
   /**
    * Gets the X509Certificate representing the token.  If the certificate was not set, but the 
    * binary is available, the certificate will be constructed lazily.
    * 
    * @return X509Certificate cert X509V3 certificate
    */
   public X509Certificate getCert(WSSConstants wssConsts) throws WSSException {

	  // A cached certificate is returned even if setBytes has since replaced the bytes, because
	  // setBytes does not clear _cert.
	  if (_cert != null) {
		 return (_cert);
	  }

	  if (_binary == null) {
		 return (null);
	  }
	  
	  // Generate the certificate.
	  _cert = (X509Certificate) KeyStoreSupport.generateCertificate(_binary, wssConsts);

      return (_cert);
   }
   
   /**
    * Sets the X509Cert.
    * 
    */
   public void setCert(X509Certificate cert){
      _cert = cert;
   }
   
   /**
    * Given the X509Cert, gets the bytes for the token.
    *
    * @return byte[] token bytes
    */
   public byte[] getBytes() throws WSSException {

	  // If the bytes have not been set, but the certificate is set, then
	  // generate the bytes from the certificate.
	  if (_binary == null && _cert != null) {
		 // The encoding is cached in _binary; a later setCert does not reset it.
		 try {
			_binary = _cert.getEncoded();
		 } catch (CertificateEncodingException e) {
			
			// The original encoding exception is kept as the cause.
			throw new WSSException(Messages.getString("8670", clsName + ".getBytes()"), e);
		 }
	  }

	  return (_binary);
   }
   
   /*
    * Sets the token bytes.
    * 
    */

   public void setBytes(byte[] bytes){
      _binary = bytes;
   }

   public String toString(){
	  StringBuffer buf = new StringBuffer();
      buf.append("X509BSToken[tokenId=<").append(_id).append(">, ");
      QName tokenQName = (_elem == null) ? null : _elem.qName;
      buf.append("tokenElem=<").append(tokenQName).append(">, ");
      if (_cert == null) buf.append("cert=<null>]");  
      else { 
         // Only the subject DN is printed, not the encoded certificate.
         String certSbjNam = _cert.getSubjectDN().getName(); 
         buf.append("cert=<SubjectDN=").append(certSbjNam).append(">]");
      }
      return buf.toString();
   }

}
