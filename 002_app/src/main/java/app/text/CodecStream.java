/*
 * Runs a configurable symmetric cipher over a stream, encrypting or decrypting from a byte array
 * or file into a byte array or file. Settings arrive through public fields and handleProperty. On
 * the first chunk, codeBlock calls runCoder, which builds the cipher spec, the key (taken as given
 * or derived from a password), the IV or nonce, the associated data and the encryptor. codeBlock
 * then buffers input, reads an embedded IV from the start and a tag from the end, feeds whole
 * units to the encryptor, and finishes on its final call. processAll drives this over 262144-byte
 * chunks between openStreams and closeStreams. The phase field links the calls: 0 means not
 * started, 1 means collecting an embedded IV, 2 means encrypting and 3 means decrypting; reset
 * returns it to 0 so the next chunk starts a fresh run.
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
import java.util.Locale;

/**
 * All configuration and per-run state sit in mutable public fields. One instance therefore handles
 * one stream at a time, and a new run starts only after reset or a final codeBlock call.
 */
public class CodecStream extends SdkStreamBase {
   /**
    * Selects the cipher family in createCoder; values 0 to 12 are accepted and any other value
    * makes createCoder throw code 101.
    */
   public int algorithm;
   /**
    * Replaced by createCoder and setFormat, and again in runCoder when the coder kind is
    * authenticated.
    */
   public CipherSpec2 cipherSpec;
   /**
    * IV bytes from password derivation, setPackedData, or the head of the input when embedIv is
    * set while decrypting; runCoder appends them to iv.
    */
   public ByteBuffer derivedIv = new ByteBuffer();
   public ByteBuffer iv = new ByteBuffer();
   public ByteBuffer key = new ByteBuffer();
   public ByteBuffer inputData = new ByteBuffer();
   public ByteBuffer outputData = new ByteBuffer();
   public ByteBuffer inputFile = new ByteBuffer();
   public ByteBuffer outputFile = new ByteBuffer();
   public ByteBuffer password = new ByteBuffer();
   /**
    * Padding selector in the range 0..4, translated by setCoderMode into the spec's own numbering.
    */
   public int paddingMode;
   /**
    * Mode selector translated by setMethodOption; 6 with algorithm 0 selects block mode and 9 with
    * algorithm 0 selects sector mode.
    */
   public int cipherMode;
   public InputStream input = null;
   public OutputStream output = null;
   public BlockEncryptor encryptor;
   /**
    * Output of a single codeBlock call, reset at the start of each call.
    */
   public KeyHolder resultBuffer = new KeyHolder();
   /**
    * Input that is not yet processed; it persists between codeBlock calls so that the last unit
    * and any tag can be held back for the final call.
    */
   public KeyHolder accBuf = new KeyHolder();
   public int phase;
   /**
    * Size used for percentages in reportProgress; it is -1 when the size could not be read, and
    * reportProgress then reports no percentage.
    */
   public long totalSize;
   public long processedSize;
   public boolean overwrite;
   public boolean encodeOutput;
   /**
    * Used as the nonce for algorithm 11 without aeadMode, and as the sequence when aeadMode is
    * set.
    */
   public long initialCounter;
   public int subAlgorithm = 0;
   public int blockLength;
   public int macTagLength;
   public ByteBuffer aad = new ByteBuffer();
   public ByteBuffer tag = new ByteBuffer();
   public ByteBuffer aadHex = new ByteBuffer();
   public ByteBuffer tagHex = new ByteBuffer();
   /**
    * Tag size in bits, default 128; codeBlock works in bytes, so 128 gives 16 tag bytes.
    */
   public int tagBits;
   /**
    * Key of the last block-mode encryption; runCoder compares it with the current key and IV to
    * refuse a repeat.
    */
   public ByteBuffer lastKey = new ByteBuffer();
   public boolean aeadMode;
   public int variant;
   public int rounds;
   public int sectorSize;
   public long sectorNumber;
   public ProgressReporter listener = null;
   /**
    * Whether closeStreams closes input; openStreams sets it to true for a stream it opens itself,
    * or to closeInputAfterUse for a stream supplied by the caller.
    */
   public boolean closeInput = false;
   public boolean closeOutput = false;
   public boolean closeInputAfterUse;
   public boolean closeOutputAfterUse;
   /**
    * Block size override in bits; 0 means the spec's own size is used, as in getOutputChecksum.
    */
   public int blockBits;
   /**
    * Key size override in bits; 0 means the spec's own size is used, as in getInputChecksum.
    */
   public int keyBits;
   public ByteBuffer kdfName = new ByteBuffer();
   public ByteBuffer saltText = new ByteBuffer();
   public boolean embedIv;
   public boolean embedTag;
   /**
    * Derivation iteration count; -1 lets runCoder choose 10 or 10000 depending on the derivation
    * name.
    */
   public int iterations;
   public boolean altImplementation;
   public int nonceLength;

   /**
    * Keeps the callback only when it is a ProgressReporter, so any other object results in no
    * progress or message reports.
    */
   public CodecStream(Object callback, Object props) {
      super(props);
      if (callback instanceof ProgressReporter) {
         this.listener = (ProgressReporter) callback;
      }

      // algorithm must be set before createCoder runs below, because createCoder switches on it to
      // build the first cipherSpec.
      this.algorithm = 0;
      this.embedIv = false;
      this.embedTag = false;
      this.altImplementation = false;
      this.aeadMode = false;
      this.closeInputAfterUse = true;
      this.closeOutputAfterUse = true;
      this.blockBits = 0;
      this.keyBits = 0;
      this.nonceLength = 12;
      this.rounds = 20;
      this.sectorSize = 512;
      this.sectorNumber = 0L;
      this.setKdfName(StringDecoder.decodeMessage(0, 3, 75));
      this.createCoder();
      this.reset();
      this.inputData.clear();
      this.outputData.clear();
      this.inputFile.clear();
      this.outputFile.clear();
      this.resultBuffer.reset();
      this.accBuf.reset();
      this.key.clear();
      this.derivedIv.clear();
      this.iv.clear();
      this.lastKey.clear();
      this.password.clear();
      this.saltText.clear();
      this.aad.clear();
      this.tag.clear();
      this.aadHex.clear();
      this.tagHex.clear();
      // closeInput and closeOutput are still false here, so this call closes nothing.
      this.closeStreams();
      this.totalSize = 0L;
      this.processedSize = 0L;
      this.tagBits = 128;
      this.overwrite = false;
      this.encodeOutput = false;
      this.paddingMode = 0;
      this.cipherMode = 0;
      this.initialCounter = 0L;
      this.macTagLength = 0;
      this.blockLength = 64;
      this.subAlgorithm = 0;
      this.iterations = -1;
      this.variant = 1;
      this.paddingMode = 0;
   }

   /**
    * Lowercases kdfName using the root locale, so the result does not change with the default
    * locale. The name is accepted when it starts with one marker and also contains one of seven
    * others, or when it contains any of three further markers. Any other name throws code 101.
    */
   public final void validatePassword() {
      ByteBuffer name = new ByteBuffer();
      name.setText(this.kdfName.toString());
      name.setText(name.toString().toLowerCase(new Locale("")));
      if (name.indexOf(StringDecoder.decodeMessage(1111, 4, 22)) == 0
            && (name.indexOf(StringDecoder.decodeMessage(1115, 9, 84)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1124, 4, 105)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1128, 3, 45)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1131, 6, 32)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1137, 6, 123)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1143, 6, 15)) >= 0
               || name.indexOf(StringDecoder.decodeMessage(1149, 6, 85)) >= 0)
         || name.contains(StringDecoder.decodeMessage(1155, 4, 100))
         || name.contains(StringDecoder.decodeMessage(1159, 3, 119))
         || name.contains(StringDecoder.decodeMessage(1162, 3, 32))) {
         return;
      }

      throw new CodecException(101, StringDecoder.decodeMessage(1165, 29, 74));
   }

   /**
    * Passes a key size in bits to the spec and turns a CryptoException into code 108; runCoder
    * calls it with keyBits, and with 256 for the alternative block-mode spec.
    */
   public void setCoderOption(int value) {
      try {
         this.cipherSpec.setDataLength(value);
      } catch (CryptoException e) {
         throw new CodecException(108, StringDecoder.decodeMessage(44, 41, 126));
      }
   }

   public final boolean isBlockMode() {
      return this.cipherMode == 6 && this.algorithm == 0;
   }

   /**
    * Resets phase so that the next codeBlock call runs runCoder again for the new data.
    */
   public void setInputData(byte[] inData) {
      this.reset();
      this.inputData.setBytes(inData);
   }

   /**
    * Closes only the streams that openStreams marked for closing. When output is an in-memory
    * stream, its bytes are first copied into outputData, which is what getOutputBytes later
    * returns. Both fields are set to null after closing, so the next openStreams opens fresh
    * streams.
    */
   public final void closeStreams() {
      try {
         if (this.closeInput && this.input != null) {
            this.input.close();
            this.input = null;
         }

         if (this.closeOutput && this.output != null) {
            if (this.output instanceof ByteArrayOutputStream) {
               this.outputData.setBytes(((ByteArrayOutputStream) this.output).toByteArray());
            }

            this.output.close();
            this.output = null;
         }
      } catch (IOException e) {
         throw new CodecException(304, StringDecoder.decodeMessage(751, 19, 77));
      }
   }

   /**
    * Returns the key size in bits: keyBits when it is non-zero, otherwise the size reported by the
    * current spec.
    */
   public int getInputChecksum() {
      int bits;
      if ((bits = this.keyBits) == 0) {
         bits = this.computeInputChecksum();
      }

      return bits;
   }

   /**
    * Reads the spec's key size in bits; a CryptoException becomes code 108.
    */
   public int computeInputChecksum() {
      try {
         return RandomBytes.getBitLength(this.cipherSpec);
      } catch (CryptoException e) {
         throw new CodecException(108, StringDecoder.decodeMessage(3, 41, 108));
      }
   }

   /**
    * Checks for an existing output file before opening anything, so a refusal with code 111 leaks
    * no stream; the check is skipped when the caller supplied an output stream or overwrite is
    * set. Input comes from the supplied stream, otherwise from inputFile, otherwise from a copy of
    * inputData. totalSize takes the file length for files and available() for other streams. If
    * reading the size throws, totalSize becomes -1.
    */
   public final void openStreams() {
      this.processedSize = 0L;
      this.totalSize = 0L;
      if (this.output == null && this.outputFile.length() > 0 && !this.overwrite && StringDecoder.fileExists(this.outputFile.toString())) {
         throw new CodecException(111, StringDecoder.decodeMessage(640, 49, 63));
      }

      this.closeOutput = false;
      this.closeInput = false;
      boolean fromFile = false;
      if (this.input == null) {
         this.closeInput = true;
         if (this.inputFile.length() > 0) {
            fromFile = true;

            try {
               this.input = new FileInputStream(this.inputFile.toString());
            } catch (FileNotFoundException e) {
               throw new CodecException(305, MessageBuilder.appendError(e, new StringBuilder().append(StringDecoder.decodeMessage(689, 31, 95))));
            }
         } else {
            this.input = new ByteArrayInputStream(this.inputData.toBytes());
         }
      } else {
         // A stream supplied by the caller is closed only when closeInputAfterUse allows it.
         this.closeInput = this.closeInputAfterUse;
      }

      try {
         if (fromFile) {
            this.totalSize = StringDecoder.fileLength(this.inputFile.toString());
         } else {
            this.totalSize = this.input.available();
         }
      } catch (Exception e) {
         this.totalSize = -1L;
      }

      if (this.output == null) {
         this.closeOutput = true;
         if (this.outputFile.length() > 0) {
            try {
               this.output = new FileOutputStream(this.outputFile.toString());
            } catch (FileNotFoundException e) {
               throw new CodecException(306, MessageBuilder.appendError(e, new StringBuilder().append(StringDecoder.decodeMessage(720, 31, 77))));
            }
         } else {
            // With neither a supplied stream nor an output file, output goes to memory, and
            // closeStreams copies it into outputData.
            this.output = new ByteArrayOutputStream();
         }
      } else {
         this.closeOutput = this.closeOutputAfterUse;
      }
   }

   public void encode() {
      this.processAll(true);
   }

   public final boolean isSectorMode() {
      return this.cipherMode == 9 && this.algorithm == 0;
   }

   public final int computeOutputChecksum() {
      return RandomBytes.getBlockBitLength(this.cipherSpec);
   }

   /**
    * Modes 5 and 7 get a feedback size of 8 bits; modes 2 and 3 get a feedback size equal to the
    * whole block size, for example 128 bits for a 128-bit block. Other modes are left unchanged.
    */
   public final void applyStateTransition() {
      if (this.cipherMode == 5 || this.cipherMode == 7) {
         this.setFeedbackSize(8);
      } else if (this.cipherMode == 2 || this.cipherMode == 3) {
         this.setFeedbackSize(this.getOutputChecksum());
      }
   }

   /**
    * Maps padding option 0→2, 1→3, 2→1, 3→4 and 4→5; any other option passes -1 to the spec. reset
    * makes the next codeBlock call reinitialise.
    */
   public final void setCoderMode(int option) {
      this.reset();
      int mode = -1;
      if (option == 0) {
         mode = 2;
      } else if (option == 1) {
         mode = 3;
      } else if (option == 2) {
         mode = 1;
      } else if (option == 3) {
         mode = 4;
      } else if (option == 4) {
         mode = 5;
      }

      RandomBytes.setBlockSize(this.cipherSpec, mode);
   }

   public int getOutputChecksum() {
      int bits;
      if ((bits = this.blockBits) == 0) {
         bits = this.computeOutputChecksum();
      }

      return bits;
   }

   @Override
   public void reportMessage(int code, String message) {
      ProgressReporter reporter;
      if ((reporter = this.listener) != null) {
         reporter.onMessage(code, message);
      }
   }

   public void addRawInput(byte[] inData) {
      this.aad.setBytes(inData);
   }

   /**
    * Returns the IV length in bytes. Block mode always uses 12 and algorithm 11 uses nonceLength.
    * For algorithm 12, variant 0 gives 8 and variant 1 gives 24; any other variant falls through
    * to bits/8. For example, a 128-bit block gives 16.
    */
   public int blockSizeFor(int bits) {
      int size;
      if (this.isBlockMode()) {
         size = 12;
      } else {
         int current;
         if ((current = this.algorithm) == 11) {
            size = this.nonceLength;
         } else {
            if (current == 12) {
               if ((current = this.variant) == 0) {
                  return 8;
               }

               if (current == 1) {
                  return 24;
               }
            }

            size = bits / 8;
         }
      }

      return size;
   }

   public final void reset() {
      this.phase = 0;
   }

   /**
    * Reads until read() returns 0 or less, and passes each chunk through codeBlock with finalBlock
    * false. When encrypting with encodeOutput, each chunk of ciphertext is converted by
    * writeEncodedBytes before it is written. When decrypting with encodeOutput, each input chunk
    * is converted by HeaderEncoder before it is decrypted.
    */
   public final void processAll(boolean dir) {
      byte[] buffer = new byte[262144];
      ByteBuffer encoded = new ByteBuffer();
      this.openStreams();

      try {
         int read;
         do {
            read = this.input.read(buffer);
            if (read > 0) {
               if (this.encodeOutput) {
                  encoded.clear();
                  if (dir) {
                     byte[] coded = this.codeBlock(dir, buffer, read, false);
                     StringDecoder.writeEncodedBytes(coded, coded.length, encoded);
                     this.output.write(encoded.toBytes(), 0, encoded.length());
                  } else {
                     encoded.append(HeaderEncoder.encodeWithModeRange(8, buffer, 0, read));
                     this.output.write(this.codeBlock(dir, encoded.toBytes(), encoded.length(), false));
                  }
               } else {
                  this.output.write(this.codeBlock(dir, buffer, read, false));
               }
            }

            // Also called with a read of 0 or -1 at the end of input; reportProgress ignores sizes
            // that are not positive.
            this.reportProgress(read);
         } while (read > 0);

         // When decrypting, phase 3 means runCoder has run. It stays unset if the input was empty
         // or shorter than the embedded IV, and that case throws code 112, except for algorithm 6.
         if (read <= 0 && !dir && (this.phase != 3 && this.algorithm != 6)) {
            throw new CodecException(112, StringDecoder.decodeMessage(1039, 22, 122));
         }

         // The final call with no new data flushes the held-back unit through doFinal and, when
         // encrypting in an authenticated kind, adds the tag.
         byte[] last = this.codeBlock(dir, SdkStreamBase.emptyBytes, 0, true);
         if (this.encodeOutput && dir) {
            encoded.clear();
            StringDecoder.writeEncodedBytes(last, last.length, encoded);
         } else {
            encoded.setBytes(last);
         }

         this.output.write(encoded.toBytes(), 0, encoded.length());
      } catch (IOException e) {
         throw new CodecException(104, StringDecoder.decodeMessage(1061, 31, 43) + CodecException.messageOf(e));
      } finally {
         // Runs even when an error is thrown, so streams opened here are closed and in-memory
         // output is still copied into outputData.
         this.closeStreams();
      }
   }

   /**
    * Builds cipherSpec from algorithm. Algorithm 7 instead goes through setFormat, which accepts
    * subAlgorithm 0, 1 or 2 and throws code 101 for other values. Unknown algorithms also throw
    * code 101, and a CryptoException from the lookup keeps its message under the same code.
    */
   public void createCoder() {
      try {
         switch (this.algorithm) {
            case 0:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(473, 3, 116));
               break;
            case 1:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(501, 8, 1));
               break;
            case 2:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(516, 5, 104));
               break;
            case 3:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(476, 3, 40));
               break;
            case 4:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(479, 4, 18));
               break;
            case 5:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(483, 3, 26));
               break;
            case 6:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(486, 3, 92));
               break;
            case 7:
               if (this.subAlgorithm != 0 && (this.subAlgorithm != 1 && this.subAlgorithm != 2)) {
                  throw new CodecException(101, StringDecoder.decodeMessage(521, 21, 49));
               }

               this.setFormat(this.subAlgorithm);
               break;
            case 8:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(497, 4, 115));
               break;
            case 9:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(509, 7, 8));
               break;
            case 10:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(542, 8, 122));
               break;
            case 11:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(489, 8, 77));
               break;
            case 12:
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(550, 7, 34));
               break;
            default:
               throw new CodecException(101, StringDecoder.decodeMessage(557, 21, 38));
         }
      } catch (CryptoException e) {
         throw new CodecException(101, e.getMessage());
      }
   }

   /**
    * Algorithms 6, 11 and 12 report true. In that mode codeBlock passes on all buffered input at
    * once instead of holding back the last unit.
    */
   public final boolean isFilterMode() {
      boolean filter;
      if (this.algorithm != 6
         && this.algorithm != 11
         && this.algorithm != 12) {
         filter = false;
      } else {
         filter = true;
      }

      return filter;
   }

   /**
    * Each named property is read when request.isQuery is set, and returns its value as text.
    * Otherwise it is written, and the result is the empty string. Unmatched names, including the
    * block-size name in filter mode and the embed-IV name for algorithm 6, fall through to the
    * base class.
    */
   @Override
   public String handleProperty(PropertyKey request) {
      String result;
      if (request.is(StringDecoder.decodeMessage(97, 31, 54))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.closeInputAfterUse).toString();
         } else {
            this.closeInputAfterUse = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(128, 32, 112))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.closeOutputAfterUse).toString();
         } else {
            this.closeOutputAfterUse = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(160, 9, 73)) && !this.isFilterMode()) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.getOutputChecksum()).toString();
         } else {
            this.blockBits = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(169, 7, 19))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.getInputChecksum()).toString();
         } else {
            this.keyBits = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(176, 9, 70)) && this.algorithm != 6) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.embedIv).toString();
         } else {
            this.embedIv = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(185, 14, 12))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.embedTag).toString();
         } else {
            this.embedTag = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(199, 9, 79))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.blockLength).toString();
         } else {
            // Goes through setBlockSize so the new length also reaches the spec for subAlgorithm 1
            // or 2.
            this.setBlockSize(request.intValue());
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(208, 13, 118))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.macTagLength).toString();
         } else {
            this.macTagLength = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(221, 20, 11))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.kdfName.toString()).toString();
         } else {
            this.setKdfName(request.value);
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(241, 19, 65))) {
         if (request.isQuery) {
            result = super.handleProperty(request);
         } else {
            // The base class and the coder are updated only when the flag actually changes, and
            // createCoder then rebuilds cipherSpec for the new mode.
            if (SdkStreamBase.restrictedMode != request.boolValue()) {
               super.handleProperty(request);
               this.createCoder();
            }

            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(260, 10, 44))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.cipherMode).toString();
         } else {
            this.cipherMode = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(270, 15, 44))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.saltText.toString()).toString();
         } else {
            this.saltText.setText(request.value);
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(285, 24, 83)) || request.is(StringDecoder.decodeMessage(309, 21, 27))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.iterations).toString();
         } else {
            this.iterations = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(330, 18, 57))) {
         if (request.isQuery) {
            // If only raw bytes are held, aad is encoded into aadHex on first query, and later
            // queries reuse that text.
            if (this.aadHex.length() <= 0 && this.aad.length() > 0) {
               StringDecoder.writeEncodedBytes(this.aad.toBytes(), this.aad.length(), this.aadHex);
            }

            result = this.aadHex.toString();
         } else {
            this.aadHex.setText(request.value);
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(348, 7, 29))) {
         if (request.isQuery) {
            if (this.tagHex.length() <= 0 && this.tag.length() > 0) {
               StringDecoder.writeEncodedBytes(this.tag.toBytes(), this.tag.length(), this.tagHex);
            }

            result = this.tagHex.toString();
         } else {
            // The tag is cleared first, so a set replaces any earlier tag instead of adding to it.
            this.tag.clear();
            StringDecoder.writeHexString(request.value, this.tag);
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(355, 13, 2))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.tagBits).toString();
         } else {
            this.tagBits = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(368, 14, 92))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.initialCounter).toString();
         } else {
            this.initialCounter = request.longValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(382, 8, 113))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.nonceLength).toString();
         } else {
            this.nonceLength = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(390, 10, 42))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.aeadMode).toString();
         } else {
            this.aeadMode = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(400, 16, 124))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.getVariant()).toString();
         } else {
            this.variant = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(416, 11, 54))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.rounds).toString();
         } else {
            this.rounds = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(427, 14, 98))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.altImplementation).toString();
         } else {
            this.altImplementation = request.boolValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(441, 17, 81))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.sectorSize).toString();
         } else {
            this.sectorSize = request.intValue();
            result = "";
         }
      } else if (request.is(StringDecoder.decodeMessage(458, 15, 97))) {
         if (request.isQuery) {
            result = MessageBuilder.newBuilder("").append(this.sectorNumber).toString();
         } else {
            this.sectorNumber = request.longValue();
            result = "";
         }
      } else {
         result = super.handleProperty(request);
      }

      return result;
   }

   /**
    * Prepares the coder for one run, in this order: checks that apply in restricted mode; settings
    * specific to each algorithm; the spec for authenticated kinds; mode and padding; size
    * overrides; the key from a password; the reuse check; key and IV; associated data and tag; and
    * last the encryptor or decryptor. In restricted mode only algorithms 0 and 8 are allowed,
    * modes 2 and 4 are refused, and a password requires one of five derivation name prefixes; all
    * of these throw code 501.
    */
   public final void runCoder(boolean dir) {
      if (SdkStreamBase.restrictedMode) {
         if (this.algorithm != 0 && this.algorithm != 8) {
            throw new CodecException(501, StringDecoder.decodeMessage(1237, 37, 108));
         }

         if (this.cipherMode == 4 || this.cipherMode == 2) {
            throw new CodecException(501, StringDecoder.decodeMessage(1274, 53, 100));
         }

         if (this.password.length() > 0
            && !this.kdfName.startsWith(StringDecoder.decodeMessage(1327, 9, 88))
            && !this.kdfName.startsWith(StringDecoder.decodeMessage(1336, 11, 102))
            && !this.kdfName.startsWith(StringDecoder.decodeMessage(1347, 11, 25))
            && !this.kdfName.startsWith(StringDecoder.decodeMessage(1358, 11, 23))
            && !this.kdfName.startsWith(StringDecoder.decodeMessage(1369, 4, 103))) {
            ByteBuffer message = new ByteBuffer();
            message.appendFormat(
               StringDecoder.decodeMessage(1373, 116, 34),
               new Object[]{this.kdfName.toString()}
            );
            message.append(StringDecoder.decodeMessage(1489, 6, 3));
            message.append(StringDecoder.decodeMessage(1495, 53, 53));
            throw new CodecException(501, message.toString());
         }
      }

      // For subAlgorithm 0, blocks larger than 2048 bits are refused with code 119 when
      // paddingMode is 0, 3 or 4.
      if (this.algorithm == 7) {
         if (this.subAlgorithm == 0
            && this.getOutputChecksum() > 2048
            && (this.paddingMode == 0 || this.paddingMode == 3 || this.paddingMode == 4)) {
            throw new CodecException(119, StringDecoder.decodeMessage(578, 20, 76));
         }

         this.setBlockSize(this.blockLength);
         if (this.subAlgorithm == 1) {
            ((CipherParams) this.cipherSpec).tagLength = this.macTagLength;
         }
      } else if (this.algorithm == 12) {
         ((SymmetricCipherSpec) this.cipherSpec).initialCounter = this.getVariant();

         try {
            ((SymmetricCipherSpec) this.cipherSpec).setRounds(this.rounds);
         } catch (CryptoException e) {
            throw new CodecException(130, StringDecoder.decodeMessage(598, 42, 9));
         }
      }

      // Kinds 0 and 1 count as authenticated. They replace cipherSpec with a dedicated spec, and
      // use setNonce, setIv and tag handling where the other kind uses plain setIv.
      boolean blockMode = this.isBlockMode();
      boolean authenticated = this.getCoderKind() != 2;

      if (authenticated) {
         try {
            if (blockMode) {
               if (!SdkStreamBase.restrictedMode && this.altImplementation) {
                  this.cipherSpec = RandomBytes.parseKeyWithSize(StringDecoder.decodeMessage(770, 7, 0), 3);
                  this.setCoderOption(256);
               } else {
                  this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(777, 7, 122));
               }
            } else {
               this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(784, 17, 103));
            }
         } catch (CryptoException e) {
            // a failed lookup keeps the previous cipher spec
         }
      } else if (this.algorithm == 0 && !SdkStreamBase.restrictedMode && this.altImplementation) {
         try {
            this.cipherSpec = RandomBytes.parseKeyWithSize(StringDecoder.decodeMessage(801, 3, 124), 3);
         } catch (CryptoException e) {
            throw new CodecException(101, e.getMessage());
         }
      }

      // Mode and padding are applied to whatever spec was just chosen. Both calls reset phase,
      // which is safe because codeBlock sets phase only after runCoder returns.
      this.setMethodOption(this.cipherMode);
      this.setCoderMode(this.paddingMode);
      // Overrides are applied only when they differ from the spec's own sizes, so a keyBits equal
      // to the default makes no call.
      if (this.needsInputChecksumReset()) {
         this.setCoderOption(this.keyBits);
      }

      if (this.needsOutputChecksumReset()) {
         this.setStrength(this.blockBits);
      }

      try {
         // Sizes are in bytes; for example, a 256-bit key gives 32, and a 128-bit block outside
         // block mode gives an IV of 16.
         int keyLength = this.getInputChecksum() / 8;
         int ivLength = this.blockSizeFor(this.getOutputChecksum());
         if (this.password.length() > 0) {
            byte[] keyBytes = new byte[keyLength];
            byte[] ivBytes = new byte[ivLength];
            this.validatePassword();
            ByteBuffer algorithmName = new ByteBuffer();
            algorithmName.setText(this.kdfName.toString());
            algorithmName.replace("-", "");
            algorithmName.replace("_", "");
            // The name loses its hyphens and underscores and is uppercased in the root locale
            // before it is used for the iteration choice and as the derivation algorithm.
            algorithmName.setText(algorithmName.toString().toUpperCase(new Locale("")));
            int iterationCount;
            if (this.iterations == -1) {
               iterationCount = 10;
               if (algorithmName.indexOf(StringDecoder.decodeMessage(804, 4, 111)) >= 0) {
                  iterationCount = 10000;
               }
            } else {
               iterationCount = this.iterations;
            }

            ByteBuffer salt = new ByteBuffer();
            // saltText is used only if it has at least two characters and both of the first two
            // are alphanumeric. It is converted through HeaderEncoder, and without it derivation
            // runs with no seed.
            if (this.saltText.length() >= 2
               && StringDecoder.isAlphanumeric(this.saltText.charAt(0))
               && StringDecoder.isAlphanumeric(this.saltText.charAt(1))) {
               salt.setBytes(HeaderEncoder.encodeWithMode(8, this.saltText.toBytes()));
            }

            KeyDerivation2 derivation = new KeyDerivation2();
            if (salt.length() > 0) {
               derivation.seed = salt.toBytes();
            }

            derivation.algorithm = algorithmName.toString();
            derivation.secret = this.password.toString();
            // One derivation call fills both the key and the IV buffers, so a password sets the
            // key and derivedIv together.
            derivation.deriveBytes(iterationCount, keyBytes, ivBytes, false);
            this.derivedIv.setBytesLength(ivBytes, ivLength);
            this.key.setBytesLength(keyBytes, keyLength);
         }

         // refuse to encrypt again with the same key and nonce
         if (blockMode
            && dir
            && this.iv.matchesPrefix(this.derivedIv.toBytes(), this.derivedIv.length())
            && this.lastKey.matchesPrefix(this.key.toBytes(), this.key.length())) {
            throw new CodecException(129, StringDecoder.decodeMessage(808, 39, 112));
         }

         // A key is required here, either set directly or derived from a password above; otherwise
         // code 102 is thrown.
         if (this.key.length() <= 0) {
            throw new CodecException(102, StringDecoder.decodeMessage(847, 17, 52));
         }

         RandomBytes.setIvBytes(this.cipherSpec, this.key.toBytes());
         // derivedIv is appended to any IV already held, not substituted for it.
         this.iv.append(this.derivedIv);
         // Modes other than 1 and 9, for algorithms other than 6, need an IV. When none is held,
         // decryption stops with code 103, and encryption fills iv with ivLength bytes through
         // writeEncodedInt.
         if (this.algorithm != 6 && this.cipherMode != 1 && this.cipherMode != 9 && this.iv.length() <= 0) {
            if (!dir) {
               throw new CodecException(103, StringDecoder.decodeMessage(864, 21, 53));
            }

            StringDecoder.writeEncodedInt(this.iv, ivLength);
         }

         if (this.iv.length() > 0) {
            if (authenticated) {
               // A nonce the spec rejects, for example one of the wrong length, throws code 123.
               if (!((AbstractKeyedCipher) this.cipherSpec).setNonce(this.iv.toBytes())) {
                  throw new CodecException(123, StringDecoder.decodeMessage(885, 52, 124));
               }
            } else {
               this.cipherSpec.setIv(this.iv.toBytes());
            }
         }

         this.applyStateTransition();
         if (authenticated) {
            // Text set through the AAD property replaces the raw aad bytes, but only if it passes
            // isHex; otherwise code 127 is thrown.
            if (this.aadHex.length() > 0) {
               if (!StringDecoder.isHex(this.aadHex.toString())) {
                  throw new CodecException(127, StringDecoder.decodeMessage(937, 39, 25));
               }

               this.aad.clear();
               StringDecoder.writeHexString(this.aadHex.toString(), this.aad);
            }

            ((AbstractKeyedCipher) this.cipherSpec).setIv(this.aad.toBytes());
            // On encryption in block mode the key is remembered for the reuse check. On decryption
            // a supplied tag goes to the spec. With no tag, tagBits above 0 and embedTag off,
            // decryption throws code 126 because there is nothing to verify against.
            if (dir) {
               if (blockMode) {
                  this.lastKey.setText(this.key.toString());
               }
            } else if (this.tag.length() > 0) {
               ((AbstractKeyedCipher) this.cipherSpec).additionalData = this.tag.toBytes();
            } else if (!this.embedTag && this.tagBits > 0) {
               throw new CodecException(126, StringDecoder.decodeMessage(976, 26, 26));
            }

            // A negative tagBits skips setting the tag size, leaving the spec's default in place.
            if (this.tagBits >= 0) {
               try {
                  ((AbstractKeyedCipher) this.cipherSpec).setKeySize(this.tagBits);
               } catch (CryptoException e) {
                  throw new CodecException(125, CodecException.messageOf(e));
               }
            }
         }

         if (!authenticated) {
            if (this.algorithm == 11) {
               ((CipherSpec) this.cipherSpec).nonce = this.initialCounter;
            }

            if (dir) {
               this.encryptor = this.cipherSpec.createEncryptor();
            } else {
               this.encryptor = this.cipherSpec.createDecryptor();
            }

            // In sector mode the encryptor is cast to NullTransform and given the sector size and
            // starting sector number.
            if (this.isSectorMode()) {
               NullTransform transform = (NullTransform) this.encryptor;
               transform.sectorSize = this.sectorSize;
               transform.sectorNumber = this.sectorNumber;
            }
         } else {
            if (this.aeadMode) {
               ((AesCipherSpec2) this.cipherSpec).sequence = this.initialCounter;
            }

            if (dir) {
               this.encryptor = ((AbstractKeyedCipher) this.cipherSpec).createEncryptor();
            } else {
               this.encryptor = ((AbstractKeyedCipher) this.cipherSpec).createDecryptor();
            }
         }
      } catch (CryptoException e) {
         throw new CodecException(e);
      }
   }

   public byte[] getOutputBytes() {
      return this.outputData.toBytes();
   }

   /**
    * Stores the length, then pushes it to the spec: as blockLength for subAlgorithm 2, or as
    * macLength for subAlgorithm 1. For other values it is only stored.
    */
   public void setBlockSize(int size) {
      this.blockLength = size;
      int current;
      if ((current = this.subAlgorithm) == 2) {
         ((BlockCipherFactory) this.cipherSpec).blockLength = this.blockLength;
      } else if (current == 1) {
         ((CipherParams) this.cipherSpec).macLength = this.blockLength;
      }
   }

   /**
    * Maps cipherMode to the spec's numbering; for example, both 2 and 5 become 3, and
    * applyStateTransition later sets their feedback sizes differently. Mode 6 returns without
    * touching the spec, because block mode uses its own spec. Unknown modes throw code 101.
    */
   public final void setMethodOption(int option) {
      this.reset();
      int mode;
      switch (option) {
         case 0:
            mode = 1;
            break;
         case 1:
            mode = 2;
            break;
         case 2:
         case 5:
            mode = 3;
            break;
         case 3:
         case 7:
            mode = 4;
            break;
         case 4:
            mode = 5;
            break;
         case 6:
            return;
         case 8:
            mode = 6;
            break;
         case 9:
            mode = 7;
            break;
         default:
            throw new CodecException(101, StringDecoder.decodeMessage(1092, 19, 103));
      }

      RandomBytes.setCounter(this.cipherSpec, mode);
   }

   /**
    * Kind 0 is block mode and kind 1 is algorithm 11 with aeadMode; runCoder and codeBlock treat
    * both as authenticated. Kind 2 is everything else.
    */
   public final int getCoderKind() {
      int kind;
      if (this.isBlockMode()) {
         kind = 0;
      } else if (this.algorithm == 11 && this.aeadMode) {
         kind = 1;
      } else {
         kind = 2;
      }

      return kind;
   }

   public void setKdfName(String name) {
      this.kdfName.setText(name);
   }

   /**
    * True only when a positive keyBits differs from the spec's size; 0 or a matching value means
    * no override.
    */
   public final boolean needsInputChecksumReset() {
      boolean reset;
      if (this.keyBits > 0 && this.keyBits != this.computeInputChecksum()) {
         reset = true;
      } else {
         reset = false;
      }

      return reset;
   }

   public final boolean needsOutputChecksumReset() {
      boolean reset;
      if (this.blockBits > 0 && this.blockBits != this.computeOutputChecksum()) {
         reset = true;
      } else {
         reset = false;
      }

      return reset;
   }

   /**
    * Returns the output for one chunk of input. The first call of a run collects any embedded IV
    * and calls runCoder. Each call adds the chunk to accBuf and processes whole units, holding
    * back what doFinal needs. With finalBlock set it completes the run and resets phase.
    */
   public final byte[] codeBlock(boolean dir, byte[] inData, int inLen, boolean finalBlock) {
      int tagLength = this.tagBits / 8;
      boolean blockMode = this.isBlockMode();
      boolean filterMode = this.isFilterMode();
      boolean authenticated = this.getCoderKind() != 2;

      this.resultBuffer.reset();
      // If phase says the run is going the other way, for example encrypting after a decryption,
      // the run restarts with phase 0.
      if ((this.phase == 2 || this.phase == 3) && this.phase != (!dir ? 3 : 2)) {
         this.phase = 0;
      }

      // Phase 1 belongs only to decryption, so an encryption call that finds it starts over.
      if (dir && this.phase == 1) {
         this.phase = 0;
      }

      // Unit length in bytes; for example, a 128-bit block gives 16, while sector mode works in
      // whole sectors of sectorSize bytes.
      int unitLength = this.getOutputChecksum() / 8;
      if (this.cipherMode == 9) {
         unitLength = this.sectorSize;
      }

      int ivLength = this.blockSizeFor(this.getOutputChecksum());
      if (this.phase == 0 || this.phase == 1) {
         // when decrypting, the IV is read from the start of the stream
         if (this.embedIv && !dir) {
            if (this.phase == 0) {
               this.derivedIv.clear();
               this.phase = 1;
            }

            int taken = 0;

            // IV bytes can span several chunks. With ivLength 16, a first chunk of 10 bytes
            // returns nothing and leaves phase at 1. A second chunk of 20 bytes then gives 6 IV
            // bytes and passes the other 14 on.
            while (this.derivedIv.length() < ivLength && taken < inLen) {
               this.derivedIv.append(inData[taken++]);
            }

            if (this.derivedIv.length() < ivLength) {
               return SdkStreamBase.emptyBytes;
            }

            inLen -= taken;
            byte[] rest = new byte[inLen];
            System.arraycopy(inData, taken, rest, 0, inLen);
            inData = rest;
         }

         // runCoder runs once per run, here, after any embedded IV has been read and before any
         // data is processed.
         this.runCoder(dir);
         this.accBuf.reset();
         // When encrypting with embedIv, the IV comes first in the output, so a decryption with
         // embedIv can read it back.
         if (this.embedIv && dir) {
            this.resultBuffer.set(this.iv.toBytes(), this.iv.length());
         }

         this.phase = !dir ? 3 : 2;
      }

      this.accBuf.append(inData, inLen);
      int processLength;
      if (blockMode && !dir && this.embedTag) {
         // Holds back the tag plus at least one unit for doFinal. With 100 buffered bytes, a
         // 16-byte tag and 16-byte units, ((100-16)/16-1)*16 = 64 bytes are processed and 36 are
         // kept.
         processLength = ((this.accBuf.length() - tagLength) / unitLength - 1) * unitLength;
      } else if (authenticated && !dir && this.embedTag) {
         processLength = ((this.accBuf.length() - this.tagBits / 8) / unitLength - 1) * unitLength;
      } else if (!filterMode && (this.cipherMode != 8 || this.paddingMode != 2)) {
         // Keeps the last full unit for padding in doFinal; mode 8 with paddingMode 2 is exempt.
         // With 40 bytes and 16-byte units, 16 bytes are processed and 24 are kept. With fewer
         // than two units the result is 0 or negative, and nothing is processed.
         processLength = (this.accBuf.length() / unitLength - 1) * unitLength;
      } else {
         processLength = this.accBuf.length();
      }

      if (processLength > 0) {
         try {
            byte[] processed = new byte[processLength];
            // Only the count the encryptor reports as written is added to the result, which can be
            // less than processLength.
            int written = this.encryptor.processBytes(this.accBuf.toBytes(), 0, processLength, processed, 0);
            this.resultBuffer.append(processed, written);
         } catch (Exception e) {
            throw new CodecException(105, CodecException.messageOf(e));
         }

         this.accBuf.truncate(processLength);
      }

      if (finalBlock) {
         int remaining = this.accBuf.length();
         // when decrypting, the tag is read from the end of the stream
         if (authenticated && !dir && this.embedTag) {
            // Input too short to hold the tag throws code 128 before doFinal runs.
            if (remaining < tagLength) {
               throw new CodecException(128, StringDecoder.decodeMessage(1002, 17, 4));
            }

            // The bytes from offset remaining onward are given to the decryptor through setIv, and
            // doFinal then sees only the data before them.
            remaining -= tagLength;
            ((IvCipher) this.encryptor).setIv(this.accBuf.getBlock(remaining));
         }

         try {
            byte[] last = this.encryptor.doFinal(this.accBuf.toBytes(), 0, remaining);
            this.resultBuffer.append(last, last.length);
         } catch (Exception e) {
            int code = CodecException.codeOf(e);
            // Code 2001 from the cipher is reported as code 128, the same code used for a missing
            // tag.
            if (code == 2001) {
               throw new CodecException(128, StringDecoder.decodeMessage(1019, 20, 87));
            }

            throw new CodecException(code, CodecException.messageOf(e));
         }

         // Resets phase so that the next codeBlock call starts a new run with runCoder.
         this.reset();
         // After authenticated encryption the tag is read from the encryptor. It is added to the
         // output only when embedTag is set, and is always kept in tag for later queries.
         if (authenticated && dir) {
            this.tag.clear();
            byte[] tagBytes = ((IvCipher) this.encryptor).getIv();
            if (this.embedTag) {
               this.resultBuffer.append(tagBytes);
            }

            this.tag.setBytesLength(tagBytes, tagBytes.length);
         }
      }

      return this.resultBuffer.toBytes();
   }

   /**
    * Adds only positive sizes. The percentage is -1 when totalSize is not positive and is capped
    * at 100; the product is computed as a long so large totals do not overflow. For example,
    * 262144 bytes of a 1000000-byte input gives 26.
    */
   public void reportProgress(long size) {
      if (size > 0L) {
         this.processedSize += size;
         int percent = -1;
         if (this.totalSize > 0L && (percent = (int) (this.processedSize * 100L / this.totalSize)) > 100) {
            percent = 100;
         }

         long processed = this.processedSize;
         ProgressReporter reporter;
         if ((reporter = this.listener) != null) {
            reporter.onProgress(processed, percent);
         }
      }
   }

   /**
    * Replaces derivedIv directly and resets phase; runCoder then appends these bytes to iv on the
    * next run.
    */
   public void setPackedData(byte[] inData) {
      this.reset();
      this.derivedIv.setBytes(inData);
   }

   public void setFeedbackSize(int size) {
      this.cipherSpec.setFeedbackSize(size);
   }

   public void decode() {
      this.processAll(false);
   }

   /**
    * Sets the block size in bits, and a CryptoException becomes code 107. The capacity of both IV
    * buffers is then resized to blockSizeFor of that size, and the feedback size is set to match.
    */
   public final void setStrength(int size) {
      try {
         this.cipherSpec.setBlockSize(size);
      } catch (CryptoException e) {
         throw new CodecException(107, StringDecoder.decodeMessage(1194, 43, 67));
      }

      int capacity = this.blockSizeFor(size);
      this.derivedIv.setCapacity(capacity);
      this.iv.setCapacity(capacity);
      this.cipherSpec.setFeedbackSize(size);
   }

   /**
    * Stores the value even when it is outside 0..2, in which case cipherSpec is left unchanged;
    * createCoder rejects such values before calling here.
    */
   public void setFormat(int value) {
      this.subAlgorithm = value;

      try {
         if (this.subAlgorithm == 0) {
            this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(85, 5, 108));
         } else if (this.subAlgorithm == 1) {
            this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(90, 4, 19));
         } else if (this.subAlgorithm == 2) {
            this.cipherSpec = RandomBytes.parsePublicKey(StringDecoder.decodeMessage(94, 3, 2));
         }
      } catch (CryptoException e) {
         throw new CodecException(101, e.getMessage());
      }
   }

   public int getVariant() {
      return this.variant;
   }
}
