/*
 * Holds five separate byte arrays of key material, each null until it is assigned.
 */
package app.text;

public class SignatureParams {
  public byte[] masterSecret = null;
  public byte[] clientWriteKey = null;
  public byte[] serverWriteKey = null;
  public byte[] clientIv = null;
  public byte[] serverIv = null;

  public SignatureParams() {
    super();
  }
}
