/*
 * Wraps a challenge status receiver and forwards each callback to it, skipping the call when the
 * delegate is null. Only a NullPointerException from the delegate is caught, and its message is
 * logged at debug level; any other exception propagates to the caller. The timeout, protocol error
 * and runtime error callbacks first log a pooled prefix with the event's error message and, for
 * runtime errors, its code. Completion and cancellation log nothing unless the delegate throws.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.ChallengeStatusReceiver;
import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

public class LoggingChallengeReceiver implements ChallengeStatusReceiver {
    /**
     * May be null; every callback checks it before forwarding.
     */
    public ChallengeStatusReceiver delegate;

    public LoggingChallengeReceiver(ChallengeStatusReceiver eventReceiver) {
        delegate = eventReceiver;
    }

    @Override
    public void completed(CompletionEvent e) {
        try {
            if (delegate != null) {
                delegate.completed(e);
            }
        } catch (NullPointerException exc) {
            LoggerHolder.INSTANCE.logDebug(exc.getMessage());
        }
    }

    @Override
    public void cancelled() {
        try {
            if (delegate != null) {
                delegate.cancelled();
            }
        } catch (NullPointerException e) {
            LoggerHolder.INSTANCE.logDebug(e.getMessage());
        }
    }

    @Override
    public void timedout() {
        LoggerHolder.INSTANCE.logDebug(StringDecoder.decodeStringB(0, 8, 73));
        try {
            if (delegate != null) {
                delegate.timedout();
            }
        } catch (NullPointerException e) {
            LoggerHolder.INSTANCE.logDebug(e.getMessage());
        }
    }

    @Override
    public void protocolError(ProtocolErrorEvent e) {
        LoggerHolder.INSTANCE.logDebug(StringDecoder.decodeStringB(8, 15, 24) + e.getErrorMessage());
        try {
            if (delegate != null) {
                delegate.protocolError(e);
            }
        } catch (NullPointerException exc) {
            LoggerHolder.INSTANCE.logDebug(exc.getMessage());
        }
    }

    @Override
    public void runtimeError(RuntimeErrorEvent e) {
        // Logged before forwarding, so the entry is written even if the delegate then throws.
        LoggerHolder.INSTANCE.logDebug(StringDecoder.decodeStringB(23, 13, 28) +
                e.getErrorCode() + ": " + e.getErrorMessage());
        try {
            if (delegate != null) {
                delegate.runtimeError(e);
            }
        } catch (NullPointerException exc) {
            LoggerHolder.INSTANCE.logDebug(exc.getMessage());
        }
    }
}
