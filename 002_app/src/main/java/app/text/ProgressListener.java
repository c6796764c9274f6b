package app.text;

/** Listener for status notifications. */
public interface ProgressListener {
    void emit(int id, String message);

    void emitCount(long count, int id);
}
