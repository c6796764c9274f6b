package app.text;

public interface ProgressReporter
{
    public abstract void reportProgress(long current, int unit);

    public abstract void logMessage(int level, String message);
}
