// Replacement for a CPU-info helper that no registry serves: description() gives the processor as
// /proc/cpuinfo describes it (its first "Hardware", "model name", "Processor" or "CPU part" line),
// "" when there is none.
package cpu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ProcCpuInfo {
    public static String description() {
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
