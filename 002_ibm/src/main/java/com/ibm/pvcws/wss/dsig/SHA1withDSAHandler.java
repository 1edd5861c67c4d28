/*
 * Signs and verifies data with SHA1withDSA using a WSSKey given to setKey beforehand; without one,
 * sign and verify throw fault 202. sign needs a type-1 key and verify a type-2 key, so one
 * instance serves only one role until setKey is called again. Callers exchange a raw 40-byte
 * value, r then s as 20-byte big-endian halves, while the library Signature works with an ASN.1
 * DER SEQUENCE of two INTEGERs. For that reason sign converts its output with decodeRSfromASN1 and
 * verify converts its input with encodeRSinASN1.
 */
package com.ibm.pvcws.wss.dsig;

import com.ibm.crypto.microedition.Signature;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.WSSKey;

/**
 * 
 * Implementation class for the SHA1withDSA signature algorithm specified by the XML Signature Syntax
 * and Processing
 * 
 */
public class SHA1withDSAHandler implements SignatureHandler {

    static String copyright() {
        return "\n\n(C) Copyright Example Corp. 2003, 2004.\n\n";
    }

    private static final String ALGORITHM = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

    // key used for the signature
    private WSSKey _key = null;

    public String getAlias() {
        return ALGORITHM;
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public void setKey(WSSKey key) throws WSSException {
        if (key == null) {
            throw new WSSException("FaultCode:202" + ", null is not allowed to the parameter.");
        } else if (key.getType() != 1
                && key.getType() != 2) {
            // only DSA private (1) or public (2) keys are accepted
            throw new WSSException("FaultCode:202"
                    + ", unexpected type of the key [" + key.getType() + "]");
        }
        _key = key;
    }

    public byte[] sign(byte[] source, int offset, int length)
            throws WSSException {
        if (_key == null) {
            throw new WSSException("FaultCode:202"
                    + ", null is not allowed to the key for DSA-SHA1 signature.");
        } else if (_key.getType() != 1) {
            throw new WSSException("FaultCode:202"
                    + ", unsupported type of the key [" + _key.getType() + "]");
        }
        byte[] target = null;
        // When the slice covers the whole array, the array is used as is. Otherwise the slice is
        // copied out, because update is given a whole array.
        if (offset == 0 && source.length == length) {
            target = source;
        } else {
            target = new byte[length];
            System.arraycopy(source, offset, target, 0, length);
        }
        try {
            // Any exception from the algorithm lookup, key initialisation or signing, including a
            // key object the Signature rejects, is wrapped as fault 260.
            Signature signature = Signature.getInstance("SHA1withDSA");
            signature.initSign(_key.getKey());
            signature.update(target);
            byte[] sig = signature.sign();
            // The signature value is encoded with ASN.1; convert it to raw r and s
            return decodeRSfromASN1(sig);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WSSException("FaultCode:260" + ", DSA-SHA1 signature failed.",
                    ex);
        }
    }

    public boolean verify(byte[] target, int toffset, int tlength,
            byte[] value, int voffset, int vlength) throws WSSException {
        if (_key == null) {
            throw new WSSException("FaultCode:202"
                    + ", null is not allowed to the key for DSA-SHA1 verification.");
        } else if (_key.getType() != 2) {
            throw new WSSException("FaultCode:202"
                    + ", unsupported type of the key [" + _key.getType() + "]");
        }
        byte[] targetToVerify = null;
        if (toffset == 0 && target.length == tlength) {
            targetToVerify = target;
        } else {
            targetToVerify = new byte[tlength];
            System.arraycopy(target, toffset, targetToVerify, 0, tlength);
        }
        byte[] shouldBeSig = null;
        if (voffset == 0 && value.length == vlength) {
            shouldBeSig = value;
        } else {
            shouldBeSig = new byte[vlength];
            System.arraycopy(value, voffset, shouldBeSig, 0, vlength);
        }
        try {
            Signature signature = Signature.getInstance("SHA1withDSA");
            signature.initVerify(_key.getKey());
            signature.update(targetToVerify);
            // The verifier expects the signature value encoded with ASN.1
            shouldBeSig = encodeRSinASN1(shouldBeSig);
            // A signature that does not match returns false. Malformed input that makes the
            // library throw becomes fault 270 instead.
            return signature.verify(shouldBeSig);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new WSSException("FaultCode:270"
                    + ", DSA-SHA1 verification failed", ex);
        }
    }

    /**
     * Builds the DER SEQUENCE { INTEGER r, INTEGER s } from raw r||s. Leading zero bytes are
     * skipped, though r0 stops at 19 and s0 at the last index, so each INTEGER keeps at least one
     * byte. A 0x00 is prepended when the first kept byte has its high bit set, so the INTEGER
     * stays positive.
     */
    private static byte[] encodeRSinASN1(byte[] rs) {
        if (rs.length != 40) {
            System.err.println("DEBUG: r and s: " + rs.length + " Byte");
        }
        int s_index = rs.length / 2;
        int r0 = 0;
        while (r0 < 19 && rs[r0] == 0) r0++;
        int s0 = s_index;
        while (s0 < rs.length - 1 && rs[s0] == 0) s0++;
        // Example: r beginning 00 00 8F gives r0 = 2 with the high bit set, so rlen = 21 - 2 = 19,
        // made of one 0x00 and 18 bytes of r. The r side counts from 20 while the s side counts
        // from rs.length, so both halves are 20 bytes only for 40-byte input.
        int rlen = (rs[r0] >= 0) ? 20 - r0 : 21 - r0;
        int slen = (rs[s0] >= 0) ? rs.length - s0 : rs.length - s0 + 1;
        // Six header bytes: the SEQUENCE tag and length, then a tag and a length for each INTEGER.
        // Each length fits one byte, since rlen + slen + 4 is at most 21 + 21 + 4 = 46 for 40-byte
        // input.
        byte[] result = new byte[rlen + slen + 6];
        result[0] = 0x30;
        result[1] = (byte) (rlen + slen + 4);
        result[2] = 0x02;
        result[3] = (byte) rlen;
        if (rs[r0] < 0) {
            result[4] = 0x00;
            System.arraycopy(rs, r0, result, 5, 0x14 - r0);
        } else
            System.arraycopy(rs, r0, result, 4, 0x14 - r0);
        result[4 + rlen] = 0x02;
        result[5 + rlen] = (byte) slen;
        if (rs[s0] < 0) {
            result[6 + rlen] = 0x00;
            System.arraycopy(rs, s0, result, 7 + rlen, rs.length - s0);
        } else
            System.arraycopy(rs, s0, result, 6 + rlen, rs.length - s0);
        return result;
    }

    /**
     * Reads the SEQUENCE laid out as encodeRSinASN1 writes it: the r length is at asn[3] and the r
     * content starts at asn[4]. Each INTEGER is right-aligned into its 20-byte half of the result.
     */
    private static byte[] decodeRSfromASN1(byte[] asn) {
        int rlength = asn[3];
        // asn[4 + rlength] is the INTEGER tag of s, so the length of s is one byte further on.
        int slength = asn[4 + rlength + 1];
        byte[] result = new byte[40];
        // Example: rlength 19 leaves result[0] as zero and copies r into result[1..19]. The array
        // is already zero-filled, so the loop only makes the padding explicit.
        if (rlength < 20) {
            for (int gap = 0; gap < 20 - rlength; gap++)
                result[gap] = (byte) 0;
            System.arraycopy(asn, 4, result, 20 - rlength, rlength);
        } else {
            // Example: rlength 21, with a 0x00 sign byte, copies from asn[5], dropping the leading
            // byte and keeping the last 20.
            System.arraycopy(asn, 4 + rlength - 20, result, 0, 20);
        }
        if (slength < 20) {
            for (int gap = 0; gap < 20 - slength; gap++)
                result[20 + gap] = (byte) 0;
            System.arraycopy(asn, 4 + rlength + 2, result, 40
                    - slength, slength);
        } else {
            System.arraycopy(asn, 4 + rlength + 2 + slength - 20, result, 20, 20);
        }
        return result;
    }
}
