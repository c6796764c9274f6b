package app.text;

import java.util.Vector;

/**
 * The parts of a dotted compact serialization, in order.
 * <br />
 */
public class PartList extends Vector<String> {
	public int count() {
		return size();
	}
}
