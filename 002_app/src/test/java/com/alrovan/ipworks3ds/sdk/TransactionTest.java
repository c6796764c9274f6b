package com.alrovan.ipworks3ds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import app.text.ChallengeProgressDialog;
import app.text.LoggerHolder;
import app.text.StringDecoder;
import app.text.ThreeDsClient;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.DirectoryServerInfo;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;
import java.security.KeyPair;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ThreeDsServerStub;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
  static final ThreeDS2Service sdk = ThreeDS2Service.INSTANCE;
  static final String RSA_DS = "A000000003";
  static final String EC_DS = "A000000004";
  static final String NO_KEY_DS = "A000000005";
  final Application app = RuntimeEnvironment.getApplication();

  // one directory server with an RSA key, one with an EC P-256 key, one with no key
  void initialize(KeyPair rsa, KeyPair ec) throws Exception {
    String rsaPem = ThreeDsServerStub.pem(ThreeDsServerStub.selfSigned("RSA DS", rsa));
    String ecPem = ThreeDsServerStub.pem(ThreeDsServerStub.selfSigned("EC DS", ec));
    sdk.initialize(app, new ConfigParameters.Builder(Arrays.asList(
        new DirectoryServerInfo(RSA_DS, rsaPem, rsaPem),
        new DirectoryServerInfo(EC_DS, ecPem, ecPem.trim()), // a CA without its last line break
        new DirectoryServerInfo(NO_KEY_DS, "", ecPem)), null).build(),
        "en-US", new UiCustomization(), null, null);
  }

  @After
  public void cleanup() {
    try {
      sdk.cleanup(app);
    } catch (SDKNotInitializedException ignored) {
    }
  }

  // the device data as the 3DS server decrypts it; checks the other AReq values on the way
  JSONObject deviceData(String dsId, KeyPair dsKeys) throws Exception {
    AuthenticationRequestParameters areq = sdk.createTransaction(dsId, "2.2.0").getAuthenticationRequestParameters();
    assertEquals("2.2.0", areq.getMessageVersion());
    assertEquals(36, areq.getSDKTransactionID().length());
    assertFalse(areq.getSDKReferenceNumber().isEmpty());
    String appId = app.getSharedPreferences(ThreeDsClient.PREFS_FILE, Context.MODE_PRIVATE)
        .getString(ThreeDsClient.SESSION_ID_KEY, null);
    assertEquals(appId, areq.getSDKAppID());
    JSONObject key = new JSONObject(areq.getSDKEphemeralPublicKey());
    assertEquals("EC", key.getString("kty"));
    assertEquals("P-256", key.getString("crv"));
    ThreeDsServerStub.ecKey(key); // a point on P-256
    JSONObject device = new JSONObject(ThreeDsServerStub.decryptDeviceData(areq.getDeviceData(), dsKeys.getPrivate()));
    assertEquals(appId, device.getJSONObject("DD").getString("C014"));
    return device;
  }

  @Test
  public void authenticationRequestParametersForRsaAndEcDirectoryServers() throws Exception {
    KeyPair rsa = ThreeDsServerStub.rsaKeyPair();
    KeyPair ec = ThreeDsServerStub.ecKeyPair();
    initialize(rsa, ec);

    JSONObject device = deviceData(RSA_DS, rsa);
    assertEquals("Android", device.getJSONObject("DD").getString("C001"));
    assertEquals(app.getPackageName(), device.getJSONObject("DD").getString("C013"));
    assertEquals(device.getJSONObject("DD").toString(), deviceData(EC_DS, ec).getJSONObject("DD").toString());

    Transaction first = sdk.createTransaction(EC_DS, "2.2.0");
    String firstId = first.getAuthenticationRequestParameters().getSDKTransactionID();
    Transaction second = sdk.createTransaction(EC_DS, "2.2.0");
    assertNotEquals(firstId, second.getAuthenticationRequestParameters().getSDKTransactionID());

    Transaction noKey = sdk.createTransaction(NO_KEY_DS, "2.2.0");
    SDKRuntimeException error = assertThrows(SDKRuntimeException.class, noKey::getAuthenticationRequestParameters);
    assertEquals(StringDecoder.formatInts(0, 26, 29), error.getMessage()); // NameResolver: no directory server key
  }

  @Test
  public void progressViewAndClose() throws Exception {
    initialize(ThreeDsServerStub.rsaKeyPair(), ThreeDsServerStub.ecKeyPair());
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Transaction transaction = sdk.createTransaction(EC_DS, "2.2.0");
    ProgressDialog dialog = transaction.getProgressView(activity);
    assertTrue(dialog instanceof ChallengeProgressDialog);
    assertSame(dialog, transaction.getProgressView(activity));
    dialog.show();
    assertTrue(dialog.isShowing());

    transaction.close();
    assertFalse(dialog.isShowing());
    assertEquals(null, LoggerHolder.INSTANCE.session.engine);
    assertNotSame(dialog, transaction.getProgressView(activity));
  }
}
