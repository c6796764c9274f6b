/*
 * Performs the socket, datagram and file operations of SocketOperations directly on the java.net
 * and java.io objects. Buffer size requests of 2048 or less are skipped so the existing size stays
 * in place.
 */
package app.text;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket operations done directly with the java.net classes. Buffer sizes of
 * 2048 or less are ignored.
 */
public class DefaultSocketFactory implements SocketOperations {
	/**
	 * Always returns false.
	 */
	@Override
	public boolean isOpen(DatagramSocket s) {
		return false;
	}

	@Override
	public void setReceiveBufferSize(Socket s, int size) throws SocketException {
		// A size of 2048 or less leaves the socket's current buffer size unchanged.
		if (size > 2048) {
			s.setReceiveBufferSize(size);
		}
	}

	@Override
	public void setSendBufferSize(Socket s, int size) throws SocketException {
		if (size > 2048) {
			s.setSendBufferSize(size);
		}
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress h, int port, boolean broadcast) throws IOException {
		// Binds to the given local address and port.
		return new DatagramSocket(port, h);
	}

	@Override
	public void connectDatagram(DatagramSocket s, InetAddress h, int port) throws IllegalArgumentException, SecurityException {
		s.connect(h, port);
	}

	@Override
	public void setDatagramReceiveBufferSize(DatagramSocket s, int size) throws SocketException {
		if (size > 2048) {
			s.setReceiveBufferSize(size);
		}
	}

	@Override
	public void setDatagramSendBufferSize(DatagramSocket s, int size) throws SocketException {
		if (size > 2048) {
			s.setSendBufferSize(size);
		}
	}

	@Override
	public void setPacketData(DatagramPacket p, byte[] data, int start, int length) {
		p.setData(data, start, length);
	}

	@Override
	public RandomAccessFile openFile(String name, long pos) throws IOException {
		// Opening in "rw" mode creates the file if it does not exist. Setting the length to pos
		// cuts off anything beyond pos, so a 100-byte file opened at 40 ends up 40 bytes long with
		// writes continuing at 40.
		RandomAccessFile rawWriter = new RandomAccessFile(name, "rw");
		rawWriter.seek(pos);
		rawWriter.setLength(pos);
		return rawWriter;
	}
}
