/*
 * Batches single bytes in a 1000-byte array before handing them to an OutputStream. writeBytes and
 * flush first drain whatever is buffered, so bytes reach the stream in call order. With a null
 * stream the data is dropped, but the buffer still empties.
 */
package app.text;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class BufferedOutput
{
    public OutputStream out;

    public byte[] buffer = new byte[1000];
    public int count = 0;
    public boolean bInside = false;
    public boolean active = false;


    public BufferedOutput(OutputStream out)
    {
        new Vector<>();
        new Vector<>();
        this.out = out;
    }

    
    public void writeBytes(byte[] b, int off, int len) throws IOException
    {
        /* flush buffer */
        if (count != 0)
        {
            if (out != null)
            {
            	out.write(buffer, 0, count);
            }
			count = 0;
        }
        if (len != 0)
        {
        	if (out != null)
        	{
        		out.write(b, off, len);
        	}
        }
    }
    
    
    public void writeByte(int b) throws IOException
    {
        // A full buffer is written out before the byte is stored, so count stays within 0 to 1000.
        if (count == buffer.length)
        {
            if (out != null)
            {
            	out.write(buffer, 0, buffer.length);
            }
            count = 0;
        }
        buffer[count++] = (byte)b;
    }
    
    
    public void flush() throws IOException
    {
    	// A zero-length call only drains the buffer, and the stream itself is flushed after that.
    	writeBytes(null, 0, 0);
        if (out != null)
        {
        	out.flush();
        }
    }
}
