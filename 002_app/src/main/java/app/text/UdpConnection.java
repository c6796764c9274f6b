package app.text;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Datagram endpoint configured through applyOption. Shared fields are changed under lock, and
 * setters for bind and connect settings refuse changes while the socket is open.
 */
public class UdpConnection extends SystemPropertyReader {

    public String remoteHost = "";
    public int remotePort = 0;
    public String localHost = "";
    public int localPort = 0;

    public DatagramSocket socket = null;
    public DatagramPacket packet;

    public int receiveBufferSize = 2048;
    public int sendBufferSize = 2048;

    public boolean receiveEnabled = true;
    public boolean connected = false;
    public int trafficClass = 2048;
    public int ttl = 1;

    public boolean reuseAddress = false;

    public boolean autoReconnect = false;

    // 2 while the socket is open, 1 otherwise
    public int state = 1;
    public ReceiveThread receiver;

    public UdpConnection(Object owner, Object config) {
        super(config);
        if (owner instanceof ConnectionOwner) {
            ConnectionOwner connectionOwner = (ConnectionOwner) owner;
        }

    }

    /**
     * Reads datagrams until running is cleared. The thread is started while setActive holds lock,
     * so its first synchronized block waits until the socket is set up.
     */
    public class ReceiveThread extends Thread {

        public boolean running = true;

        public ReceiveThread(boolean daemon) {
            this.setDaemon(daemon);
        }

        @Override
        public void run() {
            int bufferSize;
            DatagramPacket receivePacket;
            DatagramSocket currentSocket;
            synchronized (lock) {
                if (!this.running) {
                    return;
                }

                bufferSize = receiveBufferSize;
                receivePacket = new DatagramPacket(new byte[receiveBufferSize], receiveBufferSize);
                currentSocket = socket;
            }

            while (true) {
                try {
                    while (true) {
                        DatagramSocket receiveSocket;
                        synchronized (lock) {
                            // follow changes of the receive buffer size
                            if (receiveBufferSize < bufferSize) {
                                // Shrinking keeps the larger array and only limits the length.
                                // Growing needs a new array.
                                receivePacket.setLength(receiveBufferSize);
                            } else if (receiveBufferSize > bufferSize) {
                                receivePacket.setData(new byte[receiveBufferSize]);
                                bufferSize = receiveBufferSize;
                            }

                            receiveSocket = currentSocket;
                        }

                        receiveSocket.receive(receivePacket);
                        // The packet buffer is reused, so each datagram is copied out before
                        // delivery.
                        byte[] data = new byte[receivePacket.getLength()];
                        System.arraycopy(receivePacket.getData(), 0, data, 0, data.length);
                        touch();
                        // receive shrinks the length to the datagram size, so it is reset for the
                        // next datagram.
                        receivePacket.setLength(receiveBufferSize);
                        synchronized (lock) {
                            // While receiving is disabled the datagram is held here. wait releases
                            // lock, and setReceiveEnabled or closeSocket wakes the thread.
                            while (this.running && !receiveEnabled) {
                                try {
                                    lock.wait(100L);
                                } catch (InterruptedException e) {
                                }
                            }

                            // onReceive runs under lock. running is checked afterwards, so a close
                            // from inside the callback ends the thread.
                            onReceive(data, receivePacket.getAddress().getHostAddress(), receivePacket.getPort());
                            if (!this.running) {
                                return;
                            }
                        }
                    }
                } catch (InterruptedIOException e) {
                    // With the 100 ms socket timeout this branch is hit regularly. The thread ends
                    // only through the IOException path, once closeSocket has cleared running and
                    // closed the socket.
                    continue;
                } catch (IOException e) {
                    synchronized (lock) {
                        // Errors after a close are expected and are dropped without a report.
                        if (this.running) {
                            CodecException error = new CodecException(e);
                            onResult(error.errorCode, error.getMessage());
                            // Reopens only when autoReconnect is set, the code is 700 and the
                            // message matches one specific text. A failed reopen is ignored and
                            // the loop carries on.
                            boolean reconnect = autoReconnect && error.errorCode == 700 && error.getMessage().equalsIgnoreCase(ConfigStringDecryptor.intsToStringAlt(768, 27, 42));
                            if (reconnect) {
                                try {
                                    openSocket();
                                    currentSocket = socket;
                                } catch (IOException reopenError) {
                                }
                            }
                            continue;
                        }
                    }
                }
                return;
            }
        }

    }

    @Override
    public String applyOption(PropertyKey key) throws CodecException {
        if (key.isKey(ConfigStringDecryptor.intsToStringAlt(0, 8, 87))) {
            // Read-only option: reading gives 0, while setting parses the value and then always
            // fails with 702.
            if (key.bare) {
                return "" + 0;
            }
            key.getIntValue();
            throw new CodecException(702, ConfigStringDecryptor.intsToStringAlt(215, 32, 106));
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(8, 14, 93))) {
            if (!key.bare) {
                this.setReuseAddress(key.getBoolean());
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.reuseAddress).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(22, 13, 125))) {
            if (!key.bare) {
                this.setConnected(key.getBoolean());
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.connected).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(35, 13, 65))) {
            if (!key.bare) {
                this.setTrafficClass(key.getIntValue());
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.trafficClass).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(48, 12, 23))) {
            if (!key.bare) {
                this.setReceiveBufferSize(key.getIntValue());
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.receiveBufferSize).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(60, 13, 1))) {
            if (!key.bare) {
                this.setSendBufferSize(key.getIntValue());
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.sendBufferSize).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(73, 15, 44))) {
        	// Accepted and ignored whether read or set.
        	return "";
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(88, 12, 3))) {
            if (!key.bare) {
                // Assigns the given socket as is, and state is left unchanged.
                this.socket = (DatagramSocket) (Object) key.value;
                return "";
            }
            return MessageBuilder.newBuilder("").append(this.socket).toString();
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(100, 10, 96))) {
            // Same read-only pattern: reading gives 0, setting fails with 702.
            if (key.bare) {
                return "" + 0;
            }
            key.getIntValue();
            throw new CodecException(702, ConfigStringDecryptor.intsToStringAlt(181, 34, 63));
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(110, 16, 19))) {
            if (!key.bare) {
                this.autoReconnect = key.getBoolean();
                return "";
            }
            return this.autoReconnect ? ConfigStringDecryptor.intsToStringAlt(126, 4, 69) : ConfigStringDecryptor.intsToStringAlt(130, 5, 32);
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(135, 9, 73))) {
            if (key.bare) {
                return this.getLocalHost();
            }
            this.setLocalHost(key.value);
            return "";
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(144, 9, 87))) {
            if (key.bare) {
                return MessageBuilder.newBuilder("").append(this.getLocalPort()).toString();
            }
            this.setLocalPort(key.getIntValue());
            return "";
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(153, 8, 61))) {
            if (key.bare) {
                return MessageBuilder.newBuilder("").append(this.ttl).toString();
            }
            this.ttl = key.getIntValue();
            return "";
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(161, 10, 54))) {
            if (key.bare) {
                return MessageBuilder.newBuilder("").append(this.receiveEnabled).toString();
            }
            this.setReceiveEnabled(key.getBoolean());
            return "";
        } else if (key.isKey(ConfigStringDecryptor.intsToStringAlt(171, 10, 86)) && !key.bare) {
            byte[] data;
            if ((data = HeaderEncoder.armorDefault(HeaderEncoder.getBytesDefault(key.value))) != null && data.length != 0) {
                this.send(data, 0, data.length);
            }

            return "";
        } else {
            return super.applyOption(key);
        }
    }

    /**
     * Enabling twice fails with 104, and disabling while closed does nothing. state becomes 2 only
     * after the socket opens and the thread starts. An open failure closes again and leaves state
     * at 1.
     */
    public void setActive(boolean enable) throws CodecException {
        synchronized (lock) {
            if (enable) {
                if (state == 2) {
                    throw new CodecException(104, ConfigStringDecryptor.intsToStringAlt(247, 26, 46));
                } else {
                    try {
                        openSocket();
                        this.receiver = new ReceiveThread(active);
                        this.receiver.start();
                        state = 2;
                    } catch (IOException e) {
                        closeSocket();
                        throw new CodecException(e);
                    }
                }
            } else if (state == 2) {
                closeSocket();
            }

        }
    }

    /**
     * Rejected with 117 while open. The value is read by the next openSocket.
     */
    public void setConnected(boolean value) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                throw new CodecException(117, ConfigStringDecryptor.intsToStringAlt(342, 52, 111));
            } else {
                connected = value;
            }
        }
    }

    /**
     * notifyAll wakes a receiver that is holding a datagram while receiving is disabled.
     */
    public void setReceiveEnabled(boolean value) {
        synchronized (lock) {
            receiveEnabled = value;
            lock.notifyAll();
        }
    }

    public void setTrafficClass(int value) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                throw new CodecException(112, ConfigStringDecryptor.intsToStringAlt(394, 56, 39));
            } else {
                trafficClass = value;
            }
        }
    }

    /**
     * null data or zero length is a silent no-op. Otherwise the socket must be open, or it fails
     * with 109. The packet keeps the remote target set by openSocket, setRemoteHost or
     * setRemotePort.
     */
    public void send(byte[] data, int offset, int length) throws CodecException {
        if (data != null && length != 0) {
            synchronized (lock) {
                if (state != 2) {
                    throw new CodecException(109, ConfigStringDecryptor.intsToStringAlt(450, 42, 32));
                } else {
                    try {
                        SystemPropertyReader.engine.setPacketData(packet, data, offset, length);
                        socket.send(packet);
                        touch();
                    } catch (IOException e) {
                        throw new CodecException(e);
                    }
                }
            }
        }
    }

    public void setReuseAddress(boolean value) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                throw new CodecException(113, ConfigStringDecryptor.intsToStringAlt(492, 64, 8));
            } else {
                reuseAddress = value;
            }
        }
    }

    /**
     * Applied to the live socket while open, and the receiver picks up the new size before its
     * next receive. If applying fails, the stored size is unchanged.
     */
    public void setReceiveBufferSize(int size) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                try {
                    SystemPropertyReader.engine.setDatagramReceiveBufferSize(socket, size);
                } catch (SocketException e) {
                    throw new CodecException(e);
                }
            }

            receiveBufferSize = size;
        }
    }

    /**
     * Applied to the live socket while open. If that fails, the stored size is unchanged.
     */
    public void setSendBufferSize(int size) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                try {
                    SystemPropertyReader.engine.setDatagramSendBufferSize(socket, size);
                } catch (SocketException e) {
                    throw new CodecException(e);
                }
            }

            sendBufferSize = size;
        }
    }

    @Override
    public void setVerbosity(int value) {
        ttl = value;
    }

    @Override
    public int getVerbosity() {
        return ttl;
    }

    public void setLocalHost(String host) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                throw new CodecException(107, ConfigStringDecryptor.intsToStringAlt(556, 52, 4));
            } else {
                localHost = host == null ? "" : host;
            }
        }
    }

    /**
     * While open, reports the address actually bound; otherwise reports the configured one.
     */
    public String getLocalHost() {
        synchronized (lock) {
            return state == 2 ? socket.getLocalAddress().getHostAddress() : localHost;
        }
    }

    public void setLocalPort(int port) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                throw new CodecException(106, ConfigStringDecryptor.intsToStringAlt(608, 52, 38));
            } else {
                localPort = port;
            }
        }
    }

    /**
     * While open, reports the port actually bound; otherwise reports the configured one.
     */
    public int getLocalPort() {
        synchronized (lock) {
            return state == 2 ? socket.getLocalPort() : localPort;
        }
    }

    /**
     * null becomes empty. While open and not connected, the send packet is retargeted at once. A
     * connected socket rejects the change with 114. An unknown host leaves remoteHost unchanged.
     */
    public void setRemoteHost(String host) throws CodecException {
        synchronized (lock) {
            if (host == null) {
                host = "";
            }

            if (state == 2) {
                if (connected) {
                    throw new CodecException(114, ConfigStringDecryptor.intsToStringAlt(660, 52, 98));
                }

                try {
                    packet.setAddress(InetAddress.getByName(host));
                } catch (UnknownHostException e) {
                    throw new CodecException(e);
                }
            }

            remoteHost = host;
        }
    }

    /**
     * While open and not connected, the send packet is retargeted at once. A connected socket
     * rejects the change with 115.
     */
    public void setRemotePort(int port) throws CodecException {
        synchronized (lock) {
            if (state == 2) {
                if (connected) {
                    throw new CodecException(115, ConfigStringDecryptor.intsToStringAlt(712, 56, 80));
                }

                packet.setPort(port);
            }

            remotePort = port;
        }
    }

    /**
     * Subclasses override both callbacks; these bodies throw NullPointerException.
     */
    public void onReceive(byte[] data, String host, int port) {
        throw null;
    }

    @Override
    public void onResult(int code, String message) {
        throw null;
    }

    @Override
    public void abort() {
        synchronized (lock) {
            super.abort();
            try {
                setActive(false);
            } catch (CodecException e) {
            }

        }
    }

    /**
     * Callers hold lock. Any previous socket is closed first. A connected socket needs a non-zero
     * remotePort, otherwise it fails with 116. The packet starts with empty data and the remote
     * target, and send fills in the data.
     */
    public final void openSocket() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }

        // An empty localHost passes null as the local address.
        InetAddress localAddress = localHost.length() == 0 ? null : InetAddress.getByName(localHost);
        InetAddress remoteAddress = InetAddress.getByName(remoteHost);
        socket = SystemPropertyReader.engine.createDatagramSocket(localAddress, localPort, reuseAddress);
        reuseAddress = SystemPropertyReader.engine.isOpen(socket);
        // The 100 ms timeout keeps a blocked receive from waiting indefinitely.
        socket.setSoTimeout(100);
        if (connected) {
            int port;
            if ((port = remotePort) == 0) {
                throw new CodecException(116, ConfigStringDecryptor.intsToStringAlt(273, 69, 93));
            }

            SystemPropertyReader.engine.connectDatagram(socket, remoteAddress, port);
        }

        SystemPropertyReader.engine.setDatagramSendBufferSize(socket, sendBufferSize);
        SystemPropertyReader.engine.setDatagramReceiveBufferSize(socket, receiveBufferSize);
        packet = new DatagramPacket(SdkStreamBase.emptyBytes, 0, remoteAddress, remotePort);
    }

    /**
     * Must run while holding lock, since notifyAll needs the monitor. running is cleared and
     * waiters are woken before the socket closes, so the receive error that follows is ignored and
     * the thread exits.
     */
    public final void closeSocket() {
        state = 1;
        if (this.receiver != null) {
            this.receiver.running = false;
            lock.notifyAll();
            this.receiver = null;
        }

        if (socket != null) {
            socket.close();
        }

        socket = null;
        packet = null;
    }

}
