// Replacement for a CPU-info helper that no registry serves: a() gives the processor's description
// from /proc/cpuinfo (its first "Hardware", "model name", "Processor" or "CPU part" line), "" when
// there is none.
package b8;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class a_2 {
    public static String a() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] pair = line.split(":", 2);
                String key = pair[0].trim();
                if (pair.length == 2 && (key.equals("Hardware") || key.equals("model name") || key.equals("Processor") || key.equals("CPU part"))) {
                    return pair[1].trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
