package app.text;

public interface Reporter {
    void reportCode(int code, String message);

    void reportAt(String context, String message, int position);

    void reportPair(String key, String value);
}
