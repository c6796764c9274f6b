/*
 * Holds the process-wide crypto registry and defines the factory methods every registry provides.
 * The shared instance can be replaced by an object, by a class name loaded reflectively, or reset
 * to the default CoderRegistry. create returns a fresh registry chosen by a numeric flag.
 */
package app.text;

public abstract class BaseRegistry {
  /**
   * Static and shared, so setInstance changes the registry for all callers.
   */
  public static BaseRegistry instance = new CoderRegistry();

  public static boolean isAlternate() {
    // Reports the alternate mode only while the shared instance is a ProtocolRegistry.
    return instance instanceof ProtocolRegistry;
  }

  /**
   * Arguments that are neither a registry nor a string are ignored, leaving the current instance
   * in place.
   */
  public static void setInstance(Object v) {
    if (v instanceof BaseRegistry)
      instance = (BaseRegistry) v;
    else if (v instanceof String) {
      String cls = (String) v;
      // An empty string, or the default registry's name in any case, resets to a new
      // CoderRegistry. Any other name is loaded reflectively, and a failure becomes a
      // CodecException with code 202.
      if (cls != null && cls.length() != 0 && !HeaderEncoder.equalsIgnoreCase(cls, CoderRegistry.name))
        try {
          instance = new ReflectiveInvoker(cls);
        } catch (Exception e) {
          throw new CodecException(e, 202, StringTable.formatInts(1064, 39, 38) + CodecException.messageOf(e));
        }
      else
        instance = new CoderRegistry();
    }
  }

  /**
   * Flag 2 gives a ProtocolRegistry, 3 an AltCryptoFactory, and any other value the default
   * CoderRegistry.
   */
  public static BaseRegistry create(int flags) {
    if (2 == flags)
      return new ProtocolRegistry();
    else if (3 == flags)
      return new AltCryptoFactory();
    else
      return new CoderRegistry();
  }

  public abstract ProtocolHandler openSession(String handshakeProtocol) throws CryptoException;
  public abstract CipherHandle getCertificateFactory(String name) throws CryptoException;
  public abstract CipherHandle getKeyFactory(String name) throws CryptoException;
  public abstract CipherHandleB getSignatureFactory(String name) throws CryptoException;
  public abstract StreamCipherBase getCipherFactory(String name) throws CryptoException;
  public abstract CipherSpec2 getDigestFactory(String name) throws CryptoException;
  public abstract String getName();
}
