/*
 * Cursor over a Vector of strings. hasMore is false when the vector is null or the index has
 * reached its size.
 */
package app.text;

import java.util.Vector;

public class StringCursor {
    public Vector<String> elements;
    public int index;
    public StringCursor() {
        elements = null;
        index = 0;
    }
    public boolean hasMore() {
        return elements != null && index < elements.size();
    }
}
