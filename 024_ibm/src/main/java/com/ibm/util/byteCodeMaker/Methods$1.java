/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ibm.util.byteCodeMaker;

class Methods$1 {

}
