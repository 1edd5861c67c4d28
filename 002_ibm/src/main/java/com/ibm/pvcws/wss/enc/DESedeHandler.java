package com.ibm.pvcws.wss.enc;

import com.ibm.crypto.microedition.Cipher;
import com.ibm.crypto.microedition.spec.IvParameterSpec;
import com.ibm.pvcws.wss.KeyStoreSupport;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

/**
 * Triple DES in CBC mode for XML Encryption. The output is the 8-byte IV followed by the cipher
 * text, and decrypt expects the same layout. Padding is added here because the cipher runs with
 * NoPadding.
 */
public class DESedeHandler implements EncryptionHandler {

	static String copyright() {
		return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
	}

	private static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";

	/**
	 * The key size in bits passed to key generation: three 56-bit DES keys.
	 */
	private static final int KEY_SIZE = 168; // 2*56=112, 3*56=168

	/**
	 * The IV length, which is also the Triple DES block size.
	 */
	protected static final int IV_SIZE = 8;

	// key used for the encryption/decryption
	protected WSSKey _key = null;

	public String getAlias() {
		return ALGORITHM;
	}

	public String getAlgorithm() {
		return ALGORITHM;
	}

	public void setKey(WSSKey key) throws WSSException {
		if (key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the parameter.");
		} else if (key.getType() != 11) {
			// only symmetric keys (11) are accepted
			throw new WSSException("FaultCode:202" + ", unexpected type of the key [" + key.getType() + "]");
		}
		_key = key;
	}

	public WSSKey getKey() {
		return _key;
	}

	public WSSKey getGeneratedKey() throws WSSException {
		return KeyStoreSupport.genSymmetricKey(11, KEY_SIZE);
	}

	public byte[] encrypt(byte[] source, int offset, int length) throws WSSException {
		if (source == null) {
			throw new WSSException("FaultCode:240" + ", null is not allowed to the encryption target.");
		}
		if (_key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the key for DESede encryption.");
		} else if (_key.getType() != 11) {
			throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
		}
		try {
			Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
			// 1 = encrypt mode
			cipher.init(1, _key.getKey());
			// The cipher picks the IV on init. It is read back here so it can be sent in front of
			// the cipher text.
			byte[] iv = cipher.getIV();

			// A NoPadding cipher needs whole 8-byte blocks.
			byte[] text = addPads(source, offset, length);
			return addIv(iv, cipher.doFinal(text));
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WSSException("FaultCode:240" + "DESede encryption failed.", ex);
		}
	}

	public byte[] decrypt(byte[] target, int offset, int length) throws WSSException {
		if (target == null) {
			throw new WSSException("FaultCode:250" + ", null is not allowed to the decryption target.");
		}

		if (_key == null) {
			throw new WSSException("FaultCode:202" + ", null is not allowed to the key for DESede decryption.");
		} else if (_key.getType() != 11) {
			throw new WSSException("FaultCode:202" + ", unsupported type of the key [" + _key.getType() + "]");
		}
		try {
			byte[] iv = new byte[IV_SIZE];
			// The first 8 bytes are the IV. If length is under 8, array creation fails, and the
			// catch below turns that into FaultCode 250.
			byte[] cipherText = removeIv(iv, target, offset, length);

			Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
			// 2 = decrypt mode
			cipher.init(2, _key.getKey(), new IvParameterSpec(iv));
			return removePads(cipher.doFinal(cipherText));
		} catch (Exception ex) {
			throw new WSSException("FaultCode:250" + ", DESede decryption failed", ex);
		}
	}

	/**
	 * Adds pads for the exclusive use of DESede encryption.
	 * 
	 * @param source The byte array to which pads should be added.
	 * @param offset The offset in 'source' where a plain text should start.
	 * @param length The length of the plain text.
	 * @return a new padded byte array.
	 */
	private static byte[] addPads(byte[] source, int offset, int length) {
		// Between 1 and 8 pad bytes are always added, each holding the pad count. A full block is
		// added when length is already a multiple of 8. Length 13 gives three bytes of 0x03, 16
		// bytes in all; length 16 gives eight bytes of 0x08, 24 bytes in all.
		int i = 8 - (length % 8);
		int j = length + i;
		byte[] ret = new byte[j];
		if (source != null) {
			System.arraycopy(source, offset, ret, 0, length);
		}
		for (int k = j - i; k < j; k++) {
			ret[k] = (byte) i;
		}
		return ret;
	}

	/**
	 * Removes a pad from a specified byte array.
	 * 
	 * @param target The byte array from which a pad should be removed.
	 * @return an new byte array.
	 * @throws WSSException if the byte array has less pads.
	 */
	private static byte[] removePads(byte[] target) throws WSSException {
		// Only the last byte, the pad count, is read. It must be from 1 to 8 and no larger than
		// the text.
		int j = target[target.length - 1] & 0xFF;
		if (j <= 0 || j > 8) {
			throw new WSSException("FaultCode:250" + ", wrong number: " + j);
		} else if (j > target.length) {
			throw new WSSException("FaultCode:250" + ", fewer pads");
		}
		byte[] ret = new byte[target.length - j];
		System.arraycopy(target, 0, ret, 0, ret.length);
		return ret;
	}

	/**
	 * Adds an IV value specified by 'iv' to 'source'.
	 */
	protected static byte[] addIv(byte[] iv, byte[] source) {
		byte[] ret = new byte[IV_SIZE + source.length];
		System.arraycopy(iv, 0, ret, 0, IV_SIZE);
		System.arraycopy(source, 0, ret, IV_SIZE, source.length);
		return ret;
	}

	/**
	 * Removes an IV value from 'target'.
	 * 
	 * @param iv The byte array where an extracted IV value is put.
	 * @return a byte array in which the IV was removed.
	 */
	protected static byte[] removeIv(byte[] iv, byte[] target, int offset, int length) {
		// The IV takes target[offset..offset+7]; the remaining length minus 8 bytes are the cipher
		// text.
		byte[] ret = new byte[length - IV_SIZE];
		System.arraycopy(target, offset, iv, 0, IV_SIZE);
		System.arraycopy(target, offset + IV_SIZE, ret, 0, ret.length);
		return ret;
	}
}
