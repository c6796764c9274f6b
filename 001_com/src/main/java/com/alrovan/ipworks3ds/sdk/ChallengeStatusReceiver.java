package com.alrovan.ipworks3ds.sdk;

import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;

/**
 * Processes the Challenge Status from the ACS
 */
public interface ChallengeStatusReceiver {
    void completed(CompletionEvent completionEvent);


    void cancelled();

    void timedout();


    void protocolError(ProtocolErrorEvent protocolErrorEvent);


    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);
}
