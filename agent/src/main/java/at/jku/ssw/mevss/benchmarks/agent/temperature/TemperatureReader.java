/*
 * Base type for sources of a CPU temperature reading, given in whole degrees.
 */
package at.jku.ssw.mevss.benchmarks.agent.temperature;

import java.io.IOException;

public abstract class TemperatureReader {

    public abstract int readCPUTemperature() throws IOException;
}
