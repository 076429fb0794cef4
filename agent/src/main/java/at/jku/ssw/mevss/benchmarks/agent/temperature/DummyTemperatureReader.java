/*
 * Reader that reports a CPU temperature of zero on every call.
 */
package at.jku.ssw.mevss.benchmarks.agent.temperature;

public class DummyTemperatureReader extends TemperatureReader {

    @Override
    public int readCPUTemperature() {
        return 0;
    }
}
