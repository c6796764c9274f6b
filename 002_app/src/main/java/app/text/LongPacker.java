/*
 * Implements the LongByteAccessor read and write hooks in little-endian order. Both delegate to
 * HeaderEncoder with the caller's offset and byte count.
 */
package app.text;

public class LongPacker
    extends LongByteAccessor {
    public void writeLong(long pValue, byte[] pOut, int pOffset, int pLength) {
        HeaderEncoder.writeLongLittleEndian(pValue, pOut, pOffset, pLength);
    }

    public long readLong(byte[] pInput, int pOffset, int pLength) {
        return HeaderEncoder.readLongLittleEndian(pInput, pOffset, pLength);
    }
}
