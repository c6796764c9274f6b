/*
 * A SuffixStage subclass that adds only a public no-argument constructor.
 */
package app.text;

public class StateFault extends SuffixStage {
    public StateFault() {
    }
}
