/*
 * Writes JSON token by token and also feeds text input into a JsonCore. Every write call goes
 * through writeInternal, which checks the token against the NodeStack state (nothing written,
 * inside an object awaiting a name, after a name, inside an array, or finished). It then adds
 * commas, escaping and optional indentation, and sends the text to a caller stream, a file it
 * opens, or the in-memory buffer. The first token of a document opens that target, and completing
 * the top-level value flushes it and may close it. loadInput streams characters from a file or
 * stream into the core, and applyOption maps named options onto core and writer settings.
 */
package app.text;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class JsonWriter extends SystemPropertyReader implements JsonSettable {
  public void setSlashEscaping(boolean z) {
    // This sets the core's flag, which loadInput and the path option read; the writer's own
    // escapeSlash field, used when escaping names and strings, is separate.
    this.core.escapeSlash = z;
  }

  /**
   * Text handed to core.writeText by loadInput when neither an input stream nor an input file name
   * is set.
   */
  public String pendingName = "";
  /**
   * Collects output only while no output stream is set; a new document clears it, and reset
   * replaces it.
   */
  public StringBuilder buffer = new StringBuilder();
  public String inputFileName = "";
  public String outputFileName = "";
  /**
   * Per-run flags saying whether the stream in use must be closed afterwards; files opened here
   * always set them, and caller streams take the matching OnEnd setting.
   */
  public boolean closeInput = false;
  public boolean closeOutput = false;
  public InputStream inputStream = null;
  public OutputStream outputStream = null;
  public boolean closeInputOnEnd = true;
  public boolean closeOutputOnEnd = true;
  public boolean indent = false;
  /**
   * When non-empty, loadInput checks the core against it after reading and raises an error if it
   * matches.
   */
  public String errorText = "";
  public boolean escapeSlash = true;
  public boolean escapeNonAscii = true;
  public JsonCore core;
  public LogListener listener;
  /**
   * Nesting state for writeInternal: the top frame's value selects which tokens are legal, and an
   * empty stack with value 4 means the document is complete.
   */
  public NodeStack stack = new NodeStack();

  public JsonWriter(Object changed, Object settings) {
    super(settings);
    if (changed instanceof LogListener) {
      this.listener = (LogListener) changed;
    }
    // The core must exist before reset runs, because reset also resets the core and clears the
    // stack.
    this.core = new JsonCore(this, this.lock);
    this.settings.setEncoding(ConfigStringDecryptor.formatTriple2(0, 5, 71));
    try {
      // reset declares CodecException, so the constructor swallows it and always returns a usable
      // writer.
      reset();
    } catch (CodecException e) {
    }
  }

  public String getOutput() {
    return this.buffer.toString();
  }

  /**
   * Uses the core's stored text when useTextValue is on; otherwise uses the name of the core's
   * current node, or an empty string when there is none.
   */
  public String getErrorMessage() {
    PathNode node;
    String text;
    JsonCore core = this.core;
    if (core.useTextValue) {
      text = core.textValue;
    } else {
      PathNode node2 = core.currentNode;
      if (node2 == null) {
        text = "";
      } else {
        node = node2;
        text = node.name;
      }
    }
    return text;
  }

  public int getErrorCode() {
    return this.core.getErrorCode();
  }

  public String getErrorKey() {
    return this.core.errorKey;
  }

  public void writeRaw(String rawValue) throws CodecException {
    this.core.setError(rawValue);
  }

  public String getErrorDetail() {
    return this.core.getErrorDetail();
  }

  public void setIndent(int indentValue) {
    this.core.setIndentMode(indentValue);
  }

  public void setStrict(boolean strict) {
    this.core.strict = strict;
  }

  /**
   * Clears per-document state only; the streams, the OnEnd close settings and the option flags
   * keep their values.
   */
  public void reset() throws CodecException {
    this.errorText = "";
    this.pendingName = "";
    this.buffer = new StringBuilder();
    this.inputFileName = "";
    this.outputFileName = "";
    this.closeInput = false;
    this.closeOutput = false;
    this.core.reset();
    NodeStack stack = this.stack;
    stack.nodes.clear();
    stack.current = null;
    stack.errorCode = 0;
  }

  public void loadInput() throws CodecException {
    InputStreamReader reader;
    InputStream is;
    JsonCore core = this.core;
    // Reading is refused with code 202 when the core has a non-zero level and its slash flag set.
    if (core.level != 0 && core.escapeSlash) {
      throw new CodecException(202, ConfigStringDecryptor.formatTriple2(45, 67, 119));
    }
    if (this.inputStream == null && this.inputFileName.length() <= 0) {
      this.core.writeText(this.pendingName);
    } else {
      try {
        // The core is reset only when a stream or file is read, not when pendingName is written.
        this.core.reset();
        if (this.inputFileName.length() > 0) {
          this.inputStream = new FileInputStream(this.inputFileName);
          this.closeInput = true;
        } else {
          this.closeInput = this.closeInputOnEnd;
        }
        is = this.inputStream;
        try {
          // Falls back to the platform default charset when the configured encoding name is not
          // supported.
          reader = new InputStreamReader(is, this.settings.getEncoding());
        } catch (UnsupportedEncodingException e) {
          reader = new InputStreamReader(is);
        }
        BufferedReader buffer = new BufferedReader(reader);
        // Reads in chunks of 131072 characters; each non-empty chunk is passed to core.write in
        // order until read returns zero or less.
        char[] cbuf = new char[131072];
        while (true) {
          int count = buffer.read(cbuf, 0, cbuf.length);
          if (count <= 0) {
            break;
          }
          // a chunk starting with a byte order mark skips it
          if (cbuf[0] == 65279) {
            this.core.write(cbuf, 1, count - 1);
          } else {
            this.core.write(cbuf, 0, count);
          }
        }
      } catch (IOException e3) {
        throw new CodecException(305, ConfigStringDecryptor.formatTriple2(112, 17, 14) + this.inputFileName + ConfigStringDecryptor.formatTriple2(129, 3, 103) + CodecException.messageOf(e3));
      } finally {
        // Closes only streams this run owns, and nulls the field so a closed stream is not reused
        // by the next call.
        if (this.closeInput) {
          InputStream inputStream = this.inputStream;
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e2) {
            }
            this.inputStream = null;
          }
        }
      }
    }
    // After a successful read, a configured errorText that the core matches becomes a
    // CodecException with code 0 carrying the core's detail.
    if (this.errorText.length() > 0 && this.core.matchesError(this.errorText)) {
      JsonCore core2 = this.core;
      core2.setError(this.errorText);
      throw new CodecException(0, core2.getErrorDetail());
    }
  }

  public void finish() throws CodecException {
    this.core.flush();
    // A stack that has never been written to counts as empty, so finishing without any tokens
    // succeeds; otherwise the top-level value must be complete (value 4) or code 10232 is thrown.
    boolean stackEmpty = this.stack.current == null && this.stack.nodes.size() == 0 && this.stack.errorCode == 0;
    if (!stackEmpty && this.stack.getValue() != 4) {
      throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(132, 70, 99));
    }
    // The stream is non-null here only if completion did not already close and clear it in
    // writeInternal.
    OutputStream outputStream = this.outputStream;
    if (outputStream != null) {
      try {
        outputStream.flush();
      } catch (IOException e) {
        throw new CodecException(304, CodecException.messageOf(e));
      }
    }
  }

  public void flushState() throws CodecException {
    this.core.flush();
  }

  public void beginObject() throws CodecException {
    writeInternal("{", 0);
  }

  public void endObject() throws CodecException {
    writeInternal("}", 1);
  }

  public void beginArray() throws CodecException {
    writeInternal("[", 2);
  }

  public void endArray() throws CodecException {
    writeInternal("]", 3);
  }

  public void writeName(String name) throws CodecException {
    writeInternal(name, 4);
  }

  /**
   * Maps a caller token kind to an internal one: 2 gives a quoted string, 3 an encoded literal, 4
   * a lowercased, trimmed literal that must pass a check, 5 a fixed replacement text; 0, 1, 6 and
   * any other value are written raw as type 9.
   */
  public void writeValue(String value, int token) throws CodecException {
    int type;
    String encoded = value;
    switch (token) {
      case 0:
      case 1:
      case 6:
        type = 9;
        break;
      case 2:
        type = 5;
        break;
      case 3:
        type = 6;
        break;
      case 4:
        encoded = encoded.toLowerCase().trim();
        type = 7;
        break;
      case 5:
        type = 8;
        break;
      default:
        type = 9;
        break;
    }
    writeInternal(encoded, type);
  }

  /**
   * Same as writeName followed by writeValue, so the name moves the stack to the after-name state
   * and the value returns it to the object state.
   */
  public void writeNameToken(String name, String value, int token) throws CodecException {
    writeInternal(name, 4);
    writeValue(value, token);
  }

  public boolean matchesKey(String name) {
    return this.core.matchesKey(name);
  }

  public String getPathElement(int index) {
    // No bounds check of its own; index must be below getPathLength.
    return this.core.pathStack.values[index];
  }

  public int getPathLength() {
    return this.core.pathStack.top;
  }

  @Override
  public String applyOption(PropertyKey option) throws CodecException {
    // Each branch has the same shape: a bare option reports the current value as text, and any
    // other value sets it and returns an empty string.
    if (option.isKey(ConfigStringDecryptor.formatTriple2(222, 12, 11))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.pretty).toString();
      }
      this.core.pretty = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(234, 15, 89))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.indentMode != 3).toString();
      }
      JsonCore jsonCore = this.core;
      boolean z = option.getBoolean();
      int i = 0;
      // A true value selects indent mode 0 and false selects 3, which is why the bare query
      // reports whether the mode differs from 3.
      if (!z) {
        i = 3;
      }
      jsonCore.setIndentMode(i);
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(249, 16, 103))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.printEnabled).toString();
      }
      this.core.printEnabled = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(265, 20, 64))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.replaceErrors).toString();
      }
      this.core.replaceErrors = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(285, 14, 29))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.allowNulls).toString();
      }
      this.core.allowNulls = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(299, 21, 119))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.verboseMode).toString();
      }
      this.core.verboseMode = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(320, 31, 102))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.trimValues).toString();
      }
      this.core.trimValues = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(351, 23, 5))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.indentMode).toString();
      }
      setIndent(option.getIntValue());
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(374, 13, 11))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.indentSize).toString();
      }
      this.core.indentSize = option.getIntValue();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(387, 28, 82))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.closeInputOnEnd).toString();
      }
      this.closeInputOnEnd = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(415, 29, 19))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.closeOutputOnEnd).toString();
      }
      this.closeOutputOnEnd = option.getBoolean();
      return "";
    }
    // Sets the writer's flag passed to escapeString in writeInternal, not the core flag changed by
    // setSlashEscaping.
    if (option.isKey(ConfigStringDecryptor.formatTriple2(444, 15, 38))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.escapeSlash).toString();
      }
      this.escapeSlash = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(459, 26, 54))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.strict).toString();
      }
      this.core.strict = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(485, 20, 126))) {
      if (option.bare) {
        return this.core.openToken;
      }
      this.core.openToken = option.value;
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(505, 18, 102))) {
      if (option.bare) {
        return this.core.closeToken;
      }
      this.core.closeToken = option.value;
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(523, 11, 59))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.level).toString();
      }
      this.core.setLevel(option.getIntValue());
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(534, 11, 3))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.indent).toString();
      }
      this.indent = option.getBoolean();
      return "";
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(545, 20, 125))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.escapeNonAscii).toString();
      }
      this.escapeNonAscii = option.getBoolean();
      return "";
    }
    // Read-only: a non-bare option with this key matches none of the later keys' checks here
    // unless they equal it, and so reaches the superclass.
    if (option.isKey(ConfigStringDecryptor.formatTriple2(565, 12, 116)) && option.bare) {
      if (this.core.escapeSlash) {
        return "";
      }
      String path = "";
      StringStack pathStack = this.core.pathStack;
      // Builds a slash-separated path from the core's path stack; an empty element is shown as its
      // reset count in brackets, so values ["a", ""] with resets[1] = 2 give "/a/[2]".
      for (int index = 0; index < pathStack.top; index++) {
        if (pathStack.values[index].length() > 0) {
          path = MessageBuilder.newBuilderWith(path, "/").append(pathStack.values[index]).toString();
        } else {
          path = MessageBuilder.appendTwo(MessageBuilder.newBuilderWith(path, "/["), pathStack.resets[index] + "", "]");
        }
      }
      return path;
    }
    if (option.isKey(ConfigStringDecryptor.formatTriple2(577, 16, 101))) {
      if (option.bare) {
        return MessageBuilder.newBuilder("").append(this.core.useTextValue).toString();
      }
      // Setting this option changes both replaceErrors and useTextValue to the same value, while
      // the bare query reports only useTextValue.
      this.core.replaceErrors = option.getBoolean();
      this.core.useTextValue = option.getBoolean();
      return "";
    }
    return super.applyOption(option);
  }

  @Override
  public void notifyChanged(boolean overwrite) {
    JsonCore jsonCore = this.core;
    // core is assigned only after the superclass constructor returns, so a call arriving before
    // then skips the core.
    if (jsonCore != null) {
      jsonCore.toggleFinished();
    }
    super.notifyChanged(overwrite);
  }

  @Override
  public void onResult(int code, String message) {
    LogListener listener = this.listener;
    if (listener != null) {
      listener.log(code, message);
    }
  }

  /**
   * state codes: 0 '{', 1 '}', 2 '[', 3 ']', 4 name, 5 to 9 scalar values (quoted string, encoded
   * literal, checked literal, fixed replacement, raw).
   */
  public final void writeInternal(String token, int state) {
    int endCheck;
    boolean isFirstChar = state >= 5 && state <= 9;
    int startState = this.stack.getValue();
    // Rejects illegal sequences with code 10232: at the start no closer or name; in an object only
    // a name or '}'; after a name no closer or further name; in an array no '}' or name; after
    // completion nothing.
    switch (startState) {
      case 0:
        if (state == 1 || state == 3 || state == 4) {
          throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(651, 99, 4));
        }
        break;
      case 1:
        if (state != 4 && state != 1) {
          throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(750, 68, 63));
        }
        break;
      case 2:
        if (state == 1 || state == 3 || state == 4) {
          throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(818, 97, 76));
        }
        break;
      case 3:
        if (state == 1 || state == 4) {
          throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(915, 87, 33));
        }
        break;
      case 4:
        throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(1002, 60, 115));
      default:
        break;
    }
    // The first token of a document chooses the target: a named file is opened and owned, a caller
    // stream is closed only if closeOutputOnEnd is set, and otherwise the buffer is emptied.
    if (startState == 0) {
      if (this.outputStream != null || this.outputFileName.length() > 0) {
        try {
          if (this.outputFileName.length() > 0) {
            this.outputStream = new FileOutputStream(this.outputFileName);
            this.closeOutput = true;
          } else {
            this.closeOutput = this.closeOutputOnEnd;
          }
        } catch (IOException e) {
          throw new CodecException(305, ConfigStringDecryptor.formatTriple2(1062, 19, 103) + this.outputFileName + ConfigStringDecryptor.formatTriple2(1081, 3, 94) + CodecException.messageOf(e));
        }
      } else {
        this.buffer.setLength(0);
      }
    }
    // A comma is needed only before a further member: a name in an object, or a value or opener in
    // an array, when the current frame's flags value is above zero.
    if ((startState == 1 && state == 4 && this.stack.current.flags > 0) || ((startState == 3 && (isFirstChar || state == 0 || state == 2) && this.stack.current.flags > 0))) {
      endCheck = 1;
    } else {
      endCheck = 0;
    }
    if (endCheck != 0) {
      emit(",");
    }
    switch (state) {
      case 0:
        // The parent frame is counted before the new frame is pushed, so opening a nested
        // container counts as one member of its parent.
        if (this.stack.hasCurrent()) {
          this.stack.incrementCount();
        }
        this.stack.push(0);
        this.stack.setValue(1);
        break;
      case 1:
        this.stack.pop();
        break;
      case 2:
        if (this.stack.hasCurrent()) {
          this.stack.incrementCount();
        }
        this.stack.push(1);
        break;
      case 3:
        this.stack.pop();
        break;
      case 4:
        token = MessageBuilder.newBuilder("\"").append(JsonCore.escapeString(token, this.escapeSlash, this.escapeNonAscii)).append("\":").toString();
        break;
      case 5:
        token = MessageBuilder.newBuilder("\"").append(JsonCore.escapeString(token, this.escapeSlash, this.escapeNonAscii)).append("\"").toString();
        break;
      case 6:
        token = JsonCore.encodeLiteral(token);
        break;
      case 7:
        if (!token.equals(ConfigStringDecryptor.formatTriple2(593, 4, 7)) && !token.equals(ConfigStringDecryptor.formatTriple2(597, 5, 14))) {
          throw new CodecException(10232, ConfigStringDecryptor.formatTriple2(602, 45, 48));
        }
        break;
      case 8:
        token = ConfigStringDecryptor.formatTriple2(647, 4, 91);
        break;
    }
    // Depth is taken after push or pop, so openers subtract one and closers are already one level
    // out; for example a name at depth 1 becomes "\r\n  \"a\":", and a value after a name gets one
    // space and no line break.
    if (this.indent) {
      if (startState != 2) {
        String spacing = "";
        int depth = this.stack.nodes.size();
        if (state == 0 || state == 2) {
          depth--;
        }
        for (int i = 0; i < depth; i++) {
          spacing = MessageBuilder.concat(spacing, "  ");
        }
        token = MessageBuilder.concat(spacing, token);
      } else {
        token = MessageBuilder.concat(" ", token);
      }
      if (startState != 0 && startState != 2) {
        token = MessageBuilder.concat("\r\n", token);
      }
    }
    emit(token);
    // After a value or closer, an empty stack marks the document complete, and a frame in the
    // after-name state returns to awaiting the next name.
    if (isFirstChar || state == 1 || state == 3) {
      if (!this.stack.hasCurrent()) {
        this.stack.setValue(4);
      } else if (this.stack.getValue() == 2) {
        this.stack.setValue(1);
      }
    }
    if (state == 4) {
      this.stack.setValue(2);
    }
    if (this.stack.hasCurrent() && isFirstChar) {
      this.stack.incrementCount();
    }
    // Completing the top-level value flushes the stream and, when this writer owns it, closes and
    // clears it; IOExceptions here are ignored.
    if (this.stack.getValue() == 4) {
      OutputStream outputStream = this.outputStream;
      if (outputStream != null) {
        try {
          outputStream.flush();
        } catch (IOException e2) {
        }
      }
      if (this.closeOutput) {
        OutputStream outputStream2 = this.outputStream;
        if (outputStream2 != null) {
          try {
            outputStream2.close();
          } catch (IOException e3) {
          }
          this.outputStream = null;
        }
      }
    }
  }

  /**
   * A listener of type OutputLogListener sees every piece of text before it is written.
   */
  public final void emit(String text) {
    LogListener logListener = this.listener;
    if (logListener instanceof OutputLogListener) {
      ((OutputLogListener) logListener).onProgress(text);
    }
    OutputStream outputStream = this.outputStream;
    if (outputStream != null) {
      try {
        // Text is encoded with the configured encoding name, or an empty name when none is set,
        // and write failures become code 305 naming the output file.
        outputStream.write(HeaderEncoder.getBytesWithCharset(text, this.settings.encoding != null ? this.settings.encoding : ""));
      } catch (IOException ex) {
        throw new CodecException(305, ConfigStringDecryptor.formatTriple2(1084, 19, 17) + this.outputFileName + ConfigStringDecryptor.formatTriple2(1103, 3, 123) + CodecException.messageOf(ex));
      }
    } else {
      this.buffer.append(text);
    }
  }
}
