/*
 * A byte buffer whose constructor loads a whole array and whose engine is a LongPacker.
 */
package app.text;

public class ByteArrayCipherStream extends ByteBuffer {



  public ByteArrayCipherStream(){}
  public ByteArrayCipherStream(byte[] data){
    int len;
    setData(data,0,len = data.length);
  }

  @Override
  public LongByteAccessor createEngine() {
    return new LongPacker();
  }
}
