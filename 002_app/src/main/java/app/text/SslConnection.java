/*
 * Configures an SSLSocket's cipher suites, runs its handshake on the caller's thread or on a
 * separate thread, and records details of the negotiated session. applyCipherSuites expands a "*"
 * entry to the socket's enabled or supported suites, can filter them by a key strength parsed from
 * each name, and can move matching suites forward. handshake and finishHandshake share a
 * one-element done flag and the inherited lock. finishHandshake marks completion, reports the
 * error or fills sessionInfo, and wakes waiters, while a blocking handshake waits on the lock
 * until done is set or a pending error is thrown. Progress is reported as text through
 * fireSSLStatus.
 */
package app.text;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class SslConnection extends SystemPropertyReader
{
    public static final String DEFAULT_PROTOCOL = ConfigStringDecryptor.joinIntegers(0, 7, 103);

    static {
        ConfigStringDecryptor.joinIntegers(7, 3, 37);    //Decoded, result not kept
    }

    public static final String DEFAULT_SERVER_NAME = "TLS"; // JSSE standard SSLContext protocol name
    public static final String[] CIPHER_SUFFIXES = {
        // JSSE standard protocol names (SSLSocket.setEnabledProtocols)
        "TLSv1",
        "TLSv1.1",
        "TLSv1.2",
        "SSLv3",
        "SSLv2Hello",
        ""
    };
    
    public static final int[] BIT_MASKS = {
        0xC0,  0x300, 0xC00,  0x30,
        0xC,   0x3
    };
    
    public boolean handshakeDone;
    public boolean useEnabledSuites;
    
    public boolean preferStrongCiphers;
    
    public String serverName;
    
    /**
     * Zero turns off the strength filter in applyCipherSuites; otherwise suites whose parsed
     * strength is below this value are dropped.
     */
    public int minCipherStrength;    //Eliminate ciphers with insufficient strength
    public int maxPacketSize;
    public Socket socket;
    public SSLSocket sslSocket;      //SSL'd socket
    /**
     * A leading "*" entry stands for the suites the socket offers; any other list is used as
     * given.
     */
    public String[] cipherSuites;

    public String protocol;
    public String enabledProtocol;
    public String peerName;
    public String sessionId;
    public KeyStoreEntry sslParams;
    public KeyStoreEntry clientCertificate;
    public KeyStoreEntry sslCertificate;
    public SystemPropertyReader parentConnection;

    /**
     * finishHandshake puts six entries here after a successful handshake, which matches the
     * initial capacity of 6.
     */
    public Hashtable sessionInfo;    //Key strengths, etc.

    public String message;

    public SslConnection(SystemPropertyReader parentConnection, Object lock)
    {
        super(lock);
        this.serverName = DEFAULT_SERVER_NAME;
        this.message = "";
        this.preferStrongCiphers = false;
        this.protocol = DEFAULT_PROTOCOL;
        this.enabledProtocol = this.protocol;
        this.peerName = "";
        this.sessionInfo = new Hashtable(6);
        this.maxPacketSize = 4032;
        this.cipherSuites = new String[] { "*" };
        this.sslCertificate = null;
        this.clientCertificate = null;
        this.sslParams = null;
        this.handshakeDone = false;
        this.sessionId = "";
        this.parentConnection = parentConnection;
        // Decides whether "*" expands to the socket's enabled suites or to all of its supported
        // suites; it depends on the inherited versionNumber.
        this.useEnabledSuites = (SslConnection.versionNumber >= 5.0);
    }
    
    /**
     * Static entry point that the handshake thread uses to call finishHandshake on this
     * connection.
     */
    public static void finishHandshakeStatic(SslConnection obj, CodecException exc, boolean[] done) 
    {
        obj.finishHandshake(exc, done);
    }
    
    public void connect() 
    {
        throw null;
    }
    
    public void open()
            throws CodecException
    {
        throw null;
    }
    
    public void disconnect() 
    {
        throw null;
    }
    
    public Object getSocketInfo() 
    {
        throw null;
    }
    
    public void setSocketInfo(Object o) 
    {
        throw null;
    }
    
    public void startClient(Socket sock, String cipherSuites, boolean doPassive, Object sslParams, 
                            boolean keySigExchange)
            throws CodecException
    {
        throw null;
    }
    
    public void applyCipherSuites(boolean clientMode) 
    {
        String[] newSuites;
        // An empty list, or one whose first entry is not "*", is used as given.
        if ((this.cipherSuites.length == 0) || (!this.cipherSuites[0].equals("*"))) {
            newSuites = this.cipherSuites;
        }
        else {
            if (this.useEnabledSuites) {
                newSuites = this.sslSocket.getEnabledCipherSuites();
            }
            else {
                newSuites = this.sslSocket.getSupportedCipherSuites();
            }
        }
        if (this.minCipherStrength != 0) {
            final Vector v = new Vector();
            for (int i = 0; i < newSuites.length; ++i) {
                final String newSuite = newSuites[i];
                final String uc = newSuite.toUpperCase();
                int keyStrength = 0;
                int startIdx = -1;
                // When the name contains the marker substring, keyStrength starts from the value
                // tied to the prefix that matches (96, 128, 40, 56, 168, or 0 for two of the
                // prefixes) and startIdx is recomputed. If no prefix matches, startIdx is reset to
                // -1, so the whole name is tokenized.
                if ((startIdx = uc.indexOf(ConfigStringDecryptor.joinIntegers(47, 6, 87))) != -1) {
                    startIdx = MessageBuilder.formattedLengthPlus(53, 6, 9, startIdx);
                    final String testStr = uc.substring(startIdx);
                    if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(59, 12, 28))) {
                        keyStrength = 96;
                        startIdx = MessageBuilder.formattedLengthPlus(71, 12, 32, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(83, 8, 25))) {
                        keyStrength = 128;
                        startIdx = MessageBuilder.formattedLengthPlus(91, 8, 123, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(99, 7, 106))) {
                        startIdx = MessageBuilder.formattedLengthPlus(106, 7, 100, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(113, 3, 54))) {
                        startIdx = MessageBuilder.formattedLengthPlus(116, 3, 7, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(119, 9, 96))) {
                        keyStrength = 40;
                        startIdx = MessageBuilder.formattedLengthPlus(128, 9, 110, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(137, 7, 34))) {
                        keyStrength = 56;
                        startIdx = MessageBuilder.formattedLengthPlus(144, 7, 88, startIdx);
                    }
                    else if (testStr.startsWith(ConfigStringDecryptor.joinIntegers(151, 12, 83))) {
                        keyStrength = 168;
                        startIdx = MessageBuilder.formattedLengthPlus(163, 12, 27, startIdx);
                    }
                    else {
                        startIdx = -1;
                    }
                    // Each "_"-separated token that parses as an integer overwrites keyStrength,
                    // so the last numeric token wins and non-numeric tokens are ignored. For
                    // example, the tokens X, 256, Y give 256.
                    final StringTokenizer st = new StringTokenizer(uc.substring(startIdx + 1), "_");
                    while (st.hasMoreTokens()) {
                        try {
                            keyStrength = Integer.parseInt(st.nextToken());
                        }
                        catch (Exception ex) {}
                    }
                }
                // A name without the marker keeps strength 0, so it is dropped when the minimum is
                // positive. A minimum of 128 keeps 128 and 168 but drops 40 and 56.
                if (keyStrength >= this.minCipherStrength) {
                    v.addElement(newSuite);
                }
            }
            newSuites = (String[]) v.toArray(new String[v.size()]);
        }
        if (this.preferStrongCiphers) {
            // Each matching suite found after slot highIdx is swapped into that slot, and highIdx
            // then moves on. For example, [A, B*, C*] becomes [B*, A, C*] and then [B*, C*, A].
            int highIdx = 0;
            for (int j = 0; j < newSuites.length; ++j) {
                if (newSuites[j].contains(ConfigStringDecryptor.joinIntegers(175, 5, 0)) && highIdx < j) {
                    final String t = newSuites[highIdx];
                    newSuites[highIdx] = newSuites[j];
                    newSuites[j] = t;
                    ++highIdx;
                }
            }
        }
        // The suites are joined with "; ", the separator that setCipherSuiteList splits on, so the
        // reported list can be passed back to it.
        final StringBuffer sb = new StringBuffer();
        for (int k = 0; k < newSuites.length; ++k) {
            sb.append(newSuites[k]);
            if (k < newSuites.length - 1) {
                sb.append("; ");
            }
        }
        this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(180, 34, 97) + sb + "]");
        // The list is reported before it is applied to the socket, and the socket is then put into
        // client or server mode.
        this.sslSocket.setEnabledCipherSuites(newSuites);
        this.sslSocket.setUseClientMode(clientMode);
    }
    
    public void throwPendingError()
            throws CodecException
    {
        if (this.pendingError == null) {
            return;
        }
        this.fireSSLStatus(this.pendingError.getMessage());
        // pendingError is inherited state. It is cleared before the throw, so the same error is
        // raised once and later calls return quietly until another error is stored.
        final CodecException temp = this.pendingError;
        this.pendingError = null;
        throw temp;
    }
    
    public void setCipherSuiteList(String cipherList) 
    {
        final Vector v = new Vector();
        // Entries are split on ";" and trimmed. If there are no tokens the result is an empty
        // array, which applyCipherSuites uses as given instead of expanding it.
        final StringTokenizer st = new StringTokenizer(HeaderEncoder.nullToEmptyString(cipherList), ";");
        while (st.hasMoreTokens()) {
            v.addElement(st.nextToken().trim());
        }
        this.cipherSuites = (String[]) v.toArray(new String[v.size()]);
    }
    
    public Hashtable getSessionInfo() 
    {
        return this.sessionInfo;
    }
    
    public void handshake(final boolean blocking) 
            throws CodecException
    {
        // A one-element array, so the handshake thread and this method can share the completion
        // flag that finishHandshake sets.
        final boolean[] done = { false };
        this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(569, 28, 52));
        // With a parent connection, the handshake runs on a new thread and this method goes
        // straight on to its checks; otherwise startHandshake blocks on the caller's thread.
        if (this.parentConnection != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        SslConnection.this.sslSocket.startHandshake();
                        // finishHandshake is called while holding lock because it ends with
                        // lock.notifyAll, which needs the caller to own that monitor.
                        synchronized (SslConnection.this.lock) {
                            SslConnection.finishHandshakeStatic(SslConnection.this, null, done);
                        }
                    }
                    catch (IOException ie) {
                        synchronized (SslConnection.this.lock) {
                            final String errString = ConfigStringDecryptor.joinIntegers(597, 38, 12) + ie.getMessage() + ".";
                            // A failed handshake is wrapped with code 13003 on both the threaded
                            // and the direct path.
                            final CodecException sle = new CodecException(13003, errString);
                            SslConnection.finishHandshakeStatic(SslConnection.this, sle, done);
                        }
                    }
                }
            }.start();
        }
        else {
            try {
                this.sslSocket.startHandshake();
                synchronized (this.lock) {
                    this.finishHandshake(null, done);
                }
            }
            catch (IOException ie2) {
                synchronized (this.lock) {
                    final String errString2 = ConfigStringDecryptor.joinIntegers(635, 38, 6) + ie2.getMessage() + ".";
                    this.finishHandshake(new CodecException(13003, errString2), done);
                }
            }
        }
        // Raises any error that is already pending before returning in non-blocking mode.
        this.throwPendingError();
        if (!blocking) {
            return;
        }
        synchronized (this.lock) {
            // Each pass first rethrows any pending error and stops once done[0] is set. Without a
            // parent, the 100 ms timeout limits each wait even if no notifyAll arrives. Interrupts
            // are swallowed and the loop continues.
            while (true) {
                this.throwPendingError();
                if (done[0]) {
                    break;
                }
                if (this.parentConnection != null) {
                    this.parentConnection.waitForDeadline();
                }
                else {
                    try {
                        this.lock.wait(100L);
                    }
                    catch (InterruptedException ie3) {}
                }
            }
        }
        // Reached only in blocking mode, after the handshake has completed with no pending error.
        this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(673, 29, 49));
    }
    
    /**
     * Returns the certificate's DER encoding, passed through HeaderEncoder.armorDefault, as a
     * UTF-8 string; any exception gives an empty string.
     */
    public String getCertificateHash(final X509Certificate x) {
        try {
            return HeaderEncoder.toUtf8String(HeaderEncoder.armorDefault(x.getEncoded()));
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    public boolean isSSLSocket(final Socket sock) 
    {
        // Returns false for null as well as for plain sockets.
        return sock instanceof SSLSocket;
    }
    
    public void fireSSLServerAuthentication(byte[] cert, String algo, String serialNumber, String info1, 
                                            boolean[] rejected) 
    {
    	throw null;
    }
    
    public void fireCertificateCheck(byte[] subject, String fingerprint, String info1, String info2, boolean[] reject) 
    {
        throw null;
    }
    
    public void fireSSLStatus(String status) 
    {
        throw null;
    }
    
    public void cleanup(CodecException sle, Object obj1, Object obj2) 
    {
    	throw null;
    }
    
    public final void finishHandshake(CodecException sle, boolean[] done) 
    {
        // Calls after the first one return at once, so the outcome is recorded and the cleanup and
        // notify steps run once per done flag.
        if (done[0]) {
            return;
        }
        done[0] = true;
        if (sle != null) {
            this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(551, 18, 125) + sle.getMessage());
            this.reportError(sle);
            if (this.parentConnection != null) {
                this.parentConnection.reportError(sle);
            }
        }
        else {
            // s is null when there is no SSL socket. The two status lines then print null, and the
            // s.getCipherSuite call inside the try throws and is swallowed, so sessionInfo gets no
            // entries.
            final SSLSession s = (this.sslSocket == null) ? null : this.sslSocket.getSession();
            this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(214, 54, 117) + ((s == null) ? null : s.getCipherSuite()));
            this.fireSSLStatus(ConfigStringDecryptor.joinIntegers(268, 22, 118) + ((s == null) ? null : s.getProtocol()));
            try {
                CipherSuite2 installedCipher;
                // The negotiated suite name is mapped to a code and then to a CipherSuite2 that
                // describes it; both variables refer to the same object.
                CipherSuite2 permittedCipher = installedCipher = CipherSuite2.create(CipherSuite2.lookupCode(s.getCipherSuite(), 
                                                                                                SdkStreamBase.secure), 
                                                                                                SdkStreamBase.enabled);
                String str;
                str = ConfigStringDecryptor.joinIntegers(290, 37, 88);
                str += s.getProtocol();
                str += ConfigStringDecryptor.joinIntegers(327, 9, 63) + installedCipher.cipherName;
                // keyBytes is reported in bits; for example, 16 bytes gives 128.
                str += ConfigStringDecryptor.joinIntegers(336, 18, 101) + (installedCipher.keyBytes * 8);
                // Mode and IV length are left out for a null cipher.
                if (!permittedCipher.isNullCipher()) {
                    str += ConfigStringDecryptor.joinIntegers(354, 7, 103) + installedCipher.getModeName();
                    str += ConfigStringDecryptor.joinIntegers(361, 16, 64) + HeaderEncoder.encodeLongHex(installedCipher.getIvLength(), 4);
                }
                str += ConfigStringDecryptor.joinIntegers(377, 15, 88) + installedCipher.getPadding();
                str += ConfigStringDecryptor.joinIntegers(392, 24, 19) + installedCipher.keyBytes;
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(416, 20, 23), s.getProtocol());
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(436, 19, 104), installedCipher.cipherName);
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(455, 24, 43), installedCipher.mode);
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(479, 20, 77), "" + (installedCipher.keyBytes * 8));
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(499, 24, 36), installedCipher.getPadding());
                this.sessionInfo.put(ConfigStringDecryptor.joinIntegers(523, 28, 60), "" + installedCipher.keyBytes);
                this.fireSSLStatus(str);
            }
            catch (Exception ex) {}
        }
        // Runs for both outcomes. notifyAll requires the caller to hold lock, as handshake does,
        // and it wakes a blocking handshake that is waiting on it.
        this.cleanup(sle, this.socket, this.sslSocket);
        this.lock.notifyAll();
    }
}
