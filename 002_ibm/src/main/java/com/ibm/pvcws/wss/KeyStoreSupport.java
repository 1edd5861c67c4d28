/*
 * Wraps a JKS keystore and turns its entries into WSSKey objects for signing and encryption. A
 * load call must come first: it creates the keystore and a fresh alias-to-key-name mapping table,
 * and the instance methods depend on both. Keys can be fetched by alias and type, by a mapped key
 * name, or by a key identifier. The identifier is the digest of the public key's BIT STRING
 * content, computed by getKeyId. Static helpers build keys from certificates, raw bytes or a
 * generator, and getKeyType maps a key's algorithm back to the Key type constants. Failures are
 * printed and rethrown as WSSException with a fault code.
 */
package com.ibm.pvcws.wss;

import com.ibm.crypto.microedition.KeyGenerator;
import com.ibm.crypto.microedition.KeyStore;
import com.ibm.crypto.microedition.MessageDigest;
import com.ibm.crypto.microedition.PrivateKey;
import com.ibm.crypto.microedition.PublicKey;
import com.ibm.crypto.microedition.cert.Certificate;
import com.ibm.crypto.microedition.cert.CertificateFactory;
import com.ibm.crypto.microedition.cert.X509Certificate;
import com.ibm.crypto.microedition.spec.SecretKeySpec;
import com.ibm.pvcws.wss.util.WSSUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;

public class KeyStoreSupport{
    static String copyright(){
    	return "\n\n(C) Copyright Examplesoft Ltd. 2003, 2004.\n\n";
    }	// end copyright();

    /**
     * SEQUENCE-BER element value
     */
    private static final byte	BER_SEQUENCE	=   48;

    /**
     * BITSTRING-DER element value
     */
    private static final byte	BER_BITSTRING	=    3;

    /**
     * Null until a load call succeeds. Every instance method that reads the keystore checks this
     * first.
     */
    private KeyStore _keystore;
    /**
     * Set true only after the keystore's load call returns without an exception.
     */
    private boolean _isLoad;
    /**
     * Replaced by a new, empty table on every load, so mappings added before a reload are dropped.
     * It is null before the first load.
     */
    private WSSKeyMappings _keyMappings;

    private KeyStoreSupport(){
    	super();
    }	// end KeyStoreSupport()

    public static KeyStoreSupport newInstance(){
    	return new KeyStoreSupport();
    }

    public boolean isLoad(){
    	return _isLoad;
    }

    /**
     * Reads the keystore as a resource relative to this class. An empty or null password is passed
     * to the keystore as a null char array. Any exception is wrapped with fault code 201.
     */
    public void load( String uri, String password ) throws WSSException{
    	try{
    	    _keystore = KeyStore.getInstance("JKS");
    	    InputStream	is = getClass().getResourceAsStream(uri);
	    char[] pwdChar = null;
	    if( password != null && password.length() != 0 ){
		pwdChar = password.toCharArray();
	    }
    	    _keystore.load(is, pwdChar);

	    _isLoad = true;

	    _keyMappings = new WSSKeyMappings();

    	}catch( Exception ex ){
    	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:201, loading keystore failed.", ex );
    	}
    }

    /**
     * Works like the URI variant, but reads from a stream the caller supplies.
     */
    public void load( InputStream is, String password ) throws WSSException{
    	try{
    	    _keystore = KeyStore.getInstance("JKS");
	    char[] pwdChar = null;
	    if( password != null && password.length() != 0 ){
		pwdChar = password.toCharArray();
	    }
    	    _keystore.load(is, pwdChar);

	    _isLoad = true;

	    _keyMappings = new WSSKeyMappings();

    	}catch( Exception ex ){
    	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:201, loading keystore failed.", ex );
    	}
    }

    /**
     * Requires a prior load, because _keyMappings is created there. A null or empty alias is
     * rejected, but keypass and keyname may be null.
     */
    public void addMapping( String alias, String keypass, String keyname ) throws WSSException {
	if( null == alias || alias.equals( "" ) ){
    	    throw new WSSException("FaultCode:201, null or empty string is not allowed to the alias." );
	}
	_keyMappings.addMapping( alias, keypass, keyname );
    }

    /**
     * Public key types come from the alias's certificate. All other types use keystore getKey with
     * keypass, so a null keypass fails inside the try.
     */
    public WSSKey getKey( int type, String alias, String keypass ) throws WSSException{
    	if( _keystore == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the keystore." );
    	}

    	try{
	    com.ibm.crypto.microedition.Key key = null;

	    // For DSA_PUBLIC and RSA_PUBLIC, the public key is taken from the certificate stored under
	    // the alias, and keypass is not used.
	    switch( type ){
	    case Key.RSA_PUBLIC:
	    case Key.DSA_PUBLIC:
    		Certificate cert = getCertificateByAlias( alias );
		if( cert == null ){
		    throw new WSSException("FaultCode:203, null is not allowed to the certificate." );
		}
		key = cert.getPublicKey();
	        break;
	    default:
    	        key = _keystore.getKey( alias, keypass.toCharArray() );
	        break;
	    }

	    if( key == null ){
    	        throw new WSSException("FaultCode:201, acquisition of the key whose alias is " +
		    			alias + " failed." );
	    }

	    WSSKey wkey = new WSSKey();
	    wkey.setAlias( alias );
	    wkey.setType( type );
	    wkey.setKey( key );

	    String keyname;

	    // This second switch decides the key name and which types are accepted. NONE, HMACSHA1 and
	    // any other value reach the default and throw code 202, after the key has already been
	    // read.
	    switch( type ){
	    case Key.DSA_PRIVATE:
	    case Key.DSA_PUBLIC:
	    case Key.RSA_PRIVATE:
	    case Key.RSA_PUBLIC:
		// Asymmetric types also require a certificate under the alias, even for private keys.
		Certificate cert = _keystore.getCertificate( alias );
		if( cert == null ){
		    throw new WSSException("FaultCode:201, acquisition of the key whose alias is " +
		    			alias + " failed." );
		}

		keyname = null;
		// The mapped key name wins; when no mapping exists, the alias itself is used as the key
		// name.
		if( keyname == null ) keyname = _keyMappings.getKeyName( alias );
		if( keyname == null ){
		    wkey.setKeyName( alias );
		}else{
		    wkey.setKeyName( keyname );
		}
		break;
	    case Key.TRIPLE_DES:
	    // 12 and 13 are the values getKeyType returns for 16-byte and 32-byte AES keys.
	    case 12:
	    case 13:
		keyname = _keyMappings.getKeyName( alias );
		if( keyname != null ){
		    wkey.setKeyName( keyname );
		}else{
		    wkey.setKeyName( alias );
		}
		break;
	    default:
    		throw new WSSException("FaultCode:202, unsupported type [" + type + "]." );
	    }

    	    return wkey;
    	}catch( Exception ex ){
    	    ex.printStackTrace();
	    throw new WSSException("FaultCode:201, acquisition of the key whose alias is " +
		    			alias + " failed." , ex );
    	}
    }

    /**
     * Resolves a key name through the mapping table. kinfo[0] is the alias and kinfo[1] the
     * password. The type comes from the key itself rather than from the caller.
     */
    public WSSKey getKey( String keyName ) throws WSSException{
    	if( _keystore == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the keystore." );
    	}

	String[] kinfo = _keyMappings.getKeyInfo( keyName );
	// This check runs before the try, so an unknown name gets its own message instead of the
	// generic acquisition failure.
	if( kinfo == null || kinfo[0] == null || kinfo[0].length() == 0 ){
    	    throw new WSSException("FaultCode:201, unknown subject name [" + keyName + "]." );
	}

    	try{
	    char[] pwdChar = null;
	    // As in load, an empty password is turned into a null char array.
	    if( kinfo[1] != null && kinfo[1].length() != 0 ){
		pwdChar = kinfo[1].toCharArray();
	    }
	    com.ibm.crypto.microedition.Key key = _keystore.getKey( kinfo[0], pwdChar );
	    if( key == null ){
    	        throw new WSSException("FaultCode:201, acquisition of the private key whose alias is " +
		    			kinfo[0] + " failed." );
	    }

	    WSSKey wkey = new WSSKey();
	    wkey.setAlias( kinfo[0] );
	    wkey.setKeyName( keyName );
	    wkey.setKey( key );
	    wkey.setType( getKeyType( key ) );

    	    return wkey;
    	}catch( Exception ex ){
    	    ex.printStackTrace();
	    throw new WSSException("FaultCode:201, acquisition of the private key whose alias is " +
		    			kinfo[0] + " failed." , ex );
    	}
    }

    /**
     * Does not need a loaded keystore. The result has no alias or key name, and its type follows
     * the certificate key's algorithm, for example RSA_PUBLIC for an RSA certificate.
     */
    public static WSSKey getKey( Certificate cert ) throws WSSException{
    	if( cert == null ){
    	    throw new WSSException("FaultCode:203, null is not allowed to the parameter." );
    	}

    	try{
	    WSSKey wkey = new WSSKey();

	    com.ibm.crypto.microedition.Key key = cert.getPublicKey();
	    wkey.setKey( key );
	    wkey.setKeyName( null );
	    wkey.setType( getKeyType( key ) );

    	    return wkey;
    	}catch( Exception ex ){
    	    ex.printStackTrace();
	    throw new WSSException("FaultCode:203, acquisition of the public key failed.", ex );
    	}

    }

    /**
     * Parses DER or PEM X.509 bytes through the X.509 CertificateFactory and closes the in-memory
     * stream afterwards.
     */
    public static com.ibm.crypto.microedition.cert.Certificate getCertificate( byte[] cert )
    	throws WSSException
    {
	if( cert == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the parameter." );
    	}
    	try{
    	    CertificateFactory	cfactory = CertificateFactory.getInstance("X.509");
    	    InputStream		is = new ByteArrayInputStream( cert );

    	    Certificate		c  = cfactory.generateCertificate(is);
    	    is.close();

    	    return	c;
    	}catch(Exception ex){
    	    ex.printStackTrace();
	    throw new WSSException("FaultCode:203, acquisition of the certificate failed.", ex );
    	}
    }

    /**
     * Returns whatever the keystore holds under the alias, which may be null. getKey checks for
     * that case itself.
     */
    public Certificate getCertificateByAlias( String alias ) throws WSSException {
    	if( _keystore == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the keystore." );
    	}
	Certificate cert;
	try{
	    cert = _keystore.getCertificate( alias );
	    return cert;
    	}catch(Exception ex){
    	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:201, acquisition of the " +
	    			"certificate whose alias is " + alias + " failed.", ex );
	}
    }	// end getCertificateByAlias( java.lang.String )

    /**
     * Returns the X.509 certificate of the keystore whose subject
     * equals the given name, or null if there is none.
     *
     * @param keyName java.lang.Object subject name of the certificate
     *
     * @return Certificate the matching certificate or null
     */
    public Certificate getCertificateBySDN( Object keyName ) throws WSSException{
    	// Scans the aliases in keystore order and returns the first X.509 certificate whose
    	// subject object equals keyName. Certificates of other kinds are skipped, and the result
    	// is null if nothing matches.
    	if( _keystore == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the keystore." );
    	}
	try{
	    Enumeration enumeration = _keystore.aliases();

	    while( enumeration.hasMoreElements() ){
	    	String alias = enumeration.nextElement().toString();

		Certificate cert = _keystore.getCertificate( alias );

	    	if( cert instanceof X509Certificate )
	       	{
			Object dn = ((X509Certificate)cert).getSubject();
			if( dn != null && dn.equals( keyName ) ){
			    return cert;
			}
	    	}
	    }
    	    return null;
    	}catch(Exception ex){
	    ex.printStackTrace();
	    throw new WSSException("FaultCode:201, acquisition of the " +
	    			"certificate whose issuerDN is " + keyName + " failed." , ex );
	}
    }	// end getCertificateBySDN( java.lang.Object )

    /**
     *
     * Calculates the key identifier of a key.
     * Only RSA public keys are supported.
     * @param key WSSKey
     *
     */

    public static byte[] getKey2Id( WSSKey key ) throws WSSException{

	// Only RSA_PUBLIC is accepted. The type is read from the WSSKey field and is not recomputed
	// from the key.
	if( key == null || key.getKey() == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the parameter." );
    	}
	com.ibm.crypto.microedition.Key tmpkey;
	int type = key.getType();
	switch( type ){
	case Key.RSA_PUBLIC:
	    tmpkey = key.getKey();
	    break;
	default:
    	    throw new WSSException("FaultCode:202, unsupported type of a key [" + type + "]." );
    	}

	byte[] encoded = tmpkey.getEncoded();
	return getKeyId( encoded );

    }

    /**
     * Finds the RSA private key whose certificate's public key has the given identifier.
     * @param id key identifier.
     */
    public WSSKey getId2Key( byte[] id ) throws WSSException{

    	// Matches by recomputing each certificate's key identifier. On a match it loads the
    	// corresponding private key under the same alias, so the id of an RSA public key yields
    	// its private counterpart.
    	if( _keystore == null ){
    	    throw new WSSException("FaultCode:201, null is not allowed to the keystore." );
    	}

	try{
	    Enumeration enumeration = _keystore.aliases();

	    while( enumeration.hasMoreElements() ){

	    	String alias = enumeration.nextElement().toString();

		Certificate cert = _keystore.getCertificate( alias );

		if( cert != null ){
		    com.ibm.crypto.microedition.Key key = cert.getPublicKey();

		    byte[] encoded = key.getEncoded();
		    // Certificates whose public key has no encoding cannot yield an identifier and are
		    // skipped.
		    if( encoded == null ) continue;

		    byte[] pid = getKeyId( encoded );

		    if( WSSUtils.equals( id, pid ) ){

			int type = getKeyType( key );
		    	if( type == Key.RSA_PUBLIC ){

		       	    // The key password comes from the mapping table. A missing mapping means a
		       	    // null password.
		       	    String passwd = _keyMappings.getKeyPass( alias );

	        	    char[] cpasswd = null;
	        	    if( passwd != null ){
		    	    	cpasswd = passwd.toCharArray();
			    }
			    key = _keystore.getKey( alias, cpasswd );

	    		    WSSKey wkey = new WSSKey();
	    		    wkey.setAlias( alias );
			    wkey.setKeyName( null );
	    		    wkey.setKey( key );
			    wkey.setType( Key.RSA_PRIVATE );

			    // If the private key cannot be read, the search continues with the next alias
			    // instead of returning. null is returned when no alias qualifies.
			    if( key != null ){
    	    		        return wkey;
	    		    }
	    		}
	    	    }
	        }
	    }
    	    return null;
    	}catch(Exception ex){
    	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:201, acquisition of the identifier of the selected key.", ex );
	}
    }	// end getId2Key( byte[] )

    /**
     * Calculates the identifier of the public key.
     * @param key encoded public key.
     */

    // get KeyIdentifier
    private static byte[] getKeyId( byte[] key ) throws WSSException{

	// Walks a DER SubjectPublicKeyInfo: an outer SEQUENCE, an AlgorithmIdentifier that is skipped
	// by its length, then a BIT STRING that is digested. For 30 82 01 22 30 0d ... 03 82 01 0f 00
	// ..., the offset goes 4, then 5, then 6+13=19, reads tag 03 at 19, skips the two length bytes
	// to 23, and digests from 24 to the end.
	int offset = 0;
	int len;
	if (key[offset++] != BER_SEQUENCE)
	    throw new WSSException( "FaultCode:201, unknown encoded key in calculation of key identifier." );

	len = key[offset++] & 0xff;
	// The outer SEQUENCE length is not decoded. In long form only its length bytes are skipped,
	// since the parse never needs the total.
	if ((len & 0x80) != 0) offset += len & 0x7f;

	// Skip the tag of the algorithm identifier
	offset++;

	len = key[offset++] & 0xff;
	if ((len & 0x80) == 0) {
	    // Nothing to do (short form)
	} else {
    	    int lenoff = offset;
    	    offset += len & 0x7f;
	    // The AlgorithmIdentifier length must be decoded because it is skipped by that many bytes.
	    // Long forms with 1 to 4 length bytes are supported; more bytes throw.
	    switch (len & 0x7f) {
	    case 1:
    		len = key[lenoff] & 0xff;
		break;
	    case 2:
    		len = ((key[lenoff]   & 0xff) << 8)
		    |  (key[lenoff+1] & 0xff);
		break;
	    case 3:
    		len = ((key[lenoff]   & 0xff) << 16)
		    |  ((key[lenoff+1] & 0xff) << 8)
		    |  (key[lenoff+2] & 0xff);
		break;
	    case 4:
    		len = ((key[lenoff]   & 0xff) << 24)
		    |  ((key[lenoff+1] & 0xff) << 16)
		    |  ((key[lenoff+2] & 0xff) << 8)
		    |  (key[lenoff+3] & 0xff);
		break;
	    default:
    		throw new WSSException( "FaultCode:201, integer overflow in calculaion of key identifier." );
	    }
	}
	offset += len;

	byte tagid = key[offset++];
	if (tagid != BER_BITSTRING)
	    throw new WSSException("FaultCode:201, non BIT STRING: 0x" + Integer.toString((int)tagid&0xff) );

	len = key[offset++] & 0xff;
	if ((len & 0x80) == 0) {
	    // Nothing to do (short form)
	} else {
	    // The BIT STRING length is skipped, not used. The digest runs to the end of the array.
	    offset += len & 0x7f;
	}
	// The digest skips the unused-bits byte of the BIT STRING
	try{
	    MessageDigest digest = MessageDigest.getInstance( "SHA" );
	    // offset+1 skips the BIT STRING's leading unused-bits byte, so only the key bytes are
	    // hashed with the "SHA" digest.
	    digest.update( key, offset+1, key.length-(offset+1) );
	    return digest.digest();
    	}catch( Exception ex ){
	    ex.printStackTrace();
	    throw new WSSException("FaultCode:201, calculation of key identifier failed.", ex );
        }
    }

    /**
     *
     * Generates a new symmetric key.
     * @return   WSSKey
     * @param type  int  key type of the new key.
     * @param keySize  int  size of the new key.
     */
    public static WSSKey genSymmetricKey( int type, int keySize )
       	throws WSSException
    {
    	try
    	{
	    KeyGenerator keygen;

	    // TRIPLE_DES uses a TripleDES generator, and types 12 and 13 both use AES. keySize decides
	    // the actual length, so it is not checked against the type. Any other type throws 202, and
	    // the catch rewraps it.
	    switch( type ){
	    case Key.TRIPLE_DES:
    	        keygen = KeyGenerator.getInstance("TripleDES");
		break;
	    case 12:
	    case 13:
    		keygen = KeyGenerator.getInstance("AES");
		break;
	    default:
    		throw new WSSException( "FaultCode:202, unsupported type for symmetric key generation [" +
		type + "]." );
	    }

	    keygen.init(keySize);

	    com.ibm.crypto.microedition.Key key = keygen.generateKey();

	    // The generated key gets only a key and a type, with no alias or key name.
	    WSSKey wkey = new WSSKey();
    	    wkey.setKey( key );
	    wkey.setType( type );

    	    return wkey;
    	}catch( Exception ex ){
	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:202, genaration of the symmetric key failed.", ex );
    	}

    }

    /**
     *
     * Creates a symmetric key from raw key data.
     * @param type  int  key type.
     * @param kdata byte[] raw key data.
     * @return   WSSKey
     */
    public static WSSKey getSymmetricKey( int type, byte[] kdata )
	throws WSSException
    {
    	try
    	{
	    com.ibm.crypto.microedition.Key key;

	    // Wraps kdata as-is under DESede or AES without checking its length against the type.
	    switch( type ){
	    case Key.TRIPLE_DES:
	        key = new SecretKeySpec( kdata, "DESede" );
		break;
	    case 12:
	    case 13:
	        key = new SecretKeySpec(kdata, "AES");
		break;
	    default:
    		throw new WSSException( "FaultCode:202, unsupported type for symmetric key [" +
		type + "]." );
	    }

	    WSSKey wkey = new WSSKey();
    	    wkey.setKey( key );
	    wkey.setType( type );

    	    return wkey;
    	}catch( Exception ex ){
	    ex.printStackTrace();
    	    throw new WSSException("FaultCode:202, genaration of the symmetric key failed.", ex );
    	}

    }

    /**
     * Maps a key to a Key type constant by its algorithm name and, for DSA and RSA, by whether it
     * is a PrivateKey or a PublicKey. AES keys are split by encoded length, for example 16 bytes
     * gives 12 and 32 bytes gives 13, while 24 bytes throws. An unrecognised algorithm name throws
     * 201.
     */
    public static int getKeyType( com.ibm.crypto.microedition.Key key ) throws WSSException {
	String algorithm = key.getAlgorithm();
	if( "DSA".equals( algorithm ) ){
	    if( key instanceof PrivateKey ){
		return Key.DSA_PRIVATE;
	    }else if( key instanceof PublicKey ){
		return Key.DSA_PUBLIC;
	    }else{
		throw new WSSException( "FaultCode:201, neither pubic nor private key." );
	    }
	}else if( "RSA".equals( algorithm ) ){
	    if( key instanceof PrivateKey ){
		return Key.RSA_PRIVATE;
	    }else if( key instanceof PublicKey ){
		return Key.RSA_PUBLIC;
	    }else{
		throw new WSSException( "FaultCode:201, neither public nor private key." );
	    }
	}else if( "HMAC".equals( algorithm ) ){
	    return Key.HMACSHA1;
	}else if( "TripleDES".equals( algorithm ) ){
	    return Key.TRIPLE_DES;
	}else if( "AES".equals( algorithm ) ){
	    int keylength = key.getEncoded().length;
	    if( keylength == 16 ){
		return 12;
	    }else if( keylength == 32 ){
		return 13;
	    }else{
		throw new WSSException( "FaultCode:201, unknown key length for AES algorithm [" +
		keylength + "]." );
	    }
	}
	throw new WSSException( "FaultCode:201, unknown algorithm [" + algorithm + "]." );
    }

}   // end class KeyStoreSupport
