package app.text;

import java.util.Locale;
import java.util.Vector;

/**
 * Holds the character set mode and the list of charset choices offered for it. The static charsets
 * list is shared by all instances.
 */
public class EncodingOptions extends HeaderEncoder {

    /**
     * A list of possible character encoding values.
     */
    public static Vector charsets = new Vector();

    /**
     * The list of choosen character encoding values.
     */
    public Vector options = new java.util.Vector();


    /**
     * The content type.
     */
    public String contentType;

    /**
     * The character set.
     */
    public String charset;

    /**
     * The current mode.
     */
    public int mode;


    /**
     * Initializes the class.
     */
    static {
        // Add empty element.
        charsets.addElement("");

        // Add standard character sets.
        charsets.addElement(HeaderEncoder.labelBegin);
    }


    /**
     * Initializes a new EncodingOptions object.
     *
     * @param localize true to initialize the setting the character encoding to the default local
     *                 character encoding
     */
    public EncodingOptions(boolean localize) {
        if (localize) {
            // Get current locale.
            Locale locale = Locale.getDefault();

            // If the default locale is Japanese.
            if (locale.equals(Locale.JAPAN) || (locale.equals(Locale.JAPANESE))) {
                // Only Locale.JAPAN (ja_JP) and Locale.JAPANESE (ja) select mode 1. With localize
                // false, setMode is never called: options stays empty and charset and contentType
                // stay null.
                setMode(1);
            } else {
                setMode(0);
            }
        }
    }


    /**
     * Sets the character encoding mode.
     *
     * @param modeParam the new mode
     */
    public void setMode(int modeParam) {
        // If invalid mode has been requested.
        if ((modeParam < 0) || (modeParam >= 2)) {
            // Any mode outside 0..1 falls back to 0, so setMode(5) behaves as setMode(0).
            modeParam = 0;
        }

        // Store the new mode.
        this.mode = modeParam;

        // Initialize the options.
        this.options = new Vector();

        // options is replaced, not cleared, so a Vector obtained earlier keeps its old entries.
        switch (this.mode) {
            case 0: {
                this.contentType = null;
                this.charset = null;

                // Generic character set.
                this.options.addElement("");
                this.options.addElement(HeaderEncoder.labelBegin);

                break;
            }

            // A non-empty charset here makes decodeString and encodeString2 use it. Mode 0 leaves
            // charset null, and both use the default conversion.
            case 1: {
                // Japanese character set.
                this.charset = HeaderEncoder.labelEnd;
                this.contentType = "";
                this.options.addElement("");
                this.options.addElement(HeaderEncoder.labelBegin);
                this.options.addElement(HeaderEncoder.labelEnd);

                break;
            }
        }
    }

    /**
     * Parse MIME content type.
     *
     * @param contentTypeParam the MIME Content-type.
     */
    public void parseContentType(String contentTypeParam) {
        int index;

        // Splits at the first "/": "text/html" gives contentType "text" and charset "html".
        // Without a slash, both get the whole string. A null input gives "" for both.
        if (contentTypeParam == null) {
            contentTypeParam = "";
        }

        // Get separator index of content type and charset.
        index = contentTypeParam.indexOf("/");

        if (index == -1) {
            this.contentType = contentTypeParam;
        } else {
            this.contentType = contentTypeParam.substring(0, index);
        }

        if (index != -1) {
            contentTypeParam = contentTypeParam.substring(index + 1);
        }

        // Get MIME charset.
        this.charset = contentTypeParam;
    }


    /**
     * Get the content type.
     *
     * @return the content type, or an empty string if none is set
     */
    public String getContentType() {
        // If no Content-type is listed.
        if (this.contentType == null) {
            return "";
        } else {
            return this.contentType;
        }
    }


    /**
     * Decode bytes to string.
     *
     * @param contentParam the content bytes
     * @return the decoded content
     */
    public String decodeString(byte[] contentParam) {
        // An empty charset counts as none. The fallback, like String.getBytes in encodeString2,
        // uses the default conversion.
        if ((this.charset != null) && (this.charset.length() > 0)) {
            return HeaderEncoder.decodeWithCharset(contentParam, 0, contentParam.length,
                    this.charset);
        } else {
            return HeaderEncoder.toStringDefault(contentParam);
        }
    }

    /**
     * Encodes the content to bytes.
     *
     * @param contentParam the content to encode
     * @return the encoded content bytes
     */
    public byte[] encodeString2(String contentParam) throws CodecException {
        // If specific character set is used.
        if ((this.charset != null) && (this.charset.length() > 0)) {
            return HeaderEncoder.getBytesWithCharset(contentParam, this.charset);
        }

        // Generic character set will be used.
        // Convert string to bytes.
        return contentParam.getBytes();
    }
}
