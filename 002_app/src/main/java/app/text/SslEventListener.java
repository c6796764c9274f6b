package app.text;

/**
 * Callbacks receiving byte data and errors.
 */
public interface SslEventListener {

  void onHandshakeData(byte[] data);

  void onRecordData(byte[] data);

  /**
   * Errors come as a numeric code plus a message.
   */
  void onError(int code, String message);
}
