package app.text;

import java.nio.charset.StandardCharsets;

/**
 * Owner of an HTTP/2 connection: sends its records over the TCP/TLS connection,
 * hands its log lines to a LogListener2 and its stream events to setProperty.
 */
public class BaseRecord extends FtpConnection {

	public static final String TAG_INFO = "Info";
	public static final String TAG_HEADER = "Header";
	public static final String DEFAULT_OPTION = "Warning";

	public TextCodec textCodec = new TextCodec();
	public LogListener2 logListener = null;

	public BaseRecord( Object listener, Object context) {
		super( listener, null, context);
		if ( listener instanceof LogListener2) {
			this.logListener = ( LogListener2) listener;
		}
	}

	// Hands a log line of the given level to the listener when the verbosity allows it.
	public void write( int level, String message, String tag) {
		if ( this.logListener != null && level <= this.verbosity) {
			this.logListener.fireLog( level, message, tag);
		}
	}

	public void setMetadata( String message, String tag) {
		this.write( 2, message, tag);
	}

	public void setOption( String message, String tag) {
		this.write( 1, message, tag);
	}

	// Stream events: 0 header (name: value), 1 end of headers, 2 data, 3 end of stream.
	public void setProperty( int kind, Object value) {
	}

	public void writeHeader( byte[] data, int offset, int length, int flags, Object extra) throws CodecException {
		this.writeChunked( data, offset, length, flags, length);
	}

	public void writeRange( byte[] data, int offset, int length, int flags, int chunkSize) throws CodecException {
		this.writeChunked( data, offset, length, flags, chunkSize);
	}

	// Waits for the peer (a window update) until the timeout.
	public void flush() throws CodecException {
		this.waitForDeadline();
	}

	public static class TextCodec {
		public byte[] encode( String text) {
			return text.getBytes( StandardCharsets.ISO_8859_1);
		}
	}
}
