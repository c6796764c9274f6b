/*
 * Compresses or decompresses byte data and hands each produced chunk to an optional listener.
 * flushOutput pushes the pending buffer through a compressing stream that persists across calls
 * until a flush closes it, then reports the output through onHandshakeData. processInput runs
 * incoming bytes through a pre-stage chosen by mode, then through a reusable decompressing stream,
 * and reports each chunk through onRecordData. process converts the whole input array into output
 * in one pass. mode picks the stream types in wrapInput and wrapOutput, and computeHash copies
 * every reported chunk into digest2.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeflateStream extends SystemPropertyReader {
  /**
   * Static and shared; the default stream types are used only when an instance's mode equals this
   * value.
   */
  public static int defaultMode = 0;

  public int mode = 0;
  public byte[] buffer = null;
  public SslEventListener listener = null;
  public ByteArrayOutputStream outBuffer = null;
  public OutputStream outStream2 = null;
  public DecodingInputStream2 bufferStream = null;
  public DecodingInputStream inflaterStream = null;

  public boolean computeHash = false;
  public ByteAccumulator digest2 = new ByteAccumulator();

  public BufferedTransform compressor;
  /**
   * Clamped to the range 1 to 6 in wrapOutput, where it selects a chain length limit.
   */
  public int level4 = 4;
  public boolean useCrc = false;
  public byte[] input = null;
  public boolean busy = false;
  public ByteArrayOutputStream output = new ByteArrayOutputStream();

  public DeflateStream(Object host, Object listener) {
    super(listener);
    if (host instanceof SslEventListener)
      this.listener = (SslEventListener) host;
  }

  /**
   * Compresses the pending buffer and hands the output to the listener.
   */
  public void flushOutput(boolean doFlush) throws CodecException {
    try {
      // The compressing stream is created lazily and kept between calls, so successive buffers
      // continue one compressed stream.
      if (outStream2 == null) {
        if (outBuffer == null)
          outBuffer = new ByteArrayOutputStream();
        // This stream performs the compression
        outStream2 = wrapOutput(outBuffer);
      }
      byte[] part = buffer;
      if (part != null && part.length > 0) {
        outStream2.write(buffer, 0, buffer.length);
        buffer = null;
      }
      // Closing ends the compressed stream; the next call builds a new stream and a new outBuffer.
      if (doFlush) {
        outStream2.flush();
        outStream2.close();
        outStream2 = null;
      }
      // The compressor may still hold data internally, so this can be empty; in that case neither
      // digest2 nor the listener sees anything.
      byte[] bytes = outBuffer.toByteArray();
      if (bytes != null && bytes.length > 0) {
        if (computeHash)
          digest2.append(bytes);
        SslEventListener stub;
        if ((stub = listener) != null)
          stub.onHandshakeData(bytes);
      }
      // Resetting keeps the same outBuffer attached to the live stream. After a close it is
      // dropped instead.
      if (doFlush) {
        outBuffer = null;
      } else {
        outBuffer.reset();
      }
    } catch (IOException e) {
      throw new CodecException(e);
    }
  }

  /** Compresses (true) or decompresses (false) the whole input into output. */
  public void process(boolean compress) throws CodecException {
    try {
      if (compress) {
        // input must be non-null. Closing the stream completes it, and output keeps growing across
        // calls because it is never reset here.
        OutputStream out = wrapOutput(output);
        out.write(input, 0, input.length);
        out.close();
      } else {
        DecodingInputStream in = wrapInput(new ByteArrayInputStream(input));
        byte[] chunk = new byte[4096];
        int n;
        // Stops as soon as read returns 0 or -1.
        while ((n = in.read(chunk, 0, chunk.length)) > 0)
          output.write(chunk, 0, n);
      }
    } catch (IOException e) {
      throw new CodecException(e);
    }
  }

  /** Decompresses buffered input and hands the output to the listener. */
  public void processInput() throws CodecException {
    try {
      if (bufferStream == null)
        bufferStream = new DecodingInputStream2();
      // The pre-stage is chosen once from mode, so later changes to mode do not replace it.
      if (compressor == null) {
        BufferedTransform dest = null;
        if (2 == mode)
          dest = new StreamStateMachine();
        else if (1 == mode)
          dest = new ByteSink2();
        else
          dest = new BufferedTransform();
        compressor = dest;
      }
      // While the pre-stage reports pending work, buffer (which must be non-null here) goes to it
      // first. If it still has pending work afterwards, the whole buffer counts as consumed and
      // nothing reaches the decompressor. Otherwise, the bytes from the returned offset onward are
      // queued.
      boolean pend = compressor.pending == 0;
      if (!pend) {
        int dist = compressor.process(buffer, 0, buffer.length);
        pend = compressor.pending == 0;
        if (!pend) {
          buffer = null;
          return;
        }
        bufferStream.buffer.append(buffer, dist, buffer.length - dist);
        buffer = null;
      }
      // This only adds data when the pre-stage had no pending work, because the branch above
      // always clears buffer.
      byte[] part = buffer;
      if (part != null && part.length > 0) {
        bufferStream.buffer.append(buffer);
        buffer = null;
      }
      if (inflaterStream == null) {
        inflaterStream = wrapInput(bufferStream);
        // Both flags are set only when the stream is created, so they hold for every later call.
        inflaterStream.finished = true;
        inflaterStream.stopOnEmpty = true;
      }
      // This local array shadows the buffer field. It is allocated on each call, and every chunk
      // is copied into an array of exact size before being handed out.
      int MAX_BUFFER_SIZE = 1024 * 1024;
      byte[] buffer = new byte[MAX_BUFFER_SIZE];
      int i = 0;
      // Loops until nothing is available or a read returns no bytes.
      while (inflaterStream.available() > 0) {
        if ((i = inflaterStream.read(buffer, 0, buffer.length)) > 0) {
          byte[] out = null;
          if (buffer.length > 0 && i > 0) {
            out = new byte[i];
            System.arraycopy(buffer, 0, out, 0, i);
            if (computeHash)
              digest2.append(out);
            SslEventListener stub;
            if ((stub = this.listener) != null)
              stub.onRecordData(out);
          }
        } else
          break;
      }
      // Discard the input already consumed.
      DecodingInputStream2 stream = bufferStream;
      // A position of -1 means nothing has been consumed. For a position of 10, the first 10
      // queued bytes are dropped and the marker is reset to -1, so the same bytes are not
      // discarded again.
      int position = stream.position;
      if (position >= 0 && stream.buffer.size > 0) {
        stream.buffer.discard(0, position);
        stream.position = -1;
      }
    } catch (IOException e) {
      throw new CodecException(e);
    }
  }

  @Override
  public void onResult(int code, String message) {
    SslEventListener stub;
    if ((stub = listener) != null)
      stub.onError(code, message);
  }

  /** Creates the decompression stream for the given input source. */
  public final DecodingInputStream wrapInput(InputStream baseStream) {
    DecodingInputStream inputStream = null;
    try {
      // Returns null when mode matches none of the branches.
      if (mode == 2)
        inputStream = new ChecksumVerifyingInputStream(baseStream);
      else if (mode == 1) {
        ZlibInputStream zlib = new ZlibInputStream(baseStream, false);
        inputStream = zlib;
        // The zlib stream is marked as having read its header before any read takes place.
        zlib.headerRead = true;
      } else if (mode == defaultMode)
        inputStream = new DecodingInputStream(baseStream);
      if (inputStream != null)
        inputStream.closeSource = useCrc;
    } catch (IOException e) {
      throw new CodecException(e);
    }
    return inputStream;
  }

  public final OutputStream wrapOutput(OutputStream outStream) {
    OutputStream dest = null;
    if (2 == mode)
      dest = new GzipWriter(outStream);
    else if (1 == mode)
      dest = new ZlibOutputStream(outStream);
    else if (mode == defaultMode)
      dest = new DeflateOutputStream(outStream);
    if (dest != null) {
      // The cast assumes each writer class above is a DeflateOutputStream; any other class would
      // throw ClassCastException.
      DeflateOutputStream def = (DeflateOutputStream) dest;
      if (def.sink != null)
        def.sink.active = useCrc;
      BufferedSource bp;
      int arg = level4;
      if ((bp = def.deflater.codec) instanceof DeflateCompressor) {
        DeflateCompressor stream = (DeflateCompressor) bp;
        // For example, level4 of 4 selects chainLimits[3], 0 is raised to 1 and selects index 0,
        // and 9 is lowered to 6 and selects index 5.
        arg = arg < 1 ? 1 : arg;
        arg = arg > 6 ? 6 : arg;
        stream.maxChainLength = stream.chainLimits[arg - 1];
      }
    }
    return dest;
  }
}
