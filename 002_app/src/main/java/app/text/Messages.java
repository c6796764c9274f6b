package app.text;

public class Messages {
    public static final String header = "";
    public static final String text = "";
    public static final String footer = "";
}
