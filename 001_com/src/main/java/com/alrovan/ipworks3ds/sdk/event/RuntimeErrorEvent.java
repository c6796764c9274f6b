package com.alrovan.ipworks3ds.sdk.event;

/**
 * A runtime error that occurred during the challenge.
 */
public interface RuntimeErrorEvent {
    String getErrorCode();

    String getErrorMessage();
}
