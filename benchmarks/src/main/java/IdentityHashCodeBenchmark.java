import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Workload of the IdentityHashCode suite: main(iterations, size, name) calls run_name once per
 * iteration, each call working on size new objects.
 */
public class IdentityHashCodeBenchmark {

    private static int size;

    public static void main(String[] args) throws Exception {
        int iterations = Integer.parseInt(args[0]);
        size = Integer.parseInt(args[1]);
        java.lang.reflect.Method run = IdentityHashCodeBenchmark.class.getDeclaredMethod("run_" + args[2]);
        for (int i = 0; i < iterations; i++) {
            run.invoke(null);
        }
    }

    public static int run_generate() {
        int hash = 0;
        for (int i = 0; i < size; i++) {
            hash ^= System.identityHashCode(new Object());
        }
        return hash;
    }

    public static int run_map() {
        Map<Object, Integer> map = new IdentityHashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(new Object(), i);
        }
        return map.size();
    }

}
