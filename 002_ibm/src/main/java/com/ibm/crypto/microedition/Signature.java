package com.ibm.crypto.microedition;

import com.ibm.crypto.microedition.provider.MD5withRSA;
import com.ibm.crypto.microedition.provider.SHA1withDSA;
import com.ibm.crypto.microedition.provider.SHA1withRSA;

/**
 * Signature class implements the digital signature algorithm.
 * A digital signature is an algorithm with which a entity's identity 
 * can be verified.   A digital signature is a value calculated 
 * according to a digital signature algorithm and based on the content of 
 * the data and the signer's key.
 *
 */
public class Signature {
    private String algorithm;

    /*
        Possible protected states of this Signature object
	0 STATE_UNINITIALIZED	Signature not initialized yet
	2 STATE_SIGN		Signature is initialzed for signing
	3 STATE_VERIFY		Signature is initialized for verifying
    */
    protected static final int STATE_UNINITIALIZED = 0;
    protected static final int STATE_SIGN = 2;
    protected static final int STATE_VERIFY = 3;
    
    protected int state = STATE_UNINITIALIZED;
    protected SignatureSpi spi = null;


    protected Signature(SignatureSpi spi, String algorithm)
    {
	this.spi = spi;
	this.algorithm = algorithm;
    }

    /*
	@param algorithm	the standard name of the requested algorithm
	@return a Signature object that implements the specified algorithm

	@exception NoSuchAlgorithmException
	          If there is no SignatureSpi installed for this algorithm
    */

     public static Signature getInstance(String algorithm) throws NoSuchAlgorithmException
    {
	if(algorithm.equals(decodeString("")))
	    return new Signature(new SHA1withRSA(), decodeString(""));
	else if(algorithm.equals(decodeString("")))
	    return new Signature(new SHA1withDSA(), decodeString(""));
	else if(algorithm.equals(decodeString("")))
	    return new Signature(new MD5withRSA(), decodeString(""));
	else
	    throw new NoSuchAlgorithmException(algorithm + decodeString(""));
    }


    /*
	Init this object with the public key.  The state
	transitions to STATE_VERIFY

	@param publicKey	the public key of the signer
	@return none

	@exception InvalidKeyException
		Invaild encoding, unsuitable parameters or types etc
    */

    public final void initVerify(Key publicKey) throws InvalidKeyException
    {
	spi.engineInitVerify(publicKey);
	state = STATE_VERIFY;
    }


    /*
	Init this object with the private key.  The state
	transitions to STATE_SIGN

	@param privateKey	the private key of the signer
	@return none

	@exception InvalidKeyException
		Invaild encoding, unsuitable parameters or types etc
    */

     public final void initSign(Key privateKey) throws InvalidKeyException
    {
	spi.engineInitSign(privateKey);
	state = STATE_SIGN;
    }

    /*
	Finish the signature operation and return the signature bytes.

	@param none
	@return the signature bytes of all the data

	@exception SignatureException
		    not initialized for signing or problem computing the signature
    */

    public final byte[] sign() throws SignatureException
    {
	if(state == STATE_SIGN)
	    return spi.engineSign();
	else
	    throw new SignatureException(decodeString(""));
    }


    /*
	Finish the signature operation and store the resulting signature
	bytes in the provided buffer at the given offset.

	@param outbuf	the buffer for the signature result
	@param offset	offset into the output buffer
	@param len	the number of bytes in outbuf
	@return        the number of bytes placed in outbuf

	@exception SignatureException
		    problem computing the signature
    */
    public final int sign(byte[] outbuf, int offset, int len) throws SignatureException
    {
	if(outbuf == null)
	    throw new IllegalArgumentException(decodeString(""));

	if (outbuf.length-offset < len)
 	    throw new IllegalArgumentException(decodeString(""));

	if(state != STATE_SIGN)
	    throw new SignatureException(decodeString(""));

	return spi.engineSign(outbuf,offset,len);
    }


    /* This method verifies the passed-in signature.
 	@param signature bytes which are to be verified

	@exception SignatureException
		   not initialized for verifying or the signature
		   could not be processed
    */
    public final boolean verify(byte[] signature) throws SignatureException
    {
	if(state == STATE_VERIFY)
	    return spi.engineVerify(signature);
	else
	 throw new SignatureException(decodeString("")); 
    }

    /*  Update the bytes to be verified or signed.
	@param b The data to be verified or signed.
	@return none
	@exception SignatureException	if this object is not initialized
   */


    public final void update(byte[] b) throws SignatureException
    {
	update(b, 0, b.length);
    }

    /*
	Update the bytes to be verified or signed.
	@param data	the buffer of data to be verified or signed
	@param offset	offset into the buffer 
	@param length	number of bytes from the buffer to consider
	@return none
	
	@exception SignatureException	if this object is not initialized

    */	

    public final void update(byte[] data, int offset, int length) 
		throws SignatureException
    {
	if((state == STATE_SIGN) || (state == STATE_VERIFY))
		spi.engineUpdate(data, offset, length);
	else
		throw new SignatureException(decodeString(""));
	
    }

    /*
	get the algorithm name.
	@param none
	@return the algorithm name
    */

    public final String getAlgorithm()
    {
	return algorithm;
    }


    /*
       Returns a string representation of this signature object, 
       with the name of the algorithm and the status of initialization.
    */

    public String toString()
    {
	String initState = "";
	switch(state)
	{
	case STATE_UNINITIALIZED:
	    initState = decodeString("");
	    break;
	case STATE_SIGN:
	    initState = decodeString("");
	    break;
	case STATE_VERIFY:
	    initState = decodeString("");
	    break;
	}
	return decodeString("") + getAlgorithm() + initState;
    }
    private static String decodeString(String source) {
        char thisChar[] = source.toCharArray();

        int i = 0;
        do {
            switch(i%5)
            {
                case 0:
                    thisChar[i] ^= '\"';
                    break;
                case 1:
                    thisChar[i] ^= '\u0074';
                    break;
                case 2:
                    thisChar[i] ^= '\u0014';
                    break;
                case 3:
                    thisChar[i] ^= '\u0045';
                    break;
                default:
                    thisChar[i] ^= '\f';
            }
            i++;
        } while (i < thisChar.length);
        return new String(thisChar);
    }


}
