package com.ibm.pvcws.internal.jaxrpc.encoding;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 (RFC 2045 alphabet, no line breaks) of binary XML content.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        // The standard encoder pads with '=' and never inserts line breaks. Null data throws
        // NullPointerException.
        return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Decodes base64 text; white space between the characters (as in XML content) is skipped.
     *
     * @throws IOException when the text is not base64
     */
    public static byte[] decode(byte[] data) throws IOException {
        ByteArrayOutputStream b=new ByteArrayOutputStream(data.length);
        for (int i=0; i<data.length; ++i) {
            byte c=data[i];
            // Only these four characters are skipped; any other stray byte reaches the decoder and
            // becomes an IOException. Example: "QU JD\n" is decoded as "QUJD".
            if (c!=' ' && c!='\t' && c!='\r' && c!='\n')
                b.write(c);
        }
        try {
            return java.util.Base64.getDecoder().decode(b.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
