package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * A context for customizing text boxes.
 *
 * @see UiCustomization#setTextBoxCustomization
 */
public final class TextBoxCustomization extends Customization {
  /**
   * -1 marks "not set" for width and radius. The setters reject negatives, so -1 cannot be
   * restored once a value is set. Zero is accepted.
   */
  public int borderWidth = -1;
  /**
   * Null until set. The setter rejects null, so a color cannot be cleared.
   */
  public String borderColor;
  public int cornerRadius = -1;

  /**
   * Sets the border width for text boxes.
   *
   * @param borderWidth border width value.
   * @throws InvalidInputException if the passed {@code borderWidth} is not a non-negative value.
   */
  public void setBorderWidth(int borderWidth) throws InvalidInputException {
    checkNonNegative(borderWidth);
    this.borderWidth = borderWidth;
  }

  /**
   * Gets the border width for text boxes.
   *
   * @return the border width that was previously set. value of {@code -1} (negative) is returned if
   *     no border width was previously set.
   */
  public int getBorderWidth() {
    return borderWidth;
  }

  /**
   * Sets the border color value for text boxes.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB}.
   * @throws InvalidInputException if the passed {@code hexColorCode} is not in correct format.
   */
  public void setBorderColor(String hexColorCode) throws InvalidInputException {
    Customization.validateHexColor(hexColorCode);
    borderColor = hexColorCode;
  }

  /**
   * Gets the border color for text boxes.
   *
   * @return the hexadecimal color value that was previously set, or {@code Null} is returned if no
   *     border color was previously set.
   */
  public String getBorderColor() {
    return borderColor;
  }

  /**
   * Sets the corner radius value for text boxes.
   *
   * @param cornerRadius corner radius value.
   * @throws InvalidInputException if the passed {@code cornerRadius} is not a non-negative value.
   */
  public void setCornerRadius(int cornerRadius) throws InvalidInputException {
    checkNonNegative(cornerRadius);
    this.cornerRadius = cornerRadius;
  }

  /**
   * Gets the corner radius for text boxes.
   *
   * @return the corner radius that was previously set, or a value of {@code -1} (negative) is
   *     returned if no corner radius was previously set.
   */
  public int getCornerRadius() {
    return cornerRadius;
  }
}
