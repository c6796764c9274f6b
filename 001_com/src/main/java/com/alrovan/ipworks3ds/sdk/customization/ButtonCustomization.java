package com.alrovan.ipworks3ds.sdk.customization;

import androidx.annotation.Nullable;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * A context for customizing button elements.
 *
 * @see UiCustomization#setButtonCustomization
 */
public final class ButtonCustomization extends Customization {
  public String backgroundColor;
  /**
   * -1 marks "not set". The setter rejects negatives, so -1 can only come from this default and
   * cannot be set again to clear a radius.
   */
  public int cornerRadius = -1;
  /**
   * 0 means the default height. The setter does no range check, so any int, including negatives,
   * is stored as given.
   */
  public int height = 0;
  /**
   * Stays null until setPadding is first called. Layout is [left, top, right, bottom].
   */
  public int[] padding;

  /**
   * Set the button's background color.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB}.
   * @throws InvalidInputException if the passed {@code hexColorCode} is null, empty or does not
   *     start with {@code #}.
   */
  public void setBackgroundColor(String hexColorCode) throws InvalidInputException {
    Customization.validateHexColor(hexColorCode);
    backgroundColor = hexColorCode;
  }

  /**
   * Gets the button's background color.
   *
   * @return hexadecimal color value
   */
  public String getBackgroundColor() {
    return backgroundColor;
  }

  /**
   * Sets the button's corner radius.
   *
   * @param cornerRadius corner radius value.
   * @throws InvalidInputException if the passed {@code cornerRadius} is not a non-negative value.
   */
  public void setCornerRadius(int cornerRadius) throws InvalidInputException {
    checkNonNegative(cornerRadius);
    this.cornerRadius = cornerRadius;
  }

  /**
   * Gets the button's corner radius.
   *
   * @return corner radius value; {@code -1} (negative) is returned if no corner radius was
   *     previously set.
   */
  public int getCornerRadius() {
    return cornerRadius;
  }

  /**
   * Sets the height of the buttons.
   *
   * @param height The height (in pixels), or 0 to make the height the default value.
   */
  public void setHeight(int height) {
    this.height = height;
  }

  /**
   * Get the button's height setting.
   *
   * <p>{@code 0} will be returned when the default value is used.
   *
   * @return the height (in pixels) that was previously set, or 0 if not set.
   */
  public int getHeight() {
    return height;
  }

  /**
   * Sets padding values for a button.
   *
   * @param left left padding, in pixels.
   * @param top top padding, in pixels.
   * @param right right padding, in pixels.
   * @param bottom bottom padding, in pixels.
   */
  public void setPadding(int left, int top, int right, int bottom) {
    // The array is created once and then overwritten in place. An array returned earlier by
    // getPadding therefore reflects later calls.
    if (padding == null) {
      padding = new int[4];
    }

    padding[0] = left;
    padding[1] = top;
    padding[2] = right;
    padding[3] = bottom;
  }

  /**
   * Gets padding values for a button.
   *
   * @return an array containing the padding values if they were set, or {@code Null} otherwise. In
   *     the array the left padding will be in {@code [0]}, the top padding in {@code [1]}, the
   *     right padding in {@code [2]}, and the bottom padding in {@code [3]}.
   */
  @Nullable
  public int[] getPadding() {
    // Returns the stored array itself. Writing to its elements changes this customization's
    // padding.
    return padding;
  }
}
