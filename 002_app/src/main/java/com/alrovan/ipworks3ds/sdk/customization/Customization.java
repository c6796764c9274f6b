package com.alrovan.ipworks3ds.sdk.customization;

import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;

import app.text.StringDecoder;

/**
 * Contains data for the customization of various items
 */
public class Customization {

	public String textFontName;
    public String textColor; //hex string
    public int textFontSize = 0;

    /**
     * Validates a hex color code.
     * @param hexColorCode The color code to be validated
     * @throws InvalidInputException hexColorCode is null, empty or does not start with '#'
     */
    public static void validateColorCode(String hexColorCode)
    {
        if ((hexColorCode == null) || (hexColorCode.isEmpty()) || (hexColorCode.charAt(0) != '#'))
            throw new InvalidInputException(StringDecoder.formatTripletG(51, 36, 59), null);
    }

    /**
     * Sets the name of the text font name.
     * @param textFontName The textFontName to be set
     */
    public void setTextFontName(String textFontName) throws InvalidInputException {
        this.textFontName = textFontName;
    }

    /**
     * Returns the text font name.
     * @return The textFontName
     */
    public String getTextFontName() {
        return textFontName;
    }

    /**
     * Sets the text color as a hexadecimal string e.g. "#724580".
     * @param textColor The textColor to be set
     */
    public void setTextColor(String textColor) throws InvalidInputException {
        this.textColor = textColor;
    }

    /**
     * Returns the text color.
     * @return The textColor
     */
    public String getTextColor() {
        return textColor;
    }

    /**
     * Sets the text font size
     * @param textFontSize The text size to be set
     * @throws InvalidInputException textFontSize is negative
     */
    public void setTextFontSize(int textFontSize) throws InvalidInputException {
        validateFontSize(textFontSize);
        this.textFontSize = textFontSize;
    }

    /**
     * Returns the text font size
     * @return The textFontSize
     */
    public int getTextFontSize() {
        return textFontSize;
    }

    /**
     * Validates if the given font size is valid for use
     * @param textFontSize The text size to be validated
     * @throws InvalidInputException textFontSize is negative
     */
    public void validateFontSize(int textFontSize) {
        if (textFontSize < 0)
        {
            throw new InvalidInputException(StringDecoder.formatTripletG(0, 27, 82), null);
        }
    }

    /**
     * Validates if the given font name is valid for use
     * @param fontName The font name to be validated
     * @throws InvalidInputException fontName is null or has zero length
     */
    public void validateFontName(String fontName) {
        if (fontName == null || fontName.length() == 0)
        {
            throw new InvalidInputException(StringDecoder.formatTripletG(27, 24, 70), null);
        }
    }
}
