/*
 * Compiles a regex with flags taken from an option bitmask and wraps each match in a MatchCursor.
 */
package app.text;

import java.util.regex.Pattern;

public class PatternMatcher {
    public int flags = 0;
    public Pattern p = null;

    public PatternMatcher(String pattern, int option) {
        // Bit 1 wins over bit 2, so option 3 gives only DOTALL; bit 4 adds CASE_INSENSITIVE
        // independently, so option 6 gives MULTILINE plus CASE_INSENSITIVE.
        if ((option & 1) == 1) {
            flags = flags | Pattern.DOTALL;
        } else if ((option & 2) == 2) {
            flags = flags | Pattern.MULTILINE;
        }

        if((option & 4) == 4) {
            flags = flags | Pattern.CASE_INSENSITIVE;
        }
        p = Pattern.compile(pattern, flags);
    }

    public MatchCursor matcher(String messageContents) {
        MatchCursor matcher = new MatchCursor(messageContents, p.matcher(messageContents));
        return matcher;
    }
}
