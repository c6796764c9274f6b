/*
 * Declares callbacks for incoming and outgoing data packets, errors and log messages, on top of
 * SslListener2.
 */
package app.text;

public interface Marker extends SslListener2 {
  public void fireDataPacketIn(byte[] data);

  public void fireDataPacketOut(byte[] data);

  public void fireError(int errorCode, String description);

  public void fireLog(int logLevel, String message, String logType);
}
