package app.text;

public class ResetFlagTask extends FrameParser {

    public ResetFlagTask() {
        super();
        this.strict = false;
    }

    @Override
    public void finish() {
        this.resetType();
    }

}
