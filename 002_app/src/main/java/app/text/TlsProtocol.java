package app.text;

import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS on a SocketConnection: records go out through the
 * channel and come in through receiveData; the work is done by javax.net.ssl.SSLEngine.
 */
public class TlsProtocol {

    // TLS 1.2 signature algorithms
    public static final String DEFAULT_PARAMS = "sha1-rsa,sha1-dsa,sha256-rsa,sha256-dsa,sha384-rsa,sha512-rsa,sha256-ecdsa,sha384-ecdsa,sha512-ecdsa";
    // TLS 1.3 signature algorithms
    public static final String ALL_CODES = "ed25519,ed448,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512";
    // TLS 1.3 key share groups
    public static final String SHORT_CODES = "ecdhe_x25519,ecdhe_secp256r1";
    // TLS 1.3 supported groups
    public static final String LONG_CODES = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    // TLS 1.2 supported groups
    public static final String DEFAULT_SEQUENCE = LONG_CODES;

    public static final List<String> GROUPS = Arrays.asList(LONG_CODES.split(","));
    public static final List<String> SCHEMES = Arrays.asList(ALL_CODES.split(","));
    // protocol names for the bits of the enabled-protocols mask, as SslConnection.BIT_MASKS
    public static final String[] PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "TLSv1.3"};
    public static final int[] PROTOCOL_BITS = {0xC0, 0x300, 0xC00, 0x30, 0xC, 0x3000};

    public boolean active;
    public boolean autoLogin;
    public boolean useCrypt;
    public boolean usePassive;
    public boolean tlsEnabled;
    public boolean resumed;
    public boolean sendCrLf;
    public boolean verifyCert = true;
    public boolean allowLegacy = true;
    public String algorithmPairs = DEFAULT_PARAMS;
    public String shortCodes = SHORT_CODES;
    public String hashList = ALL_CODES;
    public String longCodes = LONG_CODES;
    public String codeSequence = DEFAULT_SEQUENCE;
    public String language = "";
    public String charset = "";
    public String cipherSuite = "";
    public String serverName = "";
    public String allowedHosts = "*";
    public String alpnProtocols = "";
    public String enabledCipherNames = "";
    public byte[] keyData;
    public int bufferCount;
    public int mode = 4032;
    public int handshakeState = 0;   // 1 handshaking, 2 waiting for the peer, 10 established, 20 closed
    public FtpConnection connection;
    public ResultReporter resultReporter;
    public KeyStoreEntry clientCert;
    public TimedToken session;
    public Object connectionState;
    public SocketConnection channel;
    public Hashtable extensions = new Hashtable();
    public CodecException fatalAlert;

    public SSLEngine engine;
    public ByteBuffer netIn = ByteBuffer.allocate(0);

    public TlsProtocol(boolean client, int flags) {
        this.active = client;
    }

    /** Checks a comma separated list: each entry must pass the test, else error 202 names it. */
    public static String validateList(String list, Predicate<String> valid, String error) throws CodecException {
        String[] entries = HeaderEncoder.splitTrimmed(list, ",", true);
        for (int i = 0; i < entries.length; i++) {
            if (!valid.test(entries[i]))
                throw new CodecException(202, error + entries[i]);
        }
        return String.join(",", entries);
    }

    /** Checks a list of TLS 1.2 signature algorithms (hash-signature pairs). */
    public static String validateAlgorithmPairs(String list) throws CodecException {
        return validateList(list, entry -> entry.indexOf('-') > 0, "Invalid signature algorithm: ");
    }

    /** Checks a list of TLS 1.3 signature schemes. */
    public static String validateHashList(String list) throws CodecException {
        return validateList(list, entry -> SCHEMES.contains(entry.toLowerCase()), "Unsupported signature scheme: ");
    }

    /** Checks a list of groups; finite field groups only where allowed. */
    public static String validateCodeList(String list, boolean allowFiniteField) throws CodecException {
        return validateList(list, entry -> GROUPS.contains(entry.toLowerCase()) && (allowFiniteField || !entry.toLowerCase().startsWith("ffdhe")),
                "Unsupported group: ");
    }

    public void startHandshake() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {new CheckingTrustManager()}, null);
        engine = serverName.length() > 0 && active ? context.createSSLEngine(serverName, channel.remotePort) : context.createSSLEngine();
        engine.setUseClientMode(active);
        SSLParameters params = engine.getSSLParameters();
        List<String> protocols = new ArrayList<>();
        for (int i = 0; i < PROTOCOLS.length; i++) {
            if ((mode & PROTOCOL_BITS[i]) != 0 && Arrays.asList(engine.getSupportedProtocols()).contains(PROTOCOLS[i]))
                protocols.add(PROTOCOLS[i]);
        }
        params.setProtocols(protocols.toArray(new String[0]));
        if (!allowedHosts.equals("*"))
            params.setCipherSuites(HeaderEncoder.splitTrimmed(allowedHosts, ";", true));
        if (active && serverName.length() > 0 && !Character.isDigit(serverName.charAt(0)) && serverName.indexOf(':') < 0)
            params.setServerNames(Arrays.asList(new SNIHostName(serverName)));
        if (active && verifyCert && serverName.length() > 0)
            params.setEndpointIdentificationAlgorithm("HTTPS");
        if (alpnProtocols.length() > 0)
            params.setApplicationProtocols(HeaderEncoder.splitTrimmed(alpnProtocols, ",", true));
        engine.setSSLParameters(params);
        handshakeState = active ? 1 : 2;
        engine.beginHandshake();
        pump(new byte[0], 0, 0);
    }

    /** Takes bytes read from the socket. */
    public void receiveData(byte[] data, int offset, int length) throws CodecException {
        if (engine == null) {
            try {
                startHandshake();
            } catch (Exception e) {
                handleException(e);
                throw fatalAlert;
            }
        }
        ByteBuffer joined = ByteBuffer.allocate(netIn.remaining() + length);
        joined.put(netIn).put(data, offset, length).flip();
        netIn = joined;
        pump(new byte[0], 0, 0);
    }

    /** Encrypts application data and sends it. */
    public void writeApplicationData(byte[] data, int offset, int length, int flags) throws CodecException {
        if (handshakeState != 10)
            throw new CodecException(1117, "TLS session not established.");
        pump(data, offset, length);
    }

    /** Sends an alert; description 0 (close_notify) closes the session. */
    public void sendAck(int level, int description) throws CodecException {
        if (engine != null && description == 0) {
            engine.closeOutbound();
            pump(new byte[0], 0, 0);
        }
    }

    public void handleException(Exception e) {
        if (handshakeState == 20 && fatalAlert != null)
            return;
        fatalAlert = e instanceof CodecException ? (CodecException) e : new CodecException(e);
        handshakeState = 20;
        if (connection != null)
            connection.onSessionFinished(fatalAlert);
    }

    // Runs the engine until it can make no progress: wraps outgoing data, unwraps incoming records.
    public final void pump(byte[] data, int offset, int length) throws CodecException {
        ByteBuffer appOut = ByteBuffer.wrap(data, offset, length);
        try {
            boolean progress = true;
            while (progress) {
                progress = false;
                SSLEngineResult.HandshakeStatus hs = engine.getHandshakeStatus();
                if (hs == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null)
                        task.run();
                    progress = true;
                } else if (hs == SSLEngineResult.HandshakeStatus.NEED_WRAP || appOut.hasRemaining()) {
                    ByteBuffer netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                    SSLEngineResult result = engine.wrap(appOut, netOut);
                    if (netOut.position() > 0)
                        channel.bufferOrSend(netOut.array(), 0, netOut.position(), 1, result.bytesConsumed());
                    progress = result.getStatus() == SSLEngineResult.Status.OK
                            && (result.bytesProduced() > 0 || result.bytesConsumed() > 0);
                } else if (netIn.hasRemaining() && !engine.isInboundDone()) {
                    ByteBuffer appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
                    SSLEngineResult result = engine.unwrap(netIn, appIn);
                    if (appIn.position() > 0)
                        channel.onLine(Arrays.copyOf(appIn.array(), appIn.position()), false);
                    progress = result.getStatus() == SSLEngineResult.Status.OK;
                }
                if (handshakeState < 10 && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                        && !engine.getSession().getProtocol().startsWith("NONE")) {
                    finishHandshake();
                }
            }
            if (engine.isInboundDone() && handshakeState != 20) {
                handshakeState = 20;
                engine.closeOutbound();
            }
        } catch (Exception e) {
            handleException(e);
            throw fatalAlert;
        }
    }

    public final void finishHandshake() {
        handshakeState = 10;
        enabledCipherNames = engine.getSession().getCipherSuite();
        extensions.put("Protocol", engine.getSession().getProtocol());
        extensions.put("CipherSuite", enabledCipherNames);
        if (engine.getApplicationProtocol() != null)
            alpnProtocols = engine.getApplicationProtocol();
        if (connection != null) {
            connection.fireSSLStatus("TLS session established: " + engine.getSession().getProtocol() + ", " + enabledCipherNames);
            connection.onSessionFinished(null);
        }
    }

    /** Checks the peer's certificate with the platform's trust store and hands the decision to the connection. */
    public class CheckingTrustManager implements X509TrustManager {

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        public final void check(X509Certificate[] chain, String authType) throws CertificateException {
            String status = "Certificate is trusted.";
            boolean[] accept = {true};
            if (verifyCert) {
                try {
                    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    factory.init((KeyStore) null);
                    X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
                    if (active && platform instanceof X509ExtendedTrustManager)
                        ((X509ExtendedTrustManager) platform).checkServerTrusted(chain, authType, engine);
                    else if (active)
                        platform.checkServerTrusted(chain, authType);
                    else
                        platform.checkClientTrusted(chain, authType);
                } catch (Exception e) {
                    status = "Certificate is not trusted: " + e.getMessage();
                    accept[0] = false;
                }
            }
            X509Certificate cert = chain[0];
            if (connection != null)
                connection.fireCertificateCheck(HeaderEncoder.armorDefault(cert.getEncoded()),
                        cert.getSubjectX500Principal().toString(), cert.getIssuerX500Principal().toString(), status, accept);
            if (!accept[0])
                throw new CertificateException(status);
        }
    }
}
