package app.text;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Growable content held as bytes and read as UTF-8 text. */
public class TextBuffer {
  public byte[] content = new byte[0];

  public void reset() {
    content = new byte[0];
  }

  public void setBytes(byte[] data) {
    content = data == null ? new byte[0] : data.clone();
  }

  public void setValue(String text) {
    setBytes(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
  }

  public void write(byte[] data) {
    if (data != null) {
      content = HeaderEncoder.concatBytes(content, data);
    }
  }

  public void append(String text) {
    write(text.getBytes(StandardCharsets.UTF_8));
  }

  public void append(char c) {
    append(String.valueOf(c));
  }

  public int length() {
    return content.length;
  }

  public byte[] toBytes() {
    return content.clone();
  }

  public byte[] getContent() {
    return content;
  }

  public boolean contentEquals(byte[] data) {
    return Arrays.equals(content, data);
  }

  public String getText() {
    return new String(content, StandardCharsets.UTF_8);
  }

  public String value() {
    return getText();
  }

  public String getValue() {
    return getText();
  }

  public String getCode() {
    return getText();
  }

  @Override
  public String toString() {
    return getText();
  }
}
