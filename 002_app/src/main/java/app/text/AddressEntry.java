package app.text;

public class AddressEntry implements Cloneable {
    public KeyStoreEntry entry;

    public AddressEntry(KeyStoreEntry entry) {
        this.entry = entry;
    }

    public AddressEntry(int type, String store, String password, String name) {
        this(new KeyStoreEntry(type, store, password, name));
    }

    public Object clone() throws CloneNotSupportedException {
        return new AddressEntry((KeyStoreEntry) this.entry.clone());
    }
}
