/*
 * Keeps a stack of VersionState entries with current set to the top entry after each push or pop;
 * getValue and setValue act on that entry's level, or on errorCode while the stack is empty.
 */
package app.text;

import java.util.Vector;

public class NodeStack {
	public Vector nodes = new Vector();
	public VersionState current = null;
	public int errorCode = 0;

	public void push(int versionBase) {
		// Any other base is ignored, leaving the stack and current unchanged.
		if (versionBase == 0 || versionBase == 1) {
			nodes.add(new VersionState(versionBase));
			current = (VersionState) nodes.get(nodes.size() - 1);
		}
	}

	public void pop() {
		if (nodes.size() > 0) {
			nodes.removeElementAt(nodes.size() - 1);

			VersionState newCurrent = null;

			if (nodes.size() > 0) {
				newCurrent = (VersionState) nodes.get(nodes.size() - 1);
			}

			current = newCurrent;

			// Popping the last entry leaves current null and sets errorCode to 4, which getValue
			// then returns.
			if (current == null) {
				errorCode = 4;
			}
		}
	}

	public void incrementCount() {
		current.flags++;
	}

	public boolean hasCurrent() {
		return current != null;
	}

	public int getValue() {
		if (current == null) {
			return errorCode;
		} else {
			return current.level;
		}
	}

	public void setValue(int newValue) {
		if (current != null) {
			current.level = newValue;
		} else {
			errorCode = newValue;
		}
	}
}
