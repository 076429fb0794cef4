package at.selrovan;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs java -jar selrovan.jar in dist/, where garnorio.jar is beside it.
 */
class MainIT
{
	@TempDir
	static Path dir;
	
	@BeforeAll
	static void instances() throws Exception
	{
		Files.writeString(dir.resolve("sat.cnf"), "p cnf 3 4\n1 2 0\n-1 3 0\n-2 -3 0\n1 -3 0\n");
		// An empty clause, which makes the solve itself fail.
		Files.writeString(dir.resolve("empty.cnf"), "p cnf 1 1\n0\n");
		// Nine pigeons in eight holes (variables 1 to 72) and a small contradiction on 73 and 74:
		// a worker deciding from the last variable (inverting) is done at once, one deciding from
		// the first (default) takes many seconds, so it must be stopped.
		final StringBuilder hard = new StringBuilder("p cnf 74 301\n");
		for(int i = 0; i < 9; i++)
		{
			for(int j = 1; j <= 8; j++)
				hard.append(i * 8 + j).append(' ');
			hard.append("0\n");
		}
		for(int j = 1; j <= 8; j++)
			for(int i = 0; i < 9; i++)
				for(int k = i + 1; k < 9; k++)
					hard.append(-(i * 8 + j)).append(' ').append(-(k * 8 + j)).append(" 0\n");
		Files.writeString(dir.resolve("hard.cnf"), hard.append("73 74 0\n73 -74 0\n-73 74 0\n-73 -74 0\n"));
	}
	
	@ParameterizedTest
	@ValueSource(strings = {"processes", "threads"})
	void firstWorkerWins(String kind) throws Exception
	{
		String[] result = run("-k=" + kind, "-w=-q=inverting", "-w=-s=7 -q=random", "--worker=-q=static-occurences", "sat.cnf");
		assertEquals("0", result[0], result[2]);
		assertTrue(result[1].matches("s SATISFIABLE \\(worker (\\d)\\)\nv [-0-9 ]+ \\(worker \\1\\)\n"), result[1]);
		result = run("--kind=" + kind, "-w=-q=default", "-w=-q=inverting", "hard.cnf");
		assertEquals("0", result[0], result[2]);
		assertEquals("s UNSATISFIABLE (worker 1)\n", result[1]);
		// The stopped loser's own pool threads must end although its thread was interrupted.
		result = run("--kind=" + kind, "-c=-t=2", "-w=-q=default", "-w=-q=inverting", "hard.cnf");
		assertEquals("0", result[0], result[2]);
		assertEquals("s UNSATISFIABLE (worker 1)\n", result[1]);
	}
	
	@Test
	void errors() throws Exception
	{
		for(String kind : new String[] {"processes", "threads"})
		{
			String[] result = run("-k=" + kind, "-w=-q=bogus", "-w=-t=0", "sat.cnf");
			assertEquals("1", result[0], kind);
			assertEquals("", result[1], kind);
			assertTrue(result[2].contains("Unknown queue: bogus (worker 0)\n"), result[2]);
			assertTrue(result[2].contains("Number of threads must be at least 1! (worker 1)\n"), result[2]);
		}
		// A thread worker whose solve fails must count as failed, or selrovan would wait forever.
		String[] result = run("-k=threads", "-w=", "-w=-q=inverting", "empty.cnf");
		assertEquals("1", result[0]);
		assertTrue(result[2].contains("SolverException: An unexpected error has occured! (worker 1)\n"), result[2]);
		result = run("-w=", "missing.cnf");
		assertEquals("1", result[0]);
		assertEquals("No such file: " + dir.resolve("missing.cnf") + "\n", result[2]);
	}
	
	/**
	 * Returns exit code, stdout and stderr, after checking that no worker process outlives
	 * selrovan.
	 */
	private static String[] run(String... args) throws Exception
	{
		final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "selrovan.jar"));
		for(String arg : args)
			command.add(arg.endsWith(".cnf") ? dir.resolve(arg).toString() : arg);
		final File out = dir.resolve("out").toFile(), err = dir.resolve("err").toFile();
		final Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// Every worker process starts while selrovan waits for a result, so polling sees it.
		final Set<ProcessHandle> workers = new HashSet<>();
		for(int i = 0; i < 6000 && !process.waitFor(10, TimeUnit.MILLISECONDS); i++)
			process.descendants().forEach(workers::add);
		final boolean ended = !process.isAlive();
		process.destroyForcibly();
		assertTrue(ended, "selrovan did not end");
		for(ProcessHandle worker : workers)
			worker.onExit().get(1, TimeUnit.SECONDS);
		return new String[] {"" + process.exitValue(), Files.readString(out.toPath()), Files.readString(err.toPath())};
	}
}
