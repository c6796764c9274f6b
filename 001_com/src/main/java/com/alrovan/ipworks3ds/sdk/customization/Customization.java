package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import app.text.StringDecoder;

/**
 * A base context for customizing certain elements.
 */
public class Customization {
  /**
   * Unset values are null for the strings and 0 for the size. Some subclasses use -1 as their
   * unset marker instead.
   */
  public String textFontName;
  public String textColor;
  public int textFontSize = 0;

  /** Throws unless the value is non-empty and starts with {@code #}. */
  public static void validateHexColor(String hexColor) {
    if (hexColor == null || hexColor.isEmpty() || hexColor.charAt(0) != '#')
      throw new InvalidInputException(StringDecoder.formatTripletG(51, 36, 59), null);
  }

  /**
   * Sets the name of the font to use for the text.
   *
   * @param fontName the font name.
   */
  public void setTextFontName(String fontName) throws InvalidInputException {
    // No check is made here. Null and empty names are stored as given, though the subclass heading
    // and input label setters reject them.
    textFontName = fontName;
  }

  /** @return String name of font */
  public String getTextFontName() {
    return this.textFontName;
  }

  /**
   * Sets the text color value.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB} or {@code null}.
   *     Null is default.
   */
  public void setTextColor(String hexColorCode) throws InvalidInputException {
    // Unlike validateHexColor callers, this stores null or a value without '#' unchanged.
    textColor = hexColorCode;
  }

  /**
   * Gets the text color.
   *
   * @return the hexadecimal color value that was previously set, or {@code Null} if not set.
   */
  public String getTextColor() {
    return this.textColor;
  }

  /**
   * Sets the text font size value.
   *
   * @param fontSize font size value.
   * @throws InvalidInputException if the passed {@code fontSize} is not a non-negative value.
   */
  public void setTextFontSize(int fontSize) throws InvalidInputException {
    checkNonNegative(fontSize);
    this.textFontSize = fontSize;
  }

  /**
   * Gets the text font size.
   *
   * @return the text font size that was previously set, or {@code 0} if no text font size was
   *     previously set.
   */
  public int getTextFontSize() {
    return textFontSize;
  }

  /**
   * Zero passes. Only values below 0 throw.
   */
  public void checkNonNegative(int value) {
    if (value < 0) {
      throw new InvalidInputException(StringDecoder.formatTripletG(0, 27, 82), null);
    }
  }

  /**
   * Rejects null and "" only. A string of spaces passes.
   */
  public void checkNotEmpty(String value) {
    if (value == null || value.length() == 0) {
      throw new InvalidInputException(StringDecoder.formatTripletG(27, 24, 70), null);
    }
  }
}
