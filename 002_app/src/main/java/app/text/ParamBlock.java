/*
 * Groups ten int values set positionally by the full constructor. The no-argument constructor
 * leaves all ten at zero, and every field stays public and writable afterwards.
 */
package app.text;

public class ParamBlock {
  public int first;
  public int second;
  public int third;
  public int fourth;
  public int fifth;
  public int sixth;
  public int seventh;
  public int eighth;
  public int ninth;
  public int tenth;

  public ParamBlock(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
    this.fifth = fifth;
    this.sixth = sixth;
    this.seventh = seventh;
    this.eighth = eighth;
    this.ninth = ninth;
    this.tenth = tenth;
  }

  public ParamBlock() {
  }
}
