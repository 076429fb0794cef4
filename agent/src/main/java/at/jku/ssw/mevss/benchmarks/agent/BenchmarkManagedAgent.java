/*
 * Collects per-iteration JVM measurements for a benchmark run and writes them out as name=value
 * reports. A caller brackets each measured iteration with start(), which takes baselines and
 * resets peaks, and stop(), which turns the differences from those baselines, plus native,
 * instrumented, custom and external-command metrics, into one string map per iteration. Optional
 * static hooks named by system properties are resolved once at construction and invoked around
 * each iteration. report(), run from a shutdown hook unless disabled, prints the best iteration by
 * the chosen goal, every metric across all iterations, and a status word to an optional result
 * file. Memory pool and collector names are shortened to generic forms only when that causes no
 * collision.
 */
package at.jku.ssw.mevss.benchmarks.agent;

import at.jku.ssw.mevss.benchmarks.agent.instrumentation.OperationInstrumentation;
import at.jku.ssw.mevss.benchmarks.agent.stacks.StackDumper;
import at.jku.ssw.mevss.benchmarks.agent.temperature.TemperatureReader;
import at.jku.ssw.mevss.benchmarks.agent.temperature.TemperatureReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("restriction")
public final class BenchmarkManagedAgent {
	/**
	 * Both flags start true and are replaced in the static block below; each stays true only if
	 * shortening keeps every bean name distinct.
	 */
	private static boolean ADJUST_MEMORY_POOL_NAMES = true;
	private static boolean ADJUST_GC_NAMES = true;
	static {
		// The checks run while both flags are still true, so that adjustName gives them the
		// shortened names.
		ADJUST_MEMORY_POOL_NAMES = canAdjustMemoryPoolNames();
		ADJUST_GC_NAMES = canAdjustGCNames();
	}

	/**
	 * Returns false as soon as two pools shorten to the same name, for example two pools whose
	 * names both contain "old" and would both become "Old".
	 */
	private static boolean canAdjustMemoryPoolNames() {
		final Set<String> names = new HashSet<String>();
		for (final MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans())
			if (!names.add(MemoryPoolInfo.adjustName(bean.getName())))
				return false;
		return true;
	}

	/**
	 * Same collision test for collector names; once the flag is false, adjustName returns the
	 * names the collector beans report.
	 */
	private static boolean canAdjustGCNames() {
		final Set<String> names = new HashSet<String>();
		for (final GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans())
			if (!names.add(GarbageCollectorInfo.adjustName(bean.getName())))
				return false;
		return true;
	}

	/**
	 * Created once during class initialization, after the name flags; every read goes through
	 * getCPUTemperature, which catches any failure.
	 */
	private static final TemperatureReader TEMPERATURE_READER = TemperatureReaderFactory.create();

	/**
	 * MIN makes the smallest iteration result the best one, MAX the largest.
	 */
	public static enum Goal {
		MIN, MAX
	}

	private final Goal goal;
	/**
	 * Starts true and is ANDed with each stop() flag, so one invalid iteration or an invalidate()
	 * call marks the whole run invalid.
	 */
	private boolean valid;

	/**
	 * One measured iteration: the caller's result value, used only to pick the best iteration, and
	 * all metrics already rendered as strings.
	 */
	private static class Iteration {
		public final long result;

		public final Map<String, String> metrics;

		public Iteration(final long result) {
			this.result = result;
			this.metrics = new HashMap<String, String>();
		}
	}

	/**
	 * Filled in order by stop(); the position of an entry equals its "iteration" metric.
	 */
	private final List<Iteration> iterations = new ArrayList<Iteration>(25);

	/**
	 * Collector counters captured by start(), keyed by the unadjusted bean name, so that stop()
	 * can report per-iteration differences.
	 */
	private final Map<String, GarbageCollectorInfo> garbageCollectorInfos = new HashMap<String, GarbageCollectorInfo>();

	/**
	 * Baselines taken by start() and subtracted in storeIteration; times are in seconds.
	 */
	private double compilationTime = 0.0;
	private double cpuTime = 0.0;
	private int cpuTemp = 0;
	private long classesLoaded = 0L;
	private long classesUnloaded = 0L;

	/**
	 * Optional static no-argument hooks from getMethod; null when the property is absent or
	 * resolution failed, and every use checks for null.
	 */
	private final Method reset;
	private final Method flush;
	private final Method getCustomMetrics;

	public BenchmarkManagedAgent() {
		this(Goal.MIN);
	}

	public BenchmarkManagedAgent(final Goal goal) {
		this(goal, true);
	}

	/**
	 * Each hook found by getMethod has already been invoked once during this constructor as a
	 * test. With reportOnExit false nothing is written unless the caller calls report() itself.
	 */
	public BenchmarkManagedAgent(final Goal goal, final boolean reportOnExit) {
		this.goal = goal;
		this.valid = true;

		this.reset = getMethod("reset");
		this.flush = getMethod("flush");
		this.getCustomMetrics = getMethod("getCustomMetrics");

		// An empty property value is treated like an absent one; a value that is not a number
		// makes Double.parseDouble throw out of the constructor.
		final String diagnosticsDumpInterval = System.getProperty("benchmarkexecutor.agent.dump_interval");
		if (diagnosticsDumpInterval != null && diagnosticsDumpInterval.length() > 0)
			StackDumper.start(Double.parseDouble(diagnosticsDumpInterval));

		// Both properties may be set, in which case StackDumper.start is called twice.
		final String diagnosticsDumpDelay = System.getProperty("benchmarkexecutor.agent.dump_delay");
		if (diagnosticsDumpDelay != null && diagnosticsDumpDelay.length() > 0)
			StackDumper.start(Double.parseDouble(diagnosticsDumpDelay), 1.0);

		// The hook runs report() when the JVM shuts down, also when no iteration was ever stopped,
		// which then leads to a "crashed" status.
		if (reportOnExit)
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					report();
				}
			}));
	}

	/**
	 * Marks the run invalid regardless of later stop() flags.
	 */
	public void invalidate() {
		this.valid = false;
	}

	/**
	 * Order matters: the native forceGC and every reset come before the baselines are read, and
	 * native monitoring starts only after all of them, so the setup work here falls outside the
	 * monitored interval.
	 */
	public void start() {
		forceGC();

		// A failing reset hook is only logged; the iteration still starts.
		if (reset != null)
			try {
				reset.invoke(null);
			} catch (final Throwable e) {
				e.printStackTrace(System.err);
			}

		// Clears one slot per instrumented operation, matching the array size getOperationTimes
		// reads later.
		StaticMetricStore.reset(OperationInstrumentation.OPERATIONS.length);

		reset();
		// Resets pool peaks so stop() sees only peaks reached since this call.
		initMemoryPoolInfos();
		initGarbageCollectorInfos();

		this.compilationTime = getCompilationTime();
		this.cpuTime = getCPUTime();
		this.cpuTemp = getCPUTemperature();
		this.classesLoaded = getLoadedClasses();
		this.classesUnloaded = getUnloadedClasses();

		// The peak then restarts from the current live thread count, so threads_peak covers this
		// iteration.
		ManagementFactory.getThreadMXBean().resetPeakThreadCount();

		startMonitoring();
	}

	private void initMemoryPoolInfos() {
		for (final MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans())
			bean.resetPeakUsage();
	}

	/**
	 * Replaces the previous snapshot; a collector missing from it later reports absolute totals
	 * instead of differences.
	 */
	private void initGarbageCollectorInfos() {
		this.garbageCollectorInfos.clear();
		for (final GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			this.garbageCollectorInfos.put(bean.getName(), convertGarbageCollectorBeanToInfo(bean));
		}
	}

	/**
	 * Convenience form without named counters.
	 */
	public void stop(final boolean valid, final long result, final long runTime, final long operations) {
		stop(valid, result, runTime, operations, null);
	}

	/**
	 * valid is this iteration's flag, result decides the best iteration, runTime is in
	 * milliseconds and operations is a count. Each call appends exactly one Iteration.
	 */
	public void stop(final boolean valid, final long result, final long runTime, final long operations,
	        final Map<String, Number> namedCounters) {

		// The flush hook runs before native monitoring stops; its failure is only logged.
		if (flush != null)
			try {
				flush.invoke(null);
			} catch (final Throwable e) {
				e.printStackTrace(System.err);
			}

		stopMonitoring();

		// storeIteration runs before the add, so the first call records iteration 0, the second 1,
		// and so on.
		final Iteration iteration = new Iteration(result);
		storeIteration(iteration, runTime, operations, namedCounters);

		iterations.add(iteration);
		this.valid &= valid;
	}

	private void storeIteration(final Iteration iteration, final long runTime, final long operations,
	        final Map<String, Number> namedCounters) {
		// For example runTime 1500 gives 1.5 s; with operations 3000 the throughput is 2000.0, and
		// 3.0 s of CPU time gives cpu_usage 2.0. A runTime of 0 makes these ratios Infinity or
		// NaN, stored as that text.
		final double runTimeSeconds = runTime / 1000.0;
		final double cpuTime = getCPUTime() - this.cpuTime;
		final int cpuTemp = getCPUTemperature();
		// Temperatures are whole numbers from the reader; a failed read gives 0, either here or in
		// the start() baseline.
		final int cpuTempDiff = cpuTemp - this.cpuTemp;
		final double compilationTime = getCompilationTime() - this.compilationTime;
		final long classesLoaded = getLoadedClasses() - this.classesLoaded;
		final long classesUnloaded = getUnloadedClasses() - this.classesUnloaded;
		final long threadPeak = getPeakThreads();
		final GarbageCollectorInfo[] gcsInfos = getGarbageCollectorInfos();
		final MemoryPoolInfo[] mempoolInfos = getMemoryPoolInfos();
		final Tuple[] nativeProperties = getNativeProperties();
		final Double[] operationTimings = getOperationTimes();
		final Map<String, Long> customMetrics = getCustomProperties();

		// Later stores under the same name replace earlier ones, so native properties, named
		// counters, custom metrics and external commands, taken in that order, can override the
		// fixed metrics.
		storeProperty(iteration, "iteration", iterations.size());
		storeProperty(iteration, "run_time", runTimeSeconds);
		storeProperty(iteration, "operations", operations);
		storeProperty(iteration, "throughput", operations / runTimeSeconds);
		storeProperty(iteration, "cpu_time", cpuTime);
		storeProperty(iteration, "cpu_usage", cpuTime / runTimeSeconds);
		storeProperty(iteration, "cpu_temperature", cpuTemp);
		storeProperty(iteration, "cpu_temperature_change", cpuTempDiff);
		storeProperty(iteration, "compilation_time", compilationTime);
		// Compilation time as a share of the process CPU time, not of wall-clock time.
		storeProperty(iteration, "compilation_time_ratio", compilationTime / cpuTime);
		storeProperty(iteration, "classes_loaded", classesLoaded);
		storeProperty(iteration, "classes_unloaded", classesUnloaded);
		storeProperty(iteration, "threads_peak", threadPeak);

		reportGarbageCollectorInfos(iteration, gcsInfos);
		reportMemoryPoolInfos(iteration, mempoolInfos);

		// A null array from the native side means no native properties; each Tuple gives name and
		// value through toString().
		if (nativeProperties != null)
			for (final Tuple property : nativeProperties)
				storeProperty(iteration, property.first.toString(), property.second.toString());

		// Entries with no recorded time are skipped; the name comes from NAMES at the same index,
		// so NAMES must be at least as long as OPERATIONS.
		for (int i = 0; i < operationTimings.length; ++i) {
			final Double operationTiming = operationTimings[i];
			if (operationTiming != null)
				storeProperty(iteration, OperationInstrumentation.NAMES[i] + "_time", operationTiming);
		}

		// Each counter value is written with toString(), so a null value throws.
		if (namedCounters != null)
			for (final String counterName : namedCounters.keySet())
				storeProperty(iteration, counterName, namedCounters.get(counterName).toString());

		// Each Long value is unboxed for the long overload of storeProperty.
		if (customMetrics != null)
			for (final String name : customMetrics.keySet())
				storeProperty(iteration, name, customMetrics.get(name));

		reportExternalCustomMetrics(iteration);
	}

	/**
	 * Runs each configured command once per stop() and stores the trimmed first line of its
	 * standard output under the metric name; no output stores nothing. The reader is closed before
	 * waitFor, and an I/O error or interruption is printed and the loop moves to the next metric.
	 */
	private void reportExternalCustomMetrics(final Iteration iteration) {
		final Map<String, String[]> metricCommands = getMetricCommands();

		for (final String metric : metricCommands.keySet()) {
			try {
				final Process process = new ProcessBuilder(metricCommands.get(metric)).start();
				BufferedReader isReader = null;
				try {
					isReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					final String line = isReader.readLine();
					if(line != null) {
						storeProperty(iteration, metric, line.trim());
					}
				} finally {
					if (isReader != null) {
						isReader.close();
					}
				}
				process.waitFor();
			} catch (final IOException e) {
				System.err.println("Could not write/read to/from stream; " + e);
			} catch (final InterruptedException e) {
				System.err.println("Process interrupted while collecting metrics; " + e);
			}

		}
	}

	private static double getCompilationTime() {
		// Milliseconds are converted to seconds. A VM without a JIT compiler (-Xint) has no bean.
		final CompilationMXBean bean = ManagementFactory.getCompilationMXBean();
		return bean == null ? 0.0 : 1.0 * bean.getTotalCompilationTime() / 1000.0;
	}

	/**
	 * Reads process CPU time through the com.sun.management interface by reflection, converting
	 * nanoseconds to seconds, e.g. 2500000000 ns gives 2.5. Any failure, such as a VM without that
	 * interface, yields 0.
	 */
	private static double getCPUTime() {
		try {
			final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
			final Method m = Class.forName("com.sun.management.OperatingSystemMXBean").getMethod("getProcessCpuTime");
			m.setAccessible(true);
			return 1.0 * ((Long) m.invoke(os)).longValue() / 1000000000.0;
		} catch (final Throwable t) {
			return 0;
		}
	}

	/**
	 * Any exception or error from the reader yields 0.
	 */
	private static int getCPUTemperature() {
		try {
			return TEMPERATURE_READER.readCPUTemperature();
		} catch (final Throwable t) {
			return 0;
		}
	}

	/**
	 * Both class counts are totals since VM start; storeIteration subtracts the baselines taken by
	 * start().
	 */
	private static long getLoadedClasses() {
		return ManagementFactory.getClassLoadingMXBean().getTotalLoadedClassCount();
	}

	private static long getUnloadedClasses() {
		return ManagementFactory.getClassLoadingMXBean().getUnloadedClassCount();
	}

	/**
	 * Not a difference: start() resets the peak, so this is the peak since then.
	 */
	private static long getPeakThreads() {
		return ManagementFactory.getThreadMXBean().getPeakThreadCount();
	}

	/**
	 * Takes each pool's peak used bytes since the reset done in start().
	 */
	private MemoryPoolInfo[] getMemoryPoolInfos() {
		final List<MemoryPoolInfo> infos = new ArrayList<MemoryPoolInfo>();
		for (final MemoryPoolMXBean bean : ManagementFactory.getMemoryPoolMXBeans()) {
			infos.add(new MemoryPoolInfo(bean));
		}
		return infos.toArray(new MemoryPoolInfo[infos.size()]);
	}

	/**
	 * Turns current collector totals into per-iteration differences against the start() snapshot,
	 * matched by raw bean name; e.g. a count of 12 now and 10 at start() gives 2.
	 */
	private GarbageCollectorInfo[] getGarbageCollectorInfos() {
		final List<GarbageCollectorInfo> infos = new ArrayList<GarbageCollectorInfo>();
		for (final GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			final GarbageCollectorInfo oldInfo = this.garbageCollectorInfos.get(bean.getName());
			GarbageCollectorInfo info = convertGarbageCollectorBeanToInfo(bean);
			if (oldInfo != null)
				info = new GarbageCollectorInfo(bean, info.count - oldInfo.count, info.time - oldInfo.time);
			infos.add(info);
		}
		return infos.toArray(new GarbageCollectorInfo[infos.size()]);
	}

	/**
	 * Pool names get spaces replaced by underscores. The heap, non-heap and overall totals add
	 * per-pool peaks, which need not have been reached at the same moment.
	 */
	private void reportMemoryPoolInfos(final Iteration iteration, final MemoryPoolInfo[] mempoolInfos) {
		long peakUsage = 0;
		long heapPeakUsage = 0;
		long nonHeapPeakUsage = 0;
		for (final MemoryPoolInfo info : mempoolInfos) {
			final String name = info.name.replace(' ', '_');
			storeProperty(iteration, "peak_memory_usage_" + name, info.peakUsage);
			peakUsage += info.peakUsage;
			switch (info.type) {
			case HEAP:
				heapPeakUsage += info.peakUsage;
				break;
			case NON_HEAP:
				nonHeapPeakUsage += info.peakUsage;
				break;
			default:
				assert false;
				break;
			}
		}
		storeProperty(iteration, "peak_memory_usage_heap", heapPeakUsage);
		storeProperty(iteration, "peak_memory_usage_non_heap", nonHeapPeakUsage);
		storeProperty(iteration, "peak_memory_usage", peakUsage);
	}

	/**
	 * Collection times arrive in milliseconds and are reported in seconds; totals are summed in
	 * milliseconds first, e.g. 250 ms and 750 ms give 1.0.
	 */
	private void reportGarbageCollectorInfos(final Iteration iteration, final GarbageCollectorInfo[] gcsInfos) {
		long collectionCount = 0;
		long collectionTime = 0;
		for (final GarbageCollectorInfo info : gcsInfos) {
			final String name = info.name.replace(' ', '_');
			storeProperty(iteration, "garbage_collection_count_" + name, info.count);
			storeProperty(iteration, "garbage_collection_time_" + name, info.time * 1.0 / 1000.0);
			collectionCount += info.count;
			collectionTime += info.time;
		}
		storeProperty(iteration, "garbage_collection_count", collectionCount);
		storeProperty(iteration, "garbage_collection_time", collectionTime * 1.0 / 1000.0);
	}

	private static GarbageCollectorInfo convertGarbageCollectorBeanToInfo(final GarbageCollectorMXBean bean) {
		return new GarbageCollectorInfo(bean);
	}

	/**
	 * Numeric overloads store the String.valueOf text; every overload replaces any earlier value
	 * under the same name.
	 */
	private static void storeProperty(final Iteration iteration, final String name, final long value) {
		storeProperty(iteration, name, String.valueOf(value));
	}

	private static void storeProperty(final Iteration iteration, final String name, final double value) {
		storeProperty(iteration, name, String.valueOf(value));
	}

	private static void storeProperty(final Iteration iteration, final String name, final String value) {
		iteration.metrics.put(name, value);
	}

	private static native void reset();

	private static native void forceGC();

	private static native void startMonitoring();

	private static native void stopMonitoring();

	private static native Tuple[] getNativeProperties();

	/**
	 * Slots may be null; storeIteration skips them.
	 */
	private static Double[] getOperationTimes() {
		final Double[] timings = new Double[OperationInstrumentation.OPERATIONS.length];
		for (int i = 0; i < timings.length; ++i)
			timings[i] = StaticMetricStore.getOperationTime(i);
		return timings;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Long> getCustomProperties() {
		if (getCustomMetrics != null) {
			try {
				return (Map<String, Long>) getCustomMetrics.invoke(null);
			} catch (final Throwable t) {
				t.printStackTrace(System.err);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Snapshot of one memory pool: shortened name, heap or non-heap type, and peak used bytes.
	 */
	private static class MemoryPoolInfo {
		public final String name;
		public final MemoryType type;
		public final long peakUsage;

		public MemoryPoolInfo(final MemoryPoolMXBean bean) {
			this(bean.getName(), bean.getType(), bean.getPeakUsage().getUsed());
		}

		private MemoryPoolInfo(final String name, final MemoryType type, final long peakUsage) {
			this.name = adjustName(name);
			this.type = type;
			this.peakUsage = peakUsage;
		}

		private static String adjustName(final String name) {
			// This reads ADJUST_MEMORY_POOL_NAMES, which is computed by calling this method. While
			// that happens the flag is still true, so the check sees the shortened names.
			if (BenchmarkManagedAgent.ADJUST_MEMORY_POOL_NAMES) {
				final String lowerName = name.toLowerCase();

				// Checks run in this order, eden, then survivor, then old or tenured; e.g. "PS Old
				// Gen" becomes "Old", while a pool matching none keeps its name.
				if (lowerName.contains("eden"))
					return "Eden";
				if (lowerName.contains("survivor"))
					return "Survivor";
				if (lowerName.contains("old") || lowerName.contains("tenured"))
					return "Old";
			}

			return name;
		}
	}

	private static class GarbageCollectorInfo {
		/**
		 * The collectors identified as young- and old-generation by pool coverage; both are null
		 * unless exactly two collectors exist and one of each kind was found.
		 */
		private static GarbageCollectorMXBean MINOR;
		private static GarbageCollectorMXBean MAJOR;
		static {
			if (ManagementFactory.getGarbageCollectorMXBeans().size() == 2) {
				GarbageCollectorMXBean minor = null;
				GarbageCollectorMXBean major = null;

				// A set, so each heap pool name counts once.
				final Set<String> heapPoolNames = new HashSet<String>();
				for (final MemoryPoolMXBean poolBean : ManagementFactory.getMemoryPoolMXBeans()) {
					if (poolBean.getType() == MemoryType.HEAP)
						heapPoolNames.add(poolBean.getName());
				}
				final long heapMemoryPools = heapPoolNames.size();

				for (final GarbageCollectorMXBean collectorBean : ManagementFactory.getGarbageCollectorMXBeans()) {
					int poolCount = 0;
					for (final String poolName : collectorBean.getMemoryPoolNames())
						if (heapPoolNames.contains(poolName))
							++poolCount;
					// A collector that covers fewer heap pools than there are is taken as the
					// young-generation one, and one that covers all heap pools as the
					// old-generation one; non-heap pools it also manages are not counted. For
					// example, with 3 heap pools, a collector over 2 of them is minor and one over
					// all 3 is major.
					if (poolCount < heapMemoryPools) {
						minor = collectorBean;
					} else if (poolCount == heapMemoryPools) {
						major = collectorBean;
					} else
						throw new Error("Here be dragons");
				}

				// If both collectors fall into the same kind, one local stays null and both fields
				// are left null, so adjustName uses the name heuristic instead.
				MINOR = minor == null || major == null ? null : minor;
				MAJOR = minor == null || major == null ? null : major;
			} else {
				MAJOR = null;
				MINOR = null;
			}
		}

		/**
		 * count and time hold either the bean's totals or differences from the start() snapshot;
		 * time is in milliseconds.
		 */
		public final String name;
		public final long count;
		public final long time;

		public GarbageCollectorInfo(final GarbageCollectorMXBean bean) {
			this(bean, bean.getCollectionCount(), bean.getCollectionTime());
		}

		public GarbageCollectorInfo(final GarbageCollectorMXBean bean, final long count, final long time) {
			this.name = adjustName(bean.getName());
			this.count = count;
			this.time = time;
		}

		private static String adjustName(final String name) {
			// This reads ADJUST_GC_NAMES, which is itself computed by calling this method. During
			// that first pass the flag is still true, so the collision check sees the adjusted
			// names.
			if (BenchmarkManagedAgent.ADJUST_GC_NAMES) {
				// With both collectors known, matching is by exact name, and any other name is
				// returned unchanged.
				if (MINOR != null && MAJOR != null) {
					if (MINOR.getName().equals(name))
						return "minor";
					if (MAJOR.getName().equals(name))
						return "major";
				} else {
					// fall back to trying to guess what is the minor & major
					// garbage collectors
					final String lowerName = name.toLowerCase();

					// E.g. "PS Scavenge" or "G1 Young Generation" gives "minor", and "PS
					// MarkSweep" or "G1 Old Generation" gives "major"; the minor tests run first.
					if (lowerName.contains("scavenge") || lowerName.contains("new") || lowerName.contains("young")
					        || lowerName.contains("copy"))
						return "minor";
					if (lowerName.contains("marksweep") || lowerName.contains("old"))
						return "major";
				}
			}

			return name;
		}
	}

	// reporting

	public void report() {
		// Writes the best-iteration block, then the all-iterations block, then a one-word status
		// file if a result path is set: "crashed" with no iterations, otherwise "valid" only when
		// both the Invalidator flag and this agent's flag are true. Each call reopens the files
		// and truncates their earlier contents.
		reportBestIteration();
		reportAllIterations();

		final File resultFile = getResultFile();
		if (resultFile != null) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(resultFile)));

				if (iterations.size() == 0)
					writer.write("crashed");
				else
					writer.write(Invalidator.VALID && valid ? "valid" : "invalid");
			} catch (final IOException e) {
				e.printStackTrace(System.err);
			} finally {
				if (writer != null)
					try {
						writer.close();
					} catch (final IOException e) {
						e.printStackTrace(System.err);
					}
			}
		}
	}

	/**
	 * Writes nothing when there is no iteration; otherwise one name=value line per metric in
	 * hash-map order, to the configured file or standard error.
	 */
	private void reportBestIteration() {
		final Iteration bestIteration = getBestIteration();
		if (bestIteration != null) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new OutputStreamWriter(getResultBestStream()));

				writer.write("# best iteration");
				writer.newLine();

				for (final String name : bestIteration.metrics.keySet()) {
					writer.write(name);
					writer.write('=');
					writer.write(bestIteration.metrics.get(name));
					writer.newLine();
				}
			} catch (final IOException e) {
				e.printStackTrace(System.err);
			} finally {
				if (writer != null)
					try {
						writer.close();
					} catch (final IOException e) {
						e.printStackTrace(System.err);
					}
			}
		}
	}

	/**
	 * Scans in stop() order; ties go to the later iteration because isNewBest accepts equality,
	 * e.g. with MIN and results 5, 3, 3 the third wins.
	 */
	private Iteration getBestIteration() {
		Iteration bestIteration = null;
		for (final Iteration iteration : iterations)
			if (bestIteration == null || isNewBest(goal, bestIteration.result, iteration.result))
				bestIteration = iteration;
		return bestIteration;
	}

	private static boolean isNewBest(final Goal goal, final long currentBest, final long newCandidate) {
		switch (goal) {
		case MIN:
			return newCandidate <= currentBest;
		case MAX:
			return newCandidate >= currentBest;
		default:
			return false;
		}
	}

	/**
	 * Writes one line per metric name seen in any iteration, with values in iteration order joined
	 * by ";" and an empty field where an iteration lacks it; e.g. values 1 and missing give
	 * "x=1;". The header is written even when there are no iterations.
	 */
	private void reportAllIterations() {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(getResultAllStream()));

			writer.write("# all iterations");
			writer.newLine();

			final String[] metrics = getAllMetrics();
			for (final String metric : metrics) {
				final String[] values = getAllValues(metric);
				final StringBuilder allValuesString = new StringBuilder();
				boolean first = true;
				for (final String value : values) {
					if (first)
						first = false;
					else
						allValuesString.append(";");
					if (value != null)
						allValuesString.append(value);
				}

				writer.write(metric);
				writer.write('=');
				writer.write(allValuesString.toString());
				writer.newLine();
			}
		} catch (final IOException e) {
			e.printStackTrace(System.err);
		} finally {
			if (writer != null)
				try {
					writer.close();
				} catch (final IOException e) {
					e.printStackTrace(System.err);
				}
		}
	}

	/**
	 * Union of metric names over all iterations; order is unspecified.
	 */
	private String[] getAllMetrics() {
		final Set<String> metrics = new HashSet<String>();
		for (final Iteration iteration : iterations)
			for (final String name : iteration.metrics.keySet())
				metrics.add(name);
		return metrics.toArray(new String[metrics.size()]);
	}

	/**
	 * One entry per iteration, null where the metric is absent.
	 */
	private String[] getAllValues(final String metric) {
		final List<String> values = new ArrayList<String>();
		for (final Iteration iteration : iterations)
			values.add(iteration.metrics.get(metric));
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Parses "name,command args;name2,command2": entries split on ';', name and command on ',',
	 * and the command on single spaces, so arguments cannot contain spaces and text after a second
	 * comma is ignored. A repeated name keeps the last command. E.g. "load,cat /proc/loadavg" maps
	 * load to [cat, /proc/loadavg].
	 */
	private Map<String, String[]> getMetricCommands() {
		final HashMap<String, String[]> metricCommands = new HashMap<String, String[]>();
		final String commandsProperty = System.getProperty("benchmarkexecutor.agent.metric_commands");
		final String[] commands = commandsProperty == null ? null : commandsProperty.split(";");
		if (commands == null)
			return metricCommands;

		for (int k = 0; k < commands.length; k++) {
			final String[] commandSet = commands[k].split(",");
			// An empty entry or one without a command is skipped.
			if (commandSet.length < 2)
				continue;
			metricCommands.put(commandSet[0], commandSet[1].split(" "));
		}

		return metricCommands;
	}

	private static OutputStream getResultBestStream() throws IOException {
		return getStream("benchmarkexecutor.agent.result.best");
	}

	private static OutputStream getResultAllStream() throws IOException {
		return getStream("benchmarkexecutor.agent.result.all");
	}

	/**
	 * A set property names a file, truncated on open; otherwise bytes go to standard error through
	 * a wrapper whose inherited close leaves System.err open.
	 */
	private static OutputStream getStream(final String property) throws IOException {
		final String streamFileName = System.getProperty(property);
		if (streamFileName != null)
			return new FileOutputStream(streamFileName);
		else
			return new OutputStream() {
				@Override
				public void write(final int b) {
					System.err.write(b);
				}
			};
	}

	/**
	 * Reads a "package.Class.method" value from benchmarkexecutor.agent.<name> and splits it at
	 * the last dot. Only a no-argument method declared by that class itself is found. Any failure,
	 * including a value without a dot, a missing class or method, a non-static method or an
	 * inaccessible one, is printed and yields null.
	 */
	private static Method getMethod(final String name) {
		try {
			final String fullName = System.getProperty("benchmarkexecutor.agent." + name);
			if (fullName == null)
				return null;

			final String className = fullName.substring(0, fullName.lastIndexOf('.'));
			final String methodName = fullName.substring(fullName.lastIndexOf('.') + 1, fullName.length());

			Method method = Class.forName(className).getDeclaredMethod(methodName);
			if (Modifier.isStatic(method.getModifiers()))
				try {
					// test invocation; the method is ignored if it throws
					method.invoke(null);
				} catch (final InvocationTargetException e) {
					// Only an exception thrown by the method itself lands here; the hook is then
					// dropped with a message.
					System.err.println(BenchmarkManagedAgent.class.getName() + ": ignoring " + name
					        + " method (exception on test invocation: " + e.getCause().getClass().getName() + ": "
					        + e.getCause().getMessage() + ")");
					method = null;
				}
			else
				throw new IllegalArgumentException("Method is not static!");

			return method;
		} catch (final Throwable t) {
			System.err.println(BenchmarkManagedAgent.class.getName() + ": error resolving method for " + name + ": "
			        + t.getClass().getName() + ": " + t.getMessage());

			return null;
		}
	}

	/**
	 * Without the property report() writes no status file.
	 */
	private static File getResultFile() {
		final String resultFileName = System.getProperty("benchmarkexecutor.agent.result");
		return resultFileName == null ? null : new File(resultFileName);
	}
}
