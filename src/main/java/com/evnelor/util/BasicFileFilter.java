package com.evnelor.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Implementation of FileFilter that uses filename extensions to determine whether each file object is accepted by the filter.
 * Directories are always accepted.  Otherwise, the filename is accepted if it ends with a '.' followed by any element of the
 * array of extensions passed as an argument to the constructor.  The comparison is case-sensitive.
 */
public class BasicFileFilter extends FileFilter {
	private String[] extensions;
	private String description;

    public BasicFileFilter(String[] pExtensions, String pDescription) {
		description = pDescription;
		extensions = pExtensions;
	}

    public boolean accept(File f) {
		if (f.isDirectory()){ return true; }
		String name = f.getName();
		if (name != null){
			boolean ret = false;
			for (int i = 0; (i < extensions.length) && (!ret); i++){
				if (name.endsWith("." + extensions[i])) ret = true;
			}
			return ret;
		}
		else return false;
	}

    public String getDescription() {
		return description;
	}
}
