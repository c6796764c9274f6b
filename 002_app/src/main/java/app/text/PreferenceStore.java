package app.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a value from the Windows registry with reg.exe; "" when it can't be read.
 */
public final class PreferenceStore {

    public static String getSetting(int hive, String key, String name) {
        String root = hive == 0x80000002 ? "HKLM" : "HKCU";
        try {
            Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", name).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+", 3);
                    if (parts.length == 3 && parts[0].equalsIgnoreCase(name)) {
                        return parts[1].equals("REG_DWORD") ? String.valueOf(Long.decode(parts[2])) : parts[2];
                    }
                }
            } finally {
                process.destroy();
            }
        } catch (IOException | NumberFormatException e) {
            // no registry here
        }
        return "";
    }
}
