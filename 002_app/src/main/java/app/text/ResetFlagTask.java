/*
 * Codec stage created non-strict whose finish step only calls resetType.
 */
package app.text;

public class ResetFlagTask extends CodecStage {

    public ResetFlagTask() {
        super();
        this.strict = false;
    }

    @Override
    public void finish() {
        this.resetType();
    }

}
