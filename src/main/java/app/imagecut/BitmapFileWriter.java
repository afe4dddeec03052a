package app.imagecut;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import writer.FileWriter;

/** Compresses a bitmap into a file: format 0 is JPEG and 1 is PNG, in the order of Bitmap.CompressFormat. */
public final class BitmapFileWriter implements FileWriter {
    public final Bitmap bitmap;
    public final int format;

    public BitmapFileWriter(final Bitmap bitmap, final int format) {
        this.bitmap = bitmap;
        this.format = format;
    }

    @Override
    public void write(final File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!this.bitmap.compress(Bitmap.CompressFormat.values()[this.format], 90, out)) {
                throw new IOException("compress failed");
            }
        }
    }
}
