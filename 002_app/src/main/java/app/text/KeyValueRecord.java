package app.text;

/**
 * One entry of the challenge select info: the name the ACS gets back and the text the screen shows.
 */
public class KeyValueRecord implements Cloneable {
    public Ref nameRef;
    public Ref typeRef;

    public KeyValueRecord() {
        this("", "");
    }

    public KeyValueRecord(String name, String text) {
        this.nameRef = new Ref(name);
        this.typeRef = new Ref(text);
    }

    public Object clone() throws CloneNotSupportedException {
        return new KeyValueRecord(nameRef.text, typeRef.text);
    }

    public static class Ref {
        public final String text;

        public Ref(String text) {
            this.text = text;
        }

        public String getName() {
            return text;
        }

        public String getType() {
            return text;
        }
    }
}
