package app.text;

/**
 * Pair of text buffers with a round count; two pairs are equal when both buffers and the count match.
 */
public class StatePair extends BaseCredential {

    /**
     * The first buffer
     */
    public TextBuffer leftState = new TextBuffer();

    /**
     * The second buffer
     */
    public TextBuffer rightState = new TextBuffer();

    /**
     * The round count.
     */
    public int rounds = 2;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs instanceof StatePair) {
            StatePair rhsPair = (StatePair) rhs;
            return rhsPair.leftState.contentEquals(leftState.getContent())
                    && rhsPair.rightState.contentEquals(rightState.getContent())
                    && rhsPair.rounds == rounds;
        } else {
            return super.equals(rhs);
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
