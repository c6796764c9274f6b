package com.alrovan.ipworks3ds.sdk.exception;

/**
 * Thrown when the SDK is initialized a second time.
 */
public final class SDKAlreadyInitializedException extends RuntimeException {
    public SDKAlreadyInitializedException() {
        super();
    }
}
