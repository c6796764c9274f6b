/*
 * A plain holder for a label with prefix, suffix and display text; the shorter constructors set an
 * empty prefix and suffix, and the one-argument form copies the label into text.
 */
package app.text;

public class LabelSet {
  public String label;
  public String text;
  public String prefix;
  public String suffix;

  public LabelSet(String label) {
    this.label = label;
    this.prefix = "";
    this.suffix = "";
    this.text = label;
  }
  public LabelSet() {
    label = "";
    prefix = "";
    suffix = "";
    text = "";
  }
  public LabelSet(String prefix, String label, String suffix, String text) {
    this.label = label;
    this.prefix = prefix;
    this.suffix = suffix;
    this.text = text;
  }
}
