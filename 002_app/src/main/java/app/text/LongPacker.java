package app.text;

public class LongPacker
    extends LongByteAccessor {
    public void writeLong(long pValue, byte[] pOut, int pOffset, int pLength) {
        CodecUtil.writeLongLittleEndian(pValue, pOut, pOffset, pLength);
    }

    public long readLong(byte[] pInput, int pOffset, int pLength) {
        return CodecUtil.readLongLittleEndian(pInput, pOffset, pLength);
    }
}
