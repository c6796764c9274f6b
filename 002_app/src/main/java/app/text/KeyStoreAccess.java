/*
 * Declares key store operations: enumerating entries through a ChainWorker, looking entries up by
 * alias, and returning chains, certificates, private keys, public keys and fingerprints. It also
 * covers loading data and holding one X509Certificate. No behaviour is defined here.
 */
package app.text;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public interface KeyStoreAccess {
  void listEntries(ChainWorker worker) throws Exception;
  
  ResultInfo findEntry(String alias, byte[] data);
  
  KeyStoreEntry[] getChain(String alias);
  
  X509Certificate getCertificate();
  
  int size2();
  
  boolean containsEntry(String alias);
  
  String getProperty(String name);
  
  PrivateKey getPrivateKey(String alias);
  
  String getKeyFingerprint(String alias, byte[] data);
  
  PublicKey getPublicKey(String alias, byte[] data);
  
  Certificate[] getCertificateChain(String alias);
  
  void load(int index, byte[] data, String alias);
  
  void setCertificate(X509Certificate certificate);
}
