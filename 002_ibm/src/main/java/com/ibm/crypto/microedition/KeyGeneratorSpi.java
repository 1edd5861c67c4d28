/*
 * Engine contract behind KeyGenerator: it takes a key size, then produces keys.
 */
package com.ibm.crypto.microedition;

public abstract class KeyGeneratorSpi
{

    protected KeyGeneratorSpi () {}

    protected abstract void setKeySize(int keysize);

    protected abstract Key generateKey();

}
