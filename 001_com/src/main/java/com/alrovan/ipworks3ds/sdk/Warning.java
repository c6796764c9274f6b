package com.alrovan.ipworks3ds.sdk;

/**
 * This interface returns Warnings identified or occurred during SDK processing
 *
 * @see ThreeDS2Service#getWarnings()
 */
public interface Warning {
    /**
     * @return Warning ID
     */
    String getID();

    /**
     * @return Warning Message
     */
    String getMessage();

    /**
     * @return Warning Severity
     */
    Severity getSeverity();

    /**
     * An enumeration of possible warning severities
     */
    enum Severity {
        LOW,
        MEDIUM,
        HIGH
    }
}
