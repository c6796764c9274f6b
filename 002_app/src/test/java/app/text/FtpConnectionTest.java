package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FtpConnectionTest {

  private static final byte[] PING = "ping from client".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] PONG = "pong from server".getBytes(StandardCharsets.US_ASCII);

  /** Takes the SSL events; the listener decides whether the server certificate is accepted. */
  static class Events implements SslListener2 {
    final List<String> status = Collections.synchronizedList(new ArrayList<>());
    final List<String> subjects = Collections.synchronizedList(new ArrayList<>());
    boolean accept = true;

    @Override
    public void fireSSLServerAuthentication(byte[] certificate, String subject, String issuer, String check, boolean[] status) {
      subjects.add(subject);
      status[0] = accept;
    }

    @Override
    public void fireSSLStatus(String message) {
      status.add(message);
    }
  }

  @Test
  public void exchangesBytesOverTcp() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Events events = new Events();
      assertEquals(new String(PING, StandardCharsets.US_ASCII), exchange(server, events, false));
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
    try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      Events events = new Events();
      assertEquals(new String(PING, StandardCharsets.US_ASCII), exchange(server, events, true));
      assertEquals(1, events.subjects.size());
      assertTrue(events.subjects.get(0), events.subjects.get(0).contains("CN=net test"));
      assertFalse(events.status.isEmpty());

      // the same certificate turned down by the listener: the handshake fails
      events.accept = false;
      Thread peer = new Thread(() -> {
        try (Socket socket = server.accept()) {
          socket.getInputStream().read();
        } catch (Exception expected) {
        }
      });
      peer.setDaemon(true);
      peer.start();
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
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = closed.getLocalPort();
    }
    FtpConnection client = client(new Events(), port, false, new ByteArrayOutputStream());
    CodecException error = assertThrows(CodecException.class, () -> client.updateSession(true));
    assertEquals(700, error.errorCode);
    assertTrue(error.getCause() instanceof ConnectException);
    assertFalse(client.isLoggedIn());
  }

  /** Sends PING, expects PONG back, disconnects; returns what the server read. */
  private static String exchange(ServerSocket server, Events events, boolean tls) throws Exception {
    FutureTask<String> peer = new FutureTask<>(() -> {
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(10000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] got = new byte[PING.length];
        in.readFully(got);
        socket.getOutputStream().write(PONG);
        socket.getOutputStream().flush();
        in.read();
        return new String(got, StandardCharsets.US_ASCII);
      }
    });
    Thread thread = new Thread(peer);
    thread.setDaemon(true);
    thread.start();

    ByteArrayOutputStream received = new ByteArrayOutputStream();
    FtpConnection client = client(events, server.getLocalPort(), tls, received);
    client.updateSession(true);
    assertTrue(client.isLoggedIn());
    assertEquals(tls, client.isSecure());
    client.writeBytes(PING, 0, PING.length);
    long deadline = System.currentTimeMillis() + 10000;
    while (received.size() < PONG.length && System.currentTimeMillis() < deadline) {
      Thread.sleep(20);
    }
    assertEquals(new String(PONG, StandardCharsets.US_ASCII), received.toString("US-ASCII"));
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
    ByteSink name = new ByteSink();
    name.startSequence();
    name.startIndefinite(0x31);
    name.startSequence();
    name.writeOid("2.5.4.3");
    name.writeTagged("net test".getBytes(StandardCharsets.UTF_8), 12);
    name.endSequence();
    name.endSequence();
    name.endSequence();
    ByteSink alg = new ByteSink();
    alg.startSequence();
    alg.writeOid("1.2.840.10045.4.3.2");
    alg.endSequence();
    ByteSink tbs = new ByteSink();
    tbs.startSequence();
    tbs.startIndefinite(0xA0);
    tbs.writeInteger(2);
    tbs.endSequence();
    tbs.writeInteger(12);
    tbs.write(alg.getEncoded());
    tbs.write(name.getEncoded());
    tbs.startSequence();
    tbs.writeTagged("260101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.writeTagged("360101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.endSequence();
    tbs.write(name.getEncoded());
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
