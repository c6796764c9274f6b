/*
 * Tokenizes markup incrementally: append2 adds each chunk to a StringBuilder buffer and parse runs
 * a character-driven state machine from position to the buffer end. It reports text, start and end
 * tags, attributes, entity references, comments, declarations, processing instructions and
 * bracketed sections to an optional MessageSink. Every offset field (text, mark, token and entity
 * ranges) indexes the same buffer, and append2 shifts them together when it trims consumed input.
 * With buildingTree on, start tags create ElementNode children under currentNode and end tags
 * climb back, so findNode and navigateTo can query the tree. With trackElements on, open tag
 * names, the qualified-name stack and the namespace scope groups in LabelTable are pushed and
 * popped in step, and a mismatched end tag raises CodecException. Options are read and written
 * through applyOption, and reset, which the constructor calls, must run before parsing.
 */
package app.text;

import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class HtmlTokenizer extends SdkStreamBase {
    /**
     * Shared by all instances and used only on the arguments of processing instructions, where
     * group 1 of each match is taken as a name and group 3 as its value.
     */
    public static PatternMatcher attrParser = new PatternMatcher(StringPool.formatIntTriple2(0, 54, 103), 0);
    public static final String scriptTag = StringPool.formatIntTriple2(54, 6, 65);
    public static final String directivePrefix = StringPool.formatIntTriple2(60, 5, 28);
    public static final String mismatchMessage = StringPool.formatIntTriple2(65, 24, 85);
    /**
     * One entry per char value, 65536 in all, so indexing with any Java char is always in range.
     * The static block fills it, and every instance reads this same array until applyOption hands
     * that instance a private copy.
     */
    public static final byte[] charClasses = new byte[65536];
    /**
     * The table parse actually consults. It starts as the shared array; enabling character
     * references swaps in a copy before changing it, so the option on one tokenizer never changes
     * another's name rules.
     */
    public byte[] charTable = HtmlTokenizer.charClasses;
    /**
     * Parse state, kept between calls so a chunk may end inside a tag, value, entity or comment
     * and the next append2 resumes there. 0 is plain text, 1 a tag name, 2 the character after
     * '<', 3 to 7 attributes, 8 just after a tag, 11 and 12 quoted values, 13 an end tag name, 14
     * to 17 entity references, 18 to 31 end-tag tails, comments, declarations and bracketed
     * sections.
     */
    public int state2 = 0;
    /**
     * Interns names cut from buffer ranges: tag names, end tag names and attribute names. reset
     * replaces it with a fresh instance.
     */
    public StringInterner textSlicer = null;
    /**
     * Name of the latest start tag, set in the tag-name step of parse; emitStartTag reports it,
     * and a self-closing emitEndTag reuses it because no end tag exists in the buffer to read.
     */
    public String tagName = null;
    /**
     * Name of the attribute whose value is being read; endToken tests it against directivePrefix
     * to spot namespace declarations and clears it once the attribute is stored.
     */
    public String rawTag = null;
    /**
     * Holds the input not yet trimmed away; position and every start/end offset field are indexes
     * into it, which is why append2 shifts all of them together whenever it deletes a prefix.
     */
    public StringBuilder buffer = null;
    /**
     * When true, start tags push onto openTags and qnameStack, end tags must match, element
     * prefixes are resolved, and canCloseTags turns false unless xmlMode is set, which enables the
     * strict checks that throw code 204.
     */
    public boolean trackElements = false;
    /**
     * When true, each start tag creates an ElementNode under currentNode and each end tag climbs
     * back to its parent, building the tree that findNode and navigateTo search. setAppending
     * turns it on together with trackElements and appending.
     */
    public boolean buildingTree = false;
    /**
     * When true, append2 never deletes consumed input, so offsets stay absolute and the ranges
     * stored in ElementNodes still point at their text; when false the buffer is trimmed and
     * baseOffset keeps the running total removed.
     */
    public boolean appending = true;
    public boolean reportErrors = true;
    public boolean xmlMode = false;
    public boolean commentsEnabled = false;
    /**
     * Names of open elements, one per start tag while trackElements is on; emitEndTag removes the
     * last one and throws code 201 when the end tag names anything else.
     */
    public Vector openTags = null;
    /**
     * Prefix bindings grouped by element scope: groups is a list of binding lists, current is the
     * innermost list (null until something is declared), and pendingGaps is raised by each start
     * tag and lowered by each matching end tag.
     */
    public LabelTable namespaces;
    /**
     * Namespace declarations seen on the tag being read, added by endToken and by applyOption when
     * recordNamespaces is on, and handed to each new ElementNode; navigateTo swaps in the list of
     * the node it moves to.
     */
    public Vector tagList = null;
    public boolean recordNamespaces = true;
    public boolean autoCloseNodes = true;
    /**
     * Attributes of the tag being read. parse replaces it with a new Vector at every '<' unless
     * keepAttributes is on, so a list already handed to an ElementNode is not refilled by the next
     * tag.
     */
    public Vector attributes = null;
    public ElementNode rootNode = null;
    public ElementNode currentNode = null;
    /**
     * Node returned by the last findNode call; together with lastPath it forms a one-entry cache.
     */
    public ElementNode foundNode;
    /**
     * Path of the last findNode lookup. append2 clears it on every chunk and emitStartTag clears
     * it after a failed lookup, so the cache is not reused after the tree may have grown.
     */
    public String lastPath;
    /**
     * Two flag bits, both set by default (3). Bit 1 makes an unbound prefix on an attribute name a
     * warning through onResult (code 203) instead of an exception; bit 2 does the same for element
     * names (code 202). applyOption sets and clears each bit without touching the other.
     */
    public int flags2 = 3;
    /**
     * When true, each '\n' in text flushes the text read so far through flushText mode 3, so text
     * is reported line by line instead of only at the next tag.
     */
    public boolean emitNewlines = true;
    /**
     * Set after a start tag whose name equals scriptTag ignoring case. While true, a '<' followed
     * by a name is treated as text; end tags, "<!" and "<?" are still parsed, and only an end tag
     * naming scriptTag clears it.
     */
    public boolean inScript = false;
    /**
     * When true, whitespace is kept as text: flushText mode 2 keeps trailing whitespace with the
     * text, state 8 leaves whitespace after a tag pending unless a '<' follows, and an element
     * whose content is only whitespace gets that content as its text.
     */
    public boolean whitespaceTrim = false;
    public boolean ignoreUnknown = false;
    /**
     * Index in buffer of the next character parse reads. When parse returns normally it equals the
     * length it was given, since the loops only stop once position reaches it.
     */
    public int position = 0;
    /**
     * tokenStart and tokenEnd bound the token being reported; each emitter moves tokenStart up to
     * tokenEnd once its token is out. In trimming mode append2 deletes everything before
     * tokenStart.
     */
    public int tokenStart;
    public int tokenEnd;
    /**
     * Count of characters deleted from the front of buffer by append2; a buffer index plus
     * baseOffset gives the offset in the whole input, which the position option reports when
     * appending is off.
     */
    public int baseOffset;
    /**
     * textStart and textEnd bound character data waiting to be reported; flushText reports that
     * range and then moves textStart up to textEnd.
     */
    public int textStart;
    public int textEnd;
    /**
     * markStart and markEnd bound the name or value being read: a tag name, end tag name,
     * attribute name or value, comment body, declaration, section keyword or processing
     * instruction.
     */
    public int markStart;
    public int markEnd;
    /**
     * entityStart is the index just after '&' and entityEnd the index of the character that ended
     * the reference, so the range is the bare name; for "&lt;" starting at index 0 the range is 1
     * to 3, "lt".
     */
    public int entityStart;
    public int entityEnd;
    /**
     * Collects the decoded value of an attribute that contains entity references: raw runs and
     * decoded references are appended in order and getPendingText adds the final run. inEntity
     * says the buffer holds such a value; endToken clears it.
     */
    public StringBuffer entityBuffer = new StringBuffer();
    public boolean inEntity = false;
    /**
     * Set on each '<' that reaches state 2 to the index of that '<'. emitStartTag stores it as a
     * node's start, emitEndTag stores it as the content end of a node closed by a real end tag,
     * and the position option reports it.
     */
    public int lineOffset;
    public MessageSink handler = null;
    public boolean autoFlush = true;
    /**
     * Mirrors whether digits carry bit 2 in charTable, that is, whether a digit may start a tag or
     * attribute name.
     */
    public boolean charRefsEnabled = false;
    /**
     * When true, '&' in text and in quoted values is plain content and states 14, 16 and 17 are
     * never entered; an unquoted value still decodes references.
     */
    public boolean skipEntities = false;
    /**
     * When true, names are reported as written; when false and elements are not tracked,
     * everything up to the first ':' is removed by stripPrefix.
     */
    public boolean rawNames = true;
    /**
     * When true, decodeEntity does not offer its result to the handler's onArgs for replacement.
     */
    public boolean noEntityCallback = false;
    /**
     * When true, attributes are not collected: endToken only drains the pending value,
     * processing-instruction arguments are not stored or cleared, and the attributes Vector is not
     * replaced at each '<'.
     */
    public boolean keepAttributes = false;
    /**
     * 1 makes decodeEntity resolve the predefined and numeric references even when no tree is
     * built; any other value leaves them literal unless buildingTree is on.
     */
    public int entityMode = 0;
    /**
     * One LabelSet per open element while trackElements is on, pushed by pushOrPopTag on a start
     * tag and popped on its end tag; applyOption fills an empty suffix on entries whose prefix
     * gets bound later.
     */
    public Stack<LabelSet> qnameStack = new Stack<>();

    // Character classes: bit 1 = whitespace, bit 2 = name start character, bit 4 = name character
    static {
        // The value 6 sets bits 2 and 4 together, so every character that may start a name may
        // also continue one; characters that may only continue a name get bit 4 alone further
        // down.
        byte[] classes = charClasses;
        // Space, tab, line feed, carriage return and form feed are whitespace; parse uses bit 1 to
        // skip runs between attributes, after tags and before a closing '>' of an end tag.
        classes[32] |= 1;
        classes[9] |= 1;
        classes[10] |= 1;
        classes[13] |= 1;
        classes[12] |= 1;
        classes[58] |= 6;
        classes[95] |= 6;
        for (int i = 65; i <= 90; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 97; i <= 122; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 192; i <= 214; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 216; i <= 246; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 248; i <= 767; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 880; i <= 893; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 895; i <= 8191; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 8204; i <= 8205; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 8304; i <= 8591; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 11264; i <= 12271; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 12289; i <= 55295; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 63744; i <= 64975; i++) {
            charClasses[i] |= 6;
        }
        for (int i = 65008; i <= 65533; i++) {
            charClasses[i] |= 6;
        }
        // Hyphen, period, char 183, digits and the listed ranges may continue but not start a
        // name, so "<1" is text unless applyOption enables character references, which adds bit 2
        // to the digits of one instance.
        byte[] nameChars = charClasses;
        nameChars[45] |= 4;
        nameChars[46] |= 4;
        nameChars[183] |= 4;
        for (int i = 48; i <= 57; i++) {
            charClasses[i] |= 4;
        }
        for (int i = 768; i <= 879; i++) {
            charClasses[i] |= 4;
        }
        for (int i = 8255; i <= 8256; i++) {
            charClasses[i] |= 4;
        }
    }

    /**
     * Any sink that is not a MessageSink is ignored, leaving handler null, and every callback in
     * this class is then skipped. The collections are created before reset because reset clears
     * them instead of creating them; config goes only to the base class.
     */
    public HtmlTokenizer(Object sink, Object config) {
        super(config);
        if (sink instanceof MessageSink) {
            this.handler = (MessageSink) sink;
        }
        this.openTags = new Vector();
        this.namespaces = new LabelTable();
        this.attributes = new Vector();
        this.tagList = new Vector();
        reset();
    }

    /**
     * Drops every collection, the tree and the buffer whatever the argument. reset and parse
     * dereference these fields, so the tokenizer cannot parse or be reset after this call.
     */
    @Override
    public void notifyChanged(boolean serviceEnabled) {
        this.openTags = null;
        this.namespaces = null;
        this.attributes = null;
        this.tagList = null;
        this.textSlicer = null;
        this.rootNode = null;
        this.currentNode = null;
        this.buffer = null;
    }

    /**
     * Each branch tests one key; when options.bare is set the branch answers with the current
     * value as text and changes nothing, otherwise it stores the value and the method returns "".
     * Several keys only answer when bare and one only when not bare; anything unmatched goes to
     * the base class.
     */
    @Override
    public String applyOption(PropertyKey options) throws CodecException {
        if (options.isKey(StringPool.formatIntTriple2(89, 26, 68))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append((this.flags2 & 1) != 0).toString();
            }
            // -2 has every bit but bit 1 set, so clearing keeps bit 2: flags2 3 becomes 2, and
            // setting on 2 gives 3 again.
            this.flags2 = options.getBoolean() ? this.flags2 | 1 : this.flags2 & (-2);
        } else if (options.isKey(StringPool.formatIntTriple2(115, 24, 4))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append((this.flags2 & 2) != 0).toString();
            }
            // -3 clears only bit 2, so flags2 3 becomes 1 and bit 1 is untouched.
            this.flags2 = options.getBoolean() ? this.flags2 | 2 : this.flags2 & (-3);
        } else if (options.isKey(StringPool.formatIntTriple2(139, 12, 77))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.appending).toString();
            }
            this.appending = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(151, 22, 106))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.noEntityCallback).toString();
            }
            this.noEntityCallback = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(173, 12, 82))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.commentsEnabled).toString();
            }
            this.commentsEnabled = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(185, 17, 40))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.autoCloseNodes).toString();
            }
            this.autoCloseNodes = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(202, 15, 12))) {
            if (options.bare) {
                return "";
            }
            // The value is "prefix:code" split at the first ':', so "a:b:c" binds "a" to "b:c" and
            // a value without ':' does nothing. While elements are open, the binding is only
            // written into open qualified names with that prefix and an empty suffix instead of
            // being added to namespaces.
            String value = options.value;
            int delim = value.indexOf(":");
            if (delim > -1) {
                String prefix = value.substring(0, delim);
                String namespaceCode = value.substring(delim + 1);
                XmlAttribute namespace = new XmlAttribute(namespaceCode, prefix);
                if (this.recordNamespaces) {
                    this.tagList.add(namespace);
                }
                int len = this.qnameStack.size();
                if (len > 0) {
                    for (int i = 0; i < len; i++) {
                        LabelSet set = this.qnameStack.get(i);
                        if (set.prefix.equals(prefix) && set.suffix.equals("")) {
                            set.suffix = namespaceCode;
                        }
                    }
                } else {
                    this.namespaces.add(namespace);
                }
            }
        } else if (options.isKey(StringPool.formatIntTriple2(217, 18, 79))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.whitespaceTrim).toString();
            }
            this.whitespaceTrim = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(235, 16, 9))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.ignoreUnknown).toString();
            }
            this.ignoreUnknown = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(251, 8, 92)) && !options.bare) {
            // Answers "true" only when a tree exists and findNode resolves the path; null, "" and
            // "." answer "false". The lookup also refreshes the findNode cache, so foundNode and
            // lastPath change.
            StringBuilder isEqualTo = MessageBuilder.newBuilder("");
            String str = options.value;
            boolean z = true;
            if (str == null || str.equals("") || str.equals(".") || this.rootNode == null || findNode(str) == null) {
                z = false;
            }
            return isEqualTo.append(z).toString();
        } else if (options.isKey(StringPool.formatIntTriple2(259, 21, 59))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.autoFlush).toString();
            }
            this.autoFlush = options.getBoolean();
        } else if (options.isKey(StringPool.formatIntTriple2(280, 17, 3))) {
            if (options.bare) {
                return MessageBuilder.newBuilder("").append(this.charRefsEnabled).toString();
            }
            // Turning the option on gives this instance a private copy of the table before digits
            // 48 to 57 gain bit 2, so digits may start names. Turning it off clears the bit only
            // in a private copy; the shared table is never written, and the private copy stays in
            // use afterwards.
            boolean enableCharacterReferences = options.getBoolean();
            if (enableCharacterReferences && this.charTable == charClasses) {
                // copy the shared table before changing it
                byte[] tmp = charClasses;
                this.charTable = new byte[tmp.length];
                System.arraycopy(tmp, 0, this.charTable, 0, tmp.length);
            }
            for (int i2 = 48; i2 < 58; i2++) {
                if (enableCharacterReferences) {
                    this.charTable[i2] |= 2;
                } else if (this.charTable != charClasses) {
                    this.charTable[i2] &= ~2;
                }
            }
            this.charRefsEnabled = enableCharacterReferences;
        } else {
            if (options.isKey(StringPool.formatIntTriple2(297, 9, 115)) && options.bare) {
                // Returns the current node's content range, from its position to its depth, only
                // while appending; append2 shifts node offsets only in one narrow case, so with
                // trimming "" is returned instead.
                ElementNode current = this.currentNode;
                return (current == null || !this.appending) ? "" : HeaderEncoder.substringBuilder(this.buffer, current.position, current.depth);
            } else if (options.isKey(StringPool.formatIntTriple2(306, 7, 62)) && options.bare) {
                // Text of the current token, tokenStart to tokenEnd in the buffer.
                return this.buffer.substring(this.tokenStart, this.tokenEnd);
            } else {
                if (options.isKey(StringPool.formatIntTriple2(313, 23, 0))) {
                    if (options.bare) {
                        return MessageBuilder.newBuilder("").append(this.entityMode).toString();
                    }
                    this.entityMode = options.getIntValue();
                } else if (options.isKey(StringPool.formatIntTriple2(336, 20, 80)) && options.bare) {
                    if (!this.appending) {
                        // lineOffset is a buffer index; when trimming, baseOffset is added to make
                        // it an offset in the whole input, so lineOffset 4 after 100 trimmed
                        // characters reports 104.
                        return MessageBuilder.newBuilder("").append(this.baseOffset + this.lineOffset).toString();
                    }
                    return MessageBuilder.newBuilder("").append(this.lineOffset).toString();
                } else if (options.isKey(StringPool.formatIntTriple2(356, 20, 127))) {
                    if (options.bare) {
                        return MessageBuilder.newBuilder("").append(this.reportErrors).toString();
                    }
                    this.reportErrors = options.getBoolean();
                } else if (options.isKey(StringPool.formatIntTriple2(376, 23, 9))) {
                    if (options.bare) {
                        // Answers with one of two fixed strings rather than the boolean's text.
                        return this.xmlMode ? StringPool.formatIntTriple2(399, 4, 120) : StringPool.formatIntTriple2(403, 5, 3);
                    }
                    this.xmlMode = options.getBoolean();
                } else if (options.isKey(StringPool.formatIntTriple2(408, 17, 109))) {
                    if (options.bare) {
                        return MessageBuilder.newBuilder("").append(this.skipEntities).toString();
                    }
                    this.skipEntities = options.getBoolean();
                } else {
                    return super.applyOption(options);
                }
            }
        }
        return "";
    }

    /**
     * Bit 1 of flags2; when set, parseTagName turns an unbound attribute prefix into a code 203
     * warning.
     */
    public boolean isFlagOne() {
        return (this.flags2 & 1) != 0;
    }

    /**
     * Bit 2 of flags2; when set, parseQualifiedName turns an unbound element prefix into a code
     * 202 warning.
     */
    public boolean isFlagTwo() {
        return (this.flags2 & 2) != 0;
    }

    /**
     * Returns "" for an empty or inverted range instead of cutting the buffer, since textStart can
     * sit past textEnd between tokens.
     */
    public String getText() {
        int length = this.textEnd;
        int start = this.textStart;
        if (length <= start) {
            return "";
        }
        return HeaderEncoder.substringBuilder(this.buffer, start, length);
    }

    /**
     * Raw mark range with no entity decoding; used for comments, declarations, section keywords
     * and the value of a namespace declaration.
     */
    public String getTokenText() {
        return HeaderEncoder.substringBuilder(this.buffer, this.markStart, this.markEnd);
    }

    /**
     * For a value that contained references, the raw run after the last reference is appended
     * first, so the result is the whole decoded value: "x&amp;y" in double quotes, decoded while
     * building a tree, collects "x", "&" and finally "y" into "x&y". entityBuffer is not emptied
     * here; endToken resets inEntity and the next value's first reference empties it.
     */
    public String getPendingText() {
        if (this.inEntity) {
            if (this.markStart < this.markEnd) {
                this.entityBuffer.append(HeaderEncoder.substringBuilder(this.buffer, this.markStart, this.markEnd));
            }
            return this.entityBuffer.toString();
        }
        int length = this.markEnd;
        int start = this.markStart;
        return length <= start ? "" : HeaderEncoder.substringBuilder(this.buffer, start, length);
    }

    public String substring(int start, int end) {
        return HeaderEncoder.substringBuilder(this.buffer, start, end);
    }

    /**
     * Turning it on also turns on trackElements and appending, since a tree needs matched tags and
     * untrimmed offsets; turning it off stops tree building and enables trimming but leaves
     * trackElements as it was.
     */
    public void setAppending(boolean enabled) {
        this.buildingTree = enabled;
        if (enabled) {
            this.trackElements = true;
            this.appending = true;
            return;
        }
        this.appending = false;
    }

    /**
     * The parse limit is position plus the chunk length, which equals the new buffer length
     * because the previous parse stopped with position at the old end and trimming shifts position
     * by the same amount as the buffer.
     */
    public void append2(String chunk) throws CodecException {
        this.lastPath = "";
        if (this.appending) {
            this.buffer.append(chunk);
        } else {
            // drop already consumed input and shift all offsets
            if (this.state2 == 0 && this.textStart < this.tokenStart) {
                this.buffer.delete(0, this.textStart);
                this.tokenStart = this.textStart;
                this.baseOffset += this.tokenStart;
            } else if (this.tokenStart > 0) {
                // Capped at the buffer length so delete never removes more than exists.
                int trimAmount = this.tokenStart < this.buffer.length() ? this.tokenStart : this.buffer.length();
                this.buffer.delete(0, trimAmount);
                this.baseOffset += trimAmount;
            }
            // Offsets that pointed into the deleted part clamp to 0 instead of going negative:
            // with tokenStart 12, markStart 15 becomes 3 and markStart 5 becomes 0.
            if (this.tokenStart > 0) {
                this.markStart = this.markStart < this.tokenStart ? 0 : this.markStart - this.tokenStart;
                this.markEnd = this.markEnd < this.tokenStart ? 0 : this.markEnd - this.tokenStart;
                this.textStart = this.textStart < this.tokenStart ? 0 : this.textStart - this.tokenStart;
                this.textEnd = this.textEnd < this.tokenStart ? 0 : this.textEnd - this.tokenStart;
                this.tokenEnd = this.tokenEnd < this.tokenStart ? 0 : this.tokenEnd - this.tokenStart;
                this.position = this.position < this.tokenStart ? 0 : this.position - this.tokenStart;
                this.lineOffset = this.lineOffset < this.tokenStart ? 0 : this.lineOffset - this.tokenStart;
                this.entityStart = this.entityStart < this.tokenStart ? 0 : this.entityStart - this.tokenStart;
                this.entityEnd = this.entityEnd < this.tokenStart ? 0 : this.entityEnd - this.tokenStart;
                // A node's start is shifted only when trimming whitespace while building a tree,
                // the current node's depth is still 0 (its end not seen) and its start lies at or
                // past the cut; other nodes keep their offsets.
                if (this.whitespaceTrim && this.buildingTree && this.currentNode != null && this.currentNode.depth == 0 && this.currentNode.position >= this.tokenStart) {
                    ElementNode elementNode = this.currentNode;
                    elementNode.position -= this.tokenStart;
                }
                this.tokenStart = 0;
            }
            this.buffer.append(chunk);
        }
        parse(this.position + chunk.length());
    }

    /**
     * Returns the text accumulated by flushText, decoded references and sections, not the raw
     * content range.
     */
    public String getNodeText() {
        ElementNode elementNode = this.currentNode;
        if (elementNode == null) {
            return "";
        }
        return elementNode.text.toString();
    }

    /**
     * Only absolute paths are served from the cache, since a relative path depends on currentNode,
     * which navigateTo can move. A leading '/' starts at rootNode and tells navigate the path is
     * absolute; a relative path starts at currentNode, or rootNode when none. A path with no
     * segments, such as "/", returns the starting node; path must not be null.
     */
    public ElementNode findNode(String path) {
        if (path.equals(this.lastPath) && this.lastPath.startsWith("/")) {
            return this.foundNode;
        }
        this.lastPath = path;
        ElementNode current = null;
        boolean isRootPath = false;
        if (path.startsWith("/")) {
            isRootPath = true;
            path = path.substring(1);
        }
        if (isRootPath || (current = this.currentNode) == null) {
            current = this.rootNode;
        }
        StringTokenizer test = new StringTokenizer(path, "/");
        if (test.hasMoreTokens() && current != null) {
            current = current.navigate(test, isRootPath);
        }
        this.foundNode = current;
        return current;
    }

    /**
     * null, "" and "." leave the current node unchanged. Without a tree it throws code 210, and
     * code 207 when the path matches nothing. On success the node's own predicates and properties
     * become attributes and tagList, so later additions go to that node.
     */
    public void navigateTo(String path) throws CodecException {
        if (path != null && !path.equals("") && !path.equals(".")) {
            boolean found = false;
            if (!path.equals("") && !path.equals(".")) {
                if (this.rootNode == null) {
                    throw new CodecException(210, StringPool.formatIntTriple2(855, 56, 49));
                }
                ElementNode navigateTo = findNode(path);
                if (navigateTo != null) {
                    this.currentNode = navigateTo;
                    this.attributes = this.currentNode.predicates;
                    this.tagList = this.currentNode.properties;
                    if (this.autoCloseNodes) {
                        navigateTo.getPath();
                    }
                }
                found = navigateTo != null;
            }
            if (!found) {
                throw new CodecException(207, StringPool.formatIntTriple2(841, 14, 119));
            }
        }
    }

    /**
     * Forwards text to the handler's onStart; does nothing without a handler.
     */
    public void notifyText(String data) {
        MessageSink messageSink = this.handler;
        if (messageSink != null) {
            messageSink.onStart(data);
        }
    }

    @Override
    public void onResult(int mode, String message) {
        MessageSink messageSink = this.handler;
        if (messageSink != null) {
            messageSink.onCode(mode, message);
        }
    }

    /**
     * Returns parsing to the start of a fresh document: state, offsets and baseOffset go to 0;
     * open tags, namespace groups, tree, attributes and declarations are cleared; and a new buffer
     * and interner are made. Option fields keep their values. The final addPath leaves one fixed
     * prefix resolvable in the emptied table.
     */
    public final void reset() {
        this.state2 = 0;
        this.inScript = false;
        this.tagName = "";
        this.rawTag = "";
        this.position = 0;
        this.lineOffset = 0;
        this.tokenStart = 0;
        this.tokenEnd = 0;
        this.baseOffset = 0;
        this.textStart = 0;
        this.textEnd = 0;
        this.markStart = 0;
        this.markEnd = 0;
        this.entityStart = 0;
        this.entityEnd = 0;
        this.openTags.clear();
        LabelTable labelTable = this.namespaces;
        labelTable.groups.clear();
        labelTable.current = null;
        labelTable.pendingGaps = 0;
        this.rootNode = null;
        this.currentNode = null;
        this.attributes.clear();
        this.tagList.clear();
        this.textSlicer = new StringInterner();
        this.buffer = new StringBuilder();
        addPath(StringPool.formatIntTriple2(425, 5, 113));
    }

    // declares a prefix that is bound from the start.
    public final void addPath(String prefix) {
        this.namespaces.add(new XmlAttribute("", prefix));
    }

    /**
     * True in the lenient modes, when elements are not tracked or xmlMode is on; parse and
     * decodeEntity run their strict checks, which throw code 204, only when this is false.
     */
    public final boolean canCloseTags() {
        return !this.trackElements || this.xmlMode;
    }

    /**
     * Reports textStart to textEnd in one of four ways: 0 sends it all to onStart and the current
     * node; 1 sends it to onWarn as whitespace after a tag; 2, before a '<', splits trailing
     * whitespace off to onWarn; 3, at a newline, reports the text without trailing whitespace and
     * keeps that whitespace pending. Modes 0 to 2 then move tokenStart and textStart to their ends
     * so nothing is reported twice.
     */
    public final void flushText(int mode) {
        int tail = this.textEnd;
        // An empty range reports nothing; textStart moves up to position unless parse is in state
        // 8 with whitespaceTrim off.
        if (this.textStart >= tail) {
            if (this.whitespaceTrim || this.state2 != 8) {
                this.textStart = this.position;
            }
            return;
        }
        switch (mode) {
            case 0: {
                String eval = getText();
                notifyText(eval);
                if (this.buildingTree && this.currentNode != null) {
                    StringBuilder builder = new StringBuilder();
                    ElementNode elementNode = this.currentNode;
                    // Appended to the node's accumulated text, so several flushes inside one
                    // element join up.
                    elementNode.text = MessageBuilder.appendTwo(builder, elementNode.text, eval);
                }
                break;
            }
            case 1: {
                String str2 = getText();
                MessageSink messageSink = this.handler;
                if (messageSink != null) {
                    messageSink.onWarn(str2);
                }
                break;
            }
            case 2: {
                // split trailing whitespace from the text before a tag
                if (!this.whitespaceTrim) {
                    // Text "ab  " from 0 to 4 stops tail at 2: "ab" goes to onStart and "  " to
                    // onWarn. With whitespaceTrim all four characters go to onStart.
                    while (tail > this.textStart && (this.charTable[this.buffer.charAt(tail - 1)] & 1) != 0) {
                        tail--;
                    }
                }
                int start = this.textStart;
                if (tail > start) {
                    String eval2 = HeaderEncoder.substringBuilder(this.buffer, start, tail);
                    notifyText(eval2);
                    if (this.buildingTree && this.currentNode != null) {
                        StringBuilder builder2 = new StringBuilder();
                        ElementNode elementNode2 = this.currentNode;
                        elementNode2.text = MessageBuilder.appendTwo(builder2, elementNode2.text, eval2);
                    }
                }
                int end = this.textEnd;
                if (tail < end) {
                    String eval3 = HeaderEncoder.substringBuilder(this.buffer, tail, end);
                    MessageSink messageSink2 = this.handler;
                    if (messageSink2 != null) {
                        messageSink2.onWarn(eval3);
                    }
                }
                break;
            }
            case 3: {
                // At a newline, "ab \n" from 0 to 4 leaves tail at 2, reports "ab" and sets
                // textStart to 2, so " \n" is reported with the text that follows; tokenStart only
                // advances when something was reported.
                while (tail > this.textStart && (this.charTable[this.buffer.charAt(tail - 1)] & 1) != 0) {
                    tail--;
                }
                int start = this.textStart;
                if (tail > start) {
                    String eval4 = HeaderEncoder.substringBuilder(this.buffer, start, tail);
                    notifyText(eval4);
                    this.tokenStart = this.tokenEnd;
                    if (this.buildingTree && this.currentNode != null) {
                        StringBuilder builder3 = new StringBuilder();
                        ElementNode elementNode3 = this.currentNode;
                        elementNode3.text = MessageBuilder.appendTwo(builder3, elementNode3.text, eval4);
                    }
                }
                this.textStart = tail;
                return;
            }
            default:
                break;
        }
        this.tokenStart = this.tokenEnd;
        this.textStart = this.textEnd;
    }

    /**
     * Resolves the reference between entityStart and entityEnd. Only while building a tree or with
     * entityMode 1 are lt, gt, amp, apos, quot and numeric references turned into a character:
     * "#65" is parsed as decimal 65 and appended as 'A', "#x..." goes through parseHexInt, and the
     * number is cast to char. terminator is the character that ended the name.
     */
    public final String decodeEntity(char terminator) throws CodecException {
        StringBuffer sb = new StringBuffer(16);
        if (this.buildingTree || this.entityMode == 1) {
            StringBuilder markupBuf = this.buffer;
            int entityStart = this.entityStart;
            int entityEnd = this.entityEnd;
            int length = entityEnd - entityStart;
            if (length == 2 && markupBuf.charAt(entityStart) == 'l' && markupBuf.charAt(entityStart + 1) == 't') {
                sb.append('<');
            } else if (length == 2 && markupBuf.charAt(entityStart) == 'g' && markupBuf.charAt(entityStart + 1) == 't') {
                sb.append('>');
            } else if (length == 3 && markupBuf.charAt(entityStart) == 'a' && markupBuf.charAt(entityStart + 1) == 'm' && markupBuf.charAt(entityStart + 2) == 'p') {
                sb.append('&');
            } else if (length == 4 && markupBuf.charAt(entityStart) == 'a' && markupBuf.charAt(entityStart + 1) == 'p' && markupBuf.charAt(entityStart + 2) == 'o' && markupBuf.charAt(entityStart + 3) == 's') {
                sb.append('\'');
            } else if (length == 4 && markupBuf.charAt(entityStart) == 'q' && markupBuf.charAt(entityStart + 1) == 'u' && markupBuf.charAt(entityStart + 2) == 'o' && markupBuf.charAt(entityStart + 3) == 't') {
                sb.append('\"');
            } else if (length > 0 && markupBuf.charAt(entityStart) == '#') {
                // A numeric reference that fails to parse, such as "#zz", is swallowed and leaves
                // sb empty, so the reference is kept literally below.
                try {
                    if (markupBuf.charAt(entityStart + 1) == 'x') {
                        sb.append((char) (int) HeaderEncoder.parseHexInt(HeaderEncoder.substringBuilder(markupBuf, entityStart + 2, entityEnd)));
                    } else {
                        sb.append((char) Integer.parseInt(HeaderEncoder.substringBuilder(markupBuf, entityStart + 1, entityEnd)));
                    }
                } catch (Exception e2) {
                }
            }
        }
        // An unresolved reference comes back as written: '&', the name, and ';' only when ';'
        // ended it, so "&nbsp;" stays "&nbsp;" and "&x " gives "&x" while the caller rescans the
        // space. In strict mode a name that isEmptyString accepts raises code 204 quoting the
        // character before the name, the '&'.
        if (sb.length() == 0) {
            String token = substring(this.entityStart, this.entityEnd);
            if (!canCloseTags() && HeaderEncoder.isEmptyString(token)) {
                throw new CodecException(204, StringPool.formatIntTriple2(911, 20, 71) + this.buffer.charAt(this.entityStart - 1) + StringPool.formatIntTriple2(931, 11, 38));
            }
            sb.append('&');
            sb.append(token);
            if (terminator == ';') {
                sb.append(terminator);
            }
        }
        // The handler can replace the result: it gets the name and a one-element array holding the
        // value, and whatever it leaves in element 0 becomes the return value.
        if (!this.noEntityCallback) {
            String key = substring(this.entityStart, this.entityEnd);
            if (this.handler != null) {
                String[] p = {sb.toString()};
                this.handler.onArgs(key, p);
                sb.setLength(0);
                sb.append(p[0]);
            }
        }
        return sb.toString();
    }

    /**
     * Stores the finished attribute in one of three ways. While tracking, a name starting with
     * directivePrefix is a namespace declaration: substringFrom takes the prefix from after its
     * first ':' ("" when there is none), the raw value is bound to it and reported through onKey,
     * and attributes already collected in this tag with that prefix get the new namespace. With
     * keepAttributes the value is only drained; otherwise parseTagName resolves the name and an
     * Attribute is added with its decoded value.
     */
    public final void endToken() {
        if (this.trackElements && this.rawTag.startsWith(directivePrefix)) {
            String prefix = "";
            int delim = this.rawTag.indexOf(":");
            if (delim > 0) {
                prefix = HeaderEncoder.substringFrom(this.rawTag, delim + 1);
            }
            String namespaceCode = getTokenText();
            XmlAttribute namespace = new XmlAttribute(namespaceCode, prefix);
            if (this.recordNamespaces) {
                this.tagList.add(namespace);
            }
            this.namespaces.add(namespace);
            for (int i = 0; i < this.attributes.size(); i++) {
                Attribute att = (Attribute) this.attributes.get(i);
                if (att != null && prefix.equals(att.prefix)) {
                    att.namespace = namespaceCode;
                }
            }
            MessageSink messageSink = this.handler;
            if (messageSink != null) {
                messageSink.onKey(prefix, namespaceCode);
            }
        } else if (this.keepAttributes) {
            getPendingText();
        } else {
            LabelSet qnameSet;
            try {
                // An unbound prefix that parseTagName throws for is not fatal here: the attribute
                // is kept with a LabelSet built from the raw name alone.
                qnameSet = parseTagName(this.rawTag);
            } catch (CodecException e) {
                qnameSet = new LabelSet(this.rawTag);
            }
            String prefix2 = qnameSet.suffix;
            String localName = qnameSet.label;
            String tagName2 = qnameSet.prefix;
            String value2 = getPendingText();
            this.attributes.add(new Attribute(localName, prefix2, tagName2, value2));
        }
        // Readies the next attribute: markStart moves to the current position and inEntity false
        // makes the next value start a fresh entityBuffer.
        this.rawTag = "";
        this.markStart = this.position;
        this.inEntity = false;
    }

    /**
     * For "<x/>" the start and end are reported back to back, the end using tagName since no end
     * tag exists in the buffer.
     */
    public final void finishEmptyTag() throws CodecException {
        emitStartTag(true);
        emitEndTag(true);
    }

    /**
     * Reports the tag just read and, when building a tree, descends into a new node. The length
     * test lets most tags skip the case-insensitive compare with scriptTag.
     */
    public final void emitStartTag(boolean emptyTag) throws CodecException {
        LabelSet qnameSet;
        if (this.tagName.length() == 6 && HeaderEncoder.equalsIgnoreCase(scriptTag, this.tagName)) {
            this.inScript = true;
        }
        // With tracking, pushOrPopTag resolves the prefix and pushes the name, throwing or warning
        // with code 202 when the prefix is unbound; otherwise the name is only wrapped, stripped
        // of its prefix unless rawNames.
        if (this.buildingTree || this.trackElements) {
            if (this.trackElements) {
                qnameSet = pushOrPopTag(this.tagName, true);
            } else {
                qnameSet = new LabelSet(this.rawNames ? this.tagName : stripPrefix(this.tagName));
            }
            String prefix = qnameSet.suffix;
            String localName = qnameSet.label;
            String tagName2 = this.tagName;
            MessageSink messageSink = this.handler;
            if (messageSink != null) {
                messageSink.onFile(prefix, localName, tagName2, emptyTag);
            }
            if (this.buildingTree) {
                // The new node records the attributes and declarations collected for this tag and
                // two offsets: lineOffset, the index of its '<', and position, just past its '>',
                // where its content begins. A node without a parent becomes rootNode.
                this.currentNode = new ElementNode(this.currentNode, qnameSet, this.attributes, this.tagList, this.lineOffset, this.position);
                ElementNode elementNode = this.currentNode;
                ElementNode parent = elementNode.parent;
                if (parent == null) {
                    this.rootNode = elementNode;
                } else {
                    parent.addChild(elementNode);
                }
                String str = this.lastPath;
                // A failed lookup is forgotten once a node is added, so asking for the same path
                // again can find the new node.
                if (this.foundNode == null && str != null && str.length() > 0) {
                    this.lastPath = "";
                }
            }
        } else {
            String prefix2 = "";
            String localName2 = this.rawNames ? this.tagName : stripPrefix(this.tagName);
            String tagName3 = this.tagName;
            MessageSink messageSink2 = this.handler;
            if (messageSink2 != null) {
                messageSink2.onFile(prefix2, localName2, tagName3, emptyTag);
            }
        }
        // Marks the tag as consumed, so trimming in append2 may drop it.
        this.tokenStart = this.tokenEnd;
    }

    /**
     * Pending text is flushed first so it lands in the closing element, not its parent. The name
     * comes from the end tag's mark range, or tagName for a self-closing tag.
     */
    public final void emitEndTag(boolean isSelfClosing) throws CodecException {
        LabelSet qnameSet;
        flushText(0);
        String name = isSelfClosing ? this.tagName : this.textSlicer.intern(this.buffer, this.markStart, this.markEnd);
        if (this.inScript && name.equalsIgnoreCase(scriptTag)) {
            this.inScript = false;
        }
        if (this.buildingTree || this.trackElements) {
            if (this.trackElements) {
                qnameSet = pushOrPopTag(name, false);
            } else {
                qnameSet = new LabelSet(this.rawNames ? name : stripPrefix(name));
            }
            ElementNode current = this.currentNode;
            if (this.buildingTree && current != null) {
                // flags gets the current position and depth the end of the content: the '<' of the
                // end tag, so "<a>hi</a>" at 0 gives position 3 and depth 5, content "hi". A
                // self-closing node gets depth equal to position, an empty range.
                current.flags = this.position;
                if (isSelfClosing) {
                    current.depth = current.position;
                } else {
                    current.depth = this.lineOffset;
                }
                // an element holding only whitespace keeps it as its text
                if (this.whitespaceTrim && this.currentNode.getText().length() == 0) {
                    // The scan stops at the first character without the whitespace bit; only when
                    // none is found is the raw content copied into text, since whitespace runs go
                    // to onWarn and are never added to node text.
                    ElementNode elementNode = this.currentNode;
                    int strip = elementNode.position;
                    if (elementNode.depth > strip) {
                        boolean stripText = true;
                        while (stripText && strip < this.currentNode.depth) {
                            if ((this.charTable[this.buffer.charAt(strip)] & 1) == 0) {
                                stripText = false;
                            }
                            strip++;
                        }
                        ElementNode elementNode2 = this.currentNode;
                        String text = HeaderEncoder.substringBuilder(this.buffer, elementNode2.position, elementNode2.depth);
                        if (stripText) {
                            this.currentNode.text = text;
                        }
                    }
                }
            }
            ElementNode elementNode3 = this.currentNode;
            ElementNode parent = elementNode3 == null ? null : elementNode3.parent;
            String prefix = qnameSet.suffix;
            String localName = qnameSet.label;
            MessageSink messageSink = this.handler;
            if (messageSink != null) {
                messageSink.onRecord(prefix, localName, name, isSelfClosing);
            }
            // With no parent, currentNode stays on the element just closed, so climbing stops at
            // the root.
            if (this.buildingTree && parent != null) {
                this.currentNode = parent;
            }
            if (this.trackElements) {
                // The end tag must name the most recently opened element; anything else, including
                // an end tag with nothing open, throws code 201 built from mismatchMessage and the
                // name.
                if (!this.openTags.isEmpty() && name.equals(this.openTags.lastElement())) {
                    Vector vector = this.openTags;
                    vector.removeElementAt(vector.size() - 1);
                    // Every binding in the current scope group is reported to onSkip before the
                    // scope bookkeeping below.
                    List undo = this.namespaces.current;
                    if (undo != null) {
                        for (int i = 0; i < undo.size(); i++) {
                            String undoName = ((XmlAttribute) undo.get(i)).value;
                            MessageSink messageSink2 = this.handler;
                            if (messageSink2 != null) {
                                messageSink2.onSkip(undoName);
                            }
                        }
                    }
                    // While pendingGaps stays above zero after the decrement, the method returns
                    // without touching groups. When it reaches zero the top group stays and
                    // becomes current; when it was already zero the top group is removed and the
                    // one below, or null, becomes current. With groups [g0] and pendingGaps 2, two
                    // end tags lower it to 1 and then 0, leaving current g0.
                    boolean stillInScope = false;
                    LabelTable labelTable = this.namespaces;
                    if (labelTable.pendingGaps > 0) {
                        labelTable.pendingGaps--;
                        if (labelTable.pendingGaps != 0) {
                            this.markStart = this.position;
                            this.tokenStart = this.tokenEnd;
                            return;
                        }
                        stillInScope = true;
                    }
                    int idx = labelTable.groups.size();
                    if (!stillInScope && idx > 0) {
                        idx--;
                        labelTable.groups.remove(idx);
                    }
                    List top = idx > 0 ? labelTable.groups.get(idx - 1) : null;
                    labelTable.current = top;
                } else {
                    throw new CodecException(201, MessageBuilder.appendTwo(new StringBuilder(), mismatchMessage, name));
                }
            }
        } else {
            MessageSink messageSink3 = this.handler;
            if (messageSink3 != null) {
                messageSink3.onRecord("", this.rawNames ? name : stripPrefix(name), name, isSelfClosing);
            }
        }
        this.markStart = this.position;
        this.tokenStart = this.tokenEnd;
    }

    /**
     * Pending text is flushed first so it is reported before the comment; the comment text is the
     * mark range parse set to exclude the dashes.
     */
    public final void emitComment() {
        flushText(0);
        String text = getTokenText();
        MessageSink messageSink = this.handler;
        if (messageSink != null) {
            messageSink.onStop(text);
        }
        this.tokenStart = this.tokenEnd;
    }

    /**
     * Reports a bracketed section as its trimmed keyword and its content, empty when the text
     * range is empty; "<![K[ab]]>" gives "K" and "ab". The content joins the current node's text
     * only when the untrimmed keyword equals one fixed string. Text, token and mark starts move to
     * position so the content is not reported again as text.
     */
    public final void emitCdata() {
        String pre = getTokenText();
        String extra = "";
        if (this.textEnd > this.textStart) {
            extra = getText();
        }
        String pre2 = pre.trim();
        MessageSink messageSink = this.handler;
        if (messageSink != null) {
            messageSink.onPair(pre2, extra);
        }
        if (this.buildingTree && pre.equals(StringPool.formatIntTriple2(950, 5, 17)) && this.currentNode != null) {
            StringBuilder builder = new StringBuilder();
            ElementNode elementNode = this.currentNode;
            elementNode.text = MessageBuilder.appendTwo(builder, elementNode.text, extra);
        }
        this.tokenStart = this.tokenEnd;
        this.textStart = this.position;
        this.markStart = this.textStart;
    }

    /**
     * Keeps qnameStack in step with open elements. A start tag's name is resolved and pushed. An
     * end tag peeks: an empty stack throws code 201, a top entry whose text equals the name is
     * popped and returned, and any other name is only resolved, leaving the stack as it is.
     */
    public final LabelSet pushOrPopTag(String tagName2, boolean opening) throws CodecException {
        LabelSet namespace;
        if (opening) {
            namespace = parseQualifiedName(tagName2);
            this.qnameStack.push(namespace);
        } else {
            try {
                namespace = this.qnameStack.peek();
            } catch (Exception e) {
                throw new CodecException(201, MessageBuilder.appendTwo(new StringBuilder(), mismatchMessage, tagName2));
            }
            if (namespace.text.equals(tagName2)) {
                this.qnameStack.pop();
            } else {
                namespace = parseQualifiedName(tagName2);
            }
        }
        return namespace;
    }

    /**
     * Splits at the first ':' when it is not the first character: "p:item" gives prefix "p" and
     * local "item", while ":item" stays whole with prefix "". Even an unprefixed name looks up the
     * "" prefix, so element names resolve a default binding. An unbound prefix gives code 202, a
     * warning when bit 2 of flags2 is set and an exception otherwise, with an empty code in the
     * result.
     */
    public final LabelSet parseQualifiedName(String tagName2) throws CodecException {
        String prefix = "";
        String localName = tagName2;
        int delim = tagName2.indexOf(':');
        if (delim > 0) {
            localName = tagName2.substring(delim + 1);
            prefix = tagName2.substring(0, delim);
        }
        XmlAttribute alias = this.namespaces.find(prefix);
        String pathCode = "";
        if (alias == null) {
            String message = StringPool.formatIntTriple2(955, 46, 11);
            if (isFlagTwo()) {
                onResult(202, message);
            } else {
                throw new CodecException(202, message);
            }
        } else {
            pathCode = alias.value;
        }
        return new LabelSet(prefix, localName, pathCode, tagName2);
    }

    /**
     * "p:item" gives "item"; a name without ':' or starting with ':' is returned unchanged.
     */
    public final String stripPrefix(String tagName2) {
        int delim = tagName2.indexOf(':');
        if (delim > 0) {
            return tagName2.substring(delim + 1);
        }
        return tagName2;
    }

    /**
     * Like parseQualifiedName but for attribute names: an unprefixed name is never looked up and
     * gets an empty code, and an unbound prefix is governed by bit 1 of flags2 and code 203.
     */
    public final LabelSet parseTagName(String tagName2) throws CodecException {
        String namespaceCode = "";
        String tagName3 = tagName2;
        int delim = tagName2.indexOf(':');
        if (delim > 0) {
            String prefix = tagName2.substring(0, delim);
            namespaceCode = prefix;
            if (prefix.equals(StringPool.formatIntTriple2(1049, 3, 83))) {
                StringPool.formatIntTriple2(1052, 36, 26);
            }
            tagName3 = tagName2.substring(delim + 1);
        }
        String pathCode = "";
        if (namespaceCode.length() > 0) {
            XmlAttribute alias = this.namespaces.find(namespaceCode);
            if (alias == null) {
                String message = StringPool.formatIntTriple2(1001, 48, 14);
                if (isFlagOne()) {
                    onResult(203, message);
                } else {
                    throw new CodecException(203, message);
                }
            } else {
                pathCode = alias.value;
            }
        }
        return new LabelSet(namespaceCode, tagName3, pathCode, tagName2);
    }

    /**
     * Runs the markup state machine over the buffer up to the given offset.
     */
    public final void parse(int length) throws CodecException {
        int index;
        outer:
        while ((index = this.position) != length) {
            char ch = this.buffer.charAt(index);
            this.position++;
            toText:
            {
                toTagName:
                {
                    switch (this.state2) {
                        case 0:
                            break toText;
                        case 1:
                            break toTagName;
                        case 2: {
                            // character right after '<'
                            int next = this.position;
                            // Index of the '<': position has already moved past both the '<' and
                            // ch.
                            int tagStart = next - 2;
                            this.lineOffset = tagStart;
                            if ((this.charTable[ch] & 2) == 0 && ch != '/' && ch != '?' && ch != '!') {
                                // not markup, the '<' stays part of the text
                                this.textStart = tagStart;
                                this.state2 = 0;
                                // Stepping back one lets the text loop see ch again. In strict
                                // mode with reportErrors the check finds the '<' just before it,
                                // so every '<' that does not start markup raises code 204.
                                this.position = next - 1;
                                if (!canCloseTags() && this.reportErrors && this.buffer.charAt(this.position - 1) == '<') {
                                    throw new CodecException(204, StringPool.formatIntTriple2(1141, 32, 35));
                                }
                                continue outer;
                            }
                            // Falls into the tag-name loop with ch still pending, so the name's
                            // first character is counted; markStart already points at it.
                            this.state2 = 1;
                            break toTagName;
                        }
                        case 3:
                            // inside a start tag, before an attribute name
                            while (true) {
                                // Whitespace and '/' are skipped; a '/' directly before the '>'
                                // makes the tag empty, as in "<a b='1' />".
                                if ((this.charTable[ch] & 1) == 0 && ch != '/') {
                                    if (ch == '>') {
                                        int next = this.position;
                                        this.tokenEnd = next;
                                        this.textStart = next;
                                        if (this.buffer.charAt(next - 2) == '/') {
                                            finishEmptyTag();
                                        } else {
                                            emitStartTag(false);
                                        }
                                        this.state2 = 8;
                                        continue outer;
                                    }
                                    // Strict mode only lets a name-start character begin an
                                    // attribute name; lenient mode accepts any other character.
                                    if (!canCloseTags() && (this.charTable[ch] & 2) == 0) {
                                        throw new CodecException(204, StringPool.formatIntTriple2(1173, 18, 43) + ch + StringPool.formatIntTriple2(1191, 27, 49));
                                    }
                                    this.markStart = this.position - 1;
                                    this.state2 = 4;
                                    continue outer;
                                }
                                int next = this.position;
                                this.textStart = next;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 4:
                            // attribute name
                            while (true) {
                                if (this.state2 != 4) {
                                    continue outer;
                                }
                                boolean isWhitespace = (this.charTable[ch] & 1) != 0;
                                boolean isAngle = ch == '>';
                                boolean isEqual = ch == '=';
                                boolean isSlash = ch == '/';
                                if (!isWhitespace && !isAngle && !isEqual && !isSlash) {
                                    // Strict mode rejects characters without the name bit inside
                                    // an attribute name.
                                    if (!canCloseTags() && (this.charTable[ch] & 4) == 0) {
                                        throw new CodecException(204, StringPool.formatIntTriple2(1218, 18, 30) + ch + StringPool.formatIntTriple2(1236, 27, 62));
                                    }
                                    int next = this.position;
                                    if (next == length) {
                                        break outer;
                                    }
                                    this.position = next + 1;
                                    ch = this.buffer.charAt(next);
                                } else {
                                    // The name ends at the first whitespace, '=', '>' or '/'.
                                    // Whitespace may still lead to '=', '=' leads to the value,
                                    // and '>' or '/' store the attribute with an empty value,
                                    // since markEnd lies just before markStart.
                                    this.markEnd = this.position - 1;
                                    this.rawTag = this.textSlicer.intern(this.buffer, this.markStart, this.markEnd);
                                    int next = this.position;
                                    this.markStart = next;
                                    if (isWhitespace) {
                                        this.state2 = 5;
                                        continue outer;
                                    }
                                    if (isEqual) {
                                        this.state2 = 6;
                                        continue outer;
                                    }
                                    this.markEnd = next - 1;
                                    endToken();
                                    if (isAngle) {
                                        this.textStart = this.position;
                                        if (this.buffer.charAt(this.textStart - 2) == '/') {
                                            finishEmptyTag();
                                        } else {
                                            emitStartTag(false);
                                        }
                                        this.state2 = 8;
                                        continue outer;
                                    }
                                    this.state2 = 5;
                                    continue outer;
                                }
                            }
                        case 5: {
                            // after an attribute name
                            while ((this.charTable[ch] & 1) != 0) {
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                            // A character other than '=' or '>' means the previous attribute had
                            // no value: it is stored empty and ch starts the next name, as in "<a
                            // b c='1'>".
                            int next = this.position;
                            int attrStart = next - 1;
                            this.markStart = attrStart;
                            if (ch == '=') {
                                this.state2 = 6;
                                continue outer;
                            }
                            if (ch != '>') {
                                this.markEnd = attrStart;
                                endToken();
                                this.markStart = this.position - 1;
                                this.state2 = 4;
                                continue outer;
                            }
                            // '>' stores the valueless attribute and ends the tag, empty if a '/'
                            // precedes the '>'.
                            this.tokenEnd = next;
                            this.markEnd = attrStart;
                            endToken();
                            if (this.buffer.charAt(this.position - 2) == '/') {
                                finishEmptyTag();
                            } else {
                                emitStartTag(false);
                            }
                            this.state2 = 8;
                            continue outer;
                        }
                        case 6: {
                            // after '=', before the attribute value
                            while ((this.charTable[ch] & 1) != 0) {
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                            // The first character decides the kind of value: a double or single
                            // quote starts a quoted value whose mark begins after the quote, '&'
                            // starts an unquoted value with a reference, '>' gives an empty value
                            // (an error when tracking), and anything else starts an unquoted value
                            // at that character.
                            if (ch == '\"') {
                                this.state2 = 12;
                                this.markStart = this.position;
                                continue outer;
                            }
                            if (ch == '>') {
                                if (this.trackElements) {
                                    throw new CodecException(204, StringPool.formatIntTriple2(1263, 19, 50));
                                }
                                this.tokenEnd = this.position;
                                this.markEnd = this.tokenEnd - 1;
                                endToken();
                                if (this.buffer.charAt(this.position - 2) == '/') {
                                    finishEmptyTag();
                                } else {
                                    emitStartTag(false);
                                }
                                this.state2 = 8;
                                continue outer;
                            }
                            if (ch == '&') {
                                this.state2 = 15;
                                this.entityStart = this.position;
                                this.inEntity = true;
                                this.entityBuffer.setLength(0);
                                continue outer;
                            }
                            if (ch == '\'') {
                                this.state2 = 11;
                                this.markStart = this.position;
                                continue outer;
                            }
                            this.markStart = this.position - 1;
                            this.state2 = 7;
                            continue outer;
                        }
                        case 7:
                            // unquoted attribute value
                            while (true) {
                                if (this.state2 != 7) {
                                    continue outer;
                                }
                                boolean isAngle2 = ch == '>';
                                // markEnd points at the '&', so state 15 can save the raw run
                                // before it.
                                if (ch == '&') {
                                    if (!this.inEntity) {
                                        this.inEntity = true;
                                        this.entityBuffer.setLength(0);
                                    }
                                    this.markEnd = this.position - 1;
                                    this.state2 = 15;
                                    this.entityStart = this.position;
                                    continue outer;
                                }
                                if ((this.charTable[ch] & 1) == 0 && !isAngle2) {
                                    int next = this.position;
                                    if (next == length) {
                                        break outer;
                                    }
                                    this.position = next + 1;
                                    ch = this.buffer.charAt(next);
                                } else {
                                    int next = this.position;
                                    // The value ends at whitespace or '>'; a '/' just before the
                                    // '>' is left out of the value and makes the tag empty, so "<a
                                    // b=c/>" stores "c". Whitespace returns to state 3 for more
                                    // attributes.
                                    this.markEnd = next - 1;
                                    boolean isSelfClosing = this.buffer.charAt(next - 2) == '/';
                                    if (isAngle2 && isSelfClosing) {
                                        this.markEnd = this.position - 2;
                                    }
                                    this.tokenEnd = this.position;
                                    endToken();
                                    if (isAngle2) {
                                        this.textStart = this.position;
                                        if (isSelfClosing) {
                                            finishEmptyTag();
                                        } else {
                                            emitStartTag(false);
                                        }
                                        this.state2 = 8;
                                        continue outer;
                                    }
                                    this.state2 = 3;
                                    continue outer;
                                }
                            }
                        case 8: {
                            // after a complete tag
                            while ((this.charTable[ch] & 1) != 0) {
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                            if (ch == '<' || !this.whitespaceTrim) {
                                int textEnd = this.position - 1;
                                this.tokenEnd = textEnd;
                                this.textEnd = textEnd;
                                this.markStart = textEnd;
                                flushText(1);
                            }
                            // break toText hands ch, still unread, to the text loop.
                            this.state2 = 0;
                            break toText;
                        }
                        case 11:
                            // single-quoted attribute value
                            while (true) {
                                if (this.state2 != 11) {
                                    continue outer;
                                }
                                // A quoted value ends only at its own quote, so the other quote
                                // kind is ordinary content. '&' leads to state 16 with markEnd at
                                // the '&' unless skipEntities is on.
                                if (ch != '&') {
                                    if (ch == '\'') {
                                        this.markEnd = this.position - 1;
                                        endToken();
                                        this.state2 = 3;
                                        continue outer;
                                    }
                                } else if (!this.skipEntities) {
                                    if (!this.inEntity) {
                                        this.inEntity = true;
                                        this.entityBuffer.setLength(0);
                                    }
                                    int next = this.position;
                                    this.markEnd = next - 1;
                                    this.entityStart = next;
                                    this.state2 = 16;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 12:
                            // double-quoted attribute value
                            while (true) {
                                if (this.state2 != 12) {
                                    continue outer;
                                }
                                // Same as single quotes: only '"' ends the value and '&' leads to
                                // state 17 unless skipEntities is on.
                                if (ch != '\"') {
                                    if (ch != '&' || this.skipEntities) {
                                        int next = this.position;
                                        if (next == length) {
                                            break outer;
                                        }
                                        this.position = next + 1;
                                        ch = this.buffer.charAt(next);
                                    } else {
                                        if (!this.inEntity) {
                                            this.inEntity = true;
                                            this.entityBuffer.setLength(0);
                                        }
                                        int next = this.position;
                                        this.markEnd = next - 1;
                                        this.entityStart = next;
                                        this.state2 = 17;
                                        continue outer;
                                    }
                                } else {
                                    this.markEnd = this.position - 1;
                                    endToken();
                                    this.state2 = 3;
                                    continue outer;
                                }
                            }
                        case 13: {
                            // end tag name
                            if (this.buffer.charAt(this.position - 2) == '/' && (this.charTable[ch] & 2) == 0) {
                                this.textStart--;
                                this.state2 = 0;
                                this.position--;
                                continue outer;
                            }
                            // The name ends at the first non-name character, where markEnd is set;
                            // state 29 then waits in the end-tag code for the first character that
                            // is not whitespace.
                            while ((this.charTable[ch] & 4) != 0) {
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                            this.state2 = 29;
                            this.markEnd = this.position - 1;
                            break;
                        }
                        case 14:
                            // entity reference in text
                            while (true) {
                                if (this.state2 != 14) {
                                    continue outer;
                                }
                                // The name runs through name characters and '#'; any other
                                // character ends it. Text before the '&' is flushed first so
                                // output keeps document order.
                                if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                                    this.tokenEnd = this.position;
                                    this.entityEnd = this.tokenEnd - 1;
                                    flushText(0);
                                    String value = decodeEntity(ch);
                                    this.textEnd = this.position;
                                    // A non-empty value is reported like text and the text start
                                    // moves past the reference. If the handler made it empty and
                                    // ';' ended it, the raw reference stays in the pending text.
                                    if (value.length() > 0) {
                                        MessageSink messageSink = this.handler;
                                        if (messageSink != null) {
                                            messageSink.onStart(value);
                                        }
                                        if (this.buildingTree && this.currentNode != null) {
                                            StringBuilder builder = new StringBuilder();
                                            ElementNode elementNode = this.currentNode;
                                            elementNode.text = MessageBuilder.appendTwo(builder, elementNode.text, value);
                                        }
                                        this.tokenStart = this.tokenEnd;
                                        this.textStart = this.textEnd;
                                    }
                                    this.state2 = 0;
                                    // A terminator other than ';' belongs to the text: position
                                    // and textStart step back so it is read and reported again.
                                    // "a&lt;b" reports "a", "<" and "b"; in "a&lt b" the space is
                                    // rescanned and starts the next text.
                                    if (ch != ';') {
                                        this.textStart--;
                                        this.position--;
                                    }
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 15:
                            // entity reference in an unquoted attribute value
                            while (true) {
                                if (this.state2 != 15) {
                                    continue outer;
                                }
                                if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                                    this.tokenEnd = this.position;
                                    this.entityEnd = this.tokenEnd - 1;
                                    String value2 = decodeEntity(ch);
                                    // Saves the raw run before the '&' and then the decoded value
                                    // in entityBuffer and returns to the unquoted value; after a
                                    // ';' the next raw run starts past it.
                                    if (this.markEnd > this.markStart) {
                                        this.entityBuffer.append(substring(this.markStart, this.markEnd));
                                    }
                                    this.entityBuffer.append(value2);
                                    this.state2 = 7;
                                    if (ch != ';') {
                                        this.position--;
                                        continue outer;
                                    }
                                    this.markStart = this.position;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 16:
                            // entity reference in a single-quoted attribute value
                            while (true) {
                                if (this.state2 != 16) {
                                    continue outer;
                                }
                                if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                                    this.tokenEnd = this.position;
                                    this.entityEnd = this.tokenEnd - 1;
                                    String value3 = decodeEntity(ch);
                                    // Saves the raw run before the '&' and the decoded value, then
                                    // moves the mark to the terminator, so a terminator other than
                                    // ';' is rescanned and becomes the first character of the next
                                    // raw run; a ';' is skipped by moving markStart past it.
                                    this.entityBuffer.append(substring(this.markStart, this.markEnd));
                                    this.entityBuffer.append(value3);
                                    this.markEnd = this.entityEnd;
                                    this.markStart = this.markEnd;
                                    this.state2 = 11;
                                    if (ch != ';') {
                                        this.position--;
                                        continue outer;
                                    }
                                    this.markStart = this.position;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 17:
                            // entity reference in a double-quoted attribute value
                            while (true) {
                                if (this.state2 != 17) {
                                    continue outer;
                                }
                                if ((this.charTable[ch] & 4) == 0 && ch != '#') {
                                    this.tokenEnd = this.position;
                                    this.entityEnd = this.tokenEnd - 1;
                                    String value4 = decodeEntity(ch);
                                    // Same as state 16 for double-quoted values, returning to
                                    // state 12.
                                    this.entityBuffer.append(substring(this.markStart, this.markEnd));
                                    this.entityBuffer.append(value4);
                                    this.markEnd = this.entityEnd;
                                    this.markStart = this.markEnd;
                                    this.state2 = 12;
                                    if (ch != ';') {
                                        this.position--;
                                        continue outer;
                                    }
                                    this.markStart = this.position;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 18:
                            // garbage after an end tag name
                            if (this.trackElements) {
                                throw new CodecException(204, StringPool.formatIntTriple2(1282, 19, 77));
                            }
                            if (ch == '>') {
                                this.state2 = 0;
                            }
                            continue outer;
                        case 19:
                            // After "<!-": a second '-' opens a comment whose text starts just
                            // after it; anything else makes it a declaration.
                            if (ch == '-') {
                                this.markStart = this.position;
                                this.state2 = 20;
                                continue outer;
                            }
                            this.state2 = 23;
                            continue outer;
                        case 20:
                            // comment body
                            while (true) {
                                if (this.state2 != 20) {
                                    continue outer;
                                }
                                // A '-' may start the closing "--"; state 30 needs a second one,
                                // otherwise the body continues.
                                if (ch == '-') {
                                    this.state2 = 30;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 21:
                            // processing instruction
                            while (true) {
                                if (this.state2 != 21) {
                                    continue outer;
                                }
                                // Ends at "?>"; the text runs from after the '?' to before "?>",
                                // so "<?x a='1'?>" gives "x a='1'". What follows the first space
                                // is matched by attrParser and added as attributes, which last
                                // through the onDebug call and are then cleared unless
                                // keepAttributes.
                                if (ch == '>' && this.buffer.charAt(this.position - 2) == '?') {
                                    this.tokenEnd = this.position;
                                    this.markEnd = this.tokenEnd - 2;
                                    flushText(0);
                                    String directiveArgs = this.markStart < this.markEnd ? substring(this.markStart, this.markEnd) : "";
                                    int delim = directiveArgs.indexOf(" ");
                                    if (delim > -1) {
                                        String str2 = directiveArgs.substring(delim + 1);
                                        MatchCursor matcher = attrParser.matcher(str2);
                                        if (matcher.matched) {
                                            do {
                                                String key = matcher.group(1);
                                                String value5 = matcher.group(3);
                                                key.equalsIgnoreCase(StringPool.formatIntTriple2(942, 8, 4));
                                                if (!this.keepAttributes) {
                                                    this.attributes.add(new Attribute(key, "", "", value5));
                                                }
                                            } while (matcher.find());
                                        }
                                    }
                                    MessageSink messageSink2 = this.handler;
                                    if (messageSink2 != null) {
                                        messageSink2.onDebug(directiveArgs);
                                    }
                                    if (!this.keepAttributes) {
                                        this.attributes.clear();
                                    }
                                    this.tokenStart = this.tokenEnd;
                                    this.markStart = this.position;
                                    this.state2 = 8;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 22:
                            // after "<!"
                            if (ch == '-') {
                                this.state2 = 19;
                                continue outer;
                            }
                            if (ch == '>') {
                                this.textStart = this.position;
                                this.state2 = 8;
                                continue outer;
                            }
                            if (ch == '[') {
                                this.markStart = this.position;
                                this.state2 = 25;
                                continue outer;
                            }
                            this.state2 = 23;
                            continue outer;
                        case 23:
                            // declaration body
                            while (true) {
                                if (this.state2 != 23) {
                                    continue outer;
                                }
                                // Quotes and '[' enter states 27, 26 and 28, which skip to the
                                // closing quote or ']', so a '>' inside them does not end the
                                // declaration. At '>' the text from after '!' to before '>' goes
                                // to onInfo: "<!DOCTYPE x>" reports "DOCTYPE x".
                                if (ch == '\"') {
                                    this.state2 = 27;
                                } else if (ch == '\'') {
                                    this.state2 = 26;
                                } else if (ch == '>') {
                                    this.tokenEnd = this.position;
                                    this.markEnd = this.tokenEnd - 1;
                                    flushText(0);
                                    String directiveArgs2 = getTokenText();
                                    MessageSink messageSink3 = this.handler;
                                    if (messageSink3 != null) {
                                        messageSink3.onInfo(directiveArgs2);
                                    }
                                    this.tokenStart = this.tokenEnd;
                                    this.state2 = 8;
                                } else if (ch == '[') {
                                    this.state2 = 28;
                                } else {
                                    int next = this.position;
                                    if (next == length) {
                                        break outer;
                                    }
                                    this.position = next + 1;
                                    ch = this.buffer.charAt(next);
                                }
                            }
                        case 24:
                            // section content, up to "]]>"
                            while (true) {
                                if (this.state2 != 24) {
                                    continue outer;
                                }
                                // The section ends at "]]>" and its content ends before the first
                                // ']'.
                                if (ch == '>' && this.buffer.charAt(this.position - 2) == ']' && this.buffer.charAt(this.position - 3) == ']') {
                                    this.tokenEnd = this.position;
                                    this.textEnd = this.tokenEnd - 3;
                                    emitCdata();
                                    this.state2 = 0;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        case 25:
                            // section keyword after "<!["
                            while (true) {
                                if (this.state2 != 25) {
                                    continue outer;
                                }
                                // A second '[' ends the keyword and starts the content; without
                                // one, "<![K]>" ends at "]>" and reports keyword "K".
                                if (ch == '[') {
                                    this.state2 = 24;
                                    this.textStart = this.position;
                                    this.markEnd = this.textStart - 1;
                                    continue outer;
                                }
                                if (ch == '>' && this.buffer.charAt(this.position - 2) == ']') {
                                    this.tokenEnd = this.position;
                                    this.markEnd = this.tokenEnd - 2;
                                    emitCdata();
                                    this.state2 = 0;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        // Single-quoted part of a declaration; ends at the next single quote and
                        // returns to state 23.
                        case 26:
                            while (true) {
                                if (this.state2 != 26) {
                                    continue outer;
                                }
                                if (ch == '\'') {
                                    this.state2 = 23;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        // Double-quoted part of a declaration; ends at the next double quote.
                        case 27:
                            while (true) {
                                if (this.state2 != 27) {
                                    continue outer;
                                }
                                if (ch == '\"') {
                                    this.state2 = 23;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        // Bracketed part of a declaration; ends at the first ']', so brackets do
                        // not nest.
                        case 28:
                            while (true) {
                                if (this.state2 != 28) {
                                    continue outer;
                                }
                                if (ch == ']') {
                                    this.state2 = 23;
                                    continue outer;
                                }
                                int next = this.position;
                                if (next == length) {
                                    break outer;
                                }
                                this.position = next + 1;
                                ch = this.buffer.charAt(next);
                            }
                        // Goes on to the end-tag code after the switch, which waits for the first
                        // character that is not whitespace.
                        case 29:
                            break;
                        case 30:
                            // One '-' seen in the body; a second makes "--", while any other
                            // character returns to the body, so a single dash is content.
                            if (ch == '-') {
                                this.state2 = 31;
                                continue outer;
                            }
                            this.state2 = 20;
                            continue outer;
                        case 31:
                            // after "--" inside a comment
                            if (this.commentsEnabled) {
                                if (ch == '-') {
                                    this.state2 = 19;
                                    continue outer;
                                }
                                if (Character.isWhitespace(ch)) {
                                    if (this.buffer.charAt(this.position - 3) == '-' && this.buffer.charAt(this.position - 2) == '-') {
                                        this.tokenEnd = this.position;
                                        this.markEnd = this.tokenEnd - 3;
                                        emitComment();
                                    }
                                    continue outer;
                                }
                            }
                            // '>' after "--" ends the comment; tokenEnd minus 3 drops "-->", so
                            // "<!--hi-->" reports "hi". Any other character after "--" throws code
                            // 204.
                            if (ch == '>') {
                                this.tokenEnd = this.position;
                                this.markEnd = this.tokenEnd - 3;
                                emitComment();
                                this.textStart = this.position;
                                this.state2 = 8;
                                continue outer;
                            }
                            throw new CodecException(204, StringPool.formatIntTriple2(1088, 53, 88));
                        // States without a case, such as 9 and 10, ignore the character.
                        default:
                            continue outer;
                    }
                    // end tag name complete: close the element
                    if ((this.charTable[ch] & 1) == 0) {
                        this.tokenEnd = this.position;
                        emitEndTag(false);
                        this.state2 = ch != '>' ? 18 : 8;
                    }
                    continue outer;
                }
                // tag name after '<'
                while (true) {
                    if (this.state2 != 1) {
                        continue outer;
                    }
                    // Name characters extend the tag name; the first other character decides what
                    // the markup is.
                    if ((this.charTable[ch] & 4) != 0) {
                        int next = this.position;
                        if (next == length) {
                            break outer;
                        }
                        this.position = next + 1;
                        ch = this.buffer.charAt(next);
                    } else {
                        int next = this.position;
                        this.tokenEnd = next;
                        // "<!" and "<?" flush pending text before the directive so it is reported
                        // in order; their text starts after the '!' or '?'.
                        if (ch == '!') {
                            this.markStart = next;
                            flushText(0);
                            this.state2 = 22;
                            continue outer;
                        }
                        if (ch == '?') {
                            this.markStart = next;
                            flushText(0);
                            this.state2 = 21;
                            continue outer;
                        }
                        // '/' opens an end tag only right after '<'; "<a/>" reaches here with a
                        // name read, becomes a start tag, and state 3 skips the '/' and treats the
                        // tag as empty.
                        if (ch == '/' && this.buffer.charAt(next - 2) == '<') {
                            this.state2 = 13;
                            this.markStart = this.position;
                            continue outer;
                        }
                        if (this.inScript) {
                            // inside a script only its end tag counts
                            this.textStart--;
                            this.state2 = 0;
                            this.position--;
                            continue outer;
                        }
                        this.markEnd = this.position - 1;
                        // The tag name is the mark range from just after '<' to before ch.
                        this.tagName = this.textSlicer.intern(this.buffer, this.markStart, this.markEnd);
                        this.markStart = this.position;
                        this.rawTag = "";
                        // Each start tag opens a namespace scope with no bindings yet (current
                        // null) and raises pendingGaps, which emitEndTag lowers; the name is
                        // pushed for the end-tag match.
                        if (this.trackElements) {
                            LabelTable labelTable = this.namespaces;
                            labelTable.current = null;
                            labelTable.pendingGaps++;
                            this.openTags.addElement(this.tagName);
                        }
                        // '>' right after the name ends the tag, empty when a '/' precedes it;
                        // otherwise attributes follow in state 3.
                        if (ch == '>') {
                            this.textStart = this.position;
                            if (this.buffer.charAt(this.textStart - 2) == '/') {
                                finishEmptyTag();
                            } else {
                                emitStartTag(false);
                            }
                            this.state2 = 8;
                            continue outer;
                        }
                        this.state2 = 3;
                        continue outer;
                    }
                }
            }
            // text content
            while (true) {
                if (this.state2 != 0) {
                    continue outer;
                }
                // textEnd is set past the newline, and flushText mode 3 trims it with any
                // whitespace before it, so only the text itself is reported now.
                if (ch == '\n') {
                    if (this.emitNewlines) {
                        int next = this.position;
                        this.tokenEnd = next;
                        this.textEnd = next;
                        flushText(3);
                    }
                } else if (ch == '&') {
                    // '&' ends the text at the '&' and the reference name starts after it; with
                    // skipEntities the '&' stays plain text.
                    if (!this.skipEntities) {
                        int next = this.position;
                        this.textEnd = next - 1;
                        this.entityStart = next;
                        this.state2 = 14;
                        continue outer;
                    }
                } else if (ch == '<') {
                    // '<' ends the text before it and mode 2 splits off trailing whitespace; the
                    // fresh Vector keeps the previous tag's list, which a node may hold, from
                    // being refilled.
                    int next = this.position;
                    this.tokenEnd = next - 1;
                    this.textEnd = this.tokenEnd;
                    this.markStart = next;
                    flushText(2);
                    this.state2 = 2;
                    if (!this.keepAttributes) {
                        this.attributes = new Vector();
                    }
                    continue outer;
                }
                int next = this.position;
                if (next == length) {
                    break outer;
                }
                this.position = next + 1;
                ch = this.buffer.charAt(next);
            }
        }
        // throwPending from the base class runs once per call, after all input up to length has
        // been read.
        if (this.autoFlush) {
            throwPending();
        }
    }
}
