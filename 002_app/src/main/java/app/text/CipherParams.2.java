package app.text;

public class CipherParams {

  public int minSize;
  public int maxSize;
  public int increment;

  public CipherParams(int minSize, int maxSize, int increment) {
    this.minSize = 0;
    this.maxSize = 0;
    this.increment = 0;

    this.minSize = minSize;
    this.maxSize = maxSize;
    this.increment = increment;
  }
  
}
