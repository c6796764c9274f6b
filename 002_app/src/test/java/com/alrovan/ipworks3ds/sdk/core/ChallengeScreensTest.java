package com.alrovan.ipworks3ds.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import app.text.ChallengeActivity;
import app.text.ClientSession;
import app.text.KeyValueRecord;
import app.text.LoggerHolder;
import app.text.StringDecoder;
import com.alrovan.ipworks3ds.sdk.ClientEventListener;
import com.alrovan.ipworks3ds.sdk.ConfigParameters;
import com.alrovan.ipworks3ds.sdk.ConfigParameters.DirectoryServerInfo;
import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.ThreeDS2Service;
import com.alrovan.ipworks3ds.sdk.customization.ButtonCustomization;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.ToolbarCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.ButtonType;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChallengeScreensTest {
  static final ThreeDS2Service sdk = ThreeDS2Service.INSTANCE;
  final Application app = RuntimeEnvironment.getApplication();
  // the CReqs the engine hands out (DataPacketOut), before the POST to the ACS fails
  final List<String> sent = new CopyOnWriteArrayList<>();
  ClientSession engine;
  ActivityController<? extends ChallengeActivity> controller;

  final ClientEventListener events = new ClientEventListener() {
    public void fireLog(int level, String message, String data) {}
    public void fireDataPacketIn(byte[] data) {}
    public void fireDataPacketOut(byte[] data) { sent.add(new String(data)); }
    public void fireSSLStatus(String message) {}
    public void fireSSLServerAuthentication(byte[] cert, String subject, String issuer, String status, boolean[] accept) {}
  };

  @Before
  public void start() throws Exception {
    UiCustomization ui = new UiCustomization();
    ToolbarCustomization toolbar = new ToolbarCustomization();
    toolbar.setHeaderText("Secure checkout");
    toolbar.setButtonText("Close");
    toolbar.setBackgroundColor("#123456");
    toolbar.setTextColor("#FFFFFF");
    ui.setToolbarCustomization(toolbar);
    LabelCustomization label = new LabelCustomization();
    label.setHeadingTextColor("#112233");
    label.setHeadingTextFontSize(18);
    label.setTextColor(LabelType.INFO_TEXT, "#445566");
    label.setTextColor(LabelType.SELECTION_LIST, "#778899");
    ui.setLabelCustomization(label);
    ButtonCustomization submit = new ButtonCustomization();
    submit.setBackgroundColor("#00FF00");
    submit.setTextColor("#0000FF");
    submit.setCornerRadius(8);
    ui.setButtonCustomization(submit, ButtonType.SUBMIT);
    ui.setButtonCustomization(submit, ButtonType.CONTINUE);

    sdk.initialize(app, new ConfigParameters.Builder(Arrays.asList(
        new DirectoryServerInfo("A000000003", "key1", "ca1")), null).build(), "en-US", ui, events, null);
    sdk.createTransaction("A000000003", "2.2.0");
    engine = LoggerHolder.INSTANCE.session.engine.engine;
    // what a CRes sets
    engine.infoHeader.setValue("Verify your payment");
    engine.infoText.setValue("Enter the code we sent");
    engine.infoLabel.setValue("Code");
    engine.submitLabel.setValue("Submit");
    engine.continueLabel.setValue("Continue");
    // a challenge in progress: first CRes seen, session key agreed; no ACS URL, so the POST fails offline
    engine.sessionKey = new byte[32];
    engine.counter = 1;
    engine.challengeTimeout = 5;
  }

  @After
  public void cleanup() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    LoggerHolder.INSTANCE.errorHandler = null;
    try {
      sdk.cleanup(app);
    } catch (SDKNotInitializedException ignored) {
    }
  }

  <T extends ChallengeActivity> T open(String uiType, Class<T> screen) {
    engine.dataEntry.setValue(uiType);
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    Intent intent = StringDecoder.createChallengeIntent(host);
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
    controller = c;
    T activity = c.get();
    SDKToolbarLayout toolbar = activity.findViewById(R.id.sdkToolbarView);
    assertEquals("Secure checkout", toolbar.titleView.getText().toString());
    assertEquals("Close", SDKToolbarLayout.getCancelButton().getText().toString());
    assertEquals(Color.WHITE, toolbar.titleView.getCurrentTextColor());
    assertEquals(Color.parseColor("#123456"), ((ColorDrawable) toolbar.getBackground()).getColor());
    return activity;
  }

  // the labels and the submit button of a screen with the customization applied
  void checkForm(Activity screen, String submitText) {
    TextView header = screen.findViewById(R.id.infoHeader);
    assertEquals("Verify your payment", header.getText().toString());
    assertEquals(Color.parseColor("#112233"), header.getCurrentTextColor());
    assertEquals(18f, header.getTextSize(), 0.01f);
    TextView text = screen.findViewById(R.id.infoText);
    assertEquals("Enter the code we sent", text.getText().toString());
    assertEquals(Color.parseColor("#445566"), text.getCurrentTextColor());
    assertEquals("Code", ((TextView) screen.findViewById(R.id.infoLabel)).getText().toString());
    Button button = screen.findViewById(R.id.submit);
    assertEquals(submitText, button.getText().toString());
    assertEquals(Color.BLUE, button.getCurrentTextColor());
    assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), button.getBackground().getColorFilter());
  }

  // clicks submit and returns the CReq the engine built from the entry
  JSONObject submit(Activity screen) throws Exception {
    Button button = screen.findViewById(R.id.submit);
    button.performClick();
    return sent();
  }

  JSONObject sent() throws Exception {
    for (int i = 0; i < 500 && !(sent.size() > 0 && controller.get().isFinishing()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(1, sent.size());
    assertTrue(controller.get().isFinishing());
    return new JSONObject(sent.get(0));
  }

  @Test
  public void textScreen() throws Exception {
    ClientTextChallengeListener screen = open("01", ClientTextChallengeListener.class);
    checkForm(screen, "Submit");
    EditText input = screen.getInputField();
    input.setText("123456");
    assertEquals("123456", submit(screen).getString("challengeDataEntry"));
    assertEquals("123456", engine.trustManager.value());
  }

  @Test
  public void singleSelectScreen() throws Exception {
    engine.detailRows.add(new KeyValueRecord("phone", "Mobile **** 1234"));
    engine.detailRows.add(new KeyValueRecord("email", "Email a***@example.com"));
    ClientSingleSelectorChallengeListener screen = open("02", ClientSingleSelectorChallengeListener.class);
    checkForm(screen, "Submit");
    RadioGroup group = (RadioGroup) ((LinearLayout) screen.findViewById(R.id.challengeDataLayout)).getChildAt(0);
    assertEquals(2, group.getChildCount());
    RadioButton second = (RadioButton) group.getChildAt(1);
    assertEquals("Email a***@example.com", second.getText().toString());
    assertEquals(Color.parseColor("#778899"), second.getCurrentTextColor());
    second.setChecked(true);
    assertEquals("email", submit(screen).getString("challengeDataEntry"));
  }

  @Test
  public void multiSelectScreen() throws Exception {
    engine.detailRows.add(new KeyValueRecord("a", "Question A"));
    engine.detailRows.add(new KeyValueRecord("b", "Question B"));
    ClientMultiSelectChallengeListener screen = open("03", ClientMultiSelectChallengeListener.class);
    checkForm(screen, "Submit");
    LinearLayout boxes = screen.findViewById(R.id.challengeDataLayout);
    assertEquals(2, boxes.getChildCount());
    CheckBox second = (CheckBox) boxes.getChildAt(1);
    assertEquals("Question B", second.getText().toString());
    assertEquals(Color.parseColor("#778899"), second.getCurrentTextColor());
    second.setChecked(true);
    assertEquals("b", submit(screen).getString("challengeDataEntry"));
  }

  @Test
  public void outOfBandScreen() throws Exception {
    ClientOutOfBandChallengeListener screen = open("04", ClientOutOfBandChallengeListener.class);
    checkForm(screen, "Continue");
    JSONObject creq = submit(screen);
    assertEquals("01", creq.getString("oobContinue"));
    assertFalse(creq.has("challengeDataEntry"));
    assertFalse(engine.component); // reset after the submit
  }

  @Test
  public void htmlScreen() throws Exception {
    engine.htmlSource.setValue("<html><body><form action=\"HTTPS://EMV3DS/challenge\"><input name=\"otp\"/></form></body></html>");
    ClientWebChallengeListener screen = open("05", ClientWebChallengeListener.class);
    WebView web = screen.findViewById(R.id.htmlWebView);
    assertNotNull(shadowOf(web).getWebViewClient());
    assertEquals(engine.htmlSource.value(), shadowOf(web).getLastLoadDataWithBaseURL().data);
    // the form post reaches the screen as its query; the WebViewClient's EMV3DS URL test needs hidden texts
    screen.submitResult("otp=123456");
    assertEquals("otp=123456", sent().getString("challengeHTMLDataEntry"));
  }
}
