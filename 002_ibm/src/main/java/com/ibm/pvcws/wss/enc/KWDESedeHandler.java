/*
 * Wraps and unwraps key bytes with Triple DES, inheriting setKey, getKey, _key and the addIv and
 * removeIv helpers from DESedeHandler while replacing its padded encryption. encrypt appends the
 * first 8 SHA-1 bytes of the input as a checksum, encrypts under CBC with the IV chosen by init,
 * prepends that IV, reverses every byte and encrypts again under the fixed IV. decrypt runs the
 * same steps backward and rejects a result whose checksum does not match. Key generation is
 * refused with fault 202.
 */
package com.ibm.pvcws.wss.enc;

import com.ibm.crypto.microedition.Cipher;
import com.ibm.crypto.microedition.MessageDigest;
import com.ibm.crypto.microedition.spec.IvParameterSpec;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;
import com.ibm.pvcws.wss.util.WSSUtils;

public class KWDESedeHandler extends DESedeHandler {
    private static final String ALGORITHM = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";

    private static final byte[] IV = new byte[] { (byte) 0x4a, (byte) 0xdd, (byte) 0xa2, (byte) 0x2c,
            (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05 };

    public String getAlias() {
        return ALGORITHM;
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public WSSKey getGeneratedKey() throws WSSException {
        throw new WSSException("FaultCode:202" + ", not supported key generation.");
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

            // key followed by the first 8 bytes of its SHA-1 checksum
            byte[] tmp1 = new byte[20];
            MessageDigest sha = MessageDigest.getInstance("SHA");
            byte[] wk = new byte[length];
            System.arraycopy(source, offset, wk, 0, length);
            tmp1 = sha.digest(wk);
            // NoPadding requires length + 8 to be a multiple of 8, or doFinal throws and the call
            // fails with fault 240. A 24-byte key gives 32 bytes here.
            byte[] wkcks = new byte[length + 8];
            System.arraycopy(wk, 0, wkcks, 0, length);
            System.arraycopy(tmp1, 0, wkcks, length, 8);

            // 1 = encrypt mode
            cipher.init(1, _key.getKey());
            // init without parameters chooses the IV, which is read back and placed in front of
            // the first-pass output: 8 + 32 = 40 bytes for a 24-byte key.
            byte[] tmp2 = addIv(cipher.getIV(), cipher.doFinal(wkcks));
            byte[] tmp3 = new byte[tmp2.length];
            // Reverses the whole buffer, IV included, before the second pass.
            for (int i = 0; i < tmp2.length; i++)
                tmp3[tmp2.length - (1 + i)] = tmp2[i];

            // The second pass uses the fixed IV, which decrypt also uses, and leaves the length
            // unchanged.
            cipher.init(1, _key.getKey(), new IvParameterSpec(IV));
            return cipher.doFinal(tmp3);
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
        // The allowed lengths map to wrapped sizes: 32, 40 and 48 bytes yield 16, 24 and 32 bytes
        // after the 8-byte IV and the 8-byte checksum are removed.
        if (length != 32 && length != 40 && length != 48) {
            throw new WSSException("FaultCode:202" + ", the length of the cipher text must be 32, 40, or 48.");
        }
        try {
            byte[] tmp3 = new byte[length];
            Cipher cipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
            // 2 = decrypt mode
            cipher.init(2, _key.getKey(), new IvParameterSpec(IV));
            System.arraycopy(target, offset, tmp3, 0, length);
            // Undoes the outer pass under the fixed IV.
            tmp3 = cipher.doFinal(tmp3);

            byte[] tmp2 = new byte[tmp3.length];
            for (int i = 0; i < tmp3.length; i++)
                tmp2[tmp3.length - (1 + i)] = tmp3[i];

            byte[] iv = new byte[IV_SIZE];
            // After reversal the first 8 bytes are the IV of the inner pass, and the rest is its
            // cipher text.
            byte[] tmp1 = removeIv(iv, tmp2, 0, tmp2.length);

            byte[] wkcks = new byte[tmp1.length];
            cipher.init(2, _key.getKey(), new IvParameterSpec(iv));
            wkcks = cipher.doFinal(tmp1);

            byte[] cks = new byte[8];
            byte[] wk = new byte[wkcks.length - 8];
            System.arraycopy(wkcks, 0, wk, 0, wkcks.length - 8);
            System.arraycopy(wkcks, wkcks.length - 8, cks, 0, 8);

            tmp1 = new byte[20];
            MessageDigest sha = MessageDigest.getInstance("SHA");
            tmp1 = sha.digest(wk);

            // Only the first 8 bytes of the recomputed digest are compared. The exception thrown
            // here is caught below and rewrapped, so callers see it as the cause of a fault 250.
            if (!WSSUtils.equals(cks, 0, 8, tmp1, 0, 8)) {
                throw new WSSException("FaultCode:250" + ", wrong checksum.");
            }
            return wk;
        } catch (Exception ex) {
            // Every failure, including the checksum mismatch and the errors above, becomes fault
            // 250, and no stack trace is printed.
            throw new WSSException("FaultCode:250" + ", DESede decryption failed", ex);
        }
    }

}
