package app.text;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket and file operations over java.net.
 */
public class StandardSocketOperations implements SocketOperations {

  public boolean isOpen(DatagramSocket socket) {
    return socket != null && !socket.isClosed();
  }

  public void setSendBuffer(Socket socket, int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  public void setReceiveBuffer(Socket socket, int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  public DatagramSocket createSocket(InetAddress host, int port, boolean reuseAddr) throws IOException {
    DatagramSocket socket = new DatagramSocket(null);
    socket.setReuseAddress(reuseAddr);
    socket.bind(new InetSocketAddress(host, port));
    return socket;
  }

  public void connect(DatagramSocket socket, InetAddress host, int port) {
    socket.connect(host, port);
  }

  public void setSendBuffer(DatagramSocket socket, int size) throws SocketException {
    socket.setSendBufferSize(size);
  }

  public void setReceiveBuffer(DatagramSocket socket, int size) throws SocketException {
    socket.setReceiveBufferSize(size);
  }

  public void fillPacket(DatagramPacket packet, byte[] data, int offset, int length) {
    packet.setData(data, offset, length);
  }

  public boolean getReuseAddress(DatagramSocket socket) throws SocketException {
    return socket.getReuseAddress();
  }

  public RandomAccessFile openFile(String path, long skip) throws IOException {
    RandomAccessFile file = new RandomAccessFile(path, "r");
    file.seek(skip);
    return file;
  }
}
