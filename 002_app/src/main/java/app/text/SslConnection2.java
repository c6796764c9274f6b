package app.text;

import java.util.Hashtable;

/**
 * Sends length-prefixed records through a FtpConnection aimed at the channel's remote host and port.
 */
public class SslConnection2 implements KeyedHash {

  /** Prepends a 4-byte length to the data and writes it to the channel's remote host and port. */
  public void writeRecord(byte[] data, int length) throws CodecException {
    // Null data or zero length returns before the engine is touched.
    if (data == null || length == 0) {
      return;
    }
    
    // Prepend 4-byte length header 
    byte[] withLength = HeaderEncoder.concatBytes(HeaderEncoder.intToBytes4(length), data);
    // The count now covers header plus length; e.g. length 10 writes 14 bytes, so data beyond
    // length is not sent.
    length += 4;
    
    // Determine target
    String targetHost = channel.remoteHost;
    int targetPort = channel.remotePort;
    
    handshakeEngine.waitState = 0;
    if (handshakeEngine.isLoggedIn()) {
      // A logged-in engine aimed elsewhere is disabled, retargeted, then enabled again.
      if (!handshakeEngine.host.equals(targetHost) || handshakeEngine.port != targetPort) {
        // Retarget the engine
        sendStatusRequest(false);
        handshakeEngine.setProxyHost(targetHost);
        handshakeEngine.setPort(targetPort);
        sendStatusRequest(true);
      }
    } else {
      // When not logged in, the target is set and the engine enabled before this write.
      handshakeEngine.setProxyAddress(channel.getDefaultPath());
      handshakeEngine.setProxyHost(channel.getHostAddress());
      handshakeEngine.setProxyHost(targetHost);
      handshakeEngine.setPort(targetPort);
      sendStatusRequest(true);
    }
    
    handshakeEngine.writeBytes(withLength, 0, length);
  }

  public void onStatus(String msg, int statusCode, String detail) {
  }

  public void onError(int errorCode, String msg) {
  }

  public void onInfo(int code, String msg) {
  }

  public void onConnected() {
  }

  public FtpConnection handshakeEngine = null;
  public SecureChannel channel = null;

  public Hashtable attributes = new Hashtable();

  public LogListener2 listener = null;

  public boolean connected = false;

  @Override
  public void fireSSLStatus(String msg) {
  }

  @Override
  public void fireSSLServerAuthentication(byte[] certData, String certHash, String subject, String issuer, boolean[] accepted) {
  }

  public SslConnection2(Object listener, Object sslConfig, SecureChannel ch) {
    channel = ch;
    if (listener instanceof LogListener2) {
      this.listener = (LogListener2) listener;
    }
    handshakeEngine = new FtpConnection(this, null, sslConfig);
  }

  /** Sets the engine's enabled flag under a 60 timeout, then restores the channel's timeout. */
  public final void sendStatusRequest(boolean enable) {
    // The 60 timeout applies only to the update; the channel's timeout is restored after it.
    handshakeEngine.setTimeout(60);
    handshakeEngine.updateSession(enable);
    handshakeEngine.setTimeout(channel.timeout);
  }
}
