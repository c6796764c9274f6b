/*
 * Holds one element of a tree and resolves path expressions against it, one StringTokenizer token
 * per recursive navigate call. Children form a doubly linked list kept by addChild, which also
 * counts them and drops the positional childCache. Each step selects a node by name, by 1-based
 * position, by attribute predicate or by a count back from the last child. It uses matchesName,
 * hasPredicate, and getProperty to resolve namespace prefixes.
 */
package app.text;

import java.util.StringTokenizer;
import java.util.Vector;

public class ElementNode extends BaseCredential {
	public LabelSet qname;
	public int flags, position;
	public Vector properties = new Vector();
	public Vector predicates = new Vector();
	public String text = "";
	public int depth, childCount;

	public ElementNode prevSibling, nextSibling, parent, firstChild, lastChild;
	/**
	 * Filled lazily by navigate for "[n]" steps without a name; addChild resets it to null to
	 * force a rebuild.
	 */
	public Vector childCache;

	public ElementNode() {
		qname = new LabelSet();
	}

	public ElementNode(ElementNode parent, LabelSet qname, Vector predicates, Vector properties, int depth, int index) {
		this.parent = parent;
		this.qname = qname;
		this.predicates = predicates;
		this.properties = properties;
		this.position = index;
		this.text = "";
	}

	public static boolean isDigits(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isDigit(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Computes retval*10 + digit per character, so "042" gives 42 and "" gives 0; there is no
	 * overflow check.
	 */
	public static int parseDigits(String text) {
		int retval = 0, base = 10;
		for (int i = 0; i < text.length(); i++) {
			retval *= base;
			retval += text.charAt(i) - '0';
		}
		return retval;
	}

	public String getPath() {
		String prefix = "";
		// Get whole path
		if (parent != null)
			prefix = parent.getPath();

		prefix = MessageBuilder.newBuilderWith(prefix, "/").append(qname.text).toString();
		return prefix;
	}

	/**
	 * Returns the value of the first own entry whose prefix or value equals name, else the
	 * parent's answer, and "" at the root.
	 */
	public String getProperty(String name) {
		for (int i = 0; i < properties.size(); i++) {
			XmlAttribute prop = (XmlAttribute) properties.get(i);
			if (prop.prefix.equals(name) || prop.value.equals(name)) {
				return prop.value;
			}
		}

		return (parent != null) ? parent.getProperty(name) : "";
	}

	/**
	 * With nested false the token selects among the children; with nested true it tests this node
	 * and yields this if no test fails. Remaining tokens continue from the result with nested
	 * false, and a null result stops the walk.
	 */
	public ElementNode navigate(StringTokenizer stoken, boolean nested) {
		ElementNode retval = null;

		String pname = stoken.nextToken();
		if (pname.equals(".")) // current
			retval = this;
		else if (pname.equals("..")) // parent
			retval = parent;
		else {
			String attr = "";
			int prp = pname.indexOf("[");

			if (prp > -1) {
				int end = pname.indexOf("]", prp);
				attr = pname.substring(prp + 1, end).trim();
				pname = pname.substring(0, prp).trim();
			}

			int propPos = pname.indexOf(":");
			// For "p:item" with p resolving to "urn:x", pname becomes "urn:x/item", which is
			// matched against qname.suffix plus label; an unresolved prefix fails the step.
			if (propPos != -1) {
				String prefix = getProperty(pname.substring(0, propPos).trim());
				if (prefix.length() != 0) {
					if (!prefix.endsWith("/"))
						prefix = MessageBuilder.concat(prefix, "/");
					pname = MessageBuilder.newBuilder(prefix).append(pname.substring(propPos + 1).trim()).toString();
				} else
					return null;
			}

			if (nested && pname.length() > 0 && !matchesName(pname))
				return null;

			if (attr.length() > 0 && (firstChild != null || nested)) {
				if (isDigits(attr)) {
					int idx = parseDigits(attr);
					// A childless node in nested mode passes only "[1]".
					if (firstChild == null && nested) {
						if (idx != 1)
							return null;
					} else {
						if (idx < 1 || idx > childCount)
							return null;

						if (!nested) {
							if (pname.length() != 0) {
								// Only matching children are counted, so under children a, b, a
								// the step "a[2]" stops at the third child; too few matches leave
								// null.
								ElementNode cnode = firstChild;
								while (cnode != null) {
									if (cnode.matchesName(pname))
										idx--;
									if (idx == 0)
										break;
									cnode = cnode.nextSibling;
								}

								retval = cnode;
							} else {
								// An empty name, as in "[3]", indexes all children 1-based through
								// the cached vector.
								if (childCache == null) {
									int size = childCount;
									childCache = new Vector(size);
									ElementNode cnode = firstChild;
									while (cnode != null) {
										childCache.add(cnode);
										cnode = cnode.nextSibling;
									}
								}
								retval = (ElementNode) childCache.get(idx - 1);
							}
						} else {
							if (idx != 1)
								return null;
						}
					}
				} else if (attr.startsWith("@")) {
					String attrName = "";
					String attrValue = "";

					// For "@id='5'" this yields name "id" and value "5": runs of the quote
					// character found at the end are stripped from both ends. Without "=" only a
					// predicate with an empty value matches.
					int eqPos = attr.indexOf("=", 1);
					if (eqPos > 1) {
						attrName = attr.substring(1, eqPos).trim();
						int end = attr.length() - 1, start = eqPos + 1;
						char ch = attr.charAt(end);
						if (ch == '\"' || ch == '\'') {
							while (attr.charAt(start) == ch)
								start++;
						}
						ch = attr.charAt(end);
						if (ch == '\"' || ch == '\'') {
							while (attr.charAt(end) == ch)
								end--;
						}
						attrValue = attr.substring(start, end + 1).trim();
					} else {
						attrName = attr.substring(1).trim();
					}

					if (!nested) {
						ElementNode cnode = firstChild;
						while (cnode != null && (!cnode.matchesName(pname) || !cnode.hasPredicate(attrName, attrValue)))
							cnode = cnode.nextSibling;
						retval = cnode;
					} else {
						if (!hasPredicate(attrName, attrValue))
							return null;
					}

				} else if (attr.startsWith(StringDecoder.xorDecode("@L][\0\0", 0, 6, 42))) {
					// An optional "-n" counts n matches back from lastChild, so no suffix gives
					// the last match and "-1" the one before it.
					int indexVal = 0;
					int indexPos = attr.indexOf("-");
					if (indexPos > -1) {
						String indexValue = attr.substring(indexPos + 1).trim();
						if (isDigits(indexValue))
							indexVal = parseDigits(indexValue);
						else
							return null;
					}

					ElementNode cnode = lastChild;
					while (cnode != null) {
						if (cnode.matchesName(pname)) {
							if (indexVal == 0)
								break;
							indexVal--;
						}
						cnode = cnode.prevSibling;
					}
					retval = cnode;

				} else {
					return null;
				}
			} else if (!nested) {
				ElementNode cnode = firstChild;
				while (cnode != null && !cnode.matchesName(pname))
					cnode = cnode.nextSibling;
				retval = cnode;
			}
		}

		if (nested) {
			retval = this;
		}

		if (stoken.hasMoreTokens()) {
			if (retval != null)
				retval = retval.navigate(stoken, false);
		}
		return retval;
	}

	/**
	 * A "pfx:name" argument also requires the predicate's prefix to equal pfx; name and value are
	 * compared case-sensitively.
	 */
	public boolean hasPredicate(String name, String value) {
		String prefix = "";
		int indexPos = name.indexOf(":");
		if (indexPos >= 0) {
			prefix = name.substring(0, indexPos);
			name = name.substring(indexPos + 1);
		}

		for (int i = 0; i < predicates.size(); i++) {
			Attribute pr = (Attribute) predicates.elementAt(i);
			if (prefix.length() > 0 && !pr.prefix.equals(prefix))
				continue;

			if (pr.name.equals(name) && pr.value.equals(value))
				return true;
		}

		return false;
	}

	/**
	 * Case-insensitive; empty or "*" matches any node, otherwise qname.text, qname.label or suffix
	 * plus label must equal name, with a "/" inserted between them only when the suffix lacks one.
	 */
	public boolean matchesName(String name) {
		if (name.length() == 0 || name.equals("*"))
			return true;

		// Match label first
		LabelSet qname = this.qname;
		if (qname.text.equalsIgnoreCase(name) || qname.label.equalsIgnoreCase(name))
			return true;

		// Match with ns suffix
		String suffix = qname.label;
		if (qname.suffix.length() > 0 && !qname.suffix.endsWith("/"))
			suffix = MessageBuilder.concat("/", suffix);
		if (name.equalsIgnoreCase(qname.suffix + suffix))
			return true;

		return false;
	}

	/**
	 * Appends newnode after lastChild; the final branch, where firstChild exists but lastChild is
	 * null, prepends instead. childCount and childCache are updated in every case.
	 */
	public void addChild(ElementNode newnode) {
		newnode.parent = this;

		ElementNode lastNode = lastChild;
		childCount++;
		if (firstChild != null && lastNode != null) {
			ElementNode silbing = (lastNode != null) ? lastNode.nextSibling : null;
			if (lastNode != null) {
				lastNode.nextSibling = newnode;
				newnode.prevSibling = lastNode;
			}
			newnode.nextSibling = silbing;
			if (silbing == null)
				lastChild = newnode;
			childCache = null;
		} else if (firstChild == null) {
			lastChild = firstChild = newnode;
			newnode.nextSibling = newnode.prevSibling = null;
			childCache = null;
		} else {
			newnode.nextSibling = firstChild;
			firstChild.prevSibling = newnode;
			firstChild = newnode;
			childCache = null;
		}
	}

	public ElementNode findChild(String name) {
		ElementNode cnode = firstChild;
		while (cnode != null) {
			if (cnode.matchesName(name))
				return cnode;
			cnode = cnode.nextSibling;
		}
		return null;
	}

	/**
	 * Zero-based, unlike navigate's "[n]"; returns null past the end.
	 */
	public ElementNode childAt(int index) {
		ElementNode cnode = firstChild;
		while (index-- > 0 && cnode != null) {
			cnode = cnode.nextSibling;
		}
		return cnode;
	}

	public String getText() {
		return text.toString();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
