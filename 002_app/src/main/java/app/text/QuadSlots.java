/*
 * Groups four ParamBlock instances, each created eagerly so no slot starts out null.
 */
package app.text;

public class QuadSlots {
	public ParamBlock first = new ParamBlock();

	public ParamBlock second = new ParamBlock();

	public ParamBlock third = new ParamBlock();

	public ParamBlock fourth = new ParamBlock();
}
