/*
 * A SuffixStage subclass that adds only a public no-argument constructor.
 */
package app.text;

public class ProtocolFault extends SuffixStage {
    public ProtocolFault() {
    }
}
