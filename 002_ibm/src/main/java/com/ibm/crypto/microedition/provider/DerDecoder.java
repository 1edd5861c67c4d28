/*
 * Reads DER-encoded ASN.1 values from an InputStream one element at a time. Most readers expect
 * the caller to have consumed the tag byte already, so they start at the length byte. getLength
 * turns that byte, and any bytes after it, into a count, and readContent then copies that many
 * content bytes. readStuff and readAlgID read and check the tag themselves. The time readers turn
 * digit characters into Calendar fields, shift the result by any hhmm offset and return
 * milliseconds since the epoch. The only shared state is the constant epoch date and the tag
 * values.
 */
package com.ibm.crypto.microedition.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

class DerDecoder {
    /**
     * Each Calendar is reset to this instant before its fields are set, so fields that are never
     * set, such as milliseconds, stay at zero.
     */
    private static Date epoch = new Date(0);

    public static final byte tag_Integer = 0x02;

    public static final byte tag_BitString = 0x03;

    public static final byte tag_OctetString = 0x04;

    public static final byte tag_Null = 0x05;

    public static final byte tag_ObjectId = 0x06;

    /**
     * SEQUENCE and SET OF are universal tags 16 and 17 with the constructed bit 0x20 set, which
     * gives 0x30 and 0x31.
     */
    public static final byte tag_Sequence = (byte)0x30;

    public static final byte tag_SetOf = (byte)0x31;

    public static final byte tag_UtcTime = (byte)0x17;

    public static final byte tag_GenTime = 0x18;

    public static final byte tag_any = 0x00;

    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_T61String = 0x14;
    public static final byte tag_GeneralString = 0x1B;
    public static final byte tag_BMPString = 0x1E;
    
    /**
     * The top two bits hold the tag class, and 10 means context-specific. For example, 0xA0 & 0xC0
     * gives 0x80, which returns true.
     */
    public static boolean isContextSpecific(int tag) {
        if ((tag & 0xC0) == 0x80)
            return true;
        else
            return false;
    }
    /**
     * Compares the low five tag-number bits with contextTag, so 0xA3 matches contextTag 3.
     */
    public static boolean isContextSpecific(int tag, byte contextTag) {
        if (!isContextSpecific(tag))
            return false;
        else if((tag & 0x1F) == contextTag)
                 return true;
             else
                 return false;
    }
    /** Get length**/
    public static int getLength(int lengthByte1, InputStream in) throws IOException {
        return readLengthField (lengthByte1, in, null);
    }
    /** Read complete Algorithm field (both ObjectID and parameters) **/  
    public static AlgorithmId readAlgID(InputStream in) throws IOException {
        // Reads the tag itself. At end of stream the tag is -1, which fails the SEQUENCE check in
        // the overload.
        int tag = in.read();
        AlgorithmId ret = readAlgID (tag, in);
        return ret;
    }
    public static AlgorithmId readAlgID(int tag, InputStream in) throws IOException {
        AlgorithmId ret = null;
        byte[] oid = null;
        byte[] parameters = null;
        int myLen;
        if (tag != tag_Sequence)
            throw new IOException(unscramble("") + tag);
        else {            
            // Consumes the SEQUENCE length so that the stream sits on the OID tag that readStuff
            // expects.
            myLen = getLength(in.read(), in);
            oid = readStuff(tag_ObjectId, in);
            tag = in.read();  //it can be either a NULL or a parameter value
            // Only one byte, the NULL's length, is skipped, so a NULL is expected as 05 00. The
            // parameters then stay null in the returned AlgorithmId.
            if (tag == tag_Null) //a  Null
                in.read();
            else {
                // Any other parameter element loses its tag: only its content bytes are kept as
                // parameters.
                myLen = getLength(in.read(), in);
                parameters = readContent(in, myLen);
            }
            ret = new AlgorithmId (oid, parameters);
        }
        return ret;
    }
    public static long readUTC(InputStream in) throws IOException {
        long ret = 0;
        // Starts at the length byte. The range 11 to 17 covers YYMMDDhhmm, then optional ss, then
        // Z or a sign with hhmm.
        int myLen = getLength(in.read(), in);
        if ((myLen < 11) || (myLen > 17))
            throw new IOException(unscramble(""));
        else {
            int month, day, year, hour, minute, second;
            year = Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(), 10);
            // Two-digit years pivot at 50: 49 becomes 2049 and 50 becomes 1950.
            if (year < 50)
                year = 2000 + year;
            else
                year = 1900 + year;
            month = Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(), 10);
            // Calendar months are zero-based, so 01 becomes 0.
            month--;
            day = Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(),10);
            hour = Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(), 10);
            minute = Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(), 10);
            // The bytes left after ten digits decide the layout. 11 leaves 1 (Z), 13 leaves 3 (ss
            // then Z), 15 leaves 5 (sign and hhmm) and 17 leaves 7 (ss, sign and hhmm).
            myLen -= 10;
            if ((myLen == 3) || (myLen == 7))
            {
                second = Character.digit((char)in.read(), 10) * 10 +
                         Character.digit((char)in.read(), 10);
                myLen -= 2;
            }
            else
               second =0;

            // Days are checked only against 1 to 31, whatever the month.
            if ( (month < 0) || (day <= 0) || (month > 11) || (day > 31) ||
                (hour >= 24) || (minute >= 60) ||
                (second >= 60))
                throw new IOException(unscramble(""));

            Calendar parser = Calendar.getInstance(TimeZone.getTimeZone(unscramble("")));
            parser.setTime(epoch);
            parser.set(Calendar.YEAR, year);
            parser.set(Calendar.MONTH, month);
            parser.set(Calendar.DATE, day);
            parser.set(Calendar.HOUR, hour);
            parser.set(Calendar.MINUTE, minute);
            parser.set(Calendar.SECOND, second);
            ret = parser.getTime().getTime();

            // A zone designator is required. A remainder other than 1 or 5, such as 2 from length
            // 12, is rejected.
            if ((myLen == 1) || (myLen == 5)){
                switch (in.read()) {
                  case 0x2B:// + hhmm
                    hour = Character.digit((char)in.read(), 10) * 10 +
                           Character.digit((char)in.read(), 10);
                    minute = Character.digit((char)in.read(), 10) * 10 +
                           Character.digit((char)in.read(), 10);
                    if ((hour >= 24) || (minute >= 60))
                       throw new IOException(unscramble(""));
                    // A plus offset means the digits are ahead of UTC, so the offset is
                    // subtracted. For example, +0130 removes 90 minutes, which is 5,400,000 ms.
                    ret -= (hour*60+minute)*60*1000;
                    break;
                  case 0x2D: // - hhmm
                    hour = Character.digit((char)in.read(), 10) * 10 +
                           Character.digit((char)in.read(), 10);
                    minute = Character.digit((char)in.read(), 10) * 10 +
                           Character.digit((char)in.read(), 10);
                    if ((hour >= 24) || (minute >= 60))
                       throw new IOException(unscramble(""));
                    // A minus offset means the digits are behind UTC, so the offset is added back.
                    ret += (hour*60+minute)*60*1000;
                    break;
                  case 0x5A: //'Z'
                    break;
                  default:
                    throw new IOException(unscramble(""));
                }
            } else {
                  throw new IOException(unscramble(""));
            }
        }
        return ret;
    }
    static public long readGnT(InputStream in) throws IOException {
        long ret=0;
        // Starts at the length byte. Unlike readUTC, this reader has no upfront length range
        // check. The first four digits form a full year in decade.
        int myLen = getLength(in.read(), in);
        int decade, month, day, hour, minute, second;
        decade =  Character.digit((char)in.read(), 10) * 1000 +
                  Character.digit((char)in.read(), 10) * 100 +
                  Character.digit((char)in.read(), 10) * 10 +
                  Character.digit((char)in.read(), 10);
        month = Character.digit((char)in.read(), 10) * 10 +
              Character.digit((char)in.read(), 10);
        month--;
        day = Character.digit((char)in.read(), 10) * 10 +
              Character.digit((char)in.read(),10);
        hour = Character.digit((char)in.read(), 10) * 10 +
              Character.digit((char)in.read(), 10);
        minute = Character.digit((char)in.read(), 10) * 10 +
              Character.digit((char)in.read(), 10);
        // The bytes left after twelve digits pick the layout as in readUTC. Length 15
        // (YYYYMMDDhhmmssZ) leaves 3, so seconds are read and 1 byte is left for Z. Fractional
        // seconds give other remainders and are rejected.
        myLen -= 12;
        if ((myLen == 3) || (myLen == 7))
        {
            second = Character.digit((char)in.read(), 10) * 10 +
                     Character.digit((char)in.read(), 10);
            myLen -= 2;
        }
        else
           second =0;

        if ( (month < 0) || (day <= 0) || (month > 11) || (day > 31) ||
            (hour >= 24) || (minute >= 60) ||
            (second >= 60))
            throw new IOException(unscramble(""));
        Calendar parser = Calendar.getInstance(TimeZone.getTimeZone(unscramble("")));
        parser.setTime(epoch);
        parser.set(Calendar.YEAR, decade);
        parser.set(Calendar.MONTH, month);
        parser.set(Calendar.DATE, day);
        parser.set(Calendar.HOUR, hour);
        parser.set(Calendar.MINUTE, minute);
        parser.set(Calendar.SECOND, second);
        ret = parser.getTime().getTime();

        if ((myLen == 1) || (myLen == 5)){
            switch (in.read()) {
              case 0x2B:// + hhmm
                hour = Character.digit((char)in.read(), 10) * 10 +
                       Character.digit((char)in.read(), 10);
                minute = Character.digit((char)in.read(), 10) * 10 +
                       Character.digit((char)in.read(), 10);
                if ((hour >= 24) || (minute >= 60))
                   throw new IOException(unscramble(""));
                ret -= (hour*60+minute)*60*1000;
                break;
              case 0x2D: // - hhmm
                hour = Character.digit((char)in.read(), 10) * 10 +
                       Character.digit((char)in.read(), 10);
                minute = Character.digit((char)in.read(), 10) * 10 +
                       Character.digit((char)in.read(), 10);
                if ((hour >= 24) || (minute >= 60))
                   throw new IOException(unscramble(""));
                ret += (hour*60+minute)*60*1000;
                break;
              case 0x5A: //'Z'
                break;
              default:
                throw new IOException(unscramble(""));
            }
        } else {
              throw new IOException(unscramble(""));
        }
        return ret;
    }
    /**
     * Reads the tag, rejects it unless it equals expTag, and returns only the content bytes.
     */
    public static byte[] readStuff(int expTag, InputStream in) throws IOException {
        int tag = 0;
        byte[] value = null;
        int myLen;
        tag = in.read();
        if (tag != expTag)
            throw new IOException(expTag + unscramble("") + tag);
        myLen = getLength(in.read(), in);
        value = readContent(in, myLen);
        return value;
    }
    /** Reads the given number of content bytes as they arrive. */
    private static byte[] readContent(InputStream in, int len) throws IOException {
        if (len < 0)
            throw new IOException("Invalid DER length: " + len);
        // Buffers are capped at 1024 bytes, so a large declared length is not allocated in one go.
        // read may return fewer bytes than asked, so the loop runs until len reaches zero. A
        // length of 3000 takes at least three reads.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 1024));
        byte[] buf = new byte[Math.min(len, 1024)];
        while (len > 0) {
            int n = in.read(buf, 0, Math.min(len, buf.length));
            if (n < 0)
                throw new IOException("Unexpected end of DER data");
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toByteArray();
    }
    /** Decodes a length field; the indefinite form yields -1. */
    private static int readLengthField(int lengthByte1, InputStream in,
                               byte[] baos) throws IOException {
        int ret = 0;
        // Short form: a byte with the high bit clear is the length itself, so 0x25 gives 37.
        if ((lengthByte1 & 0x80) == 0) {
            ret = lengthByte1;
        } else {
            // Long form: the low seven bits count the length bytes that follow. For example, 0x82
            // 0x01 0x00 gives 256. An end-of-stream -1 masks to 127 and is rejected as too many
            // bytes.
            int numLenBytes = lengthByte1 & 0x7F;
            if (numLenBytes == 0)
                ret = -1;
            else if ((numLenBytes < 0) || (numLenBytes > 4)) {
                throw new IOException(unscramble("") + numLenBytes + unscramble("") +
                                      ((numLenBytes < 0) ? unscramble("") : unscramble("")));
            } else {
                // Bytes are combined big-endian. Four bytes with the top bit set wrap to a
                // negative int, which the content readers reject.
                for(int i = numLenBytes; i>0; i--) {
                    int temp = in.read();
                    ret = (ret << 8) + (0xff & temp);
                }
            }
        }
        return ret;
    }
    /**
     * The caller has already read the tag, and cis sits on the length byte. Tags not listed, such
     * as ObjectId, return null without consuming anything.
     */
    public static String getAsStr (int tag, ByteArrayInputStream cis) throws IOException
    {
        String ret = null;
        if (tag == tag_UTF8String)
            ret = readUtf8String (cis);
        else if (tag == tag_PrintableString)
            ret = readAsciiString (cis);
        else if (tag == tag_IA5String)
            ret = readAsciiString (cis);
        else if (tag == tag_T61String)
            ret = readAsciiString (cis);
        else if (tag == tag_BMPString)
            ret = readBmpString (cis);
        else if (tag == tag_GeneralString)
            ret = readAsciiString (cis);
        else if (tag == tag_BitString)
            ret = readBitStringHex (cis);
        return ret;
    }
    private static String readUtf8String (InputStream in) throws IOException {
        int myLen = getLength(in.read(), in);
        byte[] value = readContent(in, myLen);
        return StringCodec.decodeUtf8(value).toString();
    }
    private static String readAsciiString (InputStream in) throws IOException {
        int myLen = getLength(in.read(), in);
        if (myLen < 0)
            throw new IOException("Invalid DER length: " + myLen);
        // A stream that ends inside the content makes this method return null instead of throwing.
        // Errors from the length field still throw.
        StringBuffer ret = new StringBuffer();
        try {
          while (myLen-- > 0) {
            int c = in.read();
            if (c < 0)
                throw new IOException("Unexpected end of DER data");
            // Each byte from 0 to 255 becomes one char of the same value.
            ret.append((char) c);
          }
        } catch (IOException e) {
            ret = null;
        }
        if (ret != null)
          return ret.toString();
        else
          return null;
        
    }
    /**
     * getAsStr never routes to this method, so callers call it directly after reading the tag.
     */
    public static String getUniversalString(InputStream in) throws IOException {
        int myLen = getLength(in.read(), in);
        byte[] value = readContent(in, myLen);
        return StringCodec.decodeUniversal(value).toString();
    }
    private static String readBmpString (InputStream in) throws IOException {
        int myLen = getLength(in.read(), in);
        if (myLen < 0)
            throw new IOException("Invalid DER length: " + myLen);
        StringBuffer ret = new StringBuffer();
        try {
          // Each pass reads two bytes big-endian and counts two off myLen, so a length of 4 yields
          // two chars.
          while (myLen > 0) {
            myLen--;
            int hi = in.read();
            int lo = in.read();
            if ((hi | lo) < 0)
                throw new IOException("Unexpected end of DER data");
            // For example, 0x00 0x41 gives char 0x0041.
            ret.append((char)((hi << 8) + (lo << 0)));
            myLen--;
          }
        } catch (IOException e) {
            ret = null;
        }
        if (ret != null)
          return ret.toString();
        else
          return null;    
    }
    private static String readBitStringHex (InputStream in) throws IOException {
        byte[] binBits = getBitString(in);
        StringBuffer hexBits = new StringBuffer();
        int temp_int;
        // Each byte becomes lowercase hex without a leading zero, followed by a space, so 0x0A
        // 0xFF gives "a ff ".
        for (int i = 0; i < binBits.length; i++) {
          temp_int = binBits[i] & 0xFF;
          hexBits.append(Integer.toHexString(temp_int) + " "); //$NON-NLS-1$
        }
        return hexBits.toString(); 
    }

    /** Retrieves bytes in a BitString     */
    public static byte[] getBitString(InputStream in) throws IOException  {
      return readBitString(in);
    }

    private static byte[] readBitString(InputStream in) throws IOException {
        byte[] value = null;
        // Read length, number of unused bits and bits
        int len = getLength(in.read(), in);
        // The length includes the unused-bits byte, so zero cannot even hold that byte.
        if (len == 0)
           throw new IOException(unscramble(""));
        int unused = in.read();
        // A count above 7 is rejected, and so is the -1 returned at end of stream.
        if (unused < 0 || unused > 7)
            throw new IOException(unscramble(""));

        // The bits are the remaining len - 1 bytes. The last of them, at index len - 2, has its
        // low unused bits cleared: with unused 3, 0xFF becomes 0xF8.
        value = readContent(in, len - 1);
        // Mask away unused bits
        if (unused != 0 && value.length > 0)
              value[len - 2] &= 0xFF << unused;

        return value;
    }

    /** Decodes an obfuscated string literal. */
    private static String unscramble(String s) {
        // XORs each char with one of five masks chosen by position modulo 5, so the masks repeat
        // every five characters.
        char[] chars = s.toCharArray();
        int pos = 0;
        do {
            int mask;
            switch (pos % 5) {
              case 0: mask = 91; break;
              case 1: mask = 108; break;
              case 2: mask = 99; break;
              case 3: mask = 46; break;
              default: mask = 84; break;
            }
            chars[pos] = (char) (chars[pos] ^ mask);
            pos++;
        } while (pos < chars.length);
        return new String(chars);
    }
}
