package com.alrovan.ipworks3ds.sdk.event;

/**
 * The error message of a protocol error.
 */
public interface ErrorMessage {
    String getTransactionID();

    String getErrorCode();

    String getErrorDescription();

    String getErrorDetails();
}
