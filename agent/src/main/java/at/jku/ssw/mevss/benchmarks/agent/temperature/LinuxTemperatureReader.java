/*
 * Finds the CPU sensors under the Linux hwmon directory and reports their average temperature in
 * whole degrees. The constructor discovers the sensors once. It keeps each folder whose name file
 * reads coretemp, then maps every labelled reading in it to its input file. Each call to
 * readCPUTemperature rereads all those input files, so the values are current while the set of
 * sensors stays fixed.
 */
package at.jku.ssw.mevss.benchmarks.agent.temperature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinuxTemperatureReader extends TemperatureReader {

    private static final File DIR = new File("/sys/class/hwmon/");
    private static final String CPU_SENSOR_NAME = "coretemp";

    /**
     * Keyed by sensor folder, then by trimmed label text; each value is the matching tempN_input
     * file.
     */
    private final Map<File, Map<String, File>> cpu_temperatures;

    public LinuxTemperatureReader() throws IOException {
        if (!DIR.exists()) {
            throw new IOException("Reading hardware temperatures not supported! (install lm-sensors)");
        }

        List<File> cpuFolders = new ArrayList<>(1);
        for (File folder : DIR.listFiles()) {
            File file = new File(folder + "/name");
            if (!file.exists()) {
                continue;
            }

            String name = new String(readAllBytes(file));
            // Trimmed so that a trailing newline in the name file does not prevent the match.
            if (name.trim().equals(CPU_SENSOR_NAME)) {
                cpuFolders.add(folder);
            }
        }

        cpu_temperatures = new HashMap<>();
        for (File cpuFolder : cpuFolders) {
            Map<String, File> folderTemperatures = new HashMap<>();
            // Numbering starts at temp1 and stops at the first index without a label file, so any
            // gap ends the scan for that folder.
            for (int i=1; true; i++) {
                final String name = "temp" + i;

                File f = new File(cpuFolder + "/" + name + "_label");
                if (!f.exists()) {
                    break;
                }

                String label = new String(readAllBytes(f)).trim();

                f = new File(cpuFolder + "/" + name + "_input");
                if (!f.exists()) {
                    throw new IOException("internal");
                }
                // If two readings in one folder share a label, only the later file is kept.
                folderTemperatures.put(label, f);
            }
            cpu_temperatures.put(cpuFolder, folderTemperatures);
        }
    }

    @Override
    public int readCPUTemperature() throws IOException {
        int temperatures = 0;
        int count = 0;

        for (Map<String, File> folderTemperatures : cpu_temperatures.values()) {
            for (File f : folderTemperatures.values()) {
                temperatures += readTemperature(f);
                count++;
            }
        }

        // Integer mean over every sensor of every folder; readings of 45 and 47 give 92 / 2 = 46.
        return temperatures / count;
    }

    private int readTemperature(File f) throws IOException {
        // Input values are millidegrees, so "45000" becomes 45, with the division truncating.
        return parseInt(readAllBytes(f)) / 1000;
    }

    /**
     * Accepts only digits and whitespace: "45000\n" parses to 45000, while a minus sign or any
     * other character throws.
     */
    private int parseInt(byte[] bytes) throws IOException {
        int result = 0;

        for (byte b : bytes) {
            char c = (char) b;
            if (Character.isDigit(c)) {
                result = (result * 10) + (c - '0');
            } else if (!Character.isWhitespace(c)) {
                throw new IOException();
            }
        }

        return result;
    }

    private byte[] readAllBytes(File file) throws IOException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[1024];
            int count = 0;

            // Each read fills the unused tail of the buffer, and the loop ends when read returns
            // -1 at end of file.
            for (int len = is.read(buffer); len > 0; len = is.read(buffer, count, buffer.length-count)) {
                count += len;
                // A full buffer is doubled, for example from 1024 to 2048 bytes, so the next read
                // has room.
                if (count == buffer.length) {
                    byte[] tmp = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, tmp, 0, count);
                    buffer = tmp;
                }
            }

            byte[] result = new byte[count];
            System.arraycopy(buffer, 0, result, 0, count);
            return result;
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
