package dynatrace;

import java.util.Random;

/**
 * Stand-in for the dynaTrace workloads (stubs/), started by dynaTrace/run.sh: "server" renders
 * pages for random requests, "collector" sorts batches of random samples into a histogram, each
 * until the given seconds have passed. serve and collect are the operations named in
 * operation_definitions.ini.
 * Usage: Workload server|collector SECONDS
 */
public class Workload {

    private static final long[] HISTOGRAM = new long[64];

    public static void main(String[] args) {
        boolean server = args[0].equals("server");
        if (!server && !args[0].equals("collector")) {
            System.err.println("Unknown workload '" + args[0] + "'");
            System.exit(2);
        }
        long end = System.currentTimeMillis() + Long.parseLong(args[1]) * 1000L;
        Random random = new Random(1);
        long operations = 0, size = 0;
        for (; System.currentTimeMillis() < end; operations++) {
            size += server ? serve("/items?page=" + random.nextInt(100)).length() : collect(random);
        }
        System.out.println(args[0] + ": " + operations + " operations, " + size + (server ? " characters served" : " samples collected"));
    }

    public static String serve(String request) {
        int page = Integer.parseInt(request.substring(request.indexOf('=') + 1));
        StringBuilder response = new StringBuilder("<html><body><table>");
        for (int row = 0; row < 500; row++) {
            response.append("<tr><td>").append(page * 500 + row).append("</td><td>").append(Integer.toHexString((page * 500 + row) * 31)).append("</td></tr>");
        }
        return response.append("</table></body></html>").toString();
    }

    public static int collect(Random random) {
        for (int sample = 0; sample < 5000; sample++) {
            HISTOGRAM[Math.min(63, (int) Math.abs(random.nextGaussian() * 16))]++;
        }
        return 5000;
    }
}
