package app.text;

import java.util.EventObject;

/**
 * Event carrying an optional tag.
 */
public class ChunkEvent
extends EventObject {
    /** Tag of the event (default: null). */
    public String tag = null;

    /**
     * Creates a new ChunkEvent.
     *
     * @param source the event source
     */
    public ChunkEvent(Object source) {
        super(source);
    }
}
