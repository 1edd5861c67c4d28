/*
 * Arbitrary-precision signed integers stored as a sign bit plus a little-endian array of 31-bit
 * digits. Addition and subtraction dispatch on the two signs to magnitude helpers; multiplication
 * sums product columns; division normalizes the operands and estimates each quotient digit. modPow
 * combines multiplication with in-place reduction into four reused buffers. isProbablePrime runs
 * trial division and then Miller–Rabin rounds built on modPow, while modInverse and gcd run the
 * extended Euclidean loop over divide, multiply and subtract. Digit arrays are shared between
 * instances, so only modPow's private buffers are written after construction, and ONE must be set
 * in the static initializer before the byte-array constructors run.
 */
package com.ibm.crypto.microedition.provider;

import java.util.Random;

public final class BigInteger {
    /**
     * ZERO has a digit count of zero and an empty array; the constructors reuse that array for
     * every all-zero result.
     */
    public static BigInteger ZERO = new BigInteger(0, new int[0]);
    /**
     * Assigned in the static initializer at the end of the class; the byte-array constructors and
     * toByteArray call add(ONE), so it must be set before any of them run.
     */
    public static BigInteger ONE;
    /**
     * signAndLength packs the sign into bit 31 (SIGN_BIT) and the digit count into the low 31 bits
     * (MAGNITUDE_MASK); SIGN_POS is an empty sign field, so sign|count builds the packed word.
     */
    private static int SIGN_POS = 0;
    private static int SIGN_BIT = Integer.MIN_VALUE;
    private static int MAGNITUDE_MASK = ~BigInteger.SIGN_BIT;
    /**
     * Negative exactly when bit 31 is set; the low bits count the digits in use, so a count of 0
     * means zero, which compareTo treats as positive when the sign bit is clear.
     */
    private int signAndLength;
    /**
     * Magnitude in base 2^31, least significant digit first, each entry from 0 to 2^31-1, so a sum
     * or difference of two digits fits in an int. Only the first count entries matter and the
     * array may be longer. The same array can be held by several instances (a zero operand in
     * addMagnitudes, division by one, the absolute value in isProbablePrime), so it is not written
     * after construction outside modPow's own buffers.
     */
    private int[] digits;
    /**
     * Divisors for the trial-division pass in isProbablePrime.
     */
    private static int[] SMALL_PRIMES = {};
    /**
     * Created on the first isProbablePrime call and reused for every later witness.
     */
    private static Random prng;

    /**
     * Stores sign as the whole packed word, so callers pass sign|count; a bare SIGN_BIT (negative
     * with count zero) becomes a positive zero. The array is kept, not copied.
     */
    private BigInteger(int sign, int[] mag) {
        signAndLength = sign == SIGN_BIT ? SIGN_POS : sign;
        this.digits = mag;
    }

    /**
     * Uses digits 0..top, dropping zero digits from the top so the count never includes a leading
     * zero; if nothing is left, the result takes ZERO's array and a clear packed word. The array
     * is kept, not copied. Example: top 2 over {5, 0, 0} gives count 1.
     */
    private BigInteger(final int sign, int top, final int[] array) {
        while (top >= 0 && array[top] == 0) {
            --top;
        }
        this.digits = ((top < 0) ? ZERO.digits : array);
        this.signAndLength = ((top < 0) ? 0 : (sign | top + 1));
    }

    /**
     * Reads the bytes as a big-endian unsigned bit string of 8·length bits. With sign -1 the
     * result is negative with magnitude 2^(8·length) minus that value, found by inverting every
     * bit of that width and adding one; any other sign gives the plain value. Example: sign -1
     * over {0x01} inverts to 254, adds one to 255, and gives -255.
     */
    public BigInteger(final int sign, final byte[] array) {
        int offset = 0;
        int remaining = array.length;
        long buffer = 0L;
        int bitCount;
        // No bytes yields zero, sharing ZERO's array.
        if ((bitCount = 8 * remaining) == 0) {
            this.signAndLength = BigInteger.SIGN_POS;
            this.digits = BigInteger.ZERO.digits;
            return;
        }
        // The digit count is ceil(bitCount/31); for example, 4 bytes give 32 bits and 2 digits.
        this.digits = new int[(bitCount + 31 - 1) / 31];
        final int partial = bitCount % 31;
        // Preloads virtual zero bits so the top digit takes only the bits left over after each
        // lower digit takes 31. Example with 4 bytes: partial is 1 and bufferedBits starts at 30,
        // so after one byte is read the top digit receives just the first input bit, and the low
        // digit gets the remaining 31.
        int bufferedBits = (partial == 0) ? 0 : (31 - partial);
        for (int i = this.digits.length - 1; i >= 0; --i) {
            // Whole bytes are fed until at least 31 unread bits are buffered, then the highest 31
            // are taken; zero bytes are fed once the input runs out.
            while (bufferedBits < 31) {
                buffer = (buffer << 8 | ((remaining > 0) ? (array[offset++] & 0xFF) : 0));
                bufferedBits += 8;
                --remaining;
            }
            this.digits[i] = ((int)(buffer >>> bufferedBits - 31) & Integer.MAX_VALUE);
            bufferedBits -= 31;
        }
        // Bit position, inside the top digit, of the input's highest bit.
        final int topBit = (bitCount - 1) % 31;
        if (sign == -1) {
            // two's complement negation of the bit pattern
            int index = this.digits.length;
            // Only the low topBit+1 bits of the top digit belong to the input width, so only those
            // are inverted; with 8 input bits topBit is 7 and the mask is 255.
            this.digits[--index] ^= (2 << topBit) - 1;
            while (--index >= 0) {
                this.digits[index] ^= Integer.MAX_VALUE;
            }
            // The untrimmed count is set so add sees every digit; add's result is trimmed, and its
            // digits and count are then taken over with the sign forced negative.
            this.signAndLength = (BigInteger.SIGN_POS | this.digits.length);
            final BigInteger add = this.add(BigInteger.ONE);
            this.signAndLength = (BigInteger.SIGN_BIT | add.signAndLength);
            this.digits = add.digits;
            return;
        }
        // Positive result: the count excludes the leading zero digits that appear whenever the top
        // bytes are zero.
        int j = this.digits.length;
        while (--j >= 0 && this.digits[j] == 0) {}
        this.signAndLength = (BigInteger.SIGN_POS | j + 1);
    }

    /**
     * Decodes big-endian two's-complement bytes. Digits are packed as in the signed constructor,
     * and when the input's highest bit is set, the magnitude comes from inverting the input width
     * and adding one. Example: {0xFF} packs to 255 with the top bit set, inverts to 0, adds one to
     * 1, and gives -1; {0x00, 0x80} stays 128.
     */
    public BigInteger(final byte[] array) {
        int offset = 0;
        int remaining = array.length;
        long buffer = 0L;
        int bitCount;
        if ((bitCount = 8 * remaining) == 0) {
            this.signAndLength = BigInteger.SIGN_POS;
            this.digits = BigInteger.ZERO.digits;
            return;
        }
        this.digits = new int[(bitCount + 31 - 1) / 31];
        final int partial = bitCount % 31;
        int bufferedBits = (partial == 0) ? 0 : (31 - partial);
        for (int i = this.digits.length - 1; i >= 0; --i) {
            while (bufferedBits < 31) {
                buffer = (buffer << 8 | ((remaining > 0) ? (array[offset++] & 0xFF) : 0));
                bufferedBits += 8;
                --remaining;
            }
            this.digits[i] = ((int)(buffer >>> bufferedBits - 31) & Integer.MAX_VALUE);
            bufferedBits -= 31;
        }
        final int topBit = (bitCount - 1) % 31;
        // (bitCount-1)/31 is the top digit's index, so this tests the input's first bit, which is
        // the two's-complement sign.
        if ((this.digits[(bitCount - 1) / 31] >> topBit & 0x1) != 0x0) {
            // negative two's complement input
            int index = this.digits.length;
            this.digits[--index] ^= (2 << topBit) - 1;
            while (--index >= 0) {
                this.digits[index] ^= Integer.MAX_VALUE;
            }
            this.signAndLength = (BigInteger.SIGN_POS | this.digits.length);
            final BigInteger add = this.add(BigInteger.ONE);
            this.signAndLength = (BigInteger.SIGN_BIT | add.signAndLength);
            this.digits = add.digits;
            return;
        }
        int j = this.digits.length;
        while (--j >= 0 && this.digits[j] == 0) {}
        this.signAndLength = (BigInteger.SIGN_POS | j + 1);
    }

    /**
     * Returns ZERO for 0, and ONE for 1 once the static initializer has set it, so the
     * initializer's own call builds a fresh value. Any other value becomes one digit holding the
     * absolute value, with the sign bit set for negatives; the packed word is passed as sign|1.
     */
    static BigInteger valueOf(final int n) {
        if (n == 0) {
            return BigInteger.ZERO;
        }
        if (n == 1 && BigInteger.ONE != null) {
            return BigInteger.ONE;
        }
        return new BigInteger((n < 0) ? (BigInteger.SIGN_BIT | 0x1) : 1, new int[] {(n < 0) ? (-n) : n});
    }

    /**
     * True only for +1: a count of one, digit 1 and a clear sign bit.
     */
    private boolean isOne() {
        return (this.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x1 && this.digits[0] == 1 && this.signAndLength >= 0;
    }

    /**
     * Counts bits in the magnitude, ignoring sign: 31 for each digit below the top plus the width
     * of the top digit. That width is found by dropping 8 bits at a time while the digit is at
     * least 256, then one bit at a time. Example: top digit 300 drops to 1 in one 8-bit step (n +=
     * 8), then to 0 (n += 1), giving 9; zero gives 0.
     */
    public final int bitLength() {
        int n = 0;
        int length;
        if ((length = (this.signAndLength & BigInteger.MAGNITUDE_MASK)) != 0) {
            int i = this.digits[--length];
            for (n = 31 * length; i != 0; ++n) {
                if (i >= 256) {
                    i >>>= 8;
                    n += 7;
                }
                else {
                    i >>>= 1;
                }
            }
        }
        return n;
    }

    public boolean equals(final Object o) {
        return o instanceof BigInteger && this.compareTo((BigInteger)o) == 0;
    }

    /**
     * Orders by sign first, counting a clear sign bit (including zero) as positive, then by
     * magnitude, reversing the magnitude order when both are negative. Example: -5 against -3
     * gives -1 · 1 = -1.
     */
    public final int compareTo(final BigInteger bigInteger) {
        final int n = (this.signAndLength < 0) ? -1 : 1;
        return ((n < 0) ^ (bigInteger.signAndLength < 0)) ? n : (n * this.compareMagnitude(bigInteger));
    }

    /**
     * The longer digit count wins; equal counts are compared from the top digit down until one
     * differs. Digits are below 2^31, so the int differences cannot overflow.
     */
    private int compareMagnitude(final BigInteger bigInteger) {
        int lengthDifference;
        int i = lengthDifference = ((this.signAndLength & BigInteger.MAGNITUDE_MASK) - (bigInteger.signAndLength & BigInteger.MAGNITUDE_MASK));
        if (lengthDifference == 0) {
            int index = this.signAndLength & BigInteger.MAGNITUDE_MASK;
            while (--index >= 0 && (i = this.digits[index] - bigInteger.digits[index]) == 0) {}
            if (i == 0) {
                return 0;
            }
        }
        return (i < 0) ? -1 : 1;
    }

    /**
     * Opposite signs become a magnitude subtraction that starts from this operand's sign and flips
     * it when the argument's magnitude is larger; equal signs add magnitudes and keep the shared
     * sign. Example: -2 + 5 calls subtractMagnitudes with SIGN_BIT, which finds 5 larger and
     * returns +3.
     */
    public final BigInteger add(final BigInteger bigInteger) {
        return ((this.signAndLength ^ bigInteger.signAndLength) < 0) ? ((this.signAndLength < 0) ? subtractMagnitudes(BigInteger.SIGN_BIT, this, bigInteger) : subtractMagnitudes(BigInteger.SIGN_POS, this, bigInteger)) : addMagnitudes(this.signAndLength & BigInteger.SIGN_BIT, this, bigInteger);
    }

    /**
     * Adds magnitudes digit by digit with a one-bit carry and gives the result the passed sign. If
     * either operand is zero, the other's array is wrapped, not copied.
     */
    private static BigInteger addMagnitudes(final int sign, final BigInteger first, final BigInteger second) {
        final int[] digits = first.digits;
        final int[] digits2 = second.digits;
        final int top = (first.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        final int top2 = (second.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        if (top < 0) {
            return new BigInteger(sign, top2, second.digits);
        }
        if (top2 < 0) {
            return new BigInteger(sign, top, first.digits);
        }
        final int commonTop;
        final int[] longer;
        final int resultTop;
        // resultTop leaves one spare digit above the longer operand for a final carry; the
        // trimming constructor drops it when unused.
        if (top == top2) {
            commonTop = top;
            longer = digits;
            resultTop = top + 1;
        }
        else if (top < top2) {
            commonTop = top;
            longer = digits2;
            resultTop = top2 + 1;
        }
        else {
            commonTop = top2;
            longer = digits;
            resultTop = top + 1;
        }
        final int longerTop = resultTop - 1;
        final int[] result = new int[resultTop + 1];
        int carry = 0;
        int i;
        for (i = 0; i <= commonTop; ++i) {
            // Two 31-bit digits plus a carry stay below 2^32, so the int may wrap negative, but
            // the unsigned shift still yields a carry of 0 or 1. Example: (2^31-1) + 1 gives low
            // digit 0 and carry 1.
            final int sum = digits[i] + digits2[i] + carry;
            result[i] = (sum & Integer.MAX_VALUE);
            carry = sum >>> 31;
        }
        // The carry ripples into the longer operand's remaining digits; once it stops, the rest
        // are copied unchanged.
        while (carry != 0 && i <= longerTop) {
            final int sum = longer[i] + carry;
            result[i] = (sum & Integer.MAX_VALUE);
            carry = sum >>> 31;
            ++i;
        }
        // A carry that outlives the longer operand becomes the new top digit.
        if (i <= resultTop && carry != 0) {
            result[i++] = carry;
        }
        if (i <= resultTop && i <= longerTop) {
            System.arraycopy(longer, i, result, i, longerTop - i + 1);
        }
        return new BigInteger(sign, resultTop, result);
    }

    /**
     * Mirrors add: opposite signs add magnitudes under this operand's sign, and equal signs
     * subtract magnitudes. Example: 3 - (-4) adds magnitudes with SIGN_POS, giving 7.
     */
    public final BigInteger subtract(final BigInteger bigInteger) {
        return ((this.signAndLength ^ bigInteger.signAndLength) < 0) ? ((this.signAndLength < 0) ? addMagnitudes(BigInteger.SIGN_BIT, this, bigInteger) : addMagnitudes(BigInteger.SIGN_POS, this, bigInteger)) : subtractMagnitudes(this.signAndLength & BigInteger.SIGN_BIT, this, bigInteger);
    }

    /**
     * Subtracts the smaller magnitude from the larger and returns the passed sign, flipped when
     * the second magnitude was larger. A zero first operand gives the second negated; a zero
     * second operand wraps the first's array.
     */
    private static BigInteger subtractMagnitudes(final int sign, final BigInteger first, final BigInteger second) {
        int[] larger = first.digits;
        int[] smaller = second.digits;
        int top = (first.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        int top2 = (second.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        if (top < 0) {
            return new BigInteger(sign ^ BigInteger.SIGN_BIT, top2, second.digits);
        }
        if (top2 < 0) {
            return new BigInteger(sign, top, first.digits);
        }
        int difference;
        int resultTop;
        // Equal lengths: the scan finds the first differing digit from the top, whose sign picks
        // the larger array; the digits above it cancel, so the result has at most index+1 digits.
        // No difference at all means the values are equal and the result is zero.
        if ((difference = top - top2) == 0) {
            int index = top;
            while (index >= 0) {
                if ((difference = larger[index] - smaller[index]) == 0) {
                    --index;
                    continue;
                }
                if (difference < 0) {
                    final int[] swap = larger;
                    larger = smaller;
                    smaller = swap;
                }
                break;
            }
            if (index < 0) {
                return BigInteger.ZERO;
            }
            resultTop = index;
        }
        else {
            // Different lengths: the longer magnitude is the larger, and its top index bounds the
            // result.
            if (difference < 0) {
                final int[] swap = larger;
                larger = smaller;
                smaller = swap;
                final int swapTop = top2;
                top2 = top;
                top = swapTop;
            }
            resultTop = top;
        }
        final int commonTop = (top2 < resultTop) ? top2 : resultTop;
        final int[] result = new int[resultTop + 1];
        int borrow = 0;
        int i;
        for (i = 0; i <= commonTop; ++i) {
            // A negative difference means a borrow: masking adds 2^31, and the unsigned shift
            // yields 1. Example: 0 - 1 stores 2^31-1 and borrows 1.
            final int diff = larger[i] - smaller[i] - borrow;
            result[i] = (diff & Integer.MAX_VALUE);
            borrow = diff >>> 31;
        }
        while (borrow != 0 && i <= resultTop) {
            final int diff = larger[i] - borrow;
            result[i] = (diff & Integer.MAX_VALUE);
            borrow = diff >>> 31;
            ++i;
        }
        if (i <= resultTop) {
            System.arraycopy(larger, i, result, i, resultTop - i + 1);
        }
        // The sign bit of difference is set exactly when the operands were swapped, so it flips
        // the requested sign in that case only.
        return new BigInteger((difference & BigInteger.SIGN_BIT) ^ sign, resultTop, result);
    }

    /**
     * Shifts the magnitude right by n bits and keeps the sign bit, so negatives are truncated
     * toward zero. n/31 whole digits are skipped, and each output digit joins the high bits of one
     * input digit with the low bits of the next. An n of zero or less, or a zero value, returns
     * this; shifting past the top digit returns ZERO. Example: 2^31 (digits {0, 1}) shifted by 1
     * gives the single digit 2^30.
     */
    final BigInteger shiftRight(final int n) {
        int top;
        if (n > 0 && (top = (this.signAndLength & BigInteger.MAGNITUDE_MASK)) != 0) {
            int from;
            if ((from = n / 31) > --top) {
                return BigInteger.ZERO;
            }
            final int bitShift = n % 31;
            // One fewer output digit when the shifted top digit becomes zero, so the count stays
            // trimmed.
            final int[] array = new int[top - from - ((this.digits[top] >>> bitShift == 0) ? 1 : 0) + 1];
            int carried = this.digits[from++] >>> bitShift;
            int count = 0;
            while (from <= top) {
                final int next = this.digits[from];
                // The low bitShift bits of next land in the top bitShift positions of this 31-bit
                // digit; with bitShift 0 the mask removes them entirely.
                array[count] = (carried | next << 31 - bitShift & Integer.MAX_VALUE);
                carried = next >>> bitShift;
                ++count;
                ++from;
            }
            if (carried != 0) {
                array[count++] = carried;
            }
            // If every bit was shifted out, count is 0, and the two-argument constructor clears a
            // negative sign.
            return new BigInteger((this.signAndLength & BigInteger.SIGN_BIT) | count, array);
        }
        return this;
    }

    public final BigInteger multiply(final BigInteger bigInteger) {
        return multiplyMagnitudes(this, bigInteger, null);
    }

    /**
     * Computes the product column by column: for each output digit k it sums every
     * first[i]·second[j] with i+j = k in a 64-bit accumulator, stores the low 31 bits and carries
     * the rest. With a target, the product goes into the target's own array, truncated to its
     * length, and the target itself is updated and returned; modPow relies on this to avoid
     * allocating.
     */
    private static BigInteger multiplyMagnitudes(final BigInteger first, final BigInteger second, final BigInteger target) {
        int[] array = first.digits;
        int[] array2 = second.digits;
        int top;
        int top2;
        if ((top = ((first.signAndLength & BigInteger.MAGNITUDE_MASK) - 1)) >= 0 && (top2 = ((second.signAndLength & BigInteger.MAGNITUDE_MASK) - 1)) >= 0) {
            // Making the first operand the longer one lets the three column cases below cover
            // every k, with top ≥ top2.
            if (top < top2) {
                final int swapTop = top;
                top = top2;
                top2 = swapTop;
                final int[] swap = array;
                array = array2;
                array2 = swap;
            }
            int resultTop = top + top2 + 1;
            final int[] result;
            if (target != null) {
                result = target.digits;
                if (result.length <= resultTop) {
                    resultTop = result.length - 1;
                }
            }
            else {
                result = new int[resultTop + 1];
            }
            long accumulator = 0L;
            long overflow = 0L;
            int k = 0;
            while (k <= resultTop) {
                int i;
                int j;
                int jEnd;
                // Column ranges: while k ≤ top2, all j in 0..k fit; while k ≤ top, j covers the
                // whole shorter operand; beyond that, i is capped at top, so j starts at k-top.
                // Example: with tops 2 and 1, column 3 uses only i=2, j=1.
                if (k <= top2) {
                    i = k;
                    j = 0;
                    jEnd = k;
                }
                else if (k <= top) {
                    i = k;
                    j = 0;
                    jEnd = top2;
                }
                else {
                    i = top;
                    j = k - top;
                    jEnd = top2;
                }
                for (; j <= jEnd; ++j) {
                    // Each product is below 2^62, so a sum can pass 2^63; the sign bit marks that,
                    // and it is counted in overflow and cleared so the accumulator stays
                    // non-negative.
                    if ((accumulator += (long)array[i] * array2[j]) < 0L) {
                        ++overflow;
                        accumulator &= 9223372036854775807L;
                    }
                    --i;
                }
                result[k++] = (int)accumulator & Integer.MAX_VALUE;
                // The cleared bit 63 is worth 2^32 after the 31-bit shift, hence overflow << 32.
                accumulator = (accumulator >>> 31) + (overflow << 32);
                overflow = 0L;
            }
            if (target != null) {
                // Trims from the capped top; the target's count is set from it, so stale digits
                // above are ignored.
                for (; resultTop >= 0 && target.digits[resultTop] == 0; --resultTop) {}
                target.signAndLength = ((first.signAndLength ^ second.signAndLength) & BigInteger.SIGN_BIT | resultTop + 1);
                return target;
            }
            return new BigInteger((first.signAndLength ^ second.signAndLength) & BigInteger.SIGN_BIT, resultTop, result);
        }
        // A zero operand gives zero; the target's digits are left as they were, since its count
        // becomes 0.
        if (target != null) {
            target.signAndLength = BigInteger.SIGN_POS;
            return target;
        }
        return BigInteger.ZERO;
    }

    /**
     * Truncating division: the quotient rounds toward zero.
     */
    public final BigInteger divide(final BigInteger bigInteger) {
        return (BigInteger)divideCore(this, bigInteger, 1);
    }

    /**
     * The remainder takes the dividend's sign, matching the truncated quotient; for example, -7
     * remainder 2 is -1.
     */
    public final BigInteger remainder(final BigInteger bigInteger) {
        return (BigInteger)divideCore(this, bigInteger, 2);
    }

    /**
     * mode 1 returns the quotient, mode 2 the remainder, and any other value both as an array. The
     * remainder's sign follows the dividend, and the quotient's sign is the XOR of both signs.
     * Handled here: a zero dividend; equal magnitudes (±1, remainder zero); a smaller dividend
     * (quotient zero, remainder the dividend itself); and a divisor of ±1 (the quotient shares the
     * dividend's array). A single-digit divisor goes to the one-digit routines, anything longer to
     * divideMagnitude.
     */
    private static Object divideCore(final BigInteger dividend, final BigInteger divisor, final int mode) {
        // A zero divisor is rejected by throwing.
        if ((divisor.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0) {
            throw new ArithmeticException(xorChars(""));
        }
        BigInteger remainder;
        BigInteger quotient;
        if ((dividend.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0) {
            quotient = remainder = BigInteger.ZERO;
        }
        else {
            final int remainderSign = dividend.signAndLength & BigInteger.SIGN_BIT;
            final int quotientSign = (divisor.signAndLength < 0) ? (remainderSign ^ BigInteger.SIGN_BIT) : remainderSign;
            final int compareMagnitude;
            if ((compareMagnitude = dividend.compareMagnitude(divisor)) == 0) {
                quotient = (quotientSign < 0) ? valueOf(-1) : BigInteger.ONE;
                remainder = BigInteger.ZERO;
            }
            else if (compareMagnitude < 0) {
                quotient = BigInteger.ZERO;
                remainder = dividend;
            }
            else {
                if ((divisor.signAndLength & BigInteger.MAGNITUDE_MASK) != 0x1) {
                    return divideMagnitude(dividend, divisor, mode, quotientSign, remainderSign, false);
                }
                if (divisor.digits[0] != 1) {
                    return (mode == 2) ? remainderByInt(dividend, divisor.digits[0], remainderSign) : divideByInt(dividend, divisor.digits[0], mode, quotientSign, remainderSign, false);
                }
                quotient = new BigInteger(quotientSign, (dividend.signAndLength & BigInteger.MAGNITUDE_MASK) - 1, dividend.digits);
                remainder = BigInteger.ZERO;
            }
        }
        return packResult(quotient, remainder, mode);
    }

    /**
     * Selects the output for a division mode; modes 1 and 2 may pass null for the unused half.
     */
    private static Object packResult(final BigInteger quotient, final BigInteger remainder, final int mode) {
        if (mode == 1) {
            return quotient;
        }
        if (mode == 2) {
            return remainder;
        }
        return new BigInteger[] { quotient, remainder };
    }

    /**
     * Divides by one 31-bit digit. The quotient has one digit fewer when the top dividend digit is
     * below the divisor. With inPlace, the dividend's own array receives the quotient digits, and
     * for mode 2 the dividend itself is then rewritten as the one-digit remainder; modPow uses
     * this to reduce in place.
     */
    private static Object divideByInt(final BigInteger dividend, final int divisor, final int mode, final int quotientSign, final int remainderSign, final boolean inPlace) {
        final int[] digits = dividend.digits;
        final int top = (dividend.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        // Example: a top digit of 1 over divisor 3 gives 0, so quotientTop drops by one and
        // divideDigits skips writing that index.
        final int quotientTop = top + ((digits[top] / divisor > 0) ? 0 : -1);
        final int[] array = inPlace ? dividend.digits : new int[quotientTop + 1];
        final int remainder = divideDigits(array, digits, top, divisor);
        BigInteger quotientResult = null;
        BigInteger remainderResult = null;
        if ((mode & 0x1) != 0x0) {
            quotientResult = new BigInteger(quotientSign, quotientTop, array);
        }
        if ((mode & 0x2) != 0x0) {
            if (inPlace) {
                // Count 1 for a non-zero remainder, 0 otherwise; the remainder overwrites digit 0.
                dividend.signAndLength = (remainderSign | ((remainder > 0) ? 1 : 0));
                dividend.digits[0] = remainder;
                remainderResult = dividend;
            }
            else if (remainder != 0) {
                final int[] array2 = { remainder };
                remainderResult = new BigInteger(remainderSign | array2.length, array2);
            }
            else {
                remainderResult = BigInteger.ZERO;
            }
        }
        return packResult(quotientResult, remainderResult, mode);
    }

    /**
     * Remainder-only path: no quotient array is built, and the result is a one-digit value with
     * the given sign, or ZERO.
     */
    private static BigInteger remainderByInt(final BigInteger dividend, final int divisor, final int sign) {
        final int remainderDigits;
        if ((remainderDigits = remainderDigits(dividend.digits, (dividend.signAndLength & BigInteger.MAGNITUDE_MASK) - 1, divisor)) == 0) {
            return BigInteger.ZERO;
        }
        final int[] array = { remainderDigits };
        return new BigInteger(sign | array.length, array);
    }

    /**
     * Shifts digits 0..top left by shift bits (callers pass at most 30) into top+2 digits, the
     * last holding the bits carried out of the top. The input array is reused when reuse is set
     * and it has room for that extra digit; each digit is read before its slot is written, so
     * in-place use still reads the original values.
     */
    private static int[] shiftLeftDigits(final int[] array, final int top, final int shift, final boolean reuse) {
        int[] array2;
        if (reuse && top + 1 < array.length) {
            array2 = array;
        }
        else {
            array2 = new int[top + 2];
        }
        long carry = 0L;
        int i;
        for (i = 0; i <= top; ++i) {
            long shifted;
            // The long holds up to 61 bits; the low 31 go to the digit, and the rest carry into
            // the next one.
            array2[i] = ((int)(shifted = (carry | (long)array[i] << shift)) & Integer.MAX_VALUE);
            carry = shifted >>> 31;
        }
        array2[i] = (int)carry;
        return array2;
    }

    /**
     * Long division by a multi-digit divisor. Both operands are shifted left until the divisor's
     * top digit reaches 2^30, so each quotient digit can be estimated from the top two dividend
     * digits and the divisor's top digit. The estimate is refined with the next digits, then
     * multiplySubtractDigits subtracts estimate·divisor and fixes a last overestimate by one. The
     * working array ends up holding the shifted remainder. With inPlace, the dividend becomes the
     * remainder; modPow calls it that way with mode 2 only.
     */
    private static Object divideMagnitude(final BigInteger dividend, final BigInteger divisor, final int mode, final int quotientSign, final int remainderSign, final boolean inPlace) {
        final int[] dividendDigits = dividend.digits;
        int[] divisorDigits = divisor.digits;
        int dividendTop;
        // A zero dividend gives zero; in place, the dividend's count is cleared and null is
        // returned.
        if ((dividendTop = (dividend.signAndLength & BigInteger.MAGNITUDE_MASK) - 1) < 0) {
            if (inPlace) {
                dividend.signAndLength = BigInteger.SIGN_POS;
                return null;
            }
            return packResult(BigInteger.ZERO, BigInteger.ZERO, mode);
        }
        final int divisorTop;
        if ((divisorTop = (divisor.signAndLength & BigInteger.MAGNITUDE_MASK) - 1) == 0) {
            return divideByInt(dividend, divisorDigits[0], mode, quotientSign, remainderSign, inPlace);
        }
        int[] quotient = null;
        int shift = 0;
        long topDigit = divisorDigits[divisorTop];
        int quotientIndex = dividendTop - divisorTop;
        final boolean wantQuotient = (mode & 0x1) != 0x0;
        // normalize so that the divisor's top digit has its highest bit set
        for (; topDigit < 1073741824L; topDigit <<= 1) {
            ++shift;
        }
        // Example: a divisor top digit of 3 needs 29 doublings to reach 2^30, so shift is 29. The
        // dividend always gains one extra top digit for the bits shifted out, which is why
        // dividendTop is bumped.
        final int[] work = shiftLeftDigits(dividendDigits, dividendTop, shift, inPlace);
        ++dividendTop;
        // After the shift the divisor's top digit stays below 2^31, so its index is unchanged and
        // the spare top digit is zero.
        if (shift != 0) {
            divisorDigits = shiftLeftDigits(divisorDigits, divisorTop, shift, false);
        }
        final long divisorHigh = divisorDigits[divisorTop];
        final long divisorNext = divisorDigits[divisorTop - 1];
        int i;
        // Produces one quotient digit per position, from the highest; quotientIndex runs from the
        // original dividendTop-divisorTop down to 0 in step with i.
        for (i = dividendTop; i > divisorTop; --i) {
            final long high = work[i];
            final long pair = (high << 31) + work[i - 1];
            // When the top digits match, pair/divisorHigh could reach 2^31 or more, so the
            // estimate is capped at the largest digit.
            long estimate = (high == divisorHigh) ? 2147483647L : (pair / divisorHigh);
            // rest is the remainder of that estimate with the third digit appended. While the next
            // divisor digit times the estimate exceeds it, the estimate is too large, so it is
            // lowered and each step adds divisorHigh back into rest.
            long rest = (pair - estimate * divisorHigh << 31) + work[i - 2];
            long product = divisorNext * estimate;
            while (product > rest) {
                product -= divisorNext;
                rest += divisorHigh << 31;
                --estimate;
            }
            // Works on the window work[i-divisorTop-1..i] and returns the final digit, which may
            // be one less than the estimate.
            final int digit = multiplySubtractDigits(work, i - divisorTop - 1, divisorDigits, divisorTop, estimate);
            if (wantQuotient && digit != 0) {
                // The quotient array is allocated at the first non-zero digit and sized to the
                // current index, so its top digit is non-zero and its length is the count.
                if (quotient == null) {
                    quotient = new int[quotientIndex + 1];
                }
                quotient[quotientIndex] = digit;
            }
            --quotientIndex;
        }
        BigInteger quotientResult = null;
        BigInteger remainderResult = null;
        if ((mode & 0x1) != 0x0) {
            quotientResult = ((quotient == null) ? BigInteger.ZERO : new BigInteger(quotientSign | quotient.length, quotient));
        }
        if ((mode & 0x2) != 0x0) {
            // After the loop, i equals divisorTop, so the remainder occupies work[0..divisorTop].
            int top = i;
            long buffer = 0L;
            // undo the normalization shift
            for (; i >= 0; --i) {
                // Walking down from the top, buffer still holds the original higher digit, so
                // shifting right by shift pulls that digit's low bits into the top of the current
                // one.
                work[i] = (int)((buffer = (buffer << 31 | work[i])) >> shift & 0x7fffffffL);
            }
            while (top >= 0 && work[top] == 0) {
                --top;
            }
            if (inPlace) {
                // The dividend takes over work, which is a new array when its own lacked room.
                dividend.signAndLength = (remainderSign | top + 1);
                dividend.digits = work;
                remainderResult = dividend;
            }
            else {
                remainderResult = new BigInteger(remainderSign, top, work);
            }
        }
        return packResult(quotientResult, remainderResult, mode);
    }

    /**
     * Subtracts factor·array2[0..top] from array starting at offset, in place, and returns the
     * quotient digit actually used. That is factor, or factor-1 when the subtraction went below
     * zero and the divisor was added back once. A zero factor changes nothing.
     */
    private static int multiplySubtractDigits(final int[] array, final int offset, final int[] array2, final int top, final long factor) {
        if (factor == 0L) {
            return 0;
        }
        int i = offset;
        long carry = 0L;
        for (int j = 0; j <= top; ++j) {
            long product;
            // Only the product's low 31 bits are subtracted here. If the digit goes negative, it
            // is masked (adding 2^31) and the product is raised by 2^31, so the borrow travels up
            // in carry.
            if ((array[i] -= (int)(product = carry + array2[j] * factor) & Integer.MAX_VALUE) < 0) {
                array[i] &= Integer.MAX_VALUE;
                product += 2147483648L;
            }
            carry = product >>> 31;
            ++i;
        }
        // The remaining carry comes off the digit above the window; a negative result means the
        // whole window went below zero.
        if (carry != 0L && (array[i] -= (int)carry) < 0) {
            // the estimate was one too large: add the divisor back
            array[i] = (int)(array[i] + 2147483648L);
            long sum = 0L;
            int k = offset;
            for (int j = 0; j <= top; ++j) {
                long total;
                array[k] = (int)(total = sum + ((long)array[k] + array2[j])) & Integer.MAX_VALUE;
                sum = total >>> 31;
                ++k;
            }
            if (sum != 0L) {
                array[k] = (array[k] + (int)sum & Integer.MAX_VALUE);
            }
            return (int)(factor - 1L);
        }
        return (int)factor;
    }

    /**
     * Long division of digits 0..top by one digit, from the top down. The running remainder stays
     * below divisor, so remainder·2^31 plus a digit fits in a long and each quotient digit fits in
     * 31 bits. Positions at or past quotient.length are skipped, letting callers drop a leading
     * zero. Example: {5, 1} (2^31+5) by 3 gives 0 at index 1, then 2147483653/3 = 715827884 with
     * remainder 1.
     */
    private static int divideDigits(final int[] quotient, final int[] array, final int top, final int divisor) {
        long remainder = 0L;
        for (int i = top; i >= 0; --i) {
            remainder = array[i] + (remainder << 31);
            if (i < quotient.length) {
                quotient[i] = (int)(remainder / divisor);
            }
            remainder %= divisor;
        }
        return (int)remainder;
    }

    /**
     * Same recurrence as divideDigits, keeping only the remainder.
     */
    private static int remainderDigits(final int[] array, final int top, final int divisor) {
        long remainder = 0L;
        for (int i = top; i >= 0; --i) {
            remainder = (array[i] + (remainder << 31)) % divisor;
        }
        return (int)remainder;
    }

    /**
     * Computes this^exponent, reduced modulo modulus when modulus is not null, by scanning
     * exponent bits from the least significant: a set bit multiplies result by base, and base is
     * squared before the next bit. Each product goes into a spare instance and the roles then
     * swap, so four fixed buffers serve the whole loop. Example: 3^5 mod 7 with bits 101 gives
     * result 3, base 2, base 4, then result 12 mod 7 = 5. A negative exponent is rejected by
     * throwing.
     */
    public final BigInteger modPow(final BigInteger exponent, final BigInteger modulus) {
        if (exponent.signAndLength < 0) {
            throw new ArithmeticException(xorChars(""));
        }
        // A base of 0 or +1, or an exponent of +1, returns this as is, with no reduction; a zero
        // exponent gives ONE.
        if ((this.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0 || this.isOne() || exponent.isOne()) {
            return this;
        }
        if ((exponent.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0) {
            return BigInteger.ONE;
        }
        final int length = this.signAndLength & BigInteger.MAGNITUDE_MASK;
        final int bitLength = exponent.bitLength();
        int bufferSize;
        if (modulus != null) {
            final int modulusLength = modulus.signAndLength & BigInteger.MAGNITUDE_MASK;
            // Buffer size comes from twice the longer of base and modulus, plus the modulus length
            // and a margin; sizes beyond an int are rejected.
            final long size = ((length > modulusLength) ? length : modulusLength) * 2L + modulusLength + 2L;
            bufferSize = (int)size + 1;
            if (size > Integer.MAX_VALUE) {
                throw new ArithmeticException(xorChars(""));
            }
        }
        else {
            // Without a modulus, the power of a length-digit base can reach length·exponent
            // digits, and the exponent is below 2^bitLength, so length << bitLength bounds it. Bit
            // lengths of 31 or more, or sizes past an int, are rejected.
            final long size = (long)length << bitLength;
            bufferSize = (int)size + 1;
            if (bitLength >= 31 || size > Integer.MAX_VALUE) {
                throw new ArithmeticException(xorChars(""));
            }
        }
        // result starts at +1. The spares start with a full count, which multiplyMagnitudes
        // overwrites when it uses them as targets; base copies this's sign and digits.
        BigInteger result = new BigInteger(BigInteger.SIGN_POS | 0x1, new int[bufferSize]);
        BigInteger spareResult = new BigInteger(BigInteger.SIGN_POS | bufferSize - 1, new int[bufferSize]);
        BigInteger base = new BigInteger(this.signAndLength, new int[bufferSize]);
        BigInteger spareBase = new BigInteger(BigInteger.SIGN_POS | bufferSize - 1, new int[bufferSize]);
        System.arraycopy(this.digits, 0, base.digits, 0, length);
        result.digits[0] = 1;
        int bit = 0;
        while (true) {
            // Exponent bit number bit lives in digit bit/31, at position bit%31.
            if ((exponent.digits[bit / 31] >> bit % 31 & 0x1) != 0x0) {
                final BigInteger product = multiplyMagnitudes(base, result, spareResult);
                if (modulus != null) {
                    // In-place reduction turns product into its remainder, which keeps the
                    // product's sign.
                    divideMagnitude(product, modulus, 2, BigInteger.SIGN_POS, product.signAndLength & BigInteger.SIGN_BIT, true);
                    // Once result is zero modulo the modulus, every later product is zero too, so
                    // the loop stops.
                    if ((product.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0) {
                        return BigInteger.ZERO;
                    }
                }
                spareResult = result;
                result = product;
            }
            // The last bit needs no squaring.
            if (++bit >= bitLength) {
                break;
            }
            final BigInteger square = multiplyMagnitudes(base, base, spareBase);
            if (modulus != null && (square.signAndLength & BigInteger.MAGNITUDE_MASK) != 0x0) {
                divideMagnitude(square, modulus, 2, BigInteger.SIGN_POS, square.signAndLength & BigInteger.SIGN_BIT, true);
            }
            // Swapping roles keeps every multiply's target distinct from its inputs.
            spareBase = base;
            base = square;
        }
        return result;
    }

    /**
     * Extended Euclid gives x with this·x ≡ 1 modulo modulus, throwing if the gcd is not one. A
     * negative x is lifted by one modulus, and the remainder brings it into range. Example: 3 mod
     * 7 ends with x = -2, lifted to 5, and 3·5 = 15 ≡ 1.
     */
    public final BigInteger modInverse(final BigInteger modulus) {
        BigInteger inverse = (BigInteger)extendedGcd(this, modulus, 1);
        if (inverse.signAndLength < 0) {
            inverse = modulus.add(inverse);
        }
        return inverse.remainder(modulus);
    }

    /**
     * Greatest common divisor from the Euclidean loop in extendedGcd, ignoring the coefficients.
     */
    final BigInteger gcd(final BigInteger bigInteger) {
        return (BigInteger)extendedGcd(this, bigInteger, 0);
    }

    /**
     * Euclid's algorithm with truncated division, tracking only value's coefficient;
     * coefficient·value ≡ remainder modulo other holds for both the current and the next pair.
     * Example for 3 and 7: remainders 3, 7, 3, 1, 0 with coefficients 1, 0, 1, -2, 7, ending at
     * remainder 1 and coefficient -2. mode 0 returns the last non-zero remainder, mode 1 requires
     * it to be +1 and returns the coefficient, and other modes also derive other's coefficient.
     */
    private static Object extendedGcd(final BigInteger value, final BigInteger other, final int mode) {
        BigInteger coefficient = BigInteger.ONE;
        BigInteger remainder = value;
        BigInteger nextCoefficient = BigInteger.ZERO;
        BigInteger nextRemainder = other;
        while ((nextRemainder.signAndLength & BigInteger.MAGNITUDE_MASK) != 0x0) {
            final BigInteger quotient = remainder.divide(nextRemainder);
            final BigInteger newCoefficient = coefficient.subtract(quotient.multiply(nextCoefficient));
            final BigInteger newRemainder = remainder.subtract(quotient.multiply(nextRemainder));
            coefficient = nextCoefficient;
            remainder = nextRemainder;
            nextCoefficient = newCoefficient;
            nextRemainder = newRemainder;
        }
        if (mode == 0) {
            return remainder;
        }
        if (mode == 1) {
            if (!remainder.isOne()) {
                // A gcd other than +1 means no inverse exists, so it is rejected by throwing.
                throw new ArithmeticException(xorChars(""));
            }
            return coefficient;
        }
        return new BigInteger[] { coefficient, remainder.subtract(value.multiply(coefficient)).divide(other), remainder };
    }

    /**
     * Tests the absolute value: 0 and 1 are not prime, 2 and 3 are, and a value divisible by a
     * listed small prime that it exceeds is not. Everything else goes through Miller–Rabin rounds
     * with random witnesses. A false result from the rounds means a witness showed the number
     * composite, while a true result can be wrong with small probability.
     */
    final boolean isProbablePrime(final int certainty) {
        BigInteger candidate;
        if (this.signAndLength >= 0) {
            candidate = this;
        }
        else {
            // Flipping only the sign bit gives the absolute value, sharing this's digits.
            candidate = new BigInteger(this.signAndLength ^ BigInteger.SIGN_BIT, this.digits);
        }
        final int length;
        if ((length = (candidate.signAndLength & BigInteger.MAGNITUDE_MASK)) == 0) {
            return false;
        }
        if (length == 1) {
            if (candidate.digits[0] == 1) {
                return false;
            }
            if (candidate.digits[0] < 4) {
                return true;
            }
        }
        for (int i = 0; i < BigInteger.SMALL_PRIMES.length; ++i) {
            // For a single-digit value, a prime not below it is skipped, so 5 is not rejected for
            // being divisible by 5. this.digits is the same array as candidate's.
            if ((length > 1 || this.digits[0] > BigInteger.SMALL_PRIMES[i]) && remainderDigits(this.digits, length - 1, BigInteger.SMALL_PRIMES[i]) == 0) {
                return false;
            }
        }
        if (BigInteger.prng == null) {
            BigInteger.prng = new Random();
        }
        // Example: certainty 100 gives 50 rounds, certainty 7 gives 4, and anything below 2 gives
        // 1.
        int rounds = (certainty < 2) ? 1 : ((certainty + 1) / 2);
        // Writes candidate-1 as 2^trailingZeros·oddPart: zero digits are skipped at 31 bits each,
        // then zero bits are counted in the first non-zero digit. Example: candidate 13 gives 12 =
        // 2^2·3.
        final BigInteger candidateMinusOne = candidate.subtract(BigInteger.ONE);
        int lowDigit;
        int j;
        for (j = 0; (lowDigit = candidateMinusOne.digits[j]) == 0; ++j) {}
        int trailingZeros = 31 * j;
        while ((lowDigit & 0x1) == 0x0) {
            lowDigit >>= 1;
            ++trailingZeros;
        }
        final BigInteger oddPart = candidateMinusOne.shiftRight(trailingZeros);
        while (--rounds >= 0) {
            BigInteger witness;
            do {
                // The witness is drawn no larger than candidate-1 and redrawn while it is 0 or 1.
                witness = random(candidateMinusOne, BigInteger.prng);
            } while (witness.isOne() || (witness.signAndLength & BigInteger.MAGNITUDE_MASK) == 0x0);
            // x = witness^oddPart mod candidate, then squared up to trailingZeros-1 times.
            // Reaching candidate-1 passes the round, and so does starting at 1. Reaching 1 after a
            // squaring means the previous value was a square root of 1 other than ±1, so the
            // candidate is composite; running out of squarings also means composite.
            BigInteger modPow = witness.modPow(oddPart, candidate);
            int k = 0;
            while (true) {
                if (modPow.isOne()) {
                    if (k > 0) {
                        return false;
                    }
                    break;
                }
                else if (modPow.equals(candidateMinusOne)) {
                    break;
                }
                else {
                    if (++k >= trailingZeros) {
                        return false;
                    }
                    modPow = modPow.multiply(modPow).remainder(candidate);
                }
            }
        }
        return true;
    }

    /**
     * Builds a value no larger in magnitude than the bound, with the bound's sign, digit by digit
     * from the top. While the prefix still equals the bound's, each digit comes from the bound's
     * digit and a random int, masked to 31 bits and capped at that digit. After the first strictly
     * smaller digit, the remaining digits are unrestricted 31-bit values. The array is sized at
     * the first non-zero digit, so the count is trimmed; all zeros give ZERO.
     */
    public static final BigInteger random(final BigInteger bigInteger, final Random random) {
        int i = (bigInteger.signAndLength & BigInteger.MAGNITUDE_MASK) - 1;
        int[] array = null;
        boolean topDone = false;
        do {
            int digit;
            if (topDone) {
                digit = (random.nextInt() & Integer.MAX_VALUE);
            }
            else {
                digit = bigInteger.digits[i] * (random.nextInt() * 10 + 5) / 10 & Integer.MAX_VALUE;
                if (digit > bigInteger.digits[i]) {
                    digit = bigInteger.digits[i];
                }
                topDone = digit < bigInteger.digits[i];
            }
            if (digit != 0) {
                if (array == null) {
                    array = new int[i + 1];
                }
                array[i] = digit;
            }
        } while (--i >= 0);
        return (array != null) ? new BigInteger(bigInteger.signAndLength & BigInteger.SIGN_BIT | array.length, array) : BigInteger.ZERO;
    }

    /**
     * Big-endian two's-complement encoding, the inverse of the one-argument byte constructor. A
     * negative -m is written as the bits of m-1 inverted: add(ONE) gives -(m-1), and mask flips
     * every byte. The length is bitLength+1 bits rounded up to bytes, leaving room for a sign bit.
     * Examples: 0 gives {0}, 128 gives {0x00, 0x80}, and -1 gives {0xFF} from m-1 = 0.
     */
    public final byte[] toByteArray() {
        if (this.bitLength() == 0) {
            return new byte[1];
        }
        BigInteger add = this;
        long mask = 0L;
        if (this.signAndLength < 0) {
            add = add.add(BigInteger.ONE);
            mask = -1L;
        }
        int remaining = (add.bitLength() + 1 + 8 - 1) / 8;
        int offset = 0;
        final byte[] array = new byte[remaining];
        long buffer = 0L;
        final int length = add.signAndLength & BigInteger.MAGNITUDE_MASK;
        // index is the digit holding the output's top bit, and bufferedBits starts negative by the
        // number of padding bits above the output width in that digit. Example for 128: 2 bytes,
        // index 0, bufferedBits -15; after one digit is loaded, 16 bits are buffered and two bytes
        // come out.
        int index = (remaining * 8 - 1) / 31;
        int bufferedBits = remaining * 8 - (index + 1) * 31;
        while (remaining > 0) {
            buffer <<= 31;
            // Digits past the count read as zero.
            if (index >= 0 && index < length) {
                buffer |= add.digits[index];
            }
            --index;
            bufferedBits += 31;
            while (bufferedBits >= 8) {
                // Only the low 8 bits of the shifted buffer survive the cast, so older bits higher
                // up in the long do not matter.
                array[offset++] = (byte)((buffer >> bufferedBits - 8) ^ mask);
                bufferedBits -= 8;
                --remaining;
            }
        }
        return array;
    }

    /**
     * Returns a copy of s with each character XORed with a key chosen by its index modulo 5;
     * running it over its own output restores the original characters. checkEnd alternates with
     * each character, so the end-of-input test runs between characters.
     */
    private static String xorChars(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int index = 0;
        boolean checkEnd = length > 1;
        while (true) {
            if (checkEnd) {
                if (index >= length) {
                    return new String(charArray);
                }
                checkEnd = false;
                continue;
            }
            final char c = charArray[index];
            int key;
            switch (index % 5) {
                case 0: {
                    key = 48;
                    break;
                }
                case 1: {
                    key = 16;
                    break;
                }
                case 2: {
                    key = 35;
                    break;
                }
                case 3: {
                    key = 15;
                    break;
                }
                default: {
                    key = 90;
                    break;
                }
            }
            charArray[index] = (char)(c ^ key);
            ++index;
            checkEnd = true;
        }
    }

    static {
        // Runs after ZERO's initializer; valueOf(1) builds a new one-digit value here because ONE
        // is still null.
        ONE = valueOf(1);
    }
}
