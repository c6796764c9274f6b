package app.text;

import java.security.MessageDigest;
import java.util.Base64;

/**
 * Encoder operation: run(2) encodes sourceBytes into resultBytes, run(1) decodes resultBytes into
 * sourceBytes. Operations: 1 base64, 6 MD5 hash, 8 hex, 14 base64url (no padding).
 */
public class MailCodec {
  public int operation = 1;
  public int lineLength = 76;
  public boolean useCrLf = true;
  public boolean upperCaseHex = false;
  public boolean useBase64 = true;
  public boolean progressEnabled = true;
  public byte[] sourceBytes = new byte[0];
  public byte[] resultBytes = new byte[0];

  public MailCodec(Object owner, Object lock) {
  }

  public void setSource(byte[] data, int offset, int len) {
    this.sourceBytes = HeaderEncoder.copyRange(data, offset, len);
  }

  public void setResult(byte[] data, int offset, int len) {
    this.resultBytes = HeaderEncoder.copyRange(data, offset, len);
  }

  // safe characters only matter to quoted-printable, which this codec does not do
  public void setSafeChar(char c, boolean safe) {
  }

  public void run(int direction) throws CodecException {
    try {
      if (direction == 2) {
        this.resultBytes = encode(this.sourceBytes);
      } else {
        this.sourceBytes = decode(this.resultBytes);
      }
    } catch (CodecException e) {
      throw e;
    } catch (Exception e) {
      throw new CodecException(e);
    }
  }

  private byte[] encode(byte[] data) throws Exception {
    switch (this.operation) {
      case 1:
        return this.lineLength > 0
            ? Base64.getMimeEncoder(this.lineLength, this.useCrLf ? new byte[] {13, 10} : new byte[] {10}).encode(data)
            : Base64.getEncoder().encode(data);
      case 6:
        return MessageDigest.getInstance("MD5").digest(data);
      case 8:
        return hexEncodeAll(data, this.upperCaseHex);
      case 14:
        return Base64.getUrlEncoder().withoutPadding().encode(data);
      default:
        throw new CodecException(500, "unsupported operation " + this.operation);
    }
  }

  private byte[] decode(byte[] data) throws Exception {
    switch (this.operation) {
      case 1:
        return Base64.getMimeDecoder().decode(data);
      case 8:
        byte[] out = new byte[data.length / 2];
        int n = 0, hi = -1;
        for (byte b : data) {
          int d = Character.digit((char) b, 16);
          if (d < 0) continue;
          if (hi < 0) {
            hi = d;
          } else {
            out[n++] = (byte) (hi << 4 | d);
            hi = -1;
          }
        }
        return HeaderEncoder.copyRange(out, 0, n);
      case 14:
        return Base64.getUrlDecoder().decode(new String(data, "US-ASCII").trim());
      default:
        throw new CodecException(500, "unsupported operation " + this.operation);
    }
  }

  public static byte[] hexEncodeAll(byte[] data, boolean upperCase) {
    String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
    byte[] out = new byte[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      out[2 * i] = (byte) digits.charAt((data[i] >> 4) & 15);
      out[2 * i + 1] = (byte) digits.charAt(data[i] & 15);
    }
    return out;
  }
}
