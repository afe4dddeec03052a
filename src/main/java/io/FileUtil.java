/*
 * Copies one file's bytes into another, creating or truncating the target; try-with-resources
 * closes both streams even when the copy fails.
 */
package io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {
    /** Copies the content of one file into another. */
    public static void copyFile(final File from, final File to) throws IOException {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            CloseableUtil.copyTo(in, out);
        }
    }
}
