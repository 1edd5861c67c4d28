/*
 * Runs AES over 16-byte blocks for encryption or decryption, passing whole blocks to a CbcMode
 * built around one AESEngine and, if chosen, a PaddingScheme. Input from engineUpdate or
 * updateInto goes to doUpdate, which fills a 16-byte carry buffer, processes whole blocks and
 * keeps the remainder in that buffer. doFinalInto then flushes the buffer, adding padding when
 * encrypting and removing it when decrypting. engineInit calls blockMode, so engineSetMode must
 * run first. When decrypting with padding, holdLastBlock keeps the last full block buffered so
 * that the final call can unpad it.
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

public final class AESCipherB extends CipherSpi implements AesConstants {

	/**
	 * Passed to the CbcMode and reset on every engineInit, so both share the same key schedule.
	 */
	private AESEngine engine;

	private BlockCipher blockMode;

	private BlockPadding padding;

	private boolean encrypting = true;

	/**
	 * Carry buffer for input not yet processed; only the first bufferedCount bytes (0 to 16) are
	 * valid.
	 */
	private byte[] buffer;

	private byte[] spareBlock;

	/**
	 * True only when decrypting with padding: a complete block that ends the input seen so far is
	 * kept back rather than decrypted, because it may be the padded last block.
	 */
	private boolean holdLastBlock = false;

	private int bufferedCount;

	public AESCipherB() {
		engine = new AESEngine();
		this.buffer = new byte[16];
		this.bufferedCount = 0;
	}

	/**
	 * Zeroes the carry so bytes left from one operation do not appear in the next.
	 */
	private void clearBuffer() {
		ArrayUtil.fillBytes(this.buffer, (byte) 0);
		this.bufferedCount = 0;
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Only the single mode name returned by decode is accepted; any other name throws.
		if (mode.equals(decode(""))) {
			this.blockMode = new CbcMode(engine);
		} else {
			throw new NoSuchAlgorithmException(mode);
		}
	}

	protected void engineSetPadding(String paddingScheme) throws NoSuchAlgorithmException {
		// The first accepted name enables 16-byte padding, and holdLastBlock is set if the
		// direction is already decrypt; the second accepted name removes padding.
		if (paddingScheme.equals(decode(""))) {
			this.padding = new PaddingScheme(16);
			this.holdLastBlock = !encrypting;
		} else if (paddingScheme.equals(decode(""))) {
			this.holdLastBlock = false;
			this.padding = null;
		} else {
			throw new NoSuchAlgorithmException(paddingScheme);
		}
	}

	protected int engineGetBlockSize() {
		return 16;
	}

	protected int engineGetOutputSize(int inputLength) {
		// Buffered plus new bytes, plus the padding length for that total, e.g. 5 buffered and 20
		// new give 25 + padding.padLength(25).
		return bufferedCount + inputLength + ((padding == null) ? 0 : padding.padLength(bufferedCount + inputLength));
	}

	protected byte[] engineGetIV() {
		return this.blockMode.getParam();
	}

	protected AlgorithmParameterSpec engineGetParameterSpec() {
		return new IvParameterSpec(engineGetIV());
	}

	protected void engineInit(int opmode, Key keyIn) throws InvalidKeyException {
		// opmode 1 selects encryption
		if (opmode == 1) {
			this.encrypting = true;
		} else {
			this.encrypting = false;
			this.holdLastBlock = (this.padding != null);
		}
		this.blockMode.init(keyIn);
		this.engine.reset();
	}

	protected void engineInit(int opmode, Key keyIn, AlgorithmParameterSpec paramsIn) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// opmode 1 selects encryption
		if (opmode == 1) {
			this.encrypting = true;
		} else {
			this.encrypting = false;
			this.holdLastBlock = (this.padding != null);
		}
		this.blockMode.init(keyIn, paramsIn);
		this.engine.reset();
	}

	protected byte[] engineUpdate(byte[] input, int offset, int length) {
		byte[] res = null;

		// outputLen counts the whole blocks available, less one block if it is held. Example: 10
		// buffered + 22 new = 32 gives 32 bytes, or 16 when holdLastBlock is set.
		int workingSize = this.bufferedCount + length;
		int outputLen = workingSize - (workingSize % 16);
		if (workingSize % 16 == 0 && this.holdLastBlock) 
			outputLen -= 16;
		
		
		// A total of 16 bytes or fewer is only buffered. Exactly 16 without hold goes to doUpdate
		// with length 0, so the full buffer is processed.
		if (workingSize <= 16) {
			ArrayUtil.copyBytes(input, offset, length, buffer, bufferedCount);
			this.bufferedCount += length;
			if (workingSize == 16) {
				if (this.holdLastBlock) {		
					return res;						
				}
				offset = offset + length;
				length=0;
			} else {
				return res;
			}
		}
		res = new byte[outputLen];
		// res is sized to outputLen, so doUpdate fits and the caught exception is not expected
		// here.
		try { outputLen = doUpdate(input, offset, length, res, 0); } catch (ShortBufferException ex) {}
		
		// Callers get null instead of an empty array when no block was produced.
		if (outputLen == 0) res = null;
		return res;
	}
	
	protected int updateInto(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws ShortBufferException {		
		int workingSize = this.bufferedCount + length;
		int outputSize = workingSize - (workingSize % 16);
		if (workingSize % 16 == 0
				&& this.holdLastBlock) 
			outputSize -= 16;

		// The space check happens before any byte is buffered, so a short output array leaves the
		// state unchanged.
		if ((output.length - outOffset) < outputSize)
			throw new ShortBufferException(decode(""));
		
			
		if (workingSize <= 16) {
			ArrayUtil.copyBytes(input, inOffset, length, buffer, bufferedCount);
			this.bufferedCount += length;
			if (workingSize == 16) {
				if (this.holdLastBlock) {
					return 0; 
				}
				inOffset = inOffset + length;
				length=0;
			} else {
				return 0;
			}
		}
		return doUpdate(input, inOffset, length, output, outOffset);
	}
	
	private int doUpdate(byte[] dataIn, int inOffset, int length, byte[] dataOut, int outOffset) throws ShortBufferException {
		int totaloutlen = 0;
		int chunkSize = 0;
		
		// Completes the partial block from the new input first, so blocks are processed in input
		// order.
		if (this.bufferedCount != 0) {
			chunkSize = 16 - this.bufferedCount;
			if (chunkSize != 0) {
				ArrayUtil.copyBytes(dataIn, inOffset, chunkSize, buffer, this.bufferedCount);
				
				inOffset += chunkSize;
				length -= chunkSize;
			}
			// When holding, a block completed by the last input bytes stays buffered for
			// doFinalInto.
			if (this.holdLastBlock && length == 0) {
				return 0;
			}
				
			try { 
				if (encrypting)	
					blockMode.encrypt(this.buffer, 0, buffer.length, dataOut, outOffset); 
				else
					blockMode.decrypt(this.buffer, 0, buffer.length, dataOut, outOffset);
			} catch (IllegalBlockSizeException ex) {}
			outOffset += 16;
			totaloutlen += 16;
		}
		this.bufferedCount = 0;
		if (length >= 16) {
			// Rounds length down to whole blocks. When holding and length is an exact multiple,
			// one block is left. Example: length 48 with hold gives chunkSize 32, and 16 bytes are
			// buffered.
			chunkSize = length % 16;
			chunkSize = length - chunkSize;
			if (this.holdLastBlock 
					&& (length % 16) == 0) {
				chunkSize = length - 16;
			}
			if (chunkSize != 0) {
				try { 
					if (encrypting)	
						blockMode.encrypt(dataIn, inOffset, chunkSize, dataOut, outOffset); 
					else
						blockMode.decrypt(dataIn, inOffset, chunkSize, dataOut, outOffset);
				} catch (IllegalBlockSizeException ex) {}
				inOffset = inOffset + chunkSize;
				length = length - chunkSize;
				totaloutlen += chunkSize;
			}
		} 
		// The tail of fewer than 16 bytes, or the held block, becomes the new carry at offset 0.
		if (length != 0) {
			ArrayUtil.copyBytes(dataIn, inOffset, length, buffer, 0);
			this.bufferedCount = length;
		}
		return totaloutlen;
	}

	protected byte[] engineDoFinal(byte[] dataIn, int offset, int length) throws IllegalBlockSizeException {
		// Sized for the largest result; decrypting with padding writes fewer bytes, so only the
		// written prefix is copied out.
		int outSize = bufferedCount + length;
		outSize += ((padding == null) ? 0 : padding.padLength(outSize));
		byte[] dataOut = new byte[outSize];

		int written = 0;
		try { written = doFinalInto(dataIn, offset, length, dataOut, 0); } catch (ShortBufferException ex) {} finally { clearBuffer(); }
		byte[] result = new byte[written];
		ArrayUtil.copyBytes(dataOut, 0, written, result, 0);
		return result;
	}

	protected int doFinalInto(byte[] dataIn, int inOffset, int length, byte[] dataOut, int outOffset) throws ShortBufferException, IllegalBlockSizeException {

		int cnt = 0;
		int ldl = 0;
		React: {
			if (length != 0) {
				// Remaining input is pushed through the normal update path first, leaving at most
				// one block (or a held block) in the buffer.
				cnt = updateInto(dataIn, inOffset, length, dataOut,
						outOffset);
				outOffset += cnt;
			}
			// Without padding, the total input must be a multiple of 16: an empty buffer finishes,
			// a full buffer is processed, and anything else throws.
			if (this.padding == null) {
				if (this.bufferedCount == 0) {
					clearBuffer();
					break React;
				} 
				if (this.bufferedCount != this.buffer.length)
					throw new IllegalBlockSizeException(decode(""));
				if (encrypting)	
					blockMode.encrypt(this.buffer, 0, buffer.length, dataOut, outOffset); 
				else
					blockMode.decrypt(this.buffer, 0, buffer.length, dataOut, outOffset);
				
				clearBuffer();
				cnt += 16;
				break React;
			}
			if (encrypting) {
				// A full final block is written as-is and a whole block of padding follows it.
				if (this.bufferedCount == this.buffer.length) {
					blockMode.encrypt(this.buffer, 0, buffer.length, dataOut, outOffset);
					outOffset += 16;
					this.bufferedCount = 0;
					cnt += 16;
				} 
				// Pads from bufferedCount to 16, e.g. 10 buffered bytes get 6 padding bytes.
				this.padding.pad(this.buffer, this.bufferedCount, 16 - this.bufferedCount);
				blockMode.encrypt(this.buffer, 0, buffer.length, dataOut, outOffset);
				cnt += 16;
				clearBuffer();
				break React;
			} 
			// Decrypting with padding requires exactly the one held block.
			if (this.bufferedCount != 16) 
				throw new IllegalBlockSizeException(decode(""));
			// Decrypts into a scratch block so that only the unpadded bytes reach dataOut; unpad
			// returns their count, and a negative count means the padding was invalid.
			byte[] outputBuffer = new byte[16];
			blockMode.decrypt(this.buffer, 0, buffer.length, outputBuffer, 0);
			ldl = this.padding.unpad(outputBuffer, 0, outputBuffer.length); 
			if (ldl < 0)
				throw new IllegalBlockSizeException("bad padding");
			ArrayUtil.copyBytes(outputBuffer, 0, ldl, dataOut, outOffset);
			clearBuffer();
			cnt += ldl;
		}
		return cnt;
	}

	// Reverses the XOR obfuscation applied to embedded strings.
	private static String decode(String s) {
		// XORs each char with one of five fixed keys chosen by its position mod 5, then returns
		// the chars as a new String once index reaches the length.
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		boolean checkEnd = length > 1;
		while (true) {
			if (checkEnd) {
				if (index >= length) {
					return new String(chars);
				}
				checkEnd = false;
				continue;
			}
			char[] target = chars;
			int pos = index;
			while (true) {
				char ch = target[pos];
				int key;
				switch (index % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 12;
					break;
				case 3:
					key = 51;
					break;
				default:
					key = 42;
					break;
				}
				target[pos] = (char) (ch ^ key);
				index++;
				if (length != 0) {
					checkEnd = true;
					break;
				}
				target = chars;
				pos = length;
			}
		}
	}
}
