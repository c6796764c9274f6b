/*
 * Declares socket and file calls as an interface: buffer sizes for stream and datagram sockets,
 * datagram creation and connection, packet data setup, and opening a RandomAccessFile at a path,
 * leaving each implementation to choose how they are carried out.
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
 * Socket and file operations.
 */
public interface SocketOperations {

  boolean isOpen(DatagramSocket socket);

  void setSendBufferSize(Socket socket, int size) throws SocketException;

  void setReceiveBufferSize(Socket socket, int size) throws SocketException;

  DatagramSocket createDatagramSocket(InetAddress host, int port, boolean reuseAddr) throws IOException;

  /**
   * Both declared exceptions are unchecked, so callers are not forced to catch them.
   */
  void connectDatagram(DatagramSocket socket, InetAddress host, int port) throws IllegalArgumentException, SecurityException;

  void setDatagramSendBufferSize(DatagramSocket socket, int size) throws SocketException;

  void setDatagramReceiveBufferSize(DatagramSocket socket, int size) throws SocketException;

  void setPacketData(DatagramPacket packet, byte[] data, int offset, int length);

  RandomAccessFile openFile(String path, long skip) throws IOException;
}
