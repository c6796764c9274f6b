/*
 * Groups four ParamBlock instances, each created along with the StateBlock.
 */
package app.text;

public class StateBlock {
    public ParamBlock st1 = new ParamBlock();
    public ParamBlock st2 = new ParamBlock();
    public ParamBlock st3 = new ParamBlock();
    public ParamBlock st4 = new ParamBlock();
}
