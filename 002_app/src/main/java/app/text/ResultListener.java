package app.text;

import java.util.EventListener;

/**
 * One callback per event kind; implementers must supply all six.
 */
public interface ResultListener extends EventListener{
    void onBlock(ResultEvent event);
    void onRecord(DataEvent2 event);
    void onSegment(StatusEvent2 event);
    void onChunk(ChunkEvent event);
    void onData(DataEvent event);
    void onResult(DataPacketIn event);
}
