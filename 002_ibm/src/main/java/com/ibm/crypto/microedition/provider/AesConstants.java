package com.ibm.crypto.microedition.provider;

/**
 * Constants of AES.
 * 
 */
interface AesConstants
{

  /** The AES's fixed block size of 128 bits. */
  public static final int AES_BLOCK_SIZE  = 16;

  /** Twice the AES block size (256 bits). */
  public static final int AES_BLOCK_SIZE2 = 32;

}
