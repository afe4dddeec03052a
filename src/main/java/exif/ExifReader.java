/*
 * Scans a JPEG's segments for the EXIF APP1 block and parses its TIFF header and first IFD into a
 * map from tag number to ExifTag, all in the constructor, which also records the byte order.
 * getAttribute then only looks names up, and callers decode values with byteOrder.
 */
package exif;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the IFD0 entries of a JPEG's EXIF block (APP1 "Exif\0\0"). A file that is not a JPEG
 * with such a block throws.
 */
public final class ExifReader {
    /**
     * Only names listed here can be looked up; any other name yields null even when the file holds
     * that tag.
     */
    private static final Map<String, Integer> TAG_NUMBERS = Collections.singletonMap("Orientation", 0x0112);
    /** Bytes per component of the TIFF formats 1 to 12. */
    private static final int[] FORMAT_SIZES = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };

    public final ByteOrder byteOrder;
    private final Map<Integer, ExifTag> tags = new HashMap<>();

    public ExifReader(final String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readUnsignedShort() != 0xFFD8) {
                throw new IOException("not a JPEG");
            }
            while (true) {
                final int marker = in.readUnsignedShort();
                // Gives up at start of scan, end of image or a word not starting with 0xFF, so it
                // never reads image data.
                if ((marker >> 8) != 0xFF || marker == 0xFFDA || marker == 0xFFD9) {
                    throw new IOException("no EXIF block");
                }
                // A segment length counts its own two bytes, hence the minus two.
                final byte[] segment = new byte[in.readUnsignedShort() - 2];
                in.readFully(segment);
                if (marker == 0xFFE1 && segment.length > 14 && new String(segment, 0, 6, "ISO-8859-1").equals("Exif\0\0")) {
                    this.byteOrder = readTiff(segment);
                    return;
                }
            }
        }
    }

    /** Reads the TIFF header at offset 6 of the segment and the IFD0 entries after it. */
    private ByteOrder readTiff(final byte[] segment) throws IOException {
        // slice makes offsets relative to the TIFF header, as IFD offsets are; a new buffer is
        // big-endian, so MM needs no change.
        final ByteBuffer tiff = ByteBuffer.wrap(segment, 6, segment.length - 6).slice();
        final String header = new String(segment, 6, 2, "ISO-8859-1");
        if (header.equals("II")) {
            tiff.order(ByteOrder.LITTLE_ENDIAN);
        }
        else if (!header.equals("MM")) {
            throw new IOException("bad TIFF header");
        }
        final int ifd = tiff.getInt(4);
        final int count = tiff.getShort(ifd) & 0xFFFF;
        for (int i = 0; i < count; ++i) {
            final int entry = ifd + 2 + 12 * i;
            final int format = tiff.getShort(entry + 2) & 0xFFFF;
            if (format < 1 || format >= FORMAT_SIZES.length) {
                continue;
            }
            final int size = FORMAT_SIZES[format] * tiff.getInt(entry + 4);
            final byte[] value = new byte[size];
            // Values of up to four bytes sit inline in the entry's last field, others at an
            // offset; adding 6 maps a TIFF offset to a segment index, e.g. one SHORT has size 2 at
            // entry + 8.
            System.arraycopy(segment, 6 + (size > 4 ? tiff.getInt(entry + 8) : entry + 8), value, 0, size);
            this.tags.put(tiff.getShort(entry) & 0xFFFF, new ExifTag(format, value));
        }
        return tiff.order();
    }

    /** The named tag, or null when the file has no such tag. */
    public ExifTag getAttribute(final String name) {
        final Integer number = TAG_NUMBERS.get(name);
        return number == null ? null : this.tags.get(number);
    }
}
