package app.text;

import java.util.Iterator;

/**
 * Walks an iterator one step at a time: advance() moves on and keeps the element in current.
 * <br />
 */
public class IteratorWrapper {
	public Iterator iterator;
	public Object current = null;

	public IteratorWrapper(Iterator iterator) {
		this.iterator = iterator;
	}

	public boolean advance() {
		if (!iterator.hasNext()) {
			current = null;
			return false;
		}
		current = iterator.next();
		return true;
	}
}
