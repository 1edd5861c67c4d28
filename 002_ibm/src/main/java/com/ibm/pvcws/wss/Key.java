package com.ibm.pvcws.wss;

/**
 * Holds a key together with its type, alias and name.
 */
public class Key{
    /**
     * Key type for "no key"
     */
    public static final int	NONE			= 0;

    /**
     * Key type for "DSA private key"
     */
    public static final int DSA_PRIVATE		= 1;

    /**
     * Key type for "DSA public key"
     */
    public static final int DSA_PUBLIC		= 2;

    /**
     * Key type for "RSA private key"
     */
    public static final int RSA_PRIVATE	= 3;

    /**
     * Key type for "RSA public key"
     */
    public static final int RSA_PUBLIC		= 4;

    /**
     * Key type for "3DES Encryption"
     */
    public static final int TRIPLE_DES		= 11;

    /**
     * Key type for "HMAC signature"
     */
    public static final int HMACSHA1		= 21;

    /**
     * Key type; Key class
     */
    private int      _type;

    /**
     * The alias that identifies the key.
     */
    private String   _alias;

    /**
     * The name that identifies the key.
     */
    private String   _keyname;

    /**
     * The character of the key.
     */
    private byte[] _key;

    /**
     * Returns the key type.
     *
     * @return int key type
     */
    public int getType(){
	// Returns the raw type code, one of the constants above or 12 or 13 as set by KeyStoreSupport
	// for AES keys; nothing here checks the range.
	return _type;
    }       // end getType()

    /**
     * Sets an int into the key type.
     *
     * @param type key type
     */
    public void setType( int type ){
	// Any int is accepted; KeyStoreSupport rejects codes it does not handle when it acts on the
	// key.
	_type = type;
    }       // end setType( int )

    /**
     * Returns a alias of the key.
     *
     * @return java.lang.String alias of the key
     */
    public String getAlias(){
	return _alias;
    }       // end getAlias()

    /**
     * Sets a alias into the key.
     *
     * @param alias alias of  the key
     */
    public void setAlias( String alias ){
	_alias = alias;
    }       // end setAlias( java.lang.String )

    /**
     * Returns a name of the key.
     *
     * @return java.lang.String name of the key
     */
    public String getKeyName(){
	return _keyname;
    }       // end getKeyName()

    /**
     * Sets a name into the key.
     *
     * @param keyname name of  the key
     */
    public void setKeyName( String keyname ){
	_keyname = keyname;
    }       // end setKeyName( java.lang.String )

    /**
     * Returns a binary token.
     *
     * @return byte[] binary token
     */
    public byte[]  getKey(){
	// Returns the stored array itself, so changes by the caller show through this key.
	return _key;
    }       // end getKey()

    /**
     * Sets a binary token.
     *
     * @param key binary token
     */
    public void setKey( byte[] key ){
	// Stores the caller's array as given, with no copy and no null check.
	_key = key;
    }       // end setKey( byte[] )

}
