package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

/**
 * A context for customizing the toolbar.
 *
 * @see UiCustomization#setToolbarCustomization
 */
public final class ToolbarCustomization extends Customization {
  /**
   * None of these setters validate. Null and values without '#' are stored as given, and a null
   * background means the default color scheme.
   */
  public String backgroundColor;
  public String headerText;
  public String buttonText;
  /**
   * Set the background color value for the toolbar.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB} or {@code null}
   *     to specify the default color scheme.
   */
  public void setBackgroundColor(String hexColorCode) throws InvalidInputException {
    backgroundColor = hexColorCode;
  }
  /**
   * Set the header text for the toolbar.
   *
   * @param headerText This text will be displayed on the header
   */
  public void setHeaderText(String headerText) throws InvalidInputException {
    // Header and button text may be null or empty; both are stored unchanged.
    this.headerText = headerText;
  }
  /**
   * Gets the background color for the toolbar.
   *
   * @return hexadecimal color value
   */
  public String getBackgroundColor() {
    return backgroundColor;
  }
  /** @return String of header text */
  public String getHeaderText() {
    return headerText;
  }
  /**
   * Sets the text of the toolbar button.
   *
   * @param text Specify text for the toolbar button
   */
  public void setButtonText(String text) throws InvalidInputException {
    buttonText = text;
  }

  /** @return String of button text */
  public String getButtonText() {
    return buttonText;
  }
}
