package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import java.util.HashMap;
import java.util.Map;

import app.text.MessageBuilder;
import app.text.StringDecoder;

/**
 * Allows the customization of elements of the SDK's UI.
 */
public final class UiCustomization{

    /**
     * Enum of possible label types.
     */
    public enum LabelType{
        INFO_HEADER,
        INFO_TEXT,
        INFO_LABEL,
        WHITELIST,
        WHY_INFO,
        WHY_INFO_TEXT,
        EXPANDABLE_INFO,
        EXPANDABLE_INFO_TEXT,
        SELECTION_LIST
    }

    /**
     * Enum of possible button types.
     */
    public enum ButtonType{
        SUBMIT,
        CONTINUE,
        NEXT,
        CANCEL,
        RESEND
    }

    public final Map<ButtonType, ButtonCustomization> buttonCustomizations= new HashMap<>();
    public final Map<Class<? extends Customization>, Customization> customizations = new HashMap<>();

    public String background  = null;
    public int informationZoneIconPosition = 0;

    /**
     * Set customization of the button of specified ButtonType.
     * @param buttonCustomization Customiztion of the button.
     * @param buttonType The target button's ButtonType.
     * @throws InvalidInputException If buttonType is null.
     */
    public void setButtonCustomization(final ButtonCustomization buttonCustomization, final ButtonType buttonType) throws InvalidInputException {
        requireNonNull(StringDecoder.formatTripletH(0, 10, 126), buttonType);
        buttonCustomizations.put(buttonType,buttonCustomization);
    }

    /**
     * Set the toolbar customization.
     * @param toolbarCustomization Customiztion of the toolbar.
     * @throws InvalidInputException If toolbarCustomization is null.
     */
    public void setToolbarCustomization(final ToolbarCustomization toolbarCustomization) throws InvalidInputException{
        requireNonNull(StringDecoder.formatTripletH(10, 20, 82), toolbarCustomization);
        customizations.put(ToolbarCustomization.class,toolbarCustomization);
    }

    /**
     * Set the label customization.
     * @param labelCustomization Customiztion of the label.
     * @throws InvalidInputException If labelCustomization is null.
     */
    public void setLabelCustomization(final LabelCustomization labelCustomization) throws InvalidInputException{
        requireNonNull(StringDecoder.formatTripletH(30, 18, 38), labelCustomization);
        customizations.put(LabelCustomization.class, labelCustomization);
    }

    /**
     * Set the text box customization.
     * @param textBoxCustomization Customization of the text box.
     * @throws InvalidInputException If textBoxCustomization is null.
     */
    public void setTextBoxCustomization(final TextBoxCustomization textBoxCustomization) throws InvalidInputException{
        requireNonNull(StringDecoder.formatTripletH(48, 20, 109), textBoxCustomization);
        customizations.put(TextBoxCustomization.class, textBoxCustomization);
    }

    /**
     * Set the hex color code for the background.
     * @param hex Hex color code for the background.
     * @throws InvalidInputException if invalid color code format is supplied.
     */
    public void setBackground(final String hex) throws InvalidInputException {
        Customization.validateColorCode(hex);
        this.background = hex;
    }

    /**
     * Set the position of the icon within the information zone.
     *
     * @param iconPosition The icon position.
     */
    public void setInformationZoneIconPosition(int iconPosition){
        this.informationZoneIconPosition = iconPosition;
    }

    /**
     * Get the position of the icon within the information zone.
     *
     * @return The icon position.
     */
    public int getInformationZoneIconPosition(){
        return this.informationZoneIconPosition;
    }

    /**
     * Get the hex color code for the background.
     * @return Hex color code for the background.
     */
    public String getBackground(){
        return background;
    }

    /**
     * Get the customization for the button with specified ButtonType.
     * If no such customization exists, a default ButtonCustomization is created and returned.
     * @param buttonType The ButtonType of the targeted button.
     * @return ButtonCustomization for the targeted button.
     * @throws InvalidInputException If buttonType is null.
     */
    public ButtonCustomization getButtonCustomization(final ButtonType buttonType) throws InvalidInputException {
        requireNonNull(StringDecoder.formatTripletH(68, 10, 76), buttonType);
        ButtonCustomization buttonCustomization = buttonCustomizations.get(buttonType);
        if(buttonCustomization == null){
            buttonCustomization =new ButtonCustomization();
            buttonCustomizations.put(buttonType,buttonCustomization);
        }
        return buttonCustomization;
    }

    /**
     * Get the toolbar customization.
     * If no toolbar customization exists, a default toolbar customization is created and returned.
     * @return ToolbarCustomization
     */
    public ToolbarCustomization getToolbarCustomization(){
        ToolbarCustomization toolbarCustomization = (ToolbarCustomization) customizations.get(ToolbarCustomization.class);
        if(toolbarCustomization ==null){
            toolbarCustomization =new ToolbarCustomization();
            customizations.put(ToolbarCustomization.class, toolbarCustomization);
        }
        return toolbarCustomization;
    }

    /**
     * Get the label customization.
     * If no label customization exists, a default label customization is created and returned.
     * @return LabelCustomization
     */
    public LabelCustomization getLabelCustomization(){
        LabelCustomization textBoxCustomization = (LabelCustomization) customizations.get(LabelCustomization.class);
        if(textBoxCustomization ==null){
            textBoxCustomization =new LabelCustomization();
            customizations.put(LabelCustomization.class, textBoxCustomization);
        }
        return textBoxCustomization;
    }

    /**
     * Get the text box customization.
     * If no text box customization exists, a default text box customization is created and returned.
     * @return TextBoxCustomization
     */
    public TextBoxCustomization getTextBoxCustomization(){
        TextBoxCustomization textBoxCustomization = (TextBoxCustomization) customizations.get(TextBoxCustomization.class);
        if(textBoxCustomization ==null){
            textBoxCustomization =new TextBoxCustomization();
            customizations.put(TextBoxCustomization.class, textBoxCustomization);
        }
        return textBoxCustomization;
    }

    public final void requireNonNull(String nullMessage, Object object) throws InvalidInputException {
        if (object == null)
            throw new InvalidInputException(MessageBuilder.newBuilder(nullMessage)
                    .append(StringDecoder.formatTripletH(78, 18, 35))
                    .toString(), null);
    }
}
