package app.text;

/**
 * One header field: name and value.
 */
public class KeyValue {
    public String name;
    public String value;

    public KeyValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
