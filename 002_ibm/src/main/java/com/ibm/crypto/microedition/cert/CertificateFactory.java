/*
 * Builds certificate objects from a stream by handing the stream to a provider chosen by type
 * name. getInstance compares the requested type with one decoded name, wraps an X509CertFactory
 * for it and rejects any other type; generateCertificate then forwards each call to that provider
 * unchanged.
 */
package com.ibm.crypto.microedition.cert;

import com.ibm.crypto.microedition.GeneralSecurityException;
import com.ibm.crypto.microedition.provider.X509CertFactory;

import java.io.InputStream;

/**
 * The Certificate Factory is used to create X.509 Certificate objects.
 *
 */
public class CertificateFactory {

    /**
     * Provider that does the parsing; the constructor sets it once and every generateCertificate
     * call uses it.
     */
    CertificateFactorySpi spi;
    String type;

    public CertificateFactory(CertificateFactorySpi spi, String type) {
        this.spi = spi;
        this.type = type;
    }

    public static CertificateFactory getInstance(String type)
        throws GeneralSecurityException {

        if(type.equals(decodeString("")))
            return new CertificateFactory(
                new X509CertFactory(),
                type);
        else
            throw new GeneralSecurityException(decodeString("") + type + decodeString(""));
    }

    public Certificate generateCertificate(InputStream inStream) throws GeneralSecurityException {
        return spi.engineGenerateCertificate(inStream);
    }
    /**
     * XORs each character with one of five fixed characters picked by its index modulo 5, so
     * applying the same call twice restores the input.
     */
    private static String decodeString(String source) {
        char thisChar[] = source.toCharArray();

        int i = 0;
        do {
            switch(i%5)
            {
                case 0:
                    thisChar[i] ^= '~';
                    break;
                case 1:
                    thisChar[i] ^= '%';
                    break;
                case 2:
                    thisChar[i] ^= ')';
                    break;
                case 3:
                    thisChar[i] ^= '\u001E';
                    break;
                default:
                    thisChar[i] ^= 'F';
            }
            i++;
        } while (i < thisChar.length);
        return new String(thisChar);
    }


}
