package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.KeyStoreException;
import com.ibm.crypto.microedition.MessageDigest;
import com.ibm.crypto.microedition.NoSuchAlgorithmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Recovers a password protected key from key store data.
 *
 */
final class PasswordKeyRecovery 
{

  /**
   * Expected algorithm OID.
   */
  private final static byte[] PBE_OID = new byte[] {
  };
  
  /**
   * Tag string.
   */
  private final static String ID_TAG = "";

  /**
   * Digest algorithm name.
   */
  private final static String ALG_TAG = "";

  /**
   * Empty byte array.
   */
  private final static byte[] EMPTY_BYTES_A = new byte[] {
  };

  /**
   * Empty byte array.
   */
  private final static byte[] EMPTY_BYTES_B = new byte[] {
  };

  /**
   * Password byte representation.
   */
  private byte passwordBytes[];

  /**
   * Message digest.
   */
  private MessageDigest digest;

  /**
   * Length in bytes of the seed at the start of the encrypted content.
   */
  private static final int KEY_LENGTH = 20;

  /**
   * Digest length in bytes.
   */
  private static final int DIGEST_LENGTH = 20;


  /**
   * Constructor of key recovery scheme.
   * Is initialized with password char array.
   *
   * @param password password chars.
   * @exception NoSuchAlgorithmException if key generating algorithms are not supported
   */
  public PasswordKeyRecovery(char[] password)
  throws NoSuchAlgorithmException {
    super();
    if (password == null)
    {
      throw new IllegalArgumentException(xorString(""));
    }

    digest = MessageDigest.getInstance(xorString(ALG_TAG));


    // Construct password byte buffer.
    passwordBytes = new byte[password.length * 2];
    for (int i = 0, j = 0; i < password.length; i++) {
      passwordBytes[j++] = (byte)(password[i] >> 8);
      passwordBytes[j++] = (byte)(password[i] );
    }
  }


  /**
   * Recover key from encrypted information.
   *
   * @param encryptedInfo encrypted information bytes.
   * @exception KeyStoreException on any problem.
   * @return recovered key
   */
  public Key recover(byte[] encryptedInfo) throws KeyStoreException {
    SignatureAlgorithmId algorithmId;
    int expectedLength;
    byte[] encryptedContent;
    int sequenceLength = -1;
    ByteArrayInputStream in = new ByteArrayInputStream(encryptedInfo);
    
    int tag = in.read();
    if (tag != 48) {
      throw new KeyStoreException(xorString("") + tag);
    }
    
    // Determine the expected length of the dataBuffer from the length bytes.
    try {
    	expectedLength = DerDecoder.getLength(in.read(), in);
    }
    catch (IOException e) {
    	throw new KeyStoreException(e.getMessage());
    }
    
    if ((sequenceLength = in.available()) != expectedLength){
      throw new KeyStoreException(xorString(""));
    }

    try {
      algorithmId = DerDecoder.readAlgID(in);
    }
    catch (IOException e) {
      throw new KeyStoreException(e.getMessage());
    }
    // Check algorithm ID.
    if (!ArrayUtil.compare(algorithmId.oid, 0, PBE_OID,2)) {
      throw new KeyStoreException(xorString(""));
    }
    else if (algorithmId.params != null) {
      throw new KeyStoreException(xorString(""));
    }

    // Read encrypted content.
    tag = in.read();
    if (tag != 4) {
      throw new KeyStoreException(xorString("") + tag);
    }
    
    // Determine the length from the length bytes.
    try {
    	expectedLength = DerDecoder.getLength(in.read(), in); 
    } catch(IOException e) {
    	throw new KeyStoreException(e.getMessage());
    }
    
    if (expectedLength < KEY_LENGTH + DIGEST_LENGTH || expectedLength > in.available()) {
      throw new KeyStoreException(xorString(""));
    }
    
    encryptedContent = new byte[expectedLength];
    try {
      in.read(encryptedContent);
    } 
    catch (IOException e) {
      throw new KeyStoreException(e.getMessage());
    }
    
    if (in.available() != 0) {
      throw new KeyStoreException(xorString(""));
    }

    byte[] maskedSeedBytes = new byte[KEY_LENGTH];
    System.arraycopy(encryptedContent, 0, maskedSeedBytes, 0, KEY_LENGTH);
    int dbSize = encryptedContent.length - KEY_LENGTH - DIGEST_LENGTH;
    int digestRounds = dbSize/DIGEST_LENGTH;
    if (dbSize % DIGEST_LENGTH != 0) {
      digestRounds++;
    }
    byte[] maskedDb = new byte[dbSize];
    System.arraycopy(encryptedContent, KEY_LENGTH, maskedDb, 0, dbSize);


    byte[] dbMask = new byte[maskedDb.length];
    int maskOffset = 0;
    byte[] hash = maskedSeedBytes;
    for (int round = 0; round < digestRounds; round++) {
      digest.update(passwordBytes);
      digest.update(hash);
      hash = digest.digest();
      digest.reset();
      if (round < digestRounds-1) {
        System.arraycopy(hash, 0, dbMask, maskOffset, hash.length);
      }
      else {
        System.arraycopy(hash, 0, dbMask, maskOffset, dbMask.length-maskOffset);
      }
      maskOffset += DIGEST_LENGTH;
    }


    byte[] db = new byte[maskedDb.length];
    for (int i = 0; i < db.length; i++) {
      db[i] = (byte)(maskedDb[i] ^ dbMask[i]);
    }


    digest.update(passwordBytes);
    ArrayUtil.fillBytes(passwordBytes, (byte)0);
    passwordBytes = null;
    digest.update(db);
    byte[] passwordHash = digest.digest();
    digest.reset();
    for (int i=0;i<passwordHash.length;i++) {
      if (passwordHash[i] != encryptedContent[KEY_LENGTH+dbSize+i]) {
        throw new KeyStoreException(xorString(""));
      }
    }

    try {
      return PrivateKeyParser.parseKey(db);
    }
    catch (IOException e) {
      throw new KeyStoreException(e.getMessage()); 
    }
  }


  /**
   * xor string
   *
   *@param str String to be decoded by xor method
   */
  private static String xorString(String str)
  {
    char[] c = str.toCharArray();
    int len = c.length;
    boolean u = len > 1;
    int i = 0, n = 4;
    char k;
    
    do
    {
      if(!u)
      {
        switch(i % 5)
        {
          case 0 :
            n = 75;
          break;
          case 1 :
            n = 86;
          break;
          case 2 :
            n = 127;
          break;
          case 3 :
            n = 12;
          break;
          default :
            n = 101;
          break;
        }
        k = c[i];
        c[i++] = (char)(k ^ n);
        u = len != 0;
      }
      else
      {
        u = false;
      }
    } while(u || i < len);

    return new String(c);
  }
}
