/*
 * Lets a caller hand over content as a callback that fills a given file.
 */
package writer;

import java.io.File;
import java.io.IOException;

/** Fills the given file with its content. */
public interface FileWriter {
    void write(File file) throws IOException;
}
