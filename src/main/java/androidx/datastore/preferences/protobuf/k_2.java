package androidx.datastore.preferences.protobuf;

import java.io.IOException;

/** A failed write of an output file. */
public class k_2 extends IOException {
    public k_2(final String message) {
        super(message);
    }
}
