// Stand-in for the 3DS server / directory server side, for tests only: makes test certificates
// and decrypts the SDK's device data JWE with the directory server's private key. It uses Java's
// own crypto (java.security / javax.crypto), not the SDK's classes; AcsStub shares its JOSE helpers.
package stubs;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class ThreeDsServerStub {
  private ThreeDsServerStub() {
  }

  public static KeyPair rsaKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  public static KeyPair ecKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  /** The device data JSON from the sdkEncData JWE (RSA-OAEP-256 or ECDH-ES, A128CBC-HS256). */
  public static String decryptDeviceData(String jwe, PrivateKey dsKey) throws Exception {
    String[] part = jwe.split("\\.", -1);
    JSONObject header = new JSONObject(new String(unb64u(part[0]), StandardCharsets.UTF_8));
    byte[] cek;
    if (dsKey instanceof RSAPrivateKey) {
      Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
      rsa.init(Cipher.DECRYPT_MODE, dsKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
      cek = rsa.doFinal(unb64u(part[1]));
    } else {
      cek = concatKdf(ecdh(dsKey, ecKey(header.getJSONObject("epk"))), header.getString("enc"), new byte[0]);
    }
    return new String(decrypt(jwe, cek), StandardCharsets.UTF_8);
  }

  // ---- JOSE helpers (RFC 7515-7518), shared with AcsStub

  public static String b64u(byte[] data) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
  }

  public static byte[] unb64u(String text) {
    return Base64.getUrlDecoder().decode(text);
  }

  public static byte[] ecdh(PrivateKey own, PublicKey peer) throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(own);
    agreement.doPhase(peer, true);
    return agreement.generateSecret();
  }

  /** Concat KDF with SHA-256 for 256 bits, empty PartyUInfo. */
  public static byte[] concatKdf(byte[] z, String algorithmId, byte[] partyVInfo) throws GeneralSecurityException {
    byte[] alg = algorithmId.getBytes(StandardCharsets.US_ASCII);
    MessageDigest sha = MessageDigest.getInstance("SHA-256");
    sha.update(new byte[] {0, 0, 0, 1});
    sha.update(z);
    sha.update(ByteBuffer.allocate(8 + alg.length).putInt(alg.length).put(alg).putInt(0).array());
    sha.update(ByteBuffer.allocate(8 + partyVInfo.length).putInt(partyVInfo.length).put(partyVInfo).putInt(256).array());
    return sha.digest();
  }

  public static JSONObject jwk(ECPublicKey key) throws Exception {
    return new JSONObject().put("kty", "EC").put("crv", "P-256")
        .put("x", b64u(fixed(key.getW().getAffineX()))).put("y", b64u(fixed(key.getW().getAffineY())));
  }

  private static byte[] fixed(BigInteger value) {
    byte[] bytes = value.toByteArray();
    byte[] out = new byte[32];
    int n = Math.min(32, bytes.length);
    System.arraycopy(bytes, bytes.length - n, out, 32 - n, n);
    return out;
  }

  public static ECPublicKey ecKey(JSONObject jwk) throws Exception {
    ECPoint point = new ECPoint(new BigInteger(1, unb64u(jwk.getString("x"))), new BigInteger(1, unb64u(jwk.getString("y"))));
    ECPublicKey any = (ECPublicKey) ecKeyPair().getPublic();
    return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, any.getParams()));
  }

  /** JWE compact serialization, A128CBC-HS256 with the given 256-bit key. */
  public static String encrypt(String header, byte[] encryptedKey, byte[] cek, byte[] plain) throws GeneralSecurityException {
    String aad = b64u(header.getBytes(StandardCharsets.UTF_8));
    byte[] iv = new byte[16];
    new SecureRandom().nextBytes(iv);
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, 16, 16, "AES"), new IvParameterSpec(iv));
    byte[] cipherText = aes.doFinal(plain);
    return aad + "." + b64u(encryptedKey) + "." + b64u(iv) + "." + b64u(cipherText) + "." + b64u(tag(cek, aad, iv, cipherText));
  }

  public static byte[] decrypt(String jwe, byte[] cek) throws GeneralSecurityException {
    String[] part = jwe.split("\\.", -1);
    byte[] iv = unb64u(part[2]);
    byte[] cipherText = unb64u(part[3]);
    if (!MessageDigest.isEqual(tag(cek, part[0], iv, cipherText), unb64u(part[4]))) {
      throw new GeneralSecurityException("JWE authentication tag does not match");
    }
    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, 16, 16, "AES"), new IvParameterSpec(iv));
    return aes.doFinal(cipherText);
  }

  private static byte[] tag(byte[] cek, String aad, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(cek, 0, 16, "HmacSHA256"));
    byte[] a = aad.getBytes(StandardCharsets.US_ASCII);
    mac.update(a);
    mac.update(iv);
    mac.update(cipherText);
    mac.update(ByteBuffer.allocate(8).putLong(a.length * 8L).array());
    return Arrays.copyOf(mac.doFinal(), 16);
  }

  // ---- test certificates: a minimal DER X.509 v3 encoder

  /** A certificate for key, named cn, signed by signer (RSA or EC) in the name of issuerCn. */
  public static X509Certificate certificate(String cn, PublicKey key, String issuerCn, PrivateKey signer, boolean ca) throws Exception {
    boolean rsa = signer instanceof RSAPrivateKey;
    byte[] alg = rsa
        ? der(0x30, der(0x06, bytes(0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 1, 1, 0x0b)), der(0x05))
        : der(0x30, der(0x06, bytes(0x2a, 0x86, 0x48, 0xce, 0x3d, 4, 3, 2)));
    // fixed validity 2000-2049, so that no clock (a test's or Robolectric's) matters
    byte[] validity = der(0x30, der(0x17, "000101000000Z".getBytes(StandardCharsets.US_ASCII)),
        der(0x17, "491231235959Z".getBytes(StandardCharsets.US_ASCII)));
    byte[] extensions = ca ? der(0xa3, der(0x30, der(0x30, der(0x06, bytes(0x55, 0x1d, 0x13)), der(0x01, bytes(0xff)),
        der(0x04, der(0x30, der(0x01, bytes(0xff))))))) : new byte[0];
    byte[] serial = der(0x02, BigInteger.valueOf(new SecureRandom().nextInt() & 0x7fffffff).toByteArray());
    byte[] tbs = der(0x30, der(0xa0, der(0x02, bytes(2))), serial, alg, name(issuerCn), validity, name(cn), key.getEncoded(), extensions);
    Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
    signature.initSign(signer);
    signature.update(tbs);
    byte[] sig = signature.sign();
    byte[] bits = new byte[sig.length + 1];
    System.arraycopy(sig, 0, bits, 1, sig.length);
    byte[] cert = der(0x30, tbs, alg, der(0x03, bits));
    return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
  }

  /** A self-signed certificate for a directory server key pair. */
  public static X509Certificate selfSigned(String cn, KeyPair keys) throws Exception {
    return certificate(cn, keys.getPublic(), cn, keys.getPrivate(), true);
  }

  public static String pem(X509Certificate cert) throws Exception {
    return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
        + "\n-----END CERTIFICATE-----\n";
  }

  private static byte[] name(String cn) {
    return der(0x30, der(0x31, der(0x30, der(0x06, bytes(0x55, 4, 3)), der(0x0c, cn.getBytes(StandardCharsets.UTF_8)))));
  }

  private static byte[] bytes(int... values) {
    byte[] out = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      out[i] = (byte) values[i];
    }
    return out;
  }

  private static byte[] der(int tag, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      body.write(part, 0, part.length);
    }
    int n = body.size();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(tag);
    if (n < 128) {
      out.write(n);
    } else if (n < 256) {
      out.write(0x81);
      out.write(n);
    } else {
      out.write(0x82);
      out.write(n >> 8);
      out.write(n);
    }
    out.write(body.toByteArray(), 0, n);
    return out.toByteArray();
  }
}
