package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;
import java.util.zip.Deflater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

  @Test
  public void base64UrlRoundTripsAllBytesAndRejectsOtherAlphabets() {
    byte[] all = new byte[256];
    for (int i = 0; i < all.length; i++) {
      all[i] = (byte) i;
    }
    ByteBuffer text = new ByteBuffer();
    StringDecoder.writeDeflated(all, 0, all.length, text);
    assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(all), text.toText());
    ByteBuffer back = new ByteBuffer();
    StringDecoder.writeDeflatedString(text.toText(), back);
    assertArrayEquals(all, back.toBytes());

    // '+', '/' and '=' are not base64url; a lone trailing character decodes to nothing
    assertThrows(CodecException.class, () -> StringDecoder.decodeInto("ab+/cd==", new ByteBuffer()));
    ByteBuffer none = new ByteBuffer();
    StringDecoder.writeDeflatedString("A", none);
    assertEquals(0, none.length());
  }

  @Test
  public void derCertificateAndEcKeyRoundTripAndTruncatedDerIsRejected() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = gen.generateKeyPair();
    byte[] spki = pair.getPublic().getEncoded();

    // SubjectPublicKeyInfo: read the curve and the point, write them back with the SDK's encoder
    ByteSink key = new ByteSink(spki);
    key.parseAll();
    assertEquals("1.2.840.10045.2.1", key.getChild(0).getChild(0).readOid());
    KeyEncoder encoder = new KeyEncoder();
    encoder.algorithm = key.getChild(0).getChild(1).readOid();
    encoder.keyData = key.getChild(1).readBitString();
    assertEquals("1.2.840.10045.3.1.7", encoder.algorithm);
    assertArrayEquals(spki, encoder.encode());

    // a self-signed certificate written with ByteSink, accepted and verified by X.509
    ByteSink name = new ByteSink();
    name.startSequence();
    name.startIndefinite(0x31);
    name.startSequence();
    name.writeOid("2.5.4.3");
    name.writeTagged("codec test".getBytes(StandardCharsets.UTF_8), 12);
    name.endSequence();
    name.endSequence();
    name.endSequence();
    ByteSink sigAlg = new ByteSink();
    sigAlg.startSequence();
    sigAlg.writeOid("1.2.840.10045.4.3.2");
    sigAlg.endSequence();
    ByteSink tbs = new ByteSink();
    tbs.startSequence();
    tbs.startIndefinite(0xA0);
    tbs.writeInteger(2);
    tbs.endSequence();
    tbs.writeInteger(0x1234567);
    tbs.write(sigAlg.getEncoded());
    tbs.write(name.getEncoded());
    tbs.startSequence();
    tbs.writeTagged("260101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.writeTagged("360101000000Z".getBytes(StandardCharsets.US_ASCII), 23);
    tbs.endSequence();
    tbs.write(name.getEncoded());
    tbs.write(spki);
    tbs.endSequence();
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(pair.getPrivate());
    signer.update(tbs.getEncoded());
    ByteSink certificate = new ByteSink();
    certificate.startSequence();
    certificate.write(tbs.getEncoded());
    certificate.write(sigAlg.getEncoded());
    certificate.writePositiveInteger(signer.sign(), 3);
    certificate.endSequence();
    byte[] der = certificate.getEncoded();

    X509Certificate cert = KeyCodec2.parseCertificate(der);
    cert.verify(pair.getPublic());
    assertEquals(0x1234567, cert.getSerialNumber().intValue());
    assertEquals(pair.getPublic(), cert.getPublicKey());

    // parsed into its tree and written back element by element: the same bytes
    ByteSink parsed = new ByteSink(der);
    parsed.parseAll();
    ByteSink out = new ByteSink();
    reencode(parsed, out);
    assertArrayEquals(der, out.getEncoded());

    byte[] truncated = Arrays.copyOf(der, der.length - 1);
    assertFalse(ByteSink.isWellFormed(truncated));
    assertThrows(CodecException.class, () -> new ByteSink(truncated).parseAll());
  }

  @Test
  public void streamPartsReadWhatTheyAreGiven() throws Exception {
    // a gzip header with a 255-byte extra field (flag 0x04) and a comment (flag 0x10) ahead of the deflate data
    Deflater deflater = new Deflater(9, true);
    deflater.setInput("plain text".getBytes(StandardCharsets.US_ASCII));
    deflater.finish();
    byte[] chunk = new byte[64];
    byte[] deflated = Arrays.copyOf(chunk, deflater.deflate(chunk));
    byte[] header = Arrays.copyOf(new byte[] {0x1f, (byte) 0x8b, 8, 0x14, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, 0}, 272);
    System.arraycopy(new byte[] {'n', 'o', 't', 'e', 0}, 0, header, 267, 5);
    byte[] gzip = Arrays.copyOf(header, header.length + deflated.length);
    System.arraycopy(deflated, 0, gzip, header.length, deflated.length);
    StreamDecompressor gunzip = new StreamDecompressor();
    gunzip.open(StringPool.format(10490, 4, 32));
    gunzip.gzipHeaderBuffer = new ByteAccumulator();
    assertTrue(gunzip.inflate(gzip, 0, gzip.length));
    assertArrayEquals("plain text".getBytes(StandardCharsets.US_ASCII), gunzip.outputBuffer.toByteArray());

    // a registeredID general name ([8] OID 1.2.3.4) is read whole
    assertEquals(5, new NetworkAddressName().parseAt(new byte[] {(byte) 0x88, 3, 0x2a, 3, 4}, 0));

    // bytes are buffered from the offset given
    BufferedTransform transform = new BufferedTransform();
    transform.process(new byte[] {9, 1, 2}, 1, 2);
    assertArrayEquals(new byte[] {1, 2}, transform.buffer.toArray());

    // a file opened to append keeps what it held
    File log = File.createTempFile("rotating", ".log");
    Files.write(log.toPath(), new byte[] {1, 2});
    RotatingFileOutput output = new RotatingFileOutput(log.getPath(), 0, true);
    output.write(new byte[] {3});
    output.close();
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(log.toPath()));
  }

  @Test
  public void pkcs12KeyBagIsReadOnlyWholeAndWithoutEncryption() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = gen.generateKeyPair();
    ByteSink bag = new ByteSink();
    bag.startSequence();
    bag.writeOid(StringConstants.constant40);
    bag.startIndefinite(0xA0);
    bag.write(pair.getPrivate().getEncoded());
    bag.endSequence();
    bag.endSequence();
    byte[] der = bag.getEncoded();

    // a bag cut inside its key waits for the rest
    RecordDecoder part = new RecordDecoder();
    part.parseAt(Arrays.copyOf(der, der.length - 8), 0);
    assertFalse(part.done);

    ByteSink contents = new ByteSink();
    contents.startSequence();
    contents.write(der);
    contents.endSequence();
    Pkcs12Store store = new Pkcs12Store();
    store.parseSafeBags(contents.getEncoded());
    assertEquals(((ECPrivateKey) pair.getPrivate()).getS(), ((ECPrivateKey) store.getPrivateKey("")).getS());
  }

  @Test
  public void rsaPrivateKeyWithOtherPrimesIsWrittenBackAsRead() {
    ByteSink key = new ByteSink();
    key.startSequence();
    for (int i = 0; i < 9; i++) {
      key.writeInteger(i + 1);
    }
    key.startSequence();
    key.startSequence();
    key.writeInteger(11);
    key.writeInteger(12);
    key.writeInteger(13);
    key.endSequence();
    key.endSequence();
    key.endSequence();
    byte[] der = key.getEncoded();
    ExtensionList rsaKey = new ExtensionList();
    rsaKey.parse(der);
    assertArrayEquals(der, rsaKey.toBytes());
  }

  @Test
  public void quotedTokenEndsAtItsDelimiterAndReadOnlyListTakesNoAdds() {
    Tokenizer tokens = new Tokenizer();
    tokens.text = "\"a,b\",c";
    tokens.length = tokens.text.length();
    tokens.delimiters = ",";
    tokens.maxDelimChar = ',';
    tokens.handleQuotes = true;
    assertEquals("\"a,b\"", tokens.nextToken());
    assertEquals("c", tokens.nextToken());

    CloneableList readOnly = new CloneableList(new Vector(), true);
    assertThrows(UnsupportedOperationException.class,
        () -> readOnly.listIterator().add(new CloneableEntry2(new StringOption())));
    assertEquals(0, readOnly.size());
  }

  private static void reencode(ByteSink node, ByteSink out) {
    if (node.children == null) {
      out.writeTagged(node.readBytes(), node.tag);
      return;
    }
    out.startIndefinite(node.tag);
    for (int i = 0; i < node.getChildCount(); i++) {
      reencode(node.getChild(i), out);
    }
    out.endSequence();
  }
}
