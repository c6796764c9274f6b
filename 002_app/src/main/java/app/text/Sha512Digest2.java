/*
 * Sets up a LongDigest with a digest length of 256 and the SHA-512/256 initial values; the parent
 * class does the hashing.
 */
package app.text;

public class Sha512Digest2 extends LongDigest {
  /**
   * The length is set before reset so that the state is fully prepared when construction ends.
   */
  public Sha512Digest2() { digestLength = 256; reset(); }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // The clone is a fresh digest whose state comes from copyIn, not from Object.clone.
    Sha512Digest2 copy = new Sha512Digest2();
    copyIn(copy);
    return copy;
  }

  @Override
  public void reset() {
    // The parent reset runs first, so these values are the ones left in words afterwards.
    super.reset();
    // Initial hash values for SHA-512/256 (FIPS 180-4)
    words[0] = 2463787394917988140L;
    words[1] = -6965556091613846334L;
    words[2] = 2563595384472711505L;
    words[3] = -7622211418569250115L;
    words[4] = -7626776825740460061L;
    words[5] = -4729309413028513390L;
    words[6] = 3098927326965381290L;
    words[7] = 1060366662362279074L;
  }
}
