/*
 * Receives events either as a code with detail text or as a long value with a code.
 */
package app.text;

public interface EventListener2 {

  void onEvent(int code, String detail);

  void onEvent(long value, int code);
}
