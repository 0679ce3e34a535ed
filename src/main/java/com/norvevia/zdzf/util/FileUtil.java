package com.norvevia.zdzf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * Reads and writes the small text files of the app's files directory, in UTF-8.
 */
public class FileUtil {

	/**
	 * Returns the exact content of dir/name, or null when the file is missing or cannot be read.
	 */
	public static String readFile(File dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		try {
			return readStream(new FileInputStream(file));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites dir/name with content (a null content leaves the file empty); the file is
	 * created and its time of change set even when content is empty. Returns false on failure.
	 */
	public static boolean saveFile(File dir, String name, String content) {
		try {
			writeStream(new FileOutputStream(new File(dir, name)), content);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean exists(File dir, String name) {
		return new File(dir, name).exists();
	}

	/**
	 * Returns the time of the last change of dir/name in epoch milliseconds, or -1 when the file
	 * does not exist.
	 */
	public static long getFileLastModified(File dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return -1;
		}
		return file.lastModified();
	}

	/**
	 * Reads the private file name of the context (its files directory) exactly.
	 */
	public static String read(Context context, String name) throws IOException {
		return readStream(context.openFileInput(name));
	}

	/**
	 * Overwrites the private file name of the context (its files directory) with content.
	 */
	public static void save(Context context, String name, String content) throws IOException {
		writeStream(context.openFileOutput(name, Context.MODE_PRIVATE), content);
	}

	private static String readStream(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	private static void writeStream(OutputStream out, String content) throws IOException {
		try {
			if (content != null) {
				out.write(content.getBytes("UTF-8"));
			}
		} finally {
			out.close();
		}
	}
}
