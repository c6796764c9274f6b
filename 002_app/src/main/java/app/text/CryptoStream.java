/*
 * Streams data through one of two engine kinds, chosen by a numeric mode, and returns the engine's
 * output once the last chunk is passed. initCipher builds the engine for cipherMode: streamCipher
 * for modes 0 to 9 and 17 to 22, blockCipher for 10 to 16, with state set to match. process moves
 * state through its stages and re-initializes the engine when a call follows a finished one.
 * applyOption reads and writes named settings and rebuilds the engine when the secure or extended
 * flag changes, while updateProgress, onResult and closeSource report to an optional listener and
 * release the source stream.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

public class CryptoStream extends SdkStreamBase {
    /**
     * After initCipher at most one of streamCipher and blockCipher is set, and it matches state;
     * the other is null.
     */
    public CipherHandle streamCipher;
    public CipherHandleB blockCipher;
    
    /**
     * Its bytes are fed to blockCipher through CipherUtil.updateDigest once per run, before the
     * first data chunk.
     */
    public TextBuffer ivBuffer;
    public ByteBuffer keyBuffer;
    public TextBuffer inputBuffer;
    public TextBuffer outputBuffer;

    /**
     * Set only when the constructor's first argument implements ProgressListener; every report is
     * skipped while it is null.
     */
    public ProgressListener progressListener = null;

    public InputStream sourceStream = null;
    /**
     * A totalSize of 0 or less means the size is unknown, and progress is then reported as -1
     * percent.
     */
    public long totalSize;
    public long bytesDone;
    
    public int cipherMode;
    public boolean padding;
    /**
     * Passed to setPaddingMode for modes 17 to 20 and exposed as an option; defaults to 1.
     */
    public int keySize;
    /**
     * When this is true and secure is off, initCipher passes export flag 3 instead of 1.
     */
    public boolean extendedMode = false;
    /**
     * closeSource closes sourceStream only when this is true; otherwise it just drops the
     * reference.
     */
    public boolean closeOnDone = false;     

    // 0 and 4 use streamCipher, 1 to 3 use blockCipher; 3 and 4 mean the last call finished
    public int state;
	public boolean ready;

    public CryptoStream(Object aclProvider, Object mutatorFlag) {
        super(mutatorFlag);

        // Any other object is ignored, leaving the listener null.
        if (aclProvider instanceof ProgressListener) {
            this.progressListener = (ProgressListener) aclProvider;
        }

        ivBuffer = new TextBuffer();
        keyBuffer = new ByteBuffer();
        inputBuffer = new TextBuffer();
        outputBuffer = new TextBuffer();   
        // Mode 2 is the default, and initCipher builds its engine immediately, so a CodecException
        // can escape the constructor.
        this.cipherMode = 2;
        this.initCipher();

        this.ivBuffer.reset();
        this.keyBuffer.reset();
        this.inputBuffer.reset();
        this.outputBuffer.reset();

        // With closeOnDone still false, this only clears sourceStream.
        this.closeSource();
        this.totalSize = 0;
        this.bytesDone = 0;
        
        this.state = 0;
        this.ready = true;
        this.padding = true;
        this.keySize = 1;
    }    

    /**
     * Takes effect at once: the old engine is dropped and a new one built. An unsupported mode
     * throws CodecException and leaves both engines null.
     */
    public void setMode(int mode) {
        this.cipherMode = mode;
        this.initCipher();
    }    

    /**
     * States 0 and 4 belong to streamCipher, so its block length is returned; states 1 to 3 give
     * blockCipher's payload size.
     */
    public int getOutputSize() {
        return ((this.state == 0 || this.state == 4)) ? CipherUtil.getBlockLength(streamCipher) : CipherUtil.getPayloadSize(blockCipher);
    }

    /**
     * Feeds one chunk to the current engine, where flag marks the last chunk. Only that call
     * writes the engine's output, so earlier calls return nothing. For modes 10 to 16 a run goes
     * from state 1 to 2 on the first chunk and to 3 on the last, and the next call re-inits back
     * to 1. Stream modes move between 0 and 4 the same way. data must not be null, since its
     * length is read before any check.
     */
    public byte[] process(byte[] data, boolean flag) {
        byte[] payload;
        
        payload = data;
        int len = payload.length;
        // Cleared on each call so the result holds only what this call produced.
        this.outputBuffer.reset();
        
        try {
            // A finished run (state 3 or 4) is reset here, so the same object can process a new
            // message without calling initCipher again.
            if (this.state == 4) {
                this.streamCipher.init();              
                this.state = 0;
            } else {
                if (this.state == 3) {
                    this.blockCipher.init();                    
                    this.state = 1;
                }
            }
        } catch (CryptoException e) {
            // Engine init failures surface as a CodecException wrapping the CryptoException.
            throw new CodecException(e);
        }
        
        // ivBuffer is fed once, before the first data chunk of each block-engine run, and moving
        // to state 2 stops it being fed again. For stream modes 17 to 20, the next branch instead
        // applies keySize as the padding mode on every call while state is 0, casting streamCipher
        // to RoundedCipher.
        if (this.state == 1) {
            try {
                CipherUtil.updateDigest(blockCipher, this.ivBuffer.toBytes());
            } catch (CryptoException e) {
                throw new CodecException(e);
            }
            this.state = 2;
        } else if (this.state == 0 && (this.cipherMode <= 20 && this.cipherMode >= 17)) {
            ((RoundedCipher) streamCipher).setPaddingMode(this.keySize);
        }
       
        if (flag) {
            try {
                // At this point state is either 2, meaning blockCipher is active, or 0, meaning
                // the stream engine.
                if (this.state == 2) {
                    blockCipher.doFinal(payload, 0, len);
                    this.outputBuffer.write(CipherUtil.getPayloadBytes(blockCipher));                    
                    // Marks the run finished, so the next call re-initializes blockCipher and
                    // feeds ivBuffer again.
                    this.state = 3;
                } else {
                    streamCipher.doFinal(payload, 0, len);
                    this.outputBuffer.write(CipherUtil.getDigestBytes(streamCipher));                    
                    this.state = 4;
                }
            } catch (Exception e) {
                // Any failure in doFinal or update, not only CryptoException, becomes a
                // CodecException with code 0 and the original message.
                throw new CodecException(0, CodecException.messageOf(e));
            }
        } else {             

            try {

                if (this.state == 2)
                    blockCipher.update(payload, 0, len);
                    
                else 
                    streamCipher.update(payload, 0, len);

            } catch (Exception e) {
                throw new CodecException(0, CodecException.messageOf(e));
            }
        }                

        return this.outputBuffer.toBytes();
    }    
    
    /**
     * Handles five pooled option keys itself and passes every other key to the base class. A bare
     * entry reads the current value as a string, and a non-bare entry writes it and returns an
     * empty string.
     */
    @Override
    public String applyOption(PropertyKey entry) throws CodecException {
        String result = "";

        // This key is read-only: a non-bare entry for it fails this test, is checked against the
        // later keys and, unless it matches one, goes to the base class.
        if (entry.isKey(StringPool.formatInts(31, 8, 98)) && entry.bare) {
            result = "" + this.getOutputSize();
        } else if (entry.isKey(StringPool.formatInts(39, 11, 76))) {
            if (entry.bare) {
                result = "" + this.keySize;
            } else {
                // The new value only affects process in modes 17 to 20, where it becomes the
                // padding mode.
                this.keySize = entry.getIntValue();
                result = "";
            }
        } else if (entry.isKey(StringPool.formatInts(50, 31, 16))) {
            if (entry.bare) {
                result = "" + this.padding;
            } else {
                this.padding = entry.getBoolean();
                result = "";
            }
        } else if (entry.isKey(StringPool.formatInts(81, 19, 77))) {
            if (entry.bare) {
                result = super.applyOption(entry);
            } else {
                // Only a change of value reaches the base class and rebuilds the engine, so
                // initCipher picks up SdkStreamBase.secure; the rebuild also resets state and
                // drops any run in progress.
                if (SdkStreamBase.secure != entry.getBoolean()) {
                    super.applyOption(entry);
                    this.initCipher();
                }
                result = "";
            }
        } else if (entry.isKey(StringPool.formatInts(100, 15, 23))) {
            if (entry.bare) {
                result = (this.extendedMode) ? StringPool.formatInts(115, 4, 33) : StringPool.formatInts(119, 5, 57);
            } else {
                boolean flag = entry.getBoolean();
                // As with the secure flag, only a real change rebuilds the engine and resets
                // state.
                if (flag != this.extendedMode) {
                    this.extendedMode = flag;
                    this.initCipher();
                }
                result = "";
            }
        } else {
            result = super.applyOption(entry);
        }

        return result;
    }    

    /**
     * Drops both engines, then builds and initializes the one for cipherMode and sets state to 0
     * or 1 to match. exportFlag is 2 when secure is on, else 3 when extendedMode is on, else 1, so
     * both flags on give 2. Only the stream modes pass it on.
     */
    public void initCipher() {

        int exportFlag = 1;

        // Cleared first so that a failure leaves no stale engine from the previous mode.
        streamCipher = null;
        blockCipher = null;        

        if (SdkStreamBase.secure) {
            exportFlag = 2;
        } else if (this.extendedMode) {
            exportFlag = 3;
        }

        try {
            switch (this.cipherMode) {
                case 0: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(124, 4, 44), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 1: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(128, 6, 67), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 2: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(134, 6, 95), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 3: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(140, 6, 43), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 4: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(146, 6, 112), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 5: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(172, 3, 103), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 6: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(175, 3, 122), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 7: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(178, 3, 10), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 8: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(181, 9, 109), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 9: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(190, 7, 115), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }
                case 10: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(197, 7, 48));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 11: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(217, 8, 11));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 12: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(255, 10, 3));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 13: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(225, 10, 56));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 14: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(235, 10, 126));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 15: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(245, 10, 52));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }
                case 16: {
                    this.blockCipher = CipherUtil.newMacEngine(StringPool.formatInts(204, 13, 124));
                    this.blockCipher.init();
                    this.state = 1;
                    break;
                }

                case 17: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(265, 8, 2), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }

                case 18: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(273, 8, 58), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }     

                case 19: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(281, 8, 41), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }

                case 20: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(289, 8, 37), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }   

                case 21: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(152, 10, 6), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }     

                case 22: {
                    this.streamCipher = CipherUtil.newCipherEngineSized(StringPool.formatInts(162, 10, 98), exportFlag);
                    this.streamCipher.init();
                    this.state = 0;
                    break;
                }                                 

                // Modes outside 0 to 22 throw code 101 here. This CodecException is not a
                // CryptoException, so the catch below does not rewrap it.
                default: {
                    this.state = 0;
                    throw new CodecException(101, StringPool.formatInts(297, 21, 82));
                }
            }
        } catch (CryptoException e) {

            // Both engines null means creation itself failed. Otherwise the engine was built but
            // its init threw, which gets a different message; both use code 101.
            if (this.streamCipher == null && this.blockCipher == null) {
                throw new CodecException(101, StringPool.formatInts(338, 21, 10));
            } else {
                throw new CodecException(101, StringPool.formatInts(318, 20, 67));
            }
        }
    }    

    /**
     * Adds amount to bytesDone and reports the running total with a percentage of totalSize,
     * capped at 100, or -1 when the size is unknown. Non-positive amounts are ignored and report
     * nothing.
     */
    public void updateProgress(long amount) {
        int pct;
        

        if (amount <= 0) {
            return;
        }

        this.bytesDone += amount;

        pct = -1;

        // Example: totalSize 200 and bytesDone 250 give 125, capped to 100. With totalSize 0 the
        // division is skipped by the short-circuit and pct stays -1.
        if (this.totalSize > 0 && (pct = (int) (this.bytesDone * 100 / totalSize)) > 100) {
            pct = 100;
        }        

        if (this.progressListener != null) {
            this.progressListener.emitCount(this.bytesDone, pct);        
        }
    }

    /**
     * Forwards a result code and message to the listener, and does nothing when there is none.
     */
    @Override
    public void onResult(int code, String message) {
        if (this.progressListener != null) {
            this.progressListener.emit(code, message);
        }
    }    

    /**
     * Closes sourceStream only when closeOnDone is set, wrapping an IOException as CodecException
     * 304. The finally block clears the reference in every case, so a second call closes nothing.
     */
    public final void closeSource() {
        try {
            if (this.closeOnDone && this.sourceStream != null) {
                this.sourceStream.close();
            }
        } catch (IOException e) {
            throw new CodecException(304, StringPool.formatInts(390, 19, 119));
        } finally {
            sourceStream = null;
        }
    }
}
