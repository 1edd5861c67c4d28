package com.ibm.pvc.reliablefile;

import java.io.File;

/**
 * A file written in generations with a checksum, so that a torn or corrupt write falls back to
 * the previous good generation. The work is done by the framework's reliable file.
 */
public class ReliableFile {

	/**
	 * Private because this class only forwards static calls to the framework's reliable file.
	 */
	private ReliableFile() {
	}

	/**
	 * Returns true if any generation of the file exists.
	 */
	public static boolean exists(File file) {
		return org.eclipse.osgi.framework.internal.reliablefile.ReliableFile.exists(file);
	}
}
