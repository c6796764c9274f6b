package app.text;

public class CloneableEntry2 implements Cloneable {
    public StringOption option;

    public CloneableEntry2(StringOption option) {
        this.option = option;
    }

    public Object clone() throws CloneNotSupportedException {
        return new CloneableEntry2((StringOption) this.option.clone());
    }
}
