package com.tallarix.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Static file helpers.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Copies the file to "name.bak" beside it ("name.bak1", "name.bak2"... when taken) and
     * returns the copy.
     */
    public static File createBackup(File file) throws IOException {
        File backup = new File(file.getPath() + ".bak");
        for (int n = 1; backup.exists(); n++) {
            backup = new File(file.getPath() + ".bak" + n);
        }
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        return backup;
    }
}
