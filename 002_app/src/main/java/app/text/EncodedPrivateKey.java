/*
 * Exposes stored raw private and public key bytes as a java.security.PrivateKey. getEncoded builds
 * a new HandshakePacket on each call, putting the algorithm name derived from the key variant with
 * the two byte arrays, and encodes it.
 */
package app.text;

import java.security.PrivateKey;

public class EncodedPrivateKey implements PrivateKey {
  public byte[] privateKeyBytes;
  public byte[] publicKeyBytes;
  public KeySizeSpec keyParams;

  /**
   * The arrays are stored without copying, so later changes by the caller show up in this key.
   */
  public EncodedPrivateKey(byte[] privKey, byte[] pubKey, String keyBitLength, KeySizeSpec paramSpec) {
    super();
    this.keyParams = paramSpec;
    this.privateKeyBytes = privKey;
    this.publicKeyBytes = pubKey;
  }

  @Override
  public String getAlgorithm() {
    return KeyStoreEntry.KEY_TYPE_FOUR;
  }

  @Override
  public byte[] getEncoded() {
    HandshakePacket packet = new HandshakePacket();
    // keyParams must be non-null, because its variant selects the name that is encoded.
    packet.username = AsymmetricKeyHolder.algorithmName(keyParams.variant);
    packet.nonce = privateKeyBytes;
    packet.token = publicKeyBytes;
    return packet.encode();
  }

  @Override
  public String getFormat() {
    return "";
  }
}
