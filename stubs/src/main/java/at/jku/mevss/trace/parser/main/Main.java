package at.jku.mevss.trace.parser.main;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the AntTracks trace parser (stubs/): reads a plain trace, one event a line
 * ("alloc ID TYPE BYTES", "free ID", "gc"; '#' starts a comment), and prints the allocations per
 * type and the live objects at each gc and at the end.
 * Usage: Main TRACE
 */
public class Main {

    public static void main(String[] args) throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(args[0]));
        Map<String, Long> live = new HashMap<>();
        Map<String, long[]> types = new TreeMap<>();
        int gcs = 0;
        for (int i = 0; i < lines.size(); i++) {
            String[] event = lines.get(i).trim().split("\\s+");
            if (event[0].isEmpty() || event[0].startsWith("#")) {
                continue;
            } else if (event[0].equals("alloc") && event.length == 4 && !live.containsKey(event[1])) {
                live.put(event[1], Long.parseLong(event[3]));
                long[] type = types.computeIfAbsent(event[2], t -> new long[2]);
                type[0]++;
                type[1] += Long.parseLong(event[3]);
            } else if (event[0].equals("free") && event.length == 2 && live.remove(event[1]) != null) {
                continue;
            } else if (event[0].equals("gc") && event.length == 1) {
                System.out.println("gc " + ++gcs + ": " + live.size() + " objects live, " + live.values().stream().mapToLong(Long::longValue).sum() + " bytes");
            } else {
                System.err.println(args[0] + ":" + (i + 1) + ": bad event '" + lines.get(i) + "'");
                System.exit(1);
            }
        }
        types.forEach((type, counts) -> System.out.println(type + ": " + counts[0] + " allocations, " + counts[1] + " bytes"));
        System.out.println("end: " + gcs + " gcs, " + live.size() + " objects live, " + live.values().stream().mapToLong(Long::longValue).sum() + " bytes");
    }
}
