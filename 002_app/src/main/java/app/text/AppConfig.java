/*
 * Reads security toggles, parameter groups and licence values from a ConfigParameters instance
 * once, in the constructor, and keeps them in final fields; only warnings and accentColor can
 * change afterwards. Each toggle goes through parseFlag with its own default. Debugging, root and
 * hooking are disallowed when unset, while emulators and installers are allowed when unset.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.ConfigParameters;

import java.util.List;
import java.util.Map;

/**
 * Security toggles and parameter groups read from {@link ConfigParameters}.
 */
public class AppConfig {

    // Config parameter keys.
    public static final String DEBUG_PARAM = StringDecoder.decodeStringD(0, 41, 38);
    public static final String ROOT_PARAM = StringDecoder.decodeStringD(41, 30, 68);
    public static final String EMULATOR_PARAM = StringDecoder.decodeStringD(71, 22, 45);
    public static final String HOOK_PARAM = StringDecoder.decodeStringD(93, 26, 79);
    public static final String INSTALLER_PARAM = StringDecoder.decodeStringD(119, 29, 112);
    public static final String LICENSE_KEY_PARAM = StringDecoder.decodeStringD(148, 16, 100);

    public final boolean rootAllowed;
    public final boolean emulatorAllowed;
    public final boolean debugAllowed;
    public final boolean hookAllowed;
    public final boolean installerAllowed;

    /** Names of the client config parameters. */
    public final List<String> clientConfigNames;
    /** Names of the blacklisted device parameters. */
    public final List<String> deviceBlackList;
    /** Directory server key group. */
    public final Map<String, String> directoryServerKeys;
    /** Directory server CA group. */
    public final Map<String, String> directoryServerCas;

    public final List<String> trustedAppStores;
    public final List<String> maliciousApps;

    public final String runtimeLicense;
    public final String appSignature;
    public final String licenseKey;

    /** Read by ChallengeProgressDialog: keep dialogs up for their minimum time; progress bar colour (null: the theme colour). */
    public boolean warnings = false;
    public String accentColor = null;

    /**
     * All reads here pass a null group to getParamValue for single values, while the lists and
     * maps come from the named builder groups.
     */
    public AppConfig(ConfigParameters cp) {
        debugAllowed = parseFlag(cp.getParamValue(null, DEBUG_PARAM), false);
        rootAllowed = parseFlag(cp.getParamValue(null, ROOT_PARAM), false);
        // The fallback here is true, so a missing or unrecognised value leaves emulators allowed,
        // unlike the debug, root and hook flags.
        emulatorAllowed = parseFlag(cp.getParamValue(null, EMULATOR_PARAM), true);
        hookAllowed = parseFlag(cp.getParamValue(null, HOOK_PARAM), false);
        installerAllowed = parseFlag(cp.getParamValue(null, INSTALLER_PARAM), true);

        // These lists hold only parameter names in each group, while the two directory server
        // groups below are read as whole name-to-value maps.
        clientConfigNames = cp.getParamNamesInGroup(ConfigParameters.Builder.GROUP_CLIENT_CONFIG);
        directoryServerKeys = cp.getGroup(ConfigParameters.Builder.GROUP_DIRECTORY_SERVER_KEY);
        directoryServerCas = cp.getGroup(ConfigParameters.Builder.GROUP_DIRECTORY_SERVER_CA);
        deviceBlackList = cp.getParamNamesInGroup(ConfigParameters.Builder.GROUP_DEVICE_PARAMETER_BLACK_LIST);

        trustedAppStores = cp.getParamNamesInGroup(ConfigParameters.Builder.GROUP_TRUSTED_APP_STORES);
        maliciousApps = cp.getParamNamesInGroup(ConfigParameters.Builder.GROUP_MALICIOUS_APPS);

        runtimeLicense = cp.getParamValue(null, ConfigParameters.Builder.RUNTIME_LICENSE);
        appSignature = cp.getParamValue(null, ConfigParameters.Builder.APP_SIGNATURE);
        licenseKey = cp.getParamValue(null, LICENSE_KEY_PARAM);
        cp.getParamValue(null, ConfigParameters.Builder.APP_SHA256_HASH_VALUE);
    }

    /**
     * Parses a true/false-like word; null, empty or unknown values give the supplied fallback.
     */
    public final boolean parseFlag(String raw, boolean fallback) {
        // The null check must come first because length and toLowerCase would throw on null; an
        // empty value counts as unset.
        if (raw == null || raw.length() == 0) {
            return fallback;
        }
        // Lowercasing and trimming make the match tolerant, so " No " becomes "no" and yields
        // false; a value of only spaces becomes empty, matches nothing and falls through to the
        // fallback.
        String normalised = raw.toLowerCase().trim();
        if (normalised.equals(StringDecoder.decodeStringD(164, 4, 6)) || normalised.equals("1") || normalised.equals(StringDecoder.decodeStringD(168, 3, 43))) {
            return true;
        }
        if (normalised.equals(StringDecoder.decodeStringD(171, 5, 83)) || normalised.equals("0") || normalised.equals("no")) {
            return false;
        }

        // Any other word, such as "maybe", is treated like a missing value and returns the
        // caller's default rather than false.
        return fallback;
    }
}
