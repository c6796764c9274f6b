package app.text;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {

    // Wipes the data an item holds (a pending device parameter or warning) or closes a stream.
    public static void closeStreams(Object item) {
        if (item instanceof CloneableEntry2) {
            StringOption option = ((CloneableEntry2) item).option;
            option.key.clear();
            option.value.clear();
        } else if (item instanceof Closeable) {
            try {
                ((Closeable) item).close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
