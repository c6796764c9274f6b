package app.text;

/**
 * A UdpConnection whose records can also go over a TCP/TLS connection (SslConnection2);
 * subclasses take its log lines.
 */
public class SecureChannel extends UdpConnection {

    public SecureChannel(Object owner, Object config) {
        super(owner, config);
    }

    /** The local host the TCP connection binds to. */
    public String getDefaultPath() {
        return localHost;
    }

    /** The remote host the TCP connection goes to. */
    public String getHostAddress() {
        return remoteHost;
    }

    public void logMessage(int level, String message, String stack) {
    }

    public void fireLog(int level, String message) {
    }
}
