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
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * TripleDES Handler
 *
 *   W3C Encryption Algorithm: http://www.w3.org/2001/04/xmlenc#tripledes-cbc
 *   Generates secret key from the DESede algorithm
 *   JCE Encryption Algorithm: DESede/CBC/NoPadding
 */
public class TripleDESHandler implements EncryptionHandler
{

   private static final String clsName = TripleDESHandler.class.getName();
   static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

   // Public constants //

   /** Private Key Encryption TripleDES Algorithm : http://www.w3.org/2001/04/xmlenc#tripledes-cbc */
   public static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
      

   // Protected constants //

   /** Initial Vector size */
   protected static final int IV_SIZE = 8;   
   
   // Private constants //
   
   /** Key size in bytes */
   private static final int KEY_SIZE = 24;
   
   /** Key size in bits */
   private static final int KEY_SIZE_IN_BITS = KEY_SIZE * 7;
  
   /** Cipher algorithm, mode and padding */
   private static final String CIPHER_TRANS = "DESede/CBC/NoPadding";

   /** KeyGenerator Algorithm used for creating TripleDES key */
   private static final String KEYGEN_TRANS = "DESede";   
   
   /** Shared Cipher pool */
   private static final Stack _cPool = new Stack();
   
   /** Shared KeyGenerator pool */
   private static final Stack _kPool = new Stack();
   
   /** Shared SecretKeyFactory pool */
   private static final Stack _sPool = new Stack();



  /** Returns a Cipher instance from the pool */
  private static Cipher getCipher() 
		throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // empty() and pop() must be atomic together. Without this lock, two threads could both see one
    // entry and the second pop() would throw EmptyStackException.
    synchronized( _cPool )
    {
      if ( !_cPool.empty() )
        return (Cipher) _cPool.pop();      
    }

    // The cipher is created outside the lock when the pool is empty. The pool grows to peak
    // concurrency and never shrinks.
    return Cipher.getInstance( CIPHER_TRANS );
  }

  /** Releases instance of Cipher back to the pool */
  private static void releaseCipher( Cipher c )
  {
    // push() is itself synchronized on the Stack. Each use calls init() first, so no key or IV
    // passes to the next caller.
    _cPool.push( c );
  }
    

  /** Returns a KeyGenerator instance from the pool */
  private static KeyGenerator getKeyGen() 
		throws NoSuchAlgorithmException
  {
    // This follows the same locking rule as the cipher pool. init() runs on every use, so a pooled
    // generator always gets its key size set again.
    synchronized( _kPool )
    {
      if ( !_kPool.empty() )
        return (KeyGenerator) _kPool.pop();      
    }

    return KeyGenerator.getInstance( KEYGEN_TRANS );
  }

  /** Releases instance of KeyGenerator back to the pool */
  private static void releaseKeyGen( KeyGenerator kg )
  {
    _kPool.push( kg );
  }
  
  
  /** Returns a SecretKeyFactory instance from the pool */
  private static SecretKeyFactory getKeyFact() 
		throws NoSuchAlgorithmException
  {
    // This follows the same locking rule as the cipher pool; an empty pool creates a new factory
    // outside the lock.
    synchronized( _sPool )
    {
      if ( !_sPool.empty() )
        return (SecretKeyFactory) _sPool.pop();      
    }

    return SecretKeyFactory.getInstance( KEYGEN_TRANS );
  }

  /** Releases instance of SecretKeyFactory back to the pool */
  private static void releaseKeyFact( SecretKeyFactory sf )
  {
    _sPool.push( sf );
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
   * Asks handler for a newly generated secret key which can be used for
   * subsequence encryption/decryption operations.  Converts the newly
   * generated JSSE secret key to a 'WSSKey' container.  
   */
  public WSSKey generateKey()
  throws WSSException {
      

    // Init parms
    KeyGenerator kg = null;
    // KEY_SIZE_IN_BITS is 24 * 7 = 168, because each of the 24 key bytes carries one parity bit.
    // DESede generators accept 112 or 168.
    SecretKey k = null;
    
    // Generate TripleDES Key
    try
    {
        // Get KeyGenerator instance from pool
        kg = getKeyGen();
        
        // Create key generation parms
        kg.init( KEY_SIZE_IN_BITS ); 
           
        // Generate JSSE SecretKey
        k = kg.generateKey();
        
        // Return WSSKey container
        return new WSSKey( k, 11 );
    }
    catch ( Exception e )
    {
        // Error message ID + parms
        String msgId = "8303";
        String errm = Messages.getString(msgId, clsName);
        throw new WSSException(errm, e);
    }
    finally
    {
        // Return KeyGenerator instance back to pool 
        if ( kg != null ) releaseKeyGen( kg );
    }
  }
    
  /**
   * Asks handler for a secret key for subsequence encryption/decryption operations
   * from the provided raw key material passed in as an argument.  The provided array
   * of bytes can be from a previously encrypted session key or some other material
   * used only for this purpose.
   */   
  public WSSKey generateKey( byte[] octets )
  throws WSSException {    

    // Validate key material
    if ( octets == null || octets.length != KEY_SIZE )
    {
        // Error messaage ID + parms
        String msgId = "8310";
        // Null and any length other than exactly 24 get this same message. DESedeKeySpec alone
        // would accept a longer array and silently use only its first 24 bytes.
        String errm = Messages.getString(msgId, new Object[] { clsName,
                                                               new Integer(KEY_SIZE)
                                                             });
        throw new WSSException(errm);    
    }

    // Init parms
    SecretKeyFactory sf = null;
    SecretKey k = null;
    
    // Generate TripleDES Key
    try
    {
        // Get SecretKeyFactory instance from pool
        sf = getKeyFact();
        
           
        // Generate JSSE SecretKey
        k = sf.generateSecret(new DESedeKeySpec(octets));
        
        // Return WSSKey container
        return new WSSKey( k, 11 );
    }
    catch ( Exception e )
    {
        // Error message ID + parms
        String msgId = "8303";
        String errm = Messages.getString(msgId, clsName);
        throw new WSSException(errm, e);
    }
    finally
    {
        // Return SecretKeyFactory instance back to pool 
        if ( sf != null ) releaseKeyFact( sf );
    }    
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
      
      // Initialize cipher for encryption
      c.init(Cipher.ENCRYPT_MODE, key.getKey());
      // addPads always adds 1 to 8 bytes, each holding the pad count, so the result is a multiple
      // of 8 as NoPadding demands. With no IV given, CBC init makes a random one, read back via
      // getIV(). Example: 13 bytes pad to 16, and with the IV prepended the output is 24.
      enc = c.doFinal(addPads( data, offset, length, IV_SIZE ));
      
      // Add attached initial vector to encrypted data      
      enc = addIv( c.getIV(), enc );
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

    // Init parms
    Cipher c = null;
    byte[] dec = null;

    // Decrypt the inputted data using the given TripleDES key 
    try
    {
      // Get cipher instance from pool
      c = getCipher();

      // removeIv copies the first 8 bytes of data into this array. If length is below 8, the array
      // size goes negative and NegativeArraySizeException is rethrown as 8302. The remaining bytes
      // must be a multiple of 8, or doFinal fails.
      byte[] initialVector = new byte[IV_SIZE];
    
      // Strip attached initial vector
      byte[] ciphertext = removeIv( initialVector, data, offset, length );
      
      // Initialize cipher for decryption
      c.init(Cipher.DECRYPT_MODE, key.getKey(), new IvParameterSpec( initialVector ));   
      
      // Decrypt input data
      dec = removePads( c.doFinal(ciphertext), IV_SIZE );      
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
  
  /** Appends padding bytes up to a multiple of the block size */
  protected static byte[] addPads( byte[] src, int offset, int length, int blockSize )
  {   
    // Length of input data to be encrypted
    int len = length;

    // Number of bytes to pad
    int padNum = blockSize - ( len % blockSize );
 
    // Construct return byte array
    byte[] outbuf = new byte[ len + padNum ];
 
    // Copy inputted data
    if ( src != null )
        System.arraycopy( src, offset, outbuf, 0, length );   
    
    // Add padding bytes to end, each holding the pad count
    for ( int i = outbuf.length - padNum; i < outbuf.length; i++ )
      outbuf[i] = (byte) padNum;
    
    // Return new padded array
    return outbuf;
  }
    
  /** Removes the padding bytes; the last byte holds the pad count */
  protected static byte[] removePads( byte[] src, int blockSize )
    throws WSSException
  {
    // Length of source byte array
    int len = src.length;      
      
    // Padding bytes to be removed
    int padNum = ( (int) src[ len - 1 ] ) & 0xff;
      
    // Verify correct range
    if ( padNum <= 0 || padNum > blockSize )
    {
       // Error message ID + parms
       String msgId = "8308";
       // Only the last byte is read, and the other pad bytes are not checked. A count of 0 or
       // above blockSize is rejected here. An empty src never gets this far, because reading its
       // last byte throws ArrayIndexOutOfBoundsException first.
       String errm = Messages.getString(msgId,new Object[] { clsName,
                                                             new Integer(padNum)
                                                           });
       throw new WSSException(errm);           
    }
    
    // Verify size
    if ( padNum > len )
    {
       // Error message ID + parms
       String msgId = "8309";
       // With blockSize 8 and cipher output in whole blocks, this can only trigger for inputs
       // shorter than blockSize.
       String errm = Messages.getString(msgId,new Object[] { clsName,
                                                             new Integer(padNum)
                                                           });
       throw new WSSException(errm);
    }
    
    // Construct return array of inputted data 
    byte[] outb = new byte[ len - padNum ];
 
    // Copy over the returning array count of bytes
    System.arraycopy( src, 0, outb, 0, outb.length );
         
    // Example: 16 decrypted bytes ending in the value 3 return the first 13 bytes.
    return outb;
  } 
  
  
  /** Adds Initial Vector (IV) to the beginning of inputted encrypted data */
  protected static  byte[] addIv( byte[] iv, byte[] in  )
  {
    // Create new byte array for return
    byte[] newb = new byte[ in.length + iv.length ];
    
    // Copy IV bytes to first part of array
    System.arraycopy( iv, 0, newb, 0, iv.length );
    
    // Copy inputted data bytes
    System.arraycopy( in, 0, newb, iv.length, in.length );
    
    // Return new totally encrypted array
    return newb;
  }
  
  /** Separates out IV data from inputted data bytes */ 
  protected static byte[] removeIv( byte[] initv, byte[] data, int offset, int length  )
  {
    // Construct return byte array
    byte[] ec = new byte[ length - initv.length ];

    // Copy over the initial vector bytes
    System.arraycopy( data, offset, initv, 0, initv.length );

    // Copy encrypted cipher text bytes
    System.arraycopy( data, offset + initv.length, ec, 0, ec.length );

    // Return cipher text
    return ec;
  }  
  
    
}
