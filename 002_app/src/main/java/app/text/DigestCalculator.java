/*
 * Wraps a java.security.MessageDigest behind the CipherHandle interface: the constructor records
 * the provider and a length looked up from the algorithm, upper-cases the name and creates the
 * digest at once. Callers then feed data through update and collect the hash with finish, and
 * every underlying failure in init or update is rethrown as a CryptoException carrying only the
 * original message.
 */
package app.text;

import java.security.MessageDigest;

public class DigestCalculator extends CipherHandle {
   public MessageDigest digest = null;
   public String algorithm;
   public String provider;

   public DigestCalculator(String algorithm, String provider) throws CryptoException {
      this.provider = provider;
      // The length is looked up from the algorithm name as the caller passed it, before it is
      // upper-cased on the next line.
      this.mode = RandomBytes.macLengthFor(algorithm);
      this.algorithm = algorithm.toUpperCase();
      this.init();
   }

   @Override
   public void init() throws CryptoException {
      try {
         // A null provider uses the JDK's default provider search; otherwise the named provider
         // must supply the algorithm.
         if (this.provider == null) {
            this.digest = MessageDigest.getInstance(this.algorithm);
         } else {
            this.digest = MessageDigest.getInstance(this.algorithm, this.provider);
         }

      } catch (Exception e) {
         throw new CryptoException(e.getMessage());
      }
   }

   @Override
   public void update(byte[] bytes, int left, int len) throws CryptoException {
      try {
         this.digest.update(bytes, left, len);
      } catch (Exception e) {
         throw new CryptoException(e.getMessage());
      }
   }

   @Override
   public byte[] finish() throws CryptoException {
      // MessageDigest.digest() also resets the digest, so the same instance can hash new data
      // after finish without calling init again.
      return this.digest.digest();
   }
}
