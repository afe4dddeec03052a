package ai.onnxruntime;

import android.util.Log;

/** Warnings of the segmentation run. */
public final class a_2 {
    public static void t(final String message) {
        Log.w("onnxruntime", message);
    }
}
