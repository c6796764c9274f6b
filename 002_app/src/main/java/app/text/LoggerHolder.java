/*
 * Singleton front end of the SDK interface. initialize checks its input, builds the configuration
 * and the ThreeDsClient session, and turns integrity-check warnings into security events. It then
 * stores environment findings as pending items and may install a crash-logging handler.
 * checkInitialized guards cleanup, version, warnings, session and transaction calls, so initialize
 * must succeed first, and cleanup returns the object to the uninitialized state. createTransaction
 * connects the session engine and hands it the pending items, while the logging helpers route text
 * through the session and do nothing while there is none.
 */
package app.text;

import android.content.Context;
import android.os.Looper;

import com.alrovan.ipworks3ds.sdk.ClientEventListener;
import com.alrovan.ipworks3ds.sdk.ConfigParameters;
import com.alrovan.ipworks3ds.sdk.SecurityEventListener;
import com.alrovan.ipworks3ds.sdk.Transaction;
import com.alrovan.ipworks3ds.sdk.Warning;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LoggerHolder implements ThreeDSProvider {
    /**
     * Shared instance; initialize raises its security events through INSTANCE rather than through
     * this.
     */
    public static final LoggerHolder INSTANCE = new LoggerHolder();
    public static final Charset UTF8 = StandardCharsets.UTF_8;
    public static final String TAG_ERROR = StringDecoder.decode(0, 7, 58);
    public static final String TAG_INFO = StringDecoder.decode(7, 10, 121);
    public static final String TAG_TRACE = StringDecoder.decode(17, 8, 80);
    /**
     * Set only at the very end of a successful initialize and cleared by cleanup; checkInitialized
     * throws while it is false.
     */
    public boolean initialized = false;

    /**
     * Created by initialize and not cleared by cleanup, so the logging helpers can still reach it
     * after cleanup, although its config, context and pending items are cleared.
     */
    public ThreeDsClient session;
    /**
     * Integrity-check warnings; getWarnings hands out copies and cleanup sets this to null.
     */
    public List<Warning> warnings;
    public Context context = null;
    public AppConfig config = null;
    public SecurityEventListener securityListener = null;
    public LoggingChallengeReceiver errorHandler = null;
    public UiCustomization uiCustomization = null;

    @Override
    public void initialize(Context context, ConfigParameters configParameters, String str, UiCustomization uiCustomization, ClientEventListener clientEventListener, SecurityEventListener securityEventListener) throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException {
        // A second call before cleanup throws SDKAlreadyInitializedException; a null
        // configParameters or context throws InvalidInputException.
        if (!this.initialized) {
            if (configParameters != null) {
                if (context != null) {
                    this.context = context;
                    // Assigned before the warning loop below so the security events raised there
                    // reach this listener.
                    this.securityListener = securityEventListener;
                    this.config = new AppConfig(configParameters);
                    this.uiCustomization = uiCustomization;
                    this.session = new ThreeDsClient(context, clientEventListener, this.config);
                    List<Warning> list = IntegrityChecker.create(context, this.config).warnings;
                    this.warnings = list;
                    if (list != null) {
                        int size = list.size();
                        for (int i = 0; i < size; i++) {
                            String id = this.warnings.get(i).getID();
                            // Known IDs map to raiseSecurityEvent arguments: the first three give
                            // HIGH severity with ROOT, TAMPERED and EMULATOR, the fourth gives
                            // MEDIUM with DEBUG_ENABLED, and any other ID raises nothing.
                            if (IntegrityChecker.stringOne.equals(id)) {
                                INSTANCE.raiseSecurityEvent(3, 1);
                            } else if (IntegrityChecker.stringTwo.equals(id)) {
                                INSTANCE.raiseSecurityEvent(3, 2);
                            } else if (IntegrityChecker.stringThree.equals(id)) {
                                INSTANCE.raiseSecurityEvent(3, 5);
                            } else if (IntegrityChecker.stringFour.equals(id)) {
                                INSTANCE.raiseSecurityEvent(2, 7);
                            }
                        }
                    }
                    ThreeDsClient threeDsClient = this.session;
                    List<Warning> preInitWarnings = this.warnings;
                    // The engine must exist before its version is read for the environment check.
                    threeDsClient.ensureEngine();
                    EnvironmentCheck environmentCheck = new EnvironmentCheck(context, threeDsClient.config, threeDsClient.sessionId, threeDsClient.engine.getVersion());
                    List items = new ArrayList<>();
                    // Without environment info the call ends with InvalidInputException and
                    // initialized stays false, though the context, config and session fields are
                    // already assigned.
                    if (environmentCheck.info != null) {
                        AppConfig checkConfig;
                        // Builds the lowercased copy of the device blacklist once, only when it is
                        // still missing and the check has a config.
                        if (environmentCheck.lowerCaseNames == null && (checkConfig = environmentCheck.config) != null) {
                            List names = checkConfig.deviceBlackList;
                            environmentCheck.lowerCaseNames = new ArrayList<>();
                            for (String name : (List<String>) names) {
                                environmentCheck.lowerCaseNames.add(name.toLowerCase());
                            }
                        }
                        // Pending items: environment findings followed by the warnings found above
                        environmentCheck.collect(items);
                        if (preInitWarnings != null) {
                            for (Warning warning : preInitWarnings) {
                                // Each warning becomes an entry carrying its ID and the fixed
                                // values 2 and 3, queued after the environment findings.
                                items.add(new CloneableEntry2(new StringOption(warning.getID(), null, 2, 3)));
                            }
                        }
                        threeDsClient.pendingItems = items;
                        // The handler is installed only when the configuration allows it, and it
                        // keeps the handler that was set before so it can pass crashes on.
                        if (this.config.hookAllowed) {
                            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                                @Override
                                public void uncaughtException(Thread thread, Throwable th) {
                                    // The log text is the exception's localized message between
                                    // two fixed strings, followed by one line per stack frame.
                                    String str2 = StringDecoder.decode(97, 26, 76) + th.getLocalizedMessage() + StringDecoder.decode(123, 14, 94);
                                    StackTraceElement[] stackTrace = th.getStackTrace();
                                    for (int i2 = 0; i2 < stackTrace.length; i2++) {
                                        str2 = MessageBuilder.newBuilder(str2).append(stackTrace[i2].toString()).append("\n").toString();
                                    }
                                    LoggerHolder.this.logDebug(str2);
                                    // Hands the crash to the earlier handler; when there is none,
                                    // the process exits with status 2 only if the crash is on the
                                    // main thread, and otherwise the handler simply returns.
                                    if (previousHandler != null) {
                                        previousHandler.uncaughtException(thread, th);
                                    } else if (Looper.myLooper() == Looper.getMainLooper()) {
                                        System.exit(2);
                                    }
                                }
                            });
                        }
                        this.initialized = true;
                        return;
                    }
                    throw new InvalidInputException(StringDecoder.decodeMessage(0, 26, 0));
                }
                throw new InvalidInputException(StringDecoder.decode(60, 37, 114));
            }
            throw new InvalidInputException(StringDecoder.decode(25, 35, 18));
        }
        throw new SDKAlreadyInitializedException();
    }

    @Override
    public void cleanup(Context context) throws SDKNotInitializedException {
        // Throws if not initialized; after that the image cache, customization and warnings are
        // released before the session is shut down.
        checkInitialized();
        ChallengeActivity.imageCache.clear();
        this.uiCustomization = null;
        this.warnings = null;
        ThreeDsClient threeDsClient = this.session;
        SslClient2 sslClient2 = threeDsClient.engine;
        if (sslClient2 != null) {
            try {
                // A LookupException from this engine command is ignored so that cleanup still
                // closes the session.
                sslClient2.handleCommand(StringDecoder.decodeCommand(152, 19, 35));
            } catch (LookupException unused) {
            }
        }
        threeDsClient.close();
        List<CloneableEntry2> list = threeDsClient.pendingItems;
        if (list != null) {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                // Each pending item's streams are closed before the list is emptied and dropped.
                StreamCloser.closeStreams(threeDsClient.pendingItems.get(i));
            }
            threeDsClient.pendingItems.clear();
            threeDsClient.pendingItems = null;
        }
        threeDsClient.parser = null;
        threeDsClient.config = null;
        threeDsClient.sessionId = null;
        threeDsClient.context = null;
        // Clearing the flag lets initialize run again.
        this.initialized = false;
        this.context = null;
    }

    @Override
    public String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException {
        checkInitialized();
        ThreeDsClient threeDsClient = this.session;
        // Creates the engine if needed before asking it for its version.
        threeDsClient.ensureEngine();
        return threeDsClient.engine.getVersion();
    }

    @Override
    public List<Warning> getWarnings() {
        checkInitialized();
        List<Warning> list = this.warnings;
        // Both branches return a new list: an empty one when no warnings are stored, otherwise a
        // copy the caller can change without touching the stored list.
        if (list == null) {
            return new ArrayList();
        }
        return new ArrayList(list);
    }

    public ThreeDsClient getSession() {
        checkInitialized();
        return this.session;
    }

    public LoggingChallengeReceiver getErrorHandler() {
        // Created on first use with a null argument and reused afterwards; unlike most methods
        // here, this needs no prior initialize.
        if (this.errorHandler == null) {
            this.errorHandler = new LoggingChallengeReceiver(null);
        }
        return this.errorHandler;
    }

    public void reportError(LookupException lookupException) {
        // The numeric error code becomes text by appending it to an empty builder, and it is
        // passed with the exception's message.
        getErrorHandler().runtimeError(new RuntimeErrorData(MessageBuilder.newBuilder("").append(lookupException.code).toString(), lookupException.getMessage()));
    }

    public void logInfo(String str) {
        ThreeDsClient threeDsClient = this.session;
        // Messages are dropped while no session exists, e.g. before the first initialize.
        if (threeDsClient != null) {
            threeDsClient.log(1, str, TAG_INFO);
        }
    }

    public void logError(String str) {
        ThreeDsClient threeDsClient = this.session;
        if (threeDsClient != null) {
            // Level 2, while logInfo and logDebug both use level 1.
            threeDsClient.log(2, str, TAG_ERROR);
        }
    }

    public void logDebug(String str) {
        ThreeDsClient threeDsClient = this.session;
        if (threeDsClient != null) {
            // Same level as logInfo; only the tag differs.
            threeDsClient.log(1, str, TAG_TRACE);
        }
    }

    /**
     * i picks the severity: 1 is LOW, 2 is MEDIUM and any other value HIGH. i2 picks the event: 1
     * ROOT, 2 TAMPERED, 3 INSTALLED_FROM_UNTRUSTED_STORE, 4 HOOK, 5 EMULATOR, 6 DEBUGGING, and 7
     * or any other value DEBUG_ENABLED. Nothing is sent while no listener is set.
     */
    public void raiseSecurityEvent(int i, int i2) {
        SecurityEventListener.SecurityEvent securityEvent;
        SecurityEventListener securityEventListener = this.securityListener;
        if (securityEventListener != null) {
            SecurityEventListener.Severity severity = i != 1 ? i != 2 ? SecurityEventListener.Severity.HIGH : SecurityEventListener.Severity.MEDIUM : SecurityEventListener.Severity.LOW;
            if (i2 == 1) {
                securityEvent = SecurityEventListener.SecurityEvent.ROOT;
            } else if (i2 == 2) {
                securityEvent = SecurityEventListener.SecurityEvent.TAMPERED;
            } else if (i2 != 3) {
                securityEvent = i2 != 4 ? i2 != 5 ? i2 != 6 ? i2 != 7 ? SecurityEventListener.SecurityEvent.DEBUG_ENABLED : SecurityEventListener.SecurityEvent.DEBUG_ENABLED : SecurityEventListener.SecurityEvent.DEBUGGING : SecurityEventListener.SecurityEvent.EMULATOR : SecurityEventListener.SecurityEvent.HOOK;
            } else {
                securityEvent = SecurityEventListener.SecurityEvent.INSTALLED_FROM_UNTRUSTED_STORE;
            }
            securityEventListener.alarm(severity, securityEvent);
        }
    }

    @Override
    public Transaction createTransaction(String str, String str2) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException {
        checkInitialized();
        ThreeDsClient threeDsClient = this.session;
        ThreeDsClient threeDsClient2 = threeDsClient;
        // Connects the engine, swaps its stream buffer contents for the pending items only when
        // there are any, and then sets the session ID as its alias.
        threeDsClient.ensureEngine();
        try {
            threeDsClient2.engine.connect();
            List<CloneableEntry2> list = threeDsClient2.pendingItems;
            if (list != null && list.size() > 0) {
                CloneableList entityManager = threeDsClient2.engine.getStreamBuffer();
                entityManager.clear();
                entityManager.addAll(threeDsClient2.pendingItems);
            }
            threeDsClient2.engine.setAlias(threeDsClient2.sessionId);
        } catch (LookupException e) {
            // Engine lookup failures reach the caller as WrappedSdkException.
            throw new WrappedSdkException(e);
        }
        // str and str2 are passed to the transaction unchanged, with no checks here.
        return new ChallengeTransaction(str, str2);
    }

    /**
     * Throws as an unchecked exception, since callers such as getSession and getWarnings declare
     * nothing.
     */
    public final void checkInitialized() {
        if (!this.initialized) {
            throw new SDKNotInitializedException(StringDecoder.decode(137, 31, 90));
        }
    }
}
