/*
 * Prepares and styles the challenge screens. createChallengeIntent picks the activity for the
 * current data entry type and copies toolbar color and height extras into its intent, and
 * applyToolbarCustomization later reads those same extras back, so both must keep the same keys
 * and the 0 and -1 "unset" markers. The button, text box, label and toolbar helpers share
 * parseColor, loadTypeface, tintDrawable and applyTextStyle. Toolbar styling reads the
 * UiCustomization kept on the shared LoggerHolder instance and creates one there if it is missing.
 * Alongside these sit separate static utilities: many thin wrappers over xorDecode, MailCodec and
 * stream helpers that append to a ByteBuffer, name and hex checks, JCE block encryption gated by
 * SdkStreamBase.secure, path joining and glob matching.
 */
package app.text;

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
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * UI customization helpers for the challenge screens, plus entry points
 * for decoding the embedded string tables.
 */
public class StringDecoder {
    /**
     * Forwards the three ints to xorDecode with an empty first argument, so the returned string
     * has as many characters as the second argument when that argument is not negative; the many
     * same-shaped wrappers below do exactly the same and differ only in name.
     */
    public static String decodeString(int n_key, int i_key, int subRule) {
        return xorDecode("",
                n_key, i_key, subRule);
    }

    /**
     * Chooses the challenge activity from the ordinal of the current data entry type: ordinals 1
     * to 5 select the text, single-select, multi-select, out-of-band and web listeners. Any other
     * ordinal, including 0, throws SDKRuntimeException before any extras are read. The returned
     * intent also carries the toolbar background color and height, taken from the calling intent
     * or else from the activity theme.
     */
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
        // 0 and -1 act as "not set" markers for color and height, so a genuine color value of 0
        // counts as unset and falls through to the theme lookup.
        int extraCustomToolbarBackgroundColor = 0;
        int extraCustomToolbarHeight = -1;
        TypedValue typedValue = new TypedValue();
        TypedValue actionBarSize = new TypedValue();
        Intent callingIntent = activity.getIntent();
        if (callingIntent != null) {
            // These two keys must match the ones applyToolbarCustomization reads; both places
            // build them with the same decodeStringF arguments, 25, 12, 11 for the color and 37,
            // 13, 2 for the height.
            extraCustomToolbarBackgroundColor = callingIntent.getIntExtra(decodeStringF(25, 12, 11), 0);
            extraCustomToolbarHeight = callingIntent.getIntExtra(decodeStringF(37, 13, 2), -1);
        }
        // The theme is consulted only when the caller supplied nothing; if resolveAttribute
        // returns false the marker stays and no extra is written.
        if (extraCustomToolbarBackgroundColor == 0 && activity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true))
            extraCustomToolbarBackgroundColor = typedValue.data;
        if (extraCustomToolbarHeight == -1 && activity.getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true))
            extraCustomToolbarHeight = actionBarSize.data;
        // Extras are added only for resolved values, so a receiver that finds no extra keeps its
        // own toolbar defaults.
        if (extraCustomToolbarBackgroundColor != 0)
            intent.putExtra(decodeStringF(25, 12, 11), extraCustomToolbarBackgroundColor);
        if (extraCustomToolbarHeight != -1)
            intent.putExtra(decodeStringF(37, 13, 2), extraCustomToolbarHeight);
        return intent;
    }

    /**
     * Joins the localized message, a CRLF and the full printed trace; a null message appears as
     * the text null through string concatenation.
     */
    public static String stackTraceToString(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return e.getLocalizedMessage() + "\r\n" + writer.toString();
    }

    /**
     * Reports security event (3, 8) through the shared LoggerHolder instance, then shows a long
     * toast using its stored context. Toast needs a thread with a Looper, so this must run on such
     * a thread, for example the main thread.
     */
    public static void showOverlayWarning() {
        LoggerHolder.INSTANCE.raiseSecurityEvent(3, 8);
        final Context context = LoggerHolder.INSTANCE.context;
        Toast.makeText(context, context.getResources().getString(R.string.screen_overlay_detected), Toast.LENGTH_LONG).show();
    }

    /**
     * Applies only the button properties that are set; a null customization or button does
     * nothing. Corner radius runs first because it swaps in a new GradientDrawable that copies the
     * old ColorDrawable color, or blue when the old background was another drawable type. The
     * background tint that follows then acts on that new drawable. Example: radius 8 on a red
     * ColorDrawable gives a red rounded rectangle, and a background color of #00FF00 then recolors
     * it through the color filter branch of tintDrawable.
     */
    public static void applyButtonCustomization(ButtonCustomization buttonCustomization, Button button) {
        if (buttonCustomization != null && button != null) {
            // Button:: Corner radius - also sets default button color for shaping.
            int customCornerRadius = buttonCustomization.getCornerRadius();
            // A radius of 0 still counts as set and gives square corners on a new drawable; only
            // negative values skip this step.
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
            // Passing true also recolors the ripple effect when the background is a
            // RippleDrawable.
            if (customBackgroundColor != null) tintDrawable(button.getBackground(), customBackgroundColor, true);
            // Button:: Text Color
            Integer customTextColor = parseColor(buttonCustomization.getTextColor());
            if (customTextColor != null) button.setTextColor(customTextColor);
            // Button:: Typeface
            Typeface typeface = loadTypeface(button.getContext(), buttonCustomization.getTextFontName());
            if (typeface != null) button.setTypeface(typeface);
            // Button:: Font Size
            int customTextFontSize = buttonCustomization.getTextFontSize();
            // TextView.setTextSize(float) reads the value as scaled pixels (sp).
            if (customTextFontSize > 0) button.setTextSize(customTextFontSize);
            // Button:: Height
            int customHeight = buttonCustomization.getHeight();
            // setHeight takes pixels; 0 or less leaves the height alone, which the toolbar relies
            // on when it zeroes the cancel button height.
            if (customHeight > 0) button.setHeight(customHeight);
        }
    }

    /**
     * Builds one border drawable from border color, width and corner radius together. It then
     * hands text color, font name and size to applyTextStyle with alignment -1 and null padding,
     * so those two steps are skipped.
     */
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

    /**
     * Resolves text color, font name and size per label type with heading or general fallbacks.
     * Background color and padding come straight from the per-type getters with no fallback.
     * labelCustomization is dereferenced directly, so it must not be null.
     */
    public static void applyLabelCustomization(LabelCustomization labelCustomization, TextView textView, UiCustomization.LabelType labelType) {
        applyTextStyle(textView, getLabelTextColor(labelCustomization, labelType), labelCustomization.getBackgroundColor(labelType), getLabelTextFontName(labelCustomization, labelType), getLabelTextFontSize(labelCustomization, labelType), -1, labelCustomization.getPadding(labelType));
    }

    /**
     * Customizes the SDK toolbar only if the window contains it; otherwise it does nothing. Values
     * from the calling intent are applied first and the ToolbarCustomization afterwards, so a
     * customization background color overrides the intent color. Text color and typeface go to
     * both the title and the cancel button, while font size only reaches the title.
     */
    public static void applyToolbarCustomization(Window theWindow, Intent callingIntent) {
        // Find the SDK toolbar view
        View contentView = theWindow.findViewById(R.id.sdkToolbarView);
        if (contentView != null) {
            SDKToolbarLayout toolbarLayout = (SDKToolbarLayout)contentView;

            // Read in custom background color and action bar height from intent
            if (callingIntent != null) {
                // A color of 0 or a height of -1 means the extra was absent, matching the markers
                // createChallengeIntent uses when it writes them.
                int extraCustomToolbarBackgroundColor = callingIntent.getIntExtra(decodeStringF(25, 12, 11), 0);
                if (extraCustomToolbarBackgroundColor != 0) toolbarLayout.setBackgroundColor(extraCustomToolbarBackgroundColor);
                int extraCustomToolbarHeight = callingIntent.getIntExtra(decodeStringF(37, 13, 2), -1);
                if (extraCustomToolbarHeight != -1) toolbarLayout.setActionBarHeight(extraCustomToolbarHeight);
            }

            // Apply UI customization
            if (LoggerHolder.INSTANCE.uiCustomization == null) LoggerHolder.INSTANCE.uiCustomization = new UiCustomization();
            // The shared instance has been given a default UiCustomization if it had none, so
            // every later screen reads this same object.
            UiCustomization uiCustomization = LoggerHolder.INSTANCE.uiCustomization;
            if (uiCustomization != null) {
                ToolbarCustomization toolbarCustomization = uiCustomization.getToolbarCustomization();
                if (toolbarCustomization != null) {
                    // Null or empty header and button texts keep the toolbar's existing strings.
                    if (!TextUtils.isEmpty(toolbarCustomization.getHeaderText()))
                        toolbarLayout.setTitle(toolbarCustomization.getHeaderText());
                    if (!TextUtils.isEmpty(toolbarCustomization.getButtonText()))
                        toolbarLayout.setCancelButtonText(toolbarCustomization.getButtonText());
                    Integer backgroundColor = parseColor(toolbarCustomization.getBackgroundColor());
                    if (backgroundColor != null) toolbarLayout.setBackgroundColor(backgroundColor);
                    Integer textColor = parseColor(toolbarCustomization.getTextColor());
                    if (textColor != null) {
                        toolbarLayout.setTitleTextColor(textColor);
                        toolbarLayout.setCancelButtonTextColor(textColor);
                    }
                    int textFontSize = toolbarCustomization.getTextFontSize();
                    if (textFontSize > 0) toolbarLayout.setTitleFontSize(textFontSize);
                    Typeface typeface = loadTypeface(toolbarLayout.getContext(), toolbarCustomization.getTextFontName());
                    if (typeface != null) {
                        toolbarLayout.setTitleTypeface(typeface);
                        toolbarLayout.setCancelButtonTextTypeface(typeface);
                    }
                }
                // Apply customization and padding to the cancel button
                ButtonCustomization cancelButtonCustomization = uiCustomization.getButtonCustomization(UiCustomization.ButtonType.CANCEL);
                if (cancelButtonCustomization != null) {
                    // Height 0 makes applyButtonCustomization skip setHeight, so the toolbar keeps
                    // sizing the button. This writes into the stored customization, so any later
                    // use of the same cancel customization also sees height 0.
                    cancelButtonCustomization.setHeight(0); // Clear preset height
                    applyButtonCustomization(cancelButtonCustomization, SDKToolbarLayout.getCancelButton());
                }
                // Padding is passed as left, top, right and bottom from indexes 0 to 3, so a
                // non-null getPadding result needs at least four values.
                int lastPadding[] = cancelButtonCustomization != null ? cancelButtonCustomization.getPadding() : null;
                if (lastPadding != null)
                    toolbarLayout.setCancelButtonPadding(lastPadding[0], lastPadding[1], lastPadding[2], lastPadding[3]);

            }
        }
    }


    /**
     * Sets only the properties that are given: colors must parse as strings starting with '#',
     * font size must be above 0, alignment at least 0, and padding must have exactly four values.
     */
    public static void applyTextStyle(TextView textView, String textColorString, String backgroundColorString, String textFontName, int textFontSize, int textAlign, int[] padding) {
        Integer textColor = parseColor(textColorString);
        if (textColor != null) textView.setTextColor(textColor);
        Integer backgroundColor = parseColor(backgroundColorString);
        if (backgroundColor != null) textView.setBackgroundColor(backgroundColor);
        Typeface typeface = loadTypeface(textView.getContext(), textFontName);
        if (typeface != null) textView.setTypeface(typeface);
        if (textFontSize > 0) textView.setTextSize(textFontSize);
        if (textAlign >= 0) textView.setTextAlignment(textAlign);
        // Padding is added to the current relative padding instead of replacing it. For example, a
        // start padding of 10 with padding[0] = 4 becomes 14, and a second call with the same
        // array makes it 18.
        if (padding != null && padding.length == 4) {
            int deltaPaddingLeft = padding[0], deltaPaddingTop = padding[1],
                    deltaPaddingRight = padding[2], deltaPaddingBottom = padding[3];
            // Set additional padding
            textView.setPaddingRelative(textView.getPaddingStart() + deltaPaddingLeft, textView.getPaddingTop() + deltaPaddingTop,
                    textView.getPaddingEnd() + deltaPaddingRight, textView.getPaddingBottom() + deltaPaddingBottom);
        }
    }

    /**
     * Accepts only strings that start with '#'. For example, #FF0000 gives 0xFFFF0000, while a
     * color name such as red, null or an empty string gives null. Any exception from
     * Color.parseColor also yields null.
     */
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

    /**
     * Tries three sources in turn: asset path, then file path, then family name, and returns the
     * first non-null Typeface. Exceptions from each attempt are swallowed, so a bad name just
     * moves on to the next source. A null name returns null at once.
     */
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

    /**
     * Recolors a drawable in place after mutate(), so other views sharing the same constant state
     * are not recolored. Wrapped drawables are handled recursively with isInverted false, so only
     * the outermost ripple gets its ripple color changed. A null inner drawable ends the recursion
     * at the first check.
     */
    public static void tintDrawable(Drawable drawable, Integer color, boolean isInverted) {
        if (drawable == null || color == null) return;
        Drawable background = drawable.mutate(); // Prevent modification of shared drawable by mutation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Example: a RippleDrawable whose first layer is a GradientDrawable gets its ripple
            // color set when inverted, and then the GradientDrawable is recolored by the color
            // filter in the last branch.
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
                // A plain color background gets both a tint and a new base color.
                colorBackground.setTint(color);
                colorBackground.setColor(color);
            } else {
                // SRC_IN keeps the drawable's alpha shape and replaces its colors with the given
                // color.
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        } else {
            // setTint exists only from Lollipop on, so older versions use setColor or a color
            // filter alone.
            if (background instanceof ColorDrawable) {
                // Set background color for pre-Lollipop
                ((ColorDrawable) background).setColor(color);
            } else {
                // Set color filter for pre-Lollipop
                background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Looks up the per-type text color first. When that is null, INFO_HEADER falls back to the
     * heading color and every other type to the general text color, which may itself be null.
     */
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

    /**
     * Same fallback order as getLabelTextColor, applied to the font name.
     */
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

    /**
     * Same fallback order again; the Integer is unboxed on return, so the value found must not be
     * null by then.
     */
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



    // Passes the three values on to xorDecode with an empty leading string.
    public static String       formatCodes (
                                int             start,
                                int             length,
                                int             voice )
    {
        return ( xorDecode( "", start, length, voice ) );
    }


    /**
     * Delegates to the four-argument overload with an empty string as its first argument.
     */
    public static String formatInts(int first, int second, int third) {
        return xorDecode("",
                first, second, third);
    }

    public static String decode(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeCommand(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeKey(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeLabel(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeMessage(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeName(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeOption(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeResource(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeStringF(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeTag(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String decodeText(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String formatTriplet(int a, int b, int c) { return xorDecode("", a, b, c); }
    public static String formatTripletB(int a, int b, int c) { return xorDecode("", a, b, c); }
    /**
     * The only overload here that passes caller data, so its result XORs characters of s starting
     * at index a.
     */
    public static String decode(String s, int a, int b, int c) { return xorDecode(s, a, b, c); }

  public static String formatTripletC(int x1, int tripleB, int tripleC) {
    return xorDecode("", x1, tripleB, tripleC);
  }
  
  public static String formatTripleD(int triple1, int triple2, int xorKey) {
    return xorDecode("", triple1, triple2, xorKey);
  }
  
  public static String formatTripletE(int x1, int x2, int triple3) {
    return xorDecode("", x1, x2, triple3);
  }
  
  public static String formatTripletF(int x, int y, int z) {
    return xorDecode("", x, y, z);
  }
  
  public static String formatTripletG(int x1, int x2, int x3) {
    return xorDecode("", x1, x2, x3);
  }
  
  public static String formatTripletH(int triple1, int triple2, int xorSeed) {
    return xorDecode("", triple1, triple2, xorSeed);
  }
  
  public static String formatTripletI(int x1, int x2, int x3) {
    return xorDecode("", x1, x2, x3);
  }
  
  public static String formatTripletJ(int x1, int x2, int x3) {
    return xorDecode("", x1, x2, x3);
  }
  


   /**
    * Returns the first element, scanning from index 0, whose prefix equals name ignoring case.
    * Elements must be SpacedText or the cast fails. A null vector or no match gives null, and name
    * must not be null once the vector has any element.
    */
   public static SpacedText findByName(Vector items, String name) {
      if (items != null) {
         for(int index = 0; index < items.size(); ++index) {
            SpacedText item;
            if (name.equalsIgnoreCase((item = (SpacedText)items.elementAt(index)).prefix)) {
               return item;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Appends to buffer whatever RandomBytes.randomBytes produces for value.
    */
   public static void writeEncodedInt(ByteBuffer buffer, int value) {
      buffer.append(RandomBytes.randomBytes(value));
   }

   /**
    * Feeds length bytes of data to the cipher. A final block calls doFinal and appends the digest
    * bytes with the cipher's mode, while earlier blocks only call update and append nothing. A
    * CryptoException from either path is rethrown as CodecException.
    */
   public static void processBlock(CipherHandle cipher, byte[] data, int length, boolean last, ByteBuffer out) {
      if (last) {
         try {
            cipher.doFinal(data, 0, length);
            out.appendWithMode(RandomBytes.getDigestBytes(cipher), cipher.mode);
         } catch (CryptoException e) {
            throw new CodecException(e);
         }
      } else {
         try {
            cipher.update(data, 0, length);
            if (data != null) {
               System.arraycopy(data, 0, data, 0, length);
            }
         } catch (CryptoException e) {
            throw new CodecException(e);
         }
      }
   }

   /**
    * True when anything exists at path, whether file or directory.
    */
   public static boolean fileExists(String path) {
      return (new File(path)).exists();
   }

   /**
    * Maps kinds 0 to 8 to StringTable.decodeFirst calls and returns an empty string for any other
    * kind. Each case's first argument equals the previous case's first plus second argument, for
    * example 0 + 4 = 4, 4 + 6 = 10, and so on up to 40 + 3 = 43.
    */
   public static String getLabel(int kind) {
      String label = "";
      switch(kind) {
      case 0:
         label = StringTable.decodeFirst(0, 4, 80);
         break;
      case 1:
         label = StringTable.decodeFirst(4, 6, 20);
         break;
      case 2:
         label = StringTable.decodeFirst(10, 6, 0);
         break;
      case 3:
         label = StringTable.decodeFirst(16, 6, 10);
         break;
      case 4:
         label = StringTable.decodeFirst(22, 6, 23);
         break;
      case 5:
         label = StringTable.decodeFirst(28, 9, 91);
         break;
      case 6:
         label = StringTable.decodeFirst(37, 3, 107);
         break;
      case 7:
         label = StringTable.decodeFirst(40, 3, 29);
         break;
      case 8:
         label = StringTable.decodeFirst(43, 7, 1);
      }

      return label;
   }

   /**
    * Encodes length bytes from the start of data through HeaderEncoder with mode 8 and the flag
    * true, turns the result into a string with toStringDefault and appends that string.
    */
   public static void writeEncodedBytes(byte[] data, int length, ByteBuffer out) {
      out.appendString(HeaderEncoder.toStringDefault(HeaderEncoder.encodeBytesWithModeFlag(8, data, 0, length, true)));
   }

   /**
    * ASCII letters and digits only; accented letters, other Unicode digits and symbols return
    * false.
    */
   public static boolean isAlphanumeric(char ch) {
      if (ch >= 'a' && ch <= 'z') {
         return true;
      } else if (ch >= 'A' && ch <= 'Z') {
         return true;
      } else {
         return ch >= '0' && ch <= '9';
      }
   }

   /**
    * Odd-length text is skipped silently. Even-length text is converted and appended without
    * checking its characters; isHex does that check separately.
    */
   public static void writeHexString(String text, ByteBuffer out) {
      if (text.length() % 2 != 0) {
         return;
      }

      out.append(HeaderEncoder.encodeWithMode(8, HeaderEncoder.getBytesDefault(text)));
   }

   /**
    * Requires an even length and only 0-9, a-f and A-F. For example, 0aF9 is true, abc is false
    * for its length, and 0g fails on g. An empty string passes both checks and returns true.
    */
   public static boolean isHex(String text) {
      if (text.length() % 2 != 0) {
         return false;
      } else {
         int length = text.length();

         for(int index = 0; index < length; ++index) {
            char ch;
            if (((ch = text.charAt(index)) < 'a' || ch > 'f') && (ch < 'A' || ch > 'F') && (ch < '0' || ch > '9')) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Wraps a CryptoException from the key factory as CodecException code 101 carrying the original
    * message.
    */
   public static ProtocolHandler parseEncoded(String text) {
      try {
         return RandomBytes.newKeyFactory(text);
      } catch (CryptoException e) {
         throw new CodecException(101, e.getMessage());
      }
   }

   /**
    * Loads the bytes into a new MailCodec as its source, runs operation 14 with run(2) and appends
    * resultBytes. Codec errors are swallowed, so whatever resultBytes holds after a failure is
    * still appended. writeCompressed mirrors this: it fills the result side, calls run(1) and
    * reads sourceBytes.
    */
   public static void writeDeflated(byte[] data, int offset, int length, ByteBuffer out) {
      MailCodec codec = new MailCodec(null, new Object());
      codec.useCrLf = false;
      codec.upperCaseHex = false;
      codec.setSource(data, offset, length);
      codec.operation = 14;

      try {
         codec.run(2);
      } catch (CodecException e) {
      }

      out.append(codec.resultBytes);
   }

   public static void writeDeflatedString(String text, ByteBuffer out) {
      // Converts text with HeaderEncoder.getBytesDefault, then sends all of the bytes through
      // writeCompressed with operation 14.
      byte[] data = HeaderEncoder.getBytesDefault(text);
      writeCompressed(data, 0, data.length, 14, out);
   }

   public static void decodeInto(String text, ByteBuffer out) {
      // Only names that pass isSafeName are encoded; anything else throws CodecException code 502
      // before any output is written.
      if (isSafeName(text)) {
         writeDeflatedString(text, out);
      } else {
         throw new CodecException(502, StringTable.decodeFirst(60, 38, 84));
      }
   }

   public static void writeCompressed(byte[] data, int offset, int length, int operation, ByteBuffer out) {
      MailCodec codec = new MailCodec(null, new Object());
      codec.setResult(data, offset, length);
      codec.operation = operation;

      // Codec errors are swallowed here, unlike in transferWithMode, which lets them propagate.
      try {
         codec.run(1);
      } catch (CodecException e) {
      }

      out.append(codec.sourceBytes);
   }

   /**
    * Allows ASCII letters, digits, '-' and '_'; for example, my-name_1 is true and a.b is false. A
    * null or empty name has no characters to reject and returns true.
    */
   public static boolean isSafeName(String name) {
      int length;
      if (name == null) {
         length = 0;
      } else {
         length = name.length();
      }

      for(int index = 0; index < length; ++index) {
         char ch;
         if (((ch = name.charAt(index)) < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z') && (ch < '0' || ch > '9') && ch != '-' && ch != '_') {
            return false;
         }
      }

      return true;
   }

   /**
    * Mode 0 copies the source bytes and length straight into target. Mode 1 runs codec operation 1
    * and mode 2 runs operation 8, each reading the output from sourceBytes. Any other mode throws
    * CodecException code 500. Codec errors are not caught here.
    */
   public static void transferWithMode(KeyHolder source, int mode, KeyHolder target) {
      if (mode == 0) {
         target.set(source.toBytes(), source.length());
      } else {
         int operation = -1;
         if (mode == 1) {
            operation = 1;
         } else if (mode == 2) {
            operation = 8;
         }

         if (operation != -1) {
            MailCodec codec = new MailCodec(null, new Object());
            codec.setResult(source.toBytes(), 0, source.length());
            codec.operation = operation;
            codec.run(1);
            target.set(codec.sourceBytes);
         } else {
            throw new CodecException(500, StringTable.decodeFirst(98, 28, 35));
         }
      }
   }

   public static long fileLength(String path) {
      // File.length returns 0 for a missing path, so a 0 result alone does not show that the file
      // exists.
      return (new File(path)).length();
   }

   /**
    * Copies the stream into out in 256 KiB chunks until read returns 0 or -1, appending only the
    * bytes actually read each time. An IOException becomes CodecException code 104 with the
    * exception's message appended. Closing the stream stays with the caller.
    */
   public static void pipeStream(InputStream stream, ByteBuffer out) throws CodecException {
      byte[] buffer = new byte[262144];

      while(true) {
         try {
            int read;
            if ((read = stream.read(buffer)) <= 0) {
               return;
            }

            out.append(buffer, read);
         } catch (IOException e) {
            throw new CodecException(104, StringTable.decodeFirst(154, 31, 89) + CodecException.messageOf(e));
         }
      }
   }

   public static void iterateTokens(String text, StringList list) {
      // Sets every Tokenizer field by hand before the first hasMoreTokens call, then adds each
      // token to list in order.
      Tokenizer tokenizer = new Tokenizer();
      tokenizer.position = 0;
      tokenizer.peekPos = -1;
      tokenizer.peeked = false;
      tokenizer.text = text;
      tokenizer.length = tokenizer.text.length();
      tokenizer.delimiters = "";
      tokenizer.returnDelimiters = false;
      if (tokenizer.delimiters == null) {
         tokenizer.maxDelimChar = '\0';
      } else {
         // highest character among the delimiters
         char max = '\0';
         // Example: for delimiters ",;" the loop keeps ';' (59) over ',' (44).
         for(int index = 0; index < tokenizer.delimiters.length(); ++index) {
            char ch = tokenizer.delimiters.charAt(index);
            if (max >= ch) {
               ch = max;
            }

            max = ch;
         }

         tokenizer.maxDelimChar = max;
      }

      tokenizer.handleQuotes = false;

      while(tokenizer.hasMoreTokens()) {
         list.addItem(tokenizer.nextToken());
      }
   }

   /**
    * Same loop as pipeStream with a 128 KiB buffer; an IOException becomes CodecException code
    * 113.
    */
   public static void pipeStreamSmall(InputStream stream, ByteBuffer out) throws CodecException {
      byte[] buffer = new byte[131072];

      int read;
      while(true) {
         try {
            if ((read = stream.read(buffer)) <= 0) {
               return;
            }

            out.append(buffer, read);
         } catch (IOException e) {
            throw new CodecException(113, StringTable.resolveText(292, 31, 111) + CodecException.messageOf(e));
         }
      }
   }

   /**
    * Parses entry with CipherJob.parseRecord, merges the result into a fresh ParserState with the
    * flag true and returns that new state.
    */
   public static ParserState createFromStream(KeyStoreEntry entry) {
      ParserState state;
      (state = new ParserState()).mergeState(CipherJob.parseRecord(entry), true);
      return state;
   }

   /**
    * Runs only while SdkStreamBase.secure is false and otherwise throws CodecException. Builds the
    * key spec and the Cipher from names produced by ErrorMessages.formatPartEleven. It initializes
    * in mode 1, Cipher.ENCRYPT_MODE, with an RC2ParameterSpec of effectiveBits and iv, and
    * encrypts all of data in one doFinal call.
    */
   public static byte[] rc2Encrypt(byte[] data, byte[] key, byte[] iv, int effectiveBits) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartEleven(67, 3, 110));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartEleven(70, 20, 72))).init(1, spec, new RC2ParameterSpec(effectiveBits, iv));
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartEleven(0, 67, 47));
      }
   }

   /**
    * Same guard as rc2Encrypt; encrypts data in one doFinal call in mode 1, Cipher.ENCRYPT_MODE,
    * with no parameter spec, taking both names from ErrorMessages.formatPartTwelve.
    */
   public static byte[] encryptBlock(byte[] data, byte[] key) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartTwelve(67, 3, 45));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartTwelve(70, 3, 65))).init(1, spec);
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartTwelve(0, 67, 26));
      }
   }

   /**
    * Counterpart of encryptBlock in mode 2, Cipher.DECRYPT_MODE, with the same guard; it passes
    * different arguments to formatPartTwelve than encryptBlock does.
    */
   public static byte[] decryptBlock(byte[] data, byte[] key) throws Exception {
      if (!SdkStreamBase.secure) {
         SecretKeySpec spec = new SecretKeySpec(key, ErrorMessages.formatPartTwelve(140, 3, 37));
         Cipher cipher;
         (cipher = Cipher.getInstance(ErrorMessages.formatPartTwelve(143, 3, 50))).init(2, spec);
         return cipher.doFinal(data);
      } else {
         throw new CodecException(ErrorMessages.formatPartTwelve(73, 67, 22));
      }
   }

   // splits a compact serialization at its dots, keeping empty parts.
   public static void splitParts(String text, PartList parts) {
      // Earlier contents of parts are cleared first. Example: a..b. gives a, empty, b, empty,
      // because the limit -1 keeps trailing empty strings.
      parts.clear();
      parts.addAll(java.util.Arrays.asList(text.split("\\.", -1)));
   }

   public static String normalizePath(String base, String path) {
      // A null or empty base returns path unchanged, and a null or empty path returns base.
      if (base != null && base.length() != 0) {
         if (path != null && path.length() != 0) {
            if (path.startsWith("") || path.startsWith("")) {
               return path;
            } else {
               base = base.replaceAll("", "");
               path = path.replaceAll("", "");
               if (!base.endsWith("")) {
                  base = MessageBuilder.concat(base, "");
               }

               return MessageBuilder.concat(base, path).replaceAll("", File.separator.replaceAll("", ConfigStringDecryptor.renderIntTriple(46, 4, 122)));
            }
         } else {
            return base;
         }
      } else {
         return path;
      }
   }

   // Glob-style match supporting '*', '?', '[...]' sets with ranges and '\' escapes.
   public static boolean matchWildcard(char[] text, int textIndex, char[] pattern, int patternIndex, boolean ignoreCase) {
      // Walks pattern and text together from the given indexes; the match succeeds only if both
      // are used up at the same time. A '*' at the end of pattern accepts the rest; otherwise each
      // text position is tried by a recursive call. Example: for pattern a*c and text abbc, a
      // matches, then the recursion for c fails at the first b, fails again at the second b and
      // succeeds at index 3, where both arrays end.
      while(pattern.length != patternIndex) {
         // Running out of text is allowed only while the next pattern character is a star, which
         // can match nothing.
         if (text.length == textIndex && pattern[patternIndex] != '*') {
            return false;
         }

         if (pattern[patternIndex] == '*') {
            if (pattern.length == ++patternIndex) {
               return true;
            }

            while(!matchWildcard(text, textIndex, pattern, patternIndex, ignoreCase)) {
               if (text.length == textIndex) {
                  return false;
               }

               ++textIndex;
            }

            return true;
         }

         // '?' falls through to the shared increment below and so accepts any one character.
         if (pattern[patternIndex] != '?') {
            if (pattern[patternIndex] == '[') {
               ++patternIndex;
               boolean matched = false;

               while(pattern[patternIndex] != ']' && pattern.length != patternIndex) {
                  if (pattern[patternIndex] != text[textIndex]) {
                     if (pattern[patternIndex + 1] != '-') {
                        ++patternIndex;
                        continue;
                     }

                     int rangeEnd = patternIndex + 2;
                     if (pattern.length <= rangeEnd) {
                        return false;
                     }

                     char upper = pattern[rangeEnd];
                     // A range matches in either direction, so [a-z] and [z-a] both accept m. Set
                     // members are compared case-sensitively even when ignoreCase is true.
                     if ((pattern[patternIndex] > text[textIndex] || upper < text[textIndex]) && (pattern[patternIndex] < text[textIndex] || upper > text[textIndex])) {
                        patternIndex = rangeEnd + 1;
                        continue;
                     }
                  }

                  // skip to the closing bracket of the set
                  while(pattern[patternIndex] != ']') {
                     if (pattern.length == patternIndex) {
                        --patternIndex;
                        break;
                     }

                     ++patternIndex;
                  }

                  // After a member matches, patternIndex is left on the closing bracket, which the
                  // shared increment then steps past.
                  matched = true;
                  break;
               }

               if (!matched) {
                  return false;
               }
            } else {
               // A backslash makes the next pattern character literal, so \* matches only a star;
               // a backslash at the very end fails the match.
               if (pattern[patternIndex] == '\\' && pattern.length == ++patternIndex) {
                  return false;
               }

               char expected = pattern[patternIndex];
               char actual = text[textIndex];
               // Case folding applies only to literal characters, through Character.toUpperCase on
               // both sides.
               if (ignoreCase) {
                  expected = Character.toUpperCase(expected);
                  actual = Character.toUpperCase(actual);
               }

               if (expected != actual) {
                  return false;
               }
            }
         }

         ++patternIndex;
         ++textIndex;
      }

      return text.length == textIndex;
   }

   /**
    * Returns the stored setting for key, with defaultValue, only while HeaderEncoder.isEmptyString
    * reports SystemPropertyReader.versionString as empty. Otherwise it returns an empty string
    * without reading settings.
    */
   public static String lookupGuarded(String key, String defaultValue) {
      return HeaderEncoder.isEmptyString(SystemPropertyReader.versionString) ? PreferenceStore.getSetting(-2147483647, key, defaultValue) : "";
   }

   // XORs each character of the slice with a key derived from the arguments and its position.
   public static String xorDecode(String data, int offset, int length, int seed) {
      StringBuilder builder = new StringBuilder();
      // The key mixes offset, length and seed and is masked to 0..255. Because & binds tighter
      // than ^, each output character is key ^ (index & 255) ^ the data character at offset +
      // index, and positions past the end of data contribute 0. Example with data abcdef, offset
      // 4, length 2, seed 1: key = 4 ^ 2 ^ 1 = 7, so e (101) becomes 101 ^ 7 = 98, and f (102) at
      // index 1 becomes 102 ^ 6 = 96.
      int key = (offset ^ length ^ seed) & 255;

      // The output has exactly length characters, or none when length is 0 or negative.
      for(int index = 0; index < length; ++index) {
         builder.append((char)(key ^ index & 255 ^ (index + offset < data.length() ? data.charAt(index + offset) : 0)));
      }

      return builder.toString();
   }
}
