/*
 * Groups four ParamBlock objects, each created with its holder so none starts null.
 */
package app.text;

public class BlockSet {
    public ParamBlock blockA = new ParamBlock();
    public ParamBlock blockB = new ParamBlock();
    public ParamBlock blockC = new ParamBlock();
    public ParamBlock blockD = new ParamBlock();
}
