package com.alrovan.ipworks3ds.sdk.exception;

/**
 * Thrown when an internal error occurs in the SDK.
 */
public class SDKRuntimeException extends RuntimeException {
    public SDKRuntimeException(String message) {
        super(message);
    }

    public SDKRuntimeException(Throwable cause) {
        super(cause);
    }
}
