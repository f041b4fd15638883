package com.evnelor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Utilities for working with files.
 */
public final class FileUtils {
	protected static final int BLOCK_SIZE = 1024;

	/**
	 * Return the binary contents of a file as a <code>String</code> object.
	 * @param filePath The fully qualified file path.
	 * @return The binary contents of a file.
	 * @throws IOException if an I/O error occurs.
	 */
	public static String getBinaryFileContents(String filePath) throws IOException {
        // ISO-8859-1 gives each byte the char of the same value
        Reader fr = new InputStreamReader(new FileInputStream(filePath), "ISO-8859-1");
		try {
			StringBuffer buf = new StringBuffer();
			char[] blocks = new char[BLOCK_SIZE];
			int length;
			while ((length = fr.read(blocks)) > 0){
				buf.append(blocks, 0, length);
			}
			return buf.toString();
		} finally {
			fr.close();
		}
	}

}
