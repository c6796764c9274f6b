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
        // Shares the client's lock, so dispatch excludes other code synchronised on that client.
        this.lock = client.lock;
    }

    /**
     * Runs the queued callback for {@link #eventCode}, clears the code and wakes the
     * threads waiting on the lock.
     */
    public void dispatch() {
        synchronized (lock) {
            int event = eventCode;
            // Cleared before the switch, so dispatching the same object again runs nothing,
            // because code 0 falls to default, but still wakes waiters.
            eventCode = 0;

            switch (event) {
                case 2:
                    client.fireSSLStatus(status);
                    break;
                case 3:
                    client.fireSSLServerAuthentication(certificate, subject, issuer, status, trustFlags);
                    break;
                case 4:
                    client.onConnectResult(error);
                    break;
                case 5:
                    client.onDisconnect(error);
                    break;
                case 6: {
                    // Fields are copied while the lock is held so the handling below uses one
                    // consistent set.
                    CodecException failure = error;
                    Object expectedState = state;
                    Object expectedSession = session;
                    // Ignore the event when the transport has moved on to another state.
                    if (client.worker.socket != expectedState) {
                        break;
                    }
                    if (failure != null) {
                        client.setError((Exception) failure);
                        client.logError(MessageStrings.decode(4508, 22, 98), client.pendingError);
                    } else {
                        client.logError(MessageStrings.decode(4530, 23, 124), client.pendingError);
                    }
                    // Closing always happens here once the state still matches, whether or not a
                    // failure was recorded.
                    client.finishClose(failure, expectedState, expectedSession, true);
                    break;
                }
                case 7:
                    client.logError(host, error);
                    break;
                case 8:
                    client.onSessionFinished(error);
                    break;
                default:
                    break;
            }

            // Runs for every event, including unknown and ignored ones, so waiters are always
            // woken.
            lock.notifyAll();
        }
    }
}
