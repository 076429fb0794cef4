package at.jku.ssw.mevss.benchmarks.agent;

/**
 * A name and value pair, created by the native part of our agent.
 */
public final class Tuple {
	public final Object first;
	public final Object second;

	public Tuple(final Object first, final Object second) {
		this.first = first;
		this.second = second;
	}
}
