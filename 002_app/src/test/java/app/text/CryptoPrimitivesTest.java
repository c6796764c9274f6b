package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Vector;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.ThreeDsServerStub;

/** Known answers for the primitives the transaction jobs rest on, through the SDK's own classes. */
@RunWith(RobolectricTestRunner.class)
public class CryptoPrimitivesTest {

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static byte[] ascii(String s) {
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  static byte[] b64url(String s) {
    return Base64.getUrlDecoder().decode(s);
  }

  static byte[] fixed(BigInteger v) {
    return EdxKey.fitLength(RandomBytes.toUnsignedBytes(v), 32);
  }

  // a P-256 key as the SDK holds it: privateSeed = d, publicKey = x, sharedSecret = y
  static EdxKey p256(byte[] d, byte[] x, byte[] y) {
    EdxKey key = new EdxKey();
    key.algorithm = 0;
    key.privateSeed = d;
    key.publicKey = x;
    key.sharedSecret = y;
    return key;
  }

  // JWE Concat KDF OtherInfo parts as ArchiveSession.encryptBlock builds them (RFC 7518 4.6.2)
  static byte[][] otherInfo(String enc, String apu, String apv, int keyBits) {
    byte[][] parts = new byte[4][];
    String[] texts = {enc, apu, apv};
    for (int i = 0; i < 3; i++) {
      parts[i] = new byte[4 + texts[i].length()];
      ArchiveSession.writeInt(texts[i].length(), parts[i], 0);
      System.arraycopy(ascii(texts[i]), 0, parts[i], 4, texts[i].length());
    }
    parts[3] = new byte[4];
    ArchiveSession.writeInt(keyBits, parts[3], 0);
    return parts;
  }

  static byte[] deriveKey(EdxKey own, EdxKey peer, byte[][] info) throws Exception {
    CipherAdapter adapter = new CipherAdapter(new EdDsaSigner());
    adapter.setKey(own);
    return adapter.deriveKey(peer, "SHA-256", info[0], info[1], info[2], info[3], null);
  }

  @Test
  public void sha256Fips180() throws Exception {
    assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
        RandomBytes.newCipherEngine("SHA-256").processAll(ascii("abc")));
    assertArrayEquals(hex("248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"),
        new Sha256Digest().processAll(ascii("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq")));
  }

  @Test
  public void hmacSha256Rfc4231() throws Exception {
    CipherHandleB mac = RandomBytes.newMacEngine("HMAC-SHA256");
    mac.setData(ascii("Jefe"));
    assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
        mac.processAll(ascii("what do ya want for nothing?")));
  }

  @Test
  public void aesCbcSp80038aWithPkcs7Padding() throws Exception {
    byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
    byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
    byte[] plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
        + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");
    Cipher jca = Cipher.getInstance("AES/CBC/PKCS5Padding");
    jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    for (int length : new int[] {64, 21}) {
      CipherFactory aes = new CipherFactory();
      aes.padding = 2; // PKCS#7, CodecStream's default padding
      aes.setKey(key);
      aes.setIv(iv);
      byte[] cipher = aes.createEncryptor().doFinal(plain, 0, length);
      assertArrayEquals(jca.doFinal(plain, 0, length), cipher);
      assertArrayEquals(Arrays.copyOf(plain, length), aes.createDecryptor().doFinal(cipher, 0, cipher.length));
    }
    CipherFactory aes = new CipherFactory();
    aes.setKey(key);
    aes.setIv(iv);
    assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"
        + "73bed6b8e3c1743b7116e69e222295163ff1caa1681fac09120eca307586e1a7"),
        aes.createEncryptor().doFinal(plain, 0, plain.length));
  }

  @Test
  public void aesGcmSpecTestCase4() throws Exception {
    byte[] plain = hex("d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
        + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39");
    GcmCore gcm = new GcmCore();
    gcm.setKey(hex("feffe9928665731c6d6a8f9467308308"));
    gcm.setNonce(hex("cafebabefacedbaddecaf888"));
    gcm.setIv(hex("feedfacedeadbeeffeedfacedeadbeefabaddad2")); // the AAD, as CodecStream sets it
    gcm.setKeySize(128); // tag bits
    IvCipher encryptor = (IvCipher) gcm.createEncryptor();
    byte[] cipher = encryptor.doFinal(plain, 0, plain.length);
    assertArrayEquals(hex("42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e"
        + "21d514b25466931c7d8f6a5aac84aa051ba30b396a0aac973d58e091"), cipher);
    byte[] tag = encryptor.getIv();
    assertArrayEquals(hex("5bc94fbc3221a5db94fae95ae7121a47"), tag);

    gcm.additionalData = tag;
    assertArrayEquals(plain, gcm.createDecryptor().doFinal(cipher, 0, cipher.length));
    tag[0] ^= 1;
    assertThrows(CodecException.class, () -> gcm.createDecryptor().doFinal(cipher, 0, cipher.length));
  }

  @Test
  public void rsaOaepSha256DecryptsWithJca() throws Exception {
    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
    gen.initialize(2048);
    KeyPair pair = gen.generateKeyPair();
    RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
    RsaEngine rsa = new RsaEngine(); // loaded as SymmetricEngine.begin loads the DS key
    rsa.modulus = pub.getModulus();
    rsa.publicExponent = pub.getPublicExponent();
    rsa.keySize = rsa.modulus.bitLength();
    byte[] cek = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    byte[] wrapped = rsa.encodeBlock(cek, true, null, "SHA-256", "SHA-256");

    Cipher jca = Cipher.getInstance("RSA/ECB/OAEPPadding");
    jca.init(Cipher.DECRYPT_MODE, pair.getPrivate(),
        new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
    assertEquals(256, wrapped.length);
    assertArrayEquals(cek, jca.doFinal(wrapped));
  }

  @Test
  public void ecdhP256AgreesWithJca() throws Exception {
    // the SDK's ephemeral key against a JCA key, both ways round
    CipherAdapter sdk = new CipherAdapter(new EdDsaSigner());
    sdk.setCount(0);
    EdxKey own = sdk.getKey(true);
    KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
    gen.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair pair = gen.generateKeyPair();
    ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
    byte[][] info = otherInfo("A128CBC-HS256", "", "", 256);
    byte[] derived = sdk.deriveKey(p256(null, fixed(w.getAffineX()), fixed(w.getAffineY())),
        "SHA-256", info[0], info[1], info[2], info[3], null);

    ECPublicKey ownPublic = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, own.publicKey), new BigInteger(1, own.sharedSecret)),
        ((ECPrivateKey) pair.getPrivate()).getParams()));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(pair.getPrivate());
    agreement.doPhase(ownPublic, true);
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(hex("00000001"));
    sha.update(agreement.generateSecret());
    for (byte[] part : info) {
      sha.update(part);
    }
    assertArrayEquals(sha.digest(), derived);
  }

  @Test
  public void concatKdfRfc7518AppendixC() throws Exception {
    EdxKey alice = p256(b64url("0_NxaRPUMQoAJt50Gz8YiTr8gRTwyEaCumd-MToTmIo"),
        b64url("gI0GAILBdu7T53akrFmMyGcsF3n5dO7MmwNBHKW5SV0"), b64url("SLW_xSffzlPWrHEVI30DHM_4egVwt3NQqeUD7nMFpps"));
    EdxKey bob = p256(b64url("VEmDZpDXXK8p8N0Cndsxs924q6nS1RXFASRl6BfUqdw"),
        b64url("weNJy2HscCSM6AEDTDg04biOvhFhyyWvOHQfeF_PxMQ"), b64url("e8lnCO-AlStT-NJVX-crhB7QRYhiix03illJOVAOyck"));
    byte[][] info = otherInfo("A128GCM", "Alice", "Bob", 128);
    byte[] expected = b64url("VqqN6vgjbSBcIijNcacQGg");
    assertArrayEquals(expected, Arrays.copyOf(deriveKey(alice, p256(null, bob.publicKey, bob.sharedSecret), info), 16));
    assertArrayEquals(expected, Arrays.copyOf(deriveKey(bob, p256(null, alice.publicKey, alice.sharedSecret), info), 16));
  }

  @Test
  public void chaCha20EightByteNonceCountsInTheLowWord() throws Exception {
    byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
    byte[] plain = ascii("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future");
    Cipher jca = Cipher.getInstance("ChaCha20", "SunJCE");
    jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"),
        new ChaCha20ParameterSpec(hex("000000000000004a00000000"), 1));
    CipherSpec chacha = new CipherSpec();
    chacha.setKey(key);
    chacha.setIv(hex("0000004a00000000")); // the same state words: 64-bit counter 1, then this nonce
    chacha.nonce = 1;
    assertArrayEquals(jca.doFinal(plain), chacha.createEncryptor().doFinal(plain, 0, plain.length));
  }

  @Test
  public void bigNatReadsEmptyInputAndReducesToZero() throws Exception {
    BigNat empty = new BigNat(7);
    BigNat.fromBytes(new byte[0], empty);
    assertEquals(1, empty.wordCount);
    assertEquals(0, empty.words[0]);
    for (int shift : new int[] {3, 32}) { // within the word, and by the whole word count
      BigNat five = new BigNat(5);
      BigNat.shiftRightBits(five, shift);
      assertEquals(1, five.wordCount);
      assertEquals(0, five.words[0]);
    }
    // 3 * 5 * R^-1 mod 15: the unreduced product is the modulus itself
    BigNat product = new BigNat();
    int n0 = BigInteger.valueOf(15).modInverse(BigInteger.ONE.shiftLeft(32)).negate().intValue();
    BigNat.montgomeryMultiply(new BigNat(3), new BigNat(5), new BigNat(15), n0, 1, product);
    assertEquals(0, product.words[0]);
  }

  @Test
  public void elGamalKeyPairHoldsItsValues() throws Exception {
    ElGamalEngine engine = new ElGamalEngine();
    engine.keySize = 256;
    ElGamalKeyParts parts = (ElGamalKeyParts) RandomBytes.generateKeyPair(engine, true);
    BigInteger p = new BigInteger(1, parts.prime);
    assertEquals(256, p.bitLength());
    assertEquals(new BigInteger(1, parts.publicValue),
        new BigInteger(1, parts.generator).modPow(new BigInteger(1, parts.privateValue), p));
  }

  @Test
  public void keyStoreHasAnEmptyChainForAnUnknownAlias() throws Exception {
    KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
    pkcs12.load(null, null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    pkcs12.store(out, "secret".toCharArray());
    CertificateKeyStore store = new CertificateKeyStore();
    store.load(3, out.toByteArray(), "secret");
    assertEquals(0, store.getChain("nobody").length);
  }

  @Test
  public void aeadCipherTakesAPlainMajorVersion() throws Exception {
    String property = StringPool.buildString(262, 12, 0x35);
    System.setProperty(property, "17");
    try {
      AeadCipher.checkRuntimeVersion();
    } finally {
      System.clearProperty(property);
    }
  }

  @Test
  public void trustStoreTakesAnIssuerByItsSignatureNotItsName() throws Exception {
    KeyPair rootKeys = ThreeDsServerStub.ecKeyPair();
    KeyPair leafKeys = ThreeDsServerStub.ecKeyPair();
    X509Certificate root = ThreeDsServerStub.selfSigned("Root", rootKeys);
    X509Certificate leaf = ThreeDsServerStub.certificate("Leaf", leafKeys.getPublic(), "Root", rootKeys.getPrivate(), false);
    X509Certificate forged = ThreeDsServerStub.certificate("Leaf", leafKeys.getPublic(), "Root", leafKeys.getPrivate(), false);
    TrustStore.trustedCerts = new Vector<>(Arrays.asList(root));
    try {
      assertEquals(0, new TrustStore().validate(new KeyStoreEntry(leaf.getEncoded()), "", 0));
      assertEquals(32, new TrustStore().validate(new KeyStoreEntry(forged.getEncoded()), "", 0));
    } finally {
      TrustStore.trustedCerts = null;
    }
  }
}
