package io;

import androidx.datastore.preferences.protobuf.k_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtil {
    /** Copies the content of one file into another. */
    public static void copyFile(final File from, final File to) throws k_2, FileNotFoundException {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            CloseableUtil.copyTo(in, out);
        }
        catch (final FileNotFoundException e) {
            throw e;
        }
        catch (final IOException e) {
            throw new k_2(e.getMessage());
        }
    }
}
