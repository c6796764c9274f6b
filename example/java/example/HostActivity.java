// The example host app: the app's part and no more. It configures and starts the SDK, creates a
// transaction, hands the AReq data to the stand-in 3DS server and ACS (stubs/), runs the challenge
// and prints what comes back. Its input comes as intent extras (example/input.properties).
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.alrovan.ipworks3ds.sdk.AuthenticationRequestParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeParameters;
import com.alrovan.ipworks3ds.sdk.ChallengeStatusReceiver;
import com.alrovan.ipworks3ds.sdk.ConfigParameters;
import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.ThreeDS2Service;
import com.alrovan.ipworks3ds.sdk.Transaction;
import com.alrovan.ipworks3ds.sdk.Warning;
import com.alrovan.ipworks3ds.sdk.customization.ToolbarCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.event.CompletionEvent;
import com.alrovan.ipworks3ds.sdk.event.ProtocolErrorEvent;
import com.alrovan.ipworks3ds.sdk.event.RuntimeErrorEvent;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import stubs.AcsStub;
import stubs.ThreeDsServerStub;

public class HostActivity extends Activity implements ChallengeStatusReceiver {
  static final ThreeDS2Service sdk = ThreeDS2Service.INSTANCE;
  AcsStub acs;
  volatile String result;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    try {
      start();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  String input(String key) {
    return getIntent().getStringExtra(key);
  }

  void start() throws Exception {
    acs = new AcsStub();
    acs.textCode = input("acs.code");
    String dsId = input("ds.id");
    // the DS key pair from the input; the SDK takes the DS public key as a certificate
    KeyFactory ec = KeyFactory.getInstance("EC");
    KeyPair dsKeys = new KeyPair(ec.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(input("ds.publicKey")))),
        ec.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(input("ds.privateKey")))));
    String dsCert = ThreeDsServerStub.pem(ThreeDsServerStub.selfSigned("Example DS", dsKeys));
    ConfigParameters config = new ConfigParameters.Builder(Arrays.asList(
        new ConfigParameters.DirectoryServerInfo(dsId, dsCert, acs.caPem())), null).build();
    UiCustomization ui = new UiCustomization();
    ToolbarCustomization toolbar = new ToolbarCustomization();
    toolbar.setHeaderText("Example checkout");
    ui.setToolbarCustomization(toolbar);
    sdk.initialize(getApplicationContext(), config, "en-US", ui, null, null);

    Transaction transaction = sdk.createTransaction(dsId, "2.2.0");
    AuthenticationRequestParameters areq = transaction.getAuthenticationRequestParameters();
    System.out.println("AuthenticationRequestParameters:\n  sdkTransactionID " + areq.getSDKTransactionID()
        + "\n  sdkAppID " + areq.getSDKAppID() + "\n  sdkReferenceNumber " + areq.getSDKReferenceNumber()
        + "\n  messageVersion " + areq.getMessageVersion() + "\n  sdkEphemeralPublicKey " + areq.getSDKEphemeralPublicKey()
        + "\n  deviceData " + areq.getDeviceData());

    // the app's 3DS server (a stand-in) reads the device data with the DS private key and gets the ARes
    System.out.println("device data, decrypted by the 3DS server: "
        + ThreeDsServerStub.decryptDeviceData(areq.getDeviceData(), dsKeys.getPrivate()));
    String ares = acs.authResponse(areq.getSDKEphemeralPublicKey(), areq.getSDKReferenceNumber());
    ChallengeParameters challenge = new ChallengeParameters();
    challenge.set3DSServerTransactionID(acs.serverTransId);
    challenge.setAcsTransactionID(acs.acsTransId);
    challenge.setAcsSignedContent(acs.acsSignedContent);
    challenge.setThreeDSServerAuthResponse(ares);
    transaction.doChallenge(this, challenge, this, 5);
  }

  // types the answer into a challenge screen and submits it
  static void answer(Activity screen, String answer) {
    views(screen.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(answer);
    screen.findViewById(R.id.submit).performClick();
  }

  static String texts(Activity screen) {
    StringBuilder out = new StringBuilder();
    for (TextView view : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
      if (view.isShown() && view.getText().length() > 0) {
        out.append("\n  ").append(view.getText());
      }
    }
    return out.toString();
  }

  static <T extends View> List<T> views(View view, Class<T> type, List<T> out) {
    if (type.isInstance(view)) {
      out.add(type.cast(view));
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      views(((ViewGroup) view).getChildAt(i), type, out);
    }
    return out;
  }

  void report() {
    System.out.println("ChallengeStatusReceiver: " + (result == null ? "nothing yet (the challenge goes on)" : result));
    for (Warning warning : sdk.getWarnings()) {
      System.out.println("warning " + warning.getID() + " " + warning.getSeverity() + ": " + warning.getMessage());
    }
    System.out.println("SDK version " + sdk.getSDKVersion());
    sdk.cleanup(getApplicationContext());
    acs.stop();
  }

  public void completed(CompletionEvent event) {
    result = "completed, sdkTransactionID " + event.getSDKTransactionID() + ", transStatus " + event.getTransactionStatus();
  }

  public void cancelled() {
    result = "cancelled";
  }

  public void timedout() {
    result = "timedout";
  }

  public void protocolError(ProtocolErrorEvent event) {
    result = "protocolError " + event.getErrorMessage().getErrorCode() + " " + event.getErrorMessage().getErrorDescription()
        + ": " + event.getErrorMessage().getErrorDetails();
  }

  public void runtimeError(RuntimeErrorEvent event) {
    result = "runtimeError " + event.getErrorCode() + ": " + event.getErrorMessage();
  }
}
