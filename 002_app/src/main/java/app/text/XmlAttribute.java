/*
 * An attribute with a value and a prefix that can be compared directly against a string and
 * rendered as text. Comparison with a String uses either the prefixed form or the bare value;
 * every other comparison falls back to the base class.
 */
package app.text;

public class XmlAttribute extends BaseCredential {
    public String   value;
    public String prefix;


    public XmlAttribute() {
        // Empty strings rather than null keep equals and toString from dereferencing null.
        this.value = "";
        this.prefix = "";
    }

    public XmlAttribute(String value, String prefix) {
        this.value = value;
        this.prefix = prefix;
    }


    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            String other = (String)o;
            // A colon after the first character selects the prefixed form: with prefix "xml" and
            // value "lang", both "xml:lang" and "lang" match, while ":lang" is compared against
            // the bare value and does not.
            if (other.indexOf(":") > 0) {
                return other.equals(this.prefix + ":" + this.value);
            } else {
                return other.equals(this.value);
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(SdkSupport.inlineText("@TVUOrfdg}", 0, 5, 61));
        // The ":prefix" part is omitted when the prefix equals a fixed text; a null prefix would
        // throw here.
        if (!this.prefix.equals(SdkSupport.inlineText("@TVUOrfdg}", 5, 5, 10))) {
            sb.append(MessageBuilder.newBuilder(":").append(this.prefix).toString());
        }
        sb.append(MessageBuilder.newBuilder("=\"")
                .append(this.value)
                .append("\"").toString());
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
