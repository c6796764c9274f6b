package app.text;

import java.util.regex.Matcher;

public class MatchCursor {

    public Matcher matcher = null;

    public int end = 0;
    public boolean matched = false;

    /**
     * input is not read. The matcher is reset and the first match is looked up at once, so matched
     * reflects that search.
     */
    public MatchCursor(String input, Matcher matcher) {
        this.matcher = matcher;

        if (this.matcher != null)
            this.matcher.reset(); //reset search position

        this.end = 0; //reset search position

        this.matched = find();
    }

    public boolean find() {
        boolean found = false;

        if (this.matcher != null) {
            if (found = this.matcher.find()) {
                matcher.start();
                // end changes only on success, so after a failed find it keeps the previous
                // match's end.
                this.end = matcher.end();
            }
        }

        return found;
    }

    public String group(int index) {
        return this.matcher.group(index);
    }
}
