package app.text;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public interface KeyStoreAccess {
  void load(ChainWorker worker) throws Exception;
  
  ResultInfo getResult(String alias, byte[] data);
  
  KeyStoreEntry[] getEntries(String alias);
  
  X509Certificate getCertificate();
  
  int getSize();
  
  boolean containsAlias(String alias);
  
  String getAliasFor(String name);
  
  PrivateKey getPrivateKey(String alias);
  
  String getKeyString(String alias, byte[] data);
  
  PublicKey getPublicKey(String alias, byte[] data);
  
  Certificate[] getCertificateChain(String alias);
  
  void setKeyEntry(int index, byte[] data, String alias);
  
  void setCertificate(X509Certificate certificate);
}
