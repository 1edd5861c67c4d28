package com.ibm.pvc.util;

import java.io.File;

/**
 * Deletes a file or a whole directory tree.
 */
public class DeleteFileObject {

	private DeleteFileObject() {
	}

	/**
	 * Returns true when the file or directory is gone afterwards.
	 */
	public static boolean deleteFileObject(File file) {
		// Null for a plain file or a missing path, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				deleteFileObject(children[i]);
			}
		}
		file.delete();
		// If a child could not be deleted, the directory stays and this returns false.
		return !file.exists();
	}
}
