/*
 * An RSA cipher engine that collects every input byte in a stream and transforms the whole buffer
 * in one step at engineDoFinal. engineInit must come first: it creates the buffer, sets the
 * direction from the opmode and copies the key parts into fields. Encryption needs a public key
 * and goes through rsaCrypt. Decryption needs a private key and goes through crtDecrypt. Both
 * helpers read the padding field set by engineSetPadding, which keeps its value across later init
 * calls. After a successful doFinal the buffer is replaced, so the same instance can process
 * another message with the same key.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.CipherSpi;
import com.ibm.crypto.microedition.GeneralSecurityException;
import com.ibm.crypto.microedition.IllegalBlockSizeException;
import com.ibm.crypto.microedition.InvalidAlgorithmParameterException;
import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.NoSuchAlgorithmException;
import com.ibm.crypto.microedition.SecureRandom;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;

import java.io.ByteArrayOutputStream;

public class RSA extends CipherSpi {
    // 0 = PKCS#1 block type 2 padding, 1 = zero padding
    private int padding = 0;
    private ByteArrayOutputStream out;
    // true when initialized for decryption
    private boolean cipher_mode;

    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;

    private static SecureRandom random = new SecureRandom();

    /**
     * Accepts only a null, empty or single-space mode and otherwise throws, because RSA here has
     * no block chaining mode to select.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if(mode == null || mode.equals("") || mode.equals(" ")) {
            // do nothing
        } else if(mode != null) {
           throw new NoSuchAlgorithmException(decodeString("") + mode + decodeString("")); 
        }
    }

    /**
     * Sets the padding field read by crtDecrypt and rsaCrypt: 0 selects block type 2 padding, 1
     * selects zero padding. A null or unrecognised name throws.
     */
    protected void engineSetPadding(String padding_choice) throws NoSuchAlgorithmException {
        if(padding_choice == null) {
           throw new NoSuchAlgorithmException(decodeString(""));
        } else if(padding_choice.equals(decodeString(""))) {
            padding = 0;
        } else if(padding_choice.equals(decodeString(""))) {
            padding = 1;
        } else {
           throw new NoSuchAlgorithmException(decodeString("") + padding_choice + decodeString(""));
        }
    }

    /**
     * Block size and output size are reported as 0, so callers cannot size buffers from them. The
     * output length is known only from the array engineDoFinal returns.
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        return 0;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameterSpec engineGetParameterSpec() {
        return null;
    }

    /**
     * A fresh buffer is created on every init, so anything buffered under an earlier init is
     * dropped. cipher_mode is set before the key checks because they depend on it.
     */
    protected void engineInit(int opmode, Key key)
    throws InvalidKeyException {
        out = new ByteArrayOutputStream();
        // opmode 2 is decryption
        if (opmode == 2) {
            cipher_mode = true;
        } else {
            cipher_mode = false;
        }
        if (key == null) throw new InvalidKeyException(decodeString(""));
        String keytype = key.getAlgorithm();
        // Only keys whose algorithm name passes this check are used. Any other name is rejected
        // with that name added to the message.
        if (keytype.equals(decodeString(""))) {
            if (key instanceof RsaPublicKey) {
                // a public key can only be used for encryption
                if (cipher_mode ) throw new InvalidKeyException(decodeString(""));
                // Any failure while reading the key's getters is turned into an
                // InvalidKeyException.
                try {
                    RsaPublicKey rsaKey = (RsaPublicKey)key;
                    modulus = rsaKey.getModulus();
                    publicExponent = rsaKey.getPublicExponent();
                } catch (Exception e) {
                    throw new InvalidKeyException(decodeString(""));
                }
            } else if (key instanceof RsaPrivateKey) {
                // a private key can only be used for decryption
                if(!cipher_mode ) throw new InvalidKeyException(decodeString(""));
                // All eight private-key values are copied. crtDecrypt works from p, q, dp, dq and
                // u, and uses the modulus only for its length.
                try {
                    RsaPrivateKey rsaKey = (RsaPrivateKey)key;
                    modulus = rsaKey.getModulus();
                    publicExponent = rsaKey.getPublicExponent();
                    primeP = rsaKey.getPrimeP();
                    primeQ = rsaKey.getPrimeQ();
                    primeExponentP = rsaKey.getPrimeExponentP();
                    primeExponentQ = rsaKey.getPrimeExponentQ();
                    crtCoefficient = rsaKey.getCrtCoefficient();
                    privateExponent = rsaKey.getPrivateExponent();
                } catch (Exception e) {
                    throw new InvalidKeyException(decodeString(""));
                }
            } else {
                throw new InvalidKeyException(decodeString(""));
            }
        } else {
            throw new InvalidKeyException(decodeString("") + keytype + "");
        }
    }

    /**
     * The parameter spec is ignored, and initialization behaves exactly as the two-argument form.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params) throws InvalidKeyException, 
                                                                    InvalidAlgorithmParameterException {
        engineInit(opmode, key);
    }

    /**
     * Only buffers the input and always returns an empty array. It needs engineInit to have run
     * first, since out is created there.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset,
            int inputLen){
        if (input != null) out.write(input, inputOffset, inputLen);
        return new byte[0];
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
            int inputLen) throws GeneralSecurityException {
        if (input != null) out.write(input, inputOffset, inputLen);
        byte[] toCrypt = out.toByteArray();
        byte[] output = null;
        if(cipher_mode) output = crtDecrypt(modulus, publicExponent, privateExponent, primeP,
                                            primeQ, primeExponentP, primeExponentQ, crtCoefficient,
                                            toCrypt, 0, toCrypt.length, padding);
        else {
            // toByteArray gives two's-complement bytes with a sign byte where needed, so the
            // BigInteger constructor in rsaCrypt gets back the same positive values.
            byte[][] key = { modulus.toByteArray(), publicExponent.toByteArray() };
            // In this branch cipher_mode is false, so rsaCrypt always receives encrypt set to
            // true.
            output = rsaCrypt(!cipher_mode, key, toCrypt, 0, toCrypt.length);
        }
        // A null result means the padding check failed. The buffer is reset only on success.
        if (output != null) {
            toCrypt = null;
            // empty the output stream
            out = new ByteArrayOutputStream();
            return output;
        } else throw new GeneralSecurityException(decodeString(""));
    }
    
 
    /**
     * Performs RSA decryption with the private key using the Chinese Remainder Theorem
     * and strips the padding.
     *
     * @return byte array of the decrypted data, or null if the padding is invalid
     */
    private static byte[] crtDecrypt(BigInteger mod, BigInteger pub, BigInteger priv,
                                     BigInteger p, BigInteger q, BigInteger dp,
                                     BigInteger dq, BigInteger u, byte[] toRSA, int offset,
                                     int len, int padding_mode) throws IllegalBlockSizeException {
        // Number of bytes needed for the modulus, rounded up: a 1024-bit modulus gives (7+1024)/8
        // = 128.
        int mod_byte_len = (7 + mod.bitLength()) / 8;
        byte[] rsa_input = new byte[mod_byte_len + 1];
        byte[] result;

        // The input may be at most one byte longer than the modulus, for example 129 bytes for a
        // 128-byte modulus.
        if (mod_byte_len + 1 - len < 0) {
            throw new IllegalBlockSizeException(decodeString(""));
        }

        // The ciphertext is right-aligned in the buffer, so a 128-byte input for a 128-byte
        // modulus starts at index 1. Byte 0 stays zero and new BigInteger reads the value as
        // positive.
        System.arraycopy( toRSA, offset, rsa_input, mod_byte_len + 1 - len, len );
        byte[] temp;
        int index;
        int result_offset, num_pad_bytes;
        switch(padding_mode) {
            case 0:
                BigInteger c = new BigInteger(rsa_input); // new byte[1] + toRsa.. to make it positive
                // Chinese Remainder recombination: m1 = c^dp mod p and m2 = c^dq mod q. Then h =
                // (m1 - m2)·u mod p, with p added first so the difference is not negative, and m =
                // h·q + m2. This equals c^d mod n when u is the inverse of q modulo p.
                BigInteger m1 = c.remainder(p).modPow(dp, p);
                BigInteger m2 = c.remainder(q).modPow(dq, q);
                BigInteger h = m1.add(p).subtract(m2.remainder(p)).multiply(u).remainder(p);
                BigInteger m = h.multiply(q).add(m2);
                // toByteArray drops leading zero bytes, so a block 00 02 ... comes back starting
                // with the byte 2.
                temp = m.toByteArray();
                result_offset = 0;
                // block type 2: skip the padding up to the zero separator
                if(temp[0] != 2) {
                   return null;
                } else {
                   // Scans to the first zero after the padding and leaves index one past it. For
                   // example 02 A1 B2 00 48 49 stops at index 4, giving 6 - 4 = 2 message bytes,
                   // 48 49. If there is no zero, index reaches the length and null is returned.
                   for(index = 1; index < temp.length && temp[index++] != 0; );
                   if((num_pad_bytes = temp.length - index) == 0) return null;
                }
                break;

            case 1:  
                BigInteger c1 = new BigInteger(rsa_input); // new byte[1] + toRsa.. to make it positive
                BigInteger m11 = c1.remainder(p).modPow(dp, p);
                BigInteger m22 = c1.remainder(q).modPow(dq, q);
                BigInteger h1 = m11.add(p).subtract(m22.remainder(p)).multiply(u).remainder(p);
                BigInteger m3 = h1.multiply(q).add(m22);
                temp = m3.toByteArray();
                result_offset = 0;
                // strip the leading zero bytes
                for(index = 0; index < temp.length && temp[index++] == 0; );
                index--;
                if((num_pad_bytes = temp.length - index) == 0) return null;
                break;
            default:
                throw new RuntimeException(decodeString("") + padding_mode + 
                                           "");
        }
        result = new byte[num_pad_bytes];
        System.arraycopy(temp, index, result, result_offset, result.length - result_offset);
        return result;
    }


    /**
     * Gets a BigInteger from the incoming byte array then
     * performs either the MOD encryption or MOD decryption.
     *
     * @return the processed bytes, or null if the padding is invalid
     */
    private byte[] rsaCrypt(boolean encrypt, byte[][] mod_pub, byte[] toRSA, int offset, int len) throws IllegalBlockSizeException {
        // Only slots 0 (modulus) and 1 (exponent) are filled and used.
        BigInteger[] rsa = new BigInteger[mod_pub.length];
        byte[] result = null;
        byte[] temp_result;

        rsa[0] = new BigInteger( mod_pub[0] );
        rsa[1] = new BigInteger( mod_pub[1] );

        int mod_byte_len = ( 7 + rsa[0].bitLength()) / 8;
        byte[] rsa_input = new byte[mod_byte_len + 1];
        if (mod_byte_len + 1 - len < 0) {
            throw new IllegalBlockSizeException(decodeString(""));
        }
        System.arraycopy( toRSA, offset, rsa_input, mod_byte_len + 1 - len, len );
        int result_offset, result_len, index, num_pad_bytes;
        switch(padding) {
            case 0:
                if (encrypt) {
                    // Block type 2 needs three fixed bytes and at least 8 random bytes. With a
                    // 128-byte modulus the message can therefore be at most 117 bytes. For len
                    // 100, the bytes at indices 1 and 2 are 00 02, random bytes fill 3..27, index
                    // 28 stays zero as the separator, and the message fills 29..128.
                    num_pad_bytes = mod_byte_len - len - 3;
                    if ( num_pad_bytes < 8 ) {
                        throw new IllegalBlockSizeException(decodeString(""));
                    }

                    rsa_input[2] = 2;

                    int ctr = num_pad_bytes, pad_index = 3;
                    byte rand;
                    while ( ctr-- > 0 ) {
                        while ((rand = (byte)random.nextInt()) == 0);
                        rsa_input[pad_index++] = rand;
                    }
                }
                temp_result = (new BigInteger(rsa_input)).modPow(rsa[1],rsa[0]).toByteArray();
                result_offset = 0;
                // The ciphertext is brought to exactly mod_byte_len bytes. With a 128-byte
                // modulus, a 129-byte value with a sign byte is read from index 1. A 127-byte
                // value is copied to result index 1, leaving one leading zero.
                if (encrypt) {
                    result_len = mod_byte_len;
                    index = temp_result.length - mod_byte_len;
                    if(index == 0) {
                        return temp_result;
                    } else if(index < 0){
                        result_offset = -index;
                        index = 0;
                    }
                } else {
                    // block type 2: skip the padding up to the zero separator
                    if(temp_result[0] != 2) {
                      return null;
                    } else {
                       index = 1;
                       for(; index < temp_result.length && temp_result[index++] != 0; );
                       if((result_len = temp_result.length - index) == 0) return null;
                    }
                }
                break;

            case 1:
                if (encrypt) {
                    // With zero padding the message can be at most mod_byte_len bytes, which is
                    // tighter than the earlier check that allowed one byte more. Everything in
                    // front of the right-aligned message is zero.
                    num_pad_bytes = mod_byte_len - len;
                    if ( num_pad_bytes < 0 ) {
                        throw new IllegalBlockSizeException(decodeString(""));
                    }
                    int ctr = 0;
                    while ( num_pad_bytes-- > 0 ) {
                        rsa_input[ctr++] = 0;
                    }
                }
                temp_result = (new BigInteger(rsa_input)).modPow(rsa[1],rsa[0]).toByteArray();
                result_offset = 0;
                if (encrypt) {
                    result_len = mod_byte_len;
                    index = temp_result.length - mod_byte_len;
                    if(index == 0) {
                        return temp_result;
                    } else if(index < 0){
                        result_offset = -index;
                        index = 0;
                    }
                } else {
                    // strip the leading zero bytes
                    index = 0;
                    // The pre-decrement moves index back onto the first nonzero byte, so only the
                    // leading zeros are dropped.
                    for(; index < temp_result.length && temp_result[index++] == 0; );
                    if((result_len = temp_result.length - --index) == 0) return null;
                }
                 
                break;

            default:
                throw new RuntimeException(decodeString("") + padding + 
                                           "");
        }
        // result_offset is nonzero only for a short ciphertext, and then the front of result stays
        // zero-filled.
        result = new byte[result_len];
        System.arraycopy(temp_result, index, result, result_offset, result.length - result_offset);
        return result;
    }
 
    // XORs each character with a repeating five-value key
    private static String decodeString(String s) {
        char[] c = s.toCharArray();
        int k = c.length;
        int i = 0;
        do {
            int j;
            switch (i % 5) {
                case 0:
                    j = 116;
                    break;
                case 1:
                    j = 67;
                    break;
                case 2:
                    j = 103;
                    break;
                case 3:
                    j = 102;
                    break;
                default:
                    j = 62;
                    break;
            }
            // XOR with the same key value undoes itself, so running a string through twice returns
            // the original.
            c[i] = (char) (c[i] ^ j);
            i++;
        } while (i < k);
        return new String(c);
    }
}
