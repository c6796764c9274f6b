package com.alrovan.ipworks3ds.sdk;

/**
 * Security warning listener interface. When called,
 * <code>alarm()</code> method is passed a parameter representing
 * the internal security threat - see {@link SecurityEvent} enum. An
 * enum representing the threat
 * {@link Severity} also gets passed.
 */
public interface SecurityEventListener {
    void alarm(Severity severity, SecurityEvent event);

    /**
     * An enumeration of possible security threats.
     */
    enum SecurityEvent {
        ROOT,
        TAMPERED,
        INSTALLED_FROM_UNTRUSTED_STORE,
        HOOK,
        EMULATOR,
        DEBUGGING,
        DEBUG_ENABLED;

    }

    /**
     * Possible severities of {@link SecurityEvent} values.
     */
    enum Severity {
        LOW,
        MEDIUM,
        HIGH
    }
}
