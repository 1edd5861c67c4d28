package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA Handler
 *
 *    W3C Encryption Algorithm: http://www.w3.org/2001/04/xmlenc#rsa-1_5
 *    JCE Encryption Algorithm: RSA
 */
public class RSAHandler implements EncryptionHandler
{

   private static final String clsName = RSAHandler.class.getName();
   static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

   // Public constants //

   /** Private Key Encryption RSA Algorithm : http://www.w3.org/2001/04/xmlenc#rsa-1_5 */
   public static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
   
   // Private constants //
  
   /** Cipher algorithm, mode and padding */
   private static final String CIPHER_TRANS = "RSA";   
   
   /** Shared Cipher cache */
   private static final Stack _pool = new Stack();


  /** Returns a Cipher instance from the pool */
  private static Cipher getCipher() 
		throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // empty() and pop() must run under one lock, or a concurrent pop could empty the stack between
    // them and make this pop() throw EmptyStackException.
    synchronized( _pool )
    {
      if ( !_pool.empty() )
        return (Cipher) _pool.pop();      
    }

    // The cipher is created outside the lock when the pool is empty. The pool keeps every released
    // instance and never shrinks.
    return Cipher.getInstance( CIPHER_TRANS );
  }

  /** Releases instance of Cipher back to the pool */
  private static void releaseCipher( Cipher c )
  {
    // push() is already synchronized on the Stack itself, so no extra lock is needed. Each use
    // calls init() first, so no key carries over to the next caller.
    _pool.push( c );
  }
    
  
  /** Returns the algorithm URI as the handler lookup key */
  public String getAlias()
  {
    return ALGORITHM;  
  }
  
  /** Returns the algorithm URI which identifies the encryption algorithm */
  public String getAlgorithm()
  {
    return ALGORITHM;
  }

  /** This algorithm has no encryption parameters; always returns null */
  public AlgorithmParameterSpec unmarshalParameter( Elem elem, Context ctx )
  throws WSSException {
    return null;
  }
  
  /** This algorithm has no encryption parameters; always returns null */
  public AlgorithmParameterSpec marshalParameter( Elem elem, Context ctx )
  throws WSSException {
    return null;
  }  

  /**
   * Key generation is not supported by this handler; always throws.
   */
  public WSSKey generateKey()
  throws WSSException {
      
    // Error message ID + parms
    String msgId = "8300";
    String errm = Messages.getString(msgId,clsName);
    throw new WSSException(errm);
  }
    
  /**
   * Key generation from raw key material is not supported by this handler;
   * always throws.
   */   
  public WSSKey generateKey( byte[] octets )
  throws WSSException {    
    // Error message ID + parms
    String msgId = "8300";
    String errm = Messages.getString(msgId,clsName);
    throw new WSSException(errm); 
  }
  
  /** Encrypt the inputted data using provided key. */
  public byte[] encrypt( 
  	WSSKey key, 
  	AlgorithmParameterSpec param,
  	byte[] data,
  	int offset, 
  	int length
   ) throws WSSException
  {    
    // param is ignored, since this algorithm takes no parameters.
    if ( key == null )
    {
        // Error message ID + parms
        String msgId = "8304";
        String errm = Messages.getString(msgId,clsName);
        throw new WSSException(errm);
    }
    
    // Encrypt requires key type 4 while decrypt requires type 3, so the same WSSKey cannot be
    // passed to both.
    if ( key.getType() != 4 )
    {
        // Error message ID + parms
        String msgId = "8205";
        String errm = Messages.getString(msgId,
            new Object[] { clsName,
                           WSSKey.toTypeString(key.getType()),
                           WSSKey.toTypeString(4) });
        throw new WSSException(errm);
    }
    
    
    // Init parms
    Cipher c = null;
    byte[] enc = null;
     
    // Encrypt inputted data using given key
    try
    {
      // Get cipher instance from pool
      c = getCipher();

      // Key wrap
      c.init(Cipher.ENCRYPT_MODE, key.getKey());
      // Any failure in init or doFinal, including input too long for the RSA key size, is rethrown
      // as 8301 with the cause kept.
      enc = c.doFinal(data, offset, length);
    }
    catch ( Exception e )
    {
      // Error message ID + parms
      String msgId = "8301";
      String errm = Messages.getString(msgId,clsName);
      throw new WSSException(errm, e);
    }
    finally
    {
      // Return cipher instance back to pool
      if ( c != null )  releaseCipher( c );
    }      
    
    // Return encrypted data
    return enc;
  }
  
  
    
  /** Decrypt the inputted data using provided key. */
  public byte[] decrypt( 
  	WSSKey key, 
  	AlgorithmParameterSpec param,
  	byte[] data,
  	int offset, 
  	int length
   ) throws WSSException
  {
    if ( key == null )
    {
        // Error message ID + parms
        String msgId = "8305";
        String errm = Messages.getString(msgId,clsName);
        throw new WSSException(errm);
    }
    
    if ( key.getType() != 3 )
    {
        // Error message ID + parms
        String msgId = "8205";
        String errm = Messages.getString(msgId,
            new Object[] { clsName,
                           WSSKey.toTypeString(key.getType()),
                           WSSKey.toTypeString(3) });
        throw new WSSException(errm);
    }

    // Init parms
    Cipher c = null;
    byte[] dec = null;

    // Decrypt the cek 
    try
    {
      // Get cipher instance from pool
      c = getCipher();

      // Initialize cipher for decryption
      c.init(Cipher.DECRYPT_MODE, key.getKey());
      // Any failure in init or doFinal surfaces as 8302 with the original exception attached as
      // the cause.
      dec = c.doFinal(data, offset, length);      
    }
    catch ( Exception e )
    {
      // Error message ID + parms
      String msgId = "8302";
      String errm = Messages.getString(msgId,clsName);
      throw new WSSException(errm, e);
    }
    finally
    {
      // Return cipher instance back to pool
      if ( c != null )       releaseCipher( c );
    }

    // Return decrypted data
    return dec;
  }
  
}
