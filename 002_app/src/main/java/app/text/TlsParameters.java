package app.text;

/**
 * The constructor assigns none of these fields, so every field starts null.
 */
public class TlsParameters {
  public KeyMaterial keyMaterial = null;
  public CipherContext3 cipherContext = null;
  public PdfSecurityReader pdfSecurity = null;
  public ItemListParser itemList = null;
  public KeyArmorParser keyArmor = null;
  public EnvelopeReader envelope = null;

  public TlsParameters() {
    // Reads the shared constant; the value itself is not used.
    byte[] bytes = SdkStreamBase.emptyBytes;
  }
}
