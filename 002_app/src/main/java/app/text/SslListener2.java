package app.text;

/**
 * Listener interface defining SSL session event callbacks.
 */
public interface SslListener2 {

  /**
   * status is an array, so the implementation can set its elements and the caller sees the change.
   */
  public void fireSSLServerAuthentication(byte[] certificate, String host, String subjectdn, String issuerdn, boolean[] status);

  public void fireSSLStatus(String status);

}
