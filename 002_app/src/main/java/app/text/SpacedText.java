package app.text;

/**
 * append inserts a space only when text is already non-empty. Starting empty, appending "a" then
 * "b" gives "a b". Appending "" to "a" gives "a ".
 */
public class SpacedText extends BaseCredential {

    /**
     * The prefix.
     */
    public String prefix = "";

    /**
     * The text, whose parts are separated by spaces.
     */
    public String text = "";

    /**
     * Initializes a new SpacedText object.
     */
    public SpacedText() {
        this("", "");
    }


    /**
     * Initializes a new SpacedText object.
     *
     * @param prefixParam     the prefix
     * @param textParam the text
     */
    public SpacedText(String prefixParam, String textParam) {
        this.prefix = prefixParam;
        this.text = textParam;
    }


    /**
     * Append a text part.
     *
     * @param textParam the text part to append
     */
    public void append(String textParam) {
        // If a previous part has been set.
        if (this.text.length() > 0) {
            // Append a space char before the new string.
            this.text = MessageBuilder.appendTwo(new StringBuilder(), this.text, " ");
        }

        // Append the text part.
        this.text = MessageBuilder.appendTwo(new StringBuilder(), this.text, textParam);
    }
}
