package spec.harness;

/**
 * Stand-in for the SPECjvm2008 harness (stubs/): reads the harness' integer properties.
 */
public final class Util {

    /**
     * The benchmark-specific property key.benchmark wins over key; a missing or malformed value
     * gives 0.
     */
    public static int getIntProperty(String key, String benchmark) {
        String value = benchmark == null ? null : System.getProperty(key + "." + benchmark);
        if (value == null) {
            value = System.getProperty(key);
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Util() {
    }
}
