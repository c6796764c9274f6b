package app.text;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The JSON engine behind JsonWriter: parses text (RFC 8259) into a tree of PathNodes,
 * selects a node by XPath ("/json/a/[2]", relative "../[1]") or JSONPath ("$.a[0]"),
 * and escapes text for the writer.
 * <br />
 */
public class JsonCore {
	// node types, kept in PathNode.mark
	public static final int OBJECT = 0, ARRAY = 1, STRING = 2, NUMBER = 3, BOOLEAN = 4, NULL = 5;

	public StringBuilder input = new StringBuilder();
	public PathNode root = null;
	public PathNode currentNode = null;
	public String errorKey = "";
	public String textValue = "";
	public boolean useTextValue = false;
	public boolean escapeSlash = false;
	public boolean strict = true;
	public int level = 0;
	public int indentMode = 0;
	public int indentSize = 2;
	public boolean pretty = false;
	public boolean printEnabled = false;
	public boolean replaceErrors = false;
	public boolean allowNulls = true;
	public boolean verboseMode = false;
	public boolean trimValues = false;
	public String openToken = "";
	public String closeToken = "";
	public StringStack pathStack = new StringStack();
	private String src = "";
	private int pos = 0;

	public JsonCore(JsonSettable owner, Object lock) {
	}

	public void reset() {
		input.setLength(0);
		root = null;
		currentNode = null;
		errorKey = "";
		textValue = "";
		pathStack = new StringStack();
	}

	// releases the parsed tree.
	public void toggleFinished() {
		reset();
	}

	public void setIndentMode(int mode) {
		indentMode = mode;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	// parses the whole text at once.
	public void writeText(String text) throws CodecException {
		reset();
		input.append(text);
		parse(false);
	}

	// takes the text in pieces; the tree stands once the pieces make a whole value.
	public void write(char[] buf, int offset, int count) throws CodecException {
		input.append(buf, offset, count);
		parse(true);
	}

	public void flush() throws CodecException {
		if (root == null && input.length() > 0) {
			parse(false);
		}
	}

	public int getErrorCode() {
		return currentNode == null ? -1 : currentNode.mark;
	}

	// the text of the selected node: a string's value, a literal, or an object's or array's JSON.
	public String getErrorDetail() {
		return currentNode == null ? "" : currentNode.getText();
	}

	// selects the node at the path; false (and the selection kept) if there is none.
	public boolean matchesKey(String path) {
		PathNode node = find(path);
		if (node == null) {
			return false;
		}
		node.index = node.position;
		currentNode = node;
		errorKey = node.getXPath();
		return true;
	}

	public boolean matchesError(String path) {
		return find(path) != null;
	}

	public void setError(String path) throws CodecException {
		if (!matchesKey(path)) {
			throw new CodecException(10232, "JSON path not found: " + path);
		}
	}

	public void append(String path) throws CodecException {
		setError(path);
	}

	public PathNode find(String path) {
		flush();
		if (root == null || path == null || path.length() == 0) {
			return null;
		}
		try {
			if (path.startsWith("$")) {
				StringCursor cursor = new StringCursor();
				cursor.elements = splitJsonPath(path);
				return root.navigateIter(cursor);
			}
			StringTokenizer tokens = new StringTokenizer(path, "/");
			if (!tokens.hasMoreTokens()) {
				return path.startsWith("/") ? root : currentNode;
			}
			return path.startsWith("/") ? root.navigate(tokens, true, false) : currentNode.navigate(tokens, false, false);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// "$.a['b'][0]" gives "$", "a", "b", "[0]": one element per level.
	public static Vector<String> splitJsonPath(String path) {
		Vector<String> parts = new Vector<String>();
		parts.add("$");
		int i = 1;
		while (i < path.length()) {
			char c = path.charAt(i);
			if (c == '.') {
				int end = i + 1;
				while (end < path.length() && path.charAt(end) != '.' && path.charAt(end) != '[') {
					end++;
				}
				parts.add(path.substring(i + 1, end));
				i = end;
			} else if (c == '[') {
				int end = path.indexOf(']', i);
				if (end < 0) {
					end = path.length();
				}
				String inner = path.substring(i + 1, end).trim();
				boolean quoted = inner.length() >= 2 && (inner.charAt(0) == '\'' || inner.charAt(0) == '"');
				parts.add(quoted ? inner.substring(1, inner.length() - 1) : "[" + inner + "]");
				i = end + 1;
			} else {
				i++;
			}
		}
		return parts;
	}

	public void parse(boolean partial) throws CodecException {
		src = input.toString();
		pos = 0;
		try {
			PathNode node = new PathNode(null, StringPool.formatTriplePadded(0, 4, 110), 1);
			node.index = 1;
			skipSpace();
			parseValue(node);
			skipSpace();
			if (pos < src.length()) {
				throw error("text after the JSON value");
			}
			root = node;
			currentNode = node;
			errorKey = node.getXPath();
		} catch (CodecException e) {
			// pieces that end inside a value wait for the rest
			if (!partial || pos < src.length()) {
				throw e;
			}
		}
	}

	private void parseValue(PathNode node) {
		int start = pos;
		char c = peek();
		if (c == '{') {
			node.mark = OBJECT;
			pos++;
			skipSpace();
			if (!accept('}')) {
				do {
					skipSpace();
					if (peek() != '"') {
						throw error("member name expected");
					}
					String name = parseString();
					skipSpace();
					expect(':');
					parseChild(node, name);
				} while (accept(','));
				expect('}');
			}
			node.text.append(src, start, pos);
		} else if (c == '[') {
			node.mark = ARRAY;
			pos++;
			skipSpace();
			if (!accept(']')) {
				do {
					parseChild(node, "");
				} while (accept(','));
				expect(']');
			}
			node.text.append(src, start, pos);
		} else if (c == '"') {
			node.mark = STRING;
			node.text.append(parseString());
		} else if (c == '-' || (c >= '0' && c <= '9')) {
			node.mark = NUMBER;
			accept('-');
			if (!accept('0') && !digits()) {
				throw error("invalid number");
			}
			if (accept('.') && !digits()) {
				throw error("invalid number");
			}
			if (accept('e') || accept('E')) {
				if (!accept('+')) {
					accept('-');
				}
				if (!digits()) {
					throw error("invalid number");
				}
			}
			node.text.append(src, start, pos);
		} else if (c == 't' || c == 'f' || c == 'n') {
			String word = c == 't' ? "true" : c == 'f' ? "false" : "null";
			if (!src.startsWith(word, pos)) {
				if (word.startsWith(src.substring(pos))) {
					pos = src.length();
				}
				throw error("invalid literal");
			}
			node.mark = c == 'n' ? NULL : BOOLEAN;
			pos += word.length();
			node.text.append(word);
		} else {
			throw error("unexpected character '" + c + "'");
		}
	}

	private void parseChild(PathNode parent, String name) {
		PathNode child = new PathNode(parent, name, parent.childCount + 1);
		child.index = child.position;
		parent.addChild(child);
		skipSpace();
		parseValue(child);
		skipSpace();
	}

	private String parseString() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = peek();
			pos++;
			if (c == '"') {
				return sb.toString();
			}
			if (c < 0x20) {
				throw error("control character in string");
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = peek();
			pos++;
			switch (c) {
				case '"': case '\\': case '/': sb.append(c); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (pos + 4 > src.length()) {
						pos = src.length();
						throw error("unexpected end of JSON text");
					}
					try {
						sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error("invalid \\u escape");
					}
					pos += 4;
					break;
				default:
					throw error("invalid escape");
			}
		}
	}

	private char peek() {
		if (pos >= src.length()) {
			throw error("unexpected end of JSON text");
		}
		return src.charAt(pos);
	}

	private boolean accept(char c) {
		if (pos < src.length() && src.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (peek() != c) {
			throw error("'" + c + "' expected");
		}
		pos++;
	}

	private boolean digits() {
		int start = pos;
		while (pos < src.length() && src.charAt(pos) >= '0' && src.charAt(pos) <= '9') {
			pos++;
		}
		return pos > start;
	}

	private void skipSpace() {
		while (pos < src.length() && " \t\r\n".indexOf(src.charAt(pos)) >= 0) {
			pos++;
		}
	}

	private CodecException error(String message) {
		return new CodecException(10232, "Invalid JSON: " + message + " at " + pos);
	}

	public static String escapeString(String text, boolean escapeSlash, boolean escapeNonAscii) {
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '/': sb.append(escapeSlash ? "\\/" : "/"); break;
				default:
					if (c < 0x20 || (escapeNonAscii && c > 0x7e)) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	// a JSON number as written; anything else is refused.
	public static String encodeLiteral(String token) throws CodecException {
		String s = token.trim();
		if (!s.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
			throw new CodecException(10232, "Invalid JSON number: " + token);
		}
		return s;
	}
}
