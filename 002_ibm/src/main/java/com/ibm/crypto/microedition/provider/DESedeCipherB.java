/*
 * Runs block encryption and decryption 8 bytes per block through a provider SPI, keeping a
 * one-block buffer between calls. The mode object built in engineSetMode does the block work, so
 * engineSetMode must run before any init, update or IV call. The optional padding object adds
 * padding to, or strips it from, the final block. Update calls feed processBlocks, which emits
 * whole blocks and buffers the tail; doFinalInto then handles that tail and the padding. When
 * decrypting with padding, the last full block is held back so doFinalInto can unpad it.
 */
package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.CipherSpi;
import com.ibm.crypto.microedition.IllegalBlockSizeException;
import com.ibm.crypto.microedition.InvalidAlgorithmParameterException;
import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.Key;
import com.ibm.crypto.microedition.NoSuchAlgorithmException;
import com.ibm.crypto.microedition.ShortBufferException;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;
import com.ibm.crypto.microedition.spec.IvParameterSpec;

public final class DESedeCipherB extends CipherSpi implements ProviderCipher {
    /**
     * Block length in bytes; every buffer size, remainder and block count in this class is
     * computed from it.
     */
    private static int blockSize = 8;
    private boolean encrypting = true;
    private BlockCipher cipher;
    /**
     * Shared with the mode object created in engineSetMode, which receives it in its constructor;
     * the init methods record the direction on it.
     */
    private CipherState state;
    private BlockPadding padding;
    private byte[] spareBuffer;
    // when set, a complete last block stays buffered until doFinal so it can be unpadded
    private boolean holdLastBlock = false;
    /**
     * Number of valid bytes at the start of buffer, from 0 up to a full block.
     */
    private int bufferedCount;
    private byte[] buffer;
    
    public DESedeCipherB() {
        super();
        this.state = new CipherState();
        this.buffer = new byte[DESedeCipherB.blockSize];
        this.bufferedCount = 0;
    }
    
    private void clearBuffer() {
        ArrayUtil.fillBytes(this.buffer, (byte)0);
        this.bufferedCount = 0;
    }
    
    /**
     * Only one mode name is accepted, and it installs a BlockMode bound to the shared state; any
     * other name throws NoSuchAlgorithmException.
     */
    protected final void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        if (mode.equals(decode(""))) {
            this.cipher = new BlockMode(this.state);
            return;
        }
        throw new NoSuchAlgorithmException(mode);
    }
    
    /**
     * One name installs padding, a second name selects no padding, and any other name throws. With
     * padding, holdLastBlock follows the current direction, so a decrypting cipher keeps its final
     * block back for unpadding.
     */
    protected final void engineSetPadding(final String paddingName) throws NoSuchAlgorithmException {
        if (paddingName.equals(decode(""))) {
            this.padding = new PaddingScheme(DESedeCipherB.blockSize);
            this.holdLastBlock = !this.encrypting;
            return;
        }
        if (!paddingName.equals(decode(""))) {
            throw new NoSuchAlgorithmException(paddingName);
        }
        this.holdLastBlock = false;
        this.padding = null;
    }
    
    protected final int engineGetBlockSize() {
        return DESedeCipherB.blockSize;
    }
    
    /**
     * Adds the buffered bytes and the new input, plus the padding length for that total when
     * padding is set; for example, 3 buffered and 10 new bytes give 13 plus padLength(13).
     */
    protected final int engineGetOutputSize(final int inputLen) {
        return this.bufferedCount + inputLen + ((this.padding == null) ? 0 : this.padding.padLength(this.bufferedCount + inputLen));
    }
    
    protected final byte[] engineGetIV() {
        return this.cipher.getParam();
    }
    
    protected final AlgorithmParameterSpec engineGetParameterSpec() {
        return new IvParameterSpec(this.engineGetIV());
    }
    
    protected final void engineInit(final int opmode, final Key key) throws InvalidKeyException {
        if (opmode == 1) {
            this.encrypting = true;
        }
        else {
            this.encrypting = false;
            this.holdLastBlock = (this.padding != null);
        }
        this.cipher.init(key);
        this.state.setEncrypting(this.encrypting);
    }
    
    protected final void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == 1) {
            this.encrypting = true;
        }
        else {
            this.encrypting = false;
            this.holdLastBlock = (this.padding != null);
        }
        this.cipher.init(key, algorithmParameterSpec);
        this.state.setEncrypting(this.encrypting);
    }
    
    /**
     * Works out how many bytes can be emitted. With 3 bytes buffered and 13 new, the total is 16
     * and the remainder 0, so 16 bytes go out, or 8 when the last block is held. Input that fits
     * in the buffer is only stored and yields null, unless it exactly fills a block that is not
     * held.
     */
    protected final byte[] engineUpdate(final byte[] input, int inputOffset, int inputLen) {
        final int total = this.bufferedCount + inputLen;
        final int remainder = total % DESedeCipherB.blockSize;
        int outputLen = total - remainder;
        if (remainder == 0 && this.holdLastBlock) {
            outputLen -= DESedeCipherB.blockSize;
        }
        if (total <= DESedeCipherB.blockSize) {
            ArrayUtil.copyBytes(input, inputOffset, inputLen, this.buffer, this.bufferedCount);
            this.bufferedCount += inputLen;
            if (total != DESedeCipherB.blockSize) {
                return null;
            }
            if (this.holdLastBlock) {
                return null;
            }
            // The input now sits in the buffer, so processBlocks sees zero input bytes and only
            // processes the full buffered block.
            inputOffset += inputLen;
            inputLen = 0;
        }
        final byte[] output = new byte[outputLen];
        try {
            // processBlocks returns the number of bytes it actually wrote, and a result of zero is
            // reported as null rather than as an empty array.
            outputLen = this.processBlocks(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException ex) {}
        if (outputLen == 0) {
            return null;
        }
        return output;
    }
    
    protected final int updateInto(final byte[] input, int inputOffset, int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException {
        final int total = this.bufferedCount + inputLen;
        final int remainder = total % DESedeCipherB.blockSize;
        int outputLen = total - remainder;
        if (remainder == 0 && this.holdLastBlock) {
            outputLen -= DESedeCipherB.blockSize;
        }
        // The size check runs before anything is buffered, so a too-small output array leaves the
        // buffer and count unchanged.
        if (output.length - outputOffset < outputLen) {
            throw new ShortBufferException(decode(""));
        }
        if (total <= DESedeCipherB.blockSize) {
            ArrayUtil.copyBytes(input, inputOffset, inputLen, this.buffer, this.bufferedCount);
            this.bufferedCount += inputLen;
            if (total != DESedeCipherB.blockSize) {
                return 0;
            }
            if (this.holdLastBlock) {
                return 0;
            }
            inputOffset += inputLen;
            inputLen = 0;
        }
        return this.processBlocks(input, inputOffset, inputLen, output, outputOffset);
    }
    
    // fills and processes the buffered block, then all whole blocks of the input, and buffers the rest
    private int processBlocks(final byte[] input, int inputOffset, int inputLen, final byte[] output, int outputOffset) throws ShortBufferException {
        // Callers guarantee that when bytes are buffered, the input holds at least enough to fill
        // that block. The return value counts the bytes written to output from the given offset.
        int produced = 0;
        if (this.bufferedCount != 0) {
            final int missing = DESedeCipherB.blockSize - this.bufferedCount;
            if (missing != 0) {
                ArrayUtil.copyBytes(input, inputOffset, missing, this.buffer, this.bufferedCount);
                inputOffset += missing;
                inputLen -= missing;
            }
            // A held block with no input after it would be the last one, so it is left for
            // doFinalInto instead of being processed.
            if (this.holdLastBlock && inputLen == 0) {
                return 0;
            }
            // Only whole blocks are passed to the mode object here, so the
            // IllegalBlockSizeException branch is ignored.
            try {
                if (this.encrypting) {
                    this.cipher.encrypt(this.buffer, 0, DESedeCipherB.blockSize, output, outputOffset);
                }
                else {
                    this.cipher.decrypt(this.buffer, 0, DESedeCipherB.blockSize, output, outputOffset);
                }
            }
            catch (IllegalBlockSizeException ex) {}
            outputOffset += DESedeCipherB.blockSize;
            produced += DESedeCipherB.blockSize;
        }
        // The count is reset before the tail is copied back in, so bufferedCount reflects only the
        // bytes left over from this call.
        this.bufferedCount = 0;
        if (inputLen >= DESedeCipherB.blockSize) {
            final int remainder = inputLen % DESedeCipherB.blockSize;
            int blockBytes;
            // When the input ends exactly on a block boundary and the last block is held, one
            // block fewer is processed. For example, 24 bytes with a hold give 16 bytes of output
            // and 8 kept in the buffer.
            if (this.holdLastBlock && remainder == 0) {
                blockBytes = inputLen - DESedeCipherB.blockSize;
            }
            else {
                blockBytes = inputLen - remainder;
            }
            if (blockBytes != 0) {
                try {
                    if (this.encrypting) {
                        this.cipher.encrypt(input, inputOffset, blockBytes, output, outputOffset);
                    }
                    else {
                        this.cipher.decrypt(input, inputOffset, blockBytes, output, outputOffset);
                    }
                }
                catch (IllegalBlockSizeException ex2) {}
                inputOffset += blockBytes;
                inputLen -= blockBytes;
                produced += blockBytes;
            }
        }
        // Whatever is left, either fewer than a block or the held block, becomes the new buffer
        // content starting at index 0.
        if (inputLen != 0) {
            ArrayUtil.copyBytes(input, inputOffset, inputLen, this.buffer, 0);
            this.bufferedCount = inputLen;
        }
        return produced;
    }
    
    /**
     * Sizes a scratch array with the same formula as engineGetOutputSize, then copies out only the
     * bytes doFinalInto reports. A decrypted result that is shorter by its padding therefore comes
     * back at its true length. The finally block clears the buffer even when the final step
     * throws.
     */
    protected final byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException {
        final byte[] output = new byte[this.bufferedCount + inputLen + ((this.padding == null) ? 0 : this.padding.padLength(this.bufferedCount + inputLen))];
        int written = 0;
        try {
            written = this.doFinalInto(input, inputOffset, inputLen, output, 0);
        }
        catch (ShortBufferException ex) {}
        finally {
            this.clearBuffer();
        }
        final byte[] result = new byte[written];
        ArrayUtil.copyBytes(output, 0, written, result, 0);
        return result;
    }
    
    protected final int doFinalInto(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException {
        int written = 0;
        // Remaining input first goes through the normal update path, which may leave a partial or
        // held block in the buffer for the steps below.
        if (inputLen != 0) {
            written = this.updateInto(input, inputOffset, inputLen, output, outputOffset);
            outputOffset += written;
        }
        if (this.padding == null) {
            if (this.bufferedCount == 0) {
                this.clearBuffer();
                return written;
            }
            // Without padding, the leftover must be empty or exactly one block; 5 leftover bytes,
            // for example, throw IllegalBlockSizeException.
            if (this.bufferedCount != DESedeCipherB.blockSize) {
                throw new IllegalBlockSizeException(decode(""));
            }
            if (this.encrypting) {
                this.cipher.encrypt(this.buffer, 0, this.buffer.length, output, outputOffset);
            }
            else {
                this.cipher.decrypt(this.buffer, 0, this.buffer.length, output, outputOffset);
            }
            this.clearBuffer();
            return written + DESedeCipherB.blockSize;
        }
        else {
            if (this.encrypting) {
                // A full buffered block is emitted on its own first, so the padding step below
                // always works on an empty or partial buffer and adds exactly one more block.
                if (this.bufferedCount == DESedeCipherB.blockSize) {
                    this.cipher.encrypt(this.buffer, 0, this.buffer.length, output, outputOffset);
                    outputOffset += DESedeCipherB.blockSize;
                    this.bufferedCount = 0;
                    written += DESedeCipherB.blockSize;
                }
                // Fills the free tail of the buffer: with 5 bytes buffered the padding object is
                // asked for 3 bytes, and with 0 buffered for a whole block, so the output always
                // grows by 1 to 8 bytes.
                this.padding.pad(this.buffer, this.bufferedCount, DESedeCipherB.blockSize - this.bufferedCount);
                this.cipher.encrypt(this.buffer, 0, this.buffer.length, output, outputOffset);
                final int total = written + DESedeCipherB.blockSize;
                this.clearBuffer();
                return total;
            }
            // Decryption with padding requires the held last block to be complete.
            if (this.bufferedCount != DESedeCipherB.blockSize) {
                throw new IllegalBlockSizeException(decode(""));
            }
            // The block is decrypted into a separate array so the padding can be stripped before
            // anything reaches the caller's output.
            final byte[] lastBlock = new byte[DESedeCipherB.blockSize];
            this.cipher.decrypt(this.buffer, 0, this.buffer.length, lastBlock, 0);
            // unpad gives the number of data bytes to keep, which is used as the copy length; a
            // negative value is rejected as bad padding.
            final int unpad = this.padding.unpad(lastBlock, 0, lastBlock.length);
            if (unpad < 0) {
                throw new IllegalBlockSizeException("bad padding");
            }
            ArrayUtil.copyBytes(lastBlock, 0, unpad, output, outputOffset);
            this.clearBuffer();
            return written + unpad;
        }
    }
    
    // XORs each character with a repeating five-value key
    private static String decode(final String s) {
        final char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
            ++index;
        } while (index < chars.length);
        return new String(chars);
    }
}
