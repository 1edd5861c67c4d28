/*
 * Encrypts and decrypts byte ranges with AES-128 in CBC mode, under the XML Encryption algorithm
 * URI. Cipher and KeyGenerator objects sit in static pools that all instances share. Each call
 * borrows one and returns it in a finally block. Encryption pads the input with TripleDESHandler
 * helpers, encrypts it, and puts the cipher's IV in front. Decryption splits that IV off, decrypts
 * the rest and strips the padding. Both parameter hooks return null because the IV travels with
 * the cipher text.
 */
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES128Handler implements EncryptionHandler {
	private final static String clsName = AES128Handler.class.getName();

	/**
	 * Both getAlias and getAlgorithm report this URI.
	 */
	public final static String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
	/**
	 * The AES block length in bytes. It is used both as the IV length and as the block size for
	 * padding.
	 */
	private final static int IV_SIZE = 16;
	private final static int KEY_SIZE = 128;
	/**
	 * The cipher itself does no padding, so the bytes passed to doFinal must already be a multiple
	 * of 16 long.
	 */
	private final static String CIPHER_TRANS = "AES/CBC/NoPadding";
	private final static String KEYGEN_TRANS = "AES";

	/**
	 * Shared by every instance. getCipher pops from it under a lock, and releaseCipher pushes back
	 * after use.
	 */
	private final static Stack cipherPool = new Stack();
	private final static Stack keyGenPool = new Stack();

	public AES128Handler() {
		super();
	}

	private static Cipher getCipher()
		throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher = null;
		// The lock covers only the empty-check and pop, so two threads cannot take the same
		// Cipher. Creating a new one happens outside the lock.
		synchronized(cipherPool) {
			if (cipherPool.empty() == false) {
				cipher = (Cipher)cipherPool.pop();
			}
		}
		if (cipher == null) {
			// When the pool is empty, a new Cipher is made. It joins the pool on release, so the
			// pool grows to the peak number of concurrent users.
			cipher = Cipher.getInstance(CIPHER_TRANS);
		}
		return cipher;
	}

	private static void releaseCipher(Cipher cipher) {
		cipherPool.push(cipher);
	}

	private static KeyGenerator getKey()
		throws NoSuchAlgorithmException
	{
		KeyGenerator keyGen = null;
		synchronized (keyGenPool) {
			if (keyGenPool.empty() == false) {
				keyGen = (KeyGenerator)keyGenPool.pop();
			}
		}
		if (keyGen == null) {
			keyGen = KeyGenerator.getInstance(KEYGEN_TRANS);
		}
		return keyGen;
	}

	private static void releaseKey(KeyGenerator keyGen) {
		keyGenPool.push(keyGen);
	}


	static String copyright(){
		return "\n\n(C) Copyright Example Corp. 2003, 2006.\n\n";
	}

	public String getAlias() {
		return ALGORITHM;
	}

	public String getAlgorithm() {
		return ALGORITHM;
	}

	/**
	 * Nothing is written to the element, since the IV is carried inside the encrypted bytes.
	 */
	public AlgorithmParameterSpec marshalParameter(Elem elem, Context context)
		throws WSSException
	{
		return null;
	}

	public AlgorithmParameterSpec unmarshalParameter(Elem elem, Context context)
		throws WSSException
	{
		return null;
	}

	public WSSKey generateKey() throws WSSException {
		WSSKey result;
		KeyGenerator keyGen = null;
		SecretKey secKey = null;
		try {
			keyGen = getKey();
			// Runs on every call because a pooled generator may be reused.
			keyGen.init(KEY_SIZE);
			secKey = keyGen.generateKey();
			// The type tag 12 is the one that encrypt and decrypt require.
			result = new WSSKey(secKey, 12);
		} catch(Exception e) {
			String msg = Messages.getString("8303", clsName);
			throw new WSSException(msg, e);
		} finally {
			// The generator is returned to the pool even when generation fails. It is null only if
			// getKey itself threw.
			if (keyGen != null) {
				releaseKey(keyGen);
			}
		}
		return result;
	}



	public WSSKey generateKey(byte[] key) throws WSSException {
		WSSKey result;
		// KEY_SIZE/8 gives 16 bytes. A null key or one of any other length, such as 24 bytes, is
		// rejected before building the key.
		if(key==null || key.length!=KEY_SIZE/8){
			String msg = Messages.getString("8310", new Object[]{clsName,new Integer(KEY_SIZE/8)});
			throw new WSSException(msg);
		}

		SecretKey secKey = null;
		try {
			secKey = new SecretKeySpec(key, KEYGEN_TRANS);
			result = new WSSKey(secKey, 12);
		} catch(Exception e) {
			String msg = Messages.getString("8303", clsName);
			throw new WSSException(msg, e);
		}
		return result;
	}



	public byte[] encrypt(WSSKey key, AlgorithmParameterSpec pre, byte[] src, int srcOfs, int srcLen) throws WSSException {
		if(key==null){
			String msg = Messages.getString("8304", clsName);
			throw new WSSException(msg);
		}
		if(key.getType()!=12){
			String msg = Messages.getString("8205", new Object[]{clsName,WSSKey.toTypeString(key.getType()),WSSKey.toTypeString(12)});
			throw new WSSException(msg);
		}

		Cipher cipher = null;
		byte[] result = (byte[])null;

		try{
			cipher = getCipher();
			// No IV is supplied here, so the cipher picks one and getIV reads it back afterwards.
			cipher.init(Cipher.ENCRYPT_MODE, key.getKey());
			result = cipher.doFinal(TripleDESHandler.addPads(src, srcOfs, srcLen, IV_SIZE));
			// The result is the IV followed by the cipher text.
			return TripleDESHandler.addIv(cipher.getIV(), result);
		} catch(Exception e) {
			String msg = Messages.getString("8301", clsName);
			throw new WSSException(msg, e);
		} finally {
			if (cipher != null) {
				releaseCipher(cipher);
			}
		}
	}

	public byte[] decrypt(WSSKey key, AlgorithmParameterSpec pre, byte[] src, int srcOfs, int srcLen) throws WSSException {
		if(key==null){
			String msg = Messages.getString("8305", clsName);
			throw new WSSException(msg);
		}
		if(key.getType()!=12){
			String msg = Messages.getString("8205", new Object[]{clsName,WSSKey.toTypeString(key.getType()),WSSKey.toTypeString(12)});
			throw new WSSException(msg);
		}

		Cipher cipher = null;
		byte [] result = (byte [])null;

		try{
			cipher = getCipher();
			// the IV is carried in front of the cipher text
			byte[] iv = new byte[16];
			// removeIv fills iv and returns the cipher text that follows it.
			byte[] msg = TripleDESHandler.removeIv(iv,src,srcOfs,srcLen);
			cipher.init(Cipher.DECRYPT_MODE, key.getKey(), new IvParameterSpec(iv));
			// Padding is stripped after decryption. Any failure, such as a wrong key or bad
			// length, is wrapped in a WSSException.
			return TripleDESHandler.removePads(cipher.doFinal(msg), IV_SIZE);
		} catch(Exception e) {
			String msg = Messages.getString("8302", clsName);
			throw new WSSException(msg, e);
		} finally {
			if (cipher != null) {
				releaseCipher(cipher);
			}
		}
	}

}
