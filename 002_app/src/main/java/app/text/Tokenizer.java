/*
 * Splits text into tokens at any character of delimiters, with options to return delimiters as
 * tokens, keep empty tokens, and treat quoted runs as one token. hasMoreTokens skips leading
 * delimiters and stores the start in peekPos; nextToken uses that start, or finds it again, and
 * then clears it. Callers must set text and length together, since length is not taken from text,
 * and set maxDelimChar at least as high as the highest delimiter, because characters above it
 * never count as delimiters.
 */
package app.text;

import java.util.Enumeration;

public class Tokenizer implements Enumeration {

	public Tokenizer() {
		this.text = "";
		this.position = 0;
		this.peekPos = -1;
		this.peeked = false;
		this.length = 0;
		this.delimiters = StringDecoder.xorDecode("", 0, 5, 14);
		this.returnDelimiters = false;
		this.skipDelimiters = true;
		this.handleQuotes = false;
	}

	public boolean hasMoreTokens() {

		this.peekPos = this.skipDelimiterRun(this.position);
		return this.peekPos < this.length;
	}

	public String nextToken() {

		if (this.peekPos < 0 || this.peeked) {
			this.peekPos = this.skipDelimiterRun(this.position);
		}
		this.position = this.peekPos;
		this.peeked = false;
		this.peekPos = -1;

		// Past the end this gives an empty string instead of throwing.
		if (this.position >= this.length) {
			return "";
		}

		int firstPos = this.position;
		while (this.position < this.length) {
			char ch = this.text.charAt(this.position);
			// Inside quotes a backslash skips the next character, so an escaped quote does not end
			// the section; an unclosed quote runs to the end of the text.
			if (this.handleQuotes &&
			  (ch == '"' || ch == '\'')) {
				// skip over the quoted section, honouring backslash escapes
				char delim = this.text.charAt(this.position++);
				while (this.position < this.length) {
					char next = this.text.charAt(this.position);
					if (next == '\\') {
						this.position++;
					} else if (next == delim) {
						this.position++;
						break;
					}
					this.position++;
				}
				if (this.position >= this.length) {
					break;
				}
				continue;
			}

			if (ch > this.maxDelimChar || this.delimiters.indexOf(ch) < 0) {
				this.position++;
			} else {
				break;
			}
		}

		// When a token is empty, its delimiter becomes a one-character token: with "," as
		// delimiter, "a,b" gives "a", ",", "b".
		if (this.returnDelimiters && firstPos == this.position) {
			char ch = this.text.charAt(this.position);
			if (ch <= this.maxDelimChar && this.delimiters.indexOf(ch) >= 0) {
				this.position++;
			}
		}

		// With skipDelimiters off, the delimiter after the token is used up and left out, so
		// "a,,b" gives "a", "", "b"; the position can end one past length.
		if (this.skipDelimiters) {
			return this.text.substring(firstPos, this.position);
		} else {
			this.position++;
			return this.text.substring(firstPos, this.position-1);
		}
	}

	@Override
	public Object nextElement() {
		return this.nextToken();
	}
	@Override
	public boolean hasMoreElements() {
		return this.hasMoreTokens();
	}

	/**
	 * Returns pos unchanged when delimiters are not skipped or are returned as tokens; otherwise
	 * it moves past a run of delimiters.
	 */
	public final int skipDelimiterRun(int pos) {

		if (this.delimiters == null) {
			this.delimiters = "";
		}

		if (this.skipDelimiters == false) {
			return pos;
		}

		while (!this.returnDelimiters && pos < this.length) {
			char ch = this.text.charAt(pos);
			if (ch > this.maxDelimChar || this.delimiters.indexOf(ch) < 0) {
				break;
			}
			pos++;
		}
		return pos;
	}

	public String delimiters;
	public boolean returnDelimiters;
	public boolean skipDelimiters = true;

	public String text = "";
	public int length;
	public int position = 0;

	public int peekPos = -1;
	public boolean peeked = false;
	public char maxDelimChar;
	public boolean handleQuotes;

}
