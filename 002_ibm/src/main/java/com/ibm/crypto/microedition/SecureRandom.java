/*
 * Produces pseudo-random bytes by repeatedly hashing a 16-byte state with SHA and handing out its
 * first eight bytes. On first use, the state is seeded from bits taken from the jitter of a
 * busy-loop counter timed against the millisecond clock. Both Random entry points, nextBytes and
 * next, go through generateBytes into generateBlock, and the counter ri carries the position
 * across calls.
 */
package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.SHA;

import java.util.Random;

public final class SecureRandom extends Random {
    private transient SHA sha1;

    private static SecureRandom seedGenerator = null;

    private static byte[] ba = new byte[4];

    private int ri;

    private int tMix = 8;

    private byte[] state = null;

// Serialversion for this class
    static final long serialVersionUID = -3888978670357092251L;

    public SecureRandom() {
        sha1 = new SHA();
    }

    public synchronized void nextBytes(byte[] bytes) {
        generateBytes(bytes);
    }

    protected synchronized int next(int numBits) {
        byte[] b = new byte[4];
        generateBytes(b);
        // Packs four generated bytes big-endian and keeps the top numBits by unsigned shift; for
        // numBits 8 and bytes 0x12 0x34 0x56 0x78 the result is 0x12.
        int n = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        return n >>> (32 - numBits);
    }

    protected synchronized void generateBytes(byte[] bytes) {
        if(state == null) {
            state = new byte[16];
            fillFromTimingJitter(state, 0, 8);
        }
        generateBlock(bytes, 0, bytes.length, false);
    }

    /**
     * Keeps a bit only where two consecutive spin counts differ, taking it from the second count.
     * Once eight or more bits are gathered, it stores the oldest eight and carries the surplus in
     * i; for example, 11 bits leave i at 3 and store number >> 3.
     */
    private static void fillFromTimingJitter(byte[] bytes, int start, int len) {
        int i = 0;
        int number = 0;
        while(len-- > 0) {
            while(i < 8) {
                int temp, one = -1;
                long time;

                for(;;) {
                    temp = 0;
                    while (temp == 0) {
                        time = System.currentTimeMillis() + 1L;
                        while(System.currentTimeMillis() < time) {
                            temp++;
                        }
                    }

                    if (one == -1)
                        one = temp;
                    else
                        break;
                }
                int jitter = temp ^ one;
                for(int j = 0; j < 16; j++) {
                    // There is some jitter
                    if ((jitter & 1) != 0) {
                        // Gather the randomness bit from the second sample... could be 0 or 1.
                        number = (number << 1) | (temp & 1);
                        i++;
                        }
                    jitter >>>= 1;
                    temp >>>= 1;
                }
            }
            i -= 8;
            bytes[start++] = (byte)(number >> i);
        }
    }

    private synchronized void generateBlock(byte[] blub, int off, int len, boolean mixSeed) {
        if(state == null) {
            state = new byte[16];
            fillFromTimingJitter(state, 0, 8);
        }
        for(int i = 0; i < len; i++) {
            // Position within the current digest; quo is 0 on every eighth byte across all calls,
            // so the state is rehashed before bytes 0, 8, 16 and so on.
            int quo = ri++ % 8;
            if (quo == 0) {
                sha1.engineUpdate(state, 0, state.length);
                state = sha1.engineDigest();
            }
            if ((quo % tMix == 0) && mixSeed) {
                byte mix = state[quo];
                fillFromTimingJitter(state, quo, 1);
                state[quo] ^= mix;
            }
            blub[off++] = state[quo];
        }
    }
}
