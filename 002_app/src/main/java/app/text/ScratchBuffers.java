/*
 * Groups seven ByteBuffers on a credential object so they can be reused and emptied together.
 */
package app.text;

public class ScratchBuffers extends BaseCredential
{
    public ByteBuffer primary = new ByteBuffer();
    public ByteBuffer secondary = new ByteBuffer();
    public ByteBuffer scratch = new ByteBuffer();
    public ByteBuffer temp = new ByteBuffer();
    public ByteBuffer workspace = new ByteBuffer();
    public ByteBuffer accumulator = new ByteBuffer();
    public ByteBuffer result = new ByteBuffer();

    /**
     * Clears each buffer in field order, so a buffer added later needs its own clear call here.
     */
    public void clearAll()
    {
        primary.clear();
        secondary.clear();
        scratch.clear();
        temp.clear();
        workspace.clear();
        accumulator.clear();
        result.clear();
    }
}
