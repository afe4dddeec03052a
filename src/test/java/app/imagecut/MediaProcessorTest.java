/*
 * Tests MediaProcessor, ExifReader and MainActivity on JPEGs built in memory with java.awt and
 * ImageIO, optionally carrying a hand-made EXIF APP1 segment spliced in after the start-of-image
 * marker. The input files live in a TemporaryFolder.
 */
package app.imagecut;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import exif.ExifReader;

@RunWith(RobolectricTestRunner.class)
public class MediaProcessorTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** An APP1 segment whose EXIF block holds one Orientation tag. */
    private static byte[] exif(final int orientation, final ByteOrder order) {
        // Builds 36 bytes: marker 2, length 2, Exif header 6, byte order 2, magic 42 in 2, IFD
        // offset 4, entry count 2, one 12-byte entry and a 4-byte next-IFD offset; the length 34
        // excludes the marker and offset 8 points just past the TIFF header.
        final ByteBuffer segment = ByteBuffer.allocate(36);
        segment.putShort((short) 0xFFE1).putShort((short) 34).put("Exif\0\0".getBytes(StandardCharsets.ISO_8859_1));
        segment.put((order == ByteOrder.LITTLE_ENDIAN ? "II" : "MM").getBytes(StandardCharsets.ISO_8859_1));
        // Marker, length and header above stay big-endian as JPEG requires; only the TIFF fields
        // use the chosen order.
        segment.order(order).putShort((short) 42).putInt(8).putShort((short) 1);
        // Entry: tag 0x0112, format 3 (SHORT), count 1, value in the first two of four inline
        // bytes, then a zero next-IFD offset.
        segment.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
        return segment.array();
    }

    /** A JPEG of a dark photo with a bright square in the middle, or of even grey, with an optional APP1. */
    private File jpeg(final int width, final int height, final boolean square, final byte[] app1) throws Exception {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(square ? Color.BLACK : Color.GRAY);
        graphics.fillRect(0, 0, width, height);
        if (square) {
            graphics.setColor(Color.WHITE);
            // For 800 x 400 the square spans x 200 to 600 and y 100 to 300.
            graphics.fillRect(width / 4, height / 4, width / 2, height / 2);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        final byte[] bytes = out.toByteArray();
        out.reset();
        // Inserting the APP1 right after the two SOI bytes makes it the first segment ExifReader
        // meets; an empty array leaves the JPEG unchanged.
        out.write(bytes, 0, 2);
        out.write(app1);
        out.write(bytes, 2, bytes.length - 2);
        final File file = this.folder.newFile();
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private static ProcessedMedia process(final File file) {
        return new MediaProcessor(RuntimeEnvironment.getApplication()).processImage(file.getPath());
    }

    @Test
    public void processImageOrientsThumbnailsAndCutsOut() throws Exception {
        // With orientation 6 an 800 x 400 photo is expected back as 400 x 800, so the source's
        // centre (400, 200) lands at (200, 400), which must be opaque while the black corner is
        // transparent.
        final ProcessedMedia result = process(jpeg(800, 400, true, exif(6, ByteOrder.BIG_ENDIAN)));
        assertEquals(400, result.width);
        assertEquals(800, result.height);
        assertEquals(Collections.emptyList(), result.messages);
        final BufferedImage thumbnail = ImageIO.read(new File(result.thumbnailPath));
        assertEquals(256, thumbnail.getWidth());
        assertEquals(512, thumbnail.getHeight());
        assertTrue(result.cutoutPath.endsWith(".png"));
        final BufferedImage cutout = ImageIO.read(new File(result.cutoutPath));
        assertEquals(400, cutout.getWidth());
        assertEquals(800, cutout.getHeight());
        assertTrue(cutout.getAlphaRaster().getSample(5, 5, 0) < 20);
        assertTrue(cutout.getAlphaRaster().getSample(200, 400, 0) > 235);
    }

    @Test
    public void evenImageHasNoForegroundButAThumbnail() throws Exception {
        // An even grey image gives nothing to cut out, yet a thumbnail is still expected along
        // with one message.
        final ProcessedMedia result = process(jpeg(64, 48, false, new byte[0]));
        assertNull(result.cutoutPath);
        assertNotNull(result.thumbnailPath);
        assertEquals(Collections.singletonList("\u672a\u68c0\u6d4b\u5230\u53ef\u7528\u524d\u666f\u4e3b\u4f53"), result.messages);
    }

    @Test
    public void unreadableFileGivesOnlyAMessage() throws Exception {
        final File file = this.folder.newFile();
        Files.write(file.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        final ProcessedMedia result = process(file);
        // Unreadable input is expected to yield a zero size sum, no files and just one message.
        assertEquals(0, result.width + result.height);
        assertNull(result.cutoutPath);
        assertNull(result.thumbnailPath);
        assertEquals(Collections.singletonList("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\uff0c\u6587\u4ef6\u53ef\u80fd\u5df2\u635f\u574f"), result.messages);
    }

    @Test
    public void exifReaderReadsBothByteOrders() throws Exception {
        // Each pass writes the tag in one byte order and checks both that order and the decoded
        // value 8.
        for (final ByteOrder order : new ByteOrder[] { ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN }) {
            final ExifReader reader = new ExifReader(jpeg(8, 8, false, exif(8, order)).getPath());
            assertEquals(order, reader.byteOrder);
            assertEquals(8, reader.getAttribute("Orientation").getIntValue(reader.byteOrder));
        }
    }

    @Test
    public void exifReaderRejectsFilesWithoutExif() throws Exception {
        // An empty file fails on its first two-byte read, a JPEG without APP1 reaches its scan
        // marker; both must throw IOException.
        for (final File file : new File[] { this.folder.newFile(), jpeg(8, 8, false, new byte[0]) }) {
            try {
                new ExifReader(file.getPath());
                fail();
            }
            catch (final IOException e) {
                // processImage then falls back to orientation 1
            }
        }
        // Make is absent from the reader's name table, so lookup gives null.
        assertNull(new ExifReader(jpeg(8, 8, false, exif(8, ByteOrder.BIG_ENDIAN)).getPath()).getAttribute("Make"));
    }

    @Test
    public void emptyOutputLeavesNoFile() throws Exception {
        final File dir = this.folder.newFolder();
        try {
            // The writer creates an empty file; writeOutputFile must reject it with
            // IllegalStateException and leave the folder empty.
            MediaProcessor.writeOutputFile(dir, "thumb-", ".jpg", file -> new PrintStream(file).close());
            fail();
        }
        catch (final IllegalStateException e) {
            assertArrayEquals(new String[0], dir.list());
        }
    }

    @Test
    public void mainActivityShowsSizeAndFiles() throws Exception {
        // No EXIF, so the size stays 320 x 240, and the second and third lines must name files
        // that exist.
        final String[] lines = Launch.start(jpeg(320, 240, true, new byte[0]).getPath()).split("\n");
        assertEquals("320 x 240", lines[0]);
        assertTrue(new File(lines[1]).isFile());
        assertTrue(new File(lines[2]).isFile());
    }
}
