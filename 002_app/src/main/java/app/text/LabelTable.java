package app.text;

import java.util.List;
import java.util.Vector;

/**
 * The namespace declarations in scope while an XML text is read: one group per element
 * that declares some; pendingGaps counts the elements opened since without declarations.
 * <br />
 */
public class LabelTable {
	public Vector<List> groups = new Vector<List>();
	public List current = null;
	public int pendingGaps = 0;

	// adds a declaration of the element being opened.
	public void add(XmlAttribute namespace) {
		if (current == null) {
			current = new Vector();
			groups.add(current);
			if (pendingGaps > 0) {
				pendingGaps--;
			}
		}
		current.add(namespace);
	}

	// the innermost declaration of the prefix, or null.
	public XmlAttribute find(String prefix) {
		for (int i = groups.size() - 1; i >= 0; i--) {
			List group = groups.get(i);
			for (int j = group.size() - 1; j >= 0; j--) {
				XmlAttribute namespace = (XmlAttribute) group.get(j);
				if (namespace.prefix.equals(prefix)) {
					return namespace;
				}
			}
		}
		return null;
	}
}
