package unnamed;

/**
 * String joins used for preference keys, paths and messages.
 */
public final class PrefKeys {

    public static String join(String first, String second) {
        return first + second;
    }

    public static String join(String first, String second, String third) {
        return first + second + third;
    }

    public static String join(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static StringBuilder joinToBuilder(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * ("Invalid volume index: ", 20, 3, ", type:") gives "Invalid volume index: 20, type:3".
     */
    public static String concatWithNumbers(String prefix, int first, int second, String separator) {
        return prefix + first + separator + second;
    }
}
