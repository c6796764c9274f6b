/*
 * Holds a header BitTree with input and output byte buffers.
 */
package app.text;

public class StreamBuffers
{
    public BitTree header = new BitTree();
    public ByteBuffer input = new ByteBuffer();
    public ByteBuffer output = new ByteBuffer();
}
