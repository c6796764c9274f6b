package app.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads encoded bytes from source in chunks of buffer.length. It returns only what decoder
 * produces from them.
 */
public class DecodingInputStream extends InputStream implements CipherMarker {
    public RawDecoder decoder;
    public byte[] buffer;
    public long totalRead = 0;
    public InputStream source;
    public boolean closed;
    public boolean finished = false;
    public int bytesRead;
    /**
     * When set, this receives every decoded byte that read returns. close compares its position
     * against expectedLength.
     */
    public PositionedSink checksum = null;
    public int expectedLength = 0;
    public boolean stopOnEmpty = false;
    
    public byte[] singleByte = new byte[1];
    /**
     * Defaults to false, so close leaves source open unless this is set.
     */
    public boolean closeSource = false;

    /**
     * Initializes a new DecodingInputStream object.
     */
    public DecodingInputStream(InputStream sourceParam) {
        // The source of the encoded data.
        this.source = sourceParam;
        // The decoder we'll pass data to for processing.
        this.decoder = new RawDecoder();

        bytesRead = 0;
        // The maximum number of bytes to read at once from the encoded data.   This does not
        // affect the number of the bytes read at once by read().
        this.buffer = new byte[4096];

        // Whether close() has been called.
        this.closed = false;
    }

    /**
     * Initializes a new DecodingInputStream object.
     *
     * @param decoderParam the RawDecoder
     * @param bufferSize the buffer size
     */
    public DecodingInputStream(InputStream sourceParam, RawDecoder decoderParam, int bufferSize) {
        // The source of the encoded data.
        this.source = sourceParam;
        // The decoder we'll pass data to for processing.
        this.decoder = decoderParam;
        bytesRead = 0;
        // The maximum number of bytes to read at once from the encoded data.   This does not
        // affect the number of the bytes read at once by read().
        this.buffer = new byte[bufferSize];
        expectedLength = 0;
        // Whether close() has been called.
        this.closed = false;

    }


    /**
     * Returns 1 if the decoder holds data, otherwise 0.
     *
     * @return the number of bytes that can be read
     * @throws IOException if the stream is closed
     */
    @Override
    public int available() throws IOException {
        // If close() has been called.
        if (this.closed) {
            throw new IOException(ErrorMessages.formatPartOne(0, 32, 1));
        }

        // Reports only 0 or 1, never a byte count, so callers can use it only as a has-data flag.
        if (this.decoder.isEmpty()) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Close the stream. Subsequent calls are ignored; read will end with IOException.
     *
     * @throws IOException if there is an error
     */
    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }

        // The check runs only when expectedLength is nonzero and checksum is set; zero disables
        // it. A mismatch throws before closed is set, so a later close repeats the check.
        if ((this.expectedLength != 0) && (this.checksum != null)) {
            if (this.expectedLength != this.checksum.getPosition()) {
                throw new CodecException(127, ErrorMessages.formatPartOne(32, 30, 89));
            }
        }
        if (this.decoder.isEmpty()) {
            finishStream();
        }

        if (this.closeSource) {
            this.source.close();
        } // If we own the source stream, we should close.

        // Set last, so if source.close throws, the stream still counts as open.
        this.closed = true;
    }

    /**
     * Fill the input buffer from the stream.
     *
     * @return the number of bytes buffered
     * @throws IOException if there is an error
     */
    public int fillBuffer() throws IOException {
        this.bytesRead = this.source.read(buffer, 0, buffer.length);

        totalRead += bytesRead;

        // If no bytes were read and we want to stop (for sockets).
        if ((this.stopOnEmpty) && (bytesRead <= 0)) {
            // With stopOnEmpty, both 0 and -1 return here without feeding or failing the decoder.
            return 0;
        }

        // If the end of the source has been reached.
        if (bytesRead < 0) {
            // At the end of the source, the decoder is told to fail instead of being fed.
            this.decoder.fail();
        } else if (bytesRead > -1) {
            this.decoder.feed(buffer, 0, bytesRead);
        }

        return bytesRead;
    }

    /**
     * Reads the next byte.
     *
     * @return the next byte or -1 if at the end
     * @throws IOException if there is an error
     */
    @Override
    public int read() throws IOException {
        // This also returns -1 when nothing is available yet (read returned 0), so single-byte
        // callers cannot tell waiting from the end.
        if (this.read(singleByte, 0, 1) <= 0) {
            return -1;
        } else {
            return singleByte[0] & 0xFF;
        }
    }

    /**
     * Reads bytes into the passed array.
     *
     * @param dst        the output array
     * @param offsetDest the offset
     * @param output    the number of bytes to read
     * @return the number of bytes read, 0 if nothing is available yet, or -1 if at the end
     * @throws IOException if there is an error
     */
    @Override
    public int read(byte[] dst, int offsetDest, int output) throws IOException {
        if (this.closed) {
            throw new IOException(ErrorMessages.formatPartOne(62, 32, 15));
        }

        if ((offsetDest < 0) || ((offsetDest + output) > dst.length)) {
            throw new ArrayIndexOutOfBoundsException(ErrorMessages.formatPartOne(94, 26, 120));
        }

        // The number of bytes read.
        int nbr = 0;
        // The number of bytes buffered from the source.
        int result;

        // Decodes what is already buffered first. It pulls from source only when decoding yielded
        // nothing and the decoder is not empty.
        while (true) {
            // Attempt to decode bytes.
            nbr = this.decoder.decode(dst, offsetDest, output);

            // The checksum sees exactly the nbr bytes handed to the caller, in order.
            if (this.checksum != null) {
                this.checksum.write(dst, offsetDest, nbr);
            }

            // If at the end.  Or if any bytes were read.
            if ((this.decoder.isEmpty()) || (nbr > 0)) {
                break;
            }

            // Verify that we can read.
            if (!this.decoder.reader.canRead()) {
                // The buffer is refilled only when the decoder's reader reports it can read;
                // otherwise decoding fails.
                throw new CodecException(199, ErrorMessages.formatPartOne(120, 15, 104));
            }
            try {
                // Refill the buffer.
                result = this.fillBuffer();
            } catch (CodecException e) {
                if (nbr > 0) {
                    return nbr;
                }

                throw e;
            }

            // If nothing was buffered and the stream is finished.
            if ((result == 0) && (this.finished)) {
                // Returns 0, not -1: nothing was buffered, but the stream is marked finished.
                return 0;
            }
        }

        // If no bytes were read.
    
        if (nbr <= 0) {
            // Reached only after the break, so nbr <= 0 here means the decoder was empty.
            return -1;
        } else {
            return nbr;
        }
    }

    /**
     * Called on close when the decoder holds no more data.
     *
     */
    public void finishStream() throws IOException {
    }

    /**
     * Skip bytes
     */
    @Override
    public long skip(long bytesToSkip) throws IOException {
        // 临时存储跳过的数据
        byte[] tempBuffer = new byte[1000];
        // 请求跳过的字节数
        long skipped = bytesToSkip;

        // 至少读取一次，直到剩余需要跳过的字节数为0
        do {
            // 每次处理的块大小，取bytesToSkip和临时缓冲区大小的最小值
            int chunkSize;
            // Chunks are at most 1000 bytes, so skip(2500) reads 1000, 1000 and 500. A read
            // returning 0 or -1 ends early with the count skipped so far.
            if (bytesToSkip > tempBuffer.length)
                chunkSize = tempBuffer.length;
            else
                chunkSize = (int) bytesToSkip;

            // 从输入流中读取数据块
            int bytesRead = this.read(tempBuffer, 0, chunkSize);

            // 如果没有读到数据，则返回已跳过的数据字节数
            if (bytesRead <= 0)
                return skipped - bytesToSkip;

            // 更新剩余需要跳过的数据字节数
            bytesToSkip -= bytesRead;
        } while (bytesToSkip != 0);

        // 返回已跳过的数据字节数
        return skipped;
    }

    /**
     * Reads a little-endian integer.
     *
     * @param decodeBuffer the input
     * @param offset    the offset
     * @param size    the number of bytes to combine
     * @return the decoded integer
     */
    public int decodeChunk(byte[] decodeBuffer, int offset, int size) throws IOException {
        // Bytes are combined from last to first, so {0x01, 0x02} gives 0x0201 = 513. With size
        // over 4, only the first four bytes survive the shifts.
        int decodedValue = 0;

        for (int i = size - 1; i >= 0; i--) {
            // 将字节转换为无符号整数加入到decodedValue中
            decodedValue = (decodedValue << 8) + (decodeBuffer[offset + i] & 0xFF);
        }

        // 返回最终解码后的整数值
        return decodedValue;
    }

    /**
     * Reads a block of the requested size.
     *
     * @param outputParam    the number of bytes to read
     * @return the decoded bytes
     * @throws CodecException if error occurred
     */
    public byte[] readBlock(int outputParam) throws CodecException {
        byte[] ret = new byte[outputParam];

        int toBeRead = 0;

        // Takes whatever the decoder already holds, then reads the rest byte by byte directly from
        // source, bypassing the decoder.
        if (outputParam > this.decoder.available()) {
            toBeRead = this.decoder.available();
        } else {
            toBeRead = outputParam;
        }

        byte[] readBuffer = new byte[toBeRead];

        // will read at most toBeRead
        this.decoder.reader.beginRead();
        this.decoder.reader.read(readBuffer, 0, readBuffer.length);
        System.arraycopy(readBuffer, 0, ret, 0, readBuffer.length);

        // Each byte is added to totalRead. Reaching the end of source before outputParam bytes, or
        // any IOException, ends in a CodecException.
        if (readBuffer.length < outputParam) {
            try {
                for (int i = readBuffer.length; i < outputParam; i++) {
                    int currByte = this.source.read();
                    this.totalRead += 1; // 更新总读取字节数

                    if (currByte != -1) {
                        ret[i] = (byte) currByte;
                    } else {
                        throw new CodecException(127, ErrorMessages.formatPartOne(201, 34, 119));
                    }
                }
            } catch (IOException e) {
                throw new CodecException(127, ErrorMessages.formatPartOne(235, 34, 86));
            }
        }

        return ret;
    }

}
