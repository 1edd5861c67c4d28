package com.ibm.crypto.microedition;

/**
 * This class defines the Service Provider Interface (SPI)
 * for the Signature class, which is used to provide the
 * functionality of digital signature algorithms. Digital
 * signatures are used for authentication and integrity
 * assurance of digital data.
 */
public abstract class SignatureSpi
{
    protected abstract void engineInitVerify(Key publicKey) throws InvalidKeyException;
    protected abstract void engineInitSign(Key privateKey) throws InvalidKeyException;
    protected abstract void engineUpdate(byte[] dataIn, int offset, int length) throws SignatureException;
    protected abstract byte[] engineSign() throws SignatureException;
    
    /*
    Finish the signature operation and store the resulting signature
    bytes in the provided buffer at the given offset.

    @param outbuf	the buffer for the signature result
    @param offset	offset into the output buffer
    @param len	        the number of bytes in outbuf
    @return         the number of bytes placed in outbuf
     
    @exception      SignatureException
		    problem computing the signature
    */
    protected int engineSign(byte[] outbuf, int offset, int len) throws SignatureException
    {
    	byte[] sig = engineSign();
        if(len < sig.length)
            throw new SignatureException(decodeString(""));
        else if(outbuf.length - offset < sig.length)
            throw new SignatureException(decodeString(""));
        else
        {
            System.arraycopy(sig, 0, outbuf, offset, sig.length);
            return sig.length;
        }
    }


    /* This method verifies the passed-in signature.
 	@param signature bytes which are to be verified

	@exception SignatureException
		   the signature could not be processed
    */

    protected abstract boolean engineVerify(byte[] sigBytes) throws SignatureException;
    private static String decodeString(String source) {
        char thisChar[] = source.toCharArray();

        int i = 0;
        do {
            switch(i%5)
            {
                case 0:
                    thisChar[i] ^= '\u0005';
                    break;
                case 1:
                    thisChar[i] ^= '\u0017';
                    break;
                case 2:
                    thisChar[i] ^= '\u0066';
                    break;
                case 3:
                    thisChar[i] ^= '\u0074';
                    break;
                default:
                    thisChar[i] ^= 'D';
            }
            i++;
        } while (i < thisChar.length);
        return new String(thisChar);
    }

}
