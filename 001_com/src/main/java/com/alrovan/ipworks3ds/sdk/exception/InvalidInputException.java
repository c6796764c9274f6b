package com.alrovan.ipworks3ds.sdk.exception;

/**
 * Thrown when a parameter passed to the SDK is not valid.
 */
public final class InvalidInputException extends RuntimeException {
    public InvalidInputException(String message) {
        super(message);
    }

    public InvalidInputException(String message, Throwable cause) {
        super(message, cause);
    }
}
