/*
 * A spinner dialog that the user cannot cancel, which picks one of two layouts, tints its spinner
 * and keeps itself on screen for a minimum time. onCreate builds the window from the flags set
 * beforehand, so dimBackground, useAreqLayout, keepBoxBackground and logoName must be set before
 * the dialog is first created. show records startTime and dismiss waits against it. The shown flag
 * stops a second show from resetting the timer, and a false dismissible turns both calls into
 * no-ops.
 */
package app.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alrovan.ipworks3ds.sdk.R;

public class ChallengeProgressDialog extends ProgressDialog {
  /**
   * Zero turns off the minimum-display wait in dismiss.
   */
  public int autoDismissMillis = 0;
  public Activity activity;
  public long startTime;
  public boolean shown = false;
  public boolean dimBackground = true;
  public boolean useAreqLayout = false;
  public boolean keepBoxBackground = false;
  public boolean dismissible = true;
  public String logoName = null;

  public ChallengeProgressDialog(Activity context) {
    super(context);
    activity = context;
    setCancelable(false);
    setProgressStyle(ProgressDialog.STYLE_SPINNER);
    setIndeterminate(true);
  }

  /**
   * Converts seconds to milliseconds, so 3 becomes 3000; when the config's warnings flag is false
   * the stored value stays unchanged.
   */
  public void setAutoDismissSeconds(
      int autoDismissSeconds) {
    if (LoggerHolder.INSTANCE.config.warnings){
      autoDismissMillis = autoDismissSeconds * 1000;
    }
  }




  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getWindow().setGravity(Gravity.CENTER);
    if (!dimBackground) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    if (useAreqLayout) {
      setContentView(R.layout.nsoftware_prograss_bar_areq);
      ConstraintLayout whiteBox = getWindow().findViewById(R.id.white_box);
      if (!keepBoxBackground) {
        whiteBox.setBackgroundColor(Color.TRANSPARENT);
      }
      int logoId = 0;
      // The resource name is a decoded prefix plus the lowercased logoName; getIdentifier returns
      // 0 when no such resource exists, and the logo is then dropped.
      if (logoName != null) {
        String logoResourceName = StringDecoder.formatTripletB(392, 14, 35)
                                  + logoName.toLowerCase();
        Context context = LoggerHolder.INSTANCE.context;
        logoId = context.getResources()
            .getIdentifier(logoResourceName, StringDecoder.formatTripletB(406, 8, 86),
                           context.getPackageName());
      }
      ImageView logoImage = getWindow().findViewById(R.id.ds_logo);
      if (logoId > 0) {
        logoImage.setImageResource(logoId);
      } else {
        // Removing the image view leaves the box without an empty logo slot.
        whiteBox.removeView(logoImage);
      }
    } else {
      setContentView(R.layout.nsoftware_prograss_bar_creq);
    }
    ProgressBar progressBar = this.findViewById(R.id.progressBar);

    // A layout without a progressBar id skips tinting.
    if (progressBar != null) {
      Integer configColor;

      int primaryColor;

      // A parsable configured accent color wins; otherwise the theme's colorPrimary is read, with
      // 0 as the fallback.
      if((configColor = StringDecoder.parseColor(LoggerHolder.INSTANCE.config.accentColor)) != null){
        primaryColor = configColor;
      }else{
        TypedArray a = activity.obtainStyledAttributes(new TypedValue().data,
                                                       new int[]{R.attr.colorPrimary});
        primaryColor = a.getColor(0, 0);
        a.recycle();
        // an intent extra overrides the theme color
        Intent intent = activity.getIntent();
        if (intent != null) {
          primaryColor = intent.getIntExtra(StringDecoder.formatTripletB(418, 12, 109), primaryColor);
        }
      }
      // API 21 and later tint through a ColorStateList; older versions apply a SRC_ATOP color
      // filter to the indeterminate drawable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        progressBar.setIndeterminateTintList(
            ColorStateList.valueOf(primaryColor));
      } else {
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable()
            .setColorFilter(primaryColor,
                PorterDuff.Mode.SRC_ATOP);
      }
    }
  }

  @Override
  public void show() {
    // Only the first show after a dismiss records the start time, so repeated calls don't extend
    // the wait.
    if (dismissible && !shown) {
      shown = true;
      startTime = System.currentTimeMillis();
      super.show();
    }
  }

  @Override
  public void dismiss() {
    if (!dismissible){
      return;
    }
    shown = false;
    // keep the dialog visible for at least autoDismissMillis
    if (autoDismissMillis > 0) {
      // Sleeps in 200 ms steps on the calling thread; with 3000 set and dismiss called 1000 ms
      // after show, it sleeps about 2000 ms, and an interrupt ends the wait early.
      try {
        while (System.currentTimeMillis() - startTime < autoDismissMillis) {
          Thread.sleep(200);
        }
      } catch (InterruptedException ignored) {
      }
    }
    // Clearing startTime lets the next show record a fresh start.
    startTime = 0;
    super.dismiss();
  }

}
