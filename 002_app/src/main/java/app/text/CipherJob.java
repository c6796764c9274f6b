/*
 * Configures and runs a signature check over a stream, a file or an in-memory byte array, using a
 * CipherAdapter whose delegate is used as an EdDsaSigner or an AsymmetricCrypto. Callers set
 * options and keys through applyOption, storeKey and loadKeyInto, which fill the public buffers
 * and the three ParserState key slots. execute then picks a key with prepareStreams, opens the
 * sources with openStreams, feeds the data to the signer or a cipher engine, and compares the
 * result with the signature held in cipherInput. openStreams and closeStreams share the stream
 * fields and the close flags, so each open is paired with a close in a finally block. Progress and
 * results go to the optional EventListener2.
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

/**
 * Builds on SdkStreamBase, which supplies the fallback applyOption, the static secure switch, the
 * flags field and setMarked used below.
 */
public class CipherJob extends SdkStreamBase {

    /**
     * Engine wrapper that holds the current key and mode; applyOption replaces it when the secure
     * option changes value, so references to it must not be cached.
     */
    public CipherAdapter adapter;

    /**
     * Key slots: signingKeyState receives the private part only when one exists and is read by
     * flushOutput, while prepareStreams reads verifyKeyState or, on its fast path,
     * secondaryKeyState; storeKey fills all three.
     */
    public ParserState signingKeyState = new ParserState();
    public ParserState verifyKeyState = new ParserState();
    public ParserState secondaryKeyState = new ParserState();

    /**
     * Signature to check in execute, either raw bytes or hex text when reverseOrder is set.
     */
    public ByteBuffer cipherInput = new ByteBuffer();
    /**
     * Engine output produced by execute, or a value set earlier that execute uses when no input
     * source is configured.
     */
    public ByteBuffer plainOutput = new ByteBuffer();
    public ByteBuffer tempBuffer = new ByteBuffer();

    /**
     * Index from 0 to 9 that selects the engine name in execute and the signature label on the
     * secure path; the constructor starts it at 2.
     */
    public int algorithm;
    public int stage;
    /**
     * When true, signatures and processed data are handled as hex text and decoded before
     * verification.
     */
    public boolean reverseOrder;
    public ByteBuffer keyBuffer = new ByteBuffer();
    public ByteBuffer nameBuffer = new ByteBuffer();
    /**
     * Stored and reported by applyOption only; nothing else in this class reads blockLimit or
     * padding.
     */
    public int blockLimit;
    public int padding;
    /**
     * Receives the bytes of an in-memory output stream when closeStreams closes it.
     */
    public ByteBuffer digestSink = new ByteBuffer();
    public ByteBuffer outputFileName = new ByteBuffer();
    /**
     * Lets openStreams write over an output file that already exists.
     */
    public boolean skipCheck;

    public EventListener2 listener = null;

    /**
     * Streams set by the caller, or opened by openStreams when null; closeInput and closeOutput
     * record whether closeStreams should close them.
     */
    public InputStream input = null;
    public OutputStream output = null;
    public boolean closeOutput = false;
    public boolean keepOutput;
    public ByteBuffer inputFileName = new ByteBuffer();
    public ByteBuffer inputData = new ByteBuffer();
    /**
     * Progress counters that openStreams resets and addProgress advances; totalBytes is -1 when
     * the size could not be read.
     */
    public long totalBytes;
    public long bytesDone;
    /**
     * Key records parsed by parseRecord when the matching key slot is empty (inputHeader for
     * flushOutput, outputHeader for prepareStreams).
     */
    public KeyStoreEntry inputHeader = null;
    public KeyStoreEntry outputHeader = null;
    public boolean closeInput = false;
    public boolean useChecksum;

    /**
     * Option values set through applyOption; the ones filled by loadKeyInto hold decoded bytes
     * when the text starts like hex.
     */
    public ByteBuffer keyParam = new ByteBuffer();
    public ByteBuffer ivParam = new ByteBuffer();
    public ByteBuffer plainInput = new ByteBuffer();
    public ByteBuffer cipherOutput = new ByteBuffer();
    public ByteBuffer saltParam = new ByteBuffer();
    public ByteBuffer resultBuffer = new ByteBuffer();
    public ByteBuffer paramC = new ByteBuffer();
    public ByteBuffer paramD = new ByteBuffer();
    public ByteBuffer paramE = new ByteBuffer();
    public ByteBuffer paramF = new ByteBuffer();
    public ByteBuffer paramG = new ByteBuffer();
    public ByteBuffer paramH = new ByteBuffer();
    public ByteBuffer extraA = new ByteBuffer();
    public ByteBuffer extraB = new ByteBuffer();

    public int timeout;
    public boolean verbose2;

    /**
     * Any listener that is not an EventListener2 is dropped, leaving listener null so progress and
     * results go nowhere.
     */
    public CipherJob(Object listener, Object config) {
        super(config);
        if (listener instanceof EventListener2) {
            this.listener = ((EventListener2) listener);
        }
        ivParam.clear();
        keyParam.clear();
        plainInput.clear();
        saltParam.clear();
        cipherOutput.clear();
        paramC.clear();
        paramD.clear();
        paramE.clear();
        paramF.clear();
        paramG.clear();
        paramH.clear();
        timeout = 0;
        blockLimit = 256;
        padding = 0;
        useChecksum = true;
        keepOutput = true;
        verbose2 = false;
        // The adapter has to exist before setArmored below, which calls adapter.setTrusted.
        adapter = new CipherAdapter(StringDecoder.parseEncoded(StringPool.joinTripleA(111, 5, 88)));
        setArmored(false);
        adapter.reset();
        signingKeyState.clear();
        verifyKeyState.clear();
        secondaryKeyState.clear();
        plainOutput.clear();
        cipherInput.clear();
        tempBuffer.clear();
        inputData.clear();
        inputFileName.clear();
        outputFileName.clear();
        keyBuffer.clear();
        adapter.setLocked(false);
        // Both close flags are false at this point, so this call closes no stream and only leaves
        // the stream fields as they are.
        closeStreams();
        nameBuffer.setString(defaultMode);
        stage = 1;
        algorithm = 2;
        totalBytes = 0L;
        bytesDone = 0L;
        reverseOrder = false;
        skipCheck = false;
    }

    /**
     * Turns a stored key record into an EdxKey; any failure in KeyCodec2, including a result that
     * is not an EdxKey, becomes CodecException 121 without the original cause.
     */
    public static EdxKey parseRecord(KeyStoreEntry source) {
        try {
            return (EdxKey) KeyCodec2.encodeEcKey(source);
        } catch (Exception e) {
            throw new CodecException(121, StringPool.joinTripleA(575, 61, 124));
        }
    }

    /**
     * The mode lives in the adapter's count, so getMode reflects whichever key prepareStreams or
     * flushOutput loaded last.
     */
    public void setMode(int algorithm) {
        adapter.setCount(algorithm);
    }

    public int getMode() {
        return adapter.getCount();
    }

    /**
     * Decodes s as hex into the signer's key only when its first two characters pass
     * isAlphanumeric, for example "0a1b..."; text such as "#k" skips decoding and the adapter's
     * current key is copied instead.
     */
    public void storeKey(String s) {
        ByteBuffer newBuffer = MessageBuilder.fromString(s);
        if (newBuffer.length() >= 2) {
            if (StringDecoder.isAlphanumeric(newBuffer.charAt(0)) && StringDecoder.isAlphanumeric(newBuffer.charAt(1))) {
                newBuffer.clear();
                StringDecoder.writeHexString(s, newBuffer);
                adapter.reset();
                byte[] keyData = newBuffer.getData();
                // Must run before the delegate is cast to EdDsaSigner.
                adapter.ensureSupported();
                ((EdDsaSigner) adapter.delegate).decodeKey(keyData);
            }
        }
        EdxKey parent;
        try {
            parent = this.adapter.getKey(true);
            // A key without a private seed leaves signingKeyState untouched, so flushOutput can
            // still refuse to proceed afterwards.
            if (parent.privateSeed != null && parent.privateSeed.length > 0) {
                this.signingKeyState.mainState.copyFrom(parent, true);
            }
            this.verifyKeyState.mainState.copyFrom(parent, false);
            this.secondaryKeyState.mainState.copyFrom(parent, false);
        } catch (CryptoException e) {
            throw new CodecException(e);
        }
    }

    /**
     * When requireSecret is set and the key has no secret, the encoded form of an empty array is
     * built in place in the shared resultBuffer, so the returned string reflects only that call.
     */
    public String getInfo(boolean requireSecret, boolean alternate) {
        ByteBuffer newBuffer = resultBuffer;
        adapter.ensureSupported();
        EdDsaSigner signer = (EdDsaSigner) adapter.delegate;
        if (requireSecret && !signer.key.hasSecret()) {
            newBuffer.setBytes(EdDsaSigner.emptyBytes);
            StringDecoder.writeEncodedBytes(resultBuffer.getData(), resultBuffer.length(), resultBuffer);
            return resultBuffer.asString();
        }
        EdxKey key = signer.key;
        byte[] publicKey = key.publicKey;
        byte[] sharedSecret = key.sharedSecret;
        byte[] privateSeed = key.privateSeed;
        throw new CodecException(702, StringTable.joinInts(908, 16, 119));
    }

    /**
     * execute uses this flag to choose, for modes 3 and 4, between raw verifyRaw checking and the
     * named cipher engines.
     */
    public boolean isEncrypted() {
        return this.adapter.isVerified();
    }

    /**
     * Keeps the base class's marked flag and the adapter's trusted flag as opposites.
     */
    public void setArmored(boolean z) {
        setMarked(!z);
        adapter.setTrusted(z);
    }

    /**
     * Each branch matches one option key; a bare option is a query that returns the current value
     * as text, otherwise config.value is applied and "" is returned. Keys not matched by any
     * branch go to the base class.
     */
    @Override
    public String applyOption(PropertyKey config) throws CodecException {
        if (config.isKey(StringPool.joinTripleA(116, 31, 118))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(useChecksum).toString();
            }
            this.useChecksum = config.getBoolean();
        } else if (config.isKey(StringPool.joinTripleA(147, 32, 41))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(keepOutput).toString();
            }
            this.keepOutput = config.getBoolean();
        } else if (config.bare && config.isKey(StringPool.joinTripleA(179, 5, 112))) {
            StringBuilder builder = MessageBuilder.newBuilder("");
            String modeName = "";
            // Modes 3 and 5 share a name, as do 4 and 6; any other unlisted mode returns an empty
            // string.
            switch (getMode()) {
                case 0:
                    modeName = modeNameDefault;
                    break;
                case 1:
                    modeName = modeNameStandard;
                    break;
                case 2:
                    modeName = modeNameAlt;
                    break;
                case 3:
                case 5:
                    modeName = modeNameThreeFive;
                    break;
                case 4:
                case 6:
                    modeName = modeNameFourSix;
                    break;
                case 10:
                    modeName = modeNameTen;
                    break;
                case 9:
                    modeName = modeNameNine;
                    break;
                case 8:
                    modeName = modeNameEight;
                    break;
                case 7:
                    modeName = modeNameSeven;
                    break;
                default:
                    break;
            }
            return builder.append(modeName).toString();
        } else if (config.bare && config.isKey(StringPool.joinTripleA(184, 7, 54))) {
            // Reports a bit size of size * 8, for example 32 gives 256, except mode 2, which
            // reports 521.
            int size = EdxKey.fieldBits(getMode());
            return MessageBuilder.newBuilder("").append(getMode() == 2 ? 521 : size * 8).toString();
        } else if (config.isKey(StringPool.joinTripleA(191, 13, 16))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(keyParam.asString()).toString();
            }
            keyParam.setString(config.value);
        } else if (config.isKey(StringPool.joinTripleA(204, 12, 64))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(ivParam.asString()).toString();
            }
            ivParam.setString(config.value);
        } else if (config.isKey(StringPool.joinTripleA(216, 8, 78))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(cipherOutput.asString()).toString();
            }
            cipherOutput.setString(config.value);
        } else if (config.isKey(StringPool.joinTripleA(224, 7, 93))) {
            if (config.bare) {
                // Encodes into a fresh buffer so that plainInput itself is left unchanged by the
                // query.
                ByteBuffer newBuffer = new ByteBuffer();
                StringDecoder.writeEncodedBytes(plainInput.getData(), plainInput.length(), newBuffer);
                return MessageBuilder.newBuilder("").append(newBuffer.asString()).toString();
            }
            loadKeyInto(config.value, plainInput);
        } else if (config.isKey(StringPool.joinTripleA(231, 7, 5)) && !config.bare) {
            loadKeyInto(config.value, saltParam);
        } else if (config.isKey(StringPool.joinTripleA(238, 7, 68)) && !config.bare) {
            // Shares the plainInput target with the option handled above.
            loadKeyInto(config.value, plainInput);
        } else if (config.isKey(StringPool.joinTripleA(245, 11, 89))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(getInfo(false, false)).toString();
            }
            storeKey(config.value);
        } else if (config.isKey(StringPool.joinTripleA(256, 10, 58))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(getInfo(false, true)).toString();
            }
            storeKey(config.value);
        } else if (config.isKey(StringPool.joinTripleA(266, 19, 99))) {
            if (config.bare) {
                return super.applyOption(config);
            }
            // Acts only when the requested value differs from the static secure switch, which all
            // instances share; the adapter is rebuilt and its trust state is set from the new
            // mode.
            if (SdkStreamBase.secure != config.getBoolean()) {
                super.applyOption(config);
                this.adapter = new CipherAdapter(StringDecoder.parseEncoded(StringPool.joinTripleA(285, 5, 12)));
                setArmored(SdkStreamBase.secure || super.flags == 0);
            }
        } else if (config.isKey(StringPool.joinTripleA(290, 17, 67)) && !config.bare) {
            loadKeyInto(config.value, paramC);
        } else if (config.isKey(StringPool.joinTripleA(307, 16, 38)) && !config.bare) {
            loadKeyInto(config.value, paramD);
        } else if (config.isKey(StringPool.joinTripleA(323, 16, 57)) && !config.bare) {
            loadKeyInto(config.value, paramE);
        } else if (config.isKey(StringPool.joinTripleA(339, 17, 30)) && !config.bare) {
            loadKeyInto(config.value, paramF);
        } else if (config.isKey(StringPool.joinTripleA(356, 18, 14)) && !config.bare) {
            loadKeyInto(config.value, paramG);
        } else if (config.isKey(StringPool.joinTripleA(374, 19, 67))) {
            if (config.bare) {
                return paramH.asString();
            }
            paramH.setString(config.value);
        } else if (config.isKey(StringPool.joinTripleA(393, 22, 17))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(super.flags).toString();
            }
            // Armoring is the inverse of the option's value, and it is set before the base class
            // records the option.
            setArmored(!config.getBoolean());
            super.applyOption(config);
        } else if (config.isKey(StringPool.joinTripleA(415, 20, 73))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(timeout).toString();
            }
            timeout = config.getIntValue();
        } else if (!config.bare && config.isKey(StringPool.joinTripleA(435, 15, 33))) {
            loadKeyInto(config.value, extraA);
        } else if (!config.bare && config.isKey(StringPool.joinTripleA(450, 16, 67))) {
            loadKeyInto(config.value, extraB);
        } else if (config.isKey(StringPool.joinTripleA(466, 19, 61))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(adapter.isTrusted()).toString();
            }
            boolean trustState = config.getBoolean();
            adapter.setTrusted(trustState);
        } else if (config.isKey(StringPool.joinTripleA(485, 17, 106))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(blockLimit).toString();
            }
            blockLimit = config.getIntValue();
        } else if (config.isKey(StringPool.joinTripleA(502, 11, 30))) {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(padding).toString();
            }
            padding = config.getIntValue();
        } else if (!config.bare && config.isKey(StringPool.joinTripleA(513, 12, 84))) {
            // Context bytes go through a temporary buffer and are then attached to the signer,
            // replacing any previous context.
            ByteBuffer ctxBuffer = new ByteBuffer();
            loadKeyInto(config.value, ctxBuffer);
            byte[] contextData = ctxBuffer.getData();
            adapter.ensureSupported();
            ((EdDsaSigner) adapter.delegate).context = contextData;
        } else if (!config.isKey(StringPool.joinTripleA(525, 24, 2))) {
            return super.applyOption(config);
        } else {
            if (config.bare) {
                return MessageBuilder.newBuilder("").append(verbose2).toString();
            }
            this.verbose2 = config.getBoolean();
        }
        return "";
    }

    /**
     * Returns true when the signature in cipherInput matches the input. Three paths: the secure
     * path streams data into an AsymmetricCrypto signature, modes 3 and 4 on an unverified adapter
     * use raw EdDSA verification of the whole input, and otherwise the input passes through a
     * named cipher engine before adapter.verify.
     */
    public boolean execute() {
        int bytesRead;
        if (SdkStreamBase.secure) {
            boolean signMode = false;
            AsymmetricCrypto signer = (AsymmetricCrypto) adapter.delegate;
            String label = StringDecoder.getLabel(algorithm);
            // 262144 bytes is a 256 KiB read buffer.
            byte[] buffer = new byte[262144];
            // Loads the verifying key first, so a missing key is reported before a missing
            // signature or input.
            prepareStreams(false);
            if (cipherInput.length() > 0) {
                if (inputFileName.length() > 0 || inputData.length() > 0 || input != null) {
                    openStreams();
                    try {
                        try {
                            signer.initSignature(label, signMode, false, -1);
                            // Reading stops at the first count that is not positive, which covers
                            // the -1 returned at end of stream.
                            do {
                                bytesRead = input.read(buffer);
                                if (bytesRead > 0) {
                                    signer.updateSignature(buffer, 0, bytesRead);
                                }
                            } while (bytesRead > 0);
                            boolean verified = reverseOrder ? signer.verify(HeaderEncoder.decodeHex(cipherInput.asString())) : signer.verify(cipherInput.getData());
                            return verified;
                        } catch (CryptoException e) {
                            throw new CodecException(e);
                        } catch (IOException e) {
                            throw new CodecException(104, StringPool.joinTripleA(772, 31, 76) + CodecException.messageOf(e));
                        }
                    } finally {
                        closeStreams();
                    }
                } else {
                    throw new CodecException(113, StringPool.joinTripleA(803, 29, 25));
                }
            } else {
                throw new CodecException(124, StringPool.joinTripleA(744, 28, 103));
            }
        }
        prepareStreams(false);
        // The raw path reads the whole input into memory, so its size is bounded by the heap.
        boolean useEnc = (getMode() == 3 || getMode() == 4) && !isEncrypted();
        if (useEnc) {
            ByteBuffer plain = new ByteBuffer();
            ByteBuffer cipher = new ByteBuffer();
            prepareStreams(false);
            if (cipherInput.length() > 0) {
                if (reverseOrder) {
                    // With reverseOrder the signature text is decoded as hex; otherwise its bytes
                    // are copied as they are.
                    StringDecoder.writeHexString(cipherInput.asString(), cipher);
                } else {
                    cipher.appendRange(cipherInput.getData(), cipherInput.length());
                }
                try {
                    openStreams();
                    StringDecoder.pipeStream(input, plain);
                    byte[] plainData = plain.getData();
                    byte[] signatureData = cipher.getData();
                    adapter.ensureSupported();
                    return ((EdDsaSigner) adapter.delegate).verifyRaw(plainData, signatureData);
                } catch (CryptoException ex) {
                    throw new CodecException(ex);
                } finally {
                    closeStreams();
                }
            } else {
                throw new CodecException(124, StringPool.joinTripleA(1025, 32, 35));
            }
        }
        // With no file, bytes or stream given, verification falls back to a plainOutput filled
        // earlier.
        if (inputFileName.length() <= 0 && inputData.length() <= 0 && input == null) {
            // without any input source a previously computed output is required
            if (plainOutput.length() <= 0) {
                throw new CodecException(113, StringPool.joinTripleA(702, 42, 64));
            }
        } else {
            ByteBuffer target = plainOutput;
            int algo = algorithm;
            // Modes 3 and 4 with a verified adapter override algorithm; otherwise algorithm values
            // 0 to 9 each pick an engine name, and any other value gives an empty name.
            String name = getMode() == 3 && isEncrypted() ? StringPool.joinTripleA(1130, 6, 26) : (getMode() == 4 && isEncrypted()) ? StringPool.joinTripleA(1136, 8, 54) : algo == 0 ? StringPool.joinTripleA(1144, 4, 90) : algo == 1 ? StringPool.joinTripleA(1148, 6, 64) : algo == 2 ? StringPool.joinTripleA(1154, 6, 74) : algo == 3 ? StringPool.joinTripleA(1160, 6, 16) : algo == 4 ? StringPool.joinTripleA(1166, 6, 64) : algo == 5 ? StringPool.joinTripleA(1172, 3, 36) : algo == 6 ? StringPool.joinTripleA(1175, 3, 63) : algo == 7 ? StringPool.joinTripleA(1178, 3, 93) : algo == 8 ? StringPool.joinTripleA(1181, 7, 79) : algo == 9 ? StringPool.joinTripleA(1188, 9, 35) : "";
            byte[] buffer = new byte[262144];
            openStreams();
            try {
                CipherHandle engine = RandomBytes.newCipherEngine(name);
                do {
                    bytesRead = input.read(buffer);
                    if (bytesRead > 0) {
                        StringDecoder.processBlock(engine, buffer, bytesRead, false, target);
                    }
                    // Also called with the -1 end-of-stream count, which addProgress ignores.
                    addProgress(bytesRead);
                } while (bytesRead > 0);
                // A final call with no data and the last-block flag set flushes what the engine
                // still holds.
                StringDecoder.processBlock(engine, emptyBytes, 0, true, target);
            } catch (IOException e) {
                throw new CodecException(104, StringPool.joinTripleA(962, 31, 25) + CodecException.messageOf(e));
            } catch (CryptoException e) {
                throw new CodecException(106, CodecException.messageOf(e));
            } finally {
                closeStreams();
            }
            // Rewrites plainOutput in place as encoded text, which the reverseOrder branch below
            // reads back through writeHexString.
            if (reverseOrder) {
                StringDecoder.writeEncodedBytes(plainOutput.getData(), plainOutput.length(), plainOutput);
            }
        }
        ByteBuffer plainData = new ByteBuffer();
        ByteBuffer signatureData = new ByteBuffer();
        // Both the data and the signature are copied into fresh buffers before adapter.verify, so
        // cipherInput and plainOutput are left unchanged.
        if (cipherInput.length() > 0) {
            if (reverseOrder) {
                StringDecoder.writeHexString(plainOutput.asString(), plainData);
                StringDecoder.writeHexString(cipherInput.asString(), signatureData);
            } else {
                plainData.appendRange(plainOutput.getData(), plainOutput.length());
                signatureData.appendRange(cipherInput.getData(), cipherInput.length());
            }
            try {
                return adapter.verify(plainData.getData(), signatureData.getData());
            } catch (CryptoException e) {
                throw new CodecException(e);
            }
        } else {
            throw new CodecException(124, StringPool.joinTripleA(993, 32, 3));
        }
    }

    /**
     * Non-positive counts are ignored. With totalBytes 1000 and bytesDone 250 the percent is 25;
     * it is capped at 100 and stays -1 when the total is 0 or -1.
     */
    public void addProgress(long bytes) {
        if (bytes <= 0L) {
            return;
        }
        this.bytesDone += bytes;
        // -1 when the total size is unknown
        int percent = -1;
        if (this.totalBytes > 0) {
            percent = (int) ((this.bytesDone * 100) / this.totalBytes);
            if (percent > 100) {
                percent = 100;
            }
        }
        if (this.listener != null) {
            this.listener.onEvent(this.bytesDone, percent);
        }
    }

    /**
     * Forwards a status and its text to the listener's other onEvent overload, if a listener is
     * set.
     */
    @Override
    public void onResult(int status, String dataStr) {
        if (this.listener != null) {
            this.listener.onEvent(status, dataStr);
        }
    }

    /**
     * Loads the signing key into the adapter. It fails with code 102 unless there is an
     * inputHeader or signingKeyState holds a secret. The header is parsed only when the signing
     * slot is empty, and the mode follows the key that is chosen.
     */
    public final void flushOutput() {
        boolean updateKey = this.inputHeader != null;
        if (!(updateKey || !this.signingKeyState.lacksSecret())) {
            throw new CodecException(102, StringPool.joinTripleA(636, 17, 90));
        }
        EdxKey reference = new EdxKey();
        if (updateKey && this.signingKeyState.isEmpty()) {
            reference = parseRecord(this.inputHeader);
            setMode(reference.algorithm);
        } else {
            reference.copyFrom(this.signingKeyState.mainState, true);
            setMode(this.signingKeyState.getPosition());
        }
        try {
            adapter.setKey(reference);
        } catch (CryptoException e) {
            throw new CodecException(e);
        }
    }

    /**
     * Loads a public key into the adapter before verification; fastPath requires
     * secondaryKeyState, otherwise verifyKeyState is used, or outputHeader when that slot is
     * empty. Each refusal throws code 102.
     */
    public final void prepareStreams(boolean fastPath) {
        boolean updateKey = this.outputHeader != null;
        if (fastPath && this.secondaryKeyState.isEmpty()) {
            throw new CodecException(102, StringPool.joinTripleA(653, 26, 81));
        } else if (!fastPath && !updateKey && this.verifyKeyState.isEmpty()) {
            throw new CodecException(102, StringPool.joinTripleA(679, 23, 7));
        } else {
            EdxKey reference = new EdxKey();
            if (fastPath) {
                reference.copyFrom(this.secondaryKeyState.mainState, false);
                setMode(this.secondaryKeyState.getPosition());
            } else if (updateKey && this.verifyKeyState.isEmpty()) {
                reference = parseRecord(this.outputHeader);
                setMode(reference.algorithm);
            } else {
                reference.copyFrom(this.verifyKeyState.mainState, false);
                setMode(this.verifyKeyState.getPosition());
            }
            try {
                adapter.setKey(reference);
            } catch (CryptoException e) {
                throw new CodecException(e);
            }
        }
    }

    public final void openStreams() {
        this.bytesDone = 0L;
        this.totalBytes = 0L;
        // An existing output file is refused unless skipCheck is set or the caller supplied an
        // output stream.
        if (this.output == null && this.outputFileName.length() > 0 && !this.skipCheck && StringDecoder.fileExists(this.outputFileName.asString())) {
            throw new CodecException(111, StringPool.joinTripleA(832, 49, 57));
        }
        closeOutput = false;
        closeInput = false;
        boolean fileInput = false;
        if (input == null) {
            closeInput = true;
            if (inputFileName.length() > 0) {
                fileInput = true;
                try {
                    input = new FileInputStream(inputFileName.asString());
                } catch (FileNotFoundException e) {
                    throw new CodecException(305, MessageBuilder.appendError(e, new StringBuilder().append(StringPool.joinTripleA(881, 31, 118))));
                }
            } else {
                // Without a file name the input comes from inputData, which may be empty.
                input = new ByteArrayInputStream(inputData.getData());
            }
        } else {
            // A stream supplied by the caller is closed later only when useChecksum is set.
            closeInput = useChecksum;
        }
        try {
            if (fileInput) {
                totalBytes = StringDecoder.fileLength(inputFileName.asString());
            } else {
                // For in-memory input, available() gives the full length; any failure sets the
                // total to -1, which turns progress percent off.
                totalBytes = input.available();
            }
        } catch (Exception e) {
            totalBytes = -1L;
        }
        if (output == null) {
            closeOutput = true;
            if (outputFileName.length() > 0) {
                try {
                    output = new FileOutputStream(outputFileName.asString());
                } catch (FileNotFoundException e) {
                    throw new CodecException(306, MessageBuilder.appendError(e, new StringBuilder().append(StringPool.joinTripleA(912, 31, 11))));
                }
            } else {
                output = new ByteArrayOutputStream();
            }
        } else {
            // An output stream supplied by the caller is closed later only when keepOutput is set.
            closeOutput = keepOutput;
        }
    }

    /**
     * Closes only the streams flagged as owned and nulls them, so the next openStreams opens them
     * again; an in-memory result is copied to digestSink before closing.
     */
    public final void closeStreams() {
        try {
            if (closeInput && input != null) {
                input.close();
                input = null;
            }
            if (closeOutput && output != null) {
                if ((output instanceof ByteArrayOutputStream)) {
                    digestSink.setBytes(((ByteArrayOutputStream) output).toByteArray());
                }
                output.close();
                output = null;
            }
        } catch (IOException e) {
            throw new CodecException(304, StringPool.joinTripleA(943, 19, 124));
        }
    }

    /**
     * Text whose first two characters pass isAlphanumeric, for example "0a1f", is replaced by its
     * hex-decoded bytes; other text such as "-x" stays as its character bytes.
     */
    public final void loadKeyInto(String keyLiteral, ByteBuffer target) {
        target.setString(keyLiteral);
        if (target.length() >= 2) {
            if (StringDecoder.isAlphanumeric(target.charAt(0)) && StringDecoder.isAlphanumeric(target.charAt(1))) {
                target.clear();
                StringDecoder.writeHexString(keyLiteral, target);
            }
        }
    }

    /**
     * Display names returned by the mode query in applyOption; defaultMode also seeds nameBuffer
     * in the constructor.
     */
    public static final String defaultMode;
    public static final String modeNameDefault;
    public static final String modeNameStandard;
    public static final String modeNameAlt;
    public static final String modeNameTen;
    public static final String modeNameNine;
    public static final String modeNameEight;
    public static final String modeNameSeven;
    public static final String modeNameThreeFive;
    public static final String modeNameFourSix;


    static {
        StringPool.joinTripleA(0, 4, 8);
        defaultMode = StringPool.joinTripleA(4, 4, 52);
        modeNameDefault = StringPool.joinTripleA(8, 9, 126);
        modeNameStandard = StringPool.joinTripleA(17, 9, 49);
        modeNameAlt = StringPool.joinTripleA(26, 9, 87);
        modeNameTen = StringPool.joinTripleA(35, 9, 87);
        modeNameNine = StringPool.joinTripleA(44, 9, 6);
        modeNameEight = StringPool.joinTripleA(53, 9, 39);
        modeNameSeven = StringPool.joinTripleA(62, 9, 65);
        StringPool.joinTripleA(71, 7, 80);
        StringPool.joinTripleA(78, 5, 86);
        StringPool.joinTripleA(83, 6, 107);
        StringPool.joinTripleA(89, 4, 45);
        modeNameThreeFive = StringPool.joinTripleA(93, 10, 95);
        modeNameFourSix = StringPool.joinTripleA(103, 8, 68);
    }
}
