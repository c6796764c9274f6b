package app.text;

/**
 * Callback for numeric progress with a unit, and leveled text messages.
 */
public interface ProgressReporter
{
    public abstract void onProgress(long current, int unit);

    public abstract void onMessage(int level, String message);
}
