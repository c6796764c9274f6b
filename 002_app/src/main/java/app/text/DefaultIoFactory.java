/*
 * Supplies socket and file operations using plain java.net and java.io classes. isOpen always
 * returns false, and the buffer-size and connect calls do nothing. openFile prepares a file for
 * writing from a given offset: at 0 it starts fresh, and otherwise it cuts an existing file to
 * offset bytes and seeks there.
 */
package app.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class DefaultIoFactory implements SocketOperations {
    public static int counter = 0;

    @Override
    public boolean isOpen(DatagramSocket datagramSocket) {
        return false;
    }

    @Override
    public void setSendBufferSize(Socket socket, int size) throws SocketException {
    }

    @Override
    public void setReceiveBufferSize(Socket socket, int size) throws SocketException {
    }

    @Override
    public DatagramSocket createDatagramSocket(InetAddress address, int port, boolean allowMulticast) throws IOException {
        // allowMulticast is not used; the socket is bound to the given address and port.
        return new DatagramSocket(port, address);
    }

    @Override
    public void connectDatagram(DatagramSocket datagramSocket, InetAddress address, int port) throws IllegalArgumentException, SecurityException {
    }

    @Override
    public void setDatagramSendBufferSize(DatagramSocket datagramSocket, int size) throws SocketException {
    }

    @Override
    public void setDatagramReceiveBufferSize(DatagramSocket datagramSocket, int size) throws SocketException {
    }

    @Override
    public void setPacketData(DatagramPacket packet, byte[] data, int offset, int length) {
        // The slice is copied into a new array of exactly length bytes, so the packet does not
        // hold the caller's array.
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        packet.setData(buffer);
        packet.setLength(length);
    }

    @Override
    public RandomAccessFile openFile(String path, long offset) throws IOException {
        File targetFile = new File(path);
        // Offset 0 means start over: an existing file is deleted and an empty one opened.
        if (offset == 0) {
            if (targetFile.exists()) {
                targetFile.delete();
            }
            return new RandomAccessFile(path, "rw");
        }
        if (targetFile.exists()) {
            // Move the old file aside and copy back only its first offset bytes
            File rawFile = new File(MessageBuilder.newBuilder(path).append(counter++).toString());
            targetFile.renameTo(rawFile);
            FileInputStream fileInputStream = new FileInputStream(rawFile);
            FileOutputStream fileOutputStream = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            long bytesRead = 0;
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read != -1) {
                    long length = read;
                    boolean complete = false;
                    // Example with offset 5000 and a 10000-byte file: the first 4096 bytes are
                    // written whole, the next read reaches 8192 >= 5000, so only 904 bytes are
                    // written and the copy stops.
                    if (bytesRead + length >= offset) {
                        complete = true;
                    }
                    if (complete) {
                        length = offset - bytesRead;
                    }
                    fileOutputStream.write(buffer, 0, (int) length);
                    if (complete) {
                        break;
                    }
                } else {
                    break;
                }
            }
            fileOutputStream.close();
            fileInputStream.close();
            rawFile.delete();
        }
        // If the old file was shorter than offset, it was copied whole and the seek lands past its
        // end.
        RandomAccessFile randomAccessFile = new RandomAccessFile(path, "rw");
        randomAccessFile.seek(offset);
        return randomAccessFile;
    }
}
