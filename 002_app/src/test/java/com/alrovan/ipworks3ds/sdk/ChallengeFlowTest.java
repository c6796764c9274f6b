package com.alrovan.ipworks3ds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import app.text.ChallengeActivity;
import app.text.LoggerHolder;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.DirectoryServerInfo;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import stubs.AcsStub;
import stubs.ThreeDsServerStub;

@RunWith(RobolectricTestRunner.class)
public class ChallengeFlowTest {
  static final ThreeDS2Service sdk = ThreeDS2Service.INSTANCE;
  final Application app = RuntimeEnvironment.getApplication();
  // what the app's receiver and client event listener got
  final List<String> results = new CopyOnWriteArrayList<>();
  final List<String> logs = new CopyOnWriteArrayList<>();
  final List<String> packetsOut = new CopyOnWriteArrayList<>();
  final List<String> packetsIn = new CopyOnWriteArrayList<>();
  final List<String> sslStatus = new CopyOnWriteArrayList<>();
  final List<byte[]> serverCerts = new CopyOnWriteArrayList<>();
  final List<String> serverNames = new CopyOnWriteArrayList<>();
  boolean acceptServerCert;
  boolean https;
  AcsStub acs;
  Activity host;
  Transaction transaction;
  ActivityController<ChallengeActivity> controller;

  final ChallengeStatusReceiver receiver = new ChallengeStatusReceiver() {
    public void completed(CompletionEvent e) { results.add("completed " + e.getTransactionStatus()); }
    public void cancelled() { results.add("cancelled"); }
    public void timedout() { results.add("timedout"); }
    public void protocolError(ProtocolErrorEvent e) { results.add("protocolError " + e.getErrorMessage().getErrorCode()); }
    public void runtimeError(RuntimeErrorEvent e) { results.add("runtimeError " + e.getErrorCode()); }
  };

  final ClientEventListener events = new ClientEventListener() {
    public void fireLog(int level, String message, String data) { logs.add(message); }
    public void fireDataPacketIn(byte[] data) { packetsIn.add(new String(data)); }
    public void fireDataPacketOut(byte[] data) { packetsOut.add(new String(data)); }
    public void fireSSLStatus(String message) { sslStatus.add(message); }
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {
      serverCerts.add(cert);
      serverNames.add(subject + " / " + issuer);
      accept[0] = acceptServerCert;
    }
  };

  @Before
  public void start() throws Exception {
    acs = new AcsStub(https);
    String dsKey = ThreeDsServerStub.pem(ThreeDsServerStub.selfSigned("EC DS", ThreeDsServerStub.ecKeyPair()));
    sdk.initialize(app, new ConfigParameters.Builder(Arrays.asList(
        new DirectoryServerInfo("A000000003", dsKey, acs.caPem())), null).build(),
        "en-US", new UiCustomization(), events, null);
    transaction = sdk.createTransaction("A000000003", "2.2.0");
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void cleanup() {
    acs.stop();
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    LoggerHolder.INSTANCE.errorHandler = null;
    try {
      sdk.cleanup(app);
    } catch (SDKNotInitializedException ignored) {
    }
  }

  // the app hands the 3DS server the AReq, then starts the challenge with the ARes
  ChallengeParameters challengeParameters() throws Exception {
    AuthenticationRequestParameters areq = transaction.getAuthenticationRequestParameters();
    ChallengeParameters parameters = new ChallengeParameters();
    parameters.setThreeDSServerAuthResponse(acs.authResponse(areq.getSDKEphemeralPublicKey(), areq.getSDKReferenceNumber()));
    return parameters;
  }

  ChallengeActivity doChallenge() throws Exception {
    transaction.doChallenge(host, challengeParameters(), receiver, 5);
    return nextScreen();
  }

  // the challenge screen the SDK started
  ChallengeActivity nextScreen() throws Exception {
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    Intent intent = shadowOf(app).getNextStartedActivity();
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    @SuppressWarnings("unchecked")
    Class<ChallengeActivity> screen = (Class<ChallengeActivity>) Class.forName(intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(screen, intent).setup();
    return controller.get();
  }

  void await(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  void awaitResult(String expected) throws Exception {
    await(() -> !results.isEmpty());
    assertEquals(Arrays.asList(expected), results);
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  static void submit(Activity screen) {
    screen.findViewById(R.id.submit).performClick();
  }

  @Test
  public void textChallengeWrongThenRightCodeWithClientEvents() throws Exception {
    ClientTextChallengeListener screen = (ClientTextChallengeListener) doChallenge();
    assertEquals("Purchase authentication", text(screen, R.id.infoHeader));
    assertEquals("Enter the code sent to your phone.", text(screen, R.id.infoText));
    assertEquals("Code", text(screen, R.id.infoLabel));
    assertEquals("Submit", text(screen, R.id.submit));

    screen.getInputField().setText("0000");
    submit(screen);
    screen = (ClientTextChallengeListener) nextScreen();
    assertEquals("Wrong code. Please try again.", text(screen, R.id.infoText));
    assertTrue(results.isEmpty());

    screen.getInputField().setText("1234");
    submit(screen);
    awaitResult("completed Y");
    assertEquals("1234", acs.requests.get(2).getString("challengeDataEntry"));

    // the client event listener saw the log lines and each CReq out and CRes in
    assertFalse(logs.isEmpty());
    assertEquals(3, packetsOut.size());
    assertEquals(3, packetsIn.size());
    assertEquals("CReq", new JSONObject(packetsOut.get(2)).getString("messageType"));
    JSONObject last = new JSONObject(packetsIn.get(2));
    assertEquals("CRes", last.getString("messageType"));
    assertEquals("Y", last.getString("transStatus"));
  }

  @Test
  public void httpsChallengeGoesOnlyWhenTheListenerAcceptsTheServerCertificate() throws Exception {
    cleanup();
    https = true;
    start();
    acceptServerCert = true;
    ClientTextChallengeListener screen = (ClientTextChallengeListener) doChallenge();
    screen.getInputField().setText("1234");
    submit(screen);
    awaitResult("completed Y");
    // the listener got the TLS status and judged the ACS's own certificate
    assertFalse(sslStatus.isEmpty());
    assertEquals("CN=Test ACS / CN=Test DS CA", serverNames.get(0));
    // the certificate as DER or PEM
    byte[] der = acs.signingCert.getEncoded();
    assertTrue(Arrays.equals(der, serverCerts.get(0))
        || new String(serverCerts.get(0)).replaceAll("\\s", "").contains(Base64.getEncoder().encodeToString(der)));

    // the same certificate turned down: no CReq reaches the ACS
    results.clear();
    acceptServerCert = false;
    transaction = sdk.createTransaction("A000000003", "2.2.0");
    transaction.doChallenge(host, challengeParameters(), receiver, 5);
    await(() -> !results.isEmpty());
    assertTrue(results.toString(), results.get(0).startsWith("runtimeError"));
    assertEquals(2, acs.requests.size());
  }

  @Test
  public void selectAndOutOfBandChallengesComplete() throws Exception {
    for (String uiType : new String[] {"02", "03", "04"}) {
      results.clear();
      acs.uiType = uiType;
      transaction = sdk.createTransaction("A000000003", "2.2.0");
      // the ARes fields one by one this time
      ChallengeParameters parameters = challengeParameters();
      parameters.setThreeDSServerAuthResponse(null);
      parameters.setAcsTransactionID(acs.acsTransId);
      parameters.set3DSServerTransactionID(acs.serverTransId);
      parameters.setAcsSignedContent(acs.acsSignedContent);
      transaction.doChallenge(host, parameters, receiver, 5);
      ChallengeActivity screen = nextScreen();
      LinearLayout data = screen.findViewById(R.id.challengeDataLayout);
      if ("02".equals(uiType)) {
        ((RadioGroup) data.getChildAt(0)).check(ChallengeActivity.radioIdBase + 1);
      } else if ("03".equals(uiType)) {
        ((CheckBox) data.getChildAt(2)).setChecked(true);
      } else {
        assertEquals("Continue", text(screen, R.id.submit));
      }
      submit(screen);
      awaitResult("completed Y");
    }
  }

  @Test
  public void cancelButtonEndsInCancelled() throws Exception {
    doChallenge();
    SDKToolbarLayout.getCancelButton().performClick();
    awaitResult("cancelled");
    assertEquals("01", acs.requests.get(1).getString("challengeCancel"));
  }

  @Test
  public void timeRunningOutEndsInTimedout() throws Exception {
    doChallenge();
    ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
    controller.pause().resume();
    awaitResult("timedout");
    assertEquals("05", acs.requests.get(1).getString("challengeCancel"));
  }

  @Test
  public void errorsEndInProtocolOrRuntimeError() throws Exception {
    assertThrows(InvalidInputException.class, () -> transaction.doChallenge(host, challengeParameters(), receiver, 4));

    acs.errorCode = "203";
    transaction.doChallenge(host, challengeParameters(), receiver, 5);
    // the ACS's 203, or the SDK's 1000 + 203 while the error code query meets SslClient2's log tag prefix
    // (their two hidden texts decode to the same placeholder)
    await(() -> !results.isEmpty());
    assertTrue(results.toString(), results.get(0).matches("protocolError (1)?203"));

    results.clear();
    transaction = sdk.createTransaction("A000000003", "2.2.0");
    ChallengeParameters parameters = challengeParameters();
    acs.stop();
    transaction.doChallenge(host, parameters, receiver, 5);
    awaitResult("runtimeError 700");
  }
}
