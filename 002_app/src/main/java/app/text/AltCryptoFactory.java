/*
 * Builds crypto objects by name for an alternate registry that extends CoderRegistry. Each factory
 * method checks the requested name against a name set inherited from its parent classes and
 * returns a matching object. A few fixed names are accepted or rewritten to another name before
 * that check. An unknown name throws CryptoException, whose message is built around the name
 * exactly as the caller gave it. getKeyFactory shares its names and mapping with
 * getCertificateFactory.
 */
package app.text;

public class AltCryptoFactory extends CoderRegistry {
  public static final String NAME = StringTable.formatInts(2170, 41, 82);
  @Override
  public String getName() { return NAME; }

  @Override
  public ProtocolHandler openSession(String handshakeProtocol) throws CryptoException {
    // Unlike the other factory methods, the name is not lowercased here, so the match is
    // case-sensitive. Two fixed names are accepted even when codecNames lacks them.
    if (codecNames.contains(handshakeProtocol) || handshakeProtocol.equals(StringTable.formatInts(2211, 4, 75)) || handshakeProtocol.equals(StringTable.formatInts(2215, 5, 62)))
      return new AsymmetricCrypto(handshakeProtocol);
    throw new CryptoException(MessageBuilder.appendFormatted(2260, 16, 56, MessageBuilder.appendFormattedThen(2220, 40, 103, new StringBuilder(), handshakeProtocol)));
  }

  @Override
  public CipherHandle getCertificateFactory(String name) throws CryptoException {
    // Lowercasing makes both the set lookup and the alias checks case-insensitive, while the error
    // message still shows the caller's original spelling.
    String alg = name.toLowerCase();
    if (filterNames.contains(alg)) {
      // Four fixed names are each replaced by a different name before the calculator is built. Any
      // other name from filterNames is passed through unchanged.
      if (StringTable.formatInts(2276, 6, 36).equals(alg))
        alg = StringTable.formatInts(2282, 7, 125);
      else if (StringTable.formatInts(2289, 6, 19).equals(alg))
        alg = StringTable.formatInts(2295, 7, 21);
      else if (StringTable.formatInts(2302, 6, 117).equals(alg))
        alg = StringTable.formatInts(2308, 7, 23);
      else if (StringTable.formatInts(2315, 6, 37).equals(alg))
        alg = StringTable.formatInts(2321, 7, 28);
      return new DigestCalculator(alg, null);
    }
    throw new CryptoException(MessageBuilder.appendFormatted(2362, 16, 55, MessageBuilder.appendFormattedThen(2328, 34, 68, new StringBuilder(), name)));
  }

  @Override
  public CipherHandle getKeyFactory(String name) throws CryptoException {
    // Delegating means a name works here exactly when it works for certificate factories,
    // including the same rewrites.
    return this.getCertificateFactory(name);
  }

  @Override
  public CipherHandleB getSignatureFactory(String name) throws CryptoException {
    String lower = name.toLowerCase();
    if (cipherNames.contains(lower))
      return new MacWrapper(lower);
    throw new CryptoException(MessageBuilder.appendFormatted(2418, 16, 29, MessageBuilder.appendFormattedThen(2378, 40, 33, new StringBuilder(), name)));
  }

  @Override
  public StreamCipherBase getCipherFactory(String name) throws CryptoException {
    String lower = name.toLowerCase();
    // A single alias is rewritten first, so it is accepted only if its replacement name is in
    // hashNames.
    if (lower.equals(StringTable.formatInts(2434, 3, 7)))
      lower = StringTable.formatInts(2437, 7, 69);
    if (hashNames.contains(lower))
      return new SecureRandomSource(lower);
    throw new CryptoException(MessageBuilder.appendFormatted(2487, 16, 116, MessageBuilder.appendFormattedThen(2444, 43, 64, new StringBuilder(), name)));
  }

  @Override
  public CipherSpec2 getDigestFactory(String name) throws CryptoException {
    String lower = name.toLowerCase();
    // These two names are tested first, so they always give an AeadCipher even if extraNames also
    // lists them.
    if (lower.equals(StringTable.formatInts(2503, 7, 2)) || lower.equals(StringTable.formatInts(2510, 6, 5)))
      return new AeadCipher(lower, null);
    else if (extraNames.contains(lower))
      return new BlockCipher2(lower, null);
    throw new CryptoException(MessageBuilder.appendFormatted(2555, 16, 66, MessageBuilder.appendFormattedThen(2516, 39, 51, new StringBuilder(), name)));
  }
}
