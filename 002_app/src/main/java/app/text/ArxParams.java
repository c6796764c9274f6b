/*
 * Marks a ByteBlock with type code 22 and adds nothing else.
 */
package app.text;

public class ArxParams extends ByteBlock {

	public ArxParams() {
		type = 22;
	}

}
