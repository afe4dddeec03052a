/*
 * Stream helpers: a copy that leaves both streams open for the caller to close, and a close that
 * rethrows or suppresses its failure.
 */
package io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CloseableUtil {
    /** Copies every byte of the input to the output. */
    public static void copyTo(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int read;
        // Ends only when read returns -1.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
        }
    }

    /** Closes the stream as closeResourceFinally does. */
    public static void closeFinally(final Closeable closeable, final Throwable cause) throws Exception {
        closeResourceFinally(closeable, cause);
    }

    /**
     * Closes the resource. When cause is non-null, a failure to close is added to it as suppressed
     * instead of thrown.
     */
    public static void closeResourceFinally(final AutoCloseable resource, final Throwable cause) throws Exception {
        try {
            resource.close();
        }
        catch (final Throwable t) {
            // With no pending error the close failure propagates; otherwise it is recorded on
            // cause and swallowed, so the caller's own error is not masked.
            if (cause == null) {
                throw t;
            }
            cause.addSuppressed(t);
        }
    }
}
