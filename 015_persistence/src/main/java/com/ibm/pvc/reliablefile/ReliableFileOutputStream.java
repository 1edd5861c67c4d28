package com.ibm.pvc.reliablefile;

import java.io.File;
import java.io.IOException;

/**
 * Writes a new generation of a reliable file; it replaces the old one when the stream is closed.
 */
public class ReliableFileOutputStream extends org.eclipse.osgi.framework.internal.reliablefile.ReliableFileOutputStream {

	/**
	 * Until close, the old generation stays the current one.
	 */
	public ReliableFileOutputStream(File file) throws IOException {
		super(file);
	}
}
