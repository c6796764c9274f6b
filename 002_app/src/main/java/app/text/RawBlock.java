/*
 * Codec stage of type 3 that writes its byte buffer through the sink's writeBitString.
 */
package app.text;

public class RawBlock extends CodecStage
{
    public RawBlock()
    {
        type = 3;
    }

    public RawBlock(byte[] s)
    {
        type = 3;
        buffer = s;
    }

    @Override
    public void writeTo(ByteSink s) throws CodecException
    {
        s.writeBitString(buffer, type);
    }
}
