package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.InvalidKeyException;
import com.ibm.crypto.microedition.spec.AlgorithmParameterSpec;

/**
 * DES cipher engine implementation using 16 round Feistel
 * network. 
 *
 */
class DesEngine extends BlockCipherEngine 
{
  public static final int DES_BLOCK_SIZE = 8;

  /**
   * Subkeys, two ints per round and 32 ints per 8 byte key part.
   */
  protected int[] subkeys = null;
  
  /**
   * Raw key bytes.
   */
  byte[] key = null;
  
  /**
   * 'true' if engine is in decrypt mode.
   */
  protected boolean decrypting = false;
    
  // Optimization arrays
  static private int[] spTablesLow = new int[256]; //sBox lookup table
  static private int[] spTablesHigh = new int[256];
  
  // Permutation table optimization
  static private int permutationTable[];
  
  
  /**
   * Static initializer.
   *
   */
  static {  
    // Sets up SP tables for DES, low table first, then high table
    String str = xorString("");
    String strHigh = xorString("");
    int[] sp = spTablesLow;

    while(true)
    {
      int i = 0;
      int bit = 63;
      int bytestoskip = 0;
      int sbyte = 0;
      long value = 0;
      int sShift = 3;
      do {
        int index = 0;
        do {
          if(value == 0)
          {
            sbyte = readPackedBits(str, i, 8) & 0xff;
            if(sbyte == 0) {
              // A zero byte skips 64 entries
              i += 8;
              index += 64;
              continue;
            }
            i += 8;
            if(sbyte == 255) {
              // Marker: the following masks are applied to the same 64 entries again
              bytestoskip = 2;
              continue;
            }
            value = 0;
            int b = 0;
            do {
              value = value << 8 | readPackedBits(str, i, 8) & 0xff;
              i += 8;
            } while(++b < 8);
          }

          if((value & (1L << bit)) != 0L) {
            sp[index] |= sbyte << sShift * 8;
          }

          index++;
          if(--bit < 0) {
            bit = 63;
            value = 0;
            if(bytestoskip > 0)
            {
              bytestoskip--;
              
              index-=64;
            }
          }
       
        } while(index < 256);
      } while(--sShift >= 0);

      if(sp != spTablesLow) {
        break;
      }
      sp = spTablesHigh;
      str = strHigh;
    }

    // Precompute permutation table

    // P-Box permutation table
    permutationTable = new int[512];

    // permutations table     
    String permutationTableStr = xorString("");
    int blOffset = 0; 

    int bitMask = 0;
    int permutationOrdinal; 
    for(permutationOrdinal = 0; permutationOrdinal < 56; permutationOrdinal++)
    {
      byte bit1 = readPackedBits(permutationTableStr, permutationOrdinal * 6, 6);
      if(bit1 != 32) // 32 marks a position that is skipped
      {
        int bitMask1Ordinal;
        for(bitMask1Ordinal = 0; bitMask1Ordinal < 64; bitMask1Ordinal++)
        {
          if((1 << bitMask & bitMask1Ordinal) != 0) {
            permutationTable[blOffset + bitMask1Ordinal] |= 1 << (bit1);
          }  
        }

        bitMask = (bitMask + 1) % 6;
        if(bitMask == 0)
          blOffset += 64;
      }
    }
  } 

  /**
   * Returns DES block size (8).
   *
   * @return DES block size (8).
   */
  int getBlockSize() {
    return DES_BLOCK_SIZE;
  }

  /**
   * Sets key.
   *
   * @param key key
   * @exception InvalidKeyException on invalid key.
   */
  void setKey(com.ibm.crypto.microedition.Key key)
  throws InvalidKeyException {
    if(key == null) {
      throw new InvalidKeyException(xorString(""));
    }
    if(!key.getAlgorithm().equals(xorString(""))) {
      throw new InvalidKeyException(xorString(""));
    }
    if (!key.getFormat().equals(xorString(""))) {
      throw new InvalidKeyException(xorString(""));
    }
    byte[] keyBits = key.getEncoded();
    if (keyBits == null) {
      throw new InvalidKeyException(xorString(""));
    }
    if (keyBits.length != DES_BLOCK_SIZE) {
      throw new InvalidKeyException(xorString(""));
    }
    this.key = new byte[keyBits.length];
    System.arraycopy(keyBits, 0, this.key, 0, keyBits.length);
  }
  
  /**
   * Sets key; the parameter spec is ignored.
   *
   * @param key key
   * @param param parameter, ignored.
   * @exception InvalidKeyException on invalid key
   */
  void setKeyWithParams(com.ibm.crypto.microedition.Key key, AlgorithmParameterSpec param)
  throws InvalidKeyException {
    setKey(key);
  }

  /**
   * Encrypts block.
   *
   * @param in input buffer.
   * @param inOff first byte of input block.
   * @param inLen number of bytes in input block.
   * @param out output buffer.
   * @param outOff first byte of output block.
   */
  void encrypt(byte[] in, int inOff, int inLen,
        byte[] out, int outOff) {
    decrypting = false;
    processBlocks(!decrypting, in, inOff, out, outOff);
  }

  
  /**
   * Decrypts block.
   *
   * @param in input buffer.
   * @param inOff first byte of input block.
   * @param inLen number of bytes in input block.
   * @param out output buffer.
   * @param outOff first byte of output block.
   */
  void decrypt(byte[] in, int inOff, int inLen,
       byte[] out, int outOff) {
    decrypting = true;
    processBlocks(!decrypting, in, inOff, out, outOff);
  }

  /**
   * Actual en/decryption of one block.
   * This code is used for both encrypting and decrypting; the
   * direction is given by the order of the subkeys.
   *
   * @param encrypting 'true' if encrypting, 'false' if decrypting
   * @param in input buffer.
   * @param inOff first byte of input block.
   * @param out output buffer.
   * @param outOff first byte of output block.
   */
  private void processBlocks(boolean encrypting, byte[] in, int inOff, byte[] out, int outOff)
  { 
    try {
      int length = 0;
      int numberOfBlocks = 0;
      int subkeyLimit = 0;
      int offset = 0;
      int inputOffset = inOff;
      int outputOffset = outOff;

      int[] sp0 = spTablesLow, sp1 = spTablesHigh;
      int[] subkeys=this.subkeys;
      
      int loop = 0;
      int half1 = 0;
      int half2 = 0;
      int temp = 0;
      loop = DES_BLOCK_SIZE;
      length = subkeys.length;

      offset = loop + inputOffset;
      while(inputOffset < offset) {
        half1 = lsbf(in, inputOffset);
        half2 = lsbf(in, inputOffset+4);
        inputOffset += DES_BLOCK_SIZE;
        
        // One full DES pass per 32 subkeys
        subkeyLimit = 32;
        do {
          // Initial permutation
          temp = ((half2 >>> 4) ^ half1) & 0x0f0f0f0f; half1 ^= temp; half2 ^= (temp << 4);
          temp = ((half1 >>> 16) ^ half2) & 0x0000ffff; half2 ^= temp; half1 ^= (temp << 16);
          temp = ((half2 >>> 2) ^ half1) & 0x33333333; half1 ^= temp; half2 ^= (temp << 2);
          temp = ((half1 >>> 8) ^ half2) & 0x00ff00ff; half2 ^= temp; half1 ^= (temp << 8);
          temp = ((half2 >>> 1) ^ half1) & 0x55555555; half1 ^= temp; half2 ^= (temp << 1);
          
          half1 = (half1 << 1) | (half1 >>> 31);
          half2 = (half2 << 1) | (half2 >>> 31);
          
          numberOfBlocks = subkeyLimit - 32;
          do  {
            // Pre-permuation
            int subkeyIn1 = half1 ^ subkeys[numberOfBlocks + 1];
            int subkeyIn1Swap = (subkeyIn1 >>> 4) | (subkeyIn1 << 28) | 0xc040c040;
            int subkeyIn2 = (half1 ^ subkeys[numberOfBlocks]) | 0x80008000;
            
            // p-permutation
            half2 ^= sp0[subkeyIn1Swap & 0x7f]     |
              sp0[(subkeyIn1Swap >>> 8) & 0xff]  |
              sp1[(subkeyIn1Swap >>> 16) & 0x7f] |
              sp1[(subkeyIn1Swap >>> 24)]        |
              sp0[subkeyIn2 & 0x3f]              |
              sp0[(subkeyIn2 >>> 8) & 0xbf]      |
              sp1[(subkeyIn2 >>> 16) & 0x3f]     |
              sp1[(subkeyIn2 >>> 24) & 0xbf];
              
            // Pre-permuation
            int subkeyIn3 = half2 ^ subkeys[numberOfBlocks + 3];
            int subkeyIn3Swap = (subkeyIn3 >>> 4) | (subkeyIn3 << 28) | 0xc040c040;
            int subkeyIn4 = (half2 ^ subkeys[numberOfBlocks + 2]) | 0x80008000;
            
            // p-permutation
            half1 ^= sp0[subkeyIn3Swap & 0x7f]     |
              sp0[(subkeyIn3Swap >>> 8) & 0xff]  |
              sp1[(subkeyIn3Swap >>> 16) & 0x7f] |
              sp1[(subkeyIn3Swap >>> 24)]        |
              sp0[subkeyIn4 & 0x3f]              |
              sp0[(subkeyIn4 >>> 8) & 0xbf]      |
              sp1[(subkeyIn4 >>> 16) & 0x3f]     |
              sp1[(subkeyIn4 >>> 24) & 0xbf];
              
            numberOfBlocks += 4;
          } while (numberOfBlocks < subkeyLimit);
          temp = (half2 >>> 1) | (half2 << 31);
          half2 = (half1 >>> 1) | (half1 << 31);
          half1 = temp;

          // Final permutation
          temp = ((half2 >>> 1) ^ half1) & 0x55555555; half1 ^= temp; half2 ^= (temp << 1);
          temp = ((half1 >>> 8) ^ half2) & 0x00ff00ff; half2 ^= temp; half1 ^= (temp << 8);
          temp = ((half2 >>> 2) ^ half1) & 0x33333333; half1 ^= temp; half2 ^= (temp << 2);
          temp = ((half1 >>> 16) ^ half2) & 0x0000ffff; half2 ^= temp; half1 ^= (temp << 16);
          temp = ((half2 >>> 4) ^ half1) & 0x0f0f0f0f; half1 ^= temp; half2 ^= (temp << 4);

          subkeyLimit += 32;
        } while (subkeyLimit <= length);
            
        if (out != null) {
          lsbf(half1, out, outputOffset, 4);
          outputOffset += 4;
          lsbf(half2, out, outputOffset, 4);
          outputOffset += 4;
        }
      }
    }
    catch (Exception ex)
    {
      throw new NullPointerException();
    }
  }

  /**
   * Generates subkeys from key.
   *
   * @param encrypting 'true' if generated subkeys will be used for
   *      encrypting, 'false' if they will be used for decrypting.
   */    
  protected void generateSubkeys(boolean encrypting) {
    this.subkeys = computeKeySchedule(encrypting);
    decrypting = !encrypting;
  }
  

  /**
   * Compute Reduced DES Key Schedule for Key in variable 'key'
   *
   * @param encrypting 'true' if generated subkeys will be used for
   *      encrypting, 'false' if they will be used for decrypting.
   */
  private int[] computeKeySchedule(boolean encrypting) {

    // C and D registers
    int C,D;
  
    // Bit n set: round n rotates C and D by two bits, otherwise by one.
    final int SHIFT_CONSTANTS = 0x7EFC;

    // Number of rounds.
    final int KEY_COUNT = 16;

    int loop;
    int x, y;
    int regKey = 0;
    int shift;
    int localKey[];
    int in = 0;
    int keyIndex = 0;
    int[] ds = permutationTable; 
    int length = key.length;
    boolean forward = encrypting;

 
    localKey = new int[length * 4];

    do {
      x = lsbf(key, in);
      y = lsbf(key, in+4);
    
      regKey = ((y>>>4)^x) & 0xF0F0F0F;
      x = x^regKey;
      y = y^(regKey<<4);
    
      regKey = ((x<<18)^x) & 0xCCCC0000;
      x = x^(regKey^(regKey>>>18));
      regKey = ((y<<18)^y) & 0xCCCC0000;
      y = y^(regKey^(regKey>>>18));
    
      regKey = ((y>>>1)^x) & 0x55555555;
      x = x^regKey;
      y = y^(regKey<<1);
    
      regKey = ((x>>>8)^y) & 0xFF00FF;
      y = y^regKey;
      x = x^(regKey<<8);
    
      regKey = ((y>>>1)^x) & 0x55555555;
      x = x^regKey;
      y = y^(regKey<<1);
    
      // Split into the 28 bit C and D registers.
      D = ((y<<16)&0xFF0000) | (y&0xFF00) | ((y>>16)&0xFF) | ((x>>4)&0xF000000);
      C = x&0xFFFFFFF;

      for(loop = 0;loop<KEY_COUNT;loop++) {
        shift = ((SHIFT_CONSTANTS>>loop)&1) == 1 ? 2 : 1;
      
        // Rotate C and look up its part of the subkey.
        C = ((C>>>shift)|(C<<(28-shift)))&0xFFFFFFF;
        x = ds[C&0x3f] |
          ds[0x40|((C>>6)&3)|((C>>7)&0x3c)] |
          ds[0x80|((C>>13)&0xf)|((C>>14)&0x30)] |
          ds[0xc0|((C>>20)&1)|((C>>21)&6)|((C>>22)&0x38)];
      
        // Rotate D and look up its part of the subkey.
        D = ((D>>>shift)|(D<<(28-shift)))&0xFFFFFFF;
        y = ds[0x100|(D&0x3f)] |
          ds[0x140|((D>>7)&3)|((D>>8)&0x3c)] |
          ds[0x180|((D>>15)&0x3f)] |
          ds[0x1c0|((D>>21)&0xf)|((D>>22)&0x30)];

        keyIndex = (encrypting ? in : length - in - 8) * 4 + (forward ? loop : 15 - loop) * 2;
        localKey[keyIndex] = (y<<16) | (x&0xFFFF);
        regKey = (x>>>16) | (y&~0xFFFF);
        localKey[keyIndex+1] = (regKey<<4) | (regKey>>>28);
      }
      // Alternate the subkey order for each 8 byte key part.
      forward = !forward;
      in += DES_BLOCK_SIZE;
    }while(in < length);
    
    return localKey;
  }
  /**
   * Reads packed bits (read bits from packed string).
   *
   * @param offset bit offset.
   * @param count number of bits to read. Must be between 0 and 8.
   * @return packed bits in lsb.
   */
  private static byte readPackedBits(String str, int offset, int count) 
  {
    int pos = offset%7;
    int idx = offset/7;
    byte packed = (byte)((byte)(str.charAt(idx)) & (byte)(127 >>> pos));
    int shift = count - (7-pos);
    if(shift > 0) {
      packed = (byte)(packed << shift);
      packed = (byte)(packed | ((byte)(str.charAt(idx+1)) >>> (7-shift)));
    } else if(shift < 0) {
      packed = (byte)(packed >>> -shift);
    }
    return packed;
  } 

  
  /**
   * Reads int (32bit).
   *
   * @param buffer input buffer, must contain at least startOffset+4 bytes.
   * @param startOffset index in input buffer where int is stored (lsb).
   * @return 32 bit integer in lsb order.
   * @exception NullPointerException on invalid buffer
   */
  public static int lsbf(byte[] buffer, int startOffset) {
    return (buffer[startOffset] & 0xFF) |
      ((buffer[startOffset+1] & 0xFF) << 8) |
      ((buffer[startOffset+2] & 0xFF) << 16) |
      ((buffer[startOffset+3] & 0xFF) << 24);
  }
    
  
  /**
   * Writes int (32bit).
   *
   *@param value integer (written in lsb order)
   *@param buffer output buffer, must contain at least offset+numBytes bytes.
   *@param offset buffer offset in output buffer
   *@param numBytes number of bytes to copy
   */
  public static void lsbf(int value, byte[] buffer, int offset, int numBytes)
  {
    int i =0;
    do{
      buffer[offset+i] = (byte)( value >>> i*8 );
      i++;
    }while(i < numBytes);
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
            n = 12;
          break;
          case 1 :
            n = 2;
          break;
          case 2 :
            n = 18;
          break;
          case 3 :
            n = 79;
          break;
          default :
            n = 33;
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
