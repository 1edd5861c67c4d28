package com.ibm.crypto.microedition.provider;

import com.ibm.crypto.microedition.DigestException;
import com.ibm.crypto.microedition.MessageDigestSpi;

/**
 * Pure Java implementation of the SHA message digest algorithm.
 */
public final class  SHA
    extends MessageDigestSpi
{
    /** Length of a digest. */
    private static final int DIGEST_LENGTH = 20;

    /** Length of a block.  64 bytes = 16 words. */
    private static final int BLOCK_LENGTH = 64;

    /** Transformation state information. */
    private int[] state;

    /** Input buffer. */
    private byte[] buffer;

    /** Length of input to process. */
    private int bufferLength;

    /** Length of space remaining in buffer. */
    private int remaining;

    /**
     * Construct and initialize SHA message digest algorithm.
     */
    public
    SHA()
    {
        state = new int[6];
        
        init();
    }

    /**
     * Initialize message digest.
     */
    public void
    init()
    {
        // Set initial state of transform.
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        state[4] = 0xc3d2e1f0;

        // Number of bytes processed.
        state[5] = 0;

        // Allocate and clear buffer.
        buffer = new byte[BLOCK_LENGTH];
        bufferLength = 0;
        remaining = BLOCK_LENGTH;

    }

    /**
     * Reset digest.
     */
    protected void
    engineReset()
    {
        init();
    }

    /**
     * Get this digest's length.
     *
     * @return
     *  Number of bytes in the message digest.
     */
    protected int
    engineGetDigestLength()
    {
        return DIGEST_LENGTH;
    }

    /**
     * Add input to digest computation.
     *
     * @param
     *  Input to digest.
     */
    protected synchronized void
    engineUpdate(byte input)
    {
        byte[] array = new byte[1];

        array[0] = input;

        engineUpdate(array, 0, 1);
    }

    /**
     * Add input to digest computation.
     *
     * @param
     *  Input array of bytes.
     * @param
     *  Offset to input bytes.
     * @param
     *  Size of input to use.
     */
    protected synchronized void
    engineUpdate(byte[] input, int offset, int length)
    {
        int offs = 0;
        int len = length;

        // Update our count of remaining buffer space.
        remaining = BLOCK_LENGTH - bufferLength;

        while (offs < length) {
            // Process chunks that are available in buffer.
            if (remaining <= len - offs) {

                // Fill remainder of buffer.
                System.arraycopy(input, offs + offset, buffer, bufferLength,
                                 remaining);

                // Update state.
                transform(buffer, 0, buffer.length, null, 0);

                // Update our offset.
                offs += remaining;

                // Reset buffer state variables.
                bufferLength = 0;
                remaining = BLOCK_LENGTH;
            }

            // Copy remaining data to the buffer.
            else {
                System.arraycopy(input, offs + offset, buffer,
                                 bufferLength, len - offs);

                // Update the length of the buffer.
                bufferLength += len - offs;

                // Adjust the remaining space in the buffer.
                remaining = BLOCK_LENGTH - bufferLength;

                len = length;
                break;
            }
        }
    }

    /**
     * Complete hash computation.
     *
     * @return
     *  Message digest.
     */
    protected byte[]
    engineDigest()
    {
        byte[] digest;
        
        digest = new byte[DIGEST_LENGTH];
        
        transform(buffer, 0, bufferLength, digest, 0);

        init();
        
        return digest;
    }

    /**
     * Complete hash computation.
     *
     * @param
     *  Output array for holding digest.
     * @param
     *  Offset of output array.
     * @param
     *  Available space in output array.
     * @return
     *  Number of bytes placed in output.
     */
    protected int
    engineDigest(byte[] output, int outputOffset, int outputLength)
        throws DigestException
    {
        byte[]  digest;
        
        digest = new byte[DIGEST_LENGTH];
        
        transform(buffer, 0, bufferLength, digest, 0);

        if (outputLength < DIGEST_LENGTH) {
            throw new DigestException(decodeString(""));
        }

        if ((output.length - outputOffset) < DIGEST_LENGTH) {
            throw new DigestException(decodeString(""));
        }

        System.arraycopy(digest, 0, output, outputOffset, DIGEST_LENGTH);

        init();
        
        return DIGEST_LENGTH;
    }

    /**
     * Transform bytes for digest.
     *
     * @param
     *  Input array of bytes.
     * @param
     *  Offset to input bytes.
     * @param
     *  Size of input to use.
     * @param
     *  Output array.
     * @param
     *  Output offset.
     */
    void
    transform(byte[] input, int offset, int length, byte[] output, int outputOffset)
    {
        int[]   w;
        int     A;
        int     B;
        int     C;
        int     D;
        int     E;
        int     a;
        int     b;
        int     c;
        int     d;
        int     e;
        int     temp;
        int     i;
        int     len;
        int     size;
        int     remainder;
        boolean done;
        boolean padded;

        A = state[0];
        B = state[1];
        C = state[2];
        D = state[3];
        E = state[4];

        i = 0;
        w = new int[80];
        
        done = false;
        padded = false;
        
        // Compute the number of 32-bit words in the input.
        size = length / 4;

        do {
            i = 0;

            // Load 512 bits of input.
            while ((i < 16) && size > 0) {
                w[i++] = (((input[offset+3] & 0xFF)      ) |
                          ((input[offset+2] & 0xFF) << 8 ) |
                          ((input[offset+1] & 0xFF) << 16) |
                          ((input[offset]   & 0xFF) << 24));
                size--;
                offset += 4;
            }

            // Does the final block need padding?
            if (i < 16) {
                // Still updating: a partial block is not processed.
                if (output == null) {
                    break;
                }

                if (!padded) {
                    // Number of bytes remaining in final word.
                    remainder = length % 4;
    
                    // Finish partial word.
                    if (remainder != 0) {

                        // Prepare for SHA padding.
                        w[i++] = (int)((readBytes(input, offset, remainder) << (32-remainder*8)) |
                                       (1L << (31-(remainder*8))));
                    }
                    else {
                        w[i++] = 0x80000000;
                    }
    
                    if (i == 15) {
                        w[15] = 0;
                    }
    
                    // Set flag.  The padding bit is added only once.
                    padded = true;
                }
    
                // 448 bits are available for initial padding.
                if (i <= 14) {
                    // Do padding.
                    while (i < 14) {
                        w[i++] = 0;
                    }
    
                    if (this.state != null) {
                        length += this.state[5];
                    }
    
                    len = length;
                    w[14] = len >>> 29;
                    w[15] = len << 3;
    
                    // Set flag.  This flag ends the loop after this block.
                    done = true;
                }

                i = 16;
            }

            // Process one 512-bit buffer.
            do {
                a = w[i - 8] ^ w[i - 3] ^ w[i - 14] ^ w[i - 16];
                b = a;
                w[i] = (b << 1) | (b >>> 31);
            } while (++i < 80);

            a = A;
            b = B;
            c = C;
            d = D;
            e = E;
            i = 0;

            do {
                temp = (((a<<5) | (a>>>27)) + ((b & c) | (~b & d)) + e +
                        w[i] + 0x5a827999);
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = temp;
            } while (++i < 20);

            do {
                temp = (((a<<5) | (a>>>27)) + (b ^ c ^ d) + e + w[i] + 0x6ed9eba1);
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = temp;
            } while (++i < 40);

            do {
                temp = (((a<<5) | (a>>>27)) + ((b & c) | (b & d) | (c & d)) +
                        e + w[i] + 0x8f1bbcdc);
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = temp;
            } while (++i < 60);

            do {
                temp = (((a<<5) | (a>>>27)) + (b ^ c ^ d) + e + w[i] + 0xca62c1d6);
                e = d;
                d = c;
                c = (b << 30) | (b >>> 2);
                b = a;
                a = temp;
            } while (++i < 80);

            A += a;
            B += b;
            C += c;
            D += d;
            E += e;

        } while (!done);

        // If output is null, we are still updating, do not output.
        // If output is non-null, then placing results there.
        if (output == null) {
            state[0] = A;
            state[1] = B;
            state[2] = C;
            state[3] = D;
            state[4] = E;

            state[5] += length;
        }
        else {
            writeInt(A, output, outputOffset, 4);
            writeInt(B, output, outputOffset + 4, 4);
            writeInt(C, output, outputOffset + 8, 4);
            writeInt(D, output, outputOffset + 12, 4);
            writeInt(E, output, outputOffset + 16, 4);
        }
    }

    /**
     * Read bytes into a long as unsigned bytes.
     *
     * @param
     *  Input array of bytes
     * @param
     *  Input array offset.
     * @param
     *  Number of bytes to read.
     * @return
     *  A long comprised of the unsigned bytes.
     */
    static long
    readBytes(byte[] data, int offset, int length)
    {
        long val = 0;
        long next;

        do {
            next = data[offset++] & 0xFF;
            length--;
            val |= next << (length * 8);
        } while (length > 0);

        return val;
    }

    /**
     * Write unsigned bytes of an integer to a byte array.
     *
     * @param
     *  Integer containing value of interest.
     * @param
     *  Output array.
     * @param
     *  Offset of place to write bytes.
     * @param
     *  Number of bytes to be written.
     */
    static void
    writeInt(int val, byte[] array, int offset, int length)
    {
        do {
            array[offset++] = (byte)(val >>> ((--length) * 8));
        } while (length > 0);
    }

    /**
     * Write bytes of a long to a byte array.
     *
     * @param
     *  Long containing value of interest.
     * @param
     *  Output array.
     * @param
     *  Offset of place to write bytes.
     * @param
     *  Number of bytes to be written.
     */
    static void
    writeLong(long val, byte[] array, int offset, int length)
    {
        do {
            array[offset++] = (byte)(val >>> ((--length) * 8));
        } while (length > 0);
    }

    private static String decodeString(String source) {
        char[]  data;
        int     i, length, value;
        
        data = source.toCharArray();
        length = data.length;
        i = 0;

        // XOR each character with a repeating five-value key.
        do {
            switch (i % 5) {
            case 0:
                value = 0x7A;
                break;
            case 1:
                value = 0x1D;
                break;
            case 2:
                value = 0x2D;
                break;
            case 3:
                value = 0x4D;
                break;
            default:
                value = 0x75;
                break;
            }

            data[i] ^= value;
            i++;
        } while (i < length);
        
        return new String(data);
    }
}
