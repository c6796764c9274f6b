package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpConnectionTest {

  private static final String PING = "ping from client";
  private static final String PONG = "pong from server";

  /** Takes the SSL events; the listener decides whether the server certificate is accepted. */
  static class Events implements SslListener2 {
    final Vector<String> status = new Vector<>();
    final Vector<String> subjects = new Vector<>();
    boolean accept = true;

    @Override
    public void fireSSLServerAuthentication(byte[] certificate, String subject, String issuer, String check, boolean[] accepted) {
      subjects.add(subject);
      accepted[0] = accept;
    }

    @Override
    public void fireSSLStatus(String message) {
      status.add(message);
    }
  }

  @Test
  public void exchangesBytesOverTcp() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Events events = new Events();
      assertEquals(PING, exchange(server, events, false));
      assertTrue(events.subjects.isEmpty());
    }
  }

  @Test
  public void exchangesBytesOverTlsAndTheListenerJudgesTheServerCertificate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = generator.generateKeyPair();
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    store.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[] {KeyCodec2.parseCertificate(selfSigned(pair))});
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, new char[0]);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Events events = new Events();
      assertEquals(PING, exchange(server, events, true));
      assertEquals(1, events.subjects.size());
      assertTrue(events.subjects.get(0), events.subjects.get(0).contains("CN=net test"));
      assertFalse(events.status.isEmpty());

      // the same certificate turned down by the listener: the handshake fails
      events.accept = false;
      new Thread(() -> {
        try (Socket socket = server.accept()) {
          socket.getInputStream().read();
        } catch (Exception expected) {
        }
      }).start();
      FtpConnection rejecting = client(events, server.getLocalPort(), true, new ByteArrayOutputStream());
      CodecException error = assertThrows(CodecException.class, () -> rejecting.updateSession(true));
      assertEquals(2, events.subjects.size());
      assertFalse(rejecting.isLoggedIn());
      assertEquals(13003, error.errorCode);
    }
  }

  @Test
  public void refusedConnectionGivesCodecExceptionWithItsCode() throws Exception {
    int port;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    FtpConnection client = client(new Events(), port, false, new ByteArrayOutputStream());
    CodecException error = assertThrows(CodecException.class, () -> client.updateSession(true));
    assertEquals(700, error.errorCode);
    assertTrue(error.getCause() instanceof ConnectException);
    assertFalse(client.isLoggedIn());
  }

  @Test
  public void httpHeadersAndFilesOfTheConnection() throws Exception {
    // a digest challenge's last value, unquoted and quoted
    assertEquals("abc", DigestAuthHeader.extractParam("realm=\"r\", nonce=abc", "nonce"));
    assertEquals("r", DigestAuthHeader.extractParam("nonce=abc, realm=\"r\"", "realm"));
    assertEquals("", HttpUtils.getHeaderValue(null));

    File file = File.createTempFile("part", ".bin");
    file.deleteOnExit();
    try (RandomAccessFile opened = new DefaultSocketFactory().openFile(file.getPath(), 0)) {
      assertEquals(0, opened.length());
    }
  }

  /** Sends PING, expects PONG back, disconnects; returns what the server read. */
  private static String exchange(ServerSocket server, Events events, boolean tls) throws Exception {
    FutureTask<String> peer = new FutureTask<>(() -> {
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(10000);
        byte[] got = new byte[PING.length()];
        new DataInputStream(socket.getInputStream()).readFully(got);
        socket.getOutputStream().write(PONG.getBytes(StandardCharsets.US_ASCII));
        socket.getInputStream().read();
        return new String(got, StandardCharsets.US_ASCII);
      }
    });
    new Thread(peer).start();
    ByteArrayOutputStream received = new ByteArrayOutputStream();
    FtpConnection client = client(events, server.getLocalPort(), tls, received);
    client.updateSession(true);
    assertTrue(client.isLoggedIn());
    assertEquals(tls, client.isSecure());
    client.writeBytes(PING.getBytes(StandardCharsets.US_ASCII), 0, PING.length());
    long deadline = System.currentTimeMillis() + 10000;
    while (received.size() < PONG.length() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertEquals(PONG, received.toString("US-ASCII"));
    client.updateSession(false);
    assertFalse(client.isLoggedIn());
    return peer.get(10, TimeUnit.SECONDS);
  }

  /** A client set up the way SslConnection2 sets up its engine; received bytes land in {@code received}. */
  private static FtpConnection client(Events events, int port, boolean tls, ByteArrayOutputStream received) {
    FtpConnection client = new FtpConnection(events, null, null) {
      @Override
      public void handleSslData(byte[] data, boolean last) {
        received.write(data, 0, data.length);
      }
    };
    client.setProxyHost("127.0.0.1");
    client.setPort(port);
    client.setTimeout(10);
    if (tls) {
      client.setRequireLevel(1);
    }
    return client;
  }

  /** A self-signed ECDSA certificate for CN=net test, written with the tree's ByteSink. */
  private static byte[] selfSigned(KeyPair pair) throws Exception {
    byte[] name = new X500Principal("CN=net test").getEncoded();
    ByteSink alg = new ByteSink();
    alg.startSequence();
    alg.writeOid("1.2.840.10045.4.3.2");
    alg.endSequence();
    ByteSink tbs = new ByteSink();
    tbs.startSequence();
    tbs.writeInteger(12);
    tbs.write(alg.getEncoded());
    tbs.write(name);
    tbs.startSequence();
    tbs.writeTagged("260101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.writeTagged("360101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.endSequence();
    tbs.write(name);
    tbs.write(pair.getPublic().getEncoded());
    tbs.endSequence();
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(pair.getPrivate());
    signer.update(tbs.getEncoded());
    ByteSink certificate = new ByteSink();
    certificate.startSequence();
    certificate.write(tbs.getEncoded());
    certificate.write(alg.getEncoded());
    certificate.writePositiveInteger(signer.sign(), 3);
    certificate.endSequence();
    return certificate.getEncoded();
  }
}
