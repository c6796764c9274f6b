/*
 * Sets up a Keccak-based RoundedCipher with mode 256 and a 136-byte block, which is the 1600 −
 * 2×256 bit rate. clone builds a fresh instance and copies the state into it with copyTo.
 */
package app.text;

public class Keccak256 extends RoundedCipher {
  public Keccak256() {
    this.mode = 256;
    this.blockSize = 136;
    this.init();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Keccak256 copy = new Keccak256();
    this.copyTo(copy);
    return copy;
  }
}
