/*
 * Translates between UTF-8 bytes and UTF-16 chars, with supplementary code points carried as
 * surrogate pairs. countChars checks a byte range and reports how many chars it yields. The
 * byte-to-char convert decodes without any checks, so it relies on a range already measured that
 * way. The char-to-byte convert makes two backward passes: the first sizes the output, the second
 * fills it.
 */
package com.ibm.oti.io;

/**
 * Converts between UTF-8 to Unicode.
 */
class CharacterConverter_UTF8 extends CharacterConverter {

    /**
     * Counts only complete sequences from offset. A truncated final sequence ends the count, and a
     * malformed byte returns the count so far, or -1 when nothing was counted yet.
     */
    public int countChars(byte[] value, int offset, int count) {
        if (count < 0) throw new StringIndexOutOfBoundsException();
        int result = 0;
        int end = offset + count;
        int position = offset;
        while (position < end) {
            byte byteCharacter = value[position];
            if (byteCharacter >= 0) {
                position += 1;
            } else if ((byteCharacter & (byte) 0xe0) == (byte) 0xc0) {
                // A lead byte whose continuation bytes run past the range stops the scan without
                // signalling an error.
                if (! (position + 1 < end)) return result;
                if (! ((value[position + 1] & 0xc0) == 0x80)) return result == 0 ? -1 : result;
                position += 2;
            } else if ((byteCharacter & (byte) 0xf0) == (byte) 0xe0) {
                if (! (position + 2 < end)) return result;
                if (! ((value[position + 1] & 0xc0) == 0x80))
                    return result == 0 ? -1 : result;
                if (! ((value[position + 2] & 0xc0) == 0x80))
                    return result == 0 ? -1 : result;
                position += 3;
            } else if ((byteCharacter & (byte) 0xf8) == (byte) 0xf0) {
                if (! (position + 3 < end))
                    return result;
                if (! ((value[position + 1] & 0xc0) == 0x80))
                    return result == 0 ? -1 : result;
                if (! ((value[position + 2] & 0xc0) == 0x80))
                    return result == 0 ? -1 : result;
                if (! ((value[position + 3] & 0xc0) == 0x80))
                    return result == 0 ? -1 : result;
                // Rebuilds the five plane bits from the lead and second byte and subtracts one.
                // Plane 0 (overlong) wraps to 31 and planes above 16 land at 16 or higher, so both
                // are rejected. For F0 9F 98 80 the plane is 1, giving 0.
                int value0 = (((byteCharacter & 0x07) << 2) |
                    ((value[position + 1] >> 4) & 0x03)) - 1; 
                value0 = value0 & 0x1f;
                if (value0 >= 0x10) return result == 0 ? -1 : result;
                // Four-byte sequences count twice because they decode to a surrogate pair.
                result++;
                position += 4;
            } else {
                return result == 0 ? -1 : result;
            }
            result++;
        }
        return result;
    }

    /**
     * Writes destSize chars and returns the source index just past the last byte read. A four-byte
     * sequence emits two chars in one step.
     */
    public int convert(byte[] sourceByteArray, int sourceOffset, char[] resultCharArray, int destOffset, int destSize) {
        // assert and pre-condition testing should be initiated by the
        // caller
        // take apart the case, so that the most common ones (1-byte and
        // 2-byte UTF-8 encoded characters) are first
        int end = destOffset + destSize;
        while (destOffset < end) {
            byte current = sourceByteArray[sourceOffset++];
            if (current >= 0) {
                resultCharArray[destOffset++] = (char)current;
            } else if ((current & (byte)0xe0) == (byte)0xc0) {
                resultCharArray[destOffset++] = (char)
                    (((current & 0x1f) << 6)
                    + (sourceByteArray[sourceOffset++] & 0x3f));
            } else if ((current & (byte)0xf0) == (byte)0xe0) {
                resultCharArray[destOffset++] = (char)
                    (((current & 0xf) << 12)
                    + ((sourceByteArray[sourceOffset++] & 0x3f) << 6)
                    + (sourceByteArray[sourceOffset++] & 0x3f));
            } else {
                // 4-byte sequence, decoded into a surrogate pair
                int value = ((((current & 0x07) << 2)
                    + ((sourceByteArray[sourceOffset] >> 4) & 0x03) - 1) << 6)
                    + ((sourceByteArray[sourceOffset++] & 0xf) << 2)
                    + ((sourceByteArray[sourceOffset] >> 4) & 0x03) + 0xd800;
                // The second byte is read once before sourceOffset advances and once after.
                // Tracing F0 9F 98 80: (0x9F & 0xf) << 2 is 0x3C and (0x98 >> 4) & 3 is 1, so the
                // high surrogate is 0xD83D. The low one is (8 << 6) + 0 + 0xDC00 = 0xDE00.
                resultCharArray[destOffset++] = (char)value;
                resultCharArray[destOffset++] = (char)(((sourceByteArray[sourceOffset++] & 0xf) << 6) +
                    (sourceByteArray[sourceOffset++] & 0x3f) + 0xdc00);
            }
        }
        return sourceOffset;
    }

    /**
     * Here destSize is the number of source chars to encode. The first pass sizes the array
     * exactly, so the second pass can fill it from the end without growing it.
     */
    public byte[] convert(char[] sourceCharArray, int sourceOffset, int destSize) {

        // compute the size required for the byte array
        int byteArraySize = 0;
        int i = sourceOffset + destSize;
        while (--i >= sourceOffset) {
            char current = sourceCharArray[i];
            if (current < 0x80) {
                byteArraySize++;
            } else if (current < 0x800) {
                byteArraySize += 2;
            } else if (current >= 0xdc00 && current < 0xe000 &&
                i > 0 && sourceCharArray[i - 1] >= 0xd800 && sourceCharArray[i - 1] < 0xdc00) {
                // Scanning backward meets the low surrogate first, so the pair becomes one
                // four-byte unit and its high half is skipped. An unpaired surrogate falls through
                // to the three-byte case.
                i--;
                byteArraySize += 4;
            } else {
                byteArraySize += 3;
            }
        }
        byte[] byteArray = new byte[byteArraySize];
        // j starts past the end and counts down, so each char's bytes are written last byte first.
        int j = byteArray.length;
        i = sourceOffset + destSize;
        while (--i >= sourceOffset) {
            char current = sourceCharArray[i];
            // order the cases, so that the most common (1-byte and 2-byte
            // cases) succeed first
            if (current < 0x80) {
                byteArray[--j] = (byte)current;
            } else if (current < 0x800) {
                byteArray[--j] = (byte)(0x80 | (current & 0x3f));
                byteArray[--j] = (byte)(0xc0 | (current >> 6));
            } else if (current >= 0xdc00 && current < 0xe000 &&
                i > 0 && sourceCharArray[i - 1] >= 0xd800 && sourceCharArray[i - 1] < 0xdc00) {
                // found a surrogate
                int value = ((sourceCharArray[i - 1] & 0x3c0) + 0x40);
                // For the pair D83D DE00, value is 0x40, which is plane 1 shifted left by six, and
                // the four bytes come out as F0 9F 98 80.
                byteArray[--j] = (byte)(0x80 | (current & 0x3f));
                byteArray[--j] = (byte)(0x80 | (current >> 6 & 0xf) |
                    ((sourceCharArray[i - 1] & 3) << 4));
                byteArray[--j] = (byte)(0x80 | (sourceCharArray[i - 1] >> 2 & 0xf) |
                    ((value >> 2) & 0x30));
                byteArray[--j] = (byte)(0xf0 | (value >> 8));
                i--;
            } else {
                // 3-byte character
                byteArray[--j] = (byte)(0x80 | (current & 0x3f));
                byteArray[--j] = (byte)(0x80 | ((current >> 6) & 0x3f));
                byteArray[--j] = (byte)(0xe0 | (current >> 12));
            }
        }
        return byteArray;
    }

}
