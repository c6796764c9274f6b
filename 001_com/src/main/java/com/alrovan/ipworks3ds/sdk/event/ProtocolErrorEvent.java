package com.alrovan.ipworks3ds.sdk.event;

/**
 * A protocol error reported by the ACS or found by the SDK.
 */
public interface ProtocolErrorEvent {
    String getSDKTransactionID();

    ErrorMessage getErrorMessage();
}
