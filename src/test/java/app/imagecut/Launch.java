/*
 * Drives MainActivity under Robolectric on a real photo path and waits for its text; the launch
 * test prints that text and copies every line naming an existing file into target/launch.
 * MediaProcessorTest reuses start.
 */
package app.imagecut;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the phone's stand-in: mvn -B -q test -Dtest=Launch -Dimage=/path/to/photo.jpg
 * prints the screen's text and copies the files it names into target/launch/.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Starts MainActivity on the photo and returns the screen's text once it shows a result. */
    static String start(final String path) throws InterruptedException {
        // An absolute file URI, so the activity's getPath yields a full path.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path).getAbsoluteFile()));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The content frame's only child is the TextView the activity set as its view.
        final TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final long deadline = System.currentTimeMillis() + 60000;
        // Polls for up to 60 seconds; idle runs tasks posted to the main looper, including the
        // worker's text update, and an empty string returns on timeout.
        while (text.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text.getText().toString();
    }

    @Test
    public void launch() throws Exception {
        final String text = start(System.getProperty("image"));
        System.out.println(text);
        final File target = new File("target/launch");
        target.mkdirs();
        for (final String line : text.split("\n")) {
            final File file = new File(line);
            // isFile skips the size line and any path printed as null.
            if (file.isFile()) {
                final File copy = new File(target, file.getName());
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println(copy.getAbsolutePath());
            }
        }
    }
}
