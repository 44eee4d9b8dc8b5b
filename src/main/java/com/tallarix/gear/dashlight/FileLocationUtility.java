/*
 * Keeps one lazily created JFileChooser per process and reconfigures it on each getSharedChooser
 * call. It sets the title and turns filter specs into WildcardFileFilters, then starts in the
 * directory last stored by saveUploadDirectory. The Preferences node links the two calls: a saved
 * directory is read on the next getSharedChooser. SharedChooser wraps the same instance, so a
 * wrapper from an earlier call sees the settings of any later call.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.gear.util.WildcardFileFilter;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

/**
 * Hands out one shared file chooser that starts in the last directory saved, which is kept in
 * the user preferences.
 */
public class FileLocationUtility {
    private static final String KEY_UPLOAD_DIR = "uploadDirectory";
    private static final FileLocationUtility DEFAULT = new FileLocationUtility();

    /**
     * The stored path outlives the process; only KEY_UPLOAD_DIR is read or written.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(FileLocationUtility.class);
    private JFileChooser chooser;

    public static FileLocationUtility getDefault() {
        return DEFAULT;
    }

    /**
     * The shared chooser set up with a title, a suggested file name (nullable) and filters
     * (nullable) of the form "MOV Files&lt;ext:mov&gt;" (several extensions separated by ',') or a
     * plain pattern such as "*.bin"; the first filter is selected.
     */
    public synchronized IFileChooser getSharedChooser(String title, String initialFile, String[] filters) {
        if (chooser == null) {
            chooser = new JFileChooser();
        }
        chooser.setDialogTitle(title);
        // Filters from an earlier call are removed so they do not pile up on the shared chooser.
        chooser.resetChoosableFileFilters();
        FileFilter first = null;
        if (filters != null) {
            for (String f : filters) {
                FileFilter ff = toFilter(f);
                if (ff != null) {
                    chooser.addChoosableFileFilter(ff);
                    // The first valid spec is selected; null or blank specs are skipped.
                    first = first == null ? ff : first;
                }
            }
        }
        if (first != null) {
            chooser.setFileFilter(first);
        }
        String dir = prefs.get(KEY_UPLOAD_DIR, null);
        // Falls back to the file system's default directory when nothing was saved or the saved
        // path is no longer a directory.
        File cur = dir != null && new File(dir).isDirectory() ? new File(dir) : chooser.getFileSystemView().getDefaultDirectory();
        chooser.setCurrentDirectory(cur);
        // A null or empty name clears any selection left from an earlier use; otherwise the name
        // is resolved inside the start directory.
        chooser.setSelectedFile(initialFile == null || initialFile.isEmpty() ? null : new File(cur, initialFile));
        return new SharedChooser(chooser);
    }

    private static FileFilter toFilter(String spec) {
        if (spec == null || spec.trim().isEmpty()) {
            return null;
        }
        int lt = spec.indexOf("<ext:");
        // A spec with no "<ext:", or one not ending in ">", is used whole: its trimmed text serves
        // as both arguments, so "*.bin" becomes a plain pattern.
        if (lt < 0 || !spec.endsWith(">")) {
            return new WildcardFileFilter(spec.trim(), spec.trim(), true);
        }
        StringBuilder pattern = new StringBuilder();
        // Example: "MOV Files<ext:mov, mp4>" takes the text "mov, mp4" between "<ext:" and the
        // final ">". Splitting on commas, semicolons or whitespace gives the pattern "*.mov,
        // *.mp4", and the text before "<ext:" becomes "MOV Files".
        for (String ext : spec.substring(lt + 5, spec.length() - 1).split("[,;\\s]+")) {
            if (!ext.isEmpty()) {
                pattern.append(pattern.length() > 0 ? ", " : "").append("*.").append(ext);
            }
        }
        return new WildcardFileFilter(spec.substring(0, lt).trim(), pattern.toString(), true);
    }

    /** Remembers the directory where the next chooser starts. */
    public void saveUploadDirectory(File dir) {
        if (dir != null) {
            // Only the absolute path is stored; it is not checked as a directory until the next
            // getSharedChooser call.
            prefs.put(KEY_UPLOAD_DIR, dir.getAbsolutePath());
        }
    }

    /** IFileChooser over the shared JFileChooser. */
    private static class SharedChooser implements IFileChooser {
        private final JFileChooser fc;

        SharedChooser(JFileChooser fc) {
            this.fc = fc;
        }

        @Override
        public int showOpenDialog(Component parent) {
            return fc.showOpenDialog(parent);
        }

        @Override
        public int showSaveDialog(Frame parent, boolean confirmOverwrite) {
            // Repeats the save dialog until the user cancels, no overwrite check applies, no file
            // is selected, the file is new or the user agrees to replace it. Answering No reopens
            // the dialog.
            while (true) {
                int r = fc.showSaveDialog(parent);
                File f = fc.getSelectedFile();
                if (r != JFileChooser.APPROVE_OPTION || !confirmOverwrite || f == null || !f.exists()
                    || JOptionPane.showConfirmDialog(parent, f.getName() + " already exists. Replace it?", "Confirm Save",
                                                     JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    return r;
                }
            }
        }

        @Override
        public File getSelectedFile() {
            return fc.getSelectedFile();
        }

        @Override
        public File getCurrentDirectory() {
            return fc.getCurrentDirectory();
        }

        @Override
        public FileFilter getFileFilter() {
            return fc.getFileFilter();
        }
    }
}
