/*
 * Holds an ASN1AnyCodec and a KeyMaterial filled by KeyCodec2.decodeKey from the codec's header
 * public key.
 */
package app.text;

public class CipherContext3
{
  public ASN1AnyCodec codec = null;
  public KeyMaterial keyMaterial = null;

  public CipherContext3(ASN1AnyCodec codecPrm)
  {
    codec = codecPrm;

    keyMaterial = new KeyMaterial();
    KeyCodec2.decodeKey
        (keyMaterial, codec.sequenceDecoder.headerSection.publicKey);
  }

  public CipherContext3(byte[] input)
  {
    codec = new ASN1AnyCodec();
    keyMaterial = new KeyMaterial();
    // Parsing must come first, since decodeKey reads the header it fills.
    codec.parse(input);
    KeyCodec2.decodeKey
        (keyMaterial, codec.sequenceDecoder.headerSection.publicKey);
  }
}
