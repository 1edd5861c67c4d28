/*
 * Holds the DSA prime, subprime and base as private byte arrays. The constructor copies each
 * input, and every getter returns a fresh copy, so changes to caller or returned arrays never
 * reach the stored values.
 */
package com.ibm.crypto.microedition.spec;

/**
 * Specification for DSA Parameters.
 */
public
class DSAParameterSpec  {
    private byte[] p, q, g;

    public DSAParameterSpec(byte[] prime, byte[] subprime, byte[] basegen) {
	p = new byte[prime.length];
	q = new byte[subprime.length];
	g = new byte[basegen.length];
	ArrayUtil.copyBytes(prime, 0, prime.length, p, 0);
	ArrayUtil.copyBytes(subprime, 0, subprime.length, q, 0);
	ArrayUtil.copyBytes(basegen, 0, basegen.length, g, 0);
    }
    public byte[] getP() {
	byte[] result = new byte[p.length];
	ArrayUtil.copyBytes(p, 0, p.length, result, 0);
	return result;
    }
    public byte[] getQ() {
	byte[] result = new byte[q.length];
	ArrayUtil.copyBytes(q, 0, q.length, result, 0);
	return result;
    }
    public byte[] getG() {
	byte[] result = new byte[g.length];
	ArrayUtil.copyBytes(g, 0, g.length, result, 0);
	return result;
    }
}
