package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

import app.text.StringDecoder;
import app.text.MessageBuilder;

/**
 * Configuration data that will be used for rendering.
 *
 * <p>Provides various options for customizing elements such as the following: <br>
 * - Toolbar <br>
 * - Labels <br>
 * - Text Boxes <br>
 * - Buttons <br>
 *
 * <p>For more information, refer to {@link ToolbarCustomization}, {@link LabelCustomization},
 * {@link TextBoxCustomization}, or {@link ButtonCustomization}.
 *
 * @see ButtonCustomization
 * @see LabelCustomization
 * @see TextBoxCustomization
 * @see ToolbarCustomization
 */
public final class UiCustomization {
  public enum ButtonType {
    SUBMIT,
    CONTINUE,
    NEXT,
    CANCEL,
    RESEND,
  }

  public enum LabelType {
    INFO_HEADER,
    INFO_TEXT,
    INFO_LABEL,
    WHITELIST,
    WHY_INFO,
    WHY_INFO_TEXT,
    EXPANDABLE_INFO,
    EXPANDABLE_INFO_TEXT,
    SELECTION_LIST,
  }

  /**
   * Holds at most one ButtonCustomization per ButtonType. Setting the same type again replaces the
   * earlier entry.
   */
  public final Map<ButtonType, ButtonCustomization> buttonCustomizations = new HashMap<>();
  /**
   * Each key must map to an instance of that exact class, because the getters cast the value to
   * the key's type. A mismatched entry put directly into this public map would make those casts
   * throw ClassCastException.
   */
  public final Map<Class<? extends Customization>, Customization> customizations = new HashMap<>();
  public String background = null;
  /**
   * Defaults to 0. The setter stores any int without a range check.
   */
  public int informationZoneIconPosition = 0;

  /**
   * Sets a button customization to set various preferences of a button.
   *
   * @param customization object containing the customization settings.
   * @param type Button type. For example, next button, submit button, cancel button.
   * @throws InvalidInputException if the passed {@code buttonType} is null.
   */
  public void setButtonCustomization(ButtonCustomization customization, ButtonType type)
      throws InvalidInputException {
    // Only the type is checked. A null customization is stored, and getButtonCustomization then
    // treats it as missing and replaces it with a new empty one.
    checkNotNull(StringDecoder.formatTripletH(0, 10, 126), type);
    buttonCustomizations.put(type, customization);
  }

  /**
   * Sets the toolbar customization to configure the appearance of the toolbar.
   *
   * @param toolbarCustomization object that contains customization settings.
   * @throws InvalidInputException if the passed {@code toolbarCustomization} is null.
   */
  public void setToolbarCustomization(ToolbarCustomization toolbarCustomization)
      throws InvalidInputException {
    checkNotNull(StringDecoder.formatTripletH(10, 20, 82), toolbarCustomization);
    customizations.put(ToolbarCustomization.class, toolbarCustomization);
  }

  /**
   * Sets label customization to configure the appearance of labels.
   *
   * @param labelCustomization object that contains customization settings.
   * @throws InvalidInputException if the passed {@code labelCustomization} is null.
   */
  public void setLabelCustomization(LabelCustomization labelCustomization)
      throws InvalidInputException {
    checkNotNull(StringDecoder.formatTripletH(30, 18, 38), labelCustomization);
    customizations.put(LabelCustomization.class, labelCustomization);
  }

  /**
   * Sets text box customization to configure the appearance of text boxes.
   *
   * @param textBoxCustomization object that contains customization settings.
   * @throws InvalidInputException if the passed {@code textBoxCustomization} is null.
   */
  public void setTextBoxCustomization(TextBoxCustomization textBoxCustomization)
      throws InvalidInputException {
    checkNotNull(StringDecoder.formatTripletH(48, 20, 109), textBoxCustomization);
    customizations.put(TextBoxCustomization.class, textBoxCustomization);
  }

  /**
   * Sets the background color of the main content area.
   *
   * @param hexColorCode hexadecimal color value, in the format of {@code #RRGGBB}.
   * @throws InvalidInputException if the passed {@code hexColorCode} is not in correct format.
   */
  public void setBackground(String hexColorCode) throws InvalidInputException {
    // Unlike ToolbarCustomization.setBackgroundColor, null and values without '#' throw here.
    Customization.validateHexColor(hexColorCode);
    background = hexColorCode;
  }

  public void setInformationZoneIconPosition(int position) {
    informationZoneIconPosition = position;
  }

  public int getInformationZoneIconPosition() {
    return informationZoneIconPosition;
  }

  /**
   * @return The background color of the main content area.
   */
  public String getBackground() {
    return background;
  }

  /**
   * Gets the button customization settings to set various preferences of a button, creating an
   * empty one if none was set.
   *
   * @return Button customization settings.
   * @throws InvalidInputException if the passed {@code buttonType} is null.
   */
  public ButtonCustomization getButtonCustomization(ButtonType type) throws InvalidInputException {
    checkNotNull(StringDecoder.formatTripletH(68, 10, 76), type);

    // A missing entry is created and stored before returning. Edits to the returned object
    // therefore persist, and repeated calls return the same instance.
    ButtonCustomization customization = buttonCustomizations.get(type);

    if (customization == null) {
      customization = new ButtonCustomization();
      buttonCustomizations.put(type, customization);
    }

    return customization;
  }

  /**
   * Gets the toolbar customization to configure the appearance of the toolbar, creating an empty
   * one if none was set.
   *
   * @return Toolbar customization settings.
   */
  public ToolbarCustomization getToolbarCustomization() {
    // The cast relies on this key only ever receiving ToolbarCustomization instances, as the
    // setter and this getter ensure.
    ToolbarCustomization customization =
        (ToolbarCustomization) customizations.get(ToolbarCustomization.class);

    if (customization == null) {
      customization = new ToolbarCustomization();
      customizations.put(ToolbarCustomization.class, customization);
    }

    return customization;
  }

  /**
   * Gets label customization to configure the appearance of labels, creating an empty one if none
   * was set.
   *
   * @return Label customization settings.
   */
  public LabelCustomization getLabelCustomization() {
    // Same lazy create-and-store as the toolbar getter, so the returned object is the one kept.
    LabelCustomization customization =
        (LabelCustomization) customizations.get(LabelCustomization.class);

    if (customization == null) {
      customization = new LabelCustomization();
      customizations.put(LabelCustomization.class, customization);
    }

    return customization;
  }

  /**
   * Gets text box customization to configure the appearance of text boxes, creating an empty one
   * if none was set.
   *
   * @return Text Box customization settings.
   */
  public TextBoxCustomization getTextBoxCustomization() {
    // Same lazy create-and-store as the toolbar getter, so the returned object is the one kept.
    TextBoxCustomization customization =
        (TextBoxCustomization) customizations.get(TextBoxCustomization.class);

    if (customization == null) {
      customization = new TextBoxCustomization();
      customizations.put(TextBoxCustomization.class, customization);
    }

    return customization;
  }

  /**
   * cls is the start of the exception message, and a fixed suffix is appended to it. Only null
   * values throw.
   */
  public final void checkNotNull(String cls, Object value) throws InvalidInputException {
    if (value == null) {
      throw new InvalidInputException(MessageBuilder.newBuilder(cls).append(StringDecoder.formatTripletH(78, 18, 35)).toString(), null);
    }
  }
}
