package app.text;

import java.util.Vector;

public class SerializedBlock extends MessageEnvelope{
    public byte[] blockData=null;
    public Vector blocks=new Vector();
    public KeySchedule keySchedule=null;
    public SerializedBlock(KeySchedule ks){
        keySchedule=ks;
    }

    @Override
    public byte[] encode() {
        ByteBuffer fixedBuffer=new ByteBuffer();
        fixedBuffer.write(blockData);
        // type and payload are rebuilt from blockData on every call, overwriting any earlier
        // values.
        type=9;
        payload=fixedBuffer.toArray();
        return super.encode();
    }
    @Override
    public void decode(final byte[] bytes) {
        super.decode(bytes);
        blockData=new ByteBuffer(this.payload).readRemaining();
        // Headers are split from blockData starting at 0, using payloadLength from the envelope.
        blocks=BlockSplitter.decodeHeaders(blockData,0,this.payloadLength,keySchedule);
    }
}
