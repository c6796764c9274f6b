/*
 * Supplies UDP sockets and fixed-length files. It checks whether a datagram socket still responds,
 * binds new sockets with a chosen address-reuse setting, and opens files at a set length.
 */
package app.text;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkFactory extends DefaultSocketFactory implements
		SocketOperations
{
	@Override
	public boolean isOpen(DatagramSocket socket)
	{
		try
		{
			// Any throw, such as one from a closed socket, counts as not open.
			socket.getReuseAddress();
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress address, int port,
			boolean reuseAddr) throws IOException
	{
		try
		{
			// The socket is created unbound so that reuse can be set before bind; the fallback
			// ignores reuseAddr.
			DatagramSocket ds = new DatagramSocket(null);
			ds.setReuseAddress(reuseAddr);
			ds.bind(new InetSocketAddress(address, port));
			return ds;
		}
		catch (Throwable e)
		{
			// Fall back to the binding constructor
			return new DatagramSocket(port, address);
		}
	}

	@Override
	public RandomAccessFile openFile(String fileName, long length)
			throws IOException
	{
		RandomAccessFile raFile = new RandomAccessFile(fileName, "rw");
		// setLength truncates or extends the file to length, which leaves the file pointer at that
		// length.
		raFile.seek(length);
		raFile.setLength(length);
		return raFile;
	}
}
