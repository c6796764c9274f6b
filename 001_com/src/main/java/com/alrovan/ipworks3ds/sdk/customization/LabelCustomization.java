package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization.LabelType;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

/**
 * A context for customizing labels.
 *
 * @see UiCustomization#setLabelCustomization
 */
public final class LabelCustomization extends Customization {
  /**
   * The heading and input-label sizes and the alignment use -1 as "not set", while the inherited
   * textFontSize uses 0.
   */
  public String headingTextColor;
  public String headingTextFontName;
  public int headingTextFontSize = -1;
  /**
   * The setter accepts any int, so -1 can be passed again to return to "not set".
   */
  public int headingTextAlignment = -1;
  public String inputLabelTextColor;
  public String inputLabelTextFontName;
  public int inputLabelTextFontSize = -1;
  /**
   * Each map stays null until its first per-type setter call. The getters treat a null map as
   * "nothing set" and return null.
   */
  public Map<UiCustomization.LabelType, String> backgroundColors = null;
  public Map<UiCustomization.LabelType, String> textColors = null;
  public Map<UiCustomization.LabelType, String> textFontNames = null;
  public Map<UiCustomization.LabelType, Integer> textFontSizes = null;
  public Map<UiCustomization.LabelType, int[]> paddings = null;

  /**
   * Sets the heading text color value for labels.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB}.
   * @throws InvalidInputException if the passed {@code hexColorCode} is not in correct format.
   */
  public void setHeadingTextColor(String hexColorCode) throws InvalidInputException {
    Customization.validateHexColor(hexColorCode);
    headingTextColor = hexColorCode;
  }

  /**
   * Gets the heading text color for labels.
   *
   * @return the hexadecimal color value that was previously set, or {@code Null} if not set.
   */
  public String getHeadingTextColor() {
    return headingTextColor;
  }

  /**
   * Sets the heading text font name value for labels.
   *
   * @param fontName The name of the font, which cannot be null or empty.
   * @throws InvalidInputException if the passed {@code fontName} is null or empty.
   */
  public void setHeadingTextFontName(String fontName) throws InvalidInputException {
    checkNotEmpty(fontName);
    headingTextFontName = fontName;
  }

  /**
   * Gets the name of the font to use in headings.
   *
   * @return the font name, or {@code Null} if not previously set.
   */
  public String getHeadingTextFontName() {
    return headingTextFontName;
  }

  /**
   * Sets the heading text font size value for labels.
   *
   * @param fontSize font size value.
   * @throws InvalidInputException if the passed {@code fontSize} is not a non-negative value.
   */
  public void setHeadingTextFontSize(int fontSize) throws InvalidInputException {
    checkNonNegative(fontSize);
    headingTextFontSize = fontSize;
  }

  /**
   * Gets the heading text font size for labels.
   *
   * @return the heading text font size that was previously set, or {@code -1} if not set.
   */
  public int getHeadingTextFontSize() {
    return headingTextFontSize;
  }

  /**
   * Sets the heading text alignment value for labels.
   *
   * @param textAlignment text alignment value; {@code -1} if not set.
   */
  public void setHeadingTextAlignment(int textAlignment) {
    headingTextAlignment = textAlignment;
  }

  /**
   * Gets the heading text alignment for labels.
   *
   * @return The text alignment for the labels
   */
  public int getHeadingTextAlignment() {
    return headingTextAlignment;
  }

  /**
   * Sets the label text color value for input labels.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB}.
   * @throws InvalidInputException if the passed {@code hexColorCode} is not in correct format.
   */
  public void setInputLabelTextColor(String hexColorCode) throws InvalidInputException {
    Customization.validateHexColor(hexColorCode);
    inputLabelTextColor = hexColorCode;
  }

  /**
   * Gets the label text color for input labels.
   *
   * @return hexadecimal color value
   */
  public String getInputLabelTextColor() {
    return inputLabelTextColor;
  }

  /**
   * Sets the label text font name value for input labels.
   *
   * @param fontName The name of the font.
   * @throws InvalidInputException if the passed {@code fontName} is null or empty.
   */
  public void setInputLabelTextFontName(String fontName) throws InvalidInputException {
    checkNotEmpty(fontName);
    inputLabelTextFontName = fontName;
  }

  /**
   * Gets the label text font name for input labels.
   *
   * @return the font name
   */
  public String getInputLabelTextFontName() {
    return inputLabelTextFontName;
  }

  /**
   * Sets the label text font size value for input labels.
   *
   * @param fontSize font size value, must be non negative to avoid an error
   * @throws InvalidInputException if the passed {@code fontSize} is negative.
   */
  public void setInputLabelTextFontSize(int fontSize) throws InvalidInputException {
    checkNonNegative(fontSize);
    inputLabelTextFontSize = fontSize;
  }
  /**
   * Gets the label text font size for input labels.
   *
   * @return the label text font size that was previously set. A value of {@code -1} (negative) is
   *     returned if no text font size was previously set.
   */
  public int getInputLabelTextFontSize() {
    return inputLabelTextFontSize;
  }

  /**
   * Set the background color.
   *
   * @param labelType specifies the label type
   * @param hexColorCode hexadecimal color value
   */
  public void setBackgroundColor(LabelType labelType, String hexColorCode) {
    if (backgroundColors == null) {
      backgroundColors = new HashMap<>();
    }

    // A later call for the same type replaces the earlier value. Colors here are not passed
    // through validateHexColor, and a null color reads back the same as unset.
    backgroundColors.put(labelType, hexColorCode);
  }

  /**
   * Gets the background color for a label type.
   *
   * @param labelType specifies the label type
   * @return the background color that was previously set
   */
  public String getBackgroundColor(LabelType labelType) {
    // Null is returned both when no map exists yet and when this type has no entry.
    return backgroundColors == null ? null : backgroundColors.get(labelType);
  }

  /**
   * Sets the text color for a label type.
   *
   * @param labelType specifies the label type
   * @param hexColorCode hexadecimal color value
   */
  public void setTextColor(LabelType labelType, String hexColorCode) {

    // Per-type text colors are kept apart from the inherited textColor field. Setting one never
    // changes the other.
    if (textColors == null) {
      textColors = new HashMap<>();
    }

    textColors.put(labelType, hexColorCode);
  }

  /**
   * Gets the text color for a label type.
   *
   * @param labelType specifies the label type
   * @return the text color that was previously set
   */
  public String getTextColor(LabelType labelType) {
    return textColors == null ? null : textColors.get(labelType);
  }

  /**
   * Sets the text font name for a label type.
   *
   * @param labelType specifies the label type
   * @param fontName the font name
   */
  public void setTextFontName(LabelType labelType, String fontName) {
    // Stored without the empty check applied to heading and input label font names.
    if (textFontNames == null) {
      textFontNames = new HashMap<>();
    }

    textFontNames.put(labelType, fontName);
  }

  /**
   * Gets the text font name for a label type.
   *
   * @param labelType specifies the label type
   * @return the text font name that was previously set
   */
  public String getTextFontName(LabelType labelType) {
    return textFontNames == null ? null : textFontNames.get(labelType);
  }

  /**
   * Sets the text font size for a label type.
   *
   * @param labelType specifies the label type
   * @param fontSize the font size
   */
  public void setTextFontSize(LabelType labelType, Integer fontSize) {

    // Boxed so null can be stored. Negative sizes are accepted here, unlike the checked size
    // setters.
    if (textFontSizes == null) {
      textFontSizes = new HashMap<>();
    }

    textFontSizes.put(labelType, fontSize);
  }

  /**
   * Gets the text font size for a label type.
   *
   * @param labelType specifies the label type
   * @return the text font size that was previously set
   */
  public Integer getTextFontSize(LabelType labelType) {
    // Returns null rather than -1 or 0 when unset, so callers must handle null before unboxing.
    return textFontSizes == null ? null : textFontSizes.get(labelType);
  }

  /**
   * Sets the padding for a label type.
   *
   * @param labelType specifies the label type
   * @param left left padding
   * @param top top padding
   * @param right right padding
   * @param bottom bottom padding
   */
  public void setPadding(LabelType labelType, int left, int top, int right, int bottom) {
    if (paddings == null) {
      paddings = new HashMap<>();
    }

    // A new array is made on every call, unlike ButtonCustomization.setPadding. Arrays returned
    // earlier keep their old values.
    final int[] padding = new int[4];
    padding[0] = left;
    padding[1] = top;
    padding[2] = right;
    padding[3] = bottom;

    paddings.put(labelType, padding);
  }

  /**
   * Gets the padding for a label type
   *
   * @param labelType specifies the label type
   * @return an array containing the padding values if they were set, or {@code Null} otherwise. In
   *     the array the left padding will be in {@code [0]}, the top padding in {@code [1]}, the
   *     right padding in {@code [2]}, and the bottom padding in {@code [3]}.
   */
  public int[] getPadding(LabelType labelType) {
    // Returns the stored array itself. Writing to its elements changes the padding for that type.
    return paddings == null ? null : paddings.get(labelType);
  }
}
