/*
 * Callback interface for log messages, warnings and general log events, each at a level.
 */
package app.text;

public interface LogListener2
{
    public void onMessage(int level, String tag);

    public void onWarning(int level, String tag);

    public void fireLog(int level, String a, String b);
}
