package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * List of CloneableEntry2 items that copies the entries when they are added
 * and when the list itself is cloned.
 */
public final class CloneableList extends ConvertingList implements Cloneable {
	public CloneableList(List list, boolean readOnly) {
		super(list, readOnly);
	}

	public StringOption getOption(CloneableEntry2 entry) {
		return entry.option;
	}

	@Override
	public boolean addAll(Collection c) {
		return addAll(super.size(), c);
	}

	/**
	 * Adds a clone of each entry; an entry that cannot be cloned is added
	 * itself.
	 */
	@Override
	public boolean addAll(int where, Collection c) {
		if (this.readOnly) {
			throw new UnsupportedOperationException(TextDecoder.decode("", 0, 40, 31));
		}
		boolean changed = false;

		for (Iterator iterator = c.iterator(); iterator.hasNext();) {
			changed = true;
			Object entry = iterator.next();
			try {
				add(where, (CloneableEntry2) ((CloneableEntry2) entry).clone());
			} catch (CloneNotSupportedException e) {
				add(where, entry);
			}
			where++;
		}
		return changed;
	}

	@Override
	public int size() {
		return super.size();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Vector entryValues = new Vector();

		for (int i = 0; i < super.size(); i++) {
			entryValues.add(getOption((CloneableEntry2) get(i)).clone());
		}

		CloneableList result = new CloneableList(entryValues, this.readOnly);

		return result;
	}

	@Override
	public Object unwrap(Object o) {
		return getOption((CloneableEntry2) o);
	}

	@Override
	public Object wrap(Object o) {
		return new CloneableEntry2((StringOption) o);
	}
}
