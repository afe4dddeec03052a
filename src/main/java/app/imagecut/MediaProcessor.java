/*
 * Turns an image file path into a foreground cutout PNG and a JPEG thumbnail in a cache directory,
 * using an ONNX segmentation model run through ONNX Runtime. processImage decodes the file with
 * subsampling, applies the EXIF orientation and caps the size. It then hands the same bitmap to
 * saveThumbnail and to runSegmentation, whose 320×320 mask saveCutout stretches over the image as
 * alpha. runSegmentation creates the environment and session on first use and keeps them in fields
 * for later calls. Both image writers go through writeOutputFile, and decode, directory, thumbnail
 * and cutout failures come back as messages in the returned ProcessedMedia rather than as
 * exceptions.
 */
package app.imagecut;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;

import writer.FileWriter;

import exif.ExifReader;
import exif.ExifTag;

import io.CloseableUtil;
import io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public final class MediaProcessor {
    /**
     * Null until the first runSegmentation call; from then on it and ortSession are reused for
     * every later inference.
     */
    public OrtEnvironment ortEnvironment;
    public OrtSession ortSession;
    public final Context context;
    public final Object lock;

    public MediaProcessor(final Context context) {
        this.context = context;
        this.lock = new Object();
    }

    /**
     * Returns 102400 floats (a 320×320 mask in row-major order) rescaled to 0..1. It returns null
     * when the model output is empty, the output has too little contrast, or no environment is
     * held. Model load, tensor creation and inference errors propagate to the caller.
     */
    public final float[] runSegmentation(final Bitmap bitmap) throws Exception {
        OrtSession session = this.ortSession;
        if (session == null) {
            final OrtEnvironment environment = this.ortEnvironment = OrtEnvironment.getEnvironment();
            final InputStream modelStream = this.context.getAssets().open("models/u2netp.onnx");
            final byte[] modelBytes;
            try {
                // The model is read fully into memory because the session is created from a byte
                // array; the initial capacity is at least 8192 bytes even when available() reports
                // less.
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, modelStream.available()));
                CloseableUtil.copyTo(modelStream, buffer);
                modelBytes = buffer.toByteArray();
            }
            catch (final Throwable t) {
                // On a failed copy the stream is closed along with the pending throwable before
                // rethrowing; the normal path closes it just below.
                CloseableUtil.closeFinally(modelStream, t);
                throw t;
            }
            modelStream.close();
            session = environment.createSession(modelBytes);
            this.ortSession = session;
        }
        final int inputSize = 320;
        final float[] input = new float[3 * inputSize * inputSize];
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true);
        try {
            // 320 × 320 pixels, the size of one colour plane; 204800 below is two planes in, where
            // blue starts.
            final int planeSize = 102400;
            final int[] pixels = new int[planeSize];
            scaledBitmap.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize);
            // Finds the brightest channel value over all pixels so the scale stretches it to 1.0.
            // For example, with a maximum of 200, a red value of 100 becomes 0.5 and then (0.5 −
            // 0.485) / 0.229 ≈ 0.066. An all-black image gives scale 0, so every input becomes
            // −mean/std.
            int max = 0;
            int i = 0;
            while (i < planeSize) {
                final int pixel = pixels[i];
                max = Math.max(Math.max(Math.max(max, Color.red(pixel)), Color.green(pixel)), Color.blue(pixel));
                ++i;
            }
            final float scale = (max == 0) ? 0.0f : (1.0f / max);
            // Planar RGB input, normalized with the ImageNet mean and standard deviation
            for (int j = 0; j < planeSize; ++j) {
                final int pixel = pixels[j];
                final float red = Color.red(pixel) * scale;
                final float green = Color.green(pixel) * scale;
                final float blue = Color.blue(pixel) * scale;
                input[j] = (red - 0.485f) / 0.229f;
                input[planeSize + j] = (green - 0.456f) / 0.224f;
                input[204800 + j] = (blue - 0.406f) / 0.225f;
            }
        }
        finally {
            // createScaledBitmap can return the source itself when it is already 320×320, and the
            // caller's bitmap must not be recycled here.
            if (scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
        }
        final OrtEnvironment ortEnvironment = this.ortEnvironment;
        if (ortEnvironment == null) {
            Log.w("MediaProcessor", "ONNX environment missing");
            return null;
        }
        // Shape 1×3×320×320 (batch, channel, height, width) matches the planar layout filled
        // above.
        final OnnxTensor tensor = OnnxTensor.createTensor(ortEnvironment, FloatBuffer.wrap(input), new long[] { 1L, 3L, inputSize, inputSize });
        float[] mask;
        try {
            // Feeds the tensor under the input name "input" and reads only the first output.
            final OrtSession.Result result = session.run(Collections.singletonMap("input", tensor));
            try {
                final Object outputValue = result.get(0).getValue();
                final ArrayList values = new ArrayList<>();
                flattenOutput(values, outputValue);
                final int size = values.size();
                final float[] output = new float[size];
                for (int k = 0; k < size; ++k) {
                    output[k] = ((Number) values.get(k)).floatValue();
                }
                if (size == 0) {
                    mask = null;
                }
                else {
                    // Min–max rescales the mask. For example, min 0.1 and max 0.9 give a range of
                    // 0.8, so a value of 0.5 becomes (0.5 − 0.1) / 0.8 = 0.5, and 0.9 becomes 1.0.
                    float max = output[0];
                    float min = max;
                    for (int k = 0; k < size; ++k) {
                        final float value = output[k];
                        if (value < min) {
                            min = value;
                        }
                        if (value > max) {
                            max = value;
                        }
                    }
                    final float range = max - min;
                    // Too little contrast in the mask means no usable foreground
                    if (range < 0.05f) {
                        mask = null;
                    }
                    else {
                        final float inverseRange = 1.0f / range;
                        for (int l = 0; l < size; ++l) {
                            output[l] = (output[l] - min) * inverseRange;
                        }
                        mask = output;
                    }
                }
            }
            catch (final Throwable t) {
                // The result and then the tensor are closed on both the failing and the normal
                // path, so native memory is released before mask is returned or the error
                // rethrown.
                CloseableUtil.closeResourceFinally(result, t);
                throw t;
            }
            CloseableUtil.closeResourceFinally(result, null);
        }
        catch (final Throwable t) {
            CloseableUtil.closeResourceFinally(tensor, t);
            throw t;
        }
        CloseableUtil.closeResourceFinally(tensor, null);
        return mask;
    }

    /**
     * Depth-first, in order: float arrays are added element by element, Object arrays are walked
     * recursively (so nested float[][] outputs flatten row by row), and single Float values are
     * added. Any other type, such as a double array, is skipped without error.
     */
    public static final void flattenOutput(final ArrayList values, final Object value) {
        if (value instanceof float[]) {
            for (final float element : (float[])value) {
                values.add(element);
            }
            return;
        }
        if (value instanceof Object[]) {
            for (final Object element : (Object[])value) {
                flattenOutput(values, element);
            }
            return;
        }
        if (value instanceof Float) {
            values.add(value);
        }
    }

    /**
     * The file name gets a random UUID between prefix and suffix so repeated calls do not collide.
     * The writer fills a ".partial" sibling first, and that file becomes visible under the final
     * name only after it is known to be a non-empty file.
     */
    public static String writeOutputFile(final File dir, final String prefix, final String suffix, final FileWriter writer) throws IOException {
        final File outputFile = new File(dir, prefix + UUID.randomUUID() + suffix);
        final File partialFile = new File(dir, outputFile.getName() + ".partial");
        try {
            writer.write(partialFile);
            if (!partialFile.isFile() || partialFile.length() <= 0L) {
                throw new IllegalStateException("\u8f93\u51fa\u6587\u4ef6\u4e3a\u7a7a");
            }
            // When rename fails, the content is copied and the partial file removed, so the final
            // name still ends up holding the data.
            if (!partialFile.renameTo(outputFile)) {
                FileUtil.copyFile(partialFile, outputFile);
                partialFile.delete();
            }
            if (!outputFile.isFile() || outputFile.length() <= 0L) {
                throw new IllegalStateException("\u8f93\u51fa\u6587\u4ef6\u4e0d\u5b58\u5728");
            }
            return outputFile.getAbsolutePath();
        }
        catch (final Exception ex) {
            partialFile.delete();
            outputFile.delete();
            throw ex;
        }
    }

    /**
     * Expects a mask of at least 320×320 values, as runSegmentation returns, because setPixels
     * reads a full 320×320 block from the array.
     */
    public static String saveCutout(final Bitmap bitmap, final float[] mask, final File dir) throws IOException {
        final int size = 320;
        final Bitmap maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final int[] pixels = new int[mask.length];
        for (int length = mask.length, i = 0; i < length; ++i) {
            // Mask values become alpha in 0..255 on white pixels; for example 0.5 × 255 = 127.5
            // rounds to 128, and values outside 0..1 are clamped.
            int alpha = Math.round(mask[i] * 255.0f);
            if (alpha < 0) {
                alpha = 0;
            }
            else if (alpha > 255) {
                alpha = 255;
            }
            pixels[i] = Color.argb(alpha, 255, 255, 255);
        }
        maskBitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        // The 320×320 mask is stretched to the source size with filtering, which smooths the mask
        // edges at the cost of some blur.
        final Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        final Bitmap cutout = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            final Canvas canvas = new Canvas(cutout);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Keep the source pixels only where the mask is opaque
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(scaledMask, 0.0f, 0.0f, paint);
            // The cutout is written before the finally block recycles it, and all three bitmaps
            // created here are recycled whether or not the write succeeds.
            return writeOutputFile(dir, "cutout-", ".png", new BitmapFileWriter(cutout, Bitmap.CompressFormat.PNG));
        }
        finally {
            maskBitmap.recycle();
            if (scaledMask != maskBitmap && !scaledMask.isRecycled()) {
                scaledMask.recycle();
            }
            cutout.recycle();
        }
    }

    /**
     * Caps the longest side at 512 while keeping the aspect ratio; for example, 4000×3000 gives
     * scale 0.128 and 512×384. Math.max(1, …) keeps a very thin side from rounding to 0, so 2000×1
     * becomes 512×1.
     */
    public static String saveThumbnail(final Bitmap bitmap, final File dir) throws IOException {
        final float longestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float scale;
        if (longestSide > 512.0f) {
            scale = 512.0f / longestSide;
        }
        else {
            scale = 1.0f;
        }
        final int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        final int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaledBitmap;
        // Uses the caller's bitmap directly when no scaling is needed, which is also why the
        // finally block recycles only a separately created copy.
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            scaledBitmap = bitmap;
        }
        else {
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        try {
            return writeOutputFile(dir, "thumb-", ".jpg", new BitmapFileWriter(scaledBitmap, Bitmap.CompressFormat.JPEG));
        }
        finally {
            if (scaledBitmap != bitmap && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
        }
    }

    /**
     * Orchestrates decode, orientation, size cap, thumbnail, segmentation and cutout for one
     * image. Thumbnail and cutout failures only add messages, so a result can carry either output
     * path, both or neither. The width and height reported are those of the oriented and capped
     * bitmap.
     */
    public final ProcessedMedia processImage(final String path) {
        final ArrayList messages = new ArrayList<>();
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        // Reads only the header to get dimensions; outWidth and outHeight stay at or below zero
        // when the file cannot be parsed, which leads to the null-bitmap branch.
        BitmapFactory.decodeFile(path, boundsOptions);
        Bitmap bitmap;
        if (boundsOptions.outWidth > 0 && boundsOptions.outHeight > 0) {
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            final int maxSide = Math.max(boundsOptions.outWidth, boundsOptions.outHeight);
            int sampleSize;
            // Doubles the sample size until the longest decoded side is at most 8192. For example,
            // a side of 20000 tries 1 (20000), then 2 (10000), and stops at 4 (5000).
            for (sampleSize = 1; maxSide / sampleSize > 8192; sampleSize *= 2) {}
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(path, decodeOptions);
            if (bitmap != null) {
                int orientation;
                // Missing tags, unparsable values and any reader failure all fall back to
                // orientation 1, meaning no transform.
                try {
                    final ExifReader exif = new ExifReader(path);
                    final ExifTag tag = exif.getAttribute("Orientation");
                    if (tag != null) {
                        try {
                            orientation = tag.getIntValue(exif.byteOrder);
                        }
                        catch (final NumberFormatException e) {
                            orientation = 1;
                        }
                    }
                    else {
                        orientation = 1;
                    }
                }
                catch (final Exception e) {
                    orientation = 1;
                }
                // Apply the EXIF orientation to the decoded pixels
                final Matrix matrix = new Matrix();
                boolean transform = true;
                // Values 2–8 map to the mirror and rotation each EXIF orientation describes; 1 and
                // any unknown value leave the pixels as they are.
                switch (orientation) {
                    case 2:
                        matrix.postScale(-1.0f, 1.0f);
                        break;
                    case 3:
                        matrix.postRotate(180.0f);
                        break;
                    case 4:
                        matrix.postScale(1.0f, -1.0f);
                        break;
                    case 5:
                        matrix.postRotate(90.0f);
                        matrix.postScale(-1.0f, 1.0f);
                        break;
                    case 6:
                        matrix.postRotate(90.0f);
                        break;
                    case 7:
                        matrix.postRotate(270.0f);
                        matrix.postScale(-1.0f, 1.0f);
                        break;
                    case 8:
                        matrix.postRotate(270.0f);
                        break;
                    default:
                        transform = false;
                        break;
                }
                if (transform) {
                    // For 90° and 270° the new bitmap has width and height swapped; the old bitmap
                    // is recycled only when a new object was actually returned.
                    final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (rotated != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = rotated;
                }
                final int largestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                // Caps the oriented image at 4096 on its longest side. For example, 8000×6000
                // decodes with sample size 1 because 8000 ≤ 8192, then scales by 0.512 to
                // 4096×3072.
                if (largestSide > 4096) {
                    final float scale = 4096.0f / largestSide;
                    final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    if (scaled != bitmap) {
                        bitmap.recycle();
                    }
                    bitmap = scaled;
                }
            }
        }
        else {
            bitmap = null;
        }
        // An unreadable image yields a result with no paths, zero size and a single message.
        if (bitmap == null) {
            return new ProcessedMedia(null, null, 0, 0,
                    Collections.singletonList("\u65e0\u6cd5\u8bfb\u53d6\u56fe\u7247\uff0c\u6587\u4ef6\u53ef\u80fd\u5df2\u635f\u574f"));
        }
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final File tempDir = new File(this.context.getCodeCacheDir(), "examplecorp_media_tmp");
        // If the directory can neither be found nor created, the bitmap is freed and the measured
        // size is still reported.
        if (!tempDir.isDirectory() && !tempDir.mkdirs()) {
            bitmap.recycle();
            return new ProcessedMedia(null, null, width, height, Collections.singletonList("\u4e34\u65f6\u76ee\u5f55\u521b\u5efa\u5931\u8d25"));
        }
        String thumbPath;
        try {
            // Thumbnail errors are recorded using the exception message, or its class name when
            // the message is null, and processing continues to the cutout.
            thumbPath = saveThumbnail(bitmap, tempDir);
        }
        catch (final Exception e) {
            final String message = e.getMessage();
            messages.add("\u7f29\u7565\u56fe\u751f\u6210\u5931\u8d25\uff1a"
                    .concat(message == null ? e.getClass().getSimpleName() : message));
            thumbPath = null;
        }
        String cutoutPath;
        try {
            // Segmentation reuses the same bitmap, which saveThumbnail leaves intact because it
            // recycles only its own scaled copy.
            final float[] mask = runSegmentation(bitmap);
            if (mask == null) {
                messages.add("\u672a\u68c0\u6d4b\u5230\u53ef\u7528\u524d\u666f\u4e3b\u4f53");
                cutoutPath = null;
            }
            else {
                cutoutPath = saveCutout(bitmap, mask, tempDir);
            }
        }
        catch (final Exception e) {
            final String message = e.getMessage();
            messages.add("\u62a0\u56fe\u5931\u8d25\uff1a"
                    + (message == null ? e.getClass().getSimpleName() : message));
            cutoutPath = null;
        }
        finally {
            // The working bitmap is released once both outputs are attempted, whatever the
            // outcome.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        // Each path is kept only if it still names a non-empty file; otherwise it is reported as
        // null.
        final String cutout = cutoutPath != null && new File(cutoutPath).isFile() && new File(cutoutPath).length() > 0L ? cutoutPath : null;
        final String thumbnail = thumbPath == null || !new File(thumbPath).isFile() || new File(thumbPath).length() <= 0L ? null : thumbPath;
        return new ProcessedMedia(cutout, thumbnail, width, height, messages);
    }
}
