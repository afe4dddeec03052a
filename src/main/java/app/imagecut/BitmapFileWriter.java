package app.imagecut;

import android.graphics.Bitmap;

import androidx.datastore.preferences.protobuf.k_2;

import java.io.File;
import java.io.FileNotFoundException;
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
    public void write(final File file) throws k_2, FileNotFoundException {
        final FileOutputStream out = new FileOutputStream(file);
        try (out) {
            if (!this.bitmap.compress(Bitmap.CompressFormat.values()[this.format], 90, out)) {
                throw new k_2("compress failed");
            }
        }
        catch (final k_2 e) {
            throw e;
        }
        catch (final IOException e) {
            throw new k_2(e.getMessage());
        }
    }
}
