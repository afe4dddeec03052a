/*
 * Writes a Bitmap into a file for the FileWriter interface, encoding it with Bitmap.compress in
 * the format given at construction.
 */
package app.imagecut;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import writer.FileWriter;

/** Compresses a bitmap into a file in the given format. */
public final class BitmapFileWriter implements FileWriter {
    public final Bitmap bitmap;
    public final Bitmap.CompressFormat format;

    public BitmapFileWriter(final Bitmap bitmap, final Bitmap.CompressFormat format) {
        this.bitmap = bitmap;
        this.format = format;
    }

    @Override
    public void write(final File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A false return becomes an IOException, so callers see a failed encoding like a
            // failed write.
            if (!this.bitmap.compress(this.format, 90, out)) {
                throw new IOException("compress failed");
            }
        }
    }
}
