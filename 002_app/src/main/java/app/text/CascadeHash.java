/*
 * Hashes data with two digests side by side and returns their outputs joined, first digest then
 * second. init creates the first digest and picks the second by an upper-cased algorithm name read
 * from an encoded string; an empty or unrecognised name throws CryptoException. update feeds each
 * chunk to both digests. finish completes both with empty input and copies the results into an
 * array of mode / 8 bytes.
 */
package app.text;

public class CascadeHash extends CipherHandle {
  public CipherHandle firstDigest;
  public CipherHandle secondDigest;
  
  public CascadeHash() throws CryptoException {
    this.mode = 288;
    init();
  }
  
  @Override
  public void update(byte[] input, int offset, int length) throws CryptoException {
    // Null input is rejected with NullArgumentException before either digest sees anything.
    if (input != null) {
      this.firstDigest.update(input, offset, length);
      System.arraycopy(input, offset, input, offset, length);
      this.secondDigest.update(input, offset, length);
      System.arraycopy(input, offset, input, offset, length);
    } else {
      throw new NullArgumentException(StringDecoder.xorDecode("SWAUMW],", 0, 4, 51));
    } 
  }
  
  @Override
  public byte[] finish() throws CryptoException {
    byte[] bytes = new byte[0];
    this.firstDigest.doFinal(bytes, 0, bytes.length);
    this.secondDigest.doFinal(bytes, 0, bytes.length);
    bytes = RandomBytes.getDigestBytes(this.firstDigest);
    byte[] newBytes = this.secondDigest.output;
    // mode is 288, so the output is 36 bytes. The two digest outputs together must fit in it, or
    // System.arraycopy throws.
    this.output = new byte[this.mode / 8];
    System.arraycopy(bytes, 0, this.output, 0, bytes.length);
    System.arraycopy(newBytes, 0, this.output, bytes.length, newBytes.length);
    return this.output;
  }
  
  @Override
  public void init() throws CryptoException {
    this.firstDigest = new Md5Digest();
    String algorithm = StringDecoder.xorDecode("SWAUMW],", 4, 4, 30);
    if (!HeaderEncoder.isEmptyString(algorithm)) {
      algorithm = algorithm.toUpperCase();
      if (algorithm.equals(StringTable.decodeThird(35, 4, 46))) {
        this.secondDigest = new Sha1Digest();
        return;
      } 
      if (algorithm.equals(StringTable.decodeThird(39, 3, 127))) {
        this.secondDigest = new Md5Digest();
        return;
      } 
      if (algorithm.equals(StringTable.decodeThird(42, 7, 118)) || algorithm.equals(StringTable.decodeThird(49, 6, 5))) {
        this.secondDigest = new Sha256Digest();
        return;
      } 
      if (algorithm.equals(StringTable.decodeThird(55, 7, 23)) || algorithm.equals(CipherHandle.label)) {
        this.secondDigest = new Sha512Digest();
        return;
      } 
      if (algorithm.equals(StringTable.decodeThird(62, 7, 70)) || algorithm.equals(CipherHandle.tag)) {
        this.secondDigest = new LongDigest();
        return;
      } 
    } 
    throw new CryptoException(StringTable.decodeThird(69, 15, 12) + algorithm + StringTable.decodeThird(84, 18, 71));
  }
}
