/*
 * Wraps a KeyValueRecord as cipher state. clone builds a new context around the record's own
 * clone() result instead of sharing the reference.
 */
package app.text;

public class CipherContext2
    implements Cloneable {
    public KeyValueRecord state;

    public CipherContext2() {
        super();
        this.state = null;
        this.state = new KeyValueRecord();
    }

    public CipherContext2(KeyValueRecord pState) {
        super();
        this.state = null;
        this.state = pState;
    }

    public Object clone() throws CloneNotSupportedException {
        return new CipherContext2((KeyValueRecord) this.state.clone());
    }
}
