package app.text;

import java.util.Vector;

/**
 * A list of strings with lenient, index-based access.
 */
public class StringList {
	public Vector items = new Vector();

	/**
	 * Returns the item at the index, or an empty string if the index is out of
	 * range or the item is null.
	 */
	public String getItem(int index) {
		if (index >= 0 && index < items.size()) {
			if (items.elementAt(index) == null) {
				return "";
			} else {
				return items.elementAt(index).toString();
			}
		} else {
			return "";
		}
	}

	/**
	 * Appends a string to the list.
	 */
	public int addItem(String s) {
		items.addElement(s);
		return 0;
	}

	public int setSize(int newSize) {
		items.setSize(newSize);
		return 0;
	}

	public int setItem(int index, String s) {
		items.setElementAt(s, index);
		return 0;
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.setSize(0);
	}

	/**
	 * Returns the item parsed as an int, or 0 if that fails.
	 */
	public int getInt(int index) {
		try {
			return Integer.parseInt(getItem(index));
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");

		if (items.size() > 0) {
			result.append(items.elementAt(0).toString());
			for (int i = 1; i < items.size(); i++) {
				result.append(",");
				result.append(items.elementAt(i).toString());
			}
		}
		result.append("]");
		return result.toString();
	}
}
