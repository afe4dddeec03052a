/*
 * Holds one EXIF entry's format code and raw value bytes; the byte order is supplied at decode
 * time because the bytes are stored as read.
 */
package exif;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One EXIF entry: its TIFF format and raw value bytes. */
public final class ExifTag {
    public final int format;
    public final byte[] value;

    public ExifTag(final int format, final byte[] value) {
        this.format = format;
        this.value = value;
    }

    /** Decodes a SHORT (3) or LONG (4) value in the given byte order. */
    public int getIntValue(final ByteOrder order) {
        final ByteBuffer buffer = ByteBuffer.wrap(this.value).order(order);
        if (this.format == 3 && this.value.length >= 2) {
            // Masking keeps SHORT unsigned, so bytes FF FF give 65535 rather than -1.
            return buffer.getShort() & 0xFFFF;
        }
        if (this.format == 4 && this.value.length >= 4) {
            return buffer.getInt();
        }
        throw new NumberFormatException("EXIF value holds no integer");
    }
}
