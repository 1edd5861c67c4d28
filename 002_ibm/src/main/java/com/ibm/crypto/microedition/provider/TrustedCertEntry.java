package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.cert.Certificate;

import java.util.Date;

/**
 * Contains entries of trusted certificates.
 *
 */
class TrustedCertEntry 
{
  /**
   * Date of creation.
   */
  Date creationDate = null;
  
  
  /** 
   * Trusted certificate.
   */
  Certificate certificate = null;

  private final JavaKeyStore keyStore;

  TrustedCertEntry(JavaKeyStore kst)
  {
    super();
    this.keyStore = kst;
  }
}
