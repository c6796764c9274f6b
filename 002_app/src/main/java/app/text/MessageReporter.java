/*
 * Receives diagnostic messages by numeric tag, with an error code, or as failures.
 */
package app.text;

public interface MessageReporter {
    void report(int pTag, String pMessage);

    void reportWithCode(String pComponent, String pMessage, int pErrorCode);

    void reportFailure(String pComponent, String pMessage);
}
