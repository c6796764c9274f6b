/*
 * Declares callbacks that take message strings, some with a session, a priority and a timestamp
 * flag, plus key-value pairs, codes and arguments.
 */
package app.text;

public interface MessageSink {
    void onStart(String message);

    void onStop(String message);

    void onRecord(String session, String priority, String message, boolean addTimestamp);

    void onSkip(String message);

    void onCode(int code, String message);

    void onArgs(String message, String[] args);

    void onWarn(String message);

    void onInfo(String message);

    void onDebug(String message);

    void onPair(String key, String value);

    void onFile(String session, String priority, String message, boolean addTimestamp);

    void onKey(String key, String value);
}
