/*
 * Models a named, namespaced attribute with an optional prefix and a value. Equality ignores
 * prefix and value when comparing two attributes, and it can also compare against a plain string.
 */
package app.text;

public class Attribute extends BaseCredential {

  public String name = "";
  public String namespace = "";
  public String prefix = "";
  public String value = "";

  /**
   * Arguments are stored as given; equals, hashCode and toString dereference all of them, so none
   * may be null.
   */
  public Attribute(String name, String namespace, String prefix, String value) {
    this.name = name;
    this.namespace = namespace;
    this.prefix = prefix;
    this.value = value;
  }

  public Attribute() {
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof String) {
      String test = (String) other;
      // A colon past index 0 means a qualified name, so "x:id" matches prefix "x" with name "id".
      // A string with no colon, or one starting with a colon, is compared against the bare name
      // only.
      return test.indexOf(":") > 0 ? test.equals(prefix + ":" + name) : test.equals(name);
    } else if (other instanceof Attribute) {
      Attribute a = (Attribute) other;
      // Two attributes with the same namespace and name are equal even when their prefixes or
      // values differ.
      return namespace.equals(a.namespace) && name.equals(a.name);
    }
    return super.equals(other);
  }

  @Override
  public int hashCode() {
    // Built from the same two fields that equals compares between attributes, so equal attributes
    // hash alike.
    return 31 * namespace.hashCode() + name.hashCode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (prefix.length() > 0)
      sb.append(prefix + ":");
    // Pick a quote char that poses less of a conflict
    // with what's embedded in the given value
    int quote = value.indexOf("\"") >= 0 ? '\'' : '"';
    // For the value a"b the result is name='a"b', with single quotes because the value holds a
    // double quote.
    sb.append(name + "=" + (char) quote + value + (char) quote);
    return sb.toString();
  }

    @Override
    public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
