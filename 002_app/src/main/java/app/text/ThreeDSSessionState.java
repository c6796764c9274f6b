/*
 * Groups one BlockRecord with four ByteBuffers, each created when the object is constructed.
 */
package app.text;

public class ThreeDSSessionState {
    public BlockRecord session = new BlockRecord();
    public ByteBuffer request = new ByteBuffer();
    public ByteBuffer response = new ByteBuffer();
    public ByteBuffer challenge = new ByteBuffer();
    public ByteBuffer errors = new ByteBuffer();
}
