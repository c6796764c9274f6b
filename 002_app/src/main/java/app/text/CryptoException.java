/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package app.text;

public class CryptoException extends Exception {

  public CryptoException(String msg) {
    super(msg);
  }
}
