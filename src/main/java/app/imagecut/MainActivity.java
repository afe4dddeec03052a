/*
 * Shows, in a single TextView, the result of processing the photo named by the launching Intent's
 * URI; the work runs on a new thread and only the final text update is posted back to the UI
 * thread.
 */
package app.imagecut;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Processes the photo whose file URI the launching Intent carries, off the main thread, and shows
 * its size, the cutout and thumbnail paths and the messages, one line each.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView text = new TextView(this);
        setContentView(text);
        final Uri data = getIntent().getData();
        // An Intent without data passes a null path on to processImage.
        final String path = data == null ? null : data.getPath();
        new Thread(() -> {
            final ProcessedMedia result = new MediaProcessor(this).processImage(path);
            final StringBuilder lines = new StringBuilder(result.width + " x " + result.height);
            // A null cutout or thumbnail path is appended as the text null.
            lines.append('\n').append(result.cutoutPath).append('\n').append(result.thumbnailPath);
            for (final String message : result.messages) {
                lines.append('\n').append(message);
            }
            runOnUiThread(() -> text.setText(lines));
        }).start();
    }
}
