package math;

public final class MathUtil {
    /** Rounds to the nearest int. */
    public static int roundToInt(final float value) {
        return Math.round(value);
    }
}
