package com.ibm.pvcws.wss.internal.enc;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.context.Context;
import com.ibm.pvcws.wss.internal.util.WSSKey;
import com.ibm.pvcws.wss.internal.util.WSSUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * KW TripleDESHandler
 * http://www.w3.org/2001/04/xmlenc#kw-tripledes
 */
public class KWTripleDESHandler implements EncryptionHandler
{

   private static final String clsName = KWTripleDESHandler.class.getName();
   static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

   // Public constants //

   /** Private Key Encryption KW-3DES Algorithm : http://www.w3.org/2001/04/xmlenc#kw-tripledes */
   public static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
   
   // Private constants //

   /** Initial Vector Bytes **/
   private static final byte[] IV = new byte[] { 0x4a, (byte)0xdd, (byte)0xa2, 0x2c, 0x79, (byte)0xe8, 0x21, 0x05 };   
   
   /** Cipher algorithm, mode and padding */
   private static final String CIPHER_TRANS = "DESede/CBC/NoPadding";   
   
   /** Shared Cipher cache */
   private static final Stack _pool = new Stack();


  /** Returns a Cipher instance from the pool */
  private static Cipher getCipher() 
		throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Stack's own methods are synchronized, but empty() and pop() are two separate calls. Holding
    // the lock across both stops another thread from taking the last entry in between, which would
    // make pop() throw EmptyStackException.
    synchronized( _pool )
    {
      if ( !_pool.empty() )
        return (Cipher) _pool.pop();      
    }

    // The cipher is created outside the lock when the pool is empty. The pool therefore grows to
    // the peak number of concurrent callers and never shrinks.
    return Cipher.getInstance( CIPHER_TRANS );
  }

  /** Releases instance of Cipher back to the pool */
  private static void releaseCipher( Cipher c )
  {
    // No extra lock is needed here because push() alone is synchronized on the same Stack. Every
    // use calls init() again, so no key or IV carries over between callers.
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
    if ( key == null )
    {
        // Error message ID + parms
        String msgId = "8304";
        String errm = Messages.getString(msgId,clsName);
        throw new WSSException(errm);
    }
    
    // The key type is rejected before a cipher is taken from the pool, so nothing needs releasing
    // on this path.
    if ( key.getType() != 11 )
    {
        // Error message ID + parms
        String msgId = "8205";
        String errm = Messages.getString(msgId,
            new Object[] { clsName,
                           WSSKey.toTypeString(key.getType()),
                           WSSKey.toTypeString(11) });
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
      
      // Compute hash value of the input data
      byte[] hash = new byte[20];
      MessageDigest md = MessageDigest.getInstance( "SHA" );
      md.update( data, offset, length );
      hash = md.digest();
      
      // Append the first 8 bytes of the SHA-1 hash as check value
      byte[] testB = new byte[ length + 8 ];
      System.arraycopy( data, offset, testB, 0, length);
      System.arraycopy( hash, 0, testB, length, 8);

      // Key wrap
      c.init(Cipher.ENCRYPT_MODE, key.getKey()); // 3DES
      // With NoPadding, length + 8 must be a multiple of 8, so the wrapped key length must be one
      // too; otherwise doFinal fails and 8301 is thrown. With no IV given, CBC init picks a random
      // one, which is read back via getIV().
      enc = c.doFinal(testB);     
      
      // Add initial vector to encrypted cek
      enc = TripleDESHandler.addIv( c.getIV(), enc );
      
      // Reverse byte order
      byte[] reversed = new byte[enc.length]; 
      // Reversing moves the random IV, byte-reversed, to the end; decrypt reverses again before
      // stripping it from the front. Example: a 24-byte key gives 32 bytes with the check value,
      // then 40 with the IV.
      for ( int i = 0; i < enc.length; i++)
      	reversed[ enc.length -(i+1) ] = enc[i];

      // Encrypt reversed data with the fixed initial vector
      c.init(Cipher.ENCRYPT_MODE, key.getKey(), new IvParameterSpec( IV ));           
      // The outer pass uses the fixed IV so decrypt can start without any IV carried in the data.
      // The size is unchanged, so a 24-byte key still yields 40 bytes.
      enc = c.doFinal(reversed);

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
    
    if ( key.getType() != 11 )
    {
        // Error message ID + parms
        String msgId = "8205";
        String errm = Messages.getString(msgId,
            new Object[] { clsName,
                           WSSKey.toTypeString(key.getType()),
                           WSSKey.toTypeString(11) });
        throw new WSSException(errm);
    }

    // The wrapped size is key length + 16 (8 check bytes plus 8 IV bytes), so 32, 40 and 48 match
    // keys of 16, 24 and 32 bytes.
    if ( length != 32 && length != 40 && length != 48 )
    {
        // Error message ID + parms
        String msgId = "8306";
        String errm = Messages.getString(msgId,new Object[] { clsName,
                                                              new Integer(length)
                                                            });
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
      byte[] toDecrypt = new byte[ length ];

      // The outer fixed-IV pass is undone first; decryption runs the encrypt steps in exact
      // reverse order.
      c.init(Cipher.DECRYPT_MODE, key.getKey(), new IvParameterSpec( IV )); 
      toDecrypt = c.doFinal(data, offset, length);

      // Reverse byte order
	byte[] reversed = new byte[toDecrypt.length]; 
      for ( int i = 0; i < toDecrypt.length; i++){
    	reversed[ toDecrypt.length -(i+1) ] = toDecrypt[i];
    }

    // removeIv fills this with the first 8 bytes of the re-reversed data, which are the random IV
    // from the inner pass.
    byte[] initialVector = new byte[8];    
    // Strip attached initial vector
    reversed = TripleDESHandler.removeIv( initialVector, reversed, 0, reversed.length );
    // decrypt remaining data        
    byte[] decrypted = new byte[reversed.length];
    c.init( Cipher.DECRYPT_MODE, key.getKey(), new IvParameterSpec( initialVector ));
    decrypted = c.doFinal(reversed);    

    // check integrity
    byte[] hash = new byte[8];   
    // The last 8 bytes are the check value and the rest is the key. Example: 40 input bytes leave
    // 32 after the IV, split into 24 key bytes and 8 check bytes.
    byte[] value = new byte[decrypted.length - 8];

    System.arraycopy( decrypted, 0, value , 0, decrypted.length-8);
    System.arraycopy( decrypted, decrypted.length - 8, hash , 0, 8);

    dec = value;
        
      byte[] dataHash = new byte[20];
      dataHash = MessageDigest.getInstance( "SHA" ).digest( dec );
      

      // Only the first 8 of the 20 SHA-1 bytes are compared, matching what encrypt appended.
      if(!WSSUtils.equals(hash, 0, 8, dataHash, 0, 8)){
      // Error message ID + parms
        String msgId = "8307";
        String errm = Messages.getString(msgId,new Object[]{ clsName, "" });
        throw new WSSException(errm);
      }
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
