/*
 * Encrypts input into a five-part, dot-separated envelope and takes such envelopes apart again,
 * protecting the content key in one of several ways chosen by the session's kind number. process()
 * checks that the key material the kind needs is present, then opens streams and reads all input.
 * processInput then builds a content key, protects it into state8.request and hands the key, the
 * bytes and state8 to AesCcmCipher, after which writeHeader serialises the header and the parts.
 * parseHeader fills state8 from such text, and processOutput then recovers the content key in
 * reverse and writes the decrypted bytes. Every step shares the public fields and the
 * ThreeDSSessionState in state8, and openStreams must run before, and closeStreams after, any step
 * that touches inStream or outStream.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Per-operation settings are public fields, set directly or through applyOption; one instance
 * keeps the same state8 across calls, so values left by a previous run stay in effect unless
 * something resets them.
 */
public class ArchiveSession extends SdkStreamBase {
  // when set, kind and variant of a parsed header must match mode and level3
  public boolean strict2;
  // when set, only the salt is required and the key is always derived from it
  public boolean streaming;
  /**
   * Selects the envelope form: writeHeader accepts only 0, while parseHeader sets 0 for five-part
   * text and 1 for text that parses as one whole JSON document.
   */
  public int headerMode;
  /**
   * Source bytes used when neither inStream nor inputFile is set at openStreams time; filled by
   * writeInput.
   */
  public ByteBuffer input = new ByteBuffer();
  /**
   * Receives the bytes of an internally created ByteArrayOutputStream when closeStreams runs;
   * getOutputString reads it.
   */
  public ByteBuffer output = new ByteBuffer();
  /**
   * Path read when inStream is null and this text is non-empty; it takes priority over input.
   */
  public ByteBuffer inputFile = new ByteBuffer();
  /**
   * Path written when outStream is null and this text is non-empty; an existing file there is
   * refused unless overwrite is set.
   */
  public ByteBuffer outputFile = new ByteBuffer();
  /**
   * Key source for the streaming path and for kinds 3 to 6 and 11 to 13; transferWithMode turns
   * it, together with keyIndex, into the actual key bytes.
   */
  public KeyHolder salt = new KeyHolder();
  /**
   * Size argument passed to writeEncodedInt when building the salt for password-derived kinds;
   * starts at 16.
   */
  public int bufferSize;
  /**
   * Passed with salt to transferWithMode each time a salt-based key is produced.
   */
  public int keyIndex;
  /**
   * Key store entry needed by kinds 0 to 2 and 7 to 10; outside streaming mode, process rejects
   * those kinds with code 110 while this is null.
   */
  public KeyStoreEntry crypto = null;
  /**
   * Shared session state: session holds the header fields, request holds the protected content
   * key, and response, challenge and errors hold the remaining envelope parts in the order
   * writeHeader emits them.
   */
  public ThreeDSSessionState state8 = new ThreeDSSessionState();
  /**
   * Header members in the order parseHeader met them; processInput copies them into the session
   * record before encrypting.
   */
  public Vector<String> extras = new Vector<String>();
  /**
   * Lets openStreams write over an existing outputFile.
   */
  public boolean overwrite;
  /**
   * Decide whether caller-supplied streams are closed by closeStreams; streams this class opens
   * itself are closed regardless.
   */
  public boolean closeInput, closeOutput;
  /**
   * Set by openStreams to tell closeStreams which streams to close; both are reset to false at the
   * start of every openStreams call.
   */
  public boolean openedInput = false, openedOutput = false;
  /**
   * Caller-supplied or opened stream; closeStreams sets it back to null after closing it, so a
   * supplied stream that was closed must be set again before the next run.
   */
  public InputStream inStream = null;
  public OutputStream outStream = null;
  public Reporter listener = null;
  /**
   * Kind number given to setMode; with strict2 set, a parsed header's kind is checked against it.
   */
  public int mode;
  /**
   * Iteration count for password-derived keys, 1000 by default; copied into the header counter on
   * encryption and refreshed from the header after a password decrypt.
   */
  public int iterations;
  /**
   * Required by extended kinds; when it is empty, process throws code 108.
   */
  public ByteBuffer password = new ByteBuffer();
  /**
   * Variant given to setLevel, compared with the parsed variant when strict2 is set.
   */
  public int level3;
  /**
   * println goes to the base class, and reporter becomes the listener only when it is a Reporter,
   * otherwise events are dropped. The body then resets the session and every buffer so a new
   * instance starts from defaults: buffer size 16, 1000 iterations, both close flags on and header
   * mode 0.
   */
  public ArchiveSession(Object reporter, Object println) {
    super(println);
    if (reporter instanceof Reporter)
      this.listener = (Reporter) reporter;

    ThreeDSSessionState state = this.state8;
    state.session.reset2();

    state.request.clear();
    state.response.clear();
    state.challenge.clear();
    state.errors.clear();

    this.input.clear();
    this.output.clear();
    this.inputFile.clear();
    this.outputFile.clear();

    this.salt.reset();
    this.password.clear();
    this.extras.clear();
    this.overwrite = false;
    this.openedInput = false;
    this.openedOutput = false;
    this.crypto = null;
    this.level3 = 0;
    this.mode = 0;
    this.closeInput = true;
    this.closeOutput = true;
    this.headerMode = 0;
    this.keyIndex = 0;
    this.bufferSize = 16;
    this.iterations = 1000;
    this.strict2 = false;
    this.streaming = false;
  }

  /**
   * Maps kind 0 to a disabled engine and kinds 1 and 2 to engine modes 0 and 2, each with its own
   * algorithm name; kind 2, for example, leaves enabled true and mode 2. Any other kind throws
   * code 104, and padded is cleared only when no exception occurs.
   */
  public static void configureMode(SymmetricEngine engine, int crypto)
  {
    if (crypto == 0) {
      engine.enabled = false;
    } else if (crypto == 1) {
      engine.enabled = true;
      engine.mode = 0;
      engine.setAlgorithm(StringPool.get(1830, 4, 70));
    } else if (crypto == 2) {
      engine.enabled = true;
      engine.mode = 2;
      engine.setAlgorithm(StringPool.get(1834, 6, 103));
    } else {
      throw new CodecException(104, StringPool.get(1840, 28, 68));
    }
    engine.padded = false;
  }
  /**
   * Builds a ParserState from the key store entry and reports any parse failure as code 110,
   * dropping the original cause. With pending false the result must also carry its secret part,
   * which decryption needs; encryption passes true, so an entry without one is accepted.
   */
  public static ParserState loadArchive(KeyStoreEntry crypto, boolean pending) {
    ParserState parsed;
    try {
      parsed = StringDecoder.createFromStream(crypto);
    } catch (CodecException e) {
      throw new CodecException(110, StringPool.get(1868, 31, 32));
    }
    if (!pending) {
      if (parsed.lacksSecret())
        throw new CodecException(110, StringPool.get(1899, 34, 15));
    }
    return parsed;
  }
  /**
   * The required length follows the kind: 3 or 11 need 128 bits, 4 or 12 need 192, and every other
   * kind needs 256. For kind 12 the key must be exactly 24 bytes, so a null key or a 32-byte one
   * throws code 106.
   */
  public static void checkKeyLength(byte[] data, ThreeDSSessionState state8) {
    int requiredKeyLength = 256;
    switch(state8.session.kind2) {
    case 3:
    case 11: requiredKeyLength = 128; break;
    case 4:
    case 12: requiredKeyLength = 192; break;
    }
    if (data == null || data.length != requiredKeyLength / 8)
      throw new CodecException(106, StringPool.get(2292, 17, 47));
  }
  /**
   * Derivation input is the kind name in ASCII, one zero byte, then the salt. Kinds 14 and 15
   * select their own transform with a 128 or 192-bit output, and any other kind gets a 256-bit
   * one, so kind 15 puts 24 bytes into chunkData. Crypto failures become code 114 with the cause
   * kept.
   */
  public static void deriveKey(String key, byte[] salt, int iterations, ThreeDSSessionState state8, ByteBuffer chunkData) {
    ByteBuffer source = new ByteBuffer();
    source.appendBytes(HeaderEncoder.getBytesAscii(state8.session.getKindName()));
    source.writeByte((byte) 0);
    source.writeBytes(salt, salt.length);
    String transform;
    int bits;
    switch(state8.session.kind2) {
    case 14: transform = StringPool.get(2512, 10, 3); bits = 128; break;
    case 15: transform = StringPool.get(2522, 10, 97); bits = 192; break;
    default: transform = StringPool.get(2532, 10, 4); bits = 256; break;
    }
    try {
      chunkData.setData(RandomBytes.deriveKey(iterations, transform, key, source.toBytes(), bits / 8));
    } catch (CryptoException e) {
      throw new CodecException(e, 114, StringPool.get(2542, 57, 5));
    }
  }
  // big-endian 32-bit value
  public static void writeInt(int value, byte[] destination, int target) {
    // Most significant byte first, so 256 is written as 00 01 00 00 shifted to 00 00 01 00; the
    // caller must leave four free bytes from target.
    destination[target] = (byte) (value >>> 24 & 0xff);
    destination[target + 1] = (byte) (value >>> 16 & 0xff);
    destination[target + 2] = (byte) (value >>> 8 & 0xff);
    destination[target + 3] = (byte) (value & 0xff);
  }
  /**
   * Derives a shared key from headerSend and headerTemp through CipherJob stage 13 and stores
   * keySize bytes of it in result. Kind 7 takes its size and name from the session's block size
   * and variant name; kinds 8, 9 and 10 use 16, 24 and 32 bytes with the kind name; other kinds
   * leave keySize at 0. Encryption calls it with the fresh key and the loaded entry, and
   * decryption with the loaded entry and the header's key state, so both sides must feed it
   * identical session fields.
   */
  public static void encryptBlock(ParserState headerSend, ParserState headerTemp, ThreeDSSessionState state8, ByteBuffer result) {
    int keySize = 0;
    ByteBuffer name = new ByteBuffer();
    if (state8.session.kind2 == 7) {
      keySize = state8.session.getBlockSize();
      name.setText(state8.session.getVariantName());
    } else {
      if (state8.session.kind2 == 8)
        keySize = 16;
      else if (state8.session.kind2 == 9)
        keySize = 24;
      else if (state8.session.kind2 == 10)
        keySize = 32;
      name.setText(state8.session.getKindName());
    }
    // length-prefixed name, payload and extra data, followed by the key size in bits
    final ByteAccumulator digits = new ByteAccumulator();
    byte[] buffer = new byte[4];
    // Each field is prefixed by its length as a 4-byte big-endian integer; a name of length 5
    // gives 00 00 00 05 followed by the name bytes.
    writeInt(name.length(), buffer, 0);
    digits.add(buffer);
    byte[] payload = name.toBytes();
    int count = name.length();
    // An empty name contributes only its zero length prefix.
    if (count > 0)
      digits.addRange(payload, 0, count);
    // payload and extraData come from the session, set through applyOption or parseHeader, so both
    // sides must agree on them for the derived keys to match.
    byte[] wire = state8.session.payload.toBytes();
    byte[] bsExtra = state8.session.extraData.toBytes();
    final ByteAccumulator headerParam = new ByteAccumulator();
    buffer = new byte[4];
    writeInt(wire.length, buffer, 0);
    headerParam.add(buffer);
    if (wire != null)
      headerParam.add(wire);
    final ByteAccumulator dataParam = new ByteAccumulator();
    writeInt(bsExtra.length, buffer, 0);
    dataParam.add(buffer);
    if (bsExtra != null)
      dataParam.add(bsExtra);
    byte[] expected = new byte[4];
    // Key size goes in as bits: kind 9 gives 24 * 8 = 192, written as 00 00 00 C0.
    writeInt(keySize * 8, expected, 0);
    CipherJob job = new CipherJob(null, new Object());
    job.paramC.setData(digits.toBytes());
    job.paramD.setData(headerParam.toBytes());
    job.paramE.setData(dataParam.toBytes());
    job.paramF.setData(expected);
    job.paramG.setData((byte []) null);
    // Stage 13 selects the derivation branch below instead of encryption.
    job.stage = 13;
    job.signingKeyState = headerSend;
    job.verifyKeyState = headerTemp;
    EdxKey key = new EdxKey();
    job.flushOutput();
    // An empty verifying key state leaves nothing to derive against and throws code 102.
    if (!job.verifyKeyState.isEmpty()) {
      key.copyFrom(job.verifyKeyState.mainState, false);
      byte[] chunkData;
      try {
        if (job.stage == 13) {
          chunkData = job.adapter.deriveKey(key, job.paramH.asString(), job.paramC.toBytes(), job.paramD.toBytes(), job.paramE.toBytes(), job.paramF.toBytes(), job.paramG.toBytes());
        } else {
          ByteBuffer keyParam = job.stage == 12 ? job.cipherOutput : job.keyParam;
          ByteBuffer ivParam = job.stage == 12 ? job.saltParam : job.ivParam;
          chunkData = job.adapter.encrypt(key, job.stage, keyParam.toBytes(), ivParam.toBytes(), job.plainInput.toBytes());
        }
      } catch (CryptoException e) {
        throw new CodecException(e);
      }
      job.resultBuffer.setData(chunkData);
      // When reverseOrder is set, the derived bytes are re-encoded in place before being copied
      // out.
      if (job.reverseOrder)
        StringDecoder.writeEncodedBytes(job.resultBuffer.toBytes(), job.resultBuffer.length(), job.resultBuffer);
      // Only keySize bytes of the derived output are passed on to the caller.
      result.setBytesRange(job.resultBuffer.toBytes(), keySize);
    } else {
      throw new CodecException(102, StringTable.get(549, 26, 71));
    }
  }
  public void writeInput(byte[] bsInput) {
    // Replaces the in-memory input; it is read only when no inStream and no inputFile are set at
    // openStreams time.
    this.input.setData(bsInput);
  }
  public String getOutputString() {
    // Text of the last in-memory output captured by closeStreams; left unchanged when output went
    // to a file or to a caller's stream.
    return this.output.toText();
  }
  public void setName(String name) {
    BlockRecord session = state8.session;
    session.name.setText(name);
  }
  /**
   * 0 stores an empty label2 and 1 stores EolMarker.TEXT; other values throw code 102.
   */
  public void setEol(int eol) {
    String text;
    switch (eol) {
      case 0: text = ""; break;
      case 1: text = EolMarker.TEXT; break;
      default: throw new CodecException(102, StringPool.get(1762, 34, 48));
    }
    BlockRecord session = state8.session;
    session.label2.setText(text);
  }
  public void setLevel(int level)
  {
    // Keeps the variant both in level3, for strict checks, and in the session that writeHeader
    // serialises.
    this.level3 = level;
    state8.session.variant = level;
  }
  public void setMode(int crypto)
  {
    // The kind number decides every branch in process, processInput and processOutput, so it must
    // be set before process runs.
    this.mode = crypto;
    state8.session.kind2 = crypto;
  }
  public void setSalt(byte[] data)
  {
    this.salt.set(data);
  }
  public void setHeaderMode(int mode)
  {
    this.headerMode = mode;
  }
  public void process() {
    // Inputs are checked before any stream opens, so a missing key creates no output file. In
    // streaming mode only a salt is needed; otherwise each group of kinds needs its own material.
    if (this.streaming) {
      if (salt.length() <= 0)
        throw new CodecException(109, StringPool.get(1046, 16, 33));
    } else {
      // Kinds 0 to 2 and 7 to 10 take their key from the key store entry.
      if (state8.session.isKindZeroToTwo() || state8.session.isKindSevenToTen()) {
        boolean hasCrypto = (crypto != null);
        if (!hasCrypto)
          throw new CodecException(110, StringPool.get(1062, 70, 25));
      }
      // These kinds, 6, 3 to 5 and 11 to 13, derive their key from the salt.
      if (state8.session.isKindSix() || state8.session.isKindElevenToThirteen() || state8.session.isKindThreeToFive()) {
        if (salt.length() <= 0)
          throw new CodecException(109, StringPool.get(1132, 43, 82));
      }
      if (state8.session.isExtendedKind()) {
        if (password.length() <= 0)
          throw new CodecException(108, StringPool.get(1175, 51, 27));
      }
    }
    // Streams opened here are closed in the finally block whether or not the body throws;
    // writeHeader must follow processInput because it serialises what processInput stored.
    this.openStreams();
    try {
      this.processInput(state8);
      this.writeHeader(state8);
      // response is emptied after the envelope is written, so it does not carry over to a later
      // run.
      state8.response.clear();
    } finally {
      this.closeStreams();
    }
  }
  public final void openStreams() {
    // An existing output file is refused first, unless overwrite is set, before any stream is
    // opened.
    if (outStream == null && outputFile.length() > 0) {
      if (!overwrite) {
        if (StringDecoder.fileExists(outputFile.toText()))
          throw new CodecException(107, StringPool.get(916, 49, 37));
      }
    }
    // Ownership flags: a stream created here is always closed later, and a supplied one only when
    // its close flag is set.
    this.openedInput = false;
    this.openedOutput = false;
    if (inStream == null) {
      this.openedInput = true;
      if (inputFile.length() > 0) {
        try {
          inStream = new FileInputStream(inputFile.toText());
        } catch (FileNotFoundException e) {
          throw new CodecException(305, MessageBuilder.appendError(e, new StringBuilder().append(StringPool.get(965, 31, 36))));
        }
      } else {
        // With no file name, the in-memory input buffer is read; an empty buffer gives an empty
        // stream.
        inStream = new ByteArrayInputStream(input.toBytes());
      }
    } else {
      this.openedInput = closeInput;
    }
    if (outStream == null) {
      this.openedOutput = true;
      if (outputFile.length() > 0) {
        try {
          outStream = new FileOutputStream(outputFile.toText());
        } catch (FileNotFoundException e) {
          throw new CodecException(306, MessageBuilder.appendError(e, new StringBuilder().append(StringPool.get(996, 31, 61))));
        }
      } else {
        // In-memory sink whose bytes closeStreams copies into output.
        outStream = new ByteArrayOutputStream();
      }
    } else {
      this.openedOutput = closeOutput;
    }
  }
  public final void closeStreams() {
    // Any IOException while closing becomes code 304.
    try {
      if (openedInput) {
        if (inStream != null) {
          inStream.close();
          inStream = null;
        }
      }
      if (openedOutput) {
        if (outStream != null) {
          if (outStream instanceof ByteArrayOutputStream) {
            // The bytes are captured before close so getOutputString can return what was written.
            byte[] data = ((ByteArrayOutputStream) outStream).toByteArray();
            this.output.setData(data);
          }
          outStream.close();
          // Clearing the field makes the next openStreams create a fresh stream.
          outStream = null;
        }
      }
    } catch (IOException e) {
      throw new CodecException(304, StringPool.get(1027, 19, 121));
    }
  }
  /**
   * Reads the whole input stream, copies extras into the session, then picks the key scheme by
   * kind. Each branch ends by passing a content key, the bytes and state8 to AesCcmCipher.encrypt,
   * and every branch except streaming, kind 6 and kind 7 first stores that key in protected form
   * in state8.request. Unknown kinds throw code 104.
   */
  public final void processInput(ThreeDSSessionState state8) {
    ByteBuffer input = new ByteBuffer();
    // The entire input is buffered in memory before encryption.
    StringDecoder.pipeStreamSmall(inStream, input);
    EncodedRecord record = this.state8.session;
    Vector<String> list = this.extras;
    record.extras.clear();
    for (int i = 0; i < list.size(); ++i) {
      record.extras.add(list.get(i));
    }
    // Streaming and kind 6 encrypt directly with the salt-derived key and store no protected key.
    if (this.streaming || state8.session.isKindSix()) {
      KeyHolder derived = new KeyHolder();
      StringDecoder.transferWithMode(salt, keyIndex, derived);
      byte[] key = derived.toBytes();
      byte[] bytes = input.toBytes();
      AesCcmCipher cipher = new AesCcmCipher();
      cipher.encrypt(key, bytes, state8);
      return;
    }
    if (state8.session.isKindZeroToTwo()) {
      KeyStoreEntry crypto = this.crypto;
      byte[] bytes = input.toBytes();
      ByteBuffer signature = new ByteBuffer();
      // The content key comes from writeEncodedInt with the session block size and is then
      // protected by the key store entry.
      StringDecoder.writeEncodedInt(signature, state8.session.getBlockSize());
      byte[] key = signature.toBytes();
      SymmetricEngine engine = new SymmetricEngine(null, new Object());
      engine.keyEntry = crypto;
      {
        configureMode(engine, state8.session.kind2);
        engine.setInput(key);
        // This branch is refused whenever the static secure flag of SdkStreamBase is set.
        if (SdkStreamBase.secure) throw new CodecException(StringPool.resolve(335, 37, 103));
        ByteBuffer step1 = new ByteBuffer();
        ByteBuffer step2 = new ByteBuffer();
        String algo = StringDecoder.getLabel(engine.mode);
        ByteBuffer header2 = new ByteBuffer();
        // A hex-written engine header is passed on only when the engine is enabled and has one.
        if (engine.enabled) {
          if (engine.header.length() > 0) {
            String text = engine.header.toText();
            StringDecoder.writeHexString(text, header2);
          }
        }
        engine.setFlag(true);
        engine.begin();
        try {
          engine.processInto(step1);
          byte[] packed = engine.core.encodeBlock(step1.toBytes(), engine.enabled, header2.toBytes(), algo, engine.params.getParamValue());
          step2.appendBytes(packed);
          // When padded is set, the packed bytes are re-encoded before being written to the
          // engine's stream.
          if (engine.padded) {
            step1.setBytesRange(step2.toBytes(), step2.length());
            step2.clear();
            StringDecoder.writeEncodedBytes(step1.toBytes(), step1.length(), step2);
          }
          engine.outStream.write(step2.toBytes());
        } catch (IOException e) {
          throw new CodecException(104, StringPool.resolve(372, 31, 69) + CodecException.messageOf(e));
        } catch (CryptoException e) {
          throw new CodecException(e);
        } finally {
          // cleanup runs on success and on failure alike.
          engine.cleanup();
        }
      }
      // The engine's result becomes the protected content key placed in the envelope.
      state8.request.setData(engine.result.toBytes());
      AesCcmCipher cipher = new AesCcmCipher();
      cipher.encrypt(key, bytes, state8);
    } else if (state8.session.isKindThreeToFive() || state8.session.isKindElevenToThirteen()) {
      KeyHolder derived = new KeyHolder();
      StringDecoder.transferWithMode(salt, keyIndex, derived);
      byte[] key = derived.toBytes();
      byte[] bytes = input.toBytes();
      ByteBuffer signature = new ByteBuffer();
      // The salt-derived key is the wrapping key here and must match the kind's length before use.
      checkKeyLength(key, state8);
      // origin is a fresh content key, again built from the block size.
      StringDecoder.writeEncodedInt(signature, state8.session.getBlockSize());
      byte[] origin = signature.toBytes();
      // Kinds 11 to 13 seal the content key with CodecStream mode 6 and a 128-bit tag, keeping the
      // IV in session.iv and the tag in session.nonce so the header carries both; kinds 3 to 5 use
      // KeyWrap instead.
      if (state8.session.isKindElevenToThirteen()) {
        ByteBuffer iv = new ByteBuffer();
        StringDecoder.writeEncodedInt(iv, 12);
        {
          CodecStream codec = new CodecStream(null, new Object());
          codec.cipherMode = 6;
          codec.reset();
          codec.key.setData(key);
          codec.setPackedData(iv.toBytes());
          codec.addRawInput((byte []) null);
          codec.tagBits = 128;
          codec.setInputData(origin);
          codec.encode();
          EncodedRecord session3 = state8.session;
          session3.iv.setData(iv.toBytes());
          session3.nonce.setData(codec.tag.toBytes());
          byte[] data = codec.getOutputBytes();
          state8.request.setData(data);
        }
      } else {
        KeyWrap wrapper = new KeyWrap();
        try {
          byte[] encrypted = wrapper.wrap(key, origin, 0, signature.length());
          state8.request.setData(encrypted);
        } catch (Exception e) {
          throw new CodecException(e, 114, StringPool.get(2096, 40, 64));
        }
      }
      AesCcmCipher cipher = new AesCcmCipher();
      cipher.encrypt(origin, bytes, state8);
    } else if (state8.session.isExtendedKind()) {
      // The iteration count is stored in the header so decryption can repeat the same derivation.
      state8.session.counter = iterations;
      {
        String password = this.password.toText();
        int saltSize = bufferSize;
        byte[] bytes = input.toBytes();
        ByteBuffer iv = new ByteBuffer();

        ByteBuffer data = new ByteBuffer();
        ByteBuffer signature = new ByteBuffer();

        // The salt is built by writeEncodedInt from bufferSize and fed to deriveKey, whose output
        // lands in iv.
        StringDecoder.writeEncodedInt(data, saltSize);
        deriveKey(password, data.toBytes(), state8.session.counter, state8, iv);
        BlockRecord session3 = state8.session;
        // The same salt is kept in session.buffer, where processOutput reads it back.
        session3.buffer.set(data.toBytes());
        StringDecoder.writeEncodedInt(signature, state8.session.getBlockSize());
        KeyWrap wrapper = new KeyWrap();
        try {
          // The derived key held in iv wraps the content key held in signature.
          byte[] encrypted = wrapper.wrap(iv.toBytes(), signature.toBytes(), 0, signature.length());
          state8.request.setData(encrypted);
        } catch (Exception e) {
          throw new CodecException(e, 114, StringPool.get(2309, 53, 88));
        }
        AesCcmCipher cipher = new AesCcmCipher();
        cipher.encrypt(signature.toBytes(), bytes, state8);
      }
    } else if (state8.session.isKindSevenToTen()) {
      KeyStoreEntry crypto = this.crypto;
      byte[] bytes = input.toBytes();
      // Loaded with pending true, so only the non-secret part of the entry is needed.
      ParserState sendTemp = loadArchive(crypto, true);
      CipherJob cipherJob = new CipherJob(null, new Object());
      // generate a fresh key pair sized like the loaded one
      int partSize = sendTemp.getPosition();
      cipherJob.adapter.reset();
      // setCount receives the size that getPosition reports for the loaded entry.
      cipherJob.adapter.setCount(partSize);
      try {
        EdxKey key = cipherJob.adapter.getKey(true);
        cipherJob.signingKeyState.mergeState(key, true);
      } catch (CryptoException e) {
        throw new CodecException(e);
      }
      ParserState wrapSend = cipherJob.signingKeyState;
      ParserState sendCopy = new ParserState();
      // A copy of the fresh key state is taken before encryptBlock and stored in session.keys
      // afterwards, so the header carries it for decryption.
      sendCopy.copyFrom(wrapSend);
      ByteBuffer keys = new ByteBuffer();
      encryptBlock(wrapSend, sendTemp, state8, keys);
      ByteBuffer output = new ByteBuffer();
      // Kind 7 uses the derived bytes themselves as the content key, so nothing is wrapped and
      // request is emptied; kinds 8 to 10 wrap a fresh content key with them.
      if (state8.session.kind2 == 7) {
        output.appendBuffer(keys);
        state8.request.clear();
      } else {
        ByteBuffer signature = new ByteBuffer();
        // Here output is the fresh content key and signature is the derived wrapping key.
        StringDecoder.writeEncodedInt(output, state8.session.getBlockSize());
        signature.appendBuffer(keys);
        KeyWrap wrapper = new KeyWrap();
        byte[] encrypted;
        try {
          encrypted = wrapper.wrap(signature.toBytes(), output.toBytes(), 0, output.length());
        } catch (Exception e) {
          throw new CodecException(e, 114, StringPool.get(1933, 40, 92));
        }
        state8.request.setData(encrypted);
      }
      state8.session.keys.mainState.copyFrom(sendCopy.mainState, false);
      AesCcmCipher cipher = new AesCcmCipher();
      cipher.encrypt(output.toBytes(), bytes, state8);
    } else {
      throw new CodecException(104, StringPool.get(1226, 32, 91));
    }
  }
  /**
   * Reverses processInput for a header already loaded by parseHeader. Each branch rebuilds the
   * content key from the envelope and the local key material, decrypts with AesCcmCipher, and
   * writes the plain bytes to outStream, which openStreams must have set. With strict2 set, a kind
   * or variant that differs from mode and level3 throws code 115 before any key work.
   */
  public final void processOutput(ThreeDSSessionState state8) {
    byte[] data = null;
    if (this.strict2) {
      if (state8.session.kind2 != this.mode)
        throw new CodecException(115, StringPool.get(1258, 46, 59));
      if (state8.session.variant != this.level3)
        throw new CodecException(115, StringPool.get(1304, 53, 115));
    }
    if (state8.session.isKindZeroToTwo()) {
      KeyStoreEntry crypto = this.crypto;
      ByteBuffer plaintext = new ByteBuffer();
      BlockRecord session = state8.session;
      int kind = session.kind2;
      SymmetricEngine engine = new SymmetricEngine(null, new Object());

      engine.decryptionKey = crypto;
      configureMode(engine, kind);
      engine.setInput(state8.request.toBytes());
      try {
        engine.execute();
        plaintext.setData(engine.result.toBytes());
      } catch (CodecException e) {
        // For kind 0 a failed engine run is ignored; other kinds rethrow.
        switch (kind) {
          case 0: break;
          default: throw e;
        }
      }
      // When kind 0 yields no plaintext, a value from writeEncodedInt with the block size takes
      // its place, so the decrypt step below still runs.
      if (kind == 0)
      {
        if (plaintext.length() == 0) {
          StringDecoder.writeEncodedInt(plaintext, session.getBlockSize());
        }
      }
      byte[] key = plaintext.toBytes();
      AesCcmCipher cipher = new AesCcmCipher();
      data = cipher.decrypt(key, state8);
    } else if (state8.session.isKindSix()) {
      KeyHolder derived = new KeyHolder();
      StringDecoder.transferWithMode(salt, keyIndex, derived);
      byte[] key = derived.toBytes();
      AesCcmCipher cipher = new AesCcmCipher();
      data = cipher.decrypt(key, state8);
    } else if (state8.session.isKindThreeToFive() || state8.session.isKindElevenToThirteen()) {
      KeyHolder derived = new KeyHolder();
      StringDecoder.transferWithMode(salt, keyIndex, derived);
      byte[] key = derived.toBytes();
      // A salt key of the wrong length is rejected before any unwrapping.
      checkKeyLength(key, state8);
      ByteBuffer plaintext = new ByteBuffer();
      if (state8.session.isKindElevenToThirteen()) {
        {
          // tag here reads session.iv and iv reads session.nonce, which hold the IV and the tag
          // stored during encryption; both must be non-empty or code 105 is thrown.
          byte[] tag = state8.session.iv.toBytes();
          if (tag == null || tag.length <= 0)
            throw new CodecException(105, StringPool.get(2136, 47, 15));
          byte[] iv = state8.session.nonce.toBytes();
          if (iv == null || iv.length <= 0)
            throw new CodecException(105, StringPool.get(2183, 48, 82));
          CodecStream codec = new CodecStream(null, new Object());
          codec.cipherMode = 6;
          codec.reset();
          codec.key.setData(key);
          codec.reset();
          codec.derivedIv.setData(tag);
          codec.tag.setData(iv);
          codec.addRawInput((byte []) null);
          codec.tagBits = 128;
          codec.setInputData(state8.request.toBytes());
          try {
            codec.decode();
            byte[] origin = codec.getOutputBytes();
            plaintext.setData(origin);
          } catch (CodecException e) {
            ByteBuffer message = new ByteBuffer();
            message.appendText(StringPool.get(2231, 18, 112));
            message.appendText(CodecException.messageOf(e));
            throw new CodecException(115, message.toText());
          }
        }
      } else {
        KeyWrap wrapper = new KeyWrap();
        try {
          byte[] origin = wrapper.unwrap(key, state8.request.toBytes(), 0, state8.request.length());
          plaintext.setData(origin);
        } catch (Exception e) {
          // Any KeyWrap failure is reported as code 115 with the cause kept.
          throw new CodecException(e, 115, StringPool.get(2249, 43, 27));
        }
      }
      AesCcmCipher cipher = new AesCcmCipher();
      data = cipher.decrypt(plaintext.toBytes(), state8);
    } else if (state8.session.isExtendedKind()) {
      String password = this.password.toText();
      // The iteration count and the salt come from the header; a count of zero or less, or an
      // empty salt, throws code 105 before derivation.
      int iterations = state8.session.counter;
      if (iterations <= 0)
        throw new CodecException(105, StringPool.get(2362, 48, 32));
      byte[] data2 = state8.session.buffer.toBytes();
      if (data2 == null || data2.length <= 0)
        throw new CodecException(105, StringPool.get(2410, 48, 47));
      ByteBuffer result = new ByteBuffer();
      deriveKey(password, data2, iterations, state8, result);
      KeyWrap wrapper = new KeyWrap();
      byte[] unwrapped;
      try {
        unwrapped = wrapper.unwrap(result.toBytes(), state8.request.toBytes(), 0, state8.request.length());
      } catch (Exception e) {
        throw new CodecException(e, 115, StringPool.get(2458, 54, 108));
      }
      AesCcmCipher cipher = new AesCcmCipher();
      data = cipher.decrypt(unwrapped, state8);
      // Adopts the header's count so later operations on this instance reuse it.
      this.iterations = state8.session.counter;
    } else if (state8.session.isKindSevenToTen()) {
      KeyStoreEntry crypto = this.crypto;
      ParserState send2 = state8.session.keys;
      // The header must carry the key state that encryption stored in session.keys.
      if (send2.isEmpty())
        throw new CodecException(115, StringPool.get(1973, 60, 113));
      ByteBuffer result = new ByteBuffer();
      ParserState send = loadArchive(crypto, false);
      // The loaded entry, which must include its secret, must report the same size as the header's
      // key state, or code 110 is thrown.
      if (send.getPosition() != send2.getPosition())
        throw new CodecException(110, StringPool.get(2033, 20, 5));

      {
        // The roles mirror encryption: the loaded entry is the sending state and the header's key
        // state is the one derived against.
        encryptBlock(send, send2, state8, result);
      }

      ByteBuffer iv = new ByteBuffer();
      // Kind 7 uses the derived bytes directly, while kinds 8 to 10 unwrap request with them.
      if (state8.session.kind2 == 7) {
        iv.appendBuffer(result);
      } else {
        KeyWrap wrapper = new KeyWrap();
        try {
          byte[] unwrapped = wrapper.unwrap(result.toBytes(), state8.request.toBytes(), 0, state8.request.length());
          iv.setData(unwrapped);
        } catch (Exception e) {
          throw new CodecException(e, 115, StringPool.get(2053, 43, 50));
        }
      }
      AesCcmCipher cipher = new AesCcmCipher();
      data = cipher.decrypt(iv.toBytes(), state8);
    } else {
      throw new CodecException(104, StringPool.get(1357, 32, 63));
    }
    // A null result writes nothing.
    if (data != null) {
      try {
        outStream.write(data, 0, data.length);
      } catch (IOException e) {
        throw new CodecException(e, 112, StringPool.get(1389, 19, 68));
      }
    }
  }
  /**
   * For mode 0 the session header comes first, then request, response, challenge and errors, each
   * encoded by writeDeflated and separated by dots, giving the five parts parseHeader expects.
   * Empty request, response or errors leave their part empty, while challenge is always encoded.
   * The whole text goes to outStream, and any other header mode throws code 116.
   */
  public final void writeHeader(ThreeDSSessionState state8) {
    ByteBuffer result = new ByteBuffer();
    if (headerMode == 0)
    {
      state8.session.writeTo(result);
      result.appendChar('.');
      if (state8.request.length() > 0)
        StringDecoder.writeDeflated(state8.request.toBytes(), 0, state8.request.length(), result);
      result.appendChar('.');
      if (state8.response.length() > 0)
        StringDecoder.writeDeflated(state8.response.toBytes(), 0, state8.response.length(), result);
      result.appendChar('.');
      StringDecoder.writeDeflated(state8.challenge.toBytes(), 0, state8.challenge.length(), result);
      result.appendChar('.');
      if (state8.errors.length() > 0)
        StringDecoder.writeDeflated(state8.errors.toBytes(), 0, state8.errors.length(), result);
      try {
        outStream.write(result.toBytes(), 0, result.length());
      } catch (IOException e) {
        throw new CodecException(e, 112, StringPool.get(1444, 19, 3));
      }
      return;
    }
    throw new CodecException(116, StringPool.get(1408, 36, 56));
  }
  @Override
  public String applyOption(PropertyKey keyVal) throws CodecException {
    if (keyVal.isKey(StringPool.get(739, 19, 127))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(headerMode).toString();
      this.headerMode = keyVal.getIntValue();
    } else if (keyVal.isKey(StringPool.get(758, 10, 27))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(iterations).toString();
      this.iterations = keyVal.getIntValue();
    } else if (keyVal.isKey(StringPool.get(768, 15, 106))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(bufferSize).toString();
      this.bufferSize = keyVal.getIntValue();
    } else if (keyVal.isKey(StringPool.get(783, 28, 37))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(closeInput).toString();
      this.closeInput = keyVal.getBoolean();
    } else if (keyVal.isKey(StringPool.get(811, 29, 5))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(closeOutput).toString();
      this.closeOutput = keyVal.getBoolean();
    } else if (keyVal.isKey(StringPool.get(840, 20, 105))) {
      // Reading this option maps the session label: empty gives 0, EolMarker.TEXT gives 1, and
      // anything else throws code 102; writing goes through setEol.
      if (keyVal.bare) {
        StringBuilder builder = MessageBuilder.newBuilder("");
        int value;
        ByteBuffer cmp = MessageBuilder.fromString(state8.session.getLabel());
        if (cmp.length() <= 0) {
          value = 0;
        } else {
          if (cmp.equalsText(EolMarker.TEXT)) {
            value = 1;
          } else {
            throw new CodecException(102, StringPool.get(1796, 34, 60));
          }
        }
        return builder.append(value).toString();
      }
      this.setEol(keyVal.getIntValue());
    } else if (keyVal.isKey(StringPool.get(860, 10, 60))) {
      if (keyVal.bare) {
        return state8.session.payload.toText();
      }
      // Payload and extra data are stored through unwrapValue and later feed encryptBlock's
      // derivation inputs.
      BlockRecord session = state8.session;
      BlockRecord.unwrapValue(keyVal.value, session.payload);
    } else if (keyVal.isKey(StringPool.get(870, 10, 71))) {
      if (keyVal.bare) {
        return state8.session.extraData.toText();
      }
      BlockRecord session = state8.session;
      BlockRecord.unwrapValue(keyVal.value, session.extraData);
    } else if (keyVal.isKey(StringPool.get(880, 16, 44))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(strict2).toString();
      this.strict2 = keyVal.getBoolean();
    } else if (keyVal.isKey(StringPool.get(896, 11, 37))) {
      if (keyVal.bare)
        return MessageBuilder.newBuilder("").append(keyIndex).toString();
      this.keyIndex = keyVal.getIntValue();
    } else {
      if (keyVal.isKey(StringPool.get(907, 9, 8)) && keyVal.bare) {
        return MessageBuilder.newBuilder("").append(state8.session.toString()).toString();
      }
      return super.applyOption(keyVal);
    }
    return "";
  }
  @Override
  public void onResult(int level, String message)
  {
    // Forwards to the listener when one was given; otherwise the result is dropped.
    Reporter listener = this.listener;
    if (listener != null) listener.reportCode(level, message);
  }
  /**
   * Five dot-separated parts are read as an envelope from writeHeader. The first part is decoded
   * and parsed as a JSON header whose members set session fields, and the other four fill request,
   * response, challenge and errors. Other non-empty text is tried as a whole JSON document: a
   * parse failure throws code 101, and success still throws code 116 after setting headerMode to
   * 1. Empty text throws code 116.
   */
  public final void parseHeader(String text, ThreeDSSessionState state8) {
    if (text.length() > 0) {
      PartList parts = new PartList();
      StringDecoder.splitParts(text, parts);
      if (parts.count() == 5) {
        this.headerMode = 0;
        String encodedHeader = parts.get(0);
        BlockRecord session = state8.session;
        ByteBuffer headerText = new ByteBuffer();
        // Earlier extras and session fields are cleared so nothing from a previous header
        // survives.
        this.extras.clear();
        session.reset2();
        session.setRawData(encodedHeader);
        StringDecoder.decodeInto(encodedHeader, headerText);
        int index = 1;
        ByteBuffer path = new ByteBuffer();
        ByteBuffer decoded = new ByteBuffer();
        JsonWriter reader = new JsonWriter(null, new Object());
        reader.pendingName = headerText.toText();
        reader.setStrict(true);
        reader.setIndent(1);
        reader.setSlashEscaping(true);
        reader.loadInput();
        path.setText(StringPool.get(1602, 9, 110));
        // visits the header members one after another by position
        for (boolean found = reader.matchesKey(path.toText()); found; found = reader.matchesKey(path.toText())) {
          ByteBuffer key = new ByteBuffer();
          key.setText(reader.getErrorMessage());
          String value = reader.getErrorDetail();
          int type = reader.getErrorCode();
          // Every member, known or not, is recorded in extras and reported to the listener before
          // it is interpreted.
          EncodedRecord.appendAttribute(this.extras, key.toText(), value, type);
          String keyText = key.toText();
          Reporter listener = this.listener;
          if (listener != null)
            listener.onHeaderEntry(keyText, value, type);
          if (key.equalsText(StringPool.get(1611, 3, 49))) {
            ByteBuffer cmp = MessageBuilder.fromString(value);
            // Kind names map to 0 through 16; an unknown name becomes -1 and throws code 104 with
            // the value appended.
            session.kind2 = cmp.equalsText(BlockRecord.KIND_NAME_0) ? 0
                : cmp.equalsText(BlockRecord.KIND_NAME_1) ? 1
                : cmp.equalsText(BlockRecord.KIND_NAME_2) ? 2
                : cmp.equalsText(BlockRecord.KIND_NAME_3) ? 3
                : cmp.equalsText(BlockRecord.KIND_NAME_4) ? 4
                : cmp.equalsText(BlockRecord.KIND_NAME_5) ? 5
                : cmp.equalsText(BlockRecord.KIND_NAME_6) ? 6
                : cmp.equalsText(BlockRecord.KIND_NAME_7) ? 7
                : cmp.equalsText(BlockRecord.KIND_NAME_8) ? 8
                : cmp.equalsText(BlockRecord.KIND_NAME_9) ? 9
                : cmp.equalsText(BlockRecord.KIND_NAME_10) ? 10
                : cmp.equalsText(BlockRecord.KIND_NAME_11) ? 11
                : cmp.equalsText(BlockRecord.KIND_NAME_12) ? 12
                : cmp.equalsText(BlockRecord.KIND_NAME_13) ? 13
                : cmp.equalsText(BlockRecord.KIND_NAME_14) ? 14
                : cmp.equalsText(BlockRecord.KIND_NAME_15) ? 15
                : cmp.equalsText(BlockRecord.KIND_NAME_16) ? 16 : -1;
            if (session.kind2 == -1) {
              ByteBuffer message = new ByteBuffer();
              message.appendText(StringPool.get(1614, 41, 113));
              message.appendText(value);
              throw new CodecException(104, message.toText());
            }
          } else if (key.equalsText(StringPool.get(1655, 3, 25))) {
            ByteBuffer cmp = MessageBuilder.fromString(value);
            int variant;
            // Variant names map to 0 through 5 and go through setVariant; an unknown name gives -1
            // and throws code 103.
            if (cmp.equalsText(BlockRecord.VARIANT_NAME_0)) {
              variant = 0;
            } else if (cmp.equalsText(BlockRecord.VARIANT_NAME_1)) {
              variant = 1;
            } else if (cmp.equalsText(BlockRecord.VARIANT_NAME_2)) {
              variant = 2;
            } else if (cmp.equalsText(BlockRecord.VARIANT_NAME_3)) {
              variant = 3;
            } else if (cmp.equalsText(BlockRecord.VARIANT_NAME_4)) {
              variant = 4;
            } else if (cmp.equalsText(BlockRecord.VARIANT_NAME_5)) {
              variant = 5;
            } else {
              variant = -1;
            }
            session.setVariant(variant);
            if (session.variant == -1) {
              ByteBuffer message = new ByteBuffer();
              message.appendText(StringPool.get(1658, 43, 33));
              message.appendText(value);
              throw new CodecException(103, message.toText());
            }
          } else if (key.equalsText(StringPool.get(1701, 3, 7))) {
            session.setSize(value);
          } else if (key.equalsText(StringPool.get(1704, 3, 82))) {
            session.setName(value);
          } else if (key.equalsText(StringPool.get(1707, 4, 18))) {
            session.setKind(value);
          } else if (key.equalsText(StringPool.get(1711, 3, 72))) {
            session.setNumber(value);
          } else if (key.equalsText(StringPool.get(1714, 3, 49))) {
            session.setCode(value);
          } else if (key.equalsText(StringPool.get(1717, 3, 120))) {
            session.setLabel(value);
          } else if (key.equalsText(StringPool.get(1720, 3, 123))) {
            session.setSalt(value);
          } else if (key.equalsText(StringPool.get(1723, 3, 71))) {
            session.setFlags(value);
          } else if (key.equalsText(StringPool.get(1726, 3, 77))) {
            session.setLabel2(value);
          } else if (key.equalsText(StringPool.get(1729, 8, 44))) {
            session.setDigest(value);
          } else if (key.equalsText(StringPool.get(1737, 3, 54))) {
            session.setWidth(value);
          } else if (key.equalsText(StringPool.get(1740, 3, 62))) {
            // Binary members are decoded before storing, and the shared decoded buffer is cleared
            // first so bytes from earlier members do not leak in.
            decoded.clear();
            StringDecoder.decodeInto(value, decoded);
            session.setBuffer(decoded.toBytes());
          } else if (key.equalsText(StringPool.get(1743, 3, 97))) {
            // A non-numeric counter throws NumberFormatException from Integer.parseInt, not a
            // CodecException.
            session.setCounter(Integer.parseInt(value));
          } else if (key.toText().equals("iv")) {
            decoded.clear();
            StringDecoder.decodeInto(value, decoded);
            session.setIv(decoded.toBytes());
          } else if (key.equalsText(StringPool.get(1746, 3, 97))) {
            decoded.clear();
            StringDecoder.decodeInto(value, decoded);
            session.setNonce(decoded.toBytes());
          } else if (key.equalsText(StringPool.get(1749, 3, 87))) {
            decoded.clear();
            StringDecoder.decodeInto(value, decoded);
            byte[] bytes = decoded.toBytes();
            session.payload.setData(bytes);
          } else if (key.equalsText(StringPool.get(1752, 3, 113))) {
            decoded.clear();
            StringDecoder.decodeInto(value, decoded);
            session.setExtraData(decoded.toBytes());
          } else if (key.equalsText(StringPool.get(1755, 3, 119))) {
            // The key-state member is read by the reader into session.keys, which processOutput
            // later requires.
            BlockRecord.readKeyBlock(reader, session.keys);
          } else {
            // Unrecognised members are kept as session attributes.
            session.addAttribute(key.toText(), value, type);
          }
          int next = ++index;
          path.setText(StringPool.get(1758, 4, 11));
          path.appendInt(next);
          path.appendChar(']');
        }
        String description = session.name.toString();
        String kindName = session.getKindName();
        Reporter listener = this.listener;
        if (listener != null)
          listener.onHeaderParsed(description, kindName);
        state8.request.clear();
        // The remaining four parts are decoded into the matching buffers in writeHeader's order.
        StringDecoder.decodeInto(parts.get(1), state8.request);
        state8.response.clear();
        StringDecoder.decodeInto(parts.get(2), state8.response);
        state8.challenge.clear();
        StringDecoder.decodeInto(parts.get(3), state8.challenge);
        state8.errors.clear();
        StringDecoder.decodeInto(parts.get(4), state8.errors);
        // The session must report its required fields as present, or code 111 is thrown.
        if (state8.session.hasRequired())
          return;
        throw new CodecException(111, StringPool.get(1548, 54, 1));
      }
      JsonWriter reader = new JsonWriter(this, this);
      reader.pendingName = text;
      reader.setStrict(true);
      try {
        reader.loadInput();
      } catch (CodecException e) {
        // A parse failure is reported as code 101 without the cause.
        throw new CodecException(101, StringPool.get(1480, 34, 66));
      }
      // Text that parses as JSON is recognised but not handled: headerMode becomes 1 and code 116
      // is thrown.
      this.headerMode = 1;
      throw new CodecException(116, StringPool.get(1514, 34, 72));
    }
    throw new CodecException(116, StringPool.get(1463, 17, 125));
  }
}
