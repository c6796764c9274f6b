package app.text;

public class TextConstants {
    public static final String defaultValue = "";
}
