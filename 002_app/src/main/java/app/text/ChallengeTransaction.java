/*
 * Implements the SDK's Transaction interface for a challenge flow, with all shared state reached
 * through LoggerHolder.INSTANCE (session client, configuration and error handler).
 * getAuthenticationRequestParameters asks the session client to prepare its engine, feeds it the
 * transaction id and title, and caches the resulting parameters. doChallenge shows a progress
 * dialog on the UI thread and passes the challenge parameters and timeout to the session client.
 * It then submits the challenge, dismisses the dialog, and opens the challenge activity only when
 * submission succeeds. close clears the cached parameters and dialog and closes the session;
 * getDataEntryType maps the engine's data entry code to an enum.
 */
package app.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.alrovan.ipworks3ds.sdk.AuthenticationRequestParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeStatusReceiver;
import com.alrovan.ipworks3ds.sdk.Transaction;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.Objects;

public class ChallengeTransaction implements Transaction {

    /**
     * Used as the dialog logo name and passed to configure when the request parameters are built.
     */
    public final String title;
    public final String transactionId;
    /**
     * Cache filled by the first getAuthenticationRequestParameters call and cleared by close, so
     * later calls return the same object until the transaction is closed.
     */
    public AuthenticationRequestParameters authenticationParams;
    /**
     * Created lazily by doChallenge or getProgressView and shared between them; close dismisses it
     * and drops the reference.
     */
    public ChallengeProgressDialog progressDialog;

    public ChallengeTransaction(String title, String transactionId) {
        this.title = title;
        this.transactionId = transactionId;
    }

    @Override
    public void doChallenge(Activity hostActivity, ChallengeParameters challengeParams,
        ChallengeStatusReceiver statusReceiver, int timeOutSeconds)
        throws InvalidInputException, SDKRuntimeException {

        // Timeouts under five seconds are rejected before any dialog or session work; exactly 5 is
        // accepted.
        if (timeOutSeconds < 5) {
            throw new InvalidInputException(SdkSupport.shortText(90, 48, 59));
        }

        // Installs a wrapper around the caller's receiver as the shared error handler before any
        // step that can fail.
        LoggerHolder.INSTANCE.errorHandler = new LoggingChallengeReceiver(statusReceiver);

        boolean status;
        try {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it, so from a background thread the dialog may appear after this method has
            // moved on.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reuses a dialog already built by getProgressView, so one transaction keeps a
                    // single dialog.
                    if (progressDialog == null) {
                        LoggerHolder.INSTANCE.logDebug(SdkSupport.shortText(262, 26, 85));
                        AppConfig appConfig = LoggerHolder.INSTANCE.config;
                        ChallengeProgressDialog dialog = new ChallengeProgressDialog(hostActivity);
                        dialog.setAutoDismissSeconds(2);
                        dialog.dismissible = appConfig.emulatorAllowed;
                        dialog.keepBoxBackground = appConfig.rootAllowed;
                        dialog.logoName = title;
                        dialog.useAreqLayout = true;
                        progressDialog = dialog;
                    }
                    progressDialog.show();
                }
            });

            try {
                ThreeDsClient shim = LoggerHolder.INSTANCE.getSession();
                // A non-empty server auth response is written straight to the engine; when it is
                // null or empty, the ACS and server ids and signed content are handed over one by
                // one and the engine is written with null instead.
                String creq = challengeParams.getThreeDSServerAuthResponse();

                // Objects.toString with "" turns a null parameter into an empty suffix rather than
                // the text "null".
                shim.getValue(SdkSupport.shortText(138, 15, 101)
                    + Objects.toString(challengeParams.getThreeDSRequestorAppURL(), ""));

                if (creq == null || creq.length() == 0) {
                    shim.getValue(SdkSupport.shortText(153, 17, 21)
                        + Objects.toString(challengeParams.getAcsTransactionID(), ""));
                    shim.getValue(SdkSupport.shortText(170, 20, 101)
                        + Objects.toString(challengeParams.get3DSServerTransactionID(), ""));

                    shim.getValue(SdkSupport.shortText(190, 17, 125)
                        + Objects.toString(challengeParams.getAcsSignedContent(), ""));

                    SslClient2 engine = shim.engine;
                    if (engine != null) {
                        engine.write(null);
                    }
                } else {
                    SslClient2 engine = shim.engine;
                    if (engine != null) {
                        engine.write(creq);
                    }
                }

                // The timeout goes to the session client after the challenge data, in both
                // branches.
                shim.getValue(SdkSupport.shortText(207, 14, 75) + timeOutSeconds);

            } catch (LookupException e) {
                // On lookup failure the error is logged and reported, and the method returns
                // without submitting; the finally block below still runs.
                LoggerHolder.INSTANCE.logInfo(SdkSupport.shortText(221, 41, 48) + e.toString());
                LoggerHolder.INSTANCE.reportError(e);
                return;
            }

            // The catch above returns, so status is always assigned whenever execution reaches the
            // check after the finally block.
            status = ChallengeActivity.submitChallenge((Handler) null);
        } finally {
            // the progress dialog is dismissed on every path before the challenge screen opens
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }

        // When submission reports false, no challenge screen is opened.
        if (!status) {
            return;
        }

        hostActivity.startActivity(StringDecoder.createChallengeIntent(hostActivity));
    }

    @Override
    public ProgressDialog getProgressView(Activity hostActivity) throws InvalidInputException {
        // Builds the same dialog as doChallenge, but logs only when a session client exists, so
        // this can be called before a session is set up.
        if (progressDialog == null) {
            String message = SdkSupport.shortText(262, 26, 85);
            ThreeDsClient client = LoggerHolder.INSTANCE.session;
            if (client != null) {
                client.log(2, message, LoggerHolder.TAG_ERROR);
            }
            AppConfig appConfig = LoggerHolder.INSTANCE.config;
            ChallengeProgressDialog dialog = new ChallengeProgressDialog(hostActivity);
            dialog.setAutoDismissSeconds(2);
            dialog.dismissible = appConfig.emulatorAllowed;
            dialog.keepBoxBackground = appConfig.rootAllowed;
            dialog.logoName = title;
            dialog.useAreqLayout = true;
            progressDialog = dialog;
        }
        return progressDialog;
    }

    @Override
    public void close() {
        String message = SdkSupport.shortText(288, 18, 83);
        ThreeDsClient client = LoggerHolder.INSTANCE.session;
        if (client != null) {
            client.log(2, message, LoggerHolder.TAG_ERROR);
        }
        authenticationParams = null;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // After close, the next getAuthenticationRequestParameters call builds fresh parameters,
        // because the cache was cleared above.
        LoggerHolder.INSTANCE.getSession().close();
    }

    @Override
    public AuthenticationRequestParameters getAuthenticationRequestParameters() throws SDKRuntimeException {
        String areq = null;
        // Built once per transaction; ensureEngine runs before any value is requested from the
        // session client.
        if (authenticationParams == null) {
            ThreeDsClient shim = LoggerHolder.INSTANCE.getSession();
            shim.ensureEngine();
            String sdkTransactionId = transactionId;
            String deviceInfo;
            String sdkType;
            String envId;

            try {
                shim.getValue(SdkSupport.shortText(0, 16, 104) + sdkTransactionId);
                shim.configure(title);
                SslClient2 engine = shim.engine;
                // A missing engine yields an empty request string rather than null; the
                // certificate below is handled the same way.
                areq = engine == null ? "" : engine.readResponse();
                deviceInfo = shim.getValue(SdkSupport.shortText(16, 10, 21));
                sdkType = shim.getValue(SdkSupport.shortText(26, 21, 43));
                envId = shim.getValue(SdkSupport.shortText(47, 18, 0));
            } catch (LookupException e) {
                LoggerHolder.INSTANCE.logInfo(SdkSupport.shortText(65, 25, 41) + e.toString());
                // A lookup failure leaves authenticationParams null, so a later call retries the
                // whole build.
                throw new WrappedSdkException(e);
            }

            String environment = shim.getEnvironmentName();
            SslClient2 engine = shim.engine;
            String certificate = engine == null ? "" : engine.engine.getSessionCertificate();

            // Argument order is positional: environment, device info, SDK type, certificate,
            // environment id, transaction id, request string.
            authenticationParams = new AuthenticationRequestParameters(
                environment, deviceInfo, sdkType, certificate,
                envId, sdkTransactionId, areq);
        }
        return authenticationParams;

    }
    /**
     * Static, so it reads the engine of the current shared session rather than this transaction's
     * own state. Any code other than "01" to "05", including "" when no engine exists, is logged
     * and mapped to INVALID; for example "06" gives INVALID.
     */
    public static DataEntryType getDataEntryType() {
        SslClient2 engine = LoggerHolder.INSTANCE.getSession().engine;
        String code = engine == null ? "" : engine.engine.dataEntry.getCode();
        if ("01".equals(code)) {
            return DataEntryType.TEXT;
        } else if ("02".equals(code)) {
            return DataEntryType.SINGLE_SELECT;
        } else if ("03".equals(code)) {
            return DataEntryType.MULTI_SELECT;
        } else if ("04".equals(code)) {
            return DataEntryType.OOB;
        } else if ("05".equals(code)) {
            return DataEntryType.HTML;
        } else {
            LoggerHolder.INSTANCE.logDebug(SdkSupport.shortText(306, 16, 25) + code);
            return DataEntryType.INVALID;
        }
    }
}
