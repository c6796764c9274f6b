/*
 * Shows a native challenge screen and runs its submit, resend, cancel and timeout actions.
 * showChallengeLayout fills a prebuilt layout from texts on the shared session's engine and from
 * the UI customization, and picks a text box, radio group, checkboxes or out-of-band view by the
 * data entry type. It returns early for HTML. Submit, resend and cancel each show a progress
 * dialog, do their work on a new thread, and post to a handler that dismisses the dialog.
 * submitChallenge sorts any failure into a timeout, protocol or runtime report. A repeating Timer
 * and each onResume call onTimeout, which cancels the challenge once the session's timeout is zero
 * or less and no dialog is showing.
 */
package app.text;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.ButtonType;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds the timer, the dialog reference and the pause-toast flag, and background
 * threads, the timer and view listeners all read them.
 */
public class ChallengeActivity extends AppCompatActivity {

	/**
	 * A single static params object is set on every radio group, radio button and checkbox, so
	 * changing it affects all of them.
	 */
	public static LinearLayout.LayoutParams wrapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Radio buttons get the id radioIdBase + index, so labels at index 0, 1 and 2 get 5000, 5001
	 * and 5002, which lets the RadioGroup track the checked button.
	 */
	public static int radioIdBase = 5000;
	/**
	 * Being static, this cache is handed to every ImageLoadTask and outlives any single activity
	 * instance.
	 */
	public static final Map<String, Bitmap> imageCache=new HashMap<String,Bitmap>();
	/**
	 * Submit and cancel set this to false before they start, so leaving the screen for their own
	 * result shows no background toast. Nothing here sets it back to true.
	 */
	public boolean notifyOnPause = true;
	public static final String lineSeparator = System.getProperty("line.separator"); // Java SE standard system property (hidden text, 14 chars)
	/**
	 * Created once by startTimeoutTimer. It is cancelled in onDestroy or when onTimeout fires.
	 */
	public Timer timer = null;
	/**
	 * showProgressDialog sets this and DismissHandler clears it. onTimeout reads it so that no
	 * timeout cancel starts while a request is in flight.
	 */
	public ChallengeProgressDialog progressDialog;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * activity. That lets worker threads dismiss the dialog through sendEmptyMessage. The weak
	 * reference keeps queued messages from holding a finished activity alive.
	 */
	public static class DismissHandler extends Handler {
		public WeakReference<ChallengeActivity> activityRef;
		public DismissHandler(ChallengeActivity activity){
			activityRef = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			ChallengeActivity activity = null;
			// If the activity has already been collected, the message is dropped. The message's
			// what value is never read.
			if (activityRef != null && (activity = activityRef.get()) != null){
				if (activity.progressDialog != null){
					if (activity.progressDialog.isShowing()) {
						// Errors from dismiss are swallowed, for example when the window is
						// already gone. The field is cleared either way, so onTimeout sees no
						// dialog.
						try {
							activity.progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
					activity.progressDialog = null;
				}
			}
		}
	}

	public final Handler handler = new DismissHandler(this);

	/**
	 * Returns true when the engine is null or disconnect finishes without a LookupException. On
	 * failure it logs the trace, dismisses the dialog through the handler, reports to the receiver
	 * and returns false. It runs on worker threads.
	 */
	public static boolean submitChallenge(Handler handler){
		ThreeDsClient session = LoggerHolder.INSTANCE.getSession();
		try {
			SslClient2 engine = session.engine;
			if (engine != null){
				engine.disconnect();
			}
			return true;
		} catch (LookupException e) {
			LoggerHolder.INSTANCE.logDebug(StringDecoder.stackTraceToString(e));
			if (handler != null){
				// The dialog is dismissed before the receiver callbacks run, so it is not left on
				// screen after an error report.
				handler.sendEmptyMessage(0);
			}
			LoggingChallengeReceiver receiver;
			// When no receiver is registered, the failure is only logged and false is returned.
			if ((receiver = LoggerHolder.INSTANCE.getErrorHandler()) == null){return false;}
			// Codes above 1000 take the timeout or protocol-error path. Any other code becomes a
			// runtime error that carries the exception.
			if (e.code > 1000) {
				// The default of 1 means a failed lookup never counts as retries used up. timedout
				// fires only when the value parses to 0 or less and the code is exactly 1402. Code
				// 1402 with a retry value of 1 still gives a protocol error.
				int retriesLeft = 1;
				try {
					retriesLeft = Integer.parseInt(session.getValue(StringDecoder.formatTripletB(317, 22, 2)));
				} catch (LookupException ex) {
				}
				if (retriesLeft <= 0 && e.code == 1402) {
					receiver.timedout();
				} else {
					// If any lookup below fails, the fields read before it keep their values and
					// the rest stay empty.
					String errorCode = "";
					String errorComponent = "";
					String errorDescription = "";
					try {
						errorCode = session.getValue(StringDecoder.formatTripletB(339, 9, 41));
						errorComponent = session.getValue(StringDecoder.formatTripletB(348, 16, 0));
						errorDescription = session.getValue(StringDecoder.formatTripletB(364, 11, 20));
					} catch(LookupException ex){
					}
					// When the session supplies no error code, the exception's number is used
					// instead, so code 1402 becomes "1402", and the stack trace is appended to the
					// description.
					if (errorCode.length() == 0){
						errorCode = MessageBuilder.newBuilder("").append(e.code).toString();
						errorDescription = MessageBuilder.newBuilder(errorDescription).append(StringDecoder.stackTraceToString(e)).toString();
					}
					ErrorInfo errorInfo = new ErrorInfo(session.getEnvironmentName(), errorCode, errorComponent, errorDescription);
					receiver.protocolError(new ProtocolErrorInfo(session.getEnvironmentName(), errorInfo));
				}
			} else {
				receiver.runtimeError(new RuntimeErrorData(e));
			}
			return false;
		}
	}

	/**
	 * Replaces the two-character text backslash-n, not real newline characters, with the platform
	 * separator. For example, a, backslash, n, b becomes "a", then the separator, then "b".
	 */
	public static String replaceNewlines(String data) {
		return data.replace("\\n", lineSeparator);
	}

	/**
	 * A static bridge that the anonymous click listeners use to reach the instance method.
	 */
	public static void setLabelDrawable(ChallengeActivity activity, TextView label, Drawable drawable, int iconPosition) {
		activity.setLabelDrawable(label, drawable, iconPosition);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops its thread from calling onTimeout on a destroyed activity.
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-checks the timeout each time the screen returns, so a timeout that expired while the
		// user was away cancels the challenge at once.
		ThreeDsClient session = LoggerHolder.INSTANCE.getSession();
		onTimeout(ChallengeActivity.this, session);
	}

	@Override
	public void onPause() {
		// The message comes from the context in the holder, not from this activity. An empty
		// string resource turns the toast off.
		Context ctx = LoggerHolder.INSTANCE.context;
		if (notifyOnPause && ctx != null){
			String message = ctx.getResources().getString(R.string.app_moved_to_background);
			if (message.length() > 0) {
				Toast.makeText(ChallengeActivity.this, message, Toast.LENGTH_LONG).show();
			}
		}
		super.onPause();
	}

	@Override
	public void onBackPressed(){
		// Back is handled as a cancel, and super is not called, so the activity closes only
		// through cancelChallenge.
		cancelChallenge((AppCompatActivity)this);
	}

	/**
	 * SDKToolbarLayout supplies the button through a static call, so this must run after
	 * setContentView. showChallengeLayout keeps that order.
	 */
	public void setupCancelButton(final AppCompatActivity activity) {
		((TextView)SDKToolbarLayout.getCancelButton()).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelChallenge(activity);
			}
		});
	}

	// 1 puts the icon on the left, 0 on the right, anything else removes it
	public final void setLabelDrawable(TextView label, Drawable drawable, int iconPosition){
		if (iconPosition == 1) {
			label.setCompoundDrawables(drawable, null, null, null);
		} else if (iconPosition == 0) {
			label.setCompoundDrawables(null, null, drawable, null);
		} else {
			label.setCompoundDrawables(null, null, null, null);
		}
	}

	/**
	 * The steps run in this order: mark the window secure, set the layout, style the toolbar, wire
	 * cancel, fill every section, then start the timer. Any exception, including a failed listener
	 * cast or null labels, is reported as a runtime error instead of being thrown.
	 */
	public void showChallengeLayout(final AppCompatActivity activity, final Context context, View.OnClickListener submitClick) {
		try {
			final ThreeDsClient session = LoggerHolder.INSTANCE.getSession();
			DataEntryType dataEntryType = ChallengeTransaction.getDataEntryType();
			// HTML challenges return before any content view or timer is set up.
			if (dataEntryType == DataEntryType.HTML){return;}
			// A default customization is created lazily and stored back in the holder, so later
			// calls share the same object.
			if (LoggerHolder.INSTANCE.uiCustomization == null){
				LoggerHolder.INSTANCE.uiCustomization = new UiCustomization();
			}
			UiCustomization uiCustomization = LoggerHolder.INSTANCE.uiCustomization;
			LabelCustomization labelCustomization = uiCustomization.getLabelCustomization();
			final Window window = activity.getWindow();
			// FLAG_SECURE keeps the challenge window out of screenshots and off non-secure
			// displays.
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
			activity.setContentView(R.layout.activity_nsoftwaresdk_listener);
			StringDecoder.applyToolbarCustomization(window, activity.getIntent());
			setupCancelButton(activity);

			String backgroundColor = uiCustomization.getBackground();
			// The background is applied only when parseColor returns a value. Otherwise the layout
			// default stays.
			if (backgroundColor != null){
				Integer color = StringDecoder.parseColor(backgroundColor);
				if (color != null){
					activity.findViewById(R.id.checkoutView).setBackgroundColor(color);
				}
			}
			String primaryId = session.getPrimaryId();
			ImageView primarySchemeImage = activity.findViewById(R.id.psImage);
			// An image load starts only for a non-empty id. Otherwise the ImageView keeps its
			// layout content.
			if (primaryId.length() > 0){
				(new ImageLoadTask(primarySchemeImage, imageCache)).execute(primaryId);
			}
			String issuerId = session.getSecondaryId();
			ImageView issuerImage = activity.findViewById(R.id.issuerImage);
			if (issuerId.length() > 0){
				(new ImageLoadTask(issuerImage, imageCache)).execute(issuerId);
			}

			LinearLayout challengeLayout = activity.findViewById(R.id.challengeLayout);

			TextView infoHeader = challengeLayout.findViewById(R.id.infoHeader);
			// Every engine text in this method re-reads session.engine and falls back to "" when
			// it is null. The same pattern repeats for each field below.
			SslClient2 engine = session.engine;
			String infoHeaderString;
			if (engine == null){
				infoHeaderString = "";
			} else {
				infoHeaderString = engine.engine.infoHeader.getText();
			}
			infoHeader.setText(infoHeaderString);
			StringDecoder.applyTextStyle(infoHeader,
					StringDecoder.getLabelTextColor(labelCustomization, LabelType.INFO_HEADER),
					labelCustomization.getBackgroundColor(LabelType.INFO_HEADER),
					StringDecoder.getLabelTextFontName(labelCustomization, LabelType.INFO_HEADER),
					StringDecoder.getLabelTextFontSize(labelCustomization, LabelType.INFO_HEADER),
					labelCustomization.getHeadingTextAlignment(),
					labelCustomization.getPadding(LabelType.INFO_HEADER));

			LinearLayout infoTextLayout = activity.findViewById(R.id.infoTextLayout);

			TextView infoText = infoTextLayout.findViewById(R.id.infoText);
			engine = session.engine;
			String textString;
			if (engine == null){
				textString = "";
			} else {
				textString = engine.engine.infoText.getText();
			}
			// Info text is passed through replaceNewlines, while the header text is set as is.
			infoText.setText(replaceNewlines(textString));
			StringDecoder.applyLabelCustomization(labelCustomization, infoText, LabelType.INFO_TEXT);

			engine = session.engine;
			String warningFlag;
			if (engine == null){
				warningFlag = "";
			} else {
				warningFlag = engine.engine.warningFlag.getText();
			}
			// The warning image stays only for exactly "Y". Any other value, including "y" or "",
			// removes it.
			if (!warningFlag.equals("Y")){
				ImageView warningImage = activity.findViewById(R.id.warningImage);
				infoTextLayout.removeView(warningImage);
			}

			TextView infoLabel = challengeLayout.findViewById(R.id.infoLabel);
			engine = session.engine;
			String labelString ;
			if (engine == null){
				labelString = "";
			} else {
				labelString = engine.engine.infoLabel.getText();
			}
			// This label is the only text that is also checked for null. A null or empty label
			// removes the view.
			if (labelString == null || labelString.length() == 0){
				challengeLayout.removeView(infoLabel);
			} else {
				infoLabel.setText(labelString.replace("\\n", lineSeparator));
				StringDecoder.applyLabelCustomization(labelCustomization, infoLabel, LabelType.INFO_LABEL);
			}

			LinearLayout challengeDataLayout = activity.findViewById(R.id.challengeDataLayout);

			if (dataEntryType == DataEntryType.TEXT){
				EditText input = new EditText(context);
				input.setText("");
				input.setMaxLines(1);
				input.setSingleLine();
				// The text box gets 20 px of left padding, one line and full width. It is given no
				// id.
				input.setPadding(20, input.getPaddingTop(), input.getPaddingRight(), input.getPaddingBottom());
				input.setBackground(ContextCompat.getDrawable(context, R.drawable.edittext_background));
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				input.setLayoutParams(params);
				StringDecoder.applyTextBoxCustomization(uiCustomization.getTextBoxCustomization(), input);
				challengeDataLayout.addView(input);
			} else if (dataEntryType == DataEntryType.SINGLE_SELECT){

				// The cast needs the activity to implement this listener. The listener is fed the
				// engine's output stream, or null when there is no engine, and then supplies the
				// labels.
				ClientSingleSelectorChallengeListener listener = (ClientSingleSelectorChallengeListener)activity;

				engine = session.engine;
				if (engine == null){
					listener.setChallengeData(null);
				} else{
					listener.setChallengeData(engine.getOutputStream());
				}

				String[] labels = listener.getLabels();
				// With no labels, this throws, and the outer catch turns it into a runtime error
				// report.
				if (labels == null){
					throw new RuntimeException(StringDecoder.formatTripletB(0, 55, 126));
				}
				RadioGroup rbGroup = new RadioGroup(context);
				rbGroup.setLayoutParams(wrapParams);
				Integer color = StringDecoder.parseColor(labelCustomization.getBackgroundColor(LabelType.SELECTION_LIST));
				if (color != null){
					challengeDataLayout.setBackgroundColor(color);
				}
				for (int i = 0; i < labels.length; i++) {
					String label = labels[i];
					RadioButton radioButton = new RadioButton(context);
					radioButton.setLayoutParams(wrapParams);
					radioButton.setText(label);
					radioButton.setId(radioIdBase + i);
					StringDecoder.applyLabelCustomization(labelCustomization, radioButton, LabelType.SELECTION_LIST);
					rbGroup.addView(radioButton);
				}
				challengeDataLayout.addView(rbGroup);

			} else if (dataEntryType == DataEntryType.MULTI_SELECT) {

				ClientMultiSelectChallengeListener listener = (ClientMultiSelectChallengeListener)activity;

				engine = session.engine;
				if (engine == null){
					listener.setChallengeData(null);
				} else{
					listener.setChallengeData(engine.getOutputStream());
				}

				String[] labels = listener.getLabels();
				if (labels == null){
					throw new RuntimeException(StringDecoder.formatTripletB(55, 55, 1));
				}

				// The checkboxes go straight into the layout without a group, so any number can be
				// checked. The background color is applied after they are added.
				CheckBox[] rbs = new CheckBox[labels.length];
				for (int i = 0; i < labels.length; i++) {
					rbs[i] = new CheckBox(context);
					rbs[i].setLayoutParams(wrapParams);
					rbs[i].setText(labels[i]);
					StringDecoder.applyLabelCustomization(labelCustomization, rbs[i], LabelType.SELECTION_LIST);
					challengeDataLayout.addView(rbs[i]);
				}
				Integer color = StringDecoder.parseColor(labelCustomization.getBackgroundColor(LabelType.SELECTION_LIST));
				if (color != null){
					challengeDataLayout.setBackgroundColor(color);
				}

			} else if (dataEntryType == DataEntryType.OOB){

				if (((ClientOutOfBandChallengeListener)activity).isStopped()){

					if (session.getSdkVersion().length() > 0){
						infoText.setText(replaceNewlines(session.getSdkVersion()));
						if (infoTextLayout.findViewById(R.id.warningImage) != null){
							ImageView warningImage = activity.findViewById(R.id.warningImage);
							infoTextLayout.removeView(warningImage);
						}
					}
				}
			}

			String buttonLabel;
			Button submit = challengeLayout.findViewById(R.id.submit);
			// Out-of-band challenges use the continue label and the CONTINUE style. Every other
			// type uses the submit label and the SUBMIT style.
			if (dataEntryType == DataEntryType.OOB){
				engine = session.engine;
				if (engine == null){
					buttonLabel = "";
				} else {
					buttonLabel = engine.engine.continueLabel.getText();
				}
				submit.setText(buttonLabel);
				StringDecoder.applyButtonCustomization(uiCustomization.getButtonCustomization(ButtonType.CONTINUE), submit);
			} else {
				engine = session.engine;
				if (engine == null){
					buttonLabel = "";
				} else {
					buttonLabel = engine.engine.submitLabel.getText();
				}
				submit.setText(buttonLabel);
				StringDecoder.applyButtonCustomization(uiCustomization.getButtonCustomization(ButtonType.SUBMIT), submit);
			}
			submit.setOnClickListener(submitClick);

			Button resend = challengeLayout.findViewById(R.id.resend);
			engine = session.engine;
			if (engine == null){
				buttonLabel = "";
			} else {
				buttonLabel = engine.engine.resendLabel.getText();
			}
			// Resend stays only for TEXT with a non-empty label. Landscape means width greater
			// than height on the default display. In that case each button's existing margin grows
			// by 20 px to keep space between them.
			if (dataEntryType == DataEntryType.TEXT && buttonLabel.length() > 0) {
				resend.setText(buttonLabel);
				Display display = this.getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				boolean landscape = size.x > size.y;
				if (landscape) {
					ViewGroup.MarginLayoutParams sParams = (ViewGroup.MarginLayoutParams)resend.getLayoutParams();
					sParams.leftMargin += 20;
					ViewGroup.MarginLayoutParams rParams = (ViewGroup.MarginLayoutParams) submit.getLayoutParams();
					rParams.rightMargin += 20;
				}
			} else {
				LinearLayout buttonsLL = activity.findViewById(R.id.content_submit_buttons);
				buttonsLL.removeView(resend);
			}

			// The listener and the style are set on resend even when it has been removed from the
			// button row.
			resend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resendChallenge(activity);
				}
			});
			StringDecoder.applyButtonCustomization(uiCustomization.getButtonCustomization(ButtonType.RESEND), resend);

			CheckBox whiteList = challengeLayout.findViewById(R.id.addWhitelist);
			// The whitelist checkbox appears only for a non-empty auth key. Toggling it forwards
			// the checked state to setEnableSessionCreation, and a LookupException there is only
			// printed.
			if (session.getAuthKey().length() > 0){
				whiteList.setText(session.getAuthKey());
				whiteList.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						SslClient2 as2;
						try {
							as2 = session.engine;
							if (as2 != null){
								as2.setEnableSessionCreation(isChecked);
							}
						} catch (LookupException e) {
							e.printStackTrace();
						}

					}
				});
				StringDecoder.applyLabelCustomization(labelCustomization, whiteList, LabelType.WHITELIST);
			} else {
				challengeLayout.removeView(whiteList);
			}

			LinearLayout whyInfoLayout = activity.findViewById(R.id.whyInfoLayout);
			final TextView whyInfoLabel = whyInfoLayout.findViewById(R.id.whyInfoLabel);
			final TextView whyInfoText = whyInfoLayout.findViewById(R.id.whyInfoText);
			final int iconPosition = uiCustomization.getInformationZoneIconPosition();

			Drawable collapseIcon = context.getResources().getDrawable(R.drawable.ipworks3ds_collapse_section_indicator);
			Drawable expandIcon = context.getResources().getDrawable(R.drawable.ipworks3ds_expand_section_indicator);
			// Icons that are not bitmaps, such as vectors, fall back to 30 by 30 bounds. Bitmaps
			// use their own pixel size. The bounds must be set or the compound drawables will not
			// draw.
			int collapseIconWidth = 30;
			int collapseIconHeigth = 30;
			int expandIconWidth = 30;
			int expandIconHeigth = 30;
			if (collapseIcon instanceof BitmapDrawable ){
				Bitmap drawable = (((BitmapDrawable)collapseIcon).getBitmap());
				collapseIconWidth = drawable.getWidth();
				collapseIconHeigth = drawable.getHeight();
			}
			if (expandIcon instanceof BitmapDrawable ){
				Bitmap drawable = (((BitmapDrawable)expandIcon).getBitmap());
				expandIconWidth = drawable.getWidth();
				expandIconHeigth = drawable.getHeight();
			}
			collapseIcon.setBounds(0,0,collapseIconWidth,collapseIconHeigth);
			expandIcon.setBounds(0,0,expandIconWidth,expandIconHeigth);

			// Final copies are made so the anonymous listeners can capture the icons.
			final Drawable collapseIcon2=collapseIcon;
			final Drawable expandIcon2=expandIcon;

			// The why-info section exists only for a non-empty account id. It starts collapsed
			// with the collapse icon, and each click toggles the text between GONE and VISIBLE and
			// swaps the icon. A text that is INVISIBLE matches neither branch and is left alone.
			if(session.getAccountId().length() > 0) {

				setLabelDrawable(whyInfoLabel, collapseIcon, iconPosition);
				whyInfoLabel.setText(session.getAccountId());
				whyInfoLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(whyInfoText.getVisibility() == View.VISIBLE) {
							setLabelDrawable(ChallengeActivity.this, whyInfoLabel, collapseIcon2, iconPosition);
							whyInfoText.setVisibility(View.GONE);
						}else if(whyInfoText.getVisibility() == View.GONE) {
							setLabelDrawable(ChallengeActivity.this, whyInfoLabel, expandIcon2, iconPosition);
							whyInfoText.setVisibility(View.VISIBLE);
						}
					}
				});

				engine = session.engine;
				String whyInfo;
				if (engine == null){
					whyInfo = "";
				} else {
					whyInfo = engine.engine.whyInfoText.getText();
				}
				whyInfoText.setText(replaceNewlines(whyInfo));
				whyInfoText.setVisibility(View.GONE);
			} else {
				whyInfoLayout.removeView(whyInfoLabel);
				whyInfoLayout.removeView(whyInfoText);
			}

			final TextView expandInfoLabel = whyInfoLayout.findViewById(R.id.expandableInfoLabel);
			final TextView expandInfoText = whyInfoLayout.findViewById(R.id.expandableInfoText);

			// The expandable section works the same way, keyed on the merchant id. Gravity and
			// drawable padding for both labels are set only in this branch.
			if (session.getMerchantId().length() > 0){
				setLabelDrawable(expandInfoLabel, collapseIcon, iconPosition);
				expandInfoLabel.setText(session.getMerchantId());
				expandInfoLabel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(expandInfoText.getVisibility() == View.VISIBLE) {
							setLabelDrawable(ChallengeActivity.this, expandInfoLabel, collapseIcon2, iconPosition);
							expandInfoText.setVisibility(View.GONE);
						}else if(expandInfoText.getVisibility() == View.GONE) {
							setLabelDrawable(ChallengeActivity.this,expandInfoLabel, expandIcon2, iconPosition);
							expandInfoText.setVisibility(View.VISIBLE);
						}
					}
				});
				engine = session.engine;
				String warningInfo;
				if (engine == null){
					warningInfo = "";
				} else {
					warningInfo = engine.engine.expandableInfoText.getText();
				}
				expandInfoText.setText(replaceNewlines(warningInfo));
				expandInfoText.setVisibility(View.GONE);

				whyInfoLabel.setGravity(Gravity.CENTER_VERTICAL);
				expandInfoLabel.setGravity(Gravity.CENTER_VERTICAL);

				whyInfoLabel.setCompoundDrawablePadding(20);
				expandInfoLabel.setCompoundDrawablePadding(20);
			} else {
				whyInfoLayout.removeView(expandInfoLabel);
				whyInfoLayout.removeView(expandInfoText);
			}

			// Styles are applied to all four views even if some were removed above.
			StringDecoder.applyLabelCustomization(labelCustomization, whyInfoLabel, LabelType.WHY_INFO);
			StringDecoder.applyLabelCustomization(labelCustomization, whyInfoText, LabelType.WHY_INFO_TEXT);
			StringDecoder.applyLabelCustomization(labelCustomization, expandInfoLabel, LabelType.EXPANDABLE_INFO);
			StringDecoder.applyLabelCustomization(labelCustomization, expandInfoText, LabelType.EXPANDABLE_INFO_TEXT);

			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			// The timer starts last, so it only runs when every earlier step succeeded.
			startTimeoutTimer(activity, session);
		} catch(Exception e){
			LoggerHolder.INSTANCE.getErrorHandler().runtimeError(new RuntimeErrorData(StringDecoder.formatTripletB(110, 4, 1), StringDecoder.stackTraceToString(e)));
		}

	}

	/**
	 * A normal submit of the entered text, not a resend.
	 */
	public void submitAndVerify(String textValue, final AppCompatActivity activity){
		submitChallengeAsync(textValue, activity, false);
	}

	/**
	 * The flag, the button disabling and the dialog run on the calling thread before the worker
	 * starts. The worker either enables the session for out-of-band, reads a session value for a
	 * resend, or passes the text to setSessionId. A LookupException in that step is reported and
	 * the dialog dismissed, and the activity is not finished.
	 */
	public void submitChallengeAsync(final String textValue, final AppCompatActivity activity, final boolean isResend){
		final ThreeDsClient session = LoggerHolder.INSTANCE.getSession();
		notifyOnPause = false;
		disableButtons(activity);
		showProgressDialog(activity);
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					boolean isOOB = DataEntryType.OOB == ChallengeTransaction.getDataEntryType();
					try {
						if (isOOB){
							session.setEnabled(true);
						} else if (isResend) {
							session.getValue(StringDecoder.formatTripletB(114, 21, 38));
						} else {
							SslClient2 engine = session.engine;
							if (engine != null){
								engine.setSessionId(textValue);
							}
						}
					} catch (LookupException e) {
						LoggerHolder.INSTANCE.reportError(e);
						sendDismissMessage(ChallengeActivity.this);
						return;
					}
					boolean submitted;
					try {
						submitted = submitChallenge(handler);
						// On failure, submitChallenge has already reported the error, so this only
						// closes the screen.
						if (!submitted) {
							activity.finish();
						}
					} finally {
						// For a resend, a second session value is read and any error is ignored.
						// setEnabled(false) runs even if submitChallenge throws, so the
						// out-of-band flag never stays set.
						if (isResend){
							try {
								session.getValue(StringDecoder.formatTripletB(135, 20, 112));
							} catch (Exception e) {
							}
						}
						session.setEnabled(false);
					}
					// On success, a missing engine or completeDirectly reports completion with the
					// environment name and status. Otherwise a new challenge intent is started,
					// flagged for out-of-band, and this activity finishes in both cases.
					if (submitted) {
						sendDismissMessage(ChallengeActivity.this);

						boolean completeDirectly;
						SslClient2 engine = session.engine;
						if (engine == null){
							completeDirectly = true;
						} else{
							completeDirectly = engine.engine.completeDirectly;
						}
						if (completeDirectly){
							String transactionId = session.getEnvironmentName();
							String status;
							engine = session.engine;
							if (engine == null){
								status = "";
							} else{
								status = engine.engine.completionStatus.getText();
							}
							notifyCompleted(transactionId, status);
						} else {
							Intent callbackIntent = StringDecoder.createChallengeIntent(activity);
							if (isOOB){
								callbackIntent.putExtra(StringDecoder.formatTripletB(155, 21, 82), true);
							}
							activity.startActivityForResult(callbackIntent, 1);
						}
						activity.finish();
					}
				} catch (Exception e) {
					LoggerHolder.INSTANCE.getErrorHandler().runtimeError(new RuntimeErrorData(StringDecoder.formatTripletB(176, 4, 89), StringDecoder.stackTraceToString(e)));
				}
			}
		};
		thread.start();
	}

	/**
	 * Unlike submit, cancel does not disable the buttons. It reads a session value, then runs
	 * submitChallenge. Success reports cancelled, and a failure is only logged because
	 * submitChallenge has already reported it. The finally block dismisses the dialog and finishes
	 * the activity whatever the outcome.
	 */
	public void cancelChallenge(final AppCompatActivity activity) {
		notifyOnPause = false;
		showProgressDialog(activity);
		Thread thread = new Thread(){
			@Override
			public void run() {
				try {
					ThreeDsClient session = LoggerHolder.INSTANCE.getSession();
					try {
						session.getValue(StringDecoder.formatTripletB(180, 33, 94));
						if (!submitChallenge(handler)) {
							LoggerHolder.INSTANCE.logInfo(StringDecoder.formatTripletB(213, 50, 67));
						} else {
							LoggerHolder.INSTANCE.getErrorHandler().cancelled();
						}
					} catch (LookupException e) {
						LoggerHolder.INSTANCE.reportError(e);
					}
				} finally {
					sendDismissMessage(ChallengeActivity.this);
					activity.finish();
				}
			}
		};
		thread.start();
	}

	public void resendChallenge(AppCompatActivity activity) {
		// The text is null because a resend never reads textValue.
		submitChallengeAsync(null, activity, true);
	}

	public static void sendDismissMessage(ChallengeActivity activity) {
		activity.handler.sendEmptyMessage(0);
	}

	/**
	 * The null guard keeps repeated calls from creating a second timer. The first run comes after
	 * the timeout, then once every second, so 300 seconds gives a first delay of 300000 ms. The
	 * 1000L multiplier keeps the product in long arithmetic. The task runs on the Timer's own
	 * thread.
	 */
	public void startTimeoutTimer(final AppCompatActivity activity, final ThreeDsClient session){
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runTimeoutAction(ChallengeActivity.this, activity, session);
				}
			}, session.getTimeoutSeconds() * 1000L, 1000L);
		}
	}

	/**
	 * Static bridge from the TimerTask to onTimeout.
	 */
	public static void runTimeoutAction(ChallengeActivity cActivity, AppCompatActivity activity, ThreeDsClient session){
		cActivity.onTimeout(activity, session);
	}

	public void disableButtons(AppCompatActivity activity){
		LinearLayout content = activity.findViewById(R.id.challengeLayout);
		// Returns quietly when the challenge layout is absent, for example when an HTML challenge
		// never set the content view.
		if (content == null){return;}
		Button submit = content.findViewById(R.id.submit);
		if (submit != null){
			submit.setEnabled(false);
			submit.setClickable(false);
		}
		// Resend is only touched for TEXT, the only type that keeps that button.
		if(DataEntryType.TEXT == ChallengeTransaction.getDataEntryType()) {
			Button resend = content.findViewById(R.id.resend);
			if (resend != null){
				resend.setEnabled(false);
				resend.setClickable(false);
			}
		}
	}

	public void notifyCompleted(String transactionId, String completionStatus){
		// Completion goes to the same receiver that gets error and cancel callbacks.
		TransactionCompletedEvent event = new TransactionCompletedEvent(transactionId, completionStatus);
		LoggerHolder.INSTANCE.getErrorHandler().completed(event);
	}

	public final void showProgressDialog(AppCompatActivity activity){
		// The field is replaced with the newest dialog, and that is the one DismissHandler later
		// dismisses.
		ChallengeProgressDialog progressDialog = new ChallengeProgressDialog(activity);
		progressDialog.setAutoDismissSeconds(1);
		this.progressDialog = progressDialog;
		progressDialog.show();
	}

	public final void onTimeout(AppCompatActivity activity, ThreeDsClient session){
		// Runs on every timer tick and on each onResume. Nothing happens while a dialog is showing
		// or the timeout is still positive. With a timeout of 0 and no dialog, the message is
		// logged at level 1 if a session exists, and cancel is posted to the UI thread because
		// this may run on the Timer thread.
		if ((progressDialog == null || !progressDialog.isShowing()) && session.getTimeoutSeconds() <= 0) {

			final String message = StringDecoder.formatTripletB(263, 54, 83);
			ThreeDsClient session1 = LoggerHolder.INSTANCE.session;
			if (session1 != null){
				session1.log(1, message, LoggerHolder.TAG_ERROR);
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					cancelChallenge(activity);
				}
			});
			// The timer is cancelled but not set to null, so a later startTimeoutTimer call will
			// not create a new one.
			if (timer != null){
				timer.cancel();
			}
		}
	}
}
