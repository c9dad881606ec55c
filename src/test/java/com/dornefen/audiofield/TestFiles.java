package com.dornefen.audiofield;

import java.io.File;

/**
 * Clears what a test left in the app's folder; the folder is static and outlives a test.
 */
final class TestFiles {

	static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
