/*
 * Groups three ParamBlock values, and the constructor creates each one empty.
 */
package app.text;

public class HandshakeHashes {
  public ParamBlock
    transcriptHash,
    sideHash,
    finishedHash;

  public HandshakeHashes() {
    transcriptHash = new ParamBlock();
    sideHash = new ParamBlock();
    finishedHash = new ParamBlock();
  }    
}
