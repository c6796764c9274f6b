package app.text;

/**
 * Byte destination taking array writes and reporting a long position.
 */
public interface PositionedSink
{

    public abstract void write(byte b[], int i, int j);

    public abstract long getPosition();
}
