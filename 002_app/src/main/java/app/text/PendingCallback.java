package app.text;

/**
 * A callback queued for a {@link FtpConnection}; {@link #dispatch()} runs it and wakes
 * the threads waiting on the lock.
 */
public class PendingCallback {

    public FtpConnection client;
    public Object lock;

    public int eventCode;
    public String status;
    public byte[] certificate;
    public String subject;
    public String issuer;
    public boolean[] trustFlags;
    public CodecException error;
    public String host;
    public Object state;
    public Object session;

    public PendingCallback(FtpConnection client) {
        this.client = client;
        this.lock = client.setEncryption;
    }

    /**
     * Runs the queued callback for {@link #eventCode}, clears the code and wakes the
     * threads waiting on the lock.
     */
    public void dispatch() {
        synchronized (lock) {
            int event = eventCode;
            eventCode = 0;

            switch (event) {
                case 2:
                    client.fireSSLStatus(status);
                    break;
                case 3:
                    client.fireSSLServerAuthentication(certificate, subject, issuer, status, trustFlags);
                    break;
                case 4:
                    client.setSocketError(error);
                    break;
                case 5:
                    client.notifyError(error);
                    break;
                case 6: {
                    CodecException failure = error;
                    Object expectedState = state;
                    Object expectedSession = session;
                    // Ignore the event when the transport has moved on to another state.
                    if (client.transport.pendingState != expectedState) {
                        break;
                    }
                    if (failure != null) {
                        client.recordError((Exception) failure);
                        client.logEvent(MessageStrings.decode(4508, 22, 98), client.logLevel);
                    } else {
                        client.logEvent(MessageStrings.decode(4530, 23, 124), client.logLevel);
                    }
                    client.completeDisconnect(failure, expectedState, expectedSession, true);
                    break;
                }
                case 7:
                    client.onHostError(host, error);
                    break;
                case 8:
                    client.reportError(error);
                    break;
                default:
                    break;
            }

            lock.notifyAll();
        }
    }
}
