package com.ibm.pvc.reliablefile;

import java.io.File;
import java.io.IOException;

/**
 * Reads the newest valid generation of a reliable file; IOException when none is valid.
 */
public class ReliableFileInputStream extends org.eclipse.osgi.framework.internal.reliablefile.ReliableFileInputStream {

	/**
	 * Construction can throw IOException before any byte is read.
	 */
	public ReliableFileInputStream(File file) throws IOException {
		super(file);
	}
}
