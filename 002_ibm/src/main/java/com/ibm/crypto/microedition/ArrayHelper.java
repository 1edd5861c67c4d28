package com.ibm.crypto.microedition;

/**
*   Helper methods for cloning, filling and copying arrays.
*/
class ArrayHelper
{
    public static SecureRandom random = new SecureRandom();

    /**
     *  Input - ByteArray
     @return ByteArray Clone of the input array
     */
    public static byte[] cloneBytes(byte[] one)
    {
        byte[] me = new byte[one.length];
        for(int i=0; i<one.length; i++)
            me[i] = one[i];
        return me;
    }    
    /**
     *  Input - IntArray
     @return IntArray Clone of the input array
     */
    public static int[] cloneInts(int[] one)
    {
        int[] me = new int[one.length];
        for(int i=0; i<one.length; i++)
            me[i] = one[i];
        return me;
    }
 
    public static void fillBytes(byte[] bytes, byte value)
    {
        for(int i=0; i<bytes.length; i++)
            bytes[i] = value;
    }

    public static void copyBytes(byte[] source, int sourceOffset, int length, byte[] dest, int destOffset)
    {
        while(length-- > 0)
            dest[destOffset++] = source[sourceOffset++];
    }
}
