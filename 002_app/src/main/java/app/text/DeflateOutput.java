/*
 * Streams data through a DeflateCompressor and writes the compressed bytes to a BufferedOutput
 * sink. writeBlock gives the compressor windows of at most 1000 input bytes and calls
 * compressChunk until each window is used up. compressChunk either drains output the compressor
 * has already produced, or moves input into its history buffer of under 65535 bytes, runs a
 * compression step and flushes finished blocks. Up to 4096 bytes of output per call then reach the
 * sink. writeShort writes a 16-bit value low byte first.
 */
package app.text;

import java.io.IOException;

public class DeflateOutput {
    public byte[] buffer;
    /**
     * Little-endian order: 0x1234 is written as 0x34 and then 0x12.
     */
    public void writeShort(int v) throws IOException {
        this.sink.writeByte((byte)v);
        this.sink.writeByte((byte)(v >> 8));
    }
    public BufferedSource codec;
    public BufferedOutput sink;
    public DeflateOutput(BufferedOutput sink) {
        this.buffer = null;
        this.codec = null;
        this.sink = null;
        this.sink = sink;
        this.buffer = new byte[4096];
        this.codec = new DeflateCompressor();
    }
    // Input is fed to the compressor in pieces of at most 1000 bytes
    public void writeBlock(byte[] data, int off, int srcSize) throws IOException {
        int remaining = srcSize;
        while (remaining > 0) {
            int srcUsed = (remaining < 1000) ? remaining : 1000;
            // The compressor copies from the caller's array through these fields, so data must
            // stay unchanged while this call runs.
            this.codec.window = data;
            this.codec.windowPos = off;
            this.codec.windowEnd = off + srcUsed;
            while (!this.codec.atEnd()) {
                int blockSize = this.compressChunk();
                // A step that produces no bytes while the compressor is not at its end raises an
                // IOException instead of looping.
                if (blockSize <= 0 && !this.codec.atEnd()) {
                    throw new IOException(StringDecoder.xorDecode("", 0, 24, (short)97));
                }
            }
            off += srcUsed;
            remaining -= srcUsed;
        }
    }
    /**
     * Returns the number of compressed bytes handed to the sink, or 0 when the step produced
     * nothing.
     */
    public final int compressChunk() throws IOException {
        BufferedSource codec = this.codec;
        byte[] b = this.buffer;
        int off = 0;
        int len = b.length;
        DeflateCompressor scan = (DeflateCompressor)codec;
        int result;
        int a;
        // Output queued by earlier steps is drained first, and no new input is taken in until that
        // queue is empty.
        if (!scan.source.isEmpty()) {
            result = scan.read(b, off, len);
        }
        else {
            if (scan.windowPos < scan.windowEnd) {
                // Slide the history down by 32 KiB and rebase the hash chains
                if (scan.bufferLen + scan.windowEnd - scan.windowPos >= 65535) {
                    // a is the slide distance and keeps the 32768 bytes before bufferPos. For
                    // example, bufferPos 40000 gives a = 7232, so a hash head at 10000 becomes
                    // 2768 while one at 5000 is cleared.
                    a = scan.bufferPos - 32768;
                    System.arraycopy(scan.buffer, a, scan.buffer, 0, scan.bufferLen - a);
                    for (int i = 0; i < 16384; ++i) {
                        int b2;
                        // 0xFFFF marks an empty slot. Heads that point below the cut are cleared
                        // because their bytes have been discarded.
                        if ((b2 = (scan.hashHead[i] & 0xFFFF)) != 65535) {
                            if (b2 < a) {
                                scan.hashHead[i] = -1;
                            }
                            else {
                                short[] array = scan.hashHead;
                                int n = i;
                                array[n] -= (short)a;
                            }
                        }
                    }
                    for (int a2 = a; a2 < scan.bufferPos; ++a2) {
                        int a3;
                        // Chain links move down by a, and links that were empty or pointed into
                        // the discarded part become -1.
                        if ((a3 = (scan.prevChain[a2] & 0xFFFF)) != 65535 && a3 >= a) {
                            scan.prevChain[a2 - a] = (short)(a3 - a);
                        }
                        else {
                            scan.prevChain[a2 - a] = -1;
                        }
                    }
                    scan.bufferPos -= a;
                    scan.bufferLen -= a;
                }
                // New window bytes are appended after bufferLen, and windowPos advances by the
                // amount copied.
                int copyLen = Math.min(65535 - scan.bufferPos, scan.windowEnd - scan.windowPos);
                System.arraycopy(scan.window, scan.windowPos, scan.buffer, scan.bufferLen, copyLen);
                final int bufferLen = scan.bufferLen;
                scan.bufferLen = bufferLen + copyLen;
                scan.windowPos += copyLen;
            }
            // A compression step runs only when at least 257 bytes lie ahead of bufferPos. If it
            // reports a finished block, that block is flushed as non-final and its output is read.
            if (scan.bufferPos + 257 <= scan.bufferLen && scan.compressChunk(true)) {
                scan.encoder.flushBlock(scan.source, false);
                scan.encoder.reset();
                result = scan.read(b, off, len);
            }
            else if (scan.pending == 1 || scan.pending == 3) {
                scan.compressChunk(false);
                if (scan.bufferPos != scan.bufferLen) {
                    scan.encoder.flushBlock(scan.source, false);
                    scan.encoder.reset();
                    result = scan.read(b, off, len);
                }
                else {
                    scan.encoder.flushBlock(scan.source, scan.pending == 1);
                    scan.encoder.reset();
                    if (scan.pending == 1) {
                        scan.source.flush();
                    }
                    // After a final block pending becomes 2, so later calls only drain output;
                    // after pending 3 it returns to 0.
                    scan.pending = ((scan.pending == 1) ? 2 : 0);
                    result = scan.read(b, off, len);
                }
            }
            else if (scan.pending == 2) {
                result = scan.read(b, off, len);
            }
            else {
                // With too little input buffered and no flush requested, nothing is produced.
                result = 0;
            }
        }
        final byte[] buffer = this.buffer;
        a = result;
        if (a > 0) {
            this.sink.writeBytes(buffer, 0, a);
        }
        return a;
    }
}
