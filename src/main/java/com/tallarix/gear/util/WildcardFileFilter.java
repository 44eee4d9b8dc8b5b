/*
 * Swing file-chooser filter that lets through every directory and each file whose name matches a
 * comma- or space-separated wildcard list, with optional case folding. Its description, with the
 * patterns appended, also decides equality and hash code.
 */
package com.tallarix.gear.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class WildcardFileFilter extends FileFilter {
    
    private MultiTextFilter filter;
    private boolean ignoreCase;
    
    @Override
	public boolean equals(Object obj) {
        // Only descriptions are compared, so two filters with the same text are equal even when
        // their ignoreCase settings differ.
        if (obj instanceof WildcardFileFilter) {
            return getDescription().equals(
                ((WildcardFileFilter) obj).getDescription());
        }
        return false;
    }
    
    @Override
	public int hashCode() {
        return getDescription().hashCode();
    }

    public WildcardFileFilter(String description, String filespec,
        boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // Example: ("Images", "*.png,*.JPG", true) gives the description "Images (*.png,*.JPG)";
        // the patterns go into the description before lowercasing, so it keeps their original
        // case.
        description = description + " (" + filespec + ")";
        if (ignoreCase) {
            filespec = filespec.toLowerCase();
        }
        filter = new MultiTextFilter(filespec, description);
    }

    @Override
	public boolean accept(File file) {
        // Directories pass whatever the pattern.
        if (file.isDirectory()) {
            return true;
        }
        String filename = file.getName();
        // The name is lowercased only when the patterns were, so both sides of the match use the
        // same case.
        if (ignoreCase) {
            filename = filename.toLowerCase();
        }
        return filter.accepts(filename);
    }

    @Override
	public String getDescription() {
        return filter.getDescription();
    }
}
