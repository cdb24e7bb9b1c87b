/*
 * Checks for root by running "id" through su and reading the first output line; any exception,
 * including the one exec throws when su can't be started, gives false.
 */
package app.touch.macro;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The root shell of touch mode 3.
 */
public abstract class RootShell {

    /**
     * True when "su" runs a command as uid 0.
     */
    public static boolean hasRoot() {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                // Both conditions are needed: a zero exit code and "uid=0" in the first line. With
                // no output, readLine returns null and the result is false.
                return process.waitFor() == 0 && line != null && line.contains("uid=0");
            }
        } catch (Exception e) {
            return false;
        }
    }
}
