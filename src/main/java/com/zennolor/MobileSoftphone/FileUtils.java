/*
 * Two small helpers: a check that external storage can at least be read, mounted read-write or
 * read-only, and a wrap of a path in a File that passes null on.
 */
package com.zennolor.MobileSoftphone;

import android.os.Environment;

import java.io.File;

/**
 * File helpers of the settings' file browser and the debug configuration.
 */
public class FileUtils {

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * The File of path, null for no path. Nothing is made on disk: the callers test exists().
	 */
	public static File createFile(String path) {
		if (path == null) {
			return null;
		}
		return new File(path);
	}
}
