/*
 * Holds one node of a named or indexed tree and resolves path steps against it. Children form a
 * doubly linked list appended by addChild, and each node can render its location as a slash path
 * or a bracket path. navigate reads steps from a StringTokenizer with 1-based positions, or
 * 0-based ones in endMode, while navigateIter reads a StringCursor with 0-based positions. Both
 * recurse on the selected child and record the resolved position in its index field. getChildren
 * returns detached copies of the direct children.
 */
package app.text;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode extends BaseCredential {
	public StringBuffer text = new StringBuffer();
	/**
	 * position and originalPosition both start at the constructor's index; index is overwritten by
	 * navigate and navigateIter with the position a step used.
	 */
	public int position, lastIndex, originalPosition, mark = 0;
	public boolean flagged = false;
	public int childCount = 0;

	public String name = "";
	public int index = 0;

	public PathNode prevSibling, nextSibling, parent, firstChild, lastChild;

	public PathNode() {
	}

	public PathNode(PathNode parent, int index) {
		this(parent, "", index);
	}

	public PathNode(PathNode parent, String name, int index) {
		this.name = name;
		this.parent = parent;
		position = index;
		originalPosition = index;
	}

	public String getName() {
		return name;
	}

	/**
	 * Joins the parent's path and this node's name with "/", using "[index]" in place of an empty
	 * name.
	 */
	public String getXPath() {
		String prefix = "";
		// Get whole path
		if (parent != null)
			prefix = parent.getXPath();

		prefix = MessageBuilder.newBuilderWith(prefix, "/")
				.append(name.length() > 0 ? name
						: MessageBuilder.appendIntAndText(MessageBuilder.newBuilder("["), index, "]")).toString();

		return prefix;
	}

	/**
	 * Segments are appended with no separator: "$" for the one name given by StringPool, the name
	 * between "['" and "']" otherwise, and "[index]" for an unnamed node.
	 */
	public String getBracketPath() {
		String prefix = "";
		// Get whole path
		if (parent != null)
			prefix = parent.getBracketPath();

		prefix = MessageBuilder.newBuilder(prefix)
				.append(name.length() > 0 ? (name.equals(StringPool.formatTriplePadded(0, 4, 110)) ? "$"
						: MessageBuilder.appendTwo(MessageBuilder.newBuilder("['"), name, "']"))
						: MessageBuilder.appendIntAndText(MessageBuilder.newBuilder("["), index, "]"))
				.toString();

		return prefix;
	}

	// Removes backslash escapes of '[', ']' and '\' and stores the first [..] content in index[0]
	public static String splitIndex(String value, String[] index) {
		// In the escape branch, text after the first unescaped "[...]" is dropped, so "a\[b[2]c"
		// returns "a[b" with index "2"; an unmatched "[" is kept literally.
		if (value.contains("\\")) {
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (c == '\\' && i + 1 < value.length()
						&& (value.charAt(i + 1) == '[' || value.charAt(i + 1) == ']' || value.charAt(i + 1) == '\\')) {
					buf.append(value.charAt(++i));
				} else {
					int pos;
					if (c == '[' && (pos = value.indexOf("]", i)) > i) {
						index[0] = value.substring(i + 1, pos);
						break;
					}
					buf.append(c);
				}
			}
			return buf.toString();
		} else if (value.contains("[")) {
			int pos = value.indexOf("[");
			int pos_end;

			if ((pos_end = value.indexOf("]", pos)) > pos) {
				index[0] = value.substring(pos + 1, pos_end);
				value = value.substring(0, pos);
			}
		}
		return value;
	}

	public static boolean isDigits(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}

	public static int parseDigits(String text) {
		int retval = 0, base = 10;
		for (int i = 0; i < text.length(); i++) {
			retval *= base;
			retval += text.charAt(i) - '0';
		}
		return retval;
	}

	/**
	 * endMode shifts digit indexes up by one so "[0]" names the first match; the recorded index
	 * keeps the written value.
	 */
	public PathNode navigate(StringTokenizer stoken, boolean nested, boolean endMode) {
		PathNode retval = null;

		String pname = stoken.nextToken();
		if (pname.equals(".")) // current
			retval = this;
		else if (pname.equals("..")) // parent
			retval = parent;
		else {
			String[] index = { "" };
			pname = splitIndex(pname, index);
			String indexStr;
			if ((indexStr = index[0]).length() > 0 && firstChild != null) {
				// A non-numeric index must start with the StringPool keyword, optionally followed
				// by "-n" counting n matches back from lastChild.
				if (!isDigits(indexStr)) {
					if (!indexStr.startsWith(StringPool.formatTriplePadded(4, 6, 74)))
						return null;
					int indexVal = 0;
					int indexPos = indexStr.indexOf('-');
					if (indexPos > -1) {
						String indexValue = indexStr.substring(indexPos + 1).trim();
						if (isDigits(indexValue))
							indexVal = parseDigits(indexValue);
						else
							return null;
					}

					PathNode pnode = lastChild;
					// indexRev is the parent's child count minus n, so with 5 children "-1"
					// records 4 even though matches are counted only among same-named children.
					int indexRev = pnode.parent.childCount - indexVal;
					while (pnode != null) {
						if (pnode.matches(pname)) {
							if (indexVal == 0)
								break;
							indexVal--;
						}
						pnode = pnode.prevSibling;
					}
					if (pnode != null)
						pnode.index = indexRev;
					retval = pnode;

				} else {
					int idx = parseDigits(indexStr);
					if (endMode)
						idx++;

					// The bound uses the total child count, so a name with fewer matches can pass
					// here and still end with a null pnode.
					if (idx < 1 || idx > childCount)
						return null;

					if (!nested) {
						PathNode pnode = firstChild;
						while (pnode != null) {
							if (pnode.matches(pname))
								idx--;
							if (idx == 0)
								break;
							pnode = pnode.nextSibling;
						}
						retval = pnode;
						if (retval != null)
							retval.index = parseDigits(indexStr);
					} else if (idx != 1)
						return null;

				}
			} else if (!nested) {
				PathNode pnode = firstChild;
				while (pnode != null && !pnode.matches(pname))
					pnode = pnode.nextSibling;
				retval = pnode;
			}
		}

		// In nested mode this node becomes the result when its own name matches, overriding what
		// the index branch chose.
		if (nested && matches(pname))
			retval = this;

		if (stoken.hasMoreTokens()) {
			if (retval != null)
				retval = retval.navigate(stoken, false, endMode);
		}
		return retval;
	}

	/**
	 * Steps come from stoken.elements, consumed by advancing stoken.index; "@" and "$" mean this
	 * node and ".." fails the walk.
	 */
	public PathNode navigateIter(StringCursor stoken) {
		PathNode retval = this;
		String xpath = null;

		if (stoken.elements != null && stoken.hasMore())
			xpath = (String) stoken.elements.get(stoken.index++);

		if (xpath.equals("@") || xpath.equals("$")) // current
			retval = this;
		else if (xpath.equals(".."))// parent
			return null;
		else {
			String[] index = { "" };
			xpath = splitIndex(xpath, index);
			String indexExpr;
			if ((indexExpr = index[0]).length() > 0 && firstChild != null) {
				// Digits are 0-based among matching children: under a, b, a, "a[1]" counts the
				// first a to 0 and stops at the third child when seq drops below 0.
				if (isDigits(indexExpr)) {
					int seq = -1;
					if ((seq = parseDigits(indexExpr)) < 0 || seq >= childCount)
						return null;

					retval = firstChild;
					while (retval != null) {
						if (retval.matches(xpath))
							seq--;
						if (seq < 0)
							break;
						retval = retval.nextSibling;
					}
					if (retval != null)
						retval.index = parseDigits(indexExpr);
				} else if (indexExpr.startsWith(StringPool.formatTriplePadded(10, 6, 35))) {
					int indexVal = 0;
					int indexPos = indexExpr.indexOf("-");
					if (indexPos > -1) {
						String indexValue = indexExpr.substring(indexPos + 1).trim();
						if (isDigits(indexValue))
							indexVal = parseDigits(indexValue);
						else
							return null;
					}

					int indexRev = (retval = lastChild).parent.childCount - indexVal;
					while (retval != null) {
						if (retval.matches(xpath)) {
							if (indexVal == 0)
								break;
							indexVal--;
						}
						retval = retval.prevSibling;
					}
					if (retval != null)
						retval.index = indexRev;
				} else
					return null;
			} else {
				// Also reached when an index was given but there are no children, in which case
				// the result is null.
				PathNode pnode = firstChild;
				while (pnode != null && !pnode.matches(xpath))
					pnode = pnode.nextSibling;
				retval = pnode;
			}
		}

		if (stoken.hasMore()) {
			if (retval != null)
				retval = retval.navigateIter(stoken);
		}
		return retval;
	}

	public boolean matches(String name) {
		if (name.length() == 0 || name.equals("*"))
			return true;

		return this.name.equalsIgnoreCase(name);
	}

	public void addChild(PathNode newnode) {
		newnode.parent = this;

		PathNode lastNode = lastChild;
		childCount++;
		if (firstChild != null && lastNode != null) {
			PathNode silbing = (lastNode != null) ? lastNode.nextSibling : null;
			if (lastNode != null) {
				lastNode.nextSibling = newnode;
				newnode.prevSibling = lastNode;
			}
			newnode.nextSibling = silbing;
			if (silbing == null)
				lastChild = newnode;
		} else if (firstChild == null) {
			lastChild = firstChild = newnode;
			newnode.nextSibling = newnode.prevSibling = null;
		} else {
			newnode.nextSibling = firstChild;
			firstChild.prevSibling = newnode;
			firstChild = newnode;
		}
	}

	/**
	 * Copies only the name, position and text of each direct child; the copies have no parent,
	 * siblings or children.
	 */
	public Vector getChildren() {
		Vector retval = new Vector(childCount);
		PathNode node = firstChild;
		while (node != null) {
			PathNode newNode = new PathNode(null, node.name, node.position);
			String value = node.getText();
			newNode.text.setLength(0);
			newNode.text.append(value);

			retval.add(newNode);
			node = node.nextSibling;
		}
		return retval;
	}

	public String getText() {
		return text.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
