/*
 * Empty subclass exposing the suites agent class under this package name.
 */
package spec.harness.analyzer.at.jku.ssw.mevss.benchmarks.agent.suites;

public class SPECjvmManagedAgent extends at.jku.ssw.mevss.benchmarks.agent.suites.SPECjvmManagedAgent {}
