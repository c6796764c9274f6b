/*
 * Runs a client socket connection through a SocketConnection worker: applyOption and the setters
 * configure it, updateSession and applyState open or close it, handleDisconnect and onData run an
 * HTTP or SOCKS proxy handshake when proxySettings asks for one, connectAndWait adds TLS, and
 * connected data goes to sendCommand, an output stream or the KeyedHash target. connectionState is
 * the shared state: applyState sets 1 or 3 when a connect or disconnect starts, onConnectResult
 * sets 2 or 0, and onDisconnect sets 0. Callbacks arriving on a thread other than owner are parked
 * in eventQueue until the owner dispatches them, and most changes happen while holding lock.
 */
package app.text;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class FtpConnection extends SystemPropertyReader
	implements SessionTag, SslListener2
{
	/**
	 * Written after the host:port target and a space on every proxy request line, just before the
	 * closing "\r\n".
	 */
	public static final String CRLF_SEP = StringPool.formatTriple2( 0, 8, 35);

	/**
	 * Reason texts for a failed reply in handleSocksState step 3, indexed directly by the status
	 * byte: byte 4 picks entry 4, while bytes above 8 or below 0 raise
	 * ArrayIndexOutOfBoundsException, which is caught and replaced by a generic text. Entry 0 is
	 * empty because a status of 0 is success and never looked up.
	 */
	public static final String[] REPLY_CODES = {
		"",
		StringPool.formatTriple2( 8, 29, 110),
		StringPool.formatTriple2( 37, 34, 17),
		StringPool.formatTriple2( 71, 20, 47),
		StringPool.formatTriple2( 91, 17, 82),
		StringPool.formatTriple2( 108, 19, 114),
		StringPool.formatTriple2( 127, 12, 97),
		StringPool.formatTriple2( 139, 22, 123),
		StringPool.formatTriple2( 161, 27, 104)
	};

	/**
	 * Reason texts for handleSocksReply, indexed by the reply byte minus 90: 91 gives entry 1 and
	 * 93 gives entry 3. 90 itself is success and never looked up, and anything outside 90..93
	 * falls back to a generic text through the caught index exception.
	 */
	public static final String[] SOCKS_REPLIES = {
		"",
		StringPool.formatTriple2( 188, 27, 43),
		StringPool.formatTriple2( 215, 77, 63),
		StringPool.formatTriple2( 292, 81, 4)
	};

	/**
	 * Connection state shared by every method: 0 idle, 1 connect in progress (set by applyState),
	 * 2 connected (set by onConnectResult on success), 3 disconnect in progress. The state-guarded
	 * setters accept changes only in 0 or 3.
	 */
	public int connectionState = 0;
	/**
	 * Step counter of the running proxy handshake; handleHttpLine, handleSocks and
	 * handleSocksState each read it with their own numbering, and handleDisconnect or the send
	 * methods set its first value.
	 */
	public int loginStep = 0;
	/**
	 * 1 when applyState was asked for a timed operation and blocks the caller until
	 * connectionState moves, 2 otherwise; in mode 1 a proxy handshake failure also drops
	 * connectionState back to 0.
	 */
	public int dataMode = 0;
	/**
	 * Flow flag stored by setEncryption and handed to worker.setFlowEnabled at the end of
	 * connectComplete; sendCommand turns it on to receive a reply and onData turns it off once the
	 * reply is complete.
	 */
	public boolean passiveMode = true;
	/**
	 * Delimiter the worker uses once the connection is up; connectComplete installs it and
	 * setSendData swaps it live while connected.
	 */
	public byte[] sendBuffer = SdkStreamBase.emptyBytes;
	/**
	 * Read size restored on the worker by connectComplete, because the SOCKS handshakes set the
	 * worker's read size to 2, 5, 8 or a reply-specific count.
	 */
	public int bufferSize = 2048;
	/**
	 * Line-mode flag applied to the worker by connectComplete, and by setDataSecure while
	 * connected; turning it on with autoReconnect set also clears passiveMode through
	 * setEncryption(false).
	 */
	public boolean dataSecure;
	public int port = 0;
	public String host = "";
	/**
	 * Port reported by getDataPort while connected instead of the worker's local port;
	 * handleSocksState fills it from the first bound-address reply in local mode.
	 */
	public int hostPort = 0;
	/**
	 * Local address set through setProxyAddress and reported by getLocalHostName while connected;
	 * in local mode sendAuthRequest2 empties it so the first SOCKS bound address lands here.
	 */
	public String proxyHost = "";
	/**
	 * Bound address text assembled across handleSocksState steps 3 and 4; null means no address is
	 * being collected, so step 4 completes the connection at once.
	 */
	public String proxyAddress = "";
	public SocketConnection worker = null;
	public String user = "";
	public AuthHandler authHandler = null;
	public boolean sendSecure = true;
	public boolean implicitSsl = false;
	public boolean clientAuth = false;
	public int timeout2 = 0;
	public String account = "";
	/**
	 * Proxy description: type selects the handshake in handleDisconnect and onData, enabled is
	 * cleared by the bypass check in applyState, and locked mirrors whether the connection is up.
	 * applyOption allocates a new one for proxy keys if this was set to null.
	 */
	public ProxyConfig proxySettings = new ProxyConfig();
	/**
	 * Extra bytes written right after the request headers in the HTTP proxy requests; setRawData
	 * replaces it only while no connection is active.
	 */
	public byte[] sendData = SdkStreamBase.emptyBytes;
	/**
	 * Worker line mode and delimiter saved by handleDisconnect before a proxy handshake changes
	 * them, and put back once the tunnel is ready.
	 */
	public boolean dataPending = false;
	public byte[] dataCommand = SdkStreamBase.emptyBytes;
	/**
	 * Builds the credentials header for the type-8 proxy login in handleHttpLine step 4 from the
	 * challenge header parsed in step 2; reset before each new handshake.
	 */
	public DigestAuthHeader responseParser = new DigestAuthHeader();
	public String lastError = "";
	/**
	 * Collects incoming bytes: the reply awaited by sendCommand while connected, or the current
	 * line or body of a proxy reply during a handshake.
	 */
	public ByteAccumulator inputBuffer = new ByteAccumulator();
	/**
	 * Holds the first status line in handleHttpProxy, or in handleSocks the challenge text that
	 * goes into the next credentials response.
	 */
	public ByteAccumulator replyBuffer = new ByteAccumulator();
	/**
	 * Body length announced by a proxy reply (decimal from a header, or hexadecimal from a size
	 * line when multiLine is set), compared with receivedLength to know when the body has been
	 * read.
	 */
	public int expectedLength = 0;
	public int receivedLength = 0;
	/**
	 * Set when a particular header value is seen; body sizes then arrive as hexadecimal lines and
	 * the handshake alternates between size lines and raw body reads.
	 */
	public boolean multiLine = false;
	/**
	 * Status line of an HTTP proxy reply; null until the whole line has arrived, which is how
	 * handleHttpProxy tells the first line from the header lines after it.
	 */
	public byte[] responseBytes = SdkStreamBase.emptyBytes;
	/**
	 * Switches the SOCKS request in sendAuthRequest2 to its second form (command byte 2, empty
	 * name, port 0) and makes handleSocksState keep the bound addresses the proxy returns; only
	 * changeable while no connection is active.
	 */
	public boolean localMode = false;
	/**
	 * Parks one callback raised on a non-owner thread; eventCode 0 means nothing is pending, and
	 * notifyAndWait spins until it reads 0 again.
	 */
	public PendingCallback eventQueue = null;
	public boolean eventsEnabled = false;
	public OutputStream output = null;
	public boolean keepAlive = true;
	public boolean autoReconnect = true;
	public boolean pendingClose = false;
	public boolean sessionFlag = false;
	public int idleTimeout = 0;
	/**
	 * Session for the JSSE path, created lazily by ensureSslSession; on the native path only its
	 * null checks in the getters matter.
	 */
	public SslConnection sslSession = null;
	/**
	 * Certificate info and SSLSession captured by cleanup when a socket closes; connectAndWait
	 * hands them back to the session when sendCrLf is set.
	 */
	public Object sslSessionObject = null;
	public Object sslCertificate = null;
	public boolean sslEnabled = false;
	/**
	 * Cipher list for the native TLS path: setCipherList stores here when isNativeTls is true, and
	 * connectAndWait validates it and upper-cases it, an empty list counting as "*".
	 */
	public String allowedHosts = "*";
	/**
	 * Mode value for the native TLS path, copied into TlsProtocol.mode; on the JSSE path setMode
	 * stores into the session instead.
	 */
	public int mode = 4032;
	public int bufferCount = 1024;
	/**
	 * Server certificate last seen by fireSSLServerAuthentication; buildAuthResponse gives it to
	 * the AuthHandler on the native TLS path.
	 */
	public KeyStoreEntry sslCertSource = null;
	/**
	 * TLS session remembered by onSessionFinished; connectAndWait offers it to the next
	 * TlsProtocol when it is a TimedToken.
	 */
	public Object credential = null;
	public String systemName = TlsProtocol.DEFAULT_PARAMS;
	public String serverName = TlsProtocol.SHORT_CODES;
	public String language = "";
	public String lastReply = "";
	public String charset = "";
	public String cipherSuite = "";
	public boolean useCrypt = false;
	public boolean usePassive = false;
	public boolean tlsEnabled = false;
	public byte[] keyData = SdkStreamBase.emptyBytes;
	public String timezone = TlsProtocol.ALL_CODES;
	public String pathFormat = TlsProtocol.LONG_CODES;
	public String encoding = TlsProtocol.DEFAULT_SEQUENCE;
	public String defaultHost = "*";
	public KeyStoreEntry trustedCert = null;
	public KeyStoreEntry altCert = null;
	public KeyStoreEntry clientCert = null;
	/**
	 * TLS progress: 3 once onSessionFinished or finishClose ran, which ends the waits in
	 * connectAndWait; with dataLevel 2, connectComplete moves 1 to 2 and starts TLS on 2. acquire,
	 * onDisconnect, onFailure and resetConnection set it back to 0.
	 */
	public int waitState = 0;
	/**
	 * Set by setRequireLevel; adjustDataLevel copies it into dataLevel at each connect, mapping 0
	 * to 1, and hasRequireLevel reports whether it differs from the default 3.
	 */
	public int requireLevel = 3;
	/**
	 * Chooses TLS handling in connectComplete: 1 starts TLS at once, 2 defers to waitState, any
	 * other value connects without TLS.
	 */
	public int dataLevel = 3;
	public boolean passive = true;
	public boolean verbose3 = false;
	public boolean sendCrLf = false;
	/**
	 * Certificate verification switch: applyOption reads and writes verifyCertValue on the native
	 * TLS path and verifyCertFlag otherwise, and connectAndWait copies the native one into
	 * TlsProtocol.
	 */
	public boolean verifyCertFlag = false;
	public boolean verifyCertValue = true;
	/**
	 * When true, fireSSLServerAuthentication accepts any server certificate before trustedCert,
	 * altCert or the listener are consulted.
	 */
	public boolean trustAll = false;
	public boolean allowLegacy = true;
	public SslListener2 sslListener = null;
	public boolean autoLogin = true;
	public String localAddress = "";
	public String replyText = "";
	public String replyCharset = null;
	/**
	 * Receiver of results, errors, status and data; the forwarding methods cast it to
	 * SslConnection2.
	 */
	public KeyedHash keyedHash = null;
	public boolean checkHost = true;
	public boolean proxyUrl = true;
	public boolean sendTls = false;
	public boolean fastMode = false;
	/**
	 * When set, onData uses fixedSize bytes of each incoming block instead of its full length, and
	 * the re-chunking in onData sets fixedSize to each slice's length.
	 */
	public boolean fixedLength = false;
	public int fixedSize = 0;
	public String userName = "";
	public String passwordValue = "";
	public boolean tlsFlag = false;
	public String proxyPass = "";
	/**
	 * Byte count sendCommand waits for; 0 means the reply ends only when a block arrives flagged
	 * as last.
	 */
	public int replyCode = 0;
	/**
	 * When above 0, onData regroups connected data into slices of this size through chunkBuffer
	 * before handing them to handleSslData.
	 */
	public int maxChunk = 0;
	public ByteAccumulator chunkBuffer = new ByteAccumulator();
	/**
	 * Charset name used to decode an HTTP proxy status line for its error message.
	 */
	public String pathSeparator = HeaderEncoder.secondaryCharset;
	public String sessionKey = TextConstants.defaultValue;
	public boolean disposed = false;
	public boolean suppressErrors = false;
	public boolean ignoreMessage = false;
	public boolean skipDisconnect = false;
	public boolean sslUnavailable = false;
	public boolean optionFlag = false;

	/**
	 * The listener may be a KeyedHash, an SslListener2, both or neither; each role is stored
	 * independently. With a null socket, host and port keep their defaults until setProxyHost and
	 * setPort change them.
	 */
	public FtpConnection( Object listener, Socket socket, Object context) {
		super( context);
		if ( listener instanceof KeyedHash) {
			this.keyedHash = ( KeyedHash) listener;
		}

		if ( listener instanceof SslListener2) {
			this.sslListener = ( SslListener2) listener;
		}

		this.requireLevel = 3;
		this.eventQueue = new PendingCallback( this);
		// Routes the socket events back to this connection.
		this.worker = new SocketConnection( this, socket, this.lock) {
			// A null error lets handleDisconnect proceed with the connection setup (proxy
			// handshake or connectComplete); a non-null one is reported there as a failed connect.
			@Override
			public void onError( CodecException error) {
				if ( error == null) {
					Socket current = FtpConnection.this.worker.socket;
					FtpConnection.this.noop();
				}

				FtpConnection.this.handleDisconnect( error);
			}

			// Worker end-of-connection callback: calls closeFile, clears TLS progress, and reports
			// a failed connect if connectionState was 1 (pendingError, or a generic 32000 error)
			// or a disconnect if it was 2 or 3. The proxy lock is released last in every case.
			@Override
			public void onFailure( CodecException error) {
				FtpConnection connection = FtpConnection.this;
				if ( error != null) {
					connection.setError( ( Exception) error);
				}

				connection.closeFile();
				connection.waitState = 0;
				int state;
				if ( ( state = connection.connectionState) == 1) {
					CodecException failure;
					if ( ( failure = connection.pendingError) == null) {
						failure = new CodecException( 32000, StringPool.formatTriple2( 4093, 31, 29));
					}

					connection.onConnectResult( failure);
				} else if ( state != 0) {
					connection.onDisconnect( connection.pendingError);
				}

				ProxyConfig proxy;
				if ( ( proxy = connection.proxySettings) != null) {
					proxy.locked = false;
				}
			}

			// Each received block goes to onData together with the worker's last flag.
			@Override
			public void onLine( byte[] data, boolean last) {
				FtpConnection.this.onData( data, last);
			}

			// Worker errors are forwarded only while connected; during connect or disconnect they
			// are dropped here.
			@Override
			public void reportError( CodecException error) {
				FtpConnection connection = FtpConnection.this;
				if ( connection.connectionState == 2) {
					connection.reportError( error);
				}
			}

			// Fires fireSessionClosed when connected, except that with requireLevel 1 the test is
			// instead whether TLS has finished (waitState 3).
			@Override
			public void onReset() {
				FtpConnection connection = FtpConnection.this;
				boolean closed = connection.connectionState == 2;
				if ( connection.requireLevel == 1) {
					closed = connection.waitState == 3;
				}

				if ( closed) {
					connection.fireSessionClosed();
				}
			}

			// Forwarded to performConnect, which has an empty body in this class.
			@Override
			public void onFlushNeeded() {
				FtpConnection.this.performConnect();
			}

			@Override
			public void onData( int code, byte[] data) {
				FtpConnection.this.onRawData( code, data);
			}
		};
		// For a connection built around an existing socket, host and port come from its remote
		// end.
		if ( socket != null) {
			this.host = socket.getInetAddress().getHostAddress();
			this.port = socket.getPort();
		}
	}

	/**
	 * Checks a ';'-separated list: a lone "*" (any case, surrounding blanks ignored) passes at
	 * once; otherwise, when checkCodes is set, every entry must have a positive
	 * CipherSuite2.lookupCode, and the first one that does not throws code 202 naming it. With
	 * checkCodes false nothing is rejected.
	 */
	public static void validateHostList( boolean checkCodes, String hosts) {
		if ( HeaderEncoder.equalsIgnoreCase( hosts.trim(), "*")) {
			return;
		}

		String[] entries = HeaderEncoder.splitTrimmed( hosts, ";", true);
		for ( int i = 0; i < entries.length; ++i) {
			boolean valid = true;
			if ( checkCodes) {
				if ( CipherSuite2.lookupCode( entries[ i], SdkStreamBase.secure) > 0) {
					valid = true;
				} else {
					valid = false;
				}
			}

			if ( !valid) {
				throw new CodecException( 202, MessageBuilder.appendTwo( new StringBuilder().append( StringPool.formatTriple2( 4319, 38, 74)), entries[ i], "."));
			}
		}
	}

	/**
	 * Keeps the worker on the same monitor as this object, since the worker's callbacks and this
	 * class's methods both synchronize on lock.
	 */
	@Override
	public void setLock( Object value) {
		super.setLock( value);
		if ( this.worker != null) {
			this.worker.setLock( value);
		}
	}

	/**
	 * On release, unless skipDisconnect is set, the connection is closed with applyState(false,
	 * false), errors ignored, and the event queue dropped; the worker is shut down in every case
	 * before the base class runs.
	 */
	@Override
	public void notifyChanged( boolean release) {
		if ( release && !this.skipDisconnect) {
			try {
				this.applyState( false, false);
			} catch ( Exception e) {
			}

			this.eventQueue = null;
		}

		if ( this.worker != null) {
			this.worker.shutdown();
		}

		super.notifyChanged( release);
	}

	/**
	 * Reads the applicationProtocols of authHandler, so it must run after buildAuthResponse has
	 * created the handler, as sendLoginReply arranges.
	 */
	public String describeAuth() {
		return this.authHandler.applicationProtocols.toString();
	}

	/**
	 * Gets or sets one option by name: a bare key returns the current value as text, a key with a
	 * value stores it and the method returns "". Some branches sit under negated tests so that two
	 * names share one setting; names matched nowhere reach super.applyOption.
	 */
	@Override
	public String applyOption( PropertyKey key) throws CodecException {
		if ( key.isKey( StringPool.formatTriple2( 373, 6, 67))) {
			if ( key.bare) {
				return this.user;
			}

			this.user = key.value;
		} else if ( key.isKey( StringPool.formatTriple2( 379, 14, 1))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.worker.reuseAddress).toString();
			}

			this.worker.reuseAddress = key.getBoolean();
		} else if ( key.isKey( StringPool.formatTriple2( 393, 9, 66))) {
			if ( key.bare) {
				return this.getLocalHostName();
			}

			this.setProxyAddress( key.value);
		} else if ( key.isKey( StringPool.formatTriple2( 402, 9, 114))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.getDataPort()).toString();
			}

			this.setDataPort( key.getIntValue());
		} else if ( key.isKey( StringPool.formatTriple2( 411, 12, 64))) {
			if ( key.bare) {
				return HeaderEncoder.toStringDefault( this.sendData);
			}

			byte[] bytes = key.value.getBytes();
			this.setRawData( bytes, 0, bytes == null ? 0 : bytes.length);
		} else if ( key.isKey( StringPool.formatTriple2( 423, 16, 43))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.localMode).toString();
			}

			this.setLocalMode( key.getBoolean());
		} else if ( key.isKey( StringPool.formatTriple2( 439, 14, 108))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.dataSecure).toString();
			}

			this.setDataSecure( key.getBoolean());
		} else if ( key.isKey( StringPool.formatTriple2( 453, 10, 59))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.worker.tcpNoDelay).toString();
			}

			this.setTcpNoDelay( key.getBoolean());
		} else if ( key.isKey( StringPool.formatTriple2( 463, 12, 64))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.worker.receiveBufferSize).toString();
			}

			this.setReceiveBufferSize( key.getIntValue());
		} else if ( key.isKey( StringPool.formatTriple2( 475, 13, 63))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.worker.sendBufferSize).toString();
			}

			this.setSendBufferSize( key.getIntValue());
		} else if ( key.isKey( StringPool.formatTriple2( 488, 13, 89))) {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.bufferSize).toString();
			}

			this.setBufferSize( key.getIntValue());
		} else if ( key.isKey( StringPool.formatTriple2( 501, 23, 49))) {
			if ( key.bare) {
				return new StringBuilder().append( "").append( false).toString();
			}

			// The parsed value is discarded; setting this key only waits for lock through
			// flushSync, and reading it always yields "false".
			key.getBoolean();
			this.flushSync();
		} else if ( !key.isKey( StringPool.formatTriple2( 524, 38, 79)) && !key.isKey( StringPool.formatTriple2( 562, 32, 33))) {
			// Either of the two names tested just above selects eventsEnabled, handled in the
			// final else branch of this chain.
			if ( key.isKey( StringPool.formatTriple2( 594, 24, 65))) {
				if ( key.bare) {
					return MessageBuilder.newBuilder( "").append( this.optionFlag).toString();
				}

				this.optionFlag = key.getBoolean();
			} else if ( key.isKey( StringPool.formatTriple2( 618, 7, 87))) {
				if ( key.bare) {
					return MessageBuilder.newBuilder( "").append( this.isPreferIPv4()).toString();
				}

				// The value "2" calls worker.onIdle instead of changing preferIPv4; any other
				// value is read as a boolean.
				if ( key.value.trim().equals( "2")) {
					key.getIntValue();
					this.worker.onIdle();
				} else {
					boolean preferIPv4 = key.getBoolean();
					this.worker.preferIPv4 = preferIPv4;
				}
			} else if ( key.isKey( StringPool.formatTriple2( 625, 15, 22))) {
				if ( key.bare) {
					return MessageBuilder.newBuilder( "").append( this.worker.maxBytesPerSecond).toString();
				}

				this.setMaxBytesPerSecond( key.getLong());
			} else if ( key.isKey( StringPool.formatTriple2( 640, 20, 62))) {
				if ( key.bare) {
					return MessageBuilder.newBuilder( "").append( this.proxyUrl).toString();
				}

				this.proxyUrl = key.getBoolean();
			} else if ( key.isKey( StringPool.formatTriple2( 660, 24, 66))) {
				if ( key.bare) {
					return this.systemName;
				}

				// Stored only after TlsProtocol.validateAlgorithmPairs accepts the list;
				// connectAndWait copies it into the protocol.
				this.systemName = TlsProtocol.validateAlgorithmPairs( key.value);
			} else if ( key.isKey( StringPool.formatTriple2( 684, 13, 104))) {
				if ( key.bare) {
					return this.language;
				}

				this.language = key.value;
			} else if ( key.isKey( StringPool.formatTriple2( 697, 13, 72))) {
				if ( key.bare) {
					// keyData is exchanged as hexadecimal text in both directions.
					return MessageBuilder.newBuilder( "").append( HeaderEncoder.encodeHex( this.keyData)).toString();
				}

				this.keyData = HeaderEncoder.decodeHex( key.value);
			} else if ( key.isKey( StringPool.formatTriple2( 710, 15, 107))) {
				if ( key.bare) {
					return MessageBuilder.newBuilder( "").append( this.useCrypt).toString();
				}

				this.useCrypt = key.getBoolean();
			} else if ( key.isKey( StringPool.formatTriple2( 725, 19, 107))) {
				// The same key maps to a different field depending on isNativeTls, so switching
				// TLS paths after setting it leaves the other field at its old value.
				if ( key.bare) {
					StringBuilder builder = MessageBuilder.newBuilder( "");
					boolean verify;
					if ( this.isNativeTls()) {
						verify = this.verifyCertValue;
					} else {
						verify = this.verifyCertFlag;
					}
					return builder.append( verify).toString();
				}

				boolean verify = key.getBoolean();
				if ( this.isNativeTls()) {
					this.verifyCertValue = verify;
				} else {
					this.verifyCertFlag = verify;
				}
			} else if ( !key.isKey( StringPool.formatTriple2( 744, 11, 117)) && !key.isKey( StringPool.formatTriple2( 755, 18, 17))) {
				// Either of the two names tested just above reaches the server-name branch in the
				// matching else further down.
				if ( key.isKey( StringPool.formatTriple2( 773, 24, 94))) {
					if ( key.bare) {
						StringBuilder builder = MessageBuilder.newBuilder( "");
						SslConnection session;
						boolean prefer;
						if ( ( session = this.sslSession) != null) {
							prefer = session.preferStrongCiphers;
						} else {
							prefer = false;
						}
						return builder.append( prefer).toString();
					}

					boolean prefer = key.getBoolean();
					// ensureSslSession creates the JSSE session on first use, so setting this also
					// allocates a session, and it throws code 13001 if creation fails.
					if ( this.ensureSslSession()) {
						this.sslSession.preferStrongCiphers = prefer;
					}
				} else if ( key.isKey( StringPool.formatTriple2( 797, 28, 114))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.isUseEnabledSuites()).toString();
					}

					boolean useEnabled = key.getBoolean();
					if ( this.ensureSslSession()) {
						this.sslSession.useEnabledSuites = useEnabled;
					}
				} else if ( key.isKey( StringPool.formatTriple2( 825, 22, 88))) {
					if ( key.bare) {
						return this.getCipherList();
					}

					this.setCipherList( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 847, 15, 75))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.sendCrLf).toString();
					}

					this.sendCrLf = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 862, 11, 49))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getDefaultHost()).toString();
					}

					this.setHostSetting( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 873, 17, 54))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getMinCipherStrength()).toString();
					}

					this.setSslTimeout( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 890, 19, 19))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getMode()).toString();
					}

					this.setMode( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 909, 13, 96))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.passive).toString();
					}

					this.passive = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 922, 21, 126))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.verbose3).toString();
					}

					this.verbose3 = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 943, 19, 14))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.trustAll).toString();
					}

					this.trustAll = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 962, 22, 82))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.allowLegacy).toString();
					}

					this.allowLegacy = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 984, 18, 93))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.clientAuth).toString();
					}

					this.clientAuth = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 1002, 18, 92))) {
					// Each proxy key first recreates proxySettings if it is null, so reads never
					// meet a missing configuration.
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.proxySettings.secure).toString();
					}

					this.proxySettings.setSecure( key.getBoolean());
				} else if ( key.isKey( StringPool.formatTriple2( 1020, 12, 24))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.proxySettings.type).toString();
					}

					this.proxySettings.setType( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 1032, 12, 6))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return this.proxySettings.host;
					}

					this.proxySettings.setHost( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 1044, 12, 8))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.proxySettings.port).toString();
					}

					this.proxySettings.setPort( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 1056, 12, 9))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return this.proxySettings.user;
					}

					this.proxySettings.setUser( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 1068, 16, 86))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return this.proxySettings.password;
					}

					this.proxySettings.setPassword( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 1084, 21, 75))) {
					if ( this.proxySettings == null) {
						this.proxySettings = new ProxyConfig();
					}

					if ( key.bare) {
						return this.proxySettings.authHeader;
					}

					this.proxySettings.setAuthHeader( key.value);
				} else if ( key.isKey( StringPool.formatTriple2( 1105, 24, 127))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.keepAlive).toString();
					}

					this.keepAlive = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 1129, 13, 91))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.implicitSsl).toString();
					}

					this.implicitSsl = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 1142, 11, 16))) {
					if ( key.bare) {
						return this.account;
					}

					this.account = key.value;
				} else if ( key.isKey( StringPool.formatTriple2( 1153, 12, 112))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.isKeepAlive()).toString();
					}

					this.setKeepAlive( key.getBoolean());
				} else if ( key.isKey( StringPool.formatTriple2( 1165, 13, 63))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getConnectTimeout()).toString();
					}

					this.setConnectTimeout( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 1178, 17, 60))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getReadTimeout()).toString();
					}

					this.setReadTimeout( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 1195, 10, 7))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.getLingerSeconds()).toString();
					}

					this.setLingerSeconds( key.getIntValue());
				} else if ( key.isKey( StringPool.formatTriple2( 1205, 6, 95))) {
					if ( key.bare) {
						return MessageBuilder.newBuilder( "").append( this.isLingerEnabled()).toString();
					}

					this.setLinger( key.getBoolean());
				} else if ( key.isKey( StringPool.formatTriple2( 1211, 18, 22))) {
					if ( key.isBare()) {
						return MessageBuilder.newBuilder( "").append( this.sendSecure).toString();
					}

					this.sendSecure = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 1229, 9, 63))) {
					if ( key.isBare()) {
						return MessageBuilder.newBuilder( "").append( this.isSendTls()).toString();
					}

					this.setSendTls( key.getBoolean());
				} else if ( key.isKey( StringPool.formatTriple2( 1238, 21, 110))) {
					if ( key.isBare()) {
						return this.userName;
					}

					this.userName = key.getValue();
				} else if ( key.isKey( StringPool.formatTriple2( 1259, 13, 23))) {
					if ( key.isBare()) {
						return this.passwordValue;
					}

					this.passwordValue = key.getValue();
				} else if ( key.isKey( StringPool.formatTriple2( 1272, 20, 59))) {
					if ( key.isBare()) {
						return MessageBuilder.newBuilder( "").append( this.tlsFlag).toString();
					}

					this.tlsFlag = key.getBoolean();
				} else if ( key.isKey( StringPool.formatTriple2( 1292, 11, 15))) {
					if ( key.isBare()) {
						return this.proxyPass;
					}

					this.proxyPass = key.getValue();
				} else if ( !key.isKey( StringPool.formatTriple2( 1303, 11, 46)) && !key.isKey( StringPool.formatTriple2( 1314, 12, 1)) || !key.isBare()) {
					// The two names tested just above are read-only: a bare read returns the auth
					// handler's header (or "" with no handler), while a write passes this test
					// into the branches below and finally reaches super.applyOption.
					if ( key.isKey( StringPool.formatTriple2( 1326, 17, 125))) {
						if ( key.isBare()) {
							return this.pathSeparator;
						}

						this.pathSeparator = key.getValue();
					} else if ( key.isKey( StringPool.formatTriple2( 1343, 17, 74))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.idleTimeout).toString();
						}

						this.idleTimeout = key.getIntValue();
					} else if ( key.isKey( StringPool.formatTriple2( 1360, 15, 91))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.sessionKey).toString();
						}

						this.sessionKey = key.getLocalValue();
					} else if ( key.isKey( StringPool.formatTriple2( 1375, 24, 74))) {
						if ( key.isBare()) {
							return this.timezone;
						}

						this.timezone = TlsProtocol.validateHashList( key.getValue());
					} else if ( key.isKey( StringPool.formatTriple2( 1399, 19, 22))) {
						if ( key.isBare()) {
							return this.encoding;
						}

						this.encoding = TlsProtocol.validateCodeList( key.getValue(), true);
					} else if ( key.isKey( StringPool.formatTriple2( 1418, 20, 110))) {
						if ( key.isBare()) {
							return this.pathFormat;
						}

						this.pathFormat = TlsProtocol.validateCodeList( key.getValue(), true);
					} else if ( key.isKey( StringPool.formatTriple2( 1438, 20, 112))) {
						if ( key.isBare()) {
							return this.serverName;
						}

						this.serverName = TlsProtocol.validateCodeList( key.getValue(), false);
					} else if ( key.isKey( StringPool.formatTriple2( 1458, 13, 121))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.usePassive).toString();
						}

						this.usePassive = key.getBoolean();
					} else if ( key.isKey( StringPool.formatTriple2( 1471, 19, 5))) {
						if ( key.isBare()) {
							return this.getLastError();
						}

						this.setLastError( key.getLocalValue());
					} else if ( key.isKey( StringPool.formatTriple2( 1490, 13, 70))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.isFastMode()).toString();
						}

						this.setFastMode( key.getBoolean());
					} else if ( key.isKey( StringPool.formatTriple2( 1503, 16, 126))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.autoLogin).toString();
						}

						this.autoLogin = key.getBoolean();
					} else if ( key.isKey( StringPool.formatTriple2( 1519, 22, 60))) {
						if ( key.isBare()) {
							return MessageBuilder.newBuilder( "").append( this.fixedLength).toString();
						}

						this.fixedLength = key.getBoolean();
					} else if ( !key.isKey( StringPool.formatTriple2( 1541, 7, 82)) && !key.isKey( StringPool.formatTriple2( 1548, 10, 120))) {
						// Either of the two names tested just above selects charset in the
						// matching else below.
						if ( key.isKey( StringPool.formatTriple2( 1558, 16, 85))) {
							if ( key.isBare()) {
								return this.cipherSuite;
							}

							this.cipherSuite = key.getLocalValue();
						} else if ( !key.isKey( StringPool.formatTriple2( 1574, 8, 74)) && !key.isKey( StringPool.formatTriple2( 1582, 11, 78))) {
							// The pair of names tested just above selects tlsEnabled in the
							// matching else below; this name reads the worker's remote host, and a
							// write of it continues down the chain.
							if ( key.isKey( StringPool.formatTriple2( 1593, 12, 73)) && key.isBare()) {
								return this.getLocalPath();
							}

							// This name selects sessionFlag in the else below; every other name
							// continues.
							if ( !key.isKey( StringPool.formatTriple2( 1605, 24, 0))) {
								// These six names are read-only values of the TLS layer: from the
								// session's info table on the JSSE path, or from the worker's
								// options on the native path, with "" when absent; a write of them
								// goes to super.applyOption.
								if ( key.isBare() && ( key.isKey( StringPool.formatTriple2( 1629, 20, 125))
										|| key.isKey( StringPool.formatTriple2( 1649, 19, 47)) || key.isKey( StringPool.formatTriple2( 1668, 24, 104))
										|| key.isKey( StringPool.formatTriple2( 1692, 20, 120)) || key.isKey( StringPool.formatTriple2( 1712, 24, 86))
										|| key.isKey( StringPool.formatTriple2( 1736, 28, 6)))) {
									Hashtable info = null;
									SslConnection session;
									if ( !this.isNativeTls() && ( session = this.sslSession) != null) {
										info = session.getSessionInfo();
									}

									SocketConnection connection;
									if ( this.isNativeTls() && ( connection = this.worker) != null) {
										info = connection.getOptions();
									}

									if ( info != null && info.containsKey( key.getKey())) {
										return ( String) HttpUtils.getValue( info, key.getKey());
									}

									return "";
								}

								return super.applyOption( key);
							}

							if ( key.isBare()) {
								return this.isSessionUp() + "";
							}

							this.setSessionFlag( key.getBoolean());
						} else {
							if ( key.isBare()) {
								return this.tlsEnabled + "";
							}

							this.tlsEnabled = key.getBoolean();
						}
					} else {
						if ( key.isBare()) {
							return this.charset;
						}

						this.charset = key.getLocalValue();
					}
				} else {
					AuthHandler handler;
					if ( ( handler = this.authHandler) != null) {
						return handler.getHeader();
					}
				}
			} else {
				// Reading returns the session's server name, or the default name when no session
				// exists yet.
				if ( key.bare) {
					SslConnection session;
					return ( session = this.sslSession) != null ? session.serverName : SslConnection.DEFAULT_SERVER_NAME;
				}

				// A null value becomes "" and "*" becomes the default name; if the result differs
				// from the previous name the session is disconnected.
				String value = key.value;
				if ( this.ensureSslSession()) {
					SslConnection session = this.sslSession;
					String previous = session.serverName;
					if ( value == null) {
						value = "";
					}

					session.serverName = value;
					if ( session.serverName.equals( "*")) {
						session.serverName = SslConnection.DEFAULT_SERVER_NAME;
					}

					if ( !session.serverName.equals( previous)) {
						session.disconnect();
					}
				}
			}
		} else {
			if ( key.bare) {
				return MessageBuilder.newBuilder( "").append( this.eventsEnabled).toString();
			}

			this.eventsEnabled = key.getBoolean();
		}

		return "";
	}

	public int getIdleTimeout() {
		return this.idleTimeout;
	}

	public void setSendTls( boolean value) {
		this.sendTls = value;
	}

	public boolean isSendTls() {
		return this.sendTls;
	}

	public boolean isPreferIPv4() {
		return this.worker.preferIPv4;
	}

	public void setFastMode( boolean value) {
		this.fastMode = value;
	}

	public boolean isFastMode() {
		return this.fastMode;
	}

	/**
	 * Pops the previous owner thread from history: with [T1, T2] owner becomes T2 and history
	 * [T1]. With an empty history owner becomes null, and parked callbacks are then dispatched on
	 * the current thread since no owner is left to run them.
	 */
	public void restoreOwner() {
		if ( this.history.size() > 0) {
			this.owner = ( Thread) this.history.elementAt( this.history.size() - 1);
			this.history.removeElementAt( this.history.size() - 1);
		} else {
			this.owner = null;
		}

		if ( this.owner == null) {
			this.eventQueue.dispatch();
		}
	}

	/**
	 * After the base wait, a connected session is closed once sampleTime + sampleEnabled *
	 * interval has passed: with 1000, 3 and 1000, from time 4000 on. The owner thread then always
	 * runs parked callbacks and rethrows any pending error, even when the wait itself failed.
	 */
	@Override
	public void waitFor( int timeoutMillis) throws CodecException {
		try {
			super.waitFor( timeoutMillis);
			if ( this.sampleEnabled > 0 && ( this.sampleTime > 0L && ( this.isLoggedIn()
					&& this.sampleTime + this.sampleEnabled * this.interval - System.currentTimeMillis() <= 0L))) {
				this.applyState( false, false);
			}
		} finally {
			if ( Thread.currentThread() == this.owner) {
				this.eventQueue.dispatch();
				this.throwPending();
			}
		}
	}

	/**
	 * Waits while connected or while the proxy is locked, for at most timeout * interval
	 * milliseconds counted down in 20 ms steps: timeout 5 and interval 1000 allow 250 steps. The
	 * owner thread dispatches parked callbacks between steps, so a disconnect raised on another
	 * thread can be delivered.
	 */
	public void awaitIdle() {
		int remaining = this.timeout * this.interval;
		ProxyConfig proxy;
		while ( remaining > 0 && ( this.isLoggedIn() || ( proxy = this.proxySettings) != null && proxy.locked)) {
			synchronized ( this.lock) {
				HttpUtils.waitFor( this.lock, 20);
			}

			remaining -= 20;
			if ( Thread.currentThread() == this.owner) {
				this.eventQueue.dispatch();
			}
		}
	}

	/**
	 * The flag reaches the worker only while connected; otherwise connectComplete applies it
	 * later. Turning it on with autoReconnect also turns the flow flag off.
	 */
	public void setDataSecure( boolean value) {
		synchronized ( this.lock) {
			this.dataSecure = value;
			if ( value && this.autoReconnect) {
				this.setEncryption( false);
			}

			if ( this.connectionState == 2) {
				this.worker.setLineMode( value);
			}
		}
	}

	/**
	 * Refused with code 211 during connect or while connected, since sendAuthRequest2 and
	 * handleSocksState read it in the middle of the handshake.
	 */
	public void setLocalMode( boolean value) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				throw new CodecException( 211, StringPool.formatTriple2( 1764, 45, 0));
			}

			this.localMode = value;
		}
	}

	public void setLastError( String value) {
		this.lastError = value;
	}

	public String getLastError() {
		return this.lastError;
	}

	/**
	 * Refused with code 212 while connectionState is 1 or 2; adjustDataLevel reads the value at
	 * the next connect.
	 */
	public void setRequireLevel( int level) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 1 && this.connectionState != 2) {
				if ( level != this.requireLevel) {
					this.requireLevel = level;
				}
				return;
			}

			throw new CodecException( 212, StringPool.formatTriple2( 1809, 34, 63));
		}
	}

	public boolean hasRequireLevel() {
		return this.requireLevel != 3;
	}

	/**
	 * 0 is raised to 1, so 0 and 1 both start TLS immediately in connectComplete; 2 and 3 pass
	 * unchanged.
	 */
	public void adjustDataLevel() {
		int level;
		if ( ( level = this.requireLevel) == 0) {
			level = 1;
		}

		this.dataLevel = level;
	}

	// Whether TLS runs on the tree's own TlsProtocol instead of JSSE.
	public boolean isNativeTls() {
		// setHostSetting can clear SdkStreamBase.enabled, which puts every instance on this path
		// regardless of its own flags.
		return ( this.flags & 1) != 0 || !SdkStreamBase.enabled;
	}

	// Whether the TLS layer of the connection is established.
	public boolean isSecure() {
		if ( this.isNativeTls()) {
			return this.waitState == 3;
		}

		SslConnection session;
		return this.waitState == 3 && ( session = this.sslSession) != null && session.sslSocket != null;
	}

	/**
	 * Takes the SSL and plain sockets from the JSSE session, using fallback as the plain socket
	 * when the session has none.
	 */
	public void closeConnection( boolean keepOpen, Socket fallback) throws IOException {
		SSLSocket secureSocket = this.sslSession != null ? this.sslSession.sslSocket : null;
		Socket plainSocket = this.sslSession != null ? this.sslSession.socket : null;
		if ( plainSocket == null) {
			plainSocket = fallback;
		}

		this.closeSockets( keepOpen, secureSocket, plainSocket);
	}

	/**
	 * The SSL socket is closed only while TLS is established and the plain socket only without
	 * keepOpen; closing the plain socket also clears the session's reference when it pointed
	 * there, so closeConnection no longer finds it.
	 */
	public void closeSockets( boolean keepOpen, Socket secureSocket, Socket plainSocket) throws IOException {
		if ( secureSocket != null && this.isSecure()) {
			secureSocket.close();
		}

		if ( plainSocket != null && !keepOpen) {
			plainSocket.close();
			SslConnection session;
			if ( ( session = this.sslSession) != null && plainSocket == session.socket) {
				session.socket = null;
			}
		}
	}

	public boolean isProxyEnabled() {
		return this.isProxyReady();
	}

	/**
	 * Drops the TLS layer and returns the worker to the plain socket. On the JSSE path nothing
	 * happens unless TLS is established; flow is enabled during the swap, the SSL socket is closed
	 * while the plain one stays open, then flow is disabled and a 100 ms read timeout set. On the
	 * native path the worker's disconnect(false) runs and it re-adopts its own socket. Either way
	 * waitState returns to 0.
	 */
	public void resetConnection() throws CodecException {
		if ( !this.isNativeTls()) {
			if ( !this.isSecure()) {
				return;
			}

			SocketConnection connection = this.worker;
			Socket current = connection.socket;
			connection.setFlowEnabled( true);
			this.worker.setSocket( this.sslSession.socket);
			if ( this.sslSession.isSSLSocket( current)) {
				try {
					this.closeSockets( true, current, this.sslSession.socket);
					this.worker.setSocket( this.sslSession.socket);
				} catch ( IOException e) {
				}
			}

			this.worker.setFlowEnabled( false);
			try {
				if ( this.sslSession.socket != null) {
					this.sslSession.socket.setSoTimeout( 100);
				}
			} catch ( Exception e) {
			}
		} else {
			this.worker.setFlowEnabled( true);
			this.worker.disconnect( false);
			SocketConnection connection = this.worker;
			connection.setSocket( connection.socket);
			this.worker.setFlowEnabled( false);
		}

		this.waitState = 0;
	}

	/**
	 * Certificate checks are passed on only while a connection is being made or is up; checks
	 * arriving in any other state are dropped.
	 */
	public void fireCertificateCheck( byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
		synchronized ( this.lock) {
			if ( this.connectionState == 1 || this.connectionState == 2) {
				this.fireSSLServerAuthentication( certificate, subject, issuer, status, accept);
			}
		}
	}

	public void notifyStatus( String status) {
		synchronized ( this.lock) {
			this.fireSSLStatus( status);
		}
	}

	/**
	 * On the JSSE path the certificate info and SSLSession are captured before the close is
	 * handled, so connectAndWait can hand them back to the session when sendCrLf is set.
	 */
	public void cleanup( CodecException error, Object socket, Object replacement) {
		SslConnection session;
		if ( !this.isNativeTls() && ( session = this.sslSession) != null) {
			this.sslCertificate = session.getSocketInfo();
			SSLSocket secureSocket = this.sslSession.sslSocket;
			this.sslSessionObject = secureSocket == null ? null : secureSocket.getSession();
		}

		synchronized ( this.lock) {
			this.onSocketClosed( error, socket, replacement);
		}
	}

	/**
	 * Returns false without trying when sslUnavailable is set. Otherwise the session is created
	 * once; any Throwable from its constructor, errors included, becomes CodecException 13001.
	 */
	public boolean ensureSslSession() throws CodecException {
		if ( this.sslUnavailable) {
			return false;
		}

		if ( this.sslSession == null) {
			ListenerAdapter adapter;
			try {
				adapter = new ListenerAdapter( this, this.lock, this);
			} catch ( Throwable e) {
				adapter = null;
			}

			this.sslSession = adapter;
			if ( this.sslSession == null) {
				throw new CodecException( 13001, StringPool.formatTriple2( 1903, 34, 83));
			}
		}

		return true;
	}

	public void setSslTimeout( int value) throws CodecException {
		if ( this.ensureSslSession()) {
			this.sslSession.minCipherStrength = value;
		}
	}

	public int getMinCipherStrength() {
		return this.sslSession != null ? this.sslSession.minCipherStrength : 0;
	}

	public boolean isUseEnabledSuites() {
		return this.sslSession != null ? this.sslSession.useEnabledSuites : false;
	}

	/**
	 * On the JSSE path the list goes to the session; on the native path it is stored in
	 * allowedHosts, which connectAndWait validates and upper-cases.
	 */
	public void setCipherList( String ciphers) throws CodecException {
		if ( !this.isNativeTls()) {
			if ( this.ensureSslSession()) {
				this.sslSession.setCipherSuiteList( ciphers);
			}
		} else {
			this.allowedHosts = ciphers;
		}
	}

	/**
	 * Joins the session's suites with "; ": {"A", "B"} gives "A; B". Without a session it reports
	 * "*"; on the native path it returns allowedHosts as stored.
	 */
	public String getCipherList() {
		if ( !this.isNativeTls()) {
			SslConnection session;
			String result;
			if ( ( session = this.sslSession) != null) {
				StringBuffer buffer = new StringBuffer();
				String[] suites;
				for ( int i = 0; i < ( suites = session.cipherSuites).length; ++i) {
					buffer.append( suites[ i]);
					if ( i < session.cipherSuites.length - 1) {
						buffer.append( "; ");
					}
				}

				result = buffer.toString();
			} else {
				result = "*";
			}

			return result;
		}

		return this.allowedHosts;
	}

	/**
	 * Flag bit 2 is set only when both bits of 0x3000 are set: 16320 (12288 + 4032) sets it, the
	 * default 4032 clears it. The value itself goes to the session's maxPacketSize on the JSSE
	 * path or to mode on the native path.
	 */
	public void setMode( int value) throws CodecException {
		if ( ( value & 0x3000) == 12288) {
			this.flags |= 2;
		} else {
			this.flags &= ~2;
		}

		if ( !this.isNativeTls()) {
			if ( this.ensureSslSession()) {
				this.sslSession.maxPacketSize = value;
			}
		} else {
			this.mode = value;
		}
	}

	public int getMode() {
		if ( !this.isNativeTls()) {
			return this.sslSession != null ? this.sslSession.maxPacketSize : 4032;
		}

		return this.mode;
	}

	/**
	 * Null becomes "", and an empty name stops there without creating a session. Otherwise the
	 * session is created if needed and, when its message changes, put through connect, open and
	 * disconnect so the new value is applied.
	 */
	public void setDefaultHost( String value) throws CodecException {
		synchronized ( this.lock) {
			String hostValue = value == null ? "" : value;
			this.defaultHost = hostValue;
			if ( hostValue.length() > 0 && this.ensureSslSession()) {
				SslConnection session = this.sslSession;
				String previous = session.message;
				session.message = HeaderEncoder.nullToEmptyString( value);
				if ( !session.message.equals( previous)) {
					session.connect();
					session.open();
					session.disconnect();
				}
			}
		}
	}

	/**
	 * DEFAULT_STRING_1 disables the JSSE path for every instance through the static
	 * SdkStreamBase.enabled; DEFAULT_STRING_2 only marks this object; any other value re-enables
	 * JSSE and becomes the default host. getDefaultHost reports DEFAULT_STRING_1 back while the
	 * native path is active.
	 */
	public void setHostSetting( String value) throws CodecException {
		synchronized ( this.lock) {
			if ( value.equalsIgnoreCase( ProtocolConstants2.DEFAULT_STRING_1)) {
				SdkStreamBase.enabled = false;
				return;
			}

			if ( value.equalsIgnoreCase( ProtocolConstants2.DEFAULT_STRING_2)) {
				this.setMarked( true);
				return;
			}

			SdkStreamBase.enabled = true;
			this.setDefaultHost( value);
		}
	}

	public String getDefaultHost() {
		if ( this.isNativeTls()) {
			return ProtocolConstants2.DEFAULT_STRING_1;
		}

		return this.sslSession != null ? this.sslSession.message : this.defaultHost;
	}

	public void setTrustAll( boolean value) {
		this.trustAll = value;
	}

	/**
	 * Waits for one reply on a connected session: length is the byte count to wait for (0 waits
	 * for a block flagged last) and encodingName the charset to decode with. Flow is enabled so
	 * data arrives, and onData fills replyText and notifies lock; length 10 returns once at least
	 * 10 bytes are held. If the connection drops meanwhile, the pending error, or a generic 32000
	 * error, is thrown.
	 */
	public String sendCommand( int length, String encodingName) throws CodecException {
		if ( this.connectionState == 2) {
			this.replyCode = length;
			this.replyCharset = encodingName;
			this.replyText = null;
			this.inputBuffer.clear();
			this.inputBuffer.charset = encodingName;
			this.setEncryption( true);
			String reply;
			while ( ( reply = this.replyText) == null) {
				if ( !this.isLoggedIn()) {
					CodecException error;
					if ( ( error = this.pendingError) == null) {
						error = new CodecException( 32000, StringPool.formatTriple2( 2189, 18, 34));
					}

					throw error;
				}

				this.waitForDeadline();
			}

			this.replyCode = 0;
			this.replyCharset = null;
			return reply;
		}

		throw new CodecException( 1117, StringPool.formatTriple2( 2151, 38, 68));
	}

	/**
	 * Copies length bytes from offset so later changes to the caller's array do not reach the
	 * request; null clears to empty. Refused with code 211 during connect or while connected.
	 */
	public void setRawData( byte[] data, int offset, int length) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				throw new CodecException( 211, StringPool.formatTriple2( 2252, 45, 88));
			}

			if ( data == null) {
				this.sendData = SdkStreamBase.emptyBytes;
			} else {
				this.sendData = new byte[ length];
				System.arraycopy( data, offset, this.sendData, 0, length);
			}
		}
	}

	/**
	 * Refused with code 107 outside states 0 and 3; a null value reaches the worker as "".
	 */
	public void setProxyAddress( String value) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				String message = StringPool.formatTriple2( 2297, 70, 106);
				throw new CodecException( 107, message);
			}

			this.proxyHost = value;
			this.worker.setLocalHost( HeaderEncoder.nullToEmptyString( value));
		}
	}

	/**
	 * While connected, a non-empty proxyHost (which handleSocksState may fill with the proxy's
	 * bound address) wins over the worker's local address.
	 */
	public String getLocalHostName() {
		String result;
		synchronized ( this.lock) {
			result = this.connectionState == 2 && this.proxyHost.length() > 0 ? this.proxyHost : this.worker.getLocalHostAddress();
		}

		return result;
	}

	/**
	 * Refused with code 106 outside states 0 and 3.
	 */
	public void setDataPort( int value) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				String message = StringPool.formatTriple2( 2367, 70, 47);
				throw new CodecException( 106, message);
			}

			this.worker.setLocalPort( value);
		}
	}

	/**
	 * While connected, a non-zero hostPort from the SOCKS bound address wins over the worker's
	 * local port.
	 */
	public int getDataPort() {
		int result;
		synchronized ( this.lock) {
			result = this.connectionState == 2 && this.hostPort != 0 ? this.hostPort : this.worker.getLocalPort();
		}

		return result;
	}

	/**
	 * Refused with code 101 outside states 0 and 3; null becomes "".
	 */
	public void setProxyHost( String value) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				String message = StringPool.formatTriple2( 2437, 71, 126);
				throw new CodecException( 101, message);
			}

			this.host = HeaderEncoder.nullToEmptyString( value);
		}
	}

	/**
	 * Returns the worker's remote host, or "" when there is no worker or the lookup throws.
	 */
	public String getLocalPath() {
		try {
			if ( this.worker == null) {
				return "";
			}

			return this.worker.getRemoteHost();
		} catch ( Exception e) {
			return "";
		}
	}

	/**
	 * Refused with code 100 outside states 0 and 3.
	 */
	public void setPort( int value) throws CodecException {
		synchronized ( this.lock) {
			if ( this.connectionState != 0 && this.connectionState != 3) {
				String message = StringPool.formatTriple2( 2508, 71, 22);
				throw new CodecException( 100, message);
			}

			this.port = value;
		}
	}

	/**
	 * Every acquire also resets waitState to 0, which updateSession relies on when it starts a
	 * connect through acquire instead of clearing waitState itself.
	 */
	@Override
	public void acquire() {
		super.acquire();
		this.waitState = 0;
	}

	/**
	 * timed is true when a timeout is set, or when connecting with an idleTimeout; started marks
	 * that this call owns the timer because startTime was 0. A connect is refused with 1105 while
	 * connecting and 104 while connected. Whether applyState succeeds or throws, a timer this call
	 * started is cleared and, with logging enabled, the previous owner restored.
	 */
	public void updateSession( boolean connect) throws CodecException {
		synchronized ( this.lock) {
			boolean timed;
			if ( this.timeout <= 0 && ( !connect || this.idleTimeout <= 0)) {
				timed = false;
			} else {
				timed = true;
			}

			boolean started = timed && this.startTime == 0L;
			if ( connect) {
				if ( this.connectionState == 1) {
					throw new CodecException( 1105, StringPool.formatTriple2( 2579, 81, 127));
				}

				if ( this.connectionState == 2) {
					throw new CodecException( 104, StringPool.formatTriple2( 2660, 80, 46));
				}

				if ( started) {
					this.acquire();
				} else {
					this.waitState = 0;
				}
			}

			try {
				this.applyState( connect, timed);
			} catch ( Throwable e) {
				if ( started) {
					this.startTime = 0L;
					if ( this.logEnabled) {
						this.restoreOwner();
					}
				}

				throw e;
			}

			if ( started) {
				this.startTime = 0L;
				if ( this.logEnabled) {
					this.restoreOwner();
				}
			}
		}
	}

	/**
	 * Opens (connect true) or closes the connection. For a timed connect a positive idleTimeout
	 * temporarily replaces timeout and is undone in the finally block, which restores startTime
	 * only while paused.
	 */
	public void applyState( boolean connect, boolean timed) throws CodecException {
		int savedTimeout = this.timeout;
		long savedStart = this.startTime;
		boolean restore = false;
		if ( connect && timed) {
			int idle;
			if ( ( idle = this.idleTimeout) > 0) {
				this.timeout = idle;
				restore = true;
			}

			if ( this.timeout > 0) {
				this.acquire();
			}
		} else if ( !connect && timed && this.timeout > 0) {
			this.markStart();
		}

		try {
			// Closing from state 0 just shuts the worker down and returns; otherwise state 3 marks
			// the disconnect in progress.
			if ( !connect) {
				if ( this.connectionState == 0) {
					this.worker.connect( false, false);
					return;
				}

				this.connectionState = 3;
			} else {
				this.adjustDataLevel();
				// Autodetection runs only before a connection is up and when proxySettings.secure
				// is set: the system ProxySelector is asked for an HTTP proxy first (type 1), then
				// a SOCKS one (type 3); failing both, hosts that ProxySettings.matchesPort rejects
				// try the proxy properties, and the rest get type 0. Selector errors leave both
				// answers as NO_PROXY.
				if ( !this.isLoggedIn() && this.proxySettings != null && this.proxySettings.secure) {
					Proxy httpProxy = Proxy.NO_PROXY;
					Proxy socksProxy = Proxy.NO_PROXY;
					try {
						httpProxy = ProxySelector.getDefault()
								.select( new URI( StringPool.formatTriple2( 2740, 5, 1), null, this.host, this.port, null, null, null)).get( 0);
						socksProxy = ProxySelector.getDefault()
								.select( new URI( StringPool.formatTriple2( 2745, 6, 9), null, this.host, this.port, null, null, null)).get( 0);
					} catch ( Exception e) {
					}

					if ( httpProxy.type() == Proxy.Type.HTTP) {
						this.proxySettings.setHost( ( ( InetSocketAddress) httpProxy.address()).getHostName());
						this.proxySettings.setPort( ( ( InetSocketAddress) httpProxy.address()).getPort());
						this.proxySettings.setType( 1);
					} else if ( socksProxy.type() == Proxy.Type.SOCKS) {
						this.proxySettings.setHost( ( ( InetSocketAddress) socksProxy.address()).getHostName());
						this.proxySettings.setPort( ( ( InetSocketAddress) socksProxy.address()).getPort());
						this.proxySettings.setType( 3);
					} else if ( !ProxySettings.matchesPort( this.host, this.port, null)) {
						this.applyProxyFromHeader();
					} else {
						this.proxySettings.setType( 0);
					}
				}

				// The bypass check uses the list held in lastError; a match disables the proxy for
				// this connect without forgetting its settings.
				boolean direct = ProxySettings.matchesHostList( this.lastError, this.host, this.port, null);
				if ( this.proxySettings != null) {
					this.proxySettings.enabled = !direct;
				}

				// The worker dials the proxy when one is ready, otherwise the target itself; the
				// target stays in host and port for the proxy requests.
				if ( this.isProxyReady()) {
					this.worker.setRemoteHost( this.proxySettings.host);
					this.worker.setRemotePort( this.proxySettings.port);
				} else {
					this.worker.setRemoteHost( this.host);
					this.worker.setRemotePort( this.port);
				}

				// Reset for a fresh attempt: no previous reply, state 1, handshake step 0, empty
				// input and no pending error, with flow enabled on the worker.
				this.lastReply = "";
				this.connectionState = 1;
				this.loginStep = 0;
				this.inputBuffer.clear();
				this.setError( ( Exception) null);
				this.worker.setFlowEnabled( true);
			}

			this.dataMode = timed ? 1 : 2;
			int startState = this.connectionState;
			// A failure to start the worker resets state to 0 before rethrowing.
			try {
				this.worker.connect( connect, timed);
			} catch ( CodecException e) {
				this.connectionState = 0;
				throw e;
			}

			// In timed mode the caller blocks until connectionState leaves its starting value,
			// such as 1 to 2 or 0 for a connect. A wait failure forces state 0, shuts the worker
			// and, if the session had reached 2, reports the disconnect before rethrowing.
			if ( this.dataMode == 1) {
				while ( startState == this.connectionState) {
					try {
						this.waitForDeadline();
					} catch ( CodecException e) {
						boolean wasConnected = this.connectionState == 2;
						this.connectionState = 0;
						this.worker.connect( false, false);
						if ( wasConnected) {
							this.onDisconnect( e);
						}

						throw e;
					}
				}
			}
		} finally {
			if ( restore) {
				this.timeout = savedTimeout;
				if ( this.paused) {
					this.startTime = savedStart;
				}
			}
		}
	}

	public boolean isSessionUp() {
		return this.sessionFlag;
	}

	public void setSessionFlag( boolean value) {
		this.sessionFlag = value;
	}

	public boolean isLoggedIn() {
		return this.connectionState == 2;
	}

	/**
	 * The worker's flow changes only while connected; before that, connectComplete applies the
	 * stored flag.
	 */
	public void setEncryption( boolean value) {
		synchronized ( this.lock) {
			this.passiveMode = value;
			if ( this.connectionState == 2) {
				this.worker.setFlowEnabled( value);
			}
		}
	}

	/**
	 * Stores a copy of the delimiter and swaps it on the worker immediately when connected.
	 */
	public void setSendData( byte[] data) {
		synchronized ( this.lock) {
			this.sendBuffer = HeaderEncoder.copyBytes( data);
			if ( this.connectionState == 2) {
				this.worker.setDelimiter( this.sendBuffer);
			}
		}
	}

	/**
	 * Null or empty input is ignored without checking the state. Otherwise the session must be
	 * connected (code 1117), and a timer is started around the send when a timeout is set and none
	 * runs, then cleared on success or failure as in updateSession.
	 */
	public void writeBytes( byte[] data, int offset, int length) throws CodecException {
		if ( data != null && length != 0) {
			synchronized ( this.lock) {
				if ( this.connectionState != 2) {
					throw new CodecException( 1117, StringPool.formatTriple2( 2809, 38, 38));
				}

				boolean started = this.timeout > 0 && this.startTime == 0L;
				if ( started) {
					this.acquire();
				}

				try {
					this.worker.sendBytes( data, offset, length);
				} catch ( Throwable e) {
					if ( started) {
						this.startTime = 0L;
						if ( this.logEnabled) {
							this.restoreOwner();
						}
					}

					throw e;
				}

				if ( started) {
					this.startTime = 0L;
					if ( this.logEnabled) {
						this.restoreOwner();
					}
				}
			}
		}
	}

	/**
	 * Sends length bytes in pieces of at most chunkSize, rechecking the connection before each:
	 * length 10 with chunkSize 4 goes out as 4, 4 and 2. Pieces pass through the worker's
	 * TlsProtocol when one is installed, otherwise raw through sendLoop, with flags unchanged.
	 */
	public void writeChunked( byte[] data, int offset, int length, int flags, int chunkSize) throws CodecException {
		synchronized ( this.lock) {
			int position = offset;
			int remaining = length;
			while ( remaining > 0) {
				if ( this.connectionState != 2) {
					throw new CodecException( 1117, StringPool.formatTriple2( 2847, 38, 45));
				}

				int count = remaining > chunkSize ? chunkSize : remaining;
				SocketConnection connection;
				TlsProtocol protocol;
				if ( ( protocol = ( connection = this.worker).protocol) != null) {
					protocol.writeApplicationData( data, position, count, flags);
				} else {
					connection.sendLoop( data, position, count, flags);
				}

				position += count;
				remaining -= count;
			}
		}
	}

	/**
	 * Stored for connectComplete and applied to the worker at once.
	 */
	public void setBufferSize( int size) {
		synchronized ( this.lock) {
			this.bufferSize = size;
			this.worker.setReadBufferSize( size);
		}
	}

	/**
	 * Entering and leaving the lock only waits until any thread currently holding it lets go.
	 */
	public void flushSync() {
		synchronized ( this.lock) {
		}
	}

	public void setLinger( boolean value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setLinger( value);
		}
	}

	public boolean isLingerEnabled() {
		return this.worker.lingerEnabled;
	}

	/**
	 * Re-applies the current linger flag so the new seconds take effect on the socket.
	 */
	public void setLingerSeconds( int seconds) throws CodecException {
		synchronized ( this.lock) {
			SocketConnection connection = this.worker;
			connection.lingerSeconds = seconds;
			connection.setLinger( connection.lingerEnabled);
		}
	}

	public int getLingerSeconds() {
		return this.worker.lingerSeconds;
	}

	public void setTcpNoDelay( boolean value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setTcpNoDelay( value);
		}
	}

	public void setKeepAlive( boolean value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setKeepAlive( value);
		}
	}

	public boolean isKeepAlive() {
		return this.worker.keepAlive;
	}

	public void setConnectTimeout( int value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setConnectTimeout( value);
		}
	}

	public int getConnectTimeout() {
		return this.worker.connectTimeout;
	}

	public void setReadTimeout( int value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setReadTimeout( value);
		}
	}

	public int getReadTimeout() {
		return this.worker.readTimeout;
	}

	public void setReceiveBufferSize( int size) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setReceiveBufferSize( size);
		}
	}

	public void setSendBufferSize( int size) throws CodecException {
		synchronized ( this.lock) {
			this.worker.setSendBufferSize( size);
		}
	}

	public void setMaxBytesPerSecond( long value) throws CodecException {
		synchronized ( this.lock) {
			this.worker.maxBytesPerSecond = value;
		}
	}

	@Override
	public void setTimeout( int value) {
		super.setTimeout( value);
	}

	/**
	 * A proxy is used only when configured (type not 0) and not disabled for this host by the
	 * bypass check in applyState.
	 */
	public boolean isProxyReady() {
		ProxyConfig proxy;
		return ( proxy = this.proxySettings) != null && proxy.type != 0 && proxy.enabled;
	}

	/**
	 * Builds a base64 credentials value for proxy login. The AuthHandler is made once with the
	 * implicit-SSL and client-auth flags and the certificate source of the active TLS path;
	 * credentials are refreshed from the fields on every call. The challenge goes in as UTF-8
	 * after HeaderEncoder.encodeBytes; a null response yields "", line breaks are removed from the
	 * base64 text, and any failure becomes CodecException 0.
	 */
	public String buildAuthResponse( String scheme, String login, String secret, String target, String challenge) {
		if ( this.authHandler == null) {
			this.authHandler = new AuthHandler( false, this.implicitSsl, this.clientAuth);
			AuthHandler handler = this.authHandler;
			handler.sendTls = this.sendTls;
			KeyStoreEntry certificate;
			if ( this.isNativeTls()) {
				certificate = this.sslCertSource;
			} else {
				SslConnection session;
				if ( ( session = this.sslSession) != null) {
					certificate = session.sslCertificate;
				} else {
					certificate = null;
				}
			}

			handler.certSource = certificate;
		}

		AuthHandler handler = this.authHandler;
		handler.userName = this.userName;
		handler.passwordValue = this.passwordValue;
		handler.proxyPass = this.proxyPass;
		handler.tlsFlag = this.tlsFlag;
		try {
			handler.sendSecure = this.sendSecure;
			byte[] challengeBytes = HeaderEncoder.encodeBytes( HeaderEncoder.getUtf8Bytes( challenge));
			byte[] response = this.authHandler.buildResponse( scheme, login, this.user, secret, target, challengeBytes);
			if ( response == null) {
				return "";
			}

			return HeaderEncoder.toUtf8String( HeaderEncoder.encodeBase64Range( response, 0, response.length, true)).replaceAll( "\r\n", "");
		} catch ( Exception e) {
			throw new CodecException( 0, CodecException.messageOf( e));
		}
	}

	public void writeRaw( byte[] data) {
		this.worker.send( data);
	}

	public void noop() {
	}

	/**
	 * Called from the worker's onError. A non-null error is logged, recorded and reported as a
	 * failed connect. With null the socket is up: the file named by prefix is reopened for
	 * appending (code 303 if it cannot be), the digest buffer cleared, and either a proxy
	 * handshake started or connectComplete called directly.
	 */
	public void handleDisconnect( CodecException error) {
		if ( error != null) {
			this.logError( StringPool.formatTriple2( 4068, 25, 36), error);
			this.setError( ( Exception) error);
			this.onConnectResult( error);
			return;
		}

		this.markSample();
		this.closeFile();
		if ( this.prefix.length() > 0) {
			try {
				this.outStream = new FileOutputStream( this.prefix, true);
			} catch ( IOException e) {
				throw new CodecException( 303, StringPool.buildKey( 401, 45, 35));
			}
		}

		ByteAccumulator buffer;
		if ( ( buffer = this.digest) != null) {
			buffer.clear();
		}

		try {
			// Line mode and delimiter are saved so the handshake can change them and the tunnel
			// can restore them; each proxy type then sets its own read framing and sends its first
			// request, and the replies arrive in onData.
			if ( this.proxySettings != null && ( this.proxySettings.type != 0 && this.proxySettings.enabled)) {
				this.dataPending = this.worker.lineMode;
				this.dataCommand = this.worker.delimiter;
				this.worker.setLineMode( false);
				switch ( this.proxySettings.type) {
					case 1:
						this.worker.setDelimiter( SdkStreamBase.lfBytes);
						this.replyBuffer.clear();
						this.responseBytes = null;
						this.sendConnectRequest();
						return;
					case 2:
						this.worker.setDelimiter( SdkStreamBase.emptyBytes);
						this.worker.setReadBufferSize( 8);
						this.sendSocksConnect();
						return;
					case 3:
						// A greeting of version 5 offering methods 0 and 2; the 2-byte reads match
						// the method reply that handleSocksState step 1 handles.
						this.loginStep = 1;
						this.worker.setDelimiter( SdkStreamBase.emptyBytes);
						this.worker.setReadBufferSize( 2);
						this.writeRaw( new byte[] { 5, 2, 0, 2});
						return;
					case 4:
					case 5:
						this.worker.setLineMode( true);
						this.replyBuffer.clear();
						this.responseBytes = null;
						this.sendLoginReply();
						return;
					case 8:
						this.worker.setLineMode( true);
						this.replyBuffer.clear();
						this.responseBytes = null;
						this.responseParser.reset();
						this.sendAuthRequest();
						return;
					case 10:
						this.worker.setDelimiter( SdkStreamBase.emptyBytes);
						this.worker.setReadBufferSize( 8);
						this.sendSocks5Connect();
						return;
					default:
						return;
				}
			}

			this.connectComplete();
		} catch ( CodecException e) {
			// A handshake that cannot start is recorded; a blocking connect also drops to state 0
			// so the wait in applyState ends, and the worker is shut down, errors ignored.
			this.setError( ( Exception) e);
			if ( this.dataMode == 1) {
				this.connectionState = 0;
			}

			try {
				this.worker.connect( false, false);
			} catch ( CodecException ignored) {
			}
		}
	}

	/**
	 * Nothing is processed once an error is pending, so data after a failure is dropped.
	 */
	public void onData( byte[] data, boolean last) {
		if ( this.pendingError != null) {
			return;
		}

		if ( this.connectionState == 2) {
			// While sendCommand waits (replyText null) the block is collected; it completes on the
			// last flag or once at least replyCode bytes are held, is decoded with replyCharset or
			// the buffer's own charset, and flow stops before waiters are notified. Otherwise data
			// goes to output when one is set, write errors recorded.
			if ( this.replyText == null) {
				ByteAccumulator buffer = this.inputBuffer;
				int length;
				if ( this.fixedLength) {
					length = this.fixedSize;
				} else {
					length = data.length;
				}

				if ( buffer.size == 0) {
					buffer.set( data, 0, length);
				} else {
					buffer.append( data, 0, length);
				}

				int expected;
				if ( last || ( expected = this.replyCode) > 0 && this.inputBuffer.size >= expected) {
					if ( this.replyCharset == null) {
						this.replyText = this.inputBuffer.toString();
					} else {
						byte[] bytes = this.inputBuffer.toBytes();
						this.replyText = HeaderEncoder.decodeWithCharset( bytes, 0, bytes.length, this.replyCharset);
					}

					this.inputBuffer.clear();
					this.setEncryption( false);
					this.lock.notifyAll();
				}
			} else {
				try {
					if ( this.output != null) {
						this.output.write( data, 0, this.fixedLength ? this.fixedSize : data.length);
					}
				} catch ( Exception e) {
					this.setError( e);
				}
			}

			// With maxChunk set, data is regrouped: maxChunk 4 and a 10-byte block give two 4-byte
			// slices to handleSslData, leaving 2 bytes in chunkBuffer for the next block. Slices
			// are passed without the last flag.
			if ( this.maxChunk > 0) {
				int length;
				if ( this.fixedLength) {
					length = this.fixedSize;
				} else {
					length = data.length;
				}

				if ( data != null && length > 0) {
					this.chunkBuffer.append( data, 0, length);
				}

				while ( this.chunkBuffer.size >= this.maxChunk && this.chunkBuffer.size > 0) {
					if ( this.maxChunk > 0) {
						byte[] chunk = this.chunkBuffer.slice( 0, this.maxChunk);
						this.chunkBuffer = this.chunkBuffer.discard( 0, this.maxChunk);
						if ( this.fixedLength) {
							this.fixedSize = chunk.length;
						}

						this.handleSslData( chunk, false);
						continue;
					}

					byte[] chunk = this.chunkBuffer.toBytes();
					this.chunkBuffer.clear();
					if ( this.fixedLength) {
						this.fixedSize = chunk.length;
					}

					this.handleSslData( chunk, last);
				}

				return;
			}

			this.handleSslData( data, last);
			return;
		}

		try {
			// Before the connection is up, bytes go to the handshake of the proxy type; type 1
			// skips the raw call here because handleHttpProxy makes it after stripping the status
			// line's trailing CR.
			if ( this.proxySettings != null && ( this.proxySettings.type != 0 && this.proxySettings.enabled)) {
				if ( this.proxySettings.type != 1) {
					this.handleRawBytes( data);
				}

				switch ( this.proxySettings.type) {
					case 1:
						this.handleHttpProxy( data, last);
						return;
					case 2:
					case 10:
						this.handleSocksReply( data);
						return;
					case 3:
						this.handleSocksState( data);
						return;
					case 4:
					case 5:
						this.handleSocks( data, last);
						return;
					case 8:
						this.handleHttpLine( data, last);
						return;
					default:
						return;
				}
			}

			// Without a proxy the block arrived while the connection is not yet marked up, so the
			// thread waits in 100 ms steps until state 2 and then handles it as connected data; it
			// gives up if the worker's socket was replaced or a disconnect started.
			Socket socket = this.worker.socket;
			int state;
			do {
				if ( socket != this.worker.socket) {
					return;
				}

				if ( this.connectionState == 3) {
					return;
				}

				HttpUtils.waitFor( this.lock, 100);
				state = this.connectionState;
			} while ( state != 2);

			this.onData( data, last);
		} catch ( CodecException e) {
			// Handshake errors end the attempt the same way as in handleDisconnect.
			this.setError( ( Exception) e);
			if ( this.dataMode == 1) {
				this.connectionState = 0;
			}

			try {
				this.worker.connect( false, false);
			} catch ( CodecException ignored) {
			}
		}
	}

	public void handleRawBytes( byte[] data) {
	}

	public void performConnect() {
	}

	// Wakes the owner thread and waits until the queued event is handled.
	public void notifyAndWait() {
		this.lock.notifyAll();
		// Returns when the event is consumed (eventCode back to 0) or as soon as an error is
		// pending, checking in 20 ms steps.
		while ( this.pendingError == null) {
			if ( this.eventQueue.eventCode == 0) {
				break;
			}

			HttpUtils.waitFor( this.lock, 20);
		}
	}

	/**
	 * From a non-owner thread the status is parked as event 2 and the caller waits for the owner
	 * to deliver it; otherwise it goes straight to sslListener when one is set.
	 */
	@Override
	public void fireSSLStatus( String status) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 2;
			callback.status = status;
			this.notifyAndWait();
			return;
		}

		SslListener2 listener;
		if ( ( listener = this.sslListener) != null) {
			listener.fireSSLStatus( status);
		}
	}

	/**
	 * From a non-owner thread the check is parked as event 3 with all arguments, including the
	 * accept array that carries the verdict back.
	 */
	@Override
	public void fireSSLServerAuthentication( byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 3;
			callback.certificate = certificate;
			callback.subject = subject;
			callback.issuer = issuer;
			callback.status = status;
			callback.trustFlags = accept;
			this.notifyAndWait();
			return;
		}

		// Trust rules in order: trustAll accepts outright; otherwise a non-empty trustedCert
		// accepts on the wildcard value or on matching bytes unless accept[0] was already true;
		// then altCert gets the same test if still rejected.
		KeyStoreEntry trusted = this.trustedCert;
		KeyStoreEntry received = new KeyStoreEntry( certificate);
		if ( this.trustAll) {
			accept[ 0] = true;
		} else if ( trusted != null) {
			byte[] trustedBytes = trusted.getCertBytes();
			if ( !accept[ 0] && trustedBytes.length > 0) {
				if ( HeaderEncoder.bytesEqual( trustedBytes, ProtocolConstants2.WILDCARD)) {
					accept[ 0] = true;
				} else {
					accept[ 0] = HeaderEncoder.compareEncodedBytes( trustedBytes, received.getCertBytes());
				}
			}
		}

		KeyStoreEntry alternative;
		byte[] alternativeBytes;
		if ( !accept[ 0] && ( alternative = this.altCert) != null && ( alternativeBytes = alternative.getCertBytes()).length > 0) {
			if ( HeaderEncoder.bytesEqual( alternativeBytes, ProtocolConstants2.WILDCARD)) {
				accept[ 0] = true;
			} else {
				accept[ 0] = HeaderEncoder.compareEncodedBytes( alternativeBytes, received.getCertBytes());
			}
		}

		// The received certificate is kept for buildAuthResponse, and the listener receives the
		// verdict in accept and can change it.
		this.sslCertSource = received;
		SslListener2 listener;
		if ( ( listener = this.sslListener) != null) {
			listener.fireSSLServerAuthentication( certificate, subject, issuer, status, accept);
		}
	}

	/**
	 * Handles the end of the TLS handshake, parked as event 8 off the owner thread. On success the
	 * worker's TLS session is kept in credential for the next connectAndWait and flow stops; on
	 * failure the error is recorded and the connection closed. A result is reported when connected
	 * or failing, and waitState 3 releases the waits in connectAndWait.
	 */
	public void onSessionFinished( CodecException error) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 8;
			callback.error = error;
			callback.state = null;
			callback.session = null;
			this.notifyAndWait();
			return;
		}

		if ( error == null) {
			this.logError( StringPool.formatTriple2( 4418, 23, 59), this.pendingError);
			TlsProtocol protocol;
			if ( ( protocol = this.worker.protocol) != null) {
				TimedToken session;
				if ( ( session = protocol.session) != null) {
					session.equals( this.credential);
				}

				this.credential = session;
			}

			this.worker.setFlowEnabled( false);
		} else {
			this.setError( ( Exception) error);
			this.logError( StringPool.formatTriple2( 4441, 22, 16), this.pendingError);
			try {
				this.applyState( false, false);
			} catch ( CodecException ignored) {
			}
		}

		if ( this.connectionState == 2 || error != null) {
			this.onConnectResult( error);
		}

		this.waitState = 3;
	}

	/**
	 * Off the owner thread the close is parked as event 6, and after the owner has handled it this
	 * thread also runs finishClose, which returns early if the worker's socket has changed by
	 * then. Events for a socket that is no longer the worker's are ignored.
	 */
	public void onSocketClosed( CodecException error, Object socket, Object replacement) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 6;
			callback.error = error;
			callback.state = socket;
			callback.session = replacement;
			this.notifyAndWait();
			this.finishClose( error, socket, replacement, false);
			return;
		}

		if ( this.worker.socket != socket) {
			return;
		}

		if ( error != null) {
			this.setError( ( Exception) error);
			this.logError( StringPool.formatTriple2( 4463, 22, 76), this.pendingError);
		} else {
			this.logError( StringPool.formatTriple2( 4485, 23, 117), this.pendingError);
		}

		this.finishClose( error, socket, replacement, false);
	}

	/**
	 * skip true does nothing. Otherwise a pending error closes the connection; a replacement
	 * socket is installed and, without an error, configured as plain with flow stopped and a 2
	 * second read timeout. The result is reported and waitState set to 3 so TLS waits end.
	 */
	public void finishClose( CodecException error, Object socket, Object replacement, boolean skip) {
		if ( this.worker.socket != socket) {
			return;
		}

		if ( !skip) {
			if ( this.pendingError != null) {
				try {
					this.applyState( false, false);
				} catch ( CodecException ignored) {
				}
			}

			Socket newSocket;
			if ( ( newSocket = ( Socket) replacement) != null) {
				this.worker.setSocket( newSocket);
			}

			if ( this.pendingError == null) {
				if ( newSocket != null) {
					this.worker.configureSocket( newSocket, false);
					try {
						this.worker.setFlowEnabled( false);
						newSocket.setSoTimeout( 2000);
					} catch ( Exception e) {
					}
				}
			} else {
				try {
					this.applyState( false, false);
				} catch ( CodecException ignored) {
				}
			}

			if ( this.connectionState == 2 || error != null) {
				this.onConnectResult( error);
			}

			this.waitState = 3;
		}
	}

	/**
	 * Parked as event 7 only when eventsEnabled and off the owner thread; otherwise it reports
	 * directly from the calling thread. A null error is reported as code 0 with "OK".
	 */
	public void logError( String message, CodecException error) {
		if ( this.eventsEnabled && this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 7;
			callback.host = message;
			callback.error = error;
			this.notifyAndWait();
			return;
		}

		if ( error == null) {
			this.fireReply( message, 0, "OK", "");
		} else {
			this.fireReply( message, error.errorCode, error.getMessage(), "");
		}
	}

	/**
	 * Parked as event 4 off the owner thread. Success sets state 2 and locks proxySettings, which
	 * keeps awaitIdle waiting; failure sets 0 and unlocks. A success through a proxy also calls
	 * onConnected on the KeyedHash target.
	 */
	public void onConnectResult( CodecException error) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 4;
			callback.error = error;
			this.notifyAndWait();
			return;
		}

		this.connectionState = error == null ? 2 : 0;
		ProxyConfig proxy;
		if ( ( proxy = this.proxySettings) != null) {
			proxy.locked = this.connectionState == 2;
		}

		if ( error != null) {
			this.onReply( error.errorCode, error.getMessage());
		} else {
			this.onReply( 0, "OK");
			KeyedHash target;
			if ( this.isProxyReady() && ( target = this.keyedHash) != null) {
				( ( SslConnection2) target).onConnected();
			}
		}
	}

	/**
	 * Parked as event 5 off the owner thread. Resets TLS progress and state to 0, unlocks the
	 * proxy, logs the event and forwards the error, or code 0 with "OK", to the KeyedHash target.
	 */
	public void onDisconnect( CodecException error) {
		if ( this.owner != null && Thread.currentThread() != this.owner) {
			PendingCallback callback = this.eventQueue;
			callback.eventCode = 5;
			callback.error = error;
			this.notifyAndWait();
			return;
		}

		this.waitState = 0;
		this.connectionState = 0;
		ProxyConfig proxy;
		if ( ( proxy = this.proxySettings) != null) {
			proxy.locked = false;
		}

		this.logError( StringPool.formatTriple2( 4553, 25, 0), error);
		if ( error != null) {
			this.onError( error.errorCode, error.getMessage());
		} else {
			this.onError( 0, "OK");
		}
	}

	/**
	 * Forwards connect results to the KeyedHash target as an SslConnection2.
	 */
	public void onReply( int code, String message) {
		KeyedHash target;
		if ( ( target = this.keyedHash) != null) {
			( ( SslConnection2) target).onInfo( code, message);
		}
	}

	/**
	 * Forwards log entries to the KeyedHash target; detail is not passed on.
	 */
	public void fireReply( String message, int code, String text, String detail) {
		KeyedHash target;
		if ( ( target = this.keyedHash) != null) {
			( ( SslConnection2) target).onStatus( message, code, text);
		}
	}

	// Collects length-prefixed records per remote address and hands complete ones on.
	public void handleSslData( byte[] data, boolean last) {
		// The buffer is keyed by the host and port of the target's handshakeEngine, not of this
		// connection. The first four buffered bytes are a big-endian length: 00 00 00 05 followed
		// by 5 bytes completes a record, buffer.takeBytes(4) goes to the channel and 9 bytes are
		// discarded. A negative length drops the buffer and its entry. At most one record is
		// delivered per call, so further buffered records wait for the next block.
		KeyedHash target;
		if ( ( target = this.keyedHash) != null) {
			SslConnection2 connection = ( SslConnection2) target;
			FtpConnection source = connection.handshakeEngine;
			String remoteHost = source.host;
			int remotePort = source.port;
			String key = remoteHost + ":" + remotePort;
			ByteAccumulator buffer;
			if ( !connection.attributes.containsKey( key)) {
				buffer = new ByteAccumulator();
				connection.attributes.put( key, buffer);
			} else {
				buffer = ( ByteAccumulator) connection.attributes.get( key);
			}

			buffer.append( data);
			if ( buffer.size < 4) {
				return;
			}

			int length = HeaderEncoder.readIntBigEndian( buffer.toBytes(), 0, 4);
			if ( length < 0 || length > Integer.MAX_VALUE - 4) {
				buffer.clear();
				connection.attributes.remove( key);
				return;
			}

			if ( buffer.size - 4 >= length) {
				connection.channel.onReceive( buffer.takeBytes( 4), remoteHost, remotePort);
				buffer.discard( 0, length + 4);
			}
		}
	}

	public void onRawData( int code, byte[] data) {
	}

	/**
	 * Forwards to the KeyedHash target's listener, if both are set.
	 */
	@Override
	public void onResult( int code, String message) {
		KeyedHash target;
		LogListener2 listener;
		if ( ( target = this.keyedHash) != null && ( listener = ( ( SslConnection2) target).listener) != null) {
			listener.onMessage( code, message);
		}
	}

	/**
	 * Forwards errors to the KeyedHash target.
	 */
	public void onError( int code, String message) {
		KeyedHash target;
		if ( ( target = this.keyedHash) != null) {
			( ( SslConnection2) target).onError( code, message);
		}
	}

	public void onReplyLine( int code, String text, String detail) {
	}

	/**
	 * Reads proxy properties only when ProxySettings.readBoolProperty allows it for proxyUrl.
	 * Tokens are ';'-separated; one starting with either prefix and holding both '=' and ':'
	 * yields the host between them and the port after the colon, so prefix=gw:1080 gives gw and
	 * 1080. An HTTP entry wins over a SOCKS one, and a non-numeric port throws
	 * NumberFormatException out to applyState.
	 */
	public final void applyProxyFromHeader() throws CodecException {
		if ( !ProxySettings.readBoolProperty( this.proxyUrl)) {
			return;
		}

		StringTokenizer tokenizer = new StringTokenizer( ProxySettings.readStringProperty( this.proxyUrl), ";");
		String socksHost = "";
		String httpHost = "";
		int socksPort = -1;
		int httpPort = -1;
		while ( tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			int equals = token.indexOf( "=");
			int colon = token.indexOf( ":");
			if ( equals > -1 && colon > -1 && token.startsWith( StringPool.formatTriple2( 2751, 6, 39))) {
				socksHost = HeaderEncoder.substringRange( token, equals + 1, colon);
				socksPort = Integer.parseInt( token.substring( colon + 1).trim());
				continue;
			}

			if ( equals > -1 && colon > -1 && token.startsWith( StringPool.formatTriple2( 2757, 6, 12))) {
				httpHost = HeaderEncoder.substringRange( token, equals + 1, colon);
				httpPort = Integer.parseInt( token.substring( colon + 1).trim());
			}
		}

		if ( httpHost.length() > 0 && httpPort > -1) {
			this.proxySettings.setHost( httpHost);
			this.proxySettings.setPort( httpPort);
			this.proxySettings.setType( 1);
		} else if ( socksHost.length() > 0 && socksPort > -1) {
			this.proxySettings.setHost( socksHost);
			this.proxySettings.setPort( socksPort);
			this.proxySettings.setType( 3);
		}
	}

	/**
	 * Returns one extra header line carrying proxySettings.authHeader, or "" when it is empty;
	 * every proxy request appends it before the blank line.
	 */
	public final String getAuthHeaderLine() {
		String header;
		if ( !HeaderEncoder.isEmptyString( header = this.proxySettings.authHeader)) {
			return StringPool.formatTriple2( 2885, 12, 95) + header + "\r\n";
		}

		return "";
	}

	/**
	 * Writes the type-1 proxy request in pieces: the request line for host:port, an optional
	 * header with authHeader, the getAuthHeaderLine header, then sendData if any, and finally the
	 * blank CRLF ending the request. handleHttpProxy reads the reply.
	 */
	public final void sendConnectRequest() throws CodecException {
		String request = MessageBuilder.appendTwo( new StringBuilder().append( StringPool.formatTriple2( 2897, 8, 35)).append( this.host).append( ":").append( this.port)
				.append( " "), CRLF_SEP, "\r\n");
		String authHeader;
		if ( ( authHeader = this.proxySettings.authHeader).length() > 0) {
			request = MessageBuilder.newBuilder( request).append( StringPool.formatTriple2( 2905, 27, 22)).append( authHeader).append( "\r\n").toString();
		}

		this.writeRaw( MessageBuilder.newBuilder( request).append( this.getAuthHeaderLine()).toString().getBytes());
		byte[] payload;
		if ( ( payload = this.sendData).length > 0) {
			this.writeRaw( payload);
		}

		this.writeRaw( SdkStreamBase.crlfBytes);
	}

	/**
	 * The first line accumulates until its last block and is kept, minus a trailing CR (13), in
	 * responseBytes. Later, a last block that is empty or starts with CR ends the headers, and
	 * byte 9 judges the status: in "HTTP/1.1 200 OK" it is '2' (50). Other statuses, or a line too
	 * short to have byte 9, fail with code 118. Every block also goes to handleRawBytes, without
	 * the stripped CR.
	 */
	public final void handleHttpProxy( byte[] data, boolean last) throws CodecException {
		int length = data.length;
		if ( this.responseBytes == null) {
			if ( last) {
				this.replyBuffer.append( data, 0, data.length);
				ByteAccumulator buffer = this.replyBuffer;
				int size;
				if ( buffer.byteAt( ( size = buffer.size) - 1) == 13) {
					size--;
					length--;
				}

				this.responseBytes = this.replyBuffer.slice( 0, size);
			} else {
				ByteAccumulator buffer;
				if ( ( buffer = this.replyBuffer).size == 0) {
					buffer.set( data);
				} else {
					buffer.append( data);
				}
			}
		} else if ( last && ( data.length == 0 || data[ 0] == 13)) {
			try {
				if ( this.responseBytes[ 9] == 50) {
					this.connectComplete();
				} else {
					throw new CodecException( 118, StringPool.formatTriple2( 2932, 16, 120) + HeaderEncoder.decodeString( this.responseBytes, this.pathSeparator) + ".");
				}
			} catch ( IndexOutOfBoundsException e) {
				throw new CodecException( 118, StringPool.formatTriple2( 2948, 16, 52) + HeaderEncoder.decodeString( this.responseBytes, this.pathSeparator) + ".");
			}
		}

		if ( length == data.length) {
			this.handleRawBytes( data);
		} else {
			this.handleRawBytes( HeaderEncoder.copyRange( data, 0, length));
		}
	}

	/**
	 * Type 4 selects the first scheme name and any other type, such as 5, the second.
	 */
	public final String getProxyName() {
		return this.proxySettings.type == 4 ? StringPool.formatTriple2( 2964, 4, 60) : StringPool.formatTriple2( 2968, 9, 10);
	}

	/**
	 * First round of the type 4 and 5 login: the credentials are built with an empty challenge,
	 * the handler's protocols reported through onReplyLine, and the request with host:port, the
	 * credentials header, a fixed header line and the auth header line written, followed by
	 * sendData. loginStep 1 makes handleSocks read the status line next.
	 */
	public final void sendLoginReply() throws CodecException {
		ProxyConfig proxy;
		String response = this.buildAuthResponse( this.getProxyName(), ( proxy = this.proxySettings).user, proxy.password, this.host, "");
		this.onReplyLine( 2, this.describeAuth(), StringPool.formatTriple2( 2977, 4, 117));
		StringBuilder request = new StringBuilder();
		request.append( StringPool.formatTriple2( 2981, 8, 106));
		request.append( this.host);
		request.append( ":");
		request.append( this.port);
		request.append( " ");
		request.append( CRLF_SEP);
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 2989, 21, 110));
		request.append( this.getProxyName());
		request.append( " ");
		request.append( response);
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 3010, 28, 1));
		request.append( "\r\n");
		request.append( this.getAuthHeaderLine());
		request.append( "\r\n");
		this.writeRaw( request.toString().getBytes());
		byte[] payload;
		if ( ( payload = this.sendData).length > 0) {
			this.writeRaw( payload);
		}

		this.loginStep = 1;
	}

	/**
	 * First request of the type-8 handshake, sent without credentials: the request line and a
	 * header for host:port, three fixed header lines and the auth header line, then sendData.
	 * loginStep 1 makes handleHttpLine judge the status line.
	 */
	public final void sendAuthRequest() throws CodecException {
		StringBuilder request = new StringBuilder();
		request.append( StringPool.formatTriple2( 3038, 8, 50));
		request.append( this.host);
		request.append( ":");
		request.append( this.port);
		request.append( " ");
		request.append( CRLF_SEP);
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 3046, 6, 15));
		request.append( this.host);
		request.append( ":");
		request.append( this.port);
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 3052, 17, 19));
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 3069, 28, 87));
		request.append( "\r\n");
		request.append( StringPool.formatTriple2( 3097, 16, 49));
		request.append( "\r\n");
		request.append( this.getAuthHeaderLine());
		request.append( "\r\n");
		this.writeRaw( request.toString().getBytes());
		byte[] payload;
		if ( ( payload = this.sendData).length > 0) {
			this.writeRaw( payload);
		}

		this.loginStep = 1;
	}

	// Steps through the proxy reply: status line, headers, body, then the digest login.
	public final void handleHttpLine( byte[] data, boolean last) {
		ByteAccumulator buffer;
		if ( ( buffer = this.inputBuffer).size == 0) {
			buffer.set( data);
		} else {
			buffer.append( data);
		}

		// In line mode only complete lines are processed; partial blocks stay in inputBuffer.
		if ( !last && this.worker.lineMode) {
			return;
		}

		switch ( this.loginStep) {
			// The code is the text between the first and second space, so "HTTP/1.1 407 x" gives
			// 407 and moves to header reading at step 2. A 2xx code means no login is needed: the
			// saved framing is restored and the connection completed. Any code other than 401, 407
			// or 2xx closes the connection and throws 118.
			case 1: {
				String line = this.inputBuffer.readString();
				int start = line.indexOf( " ") + 1;
				int end = line.indexOf( " ", start);
				String code = line.substring( start, end);
				String reason = line.substring( end + 1);
				int status;
				if ( ( status = Integer.parseInt( code.trim())) != 401 && status != 407 && code.charAt( 0) != '2') {
					this.applyState( false, false);
					this.onResult( 118, line);
					String message = StringPool.formatTriple2( 3113, 84, 85) + status + " " + reason;
					throw new CodecException( 118, message);
				}

				this.inputBuffer.clear();
				if ( code.charAt( 0) == '2') {
					this.loginStep = 6;
					this.worker.setLineMode( this.dataPending);
					this.worker.setDelimiter( this.dataCommand);
					this.connectComplete();
					break;
				}

				this.loginStep = 2;
				break;
			}
			case 2: {
				String line;
				// An empty line ends the headers: with multiLine the next line is a hexadecimal
				// size (step 7); otherwise the body is read raw at step 3, or, when its length is
				// 0, the login starts at once by calling this method again with an empty last
				// block.
				if ( ( line = this.inputBuffer.readString()).length() == 0) {
					if ( this.multiLine) {
						this.loginStep = 7;
						break;
					}

					this.loginStep = 3;
					this.worker.setLineMode( false);
					this.worker.setDelimiter( SdkStreamBase.emptyBytes);
					if ( this.expectedLength == 0) {
						this.loginStep = 4;
						this.handleHttpLine( SdkStreamBase.emptyBytes, true);
						break;
					}
				}

				String name = HttpUtils.getHeaderName( line);
				String value = HttpUtils.getHeaderValue( line);
				// A length header sets expectedLength, a challenge header with the expected scheme
				// prefix is parsed for the login, and one particular header value switches on
				// multiLine.
				if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3197, 14, 33))) {
					this.expectedLength = Integer.parseInt( value.trim());
					this.receivedLength = 0;
					this.multiLine = false;
					break;
				}

				if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3211, 18, 34))) {
					if ( value.toLowerCase().trim().startsWith( StringPool.formatTriple2( 3229, 6, 98))) {
						this.responseParser.parseHeader( value);
					}
					break;
				}

				if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3235, 17, 57)) && value.length() > 0
						&& value.equalsIgnoreCase( StringPool.formatTriple2( 3252, 7, 7))) {
					this.multiLine = true;
				}
				break;
			}
			case 3:
				// Body bytes are counted; without multiLine the step waits until expectedLength is
				// reached. With multiLine a short count gets 2 added and waits, and a full count
				// returns to step 7 for the next size line; otherwise control falls into step 4.
				this.receivedLength += data.length;
				if ( !this.multiLine && this.receivedLength < this.expectedLength) {
					break;
				}

				if ( this.multiLine) {
					int received;
					if ( ( received = this.receivedLength) < this.expectedLength) {
						this.receivedLength = received + 2;
						break;
					}

					this.loginStep = 7;
					break;
				}

				this.loginStep = 4;
				// falls through to send the login request
			case 4: {
				// Sends the second request with the credentials header built from the proxy user,
				// password, realm and the parsed challenge, then waits for the final status at
				// step 5.
				ProxyConfig proxy;
				this.responseParser.setUserInfo( ( proxy = this.proxySettings).user, proxy.password);
				this.responseParser.setKeyData( StringPool.formatTriple2( 3291, 7, 83), this.proxySettings.realm, SdkStreamBase.emptyBytes);
				String header = this.responseParser.buildHeader();
				this.writeRaw( ( StringPool.formatTriple2( 3298, 8, 84) + this.host + ":" + this.port + " " + CRLF_SEP + "\r\n"
						+ StringPool.formatTriple2( 3306, 17, 72) + "\r\n" + StringPool.formatTriple2( 3323, 28, 15) + "\r\n"
						+ StringPool.formatTriple2( 3351, 16, 23) + "\r\n" + StringPool.formatTriple2( 3367, 21, 123) + header + "\r\n"
						+ this.getAuthHeaderLine() + "\r\n").getBytes());
				this.loginStep = 5;
				break;
			}
			case 5: {
				// A 2xx status finishes the tunnel with the saved framing restored; anything else
				// closes the connection, reports the replyBuffer text and throws 118 with the code
				// and reason.
				String line = this.inputBuffer.readString();
				int start;
				int end;
				String code = line.substring( start = line.indexOf( " ") + 1, end = line.indexOf( " ", start));
				String reason = line.substring( end + 1);
				if ( code.charAt( 0) == '2') {
					this.inputBuffer.clear();
					this.loginStep = 6;
					this.worker.setLineMode( this.dataPending);
					this.worker.setDelimiter( this.dataCommand);
					this.connectComplete();
					break;
				}

				this.applyState( false, false);
				this.onResult( 118, this.replyBuffer.readString());
				String message = StringPool.formatTriple2( 3388, 93, 55) + code + " " + reason;
				throw new CodecException( 118, message);
			}
			case 7:
				// Parses a hexadecimal size line: "1a" gives 26 bytes to read at step 3. A size of
				// 0 ends the body, switches to raw reads and sets step 4, so the login request
				// goes out when the next block arrives. An unparsable line throws 118.
				try {
					this.expectedLength = Integer.parseInt( this.inputBuffer.readString().trim(), 16);
					this.receivedLength = 0;
					if ( this.expectedLength == 0) {
						this.worker.setLineMode( false);
						this.worker.setDelimiter( SdkStreamBase.emptyBytes);
						this.loginStep = 4;
						break;
					}

					this.loginStep = 3;
					break;
				} catch ( Exception e) {
					throw new CodecException( 118, StringPool.formatTriple2( 3259, 32, 67) + CodecException.messageOf( e));
				}
			default:
				break;
		}

		// Every handled step leaves inputBuffer empty for the next line.
		this.inputBuffer.clear();
	}

	/**
	 * Reply handler for the type 4 and 5 logins, with loginStep 1 status line, 2 headers, 3 raw
	 * body, 4 status after credentials, 5 end of headers before completing, 6 hexadecimal size
	 * line.
	 */
	public final void handleSocks( byte[] data, boolean last) {
		ByteAccumulator buffer;
		if ( ( buffer = this.inputBuffer).size == 0) {
			buffer.set( data);
		} else {
			buffer.append( data);
		}

		if ( !last && this.worker.lineMode) {
			return;
		}

		switch ( this.loginStep) {
			case 1: {
				// Same status parsing as handleHttpLine: 2xx goes to step 5 to wait for the end of
				// the headers, 401 and 407 to header reading, and other codes close the connection
				// and throw 118.
				String line = this.inputBuffer.readString();
				int start = line.indexOf( " ") + 1;
				int end = line.indexOf( " ", start);
				String code = line.substring( start, end);
				String reason = line.substring( end + 1);
				int status;
				if ( ( status = Integer.parseInt( code.trim())) != 401 && status != 407 && code.charAt( 0) != '2') {
					this.applyState( false, false);
					this.onResult( 118, line);
					String message = StringPool.formatTriple2( 3481, 82, 8) + status + " " + reason;
					throw new CodecException( 118, message);
				}

				this.inputBuffer.clear();
				this.loginStep = code.charAt( 0) == '2' ? 5 : 2;
				return;
			}
			case 2: {
				String line = this.inputBuffer.readString();
				String name = HttpUtils.getHeaderName( line);
				String value = HttpUtils.getHeaderValue( line);
				// The challenge value minus the scheme name and one following character is stored
				// in replyBuffer for the credentials response; a 5-letter scheme drops the first 6
				// characters.
				if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3563, 14, 50))) {
					this.expectedLength = Integer.parseInt( value.trim());
					this.receivedLength = 0;
				} else if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3577, 18, 45))) {
					String scheme = this.getProxyName();
					if ( value.length() > scheme.length() + 1) {
						ByteAccumulator reply = this.replyBuffer;
						reply.set( HeaderEncoder.getBytesWithCharset( value.substring( scheme.length() + 1), reply.charset));
					}
				} else if ( name.equalsIgnoreCase( StringPool.formatTriple2( 3595, 17, 109)) && value.length() > 0
						&& value.equalsIgnoreCase( StringPool.formatTriple2( 3612, 7, 85))) {
					this.multiLine = true;
				}

				// A last, empty block ends the headers: multiLine goes to step 6 for a size line,
				// otherwise raw reading at step 3. If no body is expected, the break below reaches
				// the body tail at once, so the credentials go out without waiting.
				if ( last && data.length == 0) {
					this.loginStep = this.multiLine ? 6 : 3;
					if ( this.loginStep == 3) {
						this.worker.setDelimiter( SdkStreamBase.emptyBytes);
						this.worker.setLineMode( false);
					}
				}

				this.inputBuffer.clear();
				if ( this.loginStep == 3 && this.expectedLength == 0) {
					break;
				}

				return;
			}
			case 3:
				break;
			case 4: {
				String line = this.inputBuffer.readString();
				int start;
				int end;
				String code = line.substring( start = line.indexOf( " ") + 1, end = line.indexOf( " ", start));
				String reason = line.substring( end + 1);
				if ( code.charAt( 0) == '2') {
					this.inputBuffer.clear();
					this.loginStep = 5;
					return;
				}

				this.applyState( false, false);
				this.onResult( 118, this.replyBuffer.readString());
				String message = StringPool.formatTriple2( 3676, 91, 126) + code + " " + reason;
				throw new CodecException( 118, message);
			}
			// Waits for the last, empty block ending the headers, then restores the saved framing
			// and completes the connection.
			case 5:
				this.inputBuffer.clear();
				if ( last && data.length == 0) {
					this.worker.setLineMode( this.dataPending);
					this.worker.setDelimiter( this.dataCommand);
					this.connectComplete();
				}
				return;
			case 6: {
				// A size line "1a" means 26 raw bytes follow at step 3; blank lines are skipped.
				ByteAccumulator chunk;
				if ( ( chunk = this.inputBuffer).size > 0) {
					this.expectedLength = Integer.parseInt( chunk.readString().trim(), 16);
					this.receivedLength = 0;
					this.loginStep = 3;
					this.worker.setDelimiter( SdkStreamBase.emptyBytes);
					this.worker.setLineMode( false);
				}

				this.inputBuffer.clear();
				return;
			}
			default:
				return;
		}

		// Body tail: counts the body, and once expectedLength is reached the worker returns to
		// CRLF lines. With multiLine and a non-zero size the next size line follows at step 6;
		// otherwise the credentials are built from the stored challenge and sent, the counters
		// reset, and step 4 awaits the final status.
		int received = this.receivedLength;
		ByteAccumulator body = this.inputBuffer;
		this.receivedLength = received + body.size;
		body.clear();
		if ( this.receivedLength >= this.expectedLength) {
			this.worker.setDelimiter( SdkStreamBase.crlfBytes);
			this.worker.setLineMode( true);
			if ( this.multiLine && this.expectedLength > 0) {
				this.loginStep = 6;
			} else {
				ProxyConfig proxy;
				String response = this.buildAuthResponse( this.getProxyName(), ( proxy = this.proxySettings).user, proxy.password, this.host, this.replyBuffer.readString());
				this.writeRaw( ( StringPool.formatTriple2( 3619, 8, 91) + this.host + ":" + this.port + " " + CRLF_SEP + "\r\n"
						+ StringPool.formatTriple2( 3627, 21, 56) + this.getProxyName() + " " + response + "\r\n"
						+ StringPool.formatTriple2( 3648, 28, 19) + "\r\n" + this.getAuthHeaderLine() + "\r\n").getBytes());
				this.multiLine = false;
				this.expectedLength = 0;
				this.receivedLength = 0;
				this.loginStep = 4;
			}
		}
	}

	/**
	 * Request for type 2: bytes 4 and 1, the port big-endian (8080 gives 0x1F 0x90), four address
	 * bytes, the user name and a closing 0, so the array is user length + 9. A host that is not
	 * dotted IPv4 is resolved first and host is overwritten with the address text; failure throws
	 * 118.
	 */
	public final void sendSocksConnect() throws CodecException {
		byte[] address;
		if ( ( address = this.resolveIpBytes( this.host))[ 0] != 1) {
			try {
				this.host = HttpUtils.resolveAddress( this.host, this.isPreferIPv4()).getHostAddress();
				address = this.resolveIpBytes( this.host);
			} catch ( Exception e) {
				throw new CodecException( 118, StringPool.formatTriple2( 3767, 56, 122));
			}
		}

		byte[] userBytes;
		byte[] request = new byte[ ( userBytes = HeaderEncoder.getBytesDefault( this.proxySettings.user)).length + 9];
		request[ 0] = 4;
		request[ 1] = 1;
		int targetPort = this.port;
		request[ 2] = ( byte) ( targetPort >> 8);
		request[ 3] = ( byte) ( targetPort & 0xff);
		System.arraycopy( address, 1, request, 4, 4);
		System.arraycopy( userBytes, 0, request, 8, userBytes.length);
		request[ request.length - 1] = 0;
		this.writeRaw( request);
	}

	/**
	 * The second reply byte decides: 90 completes the connection, anything else throws 118 with
	 * its reason from SOCKS_REPLIES.
	 */
	public final void handleSocksReply( byte[] data) throws CodecException {
		if ( data[ 1] == 90) {
			this.connectComplete();
			return;
		}

		String reason;
		try {
			reason = data[ 1] + ": " + SOCKS_REPLIES[ data[ 1] - 90];
		} catch ( ArrayIndexOutOfBoundsException e) {
			reason = data[ 1] + StringPool.formatTriple2( 3823, 13, 101);
		}

		throw new CodecException( 118, StringPool.formatTriple2( 3836, 16, 15) + reason + ".");
	}

	/**
	 * Request for type 10: bytes 4 and 1, the port big-endian, address bytes 0, 0, 0, 1, the user
	 * name and a 0, then the host name and a final 0. User "u" and host "h" give 12 bytes.
	 */
	public final void sendSocks5Connect() throws CodecException {
		byte[] userBytes = HeaderEncoder.getBytesDefault( this.proxySettings.user);
		byte[] hostBytes;
		int hostLength = ( hostBytes = this.host.getBytes()).length;
		byte[] request = new byte[ userBytes.length + 8 + 1 + hostLength + 1];
		request[ 0] = 4;
		request[ 1] = 1;
		int targetPort = this.port;
		request[ 2] = ( byte) ( targetPort >> 8);
		request[ 3] = ( byte) ( targetPort & 0xff);
		request[ 6] = 0;
		request[ 5] = 0;
		request[ 4] = 0;
		request[ 7] = 1;
		System.arraycopy( userBytes, 0, request, 8, userBytes.length);
		request[ userBytes.length + 8] = 0;
		System.arraycopy( hostBytes, 0, request, userBytes.length + 9, hostLength);
		request[ request.length - 1] = 0;
		this.writeRaw( request);
	}

	// Encodes an IPv4 address as type 1 plus four bytes, anything else as type 3 plus length and name.
	public final byte[] resolveIpBytes( String address) {
		StringTokenizer tokenizer = new StringTokenizer( address, ".");
		byte[] result;
		( result = new byte[ 5])[ 0] = 1;
		int index = 1;
		while ( tokenizer.hasMoreTokens()) {
			if ( index <= 4) {
				try {
					result[ index++] = ( byte) Integer.parseInt( tokenizer.nextToken().trim());
					continue;
				} catch ( NumberFormatException e) {
					index = 6;
					continue;
				}
			}

			index = 6;
			break;
		}

		if ( index == 1 || index == 6) {
			byte length;
			byte[] named = new byte[ ( length = ( byte) address.length()) + 2];
			result = named;
			named[ 0] = 3;
			named[ 1] = length;
			System.arraycopy( HeaderEncoder.getBytesDefault( address), 0, result, 2, length);
		}

		return result;
	}

	public final void sendAuthRequest2() throws CodecException {
		this.proxyAddress = null;
		this.worker.setReadBufferSize( 5);
		if ( this.localMode) {
			this.proxyHost = "";
			this.hostPort = 0;
			this.host = "";
			this.port = 0;
			byte[] address;
			int length;
			byte[] request = new byte[ ( length = ( address = this.resolveIpBytes( "")).length) + 5];
			request[ 0] = 5;
			request[ 1] = 2;
			request[ 2] = 0;
			System.arraycopy( address, 0, request, 3, length);
			request[ length + 3] = 0;
			request[ length + 4] = 0;
			this.writeRaw( request);
		} else {
			byte[] address;
			int length;
			byte[] request = new byte[ ( length = ( address = this.resolveIpBytes( this.host)).length) + 5];
			request[ 0] = 5;
			request[ 1] = 1;
			request[ 2] = 0;
			System.arraycopy( address, 0, request, 3, length);
			int targetPort;
			request[ length + 3] = ( byte) ( ( targetPort = this.port) >> 8);
			request[ length + 4] = ( byte) ( targetPort & 0xff);
			this.writeRaw( request);
		}
	}

	// Handles the proxy replies step by step.
	public final void handleSocksState( byte[] data) throws CodecException {
		switch ( this.loginStep) {
			case 1:
				// Method reply: 2 asks for the user and password exchange (1, user length, user,
				// password length, password), 0 goes straight to the connect request, and -1
				// (0xFF) or any other value throws 118.
				if ( data[ 1] == 2) {
					this.loginStep = 2;
					byte[] userBytes = HeaderEncoder.getBytesDefault( this.proxySettings.user);
					byte[] passwordBytes = this.proxySettings.password.getBytes();
					byte[] request = new byte[ userBytes.length + 3 + passwordBytes.length];
					request[ 0] = 1;
					request[ 1] = ( byte) userBytes.length;
					System.arraycopy( userBytes, 0, request, 2, userBytes.length);
					request[ userBytes.length + 2] = ( byte) passwordBytes.length;
					System.arraycopy( passwordBytes, 0, request, userBytes.length + 3, passwordBytes.length);
					this.writeRaw( request);
					break;
				}

				if ( data[ 1] == 0) {
					this.loginStep = 3;
					this.sendAuthRequest2();
					break;
				}

				if ( data[ 1] == -1) {
					this.loginStep = 0;
					throw new CodecException( 118, StringPool.formatTriple2( 3884, 61, 69));
				}

				throw new CodecException( 118, StringPool.formatTriple2( 3945, 61, 101));
			case 2:
				// A second byte of 0 accepts the credentials; any other value throws 118 naming
				// the user.
				if ( data[ 1] == 0) {
					this.loginStep = 3;
					this.sendAuthRequest2();
					break;
				}

				throw new CodecException( 118, StringPool.formatTriple2( 4006, 21, 82) + this.proxySettings.user + StringPool.formatTriple2( 4027, 14, 122));
			case 3: {
				// Reply head: byte 1 is the status, byte 3 the address type and byte 4 the first
				// address byte. The read size becomes the bytes still to come: type 1 needs 3
				// address bytes plus 2 port bytes (5), type 3 a name of byte-4 length plus 2, type
				// 4 15 bytes plus 2 (17). Only local mode keeps the partial address; other types
				// throw 118.
				if ( data[ 1] == 0) {
					byte addressType = data[ 3];
					byte first = data[ 4];
					String boundAddress;
					byte replyLength;
					if ( addressType != 1) {
						if ( addressType != 3) {
							if ( addressType != 4) {
								throw new CodecException( 118, StringPool.formatTriple2( 3852, 16, 37) + HeaderEncoder.toHexString( this.responseBytes) + ".");
							}

							boundAddress = HeaderEncoder.toHexByte( first) + ":";
							replyLength = 17;
						} else {
							boundAddress = "";
							replyLength = ( byte) ( first + 2);
						}
					} else {
						boundAddress = MessageBuilder.appendIntAndText( new StringBuilder(), first & 0xff, ".");
						replyLength = 5;
					}

					if ( this.localMode) {
						this.proxyAddress = boundAddress;
					}

					this.loginStep = 4;
					this.worker.setReadBufferSize( replyLength);
					break;
				}

				// A failed status is described through REPLY_CODES indexed by the status byte.
				String reason;
				try {
					reason = data[ 1] + ": " + REPLY_CODES[ data[ 1]];
				} catch ( ArrayIndexOutOfBoundsException e) {
					reason = data[ 1] + StringPool.formatTriple2( 4041, 12, 20);
				}

				throw new CodecException( 118, StringPool.formatTriple2( 4053, 15, 86) + reason + ".");
			}
			case 4: {
				// The rest completes address and port: after a type-1 head three bytes finish the
				// dotted address and the port sits at offset 3; an empty head means a name of all
				// but the last 2 bytes; otherwise 15 hex bytes are colon-joined and the port is at
				// 15. Port bytes 0x04 0x38 give 1080.
				String address;
				if ( ( address = this.proxyAddress) == null) {
					this.connectComplete();
					break;
				}

				int high;
				byte low;
				try {
					int offset;
					if ( address.endsWith( ".")) {
						offset = 3;
						this.proxyAddress = this.proxyAddress + ( data[ 0] & 0xff) + "." + ( data[ 1] & 0xff) + "." + ( data[ 2] & 0xff);
					} else if ( this.proxyAddress.length() == 0) {
						offset = data.length - 2;
						this.proxyAddress = HeaderEncoder.toCharsetString( data, 0, offset);
					} else {
						for ( offset = 0; offset < 15; offset++) {
							this.proxyAddress = this.proxyAddress + HeaderEncoder.toHexByte( data[ offset]);
							if ( offset < 14) {
								this.proxyAddress = this.proxyAddress + ":";
							}
						}
					}

					high = ( data[ offset] & 0xff) << 8;
					low = data[ offset + 1];
				} catch ( Exception e) {
					throw new CodecException( 118, StringPool.formatTriple2( 3868, 16, 3) + HeaderEncoder.toHexString( this.responseBytes) + ".");
				}

				int boundPort = high | low & 0xff;
				// In local mode the first reply fills proxyHost and hostPort (cleared by
				// sendAuthRequest2) and step 3 waits for a second reply, which becomes host and
				// port and completes the connection.
				if ( this.proxyHost.length() == 0) {
					this.proxyHost = this.proxyAddress;
					this.hostPort = boundPort;
					this.loginStep = 3;
				} else {
					this.host = this.proxyAddress;
					this.port = boundPort;
					this.connectComplete();
				}

				this.proxyAddress = null;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Starts TLS on the connection and waits up to the given number of seconds for it.
	 */
	public final boolean connectAndWait( int seconds) throws CodecException {
		// Native path: the allowed list is validated first, then a TlsProtocol is filled from this
		// object's settings and installed on the worker.
		synchronized ( this.lock) {
			if ( this.isNativeTls()) {
				validateHostList( true, this.allowedHosts);
				TlsProtocol protocol = new TlsProtocol( this.passive, 0);
				protocol.autoLogin = this.autoLogin;
				protocol.algorithmPairs = this.systemName;
				protocol.shortCodes = this.serverName;
				protocol.hashList = this.timezone;
				protocol.longCodes = this.pathFormat;
				protocol.codeSequence = this.encoding;
				protocol.language = this.language;
				protocol.keyData = this.keyData;
				protocol.useCrypt = this.useCrypt;
				protocol.bufferCount = this.bufferCount;
				protocol.usePassive = this.usePassive;
				protocol.connection = this;
				if ( this instanceof ResultReporter) {
					protocol.resultReporter = ( ResultReporter) this;
				}

				protocol.charset = this.charset;
				protocol.cipherSuite = this.cipherSuite;
				protocol.tlsEnabled = this.tlsEnabled;
				protocol.clientCert = this.clientCert;
				protocol.resumed = false;
				Object saved;
				// A TLS session remembered by onSessionFinished is offered again.
				if ( ( saved = this.credential) instanceof TimedToken) {
					protocol.session = ( TimedToken) saved;
				}

				protocol.mode = this.mode;
				// passive acts as the client-mode flag: then the TLS server name is localAddress
				// if set, else host; otherwise it is the local host name.
				protocol.serverName = this.passive ? HeaderEncoder.isEmptyString( this.localAddress) ? this.host : this.localAddress : this.getLocalHostName();
				protocol.sendCrLf = this.sendCrLf;
				protocol.verifyCert = this.isNativeTls() ? this.verifyCertValue : this.verifyCertFlag;
				String ciphers;
				if ( ( ciphers = this.allowedHosts) == null || ciphers.length() == 0) {
					ciphers = "*";
				}

				protocol.allowedHosts = ciphers.toUpperCase();
				protocol.allowLegacy = this.allowLegacy;
				this.fireSSLStatus( StringPool.formatTriple2( 4200, 28, 16));
				if ( SdkStreamBase.secure) {
					this.fireSSLStatus( StringPool.formatTriple2( 4228, 43, 110));
				}

				this.worker.setProtocol( protocol);
				// With seconds above 0 this blocks until waitState 3 or a state change; seconds 10
				// sets a deadline 10000 ms ahead. Ending in state 0 throws the protocol's fatal
				// alert if any, else 32000. With seconds 0 it returns right after installing the
				// protocol.
				if ( seconds > 0) {
					long deadline = System.currentTimeMillis() + seconds * 1000;
					int startState = this.connectionState;
					while ( this.waitState != 3 && this.connectionState == startState) {
						this.waitFor( ( int) ( deadline - System.currentTimeMillis()));
					}

					if ( this.connectionState == 0) {
						if ( protocol.fatalAlert != null) {
							throw protocol.fatalAlert;
						}

						throw new CodecException( 32000, StringPool.formatTriple2( 4271, 48, 31));
					}
				}

				this.lastReply = protocol.enabledCipherNames;
				return true;
			}

			// JSSE path: the session is created through setDefaultHost if needed, and a change of
			// client certificate cycles it through connect, open and disconnect.
			if ( this.sslSession == null) {
				this.setDefaultHost( this.defaultHost);
			}

			SslConnection session = this.sslSession;
			KeyStoreEntry certificate = this.clientCert;
			KeyStoreEntry previous = session.sslParams;
			session.sslParams = certificate;
			if ( certificate == null && previous != null || certificate != null && certificate != previous) {
				session.connect();
				session.open();
				session.disconnect();
			}

			this.sslSession.sslCertificate = this.trustedCert;
			this.sslSession.sessionId = this.cipherSuite;
			this.sslSession.handshakeDone = this.tlsEnabled;
			Socket socket = this.worker.socket;
			// Only a socket not yet wrapped is upgraded: it is configured for TLS, flow enabled,
			// saved session data handed back when sendCrLf is set, the client started and, if no
			// error arose, the handshake begun. The result is true only if the SSL socket has
			// become the worker's socket.
			if ( !this.sslSession.isSSLSocket( socket)) {
				Object sessionInfo;
				if ( this.sendCrLf) {
					sessionInfo = this.sslSessionObject;
				} else {
					sessionInfo = null;
				}

				this.worker.configureSocket( socket, true);
				this.worker.setFlowEnabled( true);
				if ( sessionInfo != null) {
					this.sslSession.setSocketInfo( this.sslCertificate);
				}

				SslConnection connection = this.sslSession;
				String remoteHost = this.host;
				boolean clientMode = this.passive;
				boolean negotiateFlag = false;
				boolean needClientAuth = false;
				boolean enabled = this.sslEnabled;
				boolean verifyHost = this.checkHost;
				connection.socket = socket;
				connection.startClient( socket, remoteHost, enabled, sessionInfo, verifyHost);
				connection.applyCipherSuites( clientMode);
				SSLSocket secureSocket;
				if ( connection.pendingError != null) {
					secureSocket = connection.sslSocket;
				} else {
					if ( !clientMode) {
						connection.sslSocket.setNeedClientAuth( needClientAuth);
					}

					connection.handshake( negotiateFlag);
					secureSocket = connection.sslSocket;
				}

				if ( this.sslSession.pendingError == null) {
					this.fireSSLStatus( StringPool.formatTriple2( 4124, 28, 55));
					if ( seconds > 0) {
						long deadline = System.currentTimeMillis() + seconds * 1000;
						int startState = this.connectionState;
						while ( this.waitState != 3 && this.connectionState == startState) {
							this.waitFor( ( int) ( deadline - System.currentTimeMillis()));
						}

						if ( this.connectionState == 0) {
							if ( this.sslSession.pendingError != null) {
								throw this.sslSession.pendingError;
							}

							throw new CodecException( 32000, StringPool.formatTriple2( 4152, 48, 58));
						}
					}

					return secureSocket == this.worker.socket;
				}

				// A start-up error stored in the session is thrown.
				throw this.sslSession.pendingError;
			}

			return true;
		}
	}

	/**
	 * Completes a connect, direct or through a proxy. The TLS wait is timeout seconds when a timer
	 * runs, else 20, and a positive idleTimeout overrides both: startTime 0 with idleTimeout 45
	 * gives 45.
	 */
	public final void connectComplete() {
		this.markSample();
		if ( this.isProxyReady()) {
			this.logError( StringPool.formatTriple2( 4357, 29, 95), ( CodecException) null);
		}

		this.logError( StringPool.formatTriple2( 4386, 32, 66), ( CodecException) null);
		try {
			this.worker.setFlowEnabled( false);
			boolean ready = true;
			int seconds;
			if ( this.startTime != 0L) {
				seconds = this.timeout;
			} else {
				seconds = 20;
			}

			if ( this.getIdleTimeout() > 0) {
				seconds = this.getIdleTimeout();
			}

			// dataLevel 1 starts TLS now; level 2 with waitState 1 switches to CRLF lines and
			// returns, with waitState 2 starts TLS; all other cases connect without TLS.
			int level = this.dataLevel;
			if ( level != 1) {
				if ( level == 2) {
					int wait = this.waitState;
					if ( wait != 0) {
						if ( wait == 1) {
							this.waitState = 2;
							this.worker.setDelimiter( SdkStreamBase.crlfBytes);
							this.worker.setFlowEnabled( true);
							return;
						}

						if ( wait == 2) {
							ready = this.connectAndWait( seconds);
						}
					}
				}
			} else {
				ready = this.connectAndWait( seconds);
			}

			// Installs the connected framing (delimiter, read size, line mode), reports success,
			// restores the flow flag and wakes threads waiting on lock.
			if ( ready) {
				this.worker.setDelimiter( this.sendBuffer);
				this.worker.setReadBufferSize( this.bufferSize);
				this.worker.setLineMode( this.dataSecure);
				this.onConnectResult( ( CodecException) null);
				this.worker.setFlowEnabled( this.passiveMode);
				this.lock.notifyAll();
			}
		} catch ( Exception e) {
			// Any failure is recorded and reported as a failed connect, and the worker is shut
			// down, errors ignored.
			this.setError( e);
			this.onConnectResult( this.pendingError);
			try {
				this.worker.connect( false, false);
			} catch ( CodecException ignored) {
			}
		}
	}

	/**
	 * Calls onConnected on the KeyedHash target when the worker reports a reset.
	 */
	public final void fireSessionClosed() {
		KeyedHash target;
		if ( ( target = this.keyedHash) != null) {
			( ( SslConnection2) target).onConnected();
		}
	}
}
