/*
 * Declares callbacks for coded messages, header entries and parsed header pairs.
 */
package app.text;

public interface Reporter {
    void reportCode(int code, String message);

    void onHeaderEntry(String context, String message, int position);

    void onHeaderParsed(String key, String value);
}
