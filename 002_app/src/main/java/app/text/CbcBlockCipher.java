/*
 * Feeds bytes through a block encryptor one block at a time, with the block size set to ivBits/8
 * bytes. write and update fill the buffer and flush each full block through processBytes. finish
 * passes the remaining bytes to doFinal, returns its output and resets the state through init, so
 * the object can be reused.
 */
package app.text;

public class CbcBlockCipher extends CipherHandle {
  public CipherSpec cipher;
  public BlockEncryptor engine;
  public byte[] key, iv, buffer;
  public int bufferPos;

  public CbcBlockCipher(final CipherSpec cipher, final byte[] key) throws CryptoException {
    super();
    this.cipher = cipher;
    // These writes change the shared CipherSpec, and they happen before init, so newEncryptor
    // builds the engine with these settings.
    cipher.mode = 1;
    cipher.padding = 3;
    this.key = key;
    this.iv = new byte[16];
    // For example, ivBits 128 gives a mode of 64 and a 16-byte buffer.
    this.mode = cipher.ivBits / 2;
    this.buffer = new byte[cipher.ivBits / 8];
    init();
  }    

  @Override
  public void init() throws CryptoException {
    bufferPos = 0;
    for (int i = 0; i < buffer.length; i++) buffer[i] = 0;
    // An existing engine that reports isPadded is kept. Otherwise a new one is built from the key
    // and the all-zero 16-byte IV.
    if (engine != null && engine.isPadded()) return;
    engine = cipher.newEncryptor(key, iv);
  }    

  public void write( final byte b ) throws CryptoException {
    // A full buffer is flushed only when another byte arrives, so the last block always waits for
    // finish.
    if (bufferPos == buffer.length) {
      try { 
        engine.processBytes(buffer, 0, buffer.length, buffer, 0);
      } catch (Exception ex) {
        throw new CryptoException(ex.toString());
      }
      bufferPos = 0;
    }
    buffer[bufferPos++] = b;
  }

  @Override
  public void update( final byte[] b, int off, int length ) throws CryptoException {
    int dataLen = buffer.length;
    int free = dataLen - bufferPos;
    // For example, with a 16-byte buffer, bufferPos 10 and length 30, 6 bytes fill and flush the
    // buffer, the loop processes 16 bytes, and 8 bytes stay buffered.
    if (length > free) {
      System.arraycopy(b, off, buffer, bufferPos, free);
      try { 
        engine.processBytes(buffer, 0, buffer.length, buffer, 0);
      } catch (Exception ex) {
        throw new CryptoException(ex.toString());
      }
      bufferPos = 0;
      length -= free;
      off += free;
      while (length > dataLen) {
        try { 
          engine.processBytes(b, off, dataLen, buffer, 0);
        } catch (Exception ex) {
          throw new CryptoException(ex.toString());
        }
        length -= dataLen;
        off += dataLen;
      }
    }
    System.arraycopy(b, off, buffer, bufferPos, length);
    bufferPos += length;
  }

  @Override
  public byte[] finish() throws CryptoException {
    byte[] hash;
    try { hash = engine.doFinal(buffer, 0, bufferPos); }
    catch (Exception ex) { throw new CryptoException(ex.toString()); }
    // When a whole block was pending, only the first block-length bytes of the doFinal output are
    // returned.
    if (bufferPos == cipher.ivBits/8) {
      byte[] res = new byte[cipher.ivBits/8];
      System.arraycopy(hash, 0, res, 0, res.length);
      hash = res;
    }
    init();
    return hash;
  }
}
