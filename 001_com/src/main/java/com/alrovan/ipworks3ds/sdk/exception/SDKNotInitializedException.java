package com.alrovan.ipworks3ds.sdk.exception;

/**
 * Thrown when the SDK is used before it has been initialized.
 */
public final class SDKNotInitializedException extends RuntimeException {
    public SDKNotInitializedException(String message) {
        super(message);
    }
}
