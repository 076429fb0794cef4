/*
 * File helpers for reading text, searching lines and deleting directory trees.
 */
package at.jku.ssw.mevss.benchmarks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class FileUtil {

    public static String readAll(File file) throws IOException {
        StringBuilder sb = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append('\n');
                line = reader.readLine();
            }
        }

        // Lines are joined with '\n' whatever terminator the file used, and the final '\n' is
        // dropped; an empty file gives "".
        return sb.toString().substring(0, sb.length() - (sb.length() > 0 ? 1 : 0));
    }

    /**
     * Files are scanned in order, and the first line containing any of the strings returns true; a
     * match cannot span two lines.
     */
    public static boolean contains(File[] files, String... what) throws IOException {
        for (File f : files) {
            try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
                String line = reader.readLine();
                while (line != null) {
                    final String useline = line;
                    if (Arrays.stream(what).anyMatch(s -> useline.contains(s))) {
                        return true;
                    }

                    line = reader.readLine();
                }
            }

        }

        return false;
    }

    public static String readAllSilently(File file, String silentValue) {
        try {
            return readAll(file);
        } catch (IOException ex) {
            return silentValue;
        }
    }

    /**
     * Deletes children depth-first before the directory itself. allMatch stops at the first child
     * that fails, so later children are not attempted and the directory stays. A directory that
     * cannot be listed returns false.
     */
    public static boolean deleteTree(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                return Arrays.stream(files)
                        .map(f -> FileUtil.deleteTree(f))
                        .allMatch(b -> b)
                        && file.delete();
            } else {
                return false;
            }
        } else {
            return file.delete();
        }
    }

}
