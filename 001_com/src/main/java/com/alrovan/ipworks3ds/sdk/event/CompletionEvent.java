package com.alrovan.ipworks3ds.sdk.event;

/**
 * Information about a challenge that has completed.
 */
public interface CompletionEvent {
    String getSDKTransactionID();

    String getTransactionStatus();
}
