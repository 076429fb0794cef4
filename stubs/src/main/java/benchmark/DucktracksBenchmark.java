package benchmark;

import java.util.Random;

/**
 * Stand-in for the DuckTracks benchmark (stubs/): testRuntime() lets ducks paddle along random
 * tracks and prints the farthest one's distance from the start.
 * Usage: DucktracksBenchmark N (calls testRuntime() N times)
 */
public class DucktracksBenchmark {

    public static void main(String[] args) {
        int iterations = Integer.parseInt(args[0]);
        for (int i = 0; i < iterations; i++) {
            testRuntime();
        }
    }

    public static void testRuntime() {
        Random random = new Random(42);
        double[] x = new double[2000], y = new double[2000];
        for (int step = 0; step < 2000; step++) {
            for (int duck = 0; duck < x.length; duck++) {
                double heading = random.nextDouble() * 2 * Math.PI;
                x[duck] += Math.cos(heading);
                y[duck] += Math.sin(heading);
            }
        }
        double farthest = 0;
        for (int duck = 0; duck < x.length; duck++) {
            farthest = Math.max(farthest, Math.hypot(x[duck], y[duck]));
        }
        System.out.println("farthest duck: " + farthest);
    }
}
