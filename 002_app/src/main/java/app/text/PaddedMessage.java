package app.text;

import java.util.Vector;

public class PaddedMessage extends MessageEnvelope {

    public int paddingLength = 0;
    public int sequenceNumber = 0;
    public byte[] payload2 = null;

    public Vector elements = new Vector();
    public KeySchedule codec = null;

    public PaddedMessage(KeySchedule ka)
    {
        this.codec = ka;
    }

    @Override
    public byte[] encode()
    {
        ByteBuffer bw = new ByteBuffer();
        if (this.paddingLength > 0)
        {

            bw.writeUnsignedByte(this.paddingLength);
            this.flags |= 0x08;
        }

        bw.writeInt(this.sequenceNumber);
        bw.write(this.payload2);
        if (this.paddingLength > 0)
            bw.write(new byte[this.paddingLength]);
        this.type = 0x05;
        this.payload = bw.toArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] data)
    {
        super.decode(data);
        ByteBuffer br = new ByteBuffer(this.payload);
        int paddedDataLength = this.payloadLength;
        if ((this.flags & 0x08) == 0x08)
        {
            paddingLength = (int)(br.readByte() & 0x00ff);
            paddedDataLength--; //one byte for padding length
            paddedDataLength -= paddingLength;
        }

        this.sequenceNumber = br.readInt();
        payload2 = br.readBytes(paddedDataLength - 4);
        elements = BlockSplitter.decodeHeaders(payload2, 0, payload2.length - paddingLength, codec);
    }
  
}
