/*
 * Callback interface with two methods that receive device and session details; implementers decide
 * what to do with them.
 */
package app.text;

public interface ResultReporter {
    void onResult(String osVersion, byte[] fpBytes, String clientVersion, String deviceId, String deviceCapabilities, boolean[] flags);

    void onSessionInfo(String sessionCounter, String sdkVersion, String deviceId, int[] verboseFlags, String[] protocolVersions, String[] clientVersions, String[] sdkSchemaVersions);
}
