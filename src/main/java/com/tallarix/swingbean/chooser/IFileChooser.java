package com.tallarix.swingbean.chooser;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/** A file dialog facade returning the JFileChooser option codes. */
public interface IFileChooser {
    int showOpenDialog(Component parent);

    /** Shows a save dialog; with confirmOverwrite an existing file must be confirmed. */
    int showSaveDialog(Frame parent, boolean confirmOverwrite);

    File getSelectedFile();

    File getCurrentDirectory();

    FileFilter getFileFilter();
}
