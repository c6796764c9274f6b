package app.text;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Socket and file operations.
 */
public interface SocketOperations {

  boolean isOpen(DatagramSocket socket);

  void setSendBuffer(Socket socket, int size) throws SocketException;

  void setReceiveBuffer(Socket socket, int size) throws SocketException;

  DatagramSocket createSocket(InetAddress host, int port, boolean reuseAddr) throws IOException;

  void connect(DatagramSocket socket, InetAddress host, int port) throws IllegalArgumentException, SecurityException;

  void setSendBuffer(DatagramSocket socket, int size) throws SocketException;

  void setReceiveBuffer(DatagramSocket socket, int size) throws SocketException;

  void fillPacket(DatagramPacket packet, byte[] data, int offset, int length);

  boolean getReuseAddress(DatagramSocket socket) throws SocketException;

  RandomAccessFile openFile(String path, long skip) throws IOException;
}
