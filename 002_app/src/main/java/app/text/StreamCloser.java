package app.text;

public final class StreamCloser {

    // Wipes the data a pending item (a device parameter or warning) holds.
    public static void closeStreams(CloneableEntry2 item) {
        item.option.key.clear();
        item.option.value.clear();
    }
}
