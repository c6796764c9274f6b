package com.alrovan.ipworks3ds.sdk;

import android.text.TextUtils;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import nts.Strings;

/**
 * Class containing a set of configuration parameters, used for initializing the SDK.
 */
public class ConfigParameters {
    public final TreeSet<Param> params = new TreeSet<>();

    /**
     * Add configuration parameter. If a value with the same coordinates (group+name) already exists, it is replaced with the new one.
     *
     * @param group Parameter group name. Can be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @param name  Parameter name. Should not be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @param value Parameter value. Can be null or empty.
     * @throws InvalidInputException if the name is null
     */
    public void addParam(String group, String name, String value) throws InvalidInputException {
        Param param = new Param(group, name, value);
        if (param.name == null) {
            throw new InvalidInputException(Strings.get(0, 20, 27));
        }

        params.remove(param);
        params.add(param);
    }

    /**
     * Retrieve the value for the parameter with the specified coordinates (group+name)
     *
     * @param group Parameter group name. Can be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @param name  Parameter name. Should not be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @return Parameter value, empty if no parameter found
     * @throws InvalidInputException if the the name is null
     */
    public synchronized String getParamValue(String group, String name) throws InvalidInputException {
        Param param = new Param(group, name, "");
        if (param.name == null) {
            throw new InvalidInputException(Strings.get(20, 20, 27));
        }

        Param found = params.ceiling(param);
        if ((found == null || found.compareTo(param) != 0) && group != null) {
            return getParamValue(null, name);
        }
        return found == null || found.compareTo(param) != 0 ? "" : found.value;
    }

    /**
     * Remove configuration parameter.
     *
     * @param group Parameter group name. Can be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @param name  Parameter name. Should not be null or empty. For examples, see static members of the {@link com.alrovan.ipworks3ds.sdk.ConfigParameters.Builder} class.
     * @return the name of the parameter if it has been removed, empty ("") otherwise
     * @throws InvalidInputException if the the name is null
     */
    public synchronized String removeParam(String group, String name) throws InvalidInputException {
        Param param = new Param(group, name, "");
        if (param.name == null) {
            throw new InvalidInputException(Strings.get(40, 20, 49));
        }

        Param found = params.ceiling(param);
        if (found == null || found.compareTo(param) != 0) {
            return "";
        }

        params.remove(found);
        return found.name;
    }

    /**
     * Retrieve all parameters for the specified group.
     *
     * @param group parameter group name
     * @return a map of parameter (name-value) pairs
     */
    public Map<String, String> getGroup(String group) {
        Map<String, String> result = new HashMap<>();
        for (Param param : params) {
            if (param.matchesGroup(group)) {
                result.put(param.name, param.value);
            }
        }
        return result;
    }

    /**
     * Get a list of names of all parameters in the specified group.
     *
     * @param group parameter group name
     * @return list of parameter names in that group
     */
    public List<String> getParamNamesInGroup(String group) {
        List<String> result = new ArrayList<>();
        for (Param param : params) {
            if (param.matchesGroup(group)) {
                result.add(param.name);
            }
        }
        return result;
    }

    /**
     * Class to build and validate {@link com.alrovan.ipworks3ds.sdk.ConfigParameters}.
     * <pre>
     *      DirectoryServerInfo dsInfo1 = new DirectoryServerInfo(RID1, PublicKey1, CA1);
     *      DirectoryServerInfo dsInfo2 = new DirectoryServerInfo(RID2, PublicKey2, CA2);
     *      DirectoryServerInfo dsInfo3 = new DirectoryServerInfo(RID3, PublicKey3, CA3);
     *
     *      List<DirectoryServerInfo> dsInfoList = new ArrayList<>();
     *      dsInfoList.add(dsInfo1);
     *      dsInfoList.add(dsInfo2);
     *      dsInfoList.add(dsInfo3);
     *      String runtimeLicense = "MYRUNTIMEKEY";
     *
     *
     *      Builder b = new Builder(dsInfoList, runtimeLicense);
     *      b.deviceParameterBlacklist(deviceParamBlacklist)
     *           .trustedAppStores(trustedAppStores)
     *           .maliciousApps(maliciousApps);
     *
     *      ConfigParameters cfg = b.build();
     * </pre>
     */
    public static final class Builder {
        public static final String GROUP_DIRECTORY_SERVER_KEY = Strings.get(60, 6, 48);
        public static final String GROUP_DIRECTORY_SERVER_CA = Strings.get(66, 5, 43);
        public static final String GROUP_TRUSTED_APP_STORES = Strings.get(71, 16, 46);
        public static final String GROUP_DEVICE_PARAMETER_BLACK_LIST = Strings.get(87, 24, 39);
        public static final String GROUP_MALICIOUS_APPS = Strings.get(111, 13, 124);
        public static final String GROUP_CLIENT_CONFIG = Strings.get(124, 12, 8);

        public static final String APP_SIGNATURE = Strings.get(136, 12, 33);
        public static final String APP_SHA256_HASH_VALUE = Strings.get(148, 18, 110);
        public static final String RUNTIME_LICENSE = Strings.get(166, 14, 61);

        public final List<DirectoryServerInfo> directoryServerInfos;
        public List<String> deviceParameterBlacklist;
        public List<String> trustedAppStores;
        public List<String> maliciousApps;
        public List<String> clientConfig;
        public String appSignature;
        public String appSha256HashValue;
        public String runtimeLicense;

        /**
         * Class Constructor
         *
         * @param directoryServerInfos Array of {@link DirectoryServerInfo} objects
         * @param runtimeLicense       Runtime License
         */
        public Builder(final List<DirectoryServerInfo> directoryServerInfos,
                       final String runtimeLicense) {
            this.directoryServerInfos = directoryServerInfos;
            this.runtimeLicense = runtimeLicense;
        }

        public static void putAll(ConfigParameters cfg, String suffix, List<String> list) {
            if (list == null) {
                return;
            }

            for (String key : list) {
                putParam(cfg, suffix, key, null);
            }
        }

        public static void putParam(ConfigParameters cfg, String group, String key, String value) {
            if (key == null) {
                return; // entries without a name are skipped
            }

            cfg.addParam(group, key, value);
        }

        /**
         * Build and validate the parameters
         *
         * @return Configuration Object
         */
        public ConfigParameters build() {
            if (directoryServerInfos == null || directoryServerInfos.size() == 0) {
                throw new InvalidInputException(Strings.get(180, 41, 3));
            }

            final ConfigParameters cfg = new ConfigParameters();
            for (DirectoryServerInfo info : directoryServerInfos) {
                putParam(cfg, GROUP_DIRECTORY_SERVER_KEY, info.getRID(), info.getPublicKey());
                putParam(cfg, GROUP_DIRECTORY_SERVER_CA, info.getRID(), info.getCA());
            }

            putAll(cfg, GROUP_DEVICE_PARAMETER_BLACK_LIST, deviceParameterBlacklist);
            putAll(cfg, GROUP_TRUSTED_APP_STORES, trustedAppStores);
            putAll(cfg, GROUP_MALICIOUS_APPS, maliciousApps);
            putParam(cfg, null, APP_SIGNATURE, appSignature);
            putParam(cfg, null, APP_SHA256_HASH_VALUE, appSha256HashValue);
            putAll(cfg, GROUP_CLIENT_CONFIG, clientConfig);
            putParam(cfg, null, RUNTIME_LICENSE, runtimeLicense);

            return cfg;
        }

        /**
         * Device Parameters required to be avoided by the consumer app
         *
         * @param deviceParameterBlacklist List of device parameters (i.e. IMEI,..)
         * @return Config Builder
         */
        public Builder deviceParameterBlacklist(final List<String> deviceParameterBlacklist) {
            this.deviceParameterBlacklist = deviceParameterBlacklist;
            return this;
        }

        /**
         * List of trusted app stores
         *
         * @param trustedAppStores Trusted app stores
         * @return Config Builder
         */
        public Builder trustedAppStores(final List<String> trustedAppStores) {
            this.trustedAppStores = trustedAppStores;
            return this;
        }

        /**
         * List of apps considered malicious
         *
         * @param maliciousApps List of malicious apps
         * @return Config Builder
         */
        public Builder maliciousApps(final List<String> maliciousApps) {
            this.maliciousApps = maliciousApps;
            return this;
        }

        /**
         * the signature of the client app
         *
         * @param appSignature Signature
         * @return Config Builder
         */
        public Builder appSignature(final String appSignature) {
            this.appSignature = appSignature;
            return this;
        }

        /**
         * @param clientConfig Client Config Parameters
         * @return Config Builder
         */
        public Builder clientConfig(final List<String> clientConfig) {
            this.clientConfig = clientConfig;
            return this;
        }
    }

    /**
     * Directory Server Information parameters
     */
    public static final class DirectoryServerInfo {
        public final String rid;
        public final String publicKey;
        public final String ca;

        /**
         * Create a new DirectoryServerInfo object
         *
         * @param rid       A card brand's registered application provider identifier
         * @param publicKey The directory server unique public key
         * @param ca        the directory server trusted Certificate Authorities (CA), joined with newlines
         */
        public DirectoryServerInfo(final String rid, final String publicKey, final String[] ca) {
            this.rid = rid;
            this.publicKey = publicKey;
            this.ca = TextUtils.join("\n", ca);
        }

        /**
         * Create a new DirectoryServerInfo object
         *
         * @param rid       A card brand's registered application provider identifier
         * @param publicKey The directory server unique public key
         * @param ca        the directory server unique trusted Certificate Authority (CA)
         */
        public DirectoryServerInfo(final String rid, final String publicKey, final String ca) {
            this.rid = rid;
            this.publicKey = publicKey;
            this.ca = ca;
        }

        public String getRID() {
            return rid;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public String getCA() {
            return ca;
        }
    }


    public static class Param implements Comparable<Param> {
        public final String group;
        public final String name;
        public final String value;

        public Param(final String group, final String name, final String value) {
            this.group = group;
            this.name = name;
            this.value = value;
        }

        @Override
        public int compareTo(Param p) {
            int result = 0;

            if (group == null) {
                if (p.group != null) {
                    return -1;
                }
            } else if (p.group == null) {
                return 1;
            } else {
                result = group.compareTo(p.group);
            }

            return result != 0 ? result : name.compareToIgnoreCase(p.name);
        }

        public boolean matchesGroup(String group) {
            return (this.group == null && group == null) ||
                    (group != null && group.equals(this.group));
        }
    }
}
