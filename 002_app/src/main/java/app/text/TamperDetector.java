package app.text;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static environment checks: debugging, stack and class markers, build tags,
 * installed packages and the installing store. Each hit is reported with a short code.
 */
public class TamperDetector {

    public static boolean tamperDetected = false;

    /**
     * Returns {@code true} when {@link #isHooked()} finds a marker, the app is debuggable
     * or a debugger is attached.
     */
    public static boolean isDebugged(Context context) {
        boolean debugged = isHooked() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || Debug.isDebuggerConnected();
        if (debugged) {
            reportTamper("10");
        }
        return debugged;
    }

    /**
     * Looks for known markers in the current stack trace, among loadable classes and in a
     * file named after the process id.
     *
     * @return {@code true} if any marker is found.
     */
    public static boolean isHooked() {
        // Stack frames: a listed package prefix, or the watched class appearing twice.
        {
            StackTraceElement[] frames = new Exception("").getStackTrace();
            boolean hit = false;
            String watchedClass = StringDecoder.formatCodes(1373, 34, 67);
            int watchedCount = 0;
            List<String> suspects = getSuspectPackages();
            for (StackTraceElement ste : frames) {
                for (String marker : suspects) {
                    if (ste.getClassName().startsWith(marker)) {
                        hit = true;
                        break;
                    }
                }
                if (hit) {
                    reportTamper("09");
                    break;
                }
                if (watchedClass.equals(ste.getClassName()) && ++watchedCount == 2) {
                    hit = true;
                    break;
                }
            }
            if (hit) {
                return true;
            }
        }

        // Classes that can be loaded by name.
        {
            boolean hooked = false;
            for (String className : new String[]{StringDecoder.formatCodes(1466, 36, 16), StringDecoder.formatCodes(1502, 36, 96)}) {
                try {
                    Class.forName(className);
                    hooked = true;
                    break;
                } catch (Exception ignored) {
                }
            }
            if (hooked) {
                return true;
            }
        }

        // Lines of a file named after the process id.
        {
            Set<String> entries = new HashSet<>();
            String path = StringDecoder.formatCodes(1407, 6, 22) + android.os.Process.myPid() + StringDecoder.formatCodes(1413, 5, 60);
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String normal = line.toLowerCase();
                    if (normal.contains(StringDecoder.formatCodes(1418, 5, 102))) {
                        return true;
                    }
                    if (line.endsWith(StringDecoder.formatCodes(1423, 3, 94)) || line.endsWith(StringDecoder.formatCodes(1426, 4, 70))) {
                        entries.add(line.substring(line.lastIndexOf(" ") + 1));
                    }
                }

                String primaryMarker = StringDecoder.formatCodes(1430, 20, 58);
                String secondaryMarker = StringDecoder.formatCodes(1450, 16, 1);
                for (String entry : entries) {
                    if (entry.contains(primaryMarker) || entry.contains(secondaryMarker)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A file that cannot be read counts as no finding.
                return false;
            }
        }

        return false;
    }

    /**
     * Passes a detection code to the current session's log, if there is a session.
     *
     * @param detector short detection code
     */
    public static void reportTamper(String detector) {

        ThreeDsClient s = LoggerHolder.INSTANCE.session;
        if (s != null) {
            s.log(2, detector, "SW");
        }
    }

    /**
     * Returns {@code true} when {@link Build#TAGS} contains a known marker.
     */
    public static boolean hasFlaggedBuildTags() {
        String tags = Build.TAGS;
        boolean flagged = tags != null && tags.contains(StringDecoder.formatCodes(1538, 9, 39));
        if (flagged) {
            reportTamper("08");
        }
        return flagged;
    }

    /**
     * Returns {@code true} when any entry of {@code disallowedPackages}, or of the
     * built-in suspect list, is installed on the device.
     */
    public static boolean hasMaliciousApp(Context context, List<String> disallowedPackages) {
        List<String> known = new ArrayList<>();
        if (disallowedPackages != null) {
            known.addAll(disallowedPackages);
        }
        known.addAll(getSuspectPackages());

        boolean found = false;
        int[] kidx = new int[1];
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                for (String pkg : known) {
                    if (app.packageName.equals(pkg)) {
                        found = true;
                        kidx[0] = known.indexOf(pkg);
                        break;
                    }
                }
                if (found) break;
            }
        }
        if (found) {
            reportTamper(MessageBuilder.newBuilder("04, ").append(kidx[0]).toString());
        }
        return found;
    }

    /**
     * Returns {@code true} when the app's installer is one of {@code validInstallers}
     * (plus a built-in entry when {@code includeExtraInstaller} is set); reports a code otherwise.
     */
    public static boolean isInstallerTrusted(Context context, List<String> validInstallers, boolean includeExtraInstaller) {
        List<String> valid = new ArrayList<>();
        if (validInstallers != null) {
            valid.addAll(validInstallers);
        }
        if (includeExtraInstaller) {
            valid.addAll(Collections.singletonList(StringDecoder.formatCodes(2045, 19, 21)));
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            reportTamper("02");
            return false;
        }
        String installerPackageName = pm.getInstallerPackageName(context.getPackageName());

        if (installerPackageName == null || installerPackageName.isEmpty()) {
            reportTamper("02");
            return false;
        }

        for (String allowed : valid) {
            if (allowed.equals(installerPackageName)) {
                return true;
            }
        }
        reportTamper("01");

        return false;
    }

    /**
     * Package names matched against stack frames and installed applications.
     */
    public static List<String> getSuspectPackages() {
        return Arrays.asList(StringDecoder.formatCodes(1567, 22, 120), StringDecoder.formatCodes(1589, 32, 114), StringDecoder.formatCodes(1621, 20, 126));
    }

}
