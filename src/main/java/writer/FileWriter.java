package writer;

import androidx.datastore.preferences.protobuf.k_2;

import java.io.File;
import java.io.FileNotFoundException;

/** Fills the given file with its content. */
public interface FileWriter {
    void write(File file) throws k_2, FileNotFoundException;
}
