/*
 * A key/value pair held in two byte buffers, with minLength and maxLength fields; the
 * four-argument constructor appends both strings, and getKey and getValue read them back as
 * strings.
 */
package app.text;

public class StringOption extends BaseCredential {

  public ByteBuffer key = new ByteBuffer();
  public ByteBuffer value = new ByteBuffer();
  public int maxLength = 0;
  public int minLength = 2;

  public StringOption(String key, String value, int minLength, int maxLength) {
    this.key.append(key);
    this.value.append(value);
    this.maxLength = maxLength;
    this.minLength = minLength;
  }
  public String getKey(){
    return key.asString();
  }
  public String getValue(){
    return value.asString();
  }

  public StringOption(){}
}
