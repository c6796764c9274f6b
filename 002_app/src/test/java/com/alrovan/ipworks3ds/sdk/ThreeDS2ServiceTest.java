package com.alrovan.ipworks3ds.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import app.text.AppConfig;
import app.text.ThreeDsClient;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.DirectoryServerInfo;
import com.alrovan.ipworks3ds.sdk.SecurityEventListener.SecurityEvent;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThreeDS2ServiceTest {
  static final ThreeDS2Service sdk = ThreeDS2Service.INSTANCE;
  final Application app = RuntimeEnvironment.getApplication();
  final List<SecurityEvent> alarms = new ArrayList<>();

  static ConfigParameters config() {
    return new ConfigParameters.Builder(Arrays.asList(
        new DirectoryServerInfo("A000000003", "key1", "ca1"),
        new DirectoryServerInfo("A000000004", "key2", "ca2")), null).build();
  }

  void initialize() {
    sdk.initialize(app, config(), "en-US", new UiCustomization(), null, (severity, event) -> alarms.add(event));
  }

  @After
  public void cleanup() {
    try {
      sdk.cleanup(app);
    } catch (SDKNotInitializedException ignored) {
    }
  }

  @Test
  public void initializeChecksLicenceStoresSignedAppIdAndRaisesWarnings() {
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    initialize();

    // no runtime licence: the SDK shows its own licence dialog and goes on
    assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    SharedPreferences prefs = app.getSharedPreferences(ThreeDsClient.PREFS_FILE, Context.MODE_PRIVATE);
    String appId = prefs.getString(ThreeDsClient.SESSION_ID_KEY, null);
    assertEquals(36, appId.length());
    assertFalse(prefs.getString(ThreeDsClient.TOKEN_KEY, "").isEmpty());
    // debuggable app, no installer and no app signature configured
    assertTrue(alarms.contains(SecurityEvent.DEBUG_ENABLED));
    assertTrue(alarms.contains(SecurityEvent.TAMPERED));
    assertTrue(sdk.getWarnings().size() >= 2);

    assertThrows(SDKAlreadyInitializedException.class, this::initialize);

    // a second start keeps the stored app id while its signature holds
    sdk.cleanup(app);
    initialize();
    assertEquals(appId, prefs.getString(ThreeDsClient.SESSION_ID_KEY, null));
  }

  @Test
  public void hookedCrashHandlerHandsCrashesOnToTheAppsOwn() throws Exception {
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> crashes = new ArrayList<>();
    Thread.UncaughtExceptionHandler appHandler = (thread, error) -> crashes.add(error);
    Thread.setDefaultUncaughtExceptionHandler(appHandler);
    try {
      ConfigParameters config = config();
      config.addParam(null, AppConfig.HOOK_PARAM, "1");
      sdk.initialize(app, config, "en-US", new UiCustomization(), null, null);
      assertNotSame(appHandler, Thread.getDefaultUncaughtExceptionHandler());

      Thread worker = new Thread(() -> {
        throw new IllegalStateException("worker failed");
      });
      worker.start();
      worker.join();
      assertEquals("worker failed", crashes.get(0).getMessage());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test
  public void initializeRejectsMissingContextOrConfig() {
    assertThrows(InvalidInputException.class,
        () -> sdk.initialize(null, config(), "en-US", null, null, null));
    assertThrows(InvalidInputException.class,
        () -> sdk.initialize(app, null, "en-US", null, null, null));
  }

  @Test
  public void versionWarningsAndCleanupNeedInitialize() {
    assertThrows(SDKNotInitializedException.class, sdk::getSDKVersion);
    assertThrows(SDKNotInitializedException.class, sdk::getWarnings);
    assertThrows(SDKNotInitializedException.class, () -> sdk.cleanup(app));
    assertThrows(SDKNotInitializedException.class, () -> sdk.createTransaction("A000000003", "2.2.0"));

    initialize();
    assertFalse(sdk.getSDKVersion().isEmpty());
    assertNotNull(sdk.getWarnings());
    assertNotNull(sdk.createTransaction("A000000003", "2.2.0"));
    sdk.cleanup(app);
    assertThrows(SDKNotInitializedException.class, sdk::getSDKVersion);
  }
}
