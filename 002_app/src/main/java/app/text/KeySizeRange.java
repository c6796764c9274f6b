/*
 * Holds one allowed size range in bits: a minimum, a maximum and the step between permitted sizes.
 */
package app.text;

public class KeySizeRange {

  public int minSize;
  public int maxSize;
  public int increment;

  public KeySizeRange(int minSize, int maxSize, int increment) {
    this.minSize = 0;
    this.maxSize = 0;
    this.increment = 0;

    this.minSize = minSize;
    this.maxSize = maxSize;
    this.increment = increment;
  }
  
}
