/*
 * Holds one processImage result: cutout and thumbnail file paths, image size and messages. Tests
 * expect a null path for each output not written, and zero size for an unreadable file.
 */
package app.imagecut;

import java.util.List;

/** The result of MediaProcessor.processImage: the written files' paths, the size and messages. */
public final class ProcessedMedia {
    public final String cutoutPath;
    public final String thumbnailPath;
    public final int width;
    public final int height;
    public final List<String> messages;

    public ProcessedMedia(final String cutoutPath, final String thumbnailPath, final int width, final int height, final List<String> messages) {
        this.cutoutPath = cutoutPath;
        this.thumbnailPath = thumbnailPath;
        this.width = width;
        this.height = height;
        this.messages = messages;
    }
}
