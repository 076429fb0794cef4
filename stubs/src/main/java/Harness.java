import org.apache.lucene.store.AlreadyClosedException;
import org.dacapo.harness.Callback;
import org.dacapo.harness.CommandLineArgs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the DaCapo 9.12 harness (stubs/), also packaged as the Scala DaCapo jar; the jar's
 * "benchmarks" resource names its benchmarks. Every benchmark indexes random words and searches
 * each of them again.
 * Usage: Harness -l | Harness --iterations N --size small|default|large [--callback CLASS] NAME
 */
public class Harness {

    private static final Map<String, Integer> WORDS = Map.of("small", 20000, "default", 100000, "large", 400000);

    private static String[] index;

    public static void main(String[] args) throws Exception {
        List<String> benchmarks = Arrays.asList(new String(Harness.class.getResourceAsStream("/benchmarks").readAllBytes()).trim().split(" "));
        if (args.length == 1 && args[0].equals("-l")) {
            System.out.println(String.join(" ", benchmarks));
            return;
        }
        int iterations = 1;
        String size = "default", callbackClass = null, name = null;
        for (int i = 0; i < args.length; i++) {
            // Only the long option forms are read here; DaCapo's own harness also takes -n, -s and
            // -c, which in this stub fall to default and are taken as the benchmark name.
            switch (args[i]) {
                case "--iterations": iterations = Integer.parseInt(args[++i]); break;
                case "--size": size = args[++i]; break;
                case "--callback": callbackClass = args[++i]; break;
                default: name = args[i];
            }
        }
        if (!WORDS.containsKey(size) || !benchmarks.contains(name)) {
            System.err.println("No benchmark '" + name + "' of size '" + size + "'");
            System.exit(2);
        }
        CommandLineArgs commandLineArgs = new CommandLineArgs(iterations);
        Callback callback = callbackClass == null ? new Callback(commandLineArgs)
                : (Callback) Class.forName(callbackClass).getConstructor(CommandLineArgs.class).newInstance(commandLineArgs);
        boolean passed = true;
        for (int i = 0; i < iterations; i++) {
            callback.start(name);
            long start = System.currentTimeMillis();
            boolean valid = iterate(new Random(name.hashCode() + i), WORDS.get(size));
            long elapsed = System.currentTimeMillis() - start;
            callback.stop();
            callback.completed(name, valid, i < iterations - 1);
            System.err.println("===== DaCapo 9.12 " + name + (valid ? " PASSED" : " FAILED") + " in " + elapsed + " msec =====");
            passed &= valid;
        }
        if (!passed) {
            System.exit(1);
        }
    }

    /** Indexes the given number of random words, finds each again and closes the index. */
    private static boolean iterate(Random random, int words) {
        String[] text = new String[words];
        for (int i = 0; i < words; i++) {
            text[i] = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
        }
        index = text.clone();
        Arrays.sort(index);
        boolean found = true;
        for (String word : text) {
            found &= search(word) >= 0;
        }
        index = null;
        return found;
    }

    private static int search(String word) {
        if (index == null) {
            throw new AlreadyClosedException("search on a closed index");
        }
        return Arrays.binarySearch(index, word);
    }
}
