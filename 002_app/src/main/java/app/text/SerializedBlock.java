package app.text;

import java.util.Vector;

public class SerializedBlock extends MessageEnvelope{
    public byte[] blockData=null;
    public Vector blocks=new Vector();
    public Http2Connection keySchedule=null;
    public SerializedBlock(Http2Connection ks){
        keySchedule=ks;
    }

    @Override
    public byte[] encode() {
        ByteBuffer fixedBuffer=new ByteBuffer();
        fixedBuffer.write(blockData);
        type=9;
        payload=fixedBuffer.toArray();
        return super.encode();
    }
    @Override
    public void decode(final byte[] bytes) {
        super.decode(bytes);
        blockData=new ByteBuffer(this.payload).readRemaining();
        blocks=BlockSplitter.decodeHeaders(blockData,0,this.version,keySchedule);
    }
}
