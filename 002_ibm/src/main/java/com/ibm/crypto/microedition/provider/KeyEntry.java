package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.cert.Certificate;

import java.util.Date;

/**
 * Key store entry holding a key and its certificate chain.
 *
 */
class KeyEntry 
{
  /**
   * Date of creation.
   */
  Date creationDate = null;
  
  
  /** 
   * Certificate chain.
   */
  Certificate[] certificateChain = null;

  /**
   * Encoded key.
   */
  byte[] encodedKey = null;

  private final JavaKeyStore keyStore;

  KeyEntry(JavaKeyStore kst)
  {
    super();
    this.keyStore = kst;
  }
}
