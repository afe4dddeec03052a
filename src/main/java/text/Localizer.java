package text;

import java.util.ArrayList;
import java.util.List;

public final class Localizer {
    /** A list holding the one message. */
    public static List<String> listOf(final String message) {
        final List<String> list = new ArrayList<>();
        list.add(message);
        return list;
    }
}
