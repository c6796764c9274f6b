package nts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.appbar.AppBarLayout;
import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.core.ClientMultiSelectChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientOutOfBandChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientSingleSelectorChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientTextChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;
import com.alrovan.ipworks3ds.sdk.core.SDKToolbarLayout;
import com.alrovan.ipworks3ds.sdk.customization.ButtonCustomization;
import com.alrovan.ipworks3ds.sdk.customization.LabelCustomization;
import com.alrovan.ipworks3ds.sdk.customization.TextBoxCustomization;
import com.alrovan.ipworks3ds.sdk.customization.ToolbarCustomization;
import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * UI customization helpers for the challenge screens, plus entry points
 * for decoding the embedded string tables.
 */
public class StringDecoder {
    public static String decodeString(int n_key, int i_key, int subRule) {
        return xorDecode("",
                n_key, i_key, subRule);
    }

    public static Intent createChallengeIntent(Activity activity) {
        Intent intent;
        switch (ChallengeTransaction.getDataEntryType().ordinal()) {
            case 1:
                intent = new Intent(activity, ClientTextChallengeListener.class);
                break;
            case 2:
                intent = new Intent(activity, ClientSingleSelectorChallengeListener.class);
                break;
            case 3:
                intent = new Intent(activity, ClientMultiSelectChallengeListener.class);
                break;
            case 4:
                intent = new Intent(activity, ClientOutOfBandChallengeListener.class);
                break;
            case 5:
                intent = new Intent(activity, ClientWebChallengeListener.class);
                break;
            default: // Unknown
                throw new SDKRuntimeException(xorDecode("", 0, 18, 26));
        }
        int extraCustomToolbarBackgroundColor = 0;
        int extraCustomToolbarHeaderTextFontSize = -1;
        TypedValue typedValue = new TypedValue();
        TypedValue actionBarSize = new TypedValue();
        Intent callingIntent = activity.getIntent();
        if (callingIntent != null) {
            extraCustomToolbarBackgroundColor = callingIntent.getIntExtra(decodeStringF(0, 12, 103), 0);
            extraCustomToolbarHeaderTextFontSize = callingIntent.getIntExtra(decodeStringF(12, 13, 55), -1);
        }
        if (extraCustomToolbarBackgroundColor == 0 && activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true))
            extraCustomToolbarBackgroundColor = typedValue.data;
        if (extraCustomToolbarHeaderTextFontSize == -1 && activity.getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true))
            extraCustomToolbarHeaderTextFontSize = actionBarSize.data;
        if (extraCustomToolbarBackgroundColor != 0)
            intent.putExtra(decodeStringF(25, 12, 11), extraCustomToolbarBackgroundColor);
        if (extraCustomToolbarHeaderTextFontSize != -1)
            intent.putExtra(decodeStringF(37, 13, 2), extraCustomToolbarHeaderTextFontSize);
        return intent;
    }

    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return e.getLocalizedMessage() + "\r\n" + writer.toString();
    }

    public static void showOverlayWarning() {
        LoggerHolder.INSTANCE.raiseSecurityEvent(3, 8);
        final Context context = LoggerHolder.INSTANCE.context;
        Toast.makeText(context, context.getResources().getString(R.string.screen_overlay_detected), Toast.LENGTH_LONG).show();
    }

    public static void applyButtonCustomization(ButtonCustomization buttonCustomization, Button button) {
        if (buttonCustomization != null && button != null) {
            // Button:: Corner radius - also sets default button color for shaping.
            int customCornerRadius = buttonCustomization.getCornerRadius();
            if (customCornerRadius >= 0) {
                Drawable background = button.getBackground();
                int oldBackgroundColor = Color.BLUE;
                if (background instanceof ColorDrawable)
                    oldBackgroundColor = ((ColorDrawable) background).getColor();
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(customCornerRadius);
                gd.setColor(oldBackgroundColor);
                button.setBackground(gd);
            }
            // Button:: Background Color
            Integer customBackgroundColor = parseColor(buttonCustomization.getBackgroundColor());
            if (customBackgroundColor != null) tintDrawable(button.getBackground(), customBackgroundColor, true);
            // Button:: Text Color
            Integer customTextColor = parseColor(buttonCustomization.getTextColor());
            if (customTextColor != null) button.setTextColor(customTextColor);
            // Button:: Typeface
            Typeface typeface = loadTypeface(button.getContext(), buttonCustomization.getTextFontName());
            if (typeface != null) button.setTypeface(typeface);
            // Button:: Font Size
            int customTextFontSize = buttonCustomization.getTextFontSize();
            if (customTextFontSize > 0) button.setTextSize(customTextFontSize);
            // Button:: Height
            int customHeight = buttonCustomization.getHeight();
            if (customHeight > 0) button.setHeight(customHeight);
        }
    }

    public static void applyTextBoxCustomization(TextBoxCustomization textBoxCustomization, EditText editText) {
        if (textBoxCustomization != null && editText != null) {
            // TextBox:: Border Color, Border Width, Corner Radius - customized together
            Integer customBorderColor = parseColor(textBoxCustomization.getBorderColor());
            int customBorderWidth = textBoxCustomization.getBorderWidth();
            int customCornerRadius = textBoxCustomization.getCornerRadius();
            if (customBorderColor != null || customBorderWidth >= 0 || customCornerRadius >= 0) {
                // If any of the border properties are available, apply the other one at default to replace shaping
                if (customBorderWidth < 0) customBorderWidth = 2;
                if (customBorderColor == null) customBorderColor = Color.DKGRAY;
                GradientDrawable gd = new GradientDrawable();
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setStroke(customBorderWidth, customBorderColor);
                if (customCornerRadius >= 0) gd.setCornerRadius(customCornerRadius);
                editText.setBackground(gd);
            }
            // TextBox:: Text Settings
            applyTextStyle(editText, textBoxCustomization.getTextColor(), null, textBoxCustomization.getTextFontName(), textBoxCustomization.getTextFontSize(), -1, null);
        }
    }

    public static void applyLabelCustomization(LabelCustomization labelCustomization, TextView textView, UiCustomization.LabelType labelType) {
        applyTextStyle(textView, getLabelTextColor(labelCustomization, labelType), labelCustomization.getBackgroundColor(labelType), getLabelTextFontName(labelCustomization, labelType), getLabelTextFontSize(labelCustomization, labelType), -1, labelCustomization.getPadding(labelType));
    }

    public static void applyToolbarCustomization(Window theWindow, Intent callingIntent) {
        // Find the SDK toolbar view
        View contentView = theWindow.findViewById(R.id.sdkToolbarView);
        if (contentView != null) {
            SDKToolbarLayout toolbarLayout = (SDKToolbarLayout)contentView;

            // Read in custom background color and action bar height from intent
            if (callingIntent != null) {
                int extraCustomToolbarBackgroundColor = callingIntent.getIntExtra(decodeStringF(50, 12, 10), 0);
                if (extraCustomToolbarBackgroundColor != 0) ((AppBarLayout)toolbarLayout).setBackgroundColor(extraCustomToolbarBackgroundColor);
                int extraCustomToolbarHeaderTextFontSize = callingIntent.getIntExtra(decodeStringF(62, 13, 116), -1);
                if (extraCustomToolbarHeaderTextFontSize != -1) toolbarLayout.setActionBarHeight(extraCustomToolbarHeaderTextFontSize);
            }

            // Apply UI customization
            if (LoggerHolder.INSTANCE.uiCustomization == null) LoggerHolder.INSTANCE.uiCustomization = new UiCustomization();
            UiCustomization uiCustomization = LoggerHolder.INSTANCE.uiCustomization;
            if (uiCustomization != null) {
                ToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
                if (toolbarCustomization != null) {
                    if (!TextUtils.isEmpty(toolbarCustomization.getHeaderText()))
                        toolbarLayout.setTitle(toolbarCustomization.getHeaderText());
                    if (!TextUtils.isEmpty(toolbarCustomization.getButtonText()))
                        toolbarLayout.setCancelButtonText(toolbarCustomization.getButtonText());
                    Integer backgroundColor = parseColor(toolbarCustomization.getBackgroundColor());
                    if (backgroundColor != null) ((AppBarLayout)toolbarLayout).setBackgroundColor(backgroundColor);
                    Integer textColor = parseColor(toolbarCustomization.getTextColor());
                    if (textColor != null) {
                        toolbarLayout.setTitleTextColor(textColor);
                        toolbarLayout.setCancelButtonTextColor(textColor);
                    }
                    int textFontSize = toolbarCustomization.getTextFontSize();
                    if (textFontSize > 0) toolbarLayout.setTitleFontSize(textFontSize);
                    Typeface typeface = loadTypeface(((AppBarLayout)toolbarLayout).getContext(), toolbarCustomization.getTextFontName());
                    if (typeface != null) {
                        toolbarLayout.setTitleTypeface(typeface);
                        toolbarLayout.setCancelButtonTextTypeface(typeface);
                    }
                }
                // Apply customization and padding to the cancel button
                ButtonCustomization cancelButtonCustomization = uiCustomization.getButtonCustomization(UiCustomization.ButtonType.CANCEL);
                if (cancelButtonCustomization != null) {
                    cancelButtonCustomization.setHeight(0); // Clear preset height
                    applyButtonCustomization(cancelButtonCustomization, SDKToolbarLayout.getCancelButton());
                }
                int lastPadding[] = cancelButtonCustomization != null ? cancelButtonCustomization.getPadding() : null;
                if (lastPadding != null)
                    toolbarLayout.setCancelButtonPadding(lastPadding[0], lastPadding[1], lastPadding[2], lastPadding[3]);

            }
        }
    }


    public static void applyTextStyle(TextView textView, String textColorString, String backgroundColorString, String textFontName, int textFontSize, int textAlign, int[] padding) {
        Integer textColor = parseColor(textColorString);
        if (textColor != null) textView.setTextColor(textColor);
        Integer backgroundColor = parseColor(backgroundColorString);
        if (backgroundColor != null) textView.setBackgroundColor(backgroundColor);
        Typeface typeface = loadTypeface(textView.getContext(), textFontName);
        if (typeface != null) textView.setTypeface(typeface);
        if (textFontSize > 0) textView.setTextSize(textFontSize);
        if (textAlign >= 0) textView.setTextAlignment(textAlign);
        if (padding != null && padding.length == 4) {
            int deltaPaddingLeft = padding[0], deltaPaddingTop = padding[1],
                    deltaPaddingRight = padding[2], deltaPaddingBottom = padding[3];
            // Set additional padding
            textView.setPaddingRelative(textView.getPaddingStart() + deltaPaddingLeft, textView.getPaddingTop() + deltaPaddingTop,
                    textView.getPaddingEnd() + deltaPaddingRight, textView.getPaddingBottom() + deltaPaddingBottom);
        }
    }

    public static Integer parseColor(String colorString) {
        if (colorString != null && colorString.length() > 0 && colorString.charAt(0) == '#') {
            try {
                return Color.parseColor(colorString);
            } catch (Exception e) {
                // Failed to convert to color value - return null
            }
        }
        return null;
    }

    public static Typeface loadTypeface(Context context, String typefaceName) {
        Typeface typeface = null;
        if (typefaceName == null) return null;
        // 1. Try loading from assets
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
        } catch (Exception e) {
        }
        if (typeface != null) return typeface;
        // 2. Try loading from file path
        try {
            typeface = Typeface.createFromFile(typefaceName);
        } catch (Exception e) {
        }
        if (typeface != null) return typeface;
        // 3. Try loading from system typefaces
        try {
            typeface = Typeface.create(typefaceName, Typeface.NORMAL);
        } catch (Exception e) {
        }
        return typeface;
    }

    public static void tintDrawable(Drawable drawable, Integer color, boolean isInverted) {
        if (drawable == null || color == null) return;
        Drawable background = drawable.mutate(); // Prevent modification of shared drawable by mutation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (background instanceof RippleDrawable) {
                RippleDrawable rippleBackground = (RippleDrawable)background;
                // Ripple click animation
                if (isInverted) rippleBackground.setColor(ColorStateList.valueOf(color));
                // Wrapped background
                Drawable wrappedBackground = rippleBackground.getNumberOfLayers() > 0 ?
                        rippleBackground.getDrawable(0) : null;
                tintDrawable(wrappedBackground, color, false);
            } else if (background instanceof InsetDrawable) {
                // Inset background drawable
                InsetDrawable insetBackground = (InsetDrawable) background;
                tintDrawable(insetBackground.getDrawable(), color, false);
            } else if (background instanceof ColorDrawable) {
                ColorDrawable colorBackground = (ColorDrawable) background;
                colorBackground.setTint(color);
                colorBackground.setColor(color);
            } else {
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (background instanceof ColorDrawable) {
                // Set background color for pre-Lollipop
                ((ColorDrawable) background).setColor(color);
            } else {
                // Set color filter for pre-Lollipop
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static String getLabelTextColor(LabelCustomization labelCustomization, UiCustomization.LabelType labelType) {
        String labelTextColor = labelCustomization.getTextColor(labelType);
        if (labelTextColor == null) {
            if (labelType == UiCustomization.LabelType.INFO_HEADER)
                labelTextColor = labelCustomization.getHeadingTextColor();
            else
                labelTextColor = labelCustomization.getTextColor();
        }
        return labelTextColor;
    }

    public static String getLabelTextFontName(LabelCustomization labelCustomization, UiCustomization.LabelType labelType) {
        String labelTextFontName = labelCustomization.getTextFontName(labelType);
        if (labelTextFontName == null) {
            if (labelType == UiCustomization.LabelType.INFO_HEADER)
                labelTextFontName = labelCustomization.getHeadingTextFontName();
            else
                labelTextFontName = labelCustomization.getTextFontName();
        }
        return labelTextFontName;
    }

    public static int getLabelTextFontSize(LabelCustomization labelCustomization, UiCustomization.LabelType labelType) {
        Integer labelTextFontSize = labelCustomization.getTextFontSize(labelType);
        if (labelTextFontSize == null) {
            if (labelType == UiCustomization.LabelType.INFO_HEADER)
                labelTextFontSize = labelCustomization.getHeadingTextFontSize();
            else
                labelTextFontSize = labelCustomization.getTextFontSize();
        }
        return labelTextFontSize;
    }

    public static String decodeStringB(int n_key, int i_key, int subRule) {
        return xorDecode("", n_key, i_key, subRule);
    }

    public static String decodeStringC(int n_key, int i_key, int subRule) {
        return xorDecode("",
                n_key, i_key, subRule);
    }

    public static String decodeStringD(int n_key, int i_key, int subRule) {
        return xorDecode("",
                n_key, i_key, subRule);
    }
}
