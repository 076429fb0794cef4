package at.jku.ssw.mevss.benchmarks.agent.temperature;

import java.io.IOException;

public class TemperatureReaderFactory {

    /**
     * Falls back to a reader that always reports 0 where the hardware sensors cannot be read.
     */
    public static TemperatureReader create() {
        try {
            return new LinuxTemperatureReader();
        } catch (IOException e) {
            return new DummyTemperatureReader();
        }
    }
}
