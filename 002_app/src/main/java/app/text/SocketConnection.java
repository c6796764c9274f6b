/*
 * Manages one TCP connection with three kinds of worker threads that share one monitor, lock.
 * connect(true, ...) hands a request to an IoThread, which dials or adopts a given socket and
 * applies the socket options. It then calls attachSocket to start a WriterThread and sets state5
 * to OPEN, after which it reads into a ring buffer and cuts the bytes into lines,
 * delimiter-terminated blocks or size-limited blocks for onLine. Outgoing data is copied by
 * writeDirect into the writer's alternating buffers, and the WriterThread writes them to the
 * socket, can throttle to maxBytesPerSecond, and closes the socket when asked to stop. When a
 * TlsProtocol is attached, received bytes go to its receiveData, through readFromProtocol or a
 * ReaderThread, and sends go through its writeApplicationData. The state5 and phase fields
 * coordinate connect, send, flow control and shutdown between callers and threads, and host and
 * port settings may only change while the connection is idle or closing.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * The public mutators take lock, the monitor inherited from SdkStreamBase, and the worker threads
 * wait and notify on that same monitor, so a change made here wakes whichever thread is parked in
 * lock.wait.
 */
public class SocketConnection extends SdkStreamBase implements CryptoMarker {

    // Connection and worker thread states
    private static final int STATE_IDLE = 0;       // Not connected
    /**
     * These six values serve both state5 and the state field of each worker thread. For a thread,
     * STATE_CONN is the request set by connect or attachSocket, STATE_CHNG means it is
     * idle-waiting, and STATE_RUN makes its run loop exit.
     */
    private static final int STATE_CONN = 1;       // Connect requested
    private static final int STATE_OPEN = 2;       // Connected / thread working
    private static final int STATE_CLSE = 3;       // Close requested
    private static final int STATE_CHNG = 4;       // Thread waiting for a request
    private static final int STATE_RUN  = 5;       // Thread finished

    /**
     * state5 goes from IDLE to CONN in connect, to OPEN once the session thread holds a socket, to
     * CLSE in shutdown, and back to IDLE in failConnect or finishClose.
     */
    public int state5 = STATE_IDLE;
    /**
     * Phase 0 means no send is active, and a single-shot sendBytes leaves phase 1. While phase is
     * 2, 3 or 4, a new sendBytes call is refused.
     */
    public int phase = 0;        // Write phase: 3 = writing, 2 = waiting for buffer space, 4 = abort requested
    public int nonBlocking = 0;     // 1 = connect() does not wait, 0 = connect() blocks until done
    public Socket socket = null;           // The connected socket
    public IoThread sessionThread = null;     // Connect and read thread
    public WriterThread writerThread = null;     // Writer thread instance
    public String remoteHost = "";       // Target hostname or IP
    public int remotePort = 0;        // Target port
    public String localHost = "";       // Local hostname to bind or ""
    public int localPort = 0;        // Local port to bind, or 0 for any
    public int receiveBufferSize = 1048576;    // SO_RCVBUF size
    /**
     * 1048576 >> 2 = 262144 bytes, which attachSocket uses as the size of each of the writer's
     * three buffers.
     */
    public int sendBufferSize = 1048576 >> 2;// SO_SNDBUF size
    public boolean lineMode = false;       // true = line-delimited reads
    public byte[] delimiter = SdkStreamBase.emptyBytes;        // Custom delimiter bytes
    /**
     * 2048 bytes by default; together with maxReadSize this caps every block that processInput
     * hands to onLine.
     */
    public int maxBlockSize = 1 << 11;   // Max bytes per read block
    public int maxReadSize = 0;        // Optional cap on the block size (0 = none)
    public boolean flowEnabled = true;         // Flow control: false = pause delivery
    public boolean lingerEnabled = true;         // SO_LINGER enabled
    public int lingerSeconds = 0;        // SO_LINGER timeout in seconds
    public boolean tcpNoDelay = false;       // TCP_NODELAY (disable Nagle algorithm)
    public boolean keepAlive = false;       // SO_KEEPALIVE
    public int connectTimeout = 0;        // Connect timeout
    public int readTimeout = 0;        // Read timeout
    public boolean failed = false;       // Set when a send is rejected during a pending write
    public int lastWriteCount = 0;        // Bytes written in last operation
    /**
     * Also how long an idle worker thread waits for a new request before it sets STATE_RUN and
     * leaves its run loop, so with 1 ms the threads end almost at once after a connection closes.
     */
    public int waitMillis = 1;        // Idle wait interval of the worker threads
    public FtpConnection client = null;           // Parent FtpConnection
    /**
     * Together with rateWindowStart and lastWriteTime this feeds WriterThread.computeRate; all
     * three are reset after more than 60 s without a write.
     */
    public long totalBytesWritten = 0;           // Total bytes written (for rate limiting)
    public long maxBytesPerSecond = 0;           // Rate limit in bytes/sec (0=unlimited)
    public long rateWindowStart = 0;           // Rate window start timestamp
    public long lastWriteTime = 0;           // Last write timestamp
    public boolean noLocalBind = false;       // Bind to a local port in the 512-999 range

    public TlsProtocol protocol = null;           // TlsProtocol instance, or null if not secure
    public ReaderThread readerThread = null;           // Reader thread (for secure channels)
    public ByteAccumulator pendingBuffer = null;           // Buffered outgoing data
    public boolean buffering = false;       // True when accumulating into pendingBuffer
    public boolean reuseAddress = false;       // SO_REUSEADDR on local bind
    public boolean preferIPv4 = false;       // Re-resolve the remote host when it resolved to IPv4
    /**
     * Kept after the protocol is dropped by disconnect or finishClose, so getOptions still returns
     * its last extensions.
     */
    public Hashtable options = null;           // Options taken over from the protocol


    /**
     * A null socket makes the next connect dial remoteHost, and a non-null socket is adopted by
     * the session thread as it is. lock goes to the base class and is shared with every worker
     * thread.
     */
    public SocketConnection(FtpConnection client, Socket socket, Object lock) {
        super(lock);
        this.client = client;
        this.socket = socket;
    }

    /**
     * These static accessors let the inner thread classes' static helpers reach the parent's
     * fields.
     */
    public static Socket getSocket(SocketConnection connection) {
        return connection.socket;
    }

    /**
     * When the client reports a proxy, connectSocket builds its sockets with Proxy.NO_PROXY, so
     * they connect directly.
     */
    public static boolean usesProxy(SocketConnection connection) {
        return connection.client.isProxyEnabled();
    }

    /** Ends a connect attempt with the given error. */
    public static void failConnect(SocketConnection connection, CodecException error) {
        // Going back to IDLE ends the attempt. In blocking mode the error is recorded on the
        // client and waiters on lock wake; in non-blocking mode it goes to the onError hook
        // instead.
        connection.state5 = STATE_IDLE;
        if (connection.nonBlocking == 0) {
            connection.client.setError(error);
            connection.lock.notifyAll();
        } else {
            connection.onError(error);
        }
    }

    /** Hands a connected socket to the writer thread, creating it if needed. */
    public static void attachSocket(SocketConnection connection, Socket socket) {
        connection.socket = socket;
        // A writer that is not parked idle in waitForWork (STATE_CHNG) is retired: STATE_RUN ends
        // its loop, active false keeps its finishClose and write errors away from this connection,
        // and a new writer is started below.
        if (connection.writerThread != null && !WriterThread.isConnected(connection.writerThread)) {
            WriterThread previous = connection.writerThread;
            previous.state = STATE_RUN;
            previous.active = false;
            connection.writerThread = null;
        }
        if (connection.writerThread == null) {
            // The client's verbose3 flag decides whether the thread is a daemon.
            connection.writerThread = connection.new WriterThread(
                    connection.client != null && connection.client.verbose3);
            connection.writerThread.start();
        }
        WriterThread writer = connection.writerThread;
        writer.socket = socket;
        // STATE_CONN is the request that waitForWork turns into OPEN, or into RUN if output stays
        // null. Because connectSocket calls this under lock, the writer sees the request only
        // after output is set below.
        writer.state = STATE_CONN;
        writer.copiedLength = 0;
        // Three buffers of sendBufferSize bytes: two alternate as fill buffers, and the third is
        // the copy that writeLoop sends from outside the lock.
        writer.buffers = new byte[3][getSendBufferSize(writer.parent)];
        writer.currentBuffer = writer.buffers[writer.bufferIndex];
        writer.bufferFill = 0;
        writer.bufferIndex = 0;
        writer.resizeRequested = false;
        writer.errorPending = false;
        writer.active = true;
        try {
            writer.output = socket.getOutputStream();
        } catch (IOException e) {
            // Without a stream the error goes through reportError, and waitForWork then moves the
            // writer to STATE_RUN because output is null.
            writer.output = null;
            writer.parent.reportError(new CodecException(e));
        }
    }

    public static int getSendBufferSize(SocketConnection connection) {
        return connection.sendBufferSize;
    }

    public static void completeWriteFor(SocketConnection connection) {
        connection.completeWrite();
    }

    // ============================================================
    //                   PUBLIC API (methods first)
    // ============================================================

    // --- Accessors ---

    public void setSocket(Socket socket) {
        // Both worker threads pick up the new socket's streams, and a null or closed socket tears
        // the connection down through shutdown.
        synchronized (lock) {
            this.socket = socket;
            if (sessionThread != null) IoThread.openStreams(sessionThread);
            if (writerThread != null) WriterThread.reopenStream(writerThread);
            if (socket == null || socket.isClosed())
                shutdown();
        }
    }

    public Hashtable getOptions() {
        // Returns the protocol's live extensions while a protocol is attached, otherwise the copy
        // saved when it was detached.
        if (protocol != null) options = protocol.extensions;
        return options;
    }

    // --- Connection management ---

    public void setProtocol(TlsProtocol protocol) {
        // protocol is set before the lock is taken, so the session thread's readFromStream starts
        // routing reads to readFromProtocol.
        this.protocol = protocol;
        synchronized (lock) {
            if (sessionThread != null) IoThread.openStreams(sessionThread);
            if (writerThread != null) WriterThread.reopenStream(writerThread);
            if (this.socket == null || this.socket.isClosed())
                shutdown();
        }

        if (protocol != null) {
            // requestFlush(true) pauses the session thread's reads, and waits out a read already
            // under way, before the reader thread starts, so the session thread takes no more
            // input while the reader runs.
            if (readerThread == null) {
                readerThread = new ReaderThread(
                        client != null && client.verbose3, socket, this);
                requestFlush(true);
                readerThread.start();
            }

            protocol.channel = this;
            try {
                // Per-session protocol state is cleared. An inactive protocol is only marked with
                // handshakeState 2, and no handshake is started.
                protocol.connectionState = null;
                protocol.session = null;
                protocol.alpnProtocols = "";
                if (protocol.active)
                    protocol.startHandshake();
                else
                    protocol.handshakeState = 2;
            } catch (Exception e) {
                protocol.handleException(e);
                throw new CodecException(e);
            }
        }
    }

    /**
     * Without force, nothing happens while a reader thread exists and has not stopped. Otherwise
     * the session thread is paused (forced) or resumed (not forced); onReaderDone uses the second
     * case once the reader has ended.
     */
    public void requestFlush(boolean forced) throws CodecException {
        if (!forced && readerThread != null && !readerThread.stopped) return;
        sessionThread.pauseReads(forced);
    }

    public void connect(boolean open, boolean blocking) throws CodecException {
        // A send blocked in sendLoop is told to stop by setting phase 4. In blocking mode the
        // caller waits until the phase has moved on from 4.
        if (phase == 3 || phase == 2) {
            phase = 4;
            while (phase == 4 && blocking) {
                try { lock.wait(); } catch (InterruptedException e) {}
            }
        }

        nonBlocking = !blocking ? 1 : 0;
        int startState = state5;
        if (open) {
            state5 = STATE_CONN;
            phase = 0;
            // A session thread that is dead, still dialing (ready false) or finished is dropped,
            // and a fresh one is started.
            if (sessionThread != null && !IoThread.isOpen(sessionThread)) {
                sessionThread.state = STATE_RUN;
                sessionThread = null;
            }
            if (sessionThread == null) {
                sessionThread = new IoThread(
                        client != null && client.verbose3);
                sessionThread.start();
            }
            // The current writer is told to stop. Clearing active first keeps its finishClose from
            // changing state5 or firing hooks during the new attempt.
            if (writerThread != null) {
                writerThread.active = false;
                WriterThread.requestStop(writerThread);
            }
            // A null socket makes connectSocket dial, and a non-null one is adopted; STATE_CONN
            // plus notifyAll lets the thread's idleWait pick up the request.
            sessionThread.socket = this.socket;
            sessionThread.state = STATE_CONN;
            sessionThread.parent.lock.notifyAll();
        } else if (startState == 0) {
            return;
        } else {
            shutdown();
        }

        // The wait lasts while state5 still equals its value on entry. For example, an open
        // request made while already STATE_CONN waits until connectSocket sets OPEN or failConnect
        // sets IDLE. A deadline error from the client shuts the connection down and is rethrown.
        if (blocking)
            while (startState == state5)
                try { client.waitForDeadline(); } catch (CodecException e) {
                	shutdown();
                	throw e;
                }
    }

    public void setFlowEnabled(boolean enabled) {
        synchronized (lock) {
            this.flowEnabled = enabled;
            // deliver waits on the lock while flow is off, so turning flow on wakes the session
            // thread.
            if (state5 == STATE_OPEN && enabled)
                lock.notifyAll();
        }
    }

    // --- Sending ---

    public void send(byte[] data) throws CodecException {
        if (data == null) return;
        sendBytes(data, 0, data.length);
    }

    public void sendBytes(byte[] data, int offset, int length) throws CodecException {
        synchronized (lock) {
        // While another send is waiting for space, writing or aborting, this call is refused with
        // error 135 and the onFlushNeeded hook fires. Setting failed stops a running sendLoop from
        // storing lastWriteCount in its finally block.
        if (phase == 3 || phase == 2 || phase == 4) {
            failed = true;
            onFlushNeeded();
            throw new CodecException(135,
                    StringPool.toIntText(31, 22, 22));
        }
        if (data == null) return;

        // With a client timeout of 0 a single attempt is made: bytes already buffered are pushed
        // once, then the data is copied into the writer once. A partial copy comes back as error
        // 135 from bufferData, and phase 1 is left afterwards.
        if (client.timeout == 0) {
            try {
                flushPending(false);
                if (protocol != null) {
                    try {
                        // While buffering is true, bufferOrSend appends to pendingBuffer instead
                        // of blocking in sendLoop.
                        buffering = true;
                        protocol.writeApplicationData(data, offset, length, 1);
                    } finally {
                        buffering = false;
                    }
                } else {
                    writeDirect(data, offset, length, 1);
                }
            } finally {
                phase = 1;
            }
        } else if (protocol != null) {
            protocol.writeApplicationData(data, offset, length, 1);
        } else {
            sendLoop(data, offset, length, 1);
        }
        }
    }

    /**
     * Copies the whole range into the writer's buffers and waits for space when needed. Each time
     * bufferData takes only part and throws 135, the offset moves past the copied bytes and phase
     * drops to 2, until completeWrite raises it to 3 after the writer has emptied a buffer.
     * Example: for 500 bytes with 144 bytes of room, 144 are copied first, the remaining 356 after
     * a swap, and lastWriteCount ends at 500. Phase 4, set by connect, stops the loop early.
     */
    public void sendLoop(byte[] data, int startOffset, int totalLength, int flag) throws CodecException {
        lastWriteCount = 0;
        failed = false;
        phase = 3;

        int offset = startOffset;
        int remaining = totalLength;
        int written = 0;
        try {
            while (true) {
                try {
                    if (phase == 3) {
                        writeDirect(data, offset, remaining, flag);
                        written += writerThread.copiedLength;
                        break;
                    } else if (phase == 4) {
                        break;
                    }
                } catch (CodecException e) {
                    if (e.errorCode == 135) {
                        int copied = writerThread.copiedLength;
                        written += copied;
                        offset += copied;
                        remaining -= copied;
                        phase = 2;
                    } else {
                        throw e;
                    }
                }
                // Between attempts the thread waits on the client's deadline. If that throws, the
                // send ends, and the finally block still resets phase.
                client.waitForDeadline();
            }
        } finally {
            phase = 0;
            // When a concurrent sendBytes was refused and set failed, lastWriteCount stays 0.
            if (!failed) lastWriteCount = written;
        }
    }

    /**
     * Pushes the bytes collected by bufferOrSend. With syncWires the whole buffer goes through the
     * blocking sendLoop; otherwise one writeDirect attempt is made, and a full writer buffer ends
     * it with error 135. In both cases the number of bytes actually handed to the writer is what
     * gets passed to pendingBuffer.consume.
     */
    public void flushPending(boolean syncWires) throws CodecException {
        if (pendingBuffer == null || pendingBuffer.size <= 0) return;
        if (syncWires) {
            try {
                sendLoop(pendingBuffer.buffer, 0, pendingBuffer.size, 1);
            } finally {
                pendingBuffer.consume(0, lastWriteCount);
                lastWriteCount = 0;
            }
        } else {
            try {
                writeDirect(pendingBuffer.buffer, 0, pendingBuffer.size, 1);
            } finally {
                pendingBuffer.consume(0, writerThread.copiedLength);
                lastWriteCount = 0;
            }
        }
    }

    /**
     * Copies data into the writer thread's current buffer and needs state5 OPEN, otherwise it
     * raises error 1117. The finally block also runs when bufferData threw for a partial copy, so
     * copiedLength is still reported and the writer is still woken. Mode 1 reports nothing, mode 2
     * passes onData a copy of the bytes taken, and other modes pass an empty array.
     */
    public void writeDirect(byte[] data, int offset, int length, int mode) throws CodecException {
        if (state5 != STATE_OPEN)
            throw new CodecException(1117,
                    StringPool.toIntText(53, 38, 10));
        client.dump(0, data, offset, length);
        try {
            WriterThread.bufferData(writerThread, data, offset, length);
        } finally {
            int written = writerThread.copiedLength;
            client.touch();
            if (mode != 1) {
                byte[] slice = emptyBytes;
                if (mode == 2) {
                    slice = new byte[written];
                    System.arraycopy(data, offset, slice, 0, written);
                }
                onData(written, slice);
            }
            // Wakes writeLoop, which waits on the lock while its buffer is empty.
            lock.notifyAll();
        }
    }

    // --- Delimiter & Line mode ---

    public void setLineMode(boolean lineMode) {
        synchronized (lock) {
            this.lineMode = lineMode;
        }
    }

    public void setDelimiter(byte[] delimiter) {
        synchronized (lock) {
            this.delimiter = HeaderEncoder.copyBytes(delimiter);
            // With running false, processInput restarts its scan at readIndex, so bytes already
            // buffered are framed again with the new delimiter.
            if (state5 == STATE_OPEN) {
                IoThread.setRunning(sessionThread, false);
                lock.notifyAll();
            }
        }
    }

    public void setMaxReadSize(int maxBytes) {
        synchronized (lock) {
            // The value is capped at maxBlockSize: with the default 2048, asking for 4096 stores
            // 2048.
            if (maxBytes > maxBlockSize) maxBytes = maxBlockSize;
            this.maxReadSize = maxBytes;
            if (state5 == STATE_OPEN) {
                IoThread.setRunning(sessionThread, false);
                lock.notifyAll();
            }
        }
    }

    public void setReadBufferSize(int size) {
        synchronized (lock) {
            // Non-positive sizes are ignored. The ring buffer is only rebuilt by resetBuffers at
            // the next connect, while framing reads maxBlockSize on every pass.
            if (size > 0) {
                maxBlockSize = size;
                if (state5 == STATE_OPEN)
                    lock.notifyAll();
            }
        }
    }

    // --- Socket options ---

    public void setLinger(boolean enable) throws CodecException {
        synchronized (lock) {
            this.lingerEnabled = enable;
        if (state5 == STATE_OPEN) {
            try {
                // Follows the same rules as configureSocket: enabled with 0 seconds turns
                // SO_LINGER off, enabled with N seconds lingers N seconds, and disabled sets
                // linger on with 0 so a close resets the connection. With linger disabled,
                // requestStop also closes the socket at once.
                if (enable)
                    if (this.lingerSeconds == 0)
                        socket.setSoLinger(false, 0);
                    else
                        socket.setSoLinger(true, this.lingerSeconds);
                else
                    socket.setSoLinger(true, 0);
            } catch (IOException e) {
                throw new CodecException(700,
                        StringPool.toIntText(91, 14, 51) + e.getMessage());
            }
        }
        }
    }

    public void setTcpNoDelay(boolean enable) throws CodecException {
        synchronized (lock) {
            // The stored flag is applied by configureSocket when the next socket is set up.
            this.tcpNoDelay = enable;
        if (state5 == STATE_OPEN)
            throw new CodecException(212,
                    StringPool.toIntText(127, 40, 86));
        }
    }

    public void setKeepAlive(boolean enable) throws CodecException {
        synchronized (lock) {
            this.keepAlive = enable;
        if (state5 == STATE_OPEN) {
            try {
                socket.setKeepAlive(enable);
            } catch (SocketException e) {
                throw new CodecException(e);
            }
        }
        }
    }

    public void setConnectTimeout(int ms) throws CodecException {
        synchronized (lock) {
            this.connectTimeout = ms;
        }
    }

    public void setReadTimeout(int ms) throws CodecException {
        synchronized (lock) {
            this.readTimeout = ms;
        }
    }

    public void setReceiveBufferSize(int size) throws CodecException {
        synchronized (lock) {
            this.receiveBufferSize = size;
        if (state5 == STATE_OPEN) {
            try {
                // Goes through SystemPropertyReader.engine rather than the socket directly, in the
                // same way as the send size below.
                SystemPropertyReader.engine.setReceiveBufferSize(socket, size);
            } catch (SocketException e) {
                throw new CodecException(e);
            }
        }
        }
    }

    public void setSendBufferSize(int size) throws CodecException {
        synchronized (lock) {
            this.sendBufferSize = size;
            if (state5 == STATE_OPEN) {
                try {
                    SystemPropertyReader.engine.setSendBufferSize(socket, size);
                    // writeLoop rebuilds the writer's buffers at the new size once the bytes
                    // pending in the current buffer fit into it.
                    writerThread.resizeRequested = true;
                } catch (SocketException e) {
                    throw new CodecException(e);
                }
            }
        }
    }

    // --- Local/remote host & port ---

    public void setLocalHost(String host) throws CodecException {
        synchronized (lock) {
            // The host and port setters only work while IDLE or CLSE, because connectSocket reads
            // these fields while it dials.
            if (state5 != STATE_IDLE && state5 != STATE_CLSE)
                throw new CodecException(107,
                        StringPool.toIntText(167, 70, 46));
            this.localHost = host != null ? host : "";
        }
    }

    public String getLocalHostAddress() {
        synchronized (lock) {
            // While open, the socket's actual local address is returned instead of the configured
            // value; getLocalPort and getRemoteHost behave the same way.
            if (state5 == STATE_OPEN)
                return socket.getLocalAddress().getHostAddress();
            return this.localHost;
        }
    }

    public void setLocalPort(int port) throws CodecException {
        synchronized (lock) {
            if (state5 != STATE_IDLE && state5 != STATE_CLSE)
                throw new CodecException(106,
                        StringPool.toIntText(237, 70, 112));
            this.localPort = port;
        }
    }

    public int getLocalPort() {
        synchronized (lock) {
            if (state5 == STATE_OPEN)
                return socket.getLocalPort();
            return localPort;
        }
    }

    public void setRemoteHost(String host) throws CodecException {
        synchronized (lock) {
            if (state5 != STATE_IDLE && state5 != STATE_CLSE)
                throw new CodecException(101,
                        StringPool.toIntText(307, 71, 24));
            this.remoteHost = host != null ? host : "";
        }
    }

    public String getRemoteHost() {
        synchronized (lock) {
            if (state5 == STATE_OPEN)
                return socket.getInetAddress().getHostAddress();
            return remoteHost;
        }
    }

    public void setRemotePort(int port) throws CodecException {
        synchronized (lock) {
            if (state5 != STATE_IDLE && state5 != STATE_CLSE)
                throw new CodecException(100,
                        StringPool.toIntText(378, 71, 38));
            this.remotePort = port;
        }
    }

    // --- Hooks ---

    /** Hook with no default behaviour. */
    public void onIdle() {}

    /** Configure socket parameters. */
    public void configureSocket(Socket s, boolean useDefaults) {
        // With defaults the socket gets 65535-byte buffers, no linger, Nagle on, no keep-alive and
        // reads without a timeout.
        if (useDefaults) {
            try { SystemPropertyReader.engine.setSendBufferSize(s, 65535); } catch (SocketException ignored) {}
            try { SystemPropertyReader.engine.setReceiveBufferSize(s, 65535); } catch (SocketException ignored) {}
            try { s.setSoLinger(false, 0); } catch (SocketException ignored) {}
            try { s.setTcpNoDelay(false); } catch (SocketException ignored) {}
            try { s.setKeepAlive(false); } catch (SocketException ignored) {}
            try { s.setSoTimeout(0); } catch (SocketException ignored) {}
        } else {
            try { SystemPropertyReader.engine.setSendBufferSize(s, sendBufferSize); } catch (SocketException ignored) {}
            try { SystemPropertyReader.engine.setReceiveBufferSize(s, receiveBufferSize); } catch (SocketException ignored) {}
            if (lingerEnabled)
                try { s.setSoLinger(lingerSeconds != 0, lingerSeconds); } catch (SocketException ignored) {}
            else
                try { s.setSoLinger(true, 0); } catch (SocketException ignored) {}
            // TCP_NODELAY and keep-alive are only switched on here and never off.
            if (tcpNoDelay)
                try { s.setTcpNoDelay(tcpNoDelay); } catch (SocketException ignored) {}
            if (keepAlive)
                try { s.setKeepAlive(true); } catch (SocketException ignored) {}
            // A 100 ms read timeout makes a blocked read throw SocketTimeoutException, which is an
            // InterruptedIOException. readFromStream treats it as no data yet, so processInput
            // regains control to check the state, pause and timeout flags.
            try { s.setSoTimeout(100); } catch (SocketException ignored) {}
        }
    }

    /** Called with the number of bytes written and, in mode 2, a copy of them. */
    public void onData(int length, byte[] slice) { throw null; }

    /** Deliver a received block; the flag tells whether a delimiter ended it. */
    public void onLine(byte[] line, boolean delimFound) { throw null; }

    @Override
    public void onResult(int code, String text) {

    }

    /** Called when the channel can take more data to send. */
    public void onReset() { throw null; }

    /** Called when the send buffer cannot take all of the data. */
    public void onFlushNeeded() { throw null; }

    /** Called when a connect attempt ends; null on success. */
    public void onError(CodecException e) { throw null; }

    /** Called when a requested close has completed. */
    public void onFailure(CodecException e) { throw null; }

    /** Buffers the data while a protocol write is in progress, otherwise sends it. */
    public void bufferOrSend(byte[] data, int offset, int length, int mode, int ev) {
        // While buffering, the data is appended to pendingBuffer and one non-blocking flush is
        // tried. Otherwise older buffered bytes go out first through a blocking flush, which keeps
        // their order, and then the new data through sendLoop. On return lastWriteCount holds ev.
        if (buffering) {
            if (pendingBuffer == null) pendingBuffer = new ByteAccumulator();
            pendingBuffer.append(data, offset, length);
            lastWriteCount = ev;
            flushPending(false);
        } else {
            flushPending(true);
            sendLoop(data, offset, length, mode);
            lastWriteCount = ev;
        }
        lastWriteCount = ev;
    }

    /** Detach the protocol and send any buffered data. */
    public void disconnect(boolean forceState) {
        // Detaches the protocol and saves its extensions for getOptions, then pushes the remaining
        // buffered bytes with a blocking flush before dropping the buffer.
        synchronized (lock) {
            if (forceState) state5 = STATE_CLSE;
            if (protocol != null) {
                options = protocol.extensions;
                protocol = null;
            }
            flushPending(true);
            pendingBuffer = null;
            lock.notifyAll();
        }
    }

    /** Handle reader thread completion. */
    public void onReaderDone() {
        if (readerThread != null) {
            // A reader that stopped on a read error reports the socket as closed to the client. In
            // either case requestFlush(false) then finds no reader and resumes the session
            // thread's reads.
            boolean stopped = readerThread.stopped;
            readerThread = null;
            if (stopped) {
                synchronized (lock) {
                    client.noop();
                    client.onSocketClosed(null, socket, null);
                }
            }
            requestFlush(false);
        }
    }

    // ============================================================
    //                   INTERNAL helpers
    // ============================================================

    public final void shutdown() {
        // Marks the close first. Then, under the lock, a live session thread is moved to
        // STATE_CHNG so connectSocket and processInput return and idleWait takes over, and the
        // writer is asked to drain and close. Clearing socket makes the next connect dial again.
        state5 = STATE_CLSE;
        synchronized (lock) {
            if (sessionThread != null && sessionThread.state != STATE_RUN) {
                sessionThread.state = STATE_CHNG;
                sessionThread.parent.lock.notifyAll();
            }
            if (writerThread != null)
                WriterThread.requestStop(writerThread);
        }
        socket = null;
    }

    /**
     * Called after the writer has emptied a buffer that a sender could not fit into, and after a
     * connect succeeds. A sendLoop waiting in phase 2 resumes writing; otherwise the onReset hook
     * signals that data can be sent.
     */
    public final void completeWrite() {
        if (phase == 2) phase = 3;
        else onReset();
        lock.notifyAll();
    }

    // ============================================================
    //                   ReaderThread (inner class)
    // ============================================================

    public class ReaderThread extends Thread {

        public final SocketConnection parent;
        public boolean stopped = false;
        public volatile InputStream input;
        /**
         * A single read takes at most 16384 bytes.
         */
        public byte[] buffer = new byte[16384];
        public SocketConnection owner = null;

        public ReaderThread(boolean daemon, Socket socket, SocketConnection ch) {
            super();
            this.parent = SocketConnection.this;
            setDaemon(daemon);
            owner = ch;
            // If getInputStream fails, input stays null; the first readAvailable then throws, sets
            // stopped and so ends the thread.
            try {
                input = socket.getInputStream();
            } catch (IOException e) {
            }
        }

        /**
         * Polls in a loop: it waits up to waitMillis on the lock, then reads only when available()
         * reports bytes, so the read does not block while the lock is held. Once stopped, it calls
         * onReaderDone on the owner.
         */
        public void run() {
            Thread.currentThread().setName(
                    parent.client.getClass().toString() + StringPool.toIntText(809, 14, 33));
            while (!stopped) {
                waitForData();
                readAvailable();
            }
            if (owner != null)
                owner.onReaderDone();
        }

        public final void waitForData() {
            synchronized (parent.lock) {
                long end = System.currentTimeMillis() + parent.waitMillis;
                long remaining;
                if (!stopped && (remaining = end - System.currentTimeMillis()) > 0)
                    try { parent.lock.wait(remaining); } catch (InterruptedException e) {}
            }
        }

        public final void readAvailable() {
            synchronized (parent.lock) {
                if (!stopped) {
                    try {
                        // Bytes go straight to protocol.receiveData while the lock is held. Any
                        // exception, including one thrown by the protocol, stops the thread.
                        if (input.available() != 0) {
                            int n = input.read(buffer, 0, buffer.length);
                            if (n > 0)
                                parent.protocol.receiveData(buffer, 0, n);
                        }
                    } catch (Exception e) {
                        stopped = true;
                    }
                }
            }
        }
    }

    // ============================================================
    //                   WriterThread (inner class)
    // ============================================================

    public class WriterThread extends Thread {

        public final SocketConnection parent;
        /**
         * A writer starts in STATE_CHNG, which attachSocket's isConnected check treats as
         * reusable.
         */
        public int state = STATE_CHNG;
        public volatile Socket socket;
        public volatile OutputStream output;
        /**
         * The number of bytes taken by the last bufferData call, read back by sendLoop,
         * writeDirect and flushPending.
         */
        public int copiedLength;
        public byte[][] buffers;
        public byte[] currentBuffer;
        public int bufferFill;
        /**
         * Toggles between 0 and 1 to pick the fill buffer; buffers[2] is never filled directly.
         */
        public byte bufferIndex;
        public boolean resizeRequested;
        /**
         * Set when a sender could not fit its data, and cleared by flushIfReady after the next
         * successful write.
         */
        public boolean errorPending;
        /**
         * false detaches a retired writer, so finishClose and write errors no longer touch the
         * connection.
         */
        public boolean active = true;


        public WriterThread(boolean daemon) {
            super();
            this.parent = SocketConnection.this;
            setDaemon(daemon);
        }

        public static void reopenStream(WriterThread instance) {
            instance.socket = getSocket(instance.parent);
            try {
                if (instance.socket != null)
                    instance.output = instance.socket.getOutputStream();
                else
                    instance.output = null;
            } catch (Exception e) { instance.output = null; }
        }

        public static boolean isConnected(WriterThread instance) {
            return instance.state == STATE_CHNG;
        }

        /**
         * A finished writer is left alone. Otherwise STATE_CLSE makes writeLoop return once its
         * buffer is empty, after which run closes the socket; with linger disabled the socket is
         * closed right away in the caller's thread instead.
         */
        public static void requestStop(WriterThread instance) {
            if (instance.state != STATE_RUN) {
                instance.state = STATE_CLSE;
                if (!instance.parent.lingerEnabled && instance.socket != null) {
                    instance.finishClose();
                }
                instance.parent.lock.notifyAll();
            }
        }

        /**
         * Takes as many bytes as fit into the current buffer. Example: with a 262144-byte buffer
         * already holding 262000 bytes and 500 to send, 144 are copied, errorPending is set,
         * onFlushNeeded fires, and error 135 is thrown with copiedLength = 144 left for the
         * caller.
         */
        public static void bufferData(WriterThread cs, byte[] data, int offset, int length)
                throws CodecException {
            cs.copiedLength = Math.min(cs.currentBuffer.length - cs.bufferFill, length);
            System.arraycopy(data, offset, cs.currentBuffer, cs.bufferFill, cs.copiedLength);
            cs.bufferFill += cs.copiedLength;
            if (cs.copiedLength >= length) return;
            cs.errorPending = true;
            cs.parent.onFlushNeeded();
            throw new CodecException(135,
                    StringPool.toIntText(774, 22, 109));
        }

        /**
         * Each pass waits for a connect request, drains writes until the writer is no longer open,
         * then closes the socket if nobody else has. For a closing client with a non-null
         * sslSessionObject, it first waits 20 ms at a time until the session thread has ended.
         */
        public void run() {
            Thread.currentThread().setName(
                    parent.client.getClass().toString() + StringPool.toIntText(796, 7, 115));
            while (state != STATE_RUN) {
                waitForWork();
                writeLoop();

                synchronized (parent.lock) {
                    if (socket != null) {
                        if (parent.client.sslSessionObject != null && parent.client.closing) {
                            while (parent.sessionThread != null && parent.sessionThread.isAlive()) {
                                try { parent.lock.wait(20); } catch (Exception e) {}
                            }
                        }
                        finishClose();
                    }
                }
            }
        }

        /**
         * A protocol still in use on a live connection is sent sendAck(1, 0) and marked
         * handshakeState 20; if it is already 20, it only loses its channel. Its extensions are
         * saved into options before it is dropped, and then the client closes the socket.
         */
        public final void finishClose() {
            if (parent.protocol != null) {
                if (parent.state5 != STATE_IDLE && parent.state5 != STATE_CLSE) {
                    if (parent.protocol.handshakeState != 20) {
                        try { parent.protocol.sendAck(1, 0); } catch (Exception e) {}
                        parent.protocol.handshakeState = 20;
                    } else {
                        parent.protocol.channel = null;
                    }
                }
                parent.options = parent.protocol.extensions;
                parent.protocol = null;
            }

            CodecException closeError = null;
            try {
                parent.client.closeConnection(false, socket);
            } catch (IOException exc) {
                closeError = new CodecException(exc);
            }
            socket = null;
            output = null;

            synchronized (parent.lock) {
                // Only an active writer changes the connection. A sendLoop waiting for space
                // resumes and then fails in writeDirect because state5 is now IDLE; blocking mode
                // records the close error on the client, and a requested close (CLSE) is reported
                // through onFailure.
                if (active) {
                    if (parent.phase == 2) parent.phase = 3;
                    if (parent.nonBlocking == 0)
                        parent.client.setError(closeError);
                    boolean wasClose = parent.state5 == STATE_CLSE;
                    parent.state5 = STATE_IDLE;
                    if (wasClose) {
                        parent.onFailure(
                                parent.nonBlocking != 0 ? closeError : parent.client.pendingError);
                    }
                    parent.lock.notifyAll();
                }
            }
        }

        /**
         * Releases a sender that bufferData turned away, once a write has made room.
         */
        public final void flushIfReady() {
            synchronized (parent.lock) {
                if (active && errorPending) {
                    errorPending = false;
                    completeWriteFor(parent);
                }
            }
        }

        /**
         * Sends buffered bytes until the writer is no longer OPEN and nothing is left. Each pass
         * swaps buffers under the lock and does the blocking write outside it, so senders can keep
         * filling the other buffer in the meantime.
         */
        public final void writeLoop() {
            while (true) {
                synchronized (parent.lock) {
                    // With nothing buffered, a closing writer returns and an open one waits for
                    // the notify from writeDirect.
                    if (bufferFill == 0) {
                        if (state != STATE_OPEN) return;
                        try { parent.lock.wait(); } catch (InterruptedException e) {}
                    }
                    if (resizeRequested && bufferFill <= parent.sendBufferSize) {
                        resizeRequested = false;
                        buffers = new byte[3][parent.sendBufferSize];
                    }
                }
                // A wake-up with nothing to send goes back to the top of the loop.
                if (bufferFill <= 0) continue;
                try {
                    byte[] writeBuf;
                    int writeLen;
                    synchronized (parent.lock) {
                        // Example: 1000 bytes in buffers[0] are copied to buffers[2], the index
                        // turns to 1, and new data then goes into buffers[1] starting at offset 0.
                        writeBuf = buffers[2];
                        writeLen = bufferFill;
                        System.arraycopy(currentBuffer, 0, writeBuf, 0, writeLen);
                        bufferIndex = (byte) (1 - bufferIndex);
                        currentBuffer = buffers[bufferIndex];
                        bufferFill = 0;

                        // Wait while the measured rate is above the limit
                        long rate = computeRate();
                        if (rate >= 0) {
                            while (rate > parent.maxBytesPerSecond) {
                                parent.client.waitForDeadline();
                                rate = computeRate();
                            }
                        }
                    }
                    if (output != null) {
                        output.write(writeBuf, 0, writeLen);
                        synchronized (parent.lock) {
                            parent.lastWriteTime = System.currentTimeMillis();
                            parent.totalBytesWritten += writeLen;
                        }
                        flushIfReady();
                    }
                } catch (IOException e) {
                    // Write errors are reported only while the writer is active. The loop goes on
                    // and returns once it finds nothing to send and a state other than OPEN.
                    synchronized (parent.lock) {
                        if (active)
                            parent.reportError(new CodecException(e));
                    }
                }
            }
        }

        /**
         * Waits up to waitMillis for the STATE_CONN request from attachSocket, which becomes OPEN
         * when an output stream exists and RUN when it does not. With no request in time, RUN ends
         * the thread; while waiting, the state is STATE_CHNG.
         */
        public final void waitForWork() {
            synchronized (parent.lock) {
                long end = System.currentTimeMillis() + parent.waitMillis;
                while (true) {
                    long remaining = end - System.currentTimeMillis();
                    if (state == STATE_CONN) {
                        state = (output == null) ? STATE_RUN : STATE_OPEN;
                        return;
                    }
                    if (remaining <= 0) {
                        state = STATE_RUN;
                        return;
                    }
                    state = STATE_CHNG;
                    try { parent.lock.wait(remaining); } catch (InterruptedException e) {}
                }
            }
        }

        /**
         * Returns the average bytes per second since rateWindowStart. After more than 60 s without
         * a write, the window, timestamp and total are reset. Example: 500000 bytes over 2000 ms
         * gives 500000 / 2.0 = 250000. A window of 0 ms returns 0.
         */
        public final long computeRate() {
            synchronized (parent.lock) {
                long now = System.currentTimeMillis();
                if (now - parent.lastWriteTime > 60000) {
                    parent.rateWindowStart = now;
                    parent.lastWriteTime = now;
                    parent.totalBytesWritten = 0;
                }
                if (parent.maxBytesPerSecond <= 0)
                    return -1;
                if (now - parent.rateWindowStart <= 0)
                    return 0;
                if (parent.totalBytesWritten < 0)
                    parent.totalBytesWritten = 0;
                return (long)((double) parent.totalBytesWritten / ((double)(now - parent.rateWindowStart) / 1000.0));
            }
        }
    }

    // ============================================================
    //                   IoThread (inner class)
    // ============================================================

    public class IoThread extends Thread {

        public final SocketConnection parent;
        public int state = STATE_CHNG;
        public volatile Socket socket;
        public volatile InputStream input;
        /**
         * Set by hasUnread; makes the next processInput pass rescan from readIndex.
         */
        public boolean hasMore = false;
        /**
         * false, set through setRunning by setDelimiter and setMaxReadSize, forces a rescan and
         * makes a deliver that is waiting for flow control give up.
         */
        public boolean running = true;
        /**
         * false while connectSocket is dialing, so isOpen rejects this thread and connect starts a
         * new one.
         */
        public boolean ready = true;
        /**
         * Set when a secure client's stream ends; no further reads start until processInput or
         * openStreams clears it.
         */
        public boolean timedOut = false;
        /**
         * Bytes from readIndex up to writeIndex are received but not yet delivered, and scanIndex
         * marks how far framing has looked. One slot is always kept free, so equal indices mean
         * the buffer is empty.
         */
        public byte[] ring;
        /**
         * When the client uses fixed length, one array is reused for every delivery, and
         * client.fixedSize holds its valid length.
         */
        public byte[] directBuffer = null;
        public boolean dataArrived;
        public int readIndex;
        public int scanIndex;
        public int writeIndex;
        /**
         * The byte that ended the last line, 13 or 10, or -1. A 13 followed by 10 is treated as a
         * single line end.
         */
        public int pendingEol = -1;
        public boolean paused = false;
        public boolean flushed;
        /**
         * true from the moment processInput decides to read until that read has finished;
         * pauseReads waits on it.
         */
        public boolean inReadLoop = false;

        public IoThread(boolean daemon) {
            super();
            this.parent = SocketConnection.this;
            setDaemon(daemon);
        }

        public static void openStreams(IoThread instance) {
            instance.socket = getSocket(instance.parent);
            try {
                if (instance.socket != null) {
                    instance.input = instance.socket.getInputStream();
                } else {
                    instance.input = null;
                }
            } catch (Exception e) {
                instance.input = null;
            }
            // Clearing timedOut lets reads resume on the new stream.
            instance.timedOut = false;
        }

        public static boolean isOpen(IoThread t) {
            return t.isAlive() && t.ready && t.state != STATE_RUN;
        }

        public static boolean setRunning(IoThread t, boolean val) {
            t.running = val;
            return val;
        }

        /**
         * Sets or clears paused. If a read is under way, it waits through client.waitForDeadline
         * until processInput marks the pass as flushed, so no read starts after this returns with
         * paused set. On the session thread itself the wait is skipped, because it would be
         * waiting on its own progress.
         */
        public void pauseReads(boolean forced) throws CodecException {
            synchronized (parent.lock) {
                paused = forced;
                if (inReadLoop) {
                    flushed = false;
                    while (!flushed && this != Thread.currentThread())
                        parent.client.waitForDeadline();
                }
            }
        }

        /**
         * Each cycle dials if asked, reads and frames until the thread is no longer OPEN, then
         * idles for waitMillis. The initial STATE_CHNG makes the first two calls return at once,
         * so idleWait turns the STATE_CONN set by connect into OPEN.
         */
        public void run() {
            setName(parent.client.getClass().toString() + StringPool.toIntText(745, 7, 110));

            while (state != STATE_RUN) {
                connectSocket();
                processInput();
                idleWait();
            }
        }

        // --- Buffer operations ---

        public final void resetBuffers() {
            state = STATE_OPEN;
            pendingEol = -1;
            hasMore = false;
            // The capacity is the larger of maxBlockSize and receiveBufferSize capped at 65536,
            // plus the free slot. With the defaults, max(2048, min(65536, 1048576)) + 1 = 65537.
            ring = new byte[Math.max(parent.maxBlockSize, Math.min(65536, parent.receiveBufferSize)) + 1];
            dataArrived = false;
            running = true;
            writeIndex = 0;
            readIndex = 0;
            scanIndex = 0;
            // Sized to the ring, so any block that is framed fits.
            directBuffer = (parent.client.fixedLength) ? new byte[ring.length] : null;
        }

        // --- Socket connection ---

        public final void connectSocket() {
            synchronized (parent.lock) {
                if (state != STATE_OPEN) return;
            }
            // A socket handed over by connect is adopted; only a newly dialed socket is closed
            // when something fails.
            boolean reuse = socket != null;
            try {
                if (!reuse) {
                    if (parent.remoteHost.length() == 0)
                        throw new CodecException(102, parent.client.isProxyReady() ?
                                StringPool.toIntText(449, 36, 110) :
                                StringPool.toIntText(485, 34, 99));
                    // ready turns false only while the state is still OPEN, so a close that
                    // arrived first ends the attempt before any dialing.
                    synchronized (parent.lock) {
                        if (state != STATE_OPEN) return;
                        ready = false;
                    }

                    InetAddress remoteAddress = InetAddress.getByName(parent.remoteHost);
                    // A host that resolved to IPv4 is resolved again through
                    // HttpUtils.resolveAddress with true when preferIPv4 is set.
                    if (parent.preferIPv4 && remoteAddress.getClass() == Inet4Address.class)
                        remoteAddress = HttpUtils.resolveAddress(parent.remoteHost, true);

                    // A local bind is needed when a local host or port is set, or when noLocalBind
                    // asks for a port in 512-999.
                    if (parent.localHost.length() > 0 || parent.localPort != 0 || parent.noLocalBind) {
                        String localIP = parent.localHost;
                        // With no local host configured, a fixed pooled name is used for loopback
                        // targets and the machine's host name otherwise.
                        if (localIP == null || localIP.length() == 0) {
                            localIP = StringPool.toIntText(519, 9, 71);
                            if (!remoteAddress.isLoopbackAddress())
                                localIP = InetAddress.getLocalHost().getHostName();
                        }
                        InetAddress matchedAddr = null;
                        InetAddress[] addrs = InetAddress.getAllByName(localIP);
                        // The first local address of the same class as the remote one is used, so
                        // both ends share one address family; if there is none, error 1118 is
                        // raised.
                        for (int i = 0; i < addrs.length; i++) {
                            if (addrs[i].getClass() == remoteAddress.getClass()) {
                                matchedAddr = addrs[i];
                                localIP = matchedAddr.getHostAddress();
                                break;
                            }
                        }
                        if (matchedAddr == null)
                            throw new CodecException(1118, StringPool.toIntText(528, 33, 42));

                        SecurityManager sm = System.getSecurityManager();
                        if (parent.localPort != 0) {
                            if (sm != null) sm.checkConnect(localIP, parent.localPort);
                            // SO_REUSEADDR has to be set before bind, hence the unbound socket
                            // that is bound and connected by hand.
                            if (parent.reuseAddress) {
                                socket = SocketConnection.usesProxy(parent)
                                        ? new Socket(Proxy.NO_PROXY) : new Socket();
                                socket.setReuseAddress(true);
                                socket.bind(new InetSocketAddress(matchedAddr, parent.localPort));
                                socket.connect(new InetSocketAddress(remoteAddress, parent.remotePort));
                            } else {
                                if (SocketConnection.usesProxy(parent)) {
                                    socket = new Socket(Proxy.NO_PROXY);
                                    socket.bind(new InetSocketAddress(matchedAddr, parent.localPort));
                                    socket.connect(new InetSocketAddress(remoteAddress, parent.remotePort));
                                } else {
                                    socket = new Socket(remoteAddress, parent.remotePort, matchedAddr, parent.localPort);
                                }
                            }
                        } else if (!parent.noLocalBind) {
                            if (SocketConnection.usesProxy(parent)) {
                                socket = new Socket(Proxy.NO_PROXY);
                                socket.bind(new InetSocketAddress(matchedAddr, 0));
                                socket.connect(new InetSocketAddress(remoteAddress, parent.remotePort));
                            } else {
                                socket = new Socket(remoteAddress, parent.remotePort, matchedAddr, 0);
                            }
                        } else {
                            boolean connected = false;
                            // The start port is 512 plus the current millisecond count mod 300, so
                            // it lies in 512-811. For example, a remainder of 250 starts at 762
                            // and tries ports up to 999. A refused connection ends the search with
                            // error 10061, while any other SocketException, such as a port in use,
                            // moves on to the next port.
                            int port = (int)(System.currentTimeMillis() % 300) + 512;
                            while (port < 1000 && !connected) {
                                if (sm != null)
                                    sm.checkConnect(localIP, port);
                                try {
                                    if (SocketConnection.usesProxy(parent)) {
                                        socket = new Socket(Proxy.NO_PROXY);
                                        socket.bind(new InetSocketAddress(matchedAddr, port));
                                        socket.connect(new InetSocketAddress(remoteAddress, parent.remotePort));
                                    } else {
                                        socket = new Socket(remoteAddress, parent.remotePort, matchedAddr, port);
                                    }
                                    connected = true;
                                } catch (ConnectException e) {
                                    throw new CodecException(e, 10061, StringPool.toIntText(561, 89, 30));
                                } catch (SocketException e) {
                                    parent.client.touch();
                                }
                                port++;
                            }
                            // When every port fails, the connection is shut down and the attempt
                            // ends through failConnect with error 5001.
                            if (!connected) {
                                parent.shutdown();
                                CodecException err = new CodecException(5001,
                                        StringPool.toIntText(650, 40, 114));
                                failConnect(parent, err);
                                return;
                            }
                        }
                    } else {
                        if (SocketConnection.usesProxy(parent)) {
                            socket = new Socket(Proxy.NO_PROXY);
                            socket.connect(new InetSocketAddress(remoteAddress, parent.remotePort));
                        } else {
                            socket = new Socket(remoteAddress, parent.remotePort);
                        }
                    }

                    // A close requested while dialing makes the thread return here.
                    synchronized (parent.lock) {
                        if (state != STATE_OPEN) return;
                    }
                } else {
                    socket.setSoLinger(false, 0);
                }

                parent.configureSocket(socket, false);

                // The socket is only taken over if no close came in meanwhile. Then the writer is
                // attached, state5 becomes OPEN, waiters wake, onError(null) reports success, and
                // completeWrite releases a waiting send or fires onReset; otherwise a newly dialed
                // socket is closed.
                synchronized (parent.lock) {
                    if (state == STATE_OPEN) {
                        input = socket.getInputStream();
                        attachSocket(parent, socket);
                    }
                    if (state == STATE_OPEN) {
                        parent.state5 = STATE_OPEN;
                        parent.lock.notifyAll();
                        parent.client.touch();
                        parent.onError(null);
                        completeWrite();
                    } else if (!reuse) {
                        try { parent.client.closeConnection(false, socket); } catch (IOException ignored) {}
                    }
                    ready = true;
                }
            } catch (Exception e) {
                // Any failure closes a newly dialed socket. While still OPEN, it is reported
                // through failConnect, and STATE_CHNG makes processInput return at once.
                if (!reuse && socket != null) {
                    try { parent.client.closeConnection(false, socket); } catch (IOException ignored) {}
                }
                synchronized (parent.lock) {
                    if (state == STATE_OPEN) {
                        failConnect(parent, new CodecException(e));
                        state = STATE_CHNG;
                    }
                    ready = true;
                }
            }
            // Only this thread's reference is cleared; the writer and the parent keep theirs.
            socket = null;
        }

        public final boolean hasUnread() {
            // The distance from readIndex to writeIndex is the number of unread bytes; the flag is
            // copied into hasMore so the next pass rescans.
            boolean result = wrapIndex(writeIndex, -readIndex) != 0;
            hasMore = result;
            return result;
        }

        /** Moves index by delta; -1 when fewer than needed bytes follow it. */
        public final int offsetWithin(int index, int delta, int needed) {
            // Example: with a ring of 10 and writeIndex 5, moving index 3 by 1 gives 4; one byte
            // follows it, so needing 2 returns -1 and needing 1 returns 4.
            int result = wrapIndex(index, delta);
            result = (wrapIndex(writeIndex, -result) < needed) ? -1 : result;
            return result;
        }

        /** Copy bytes from ring buffer readIndex position. */
        public final void copyOut(byte[] dest, int length) {
            // Example of the split case: with a ring of 10, readIndex 8 and length 4, bytes 8-9 go
            // to dest[0..1] and bytes 0-1 go to dest[2..3].
            if (writeIndex > readIndex)
                System.arraycopy(ring, readIndex, dest, 0, length);
            else if (readIndex + length <= ring.length)
                System.arraycopy(ring, readIndex, dest, 0, length);
            else {
                int headLen = ring.length - readIndex;
                System.arraycopy(ring, readIndex, dest, 0, headLen);
                System.arraycopy(ring, 0, dest, ring.length - readIndex, length - (ring.length - readIndex));
            }
        }

        public final int wrapIndex(int index, int delta) {
            // Wraps only once, so deltas must stay within one ring length. Example: with a ring of
            // 10, 8 + 3 gives 1 and 2 - 5 gives 7.
            int result = index + delta;
            if (result < 0)
                result = result + ring.length;
            else if (result >= ring.length)
                result = result - ring.length;
            return result;
        }

        // --- Reading data ---

        public final boolean readFromStream() throws IOException {
            // Returns false only at end of stream; a read timeout returns true with nothing added.
            if (parent.protocol != null)
                return readFromProtocol();

            // Fills the free tail up to the end of the ring first, then any gap before readIndex
            // after a wrap.
            if (writeIndex >= readIndex) {
                int readLen = ring.length - writeIndex;
                // When readIndex is 0, the last slot stays free so writeIndex cannot wrap onto
                // readIndex. Example: with a ring of 65537 and writeIndex 65000, 536 bytes may be
                // read.
                if (readIndex == 0) readLen--;
                int n;
                try {
                    n = input.read(ring, writeIndex, readLen);
                    parent.client.dump(1, ring, writeIndex, n);
                } catch (InterruptedIOException e) {
                    return true;
                }
                if (n == -1) return false;
                writeIndex = wrapIndex(writeIndex, n);
                dataArrived = true;
            }
            if (writeIndex < readIndex) {
                // The gap up to readIndex minus the free slot, at most 2048 bytes per read.
                int readLen = readIndex - writeIndex - 1;
                if (readLen > 2048) readLen = 2048;
                int n;
                try {
                    n = input.read(ring, writeIndex, readLen);
                    parent.client.dump(1, ring, writeIndex, n);
                } catch (InterruptedIOException e) {
                    return true;
                }
                if (n == -1) return false;
                writeIndex = wrapIndex(writeIndex, n);
                dataArrived = true;
            }
            return true;
        }

        public byte[] lineBuffer = null;
        public final boolean readFromProtocol() throws IOException {
            // Bytes are passed to the protocol in chunks of up to 16384 and never enter the ring.
            if (lineBuffer == null) lineBuffer = new byte[16384];
            int n;
            try {
                n = input.read(lineBuffer, 0, lineBuffer.length);
                if (n == -1) return false;
                synchronized (parent.lock) {
                    parent.protocol.receiveData(lineBuffer, 0, n);
                }
            } catch (InterruptedIOException e) {
                return true;
            }
            return true;
        }

        // --- Main processing loop ---

        public final void processInput() {
            // Alternates between framing the buffered bytes and reading more. Each framed block is
            // handed to deliver, and the loop restarts until nothing more can be framed. At end of
            // stream or after a read error, reading stops, the rest is drained, and the connection
            // is closed without blocking.
            byte[] messageData;
            boolean complete = true;
            CodecException readError = null;
            while (true) {
                synchronized (parent.lock) {
                    if (state != STATE_OPEN) return;
                    // After settings changed or hasUnread found bytes left, the scan starts over
                    // at readIndex.
                    if (!running || hasMore) {
                        scanIndex = readIndex;
                        dataArrived = true;
                        running = true;
                        hasMore = false;
                    }
                }

                if (dataArrived && scanIndex != writeIndex) {
                    // When the previous line ended with 13 and the next byte is 10, that byte is
                    // consumed without producing a line.
                    if (pendingEol != -1) {
                        if (pendingEol == 13 && ring[scanIndex] == 10)
                            scanIndex = readIndex = offsetWithin(scanIndex, 1, 0);
                        pendingEol = -1;
                        continue;
                    }
                    messageData = null;

                    if (parent.lineMode) {
                        boolean delayed = false;
                        while (true) {
                            // The first step looks at scanIndex itself and later steps one byte
                            // further; the search stops when no byte follows.
                            int pos = offsetWithin(scanIndex, delayed ? 1 : 0, 1);
                            if (pos != -1) {
                                delayed = true;
                                scanIndex = pos;
                                int marker = ring[scanIndex];
                                if (marker == 13 || marker == 10) {
                                    // Example: with readIndex 0 and "ab" followed by 13 at
                                    // positions 0-2, scanIndex moves to 3 and lineLen is 3 - 1 =
                                    // 2, the line end excluded.
                                    scanIndex = wrapIndex(scanIndex, 1);
                                    int lineLen = wrapIndex(scanIndex, -readIndex) - 1;
                                    messageData = directBuffer != null ?
                                            directBuffer : new byte[lineLen];
                                    if (directBuffer != null)
                                        parent.client.fixedSize = lineLen;
                                    copyOut(messageData, lineLen);
                                    pendingEol = marker;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        // With no line end found, the bytes fall through to the delimiter and
                        // block rules below, so with no delimiter set a partial line is delivered
                        // with the flag false.
                        if (messageData != null) {
                            deliver(messageData, true);
                            continue;
                        }
                    }

                    if (parent.delimiter.length != 0) {
                        boolean found = false;
                        boolean delayed = false;
                        int delimLen = parent.delimiter.length;
                        int maxLen = parent.maxBlockSize;
                        if (parent.maxReadSize > 0)
                            maxLen = Math.min(parent.maxReadSize, maxLen);

                        while (true) {
                            int pos = offsetWithin(scanIndex, delayed ? 1 : 0, delimLen);
                            if (pos != -1) {
                                delayed = true;
                                scanIndex = pos;
                                // Once maxLen bytes have been scanned without finding the
                                // delimiter, they are delivered as a block with found false.
                                if (maxLen > 0 && wrapIndex(scanIndex, -readIndex) == maxLen) {
                                    messageData = directBuffer != null ?
                                            directBuffer : new byte[maxLen];
                                    if (directBuffer != null)
                                        parent.client.fixedSize = maxLen;
                                    copyOut(messageData, maxLen);
                                    break;
                                }
                                int scanEnd = scanIndex;
                                int pi = 0;
                                // Compares the delimiter byte by byte from scanIndex; a mismatch
                                // moves the scan on by one byte.
                                while (pi < delimLen && ring[scanEnd] == parent.delimiter[pi]) {
                                    scanEnd = wrapIndex(scanEnd, 1);
                                    pi++;
                                }
                                if (pi == delimLen) {
                                    found = true;
                                    // Example: with readIndex 0, a 2-byte delimiter and 3 payload
                                    // bytes, scanEnd is 5 and payloadLen is 5 - 2 = 3; scanIndex
                                    // moves past the delimiter.
                                    int payloadLen = wrapIndex(scanEnd, -readIndex) - delimLen;
                                    messageData = directBuffer != null ?
                                            directBuffer : new byte[payloadLen];
                                    if (directBuffer != null)
                                        parent.client.fixedSize = payloadLen;
                                    copyOut(messageData, payloadLen);
                                    scanIndex = scanEnd;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }

                        if (messageData != null) {
                            deliver(messageData, found);
                            continue;
                        }
                    }

                    // Fallback: a full block of maxBlockSize, capped by maxReadSize, once that
                    // many bytes are buffered. Example: 5000 buffered bytes with a limit of 2048
                    // give one block of 2048.
                    int msgLen = parent.maxBlockSize;
                    if (parent.maxReadSize != 0)
                        msgLen = Math.min(parent.maxReadSize, msgLen);
                    byte[] fullData = null;
                    if (wrapIndex(writeIndex, -readIndex) >= msgLen) {
                        fullData = directBuffer != null ?
                                directBuffer : new byte[msgLen];
                        if (directBuffer != null)
                            parent.client.fixedSize = msgLen;
                        copyOut(fullData, msgLen);
                        scanIndex = wrapIndex(readIndex, msgLen);
                    } else if (parent.delimiter.length == 0) {
                        int dataLen = wrapIndex(writeIndex, -readIndex);
                        fullData = directBuffer != null ?
                                directBuffer : new byte[dataLen];
                        if (directBuffer != null)
                            parent.client.fixedSize = dataLen;
                        copyOut(fullData, dataLen);
                        scanIndex = writeIndex;
                    }

                    if (fullData != null) {
                        deliver(fullData, false);
                        continue;
                    }
                    // Nothing more can be framed until new bytes arrive, since readFromStream sets
                    // dataArrived again.
                    dataArrived = false;
                }

                boolean readNow;
                synchronized (parent.lock) {
                    // While paused by pauseReads, the thread only polls every 100 ms and neither
                    // reads nor frames.
                    if (paused) {
                        try { parent.lock.wait(100); } catch (InterruptedException ignored) {}
                        continue;
                    }
                    // complete turns false at end of stream or after a read error, so after that
                    // no more reads start and the loop only drains what is buffered.
                    readNow = complete;
                    inReadLoop = true;
                }

                if (readNow && !timedOut) {
                    try {
                        complete = readFromStream();
                        // For a secure client, end of stream sets timedOut instead of ending the
                        // loop; the block below decides what happens next.
                        if (!complete && parent.client.isSecure()) {
                            timedOut = true;
                            complete = true;
                        }
                    } catch (Exception e) {
                        complete = false;
                        readError = new CodecException(e);
                    }
                }
                synchronized (parent.lock) {
                    // Completes the pauseReads handshake: a caller waiting for the read pass to
                    // finish is woken.
                    if (!flushed) {
                        flushed = true;
                        parent.lock.notifyAll();
                    }
                    inReadLoop = false;
                }

                if (timedOut) {
                    synchronized (parent.lock) {
                        // With state5 OPEN and a client connectionState other than 3, the client
                        // is reset and reads stay off until openStreams clears timedOut. On CLSE
                        // the loop drains and closes, and on IDLE reading resumes.
                        if (parent.state5 != STATE_OPEN || parent.client.connectionState == 3) {
                            if (parent.state5 == STATE_CLSE) {
                                complete = false;
                                timedOut = false;
                            } else if (parent.state5 == STATE_IDLE) {
                                timedOut = false;
                            }
                        } else {
                            parent.client.resetConnection();
                            continue;
                        }
                    }
                }

                if (!complete) {
                    boolean drained;
                    synchronized (parent.lock) {
                        drained = running && !hasUnread();
                    }
                    // Closes only after every buffered byte has been delivered. The read error is
                    // reported, and set on the client unless errors are suppressed or an ignored
                    // message matches.
                    if (drained) {
                        if (readError != null)
                            reportError(readError);
                        synchronized (parent.lock) {
                            if (state == STATE_OPEN) {
                                try {
                                    if (parent.state5 == STATE_OPEN &&
                                            readError != null && !parent.client.suppressErrors &&
                                            (!parent.client.ignoreMessage ||
                                                    !readError.getMessage().contains(
                                                            StringPool.toIntText(690, 55, 53))))
                                        parent.client.setError(readError);
                                    // Closes without blocking, which goes through shutdown when
                                    // state5 is not IDLE.
                                    parent.connect(false, false);
                                } catch (CodecException e) {}
                            }
                        }
                    }
                }
            }
        }

        // --- Idle waiting ---

        public final void idleWait() {
            synchronized (parent.lock) {
                // Waits up to waitMillis for the STATE_CONN request from connect, which
                // resetBuffers turns into OPEN with fresh ring indices. With no request in time,
                // STATE_RUN ends the thread.
                long end = System.currentTimeMillis() + parent.waitMillis;
                while (true) {
                    long remaining = end - System.currentTimeMillis();
                    if (state == STATE_CONN) {
                        resetBuffers();
                        return;
                    }
                    if (remaining <= 0) {
                        state = STATE_RUN;
                        return;
                    }
                    state = STATE_CHNG;
                    try { parent.lock.wait(remaining); } catch (InterruptedException e) {}
                }
            }
        }

        // --- Output delivery ---

        public final void deliver(byte[] data, boolean isLine) {
            synchronized (parent.lock) {
                // While flow is off the thread waits on the lock. Delivering moves readIndex to
                // scanIndex, which is when the bytes count as consumed.
                while (state == STATE_OPEN && running) {
                    if (parent.flowEnabled) {
                        parent.client.touch();
                        int dataLen = data == directBuffer ?
                                parent.client.fixedSize : data.length;
                        parent.onLine(data, isLine);
                        readIndex = scanIndex;
                        parent.lock.notifyAll();
                        return;
                    }
                    try { parent.lock.wait(); } catch (InterruptedException e) {}
                }
                // When the thread was stopped or told to rescan while waiting, the block stays
                // buffered: the scan goes back to readIndex and any pending line end is forgotten.
                scanIndex = readIndex;
                pendingEol = -1;
            }
        }

        // --- Error reporting ---

        public final void reportError(CodecException error) {
            synchronized (parent.lock) {
                // Errors are passed to the connection only while this thread is still OPEN.
                if (state == STATE_OPEN)
                    parent.reportError(error);
            }
        }
    }
}
