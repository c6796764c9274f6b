package app.text;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Certificate and key helpers of the key stores, on java.security: X.509 parsing and checks,
 * distinguished names, textual encodings (RFC 7468, RFC 4716), PKCS#8 / PKCS#1 / SEC 1 / JWK keys
 * into KeyMaterial and JCA keys. KeyMaterial's RSA parts follow the store's order: publicExponent
 * holds n, modulus e, crtCoeff d, privateExponent p, primeP q, primeQ dP, expP dQ, expQ qInv.
 */
public class KeyCodec2 {
    public static final String PREFIX_A = "Certificate store: ";

    // RFC 7468: 3 the CERTIFICATE label, 5 and 7 the two parts of a key label, 8 RFC 1421 headers, 9 the body
    public static final PatternMatcher dnFormatFirst = new PatternMatcher(
            "(-----BEGIN ((CERTIFICATE)|(([A-Z0-9 ]*?)( ?(PRIVATE KEY|PUBLIC KEY|KEY))))-----)\\s*((?:[A-Za-z-]+: *[^\\r\\n]*\\r?\\n)*)\\s*([A-Za-z0-9+/=\\s]*?)-----END [A-Z0-9 ]+-----", 0);

    // RFC 4716: 6 the body
    public static final PatternMatcher dnFormatSecond = new PatternMatcher(
            "(---- BEGIN SSH2 PUBLIC KEY ----)(\\s*)((([A-Za-z-]+): *[^\\r\\n]*\\r?\\n)*)([A-Za-z0-9+/=\\s]*?)---- END SSH2 PUBLIC KEY ----", 0);

    public static final String OID_RSA = "1.2.840.113549.1.1.1";
    public static final String OID_DSA = "1.2.840.10040.4.1";
    public static final String OID_EC = "1.2.840.10045.2.1";
    public static final String OID_ED25519 = "1.3.101.112";
    public static final String OID_ED448 = "1.3.101.113";

    public static final String[][] SIGNATURE_NAMES = {
        {"1.2.840.113549.1.1.4", "MD5withRSA"}, {"1.2.840.113549.1.1.5", "SHA1withRSA"},
        {"1.2.840.113549.1.1.11", "SHA256withRSA"}, {"1.2.840.113549.1.1.12", "SHA384withRSA"},
        {"1.2.840.113549.1.1.13", "SHA512withRSA"}, {"1.2.840.113549.1.1.14", "SHA224withRSA"},
        {"1.2.840.113549.1.1.10", "RSASSA-PSS"}, {"1.2.840.10045.4.1", "SHA1withECDSA"},
        {"1.2.840.10045.4.3.1", "SHA224withECDSA"}, {"1.2.840.10045.4.3.2", "SHA256withECDSA"},
        {"1.2.840.10045.4.3.3", "SHA384withECDSA"}, {"1.2.840.10045.4.3.4", "SHA512withECDSA"},
        {"1.2.840.10040.4.3", "SHA1withDSA"}, {"2.16.840.1.101.3.4.3.2", "SHA256withDSA"},
        {OID_ED25519, "Ed25519"}, {OID_ED448, "Ed448"}};

    // ---- certificates

    public static X509Certificate parseCertificate(byte[] data) {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                byte[] der = attempt == 0 ? data : unwrapIfEncoded(data);
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            } catch (Exception e) {
                // try the decoded form next
            }
        }
        return null;
    }

    // Whether cert carries a valid signature by the key of issuerCert.
    public static boolean verifyMessage(byte[] cert, byte[] issuerCert) {
        try {
            parseCertificate(cert).verify(parseCertificate(issuerCert).getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean verifyWithKey(byte[] signature, byte[] signed, String algorithmOid, KeyStoreEntry issuer) throws CryptoException {
        try {
            Signature s = Signature.getInstance(mapAlgorithmName(algorithmOid));
            s.initVerify(issuer.getPublicKey());
            s.update(signed);
            if (s.verify(signature)) {
                return true;
            }
            if (signature.length > 1 && signature[0] == 0) {
                s.initVerify(issuer.getPublicKey());
                s.update(signed);
                return s.verify(signature, 1, signature.length - 1);
            }
            return false;
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    // Checks the certificate of entry, with the chain items (PEM text or DER) after it, against the
    // platform's trusted certificates: 0 when trusted; the leaf's SHA-1 thumbprint goes to certHash.
    public static int verifyChain(KeyStoreEntry entry, Vector chain, String sessionId, String host, int options,
            String user, String extra, String[] certHash, String[] certHashType, boolean serverSide) {
        try {
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            X509Certificate leaf = parseCertificate(entry.getCertBytes());
            if (leaf != null) {
                certs.add(leaf);
            }
            for (int i = 0; i < chain.size(); i++) {
                Object item = chain.get(i);
                X509Certificate c = parseCertificate(item instanceof byte[] ? (byte[]) item : String.valueOf(item).getBytes());
                if (c != null && !certs.contains(c)) {
                    certs.add(c);
                }
            }
            if (certs.isEmpty()) {
                return 1;
            }
            if (certHash != null && certHash.length > 0) {
                certHash[0] = encryptAndEncode("SHA-1", certs.get(0).getEncoded());
                certHashType[0] = "SHA1";
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
            X509Certificate[] path = certs.toArray(new X509Certificate[0]);
            String authType = path[0].getPublicKey().getAlgorithm();
            if ("EC".equals(authType)) {
                authType = "ECDHE_ECDSA";
            } else if (authType.startsWith("Ed")) {
                authType = "UNKNOWN";
            }
            if (serverSide) {
                tm.checkServerTrusted(path, authType);
            } else {
                tm.checkClientTrusted(path, authType);
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    // Orders certificates (ASN1AnyCodec) from the end entity up to the root.
    public static void orderChain(Vector items) {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        for (int i = 0; i < items.size(); i++) {
            certs.add(parseCertificate(((CodecStage) items.get(i)).toBytes()));
        }
        Vector ordered = new Vector();
        int start = -1;
        for (int i = 0; i < certs.size() && start < 0; i++) {
            boolean issuesOther = false;
            for (int j = 0; j < certs.size(); j++) {
                if (i != j && certs.get(i) != null && certs.get(j) != null
                        && certs.get(j).getIssuerX500Principal().equals(certs.get(i).getSubjectX500Principal())) {
                    issuesOther = true;
                }
            }
            if (!issuesOther) {
                start = i;
            }
        }
        while (start >= 0 && !ordered.contains(items.get(start))) {
            ordered.add(items.get(start));
            X509Certificate current = certs.get(start);
            start = -1;
            for (int j = 0; current != null && j < certs.size(); j++) {
                if (certs.get(j) != null && !certs.get(j).equals(current)
                        && certs.get(j).getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
                    start = j;
                }
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (!ordered.contains(items.get(i))) {
                ordered.add(items.get(i));
            }
        }
        items.clear();
        items.addAll(ordered);
    }

    public static void sortByKey(Vector entries) {
        Collections.sort(entries, (a, b) -> ((Cookie2) a).name.compareTo(((Cookie2) b).name));
    }

    // Collects the issuers of entry's certificate found in the PEM text, nearest first, as entries.
    public static void findNodesByPath(KeyStoreEntry entry, String pem, Vector out) throws Exception {
        Vector pool = new Vector(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(pem.getBytes())));
        X509Certificate current = parseCertificate(entry.getRawBytes());
        while (current != null && !current.getSubjectX500Principal().equals(current.getIssuerX500Principal())) {
            X509Certificate issuer = null;
            for (int i = 0; i < pool.size() && issuer == null; i++) {
                X509Certificate c = (X509Certificate) pool.get(i);
                if (c.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && verifyMessage(current.getEncoded(), c.getEncoded())) {
                    issuer = c;
                }
            }
            if (issuer != null) {
                pool.remove(issuer);
                out.add(new KeyStoreEntry(issuer.getEncoded()));
            }
            current = issuer;
        }
    }

    // The extensions of a certificate as (oid, value, critical) entries.
    public static Vector parseKeyEntries(SequenceWriter extensions) {
        Vector items = new Vector();
        for (int i = 0; i < extensions.blockCount(); i++) {
            List<byte[]> parts = derChildren(extensions.getBlock(i).toBytes());
            boolean critical = parts.size() > 2 && parts.get(1).length > 0 && parts.get(1)[0] != 0;
            items.add(new KeyMaterial3(decodeOid(parts.get(0)), parts.get(parts.size() - 1), critical));
        }
        return items;
    }

    // The contents of the elements inside one DER element.
    public static List<byte[]> derChildren(byte[] der) {
        List<byte[]> out = new ArrayList<byte[]>();
        ByteSink in = new ByteSink(der);
        in.trimToContent();
        while (in.position < in.limit) {
            out.add(in.readBytes());
        }
        return out;
    }

    public static String decodeOid(byte[] b) {
        StringBuilder sb = new StringBuilder();
        BigInteger v = BigInteger.ZERO;
        for (int i = 0; i < b.length; i++) {
            v = v.shiftLeft(7).or(BigInteger.valueOf(b[i] & 0x7f));
            if ((b[i] & 0x80) == 0) {
                if (sb.length() == 0) {
                    int first = v.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : v.intValue() / 40;
                    sb.append(first).append('.').append(v.subtract(BigInteger.valueOf(first * 40L)));
                } else {
                    sb.append('.').append(v);
                }
                v = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    // ---- names, times, algorithms

    public static String formatAttributes(byte[] name) {
        try {
            return new X500Principal(name).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String encodeRsaKey(byte[] name, boolean rfc2253) {
        try {
            X500Principal p = new X500Principal(name);
            return rfc2253 ? p.getName(X500Principal.RFC2253) : p.getName();
        } catch (Exception e) {
            return "";
        }
    }

    public static CodecStage parseAttributes(String name) {
        RawBlock block = new RawBlock();
        block.parse(new X500Principal(name).getEncoded());
        return block;
    }

    // One spelling of a distinguished name: a comma and one space between the parts, none around '='.
    public static String normalizeAttributes(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("(?<!\\\\),")) {
            if (part.trim().length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String rdn = eq < 0 ? part.trim() : part.substring(0, eq).trim() + "=" + part.substring(eq + 1).trim();
            sb.append(sb.length() == 0 ? "" : ", ").append(rdn);
        }
        return sb.toString();
    }

    // UTCTime (tag 23) or GeneralizedTime (tag 24), RFC 5280 4.1.2.5.
    public static Date parseAsn1Time(int type, String value) {
        try {
            String v = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
            if (type == 23) {
                v = (Integer.parseInt(v.substring(0, 2)) >= 50 ? "19" : "20") + v;
            }
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(v.length() > 12 ? "yyyyMMddHHmmss" : "yyyyMMddHHmm");
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.parse(v.length() > 14 ? v.substring(0, 14) : v);
        } catch (Exception e) {
            throw new CodecException(e);
        }
    }

    public static String mapAlgorithmName(String oid) {
        for (String[] pair : SIGNATURE_NAMES) {
            if (pair[0].equals(oid)) {
                return pair[1];
            }
        }
        return oid;
    }

    public static String getFirstOid(MessageDecoder publicKeyInfo) {
        return publicKeyInfo.header.tagCodec.oid;
    }

    public static PublicKey getSecondOid(MessageDecoder publicKeyInfo) {
        try {
            return toPublicKey(publicKeyInfo.toBytes());
        } catch (Exception e) {
            return null;
        }
    }

    public static int keySize(MessageDecoder publicKeyInfo) {
        PublicKey key = getSecondOid(publicKeyInfo);
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        } else if (key instanceof EdECPublicKey) {
            return "Ed448".equals(((EdECPublicKey) key).getParams().getName()) ? 456 : 256;
        }
        return 0;
    }

    // The store's key type name (KeyStoreEntry.KEY_TYPE_*) of the public key.
    public static String roundedBitLength(MessageDecoder publicKeyInfo) {
        String oid = getFirstOid(publicKeyInfo);
        if (OID_RSA.equals(oid)) {
            return KeyStoreEntry.KEY_TYPE_ONE;
        } else if (OID_DSA.equals(oid)) {
            return KeyStoreEntry.KEY_TYPE_TWO;
        } else if (OID_EC.equals(oid)) {
            return KeyStoreEntry.KEY_TYPE_THREE;
        } else if (OID_ED25519.equals(oid) || OID_ED448.equals(oid)) {
            return KeyStoreEntry.KEY_TYPE_FOUR;
        }
        return oid;
    }

    // Hex digest (a certificate thumbprint) of the data.
    public static String encryptAndEncode(String algorithm, byte[] data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (Exception e) {
            try {
                md = MessageDigest.getInstance(algorithm.toUpperCase().replaceFirst("^SHA-?", "SHA-"));
            } catch (Exception e2) {
                return "";
            }
        }
        return new String(MailCodec.hexEncodeAll(md.digest(data), false));
    }

    // ---- textual encodings and files

    public static byte[] readFileBytes(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (Exception e) {
            throw new CodecException(271, PREFIX_A + e.getMessage());
        }
    }

    public static byte[] readFileBytes2(String path) {
        return readFileBytes(path);
    }

    // The DER inside PEM or Base64 text; other data unchanged.
    public static byte[] unwrapIfEncoded(byte[] data) {
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        int start = text.indexOf('\n');
        int end = start < 0 ? -1 : text.indexOf("-----", start);
        String body = text.startsWith("-----") && end > 0 ? text.substring(start + 1, end) : text;
        if (!body.trim().matches("[A-Za-z0-9+/=\\s]+")) {
            return data;
        }
        try {
            return Base64.getMimeDecoder().decode(body.replaceAll("\\s", ""));
        } catch (Exception e) {
            return data;
        }
    }

    // A PEM block written on one line, back in lines of 64; "" when the text is no PEM block.
    public static String normalizePemBlock(String text) {
        Matcher m = Pattern.compile("(-----BEGIN [^-]+-----)(.*?)(-----END [^-]+-----)").matcher(text);
        if (!m.find()) {
            return "";
        }
        String body = m.group(2).replaceAll("\\s", "");
        StringBuilder sb = new StringBuilder(m.group(1)).append('\n');
        for (int i = 0; i < body.length(); i += 64) {
            sb.append(body, i, Math.min(body.length(), i + 64)).append('\n');
        }
        return sb.append(m.group(3)).append('\n').toString();
    }

    public static byte[] decodeArmored(String text, String label) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""));
    }

    // ---- key stores and keys

    public static KeyStore getKeyStore(int type, String password) throws Exception {
        if (type == 2 || type == 3) {
            return KeyStore.getInstance("PKCS12");
        } else if (type == 4 || type == 5) {
            return KeyStore.getInstance("JKS");
        }
        return KeyStore.getInstance(KeyStore.getDefaultType());
    }

    public static KeyFactory getKeyFactory(String algorithm) throws Exception {
        return KeyFactory.getInstance(algorithm);
    }

    public static PublicKey toPublicKey(byte[] spki) throws Exception {
        return KeyFactory.getInstance(keyAlgorithm(decodeOid(firstOid(spki)))).generatePublic(new X509EncodedKeySpec(spki));
    }

    // The algorithm OID inside a SubjectPublicKeyInfo or PrivateKeyInfo.
    public static byte[] firstOid(byte[] info) {
        ByteSink in = new ByteSink(info);
        in.trimToContent();
        byte[] algorithm = in.readBytes();
        if (algorithm.length == 0 || in.tag != 0x30) {
            algorithm = in.readBytes();
        }
        return new ByteSink(algorithm).readBytes();
    }

    public static String keyAlgorithm(String oid) {
        if (OID_RSA.equals(oid)) {
            return "RSA";
        } else if (OID_DSA.equals(oid)) {
            return "DSA";
        } else if (OID_EC.equals(oid)) {
            return "EC";
        } else if (OID_ED25519.equals(oid)) {
            return "Ed25519";
        } else if (OID_ED448.equals(oid)) {
            return "Ed448";
        }
        return oid;
    }

    // Fills the key material from a SubjectPublicKeyInfo.
    public static void decodeKey(KeyMaterial km, MessageDecoder publicKeyInfo) {
        PublicKey key = getSecondOid(publicKeyInfo);
        if (key != null) {
            fromPublicKey(km, key);
        }
    }

    // A JCA key holder of the key material, or null when it holds no key.
    public static KeyParamsBase decodeKey(KeyMaterial km, String password) {
        try {
            switch (km.keyType) {
                case 1: {
                    RsaKeyParts parts = km.rsaKey;
                    RsaKeyParams p = new RsaKeyParams();
                    p.modulus = big(parts.publicExponent);
                    p.publicExponent = big(parts.modulus);
                    p.privateExponent = big(parts.crtCoeff);
                    p.primeP = big(parts.privateExponent);
                    p.primeQ = big(parts.primeP);
                    p.expP = big(parts.primeQ);
                    p.expQ = big(parts.expP);
                    p.crtCoeff = big(parts.expQ);
                    KeyFactory f = KeyFactory.getInstance("RSA");
                    if (p.publicExponent != null) {
                        p.publicKey = f.generatePublic(new RSAPublicKeySpec(p.modulus, p.publicExponent));
                    }
                    if (p.privateExponent != null) {
                        p.privateKey = p.crtCoeff != null && p.expP != null && p.expQ != null && p.primeQ != null && p.publicExponent != null
                                ? f.generatePrivate(new RSAPrivateCrtKeySpec(p.modulus, p.publicExponent, p.privateExponent, p.primeP, p.primeQ, p.expP, p.expQ, p.crtCoeff))
                                : f.generatePrivate(new RSAPrivateKeySpec(p.modulus, p.privateExponent));
                    }
                    return p;
                }
                case 2: {
                    SignatureParams d = km.dhKey;
                    DhKeyParams h = new DhKeyParams();
                    h.prime = big(d.masterSecret);
                    h.generator = big(d.serverWriteKey);
                    h.publicValue = big(d.clientIv);
                    h.privateValue = big(d.serverIv);
                    KeyFactory f = KeyFactory.getInstance("DSA");
                    if (d.clientIv != null) {
                        h.publicKey = f.generatePublic(new DSAPublicKeySpec(big(d.clientIv), big(d.masterSecret), big(d.clientWriteKey), big(d.serverWriteKey)));
                    }
                    if (d.serverIv != null) {
                        h.privateKey = f.generatePrivate(new DSAPrivateKeySpec(big(d.serverIv), big(d.masterSecret), big(d.clientWriteKey), big(d.serverWriteKey)));
                    }
                    return h;
                }
                case 3: {
                    EdxKey k = km.ecdhKey;
                    ECParameterSpec spec = EcParams.getNamedCurve(k.algorithm);
                    EcParams p = new EcParams();
                    p.curveId = k.algorithm;
                    p.prime = ((java.security.spec.ECFieldFp) spec.getCurve().getField()).getP();
                    p.coefficientA = spec.getCurve().getA();
                    p.order = spec.getOrder();
                    KeyFactory f = KeyFactory.getInstance("EC");
                    if (k.privateSeed != null && (k.publicKey == null || k.sharedSecret == null)) {
                        k.derivePublic();
                    }
                    if (k.publicKey != null && k.sharedSecret != null) {
                        p.publicKey = f.generatePublic(new ECPublicKeySpec(new ECPoint(big(k.publicKey), big(k.sharedSecret)), spec));
                    }
                    if (k.privateSeed != null) {
                        p.privateKey = f.generatePrivate(new ECPrivateKeySpec(big(k.privateSeed), spec));
                    }
                    return p;
                }
                case 4: {
                    EdxKey k = km.ecdhPeerKey;
                    if (k.encryptedSecret != null && k.encryptedKey == null) {
                        k.derivePublic();
                    }
                    return new AsymmetricKeyHolder(k.algorithm, k.encryptedKey, k.encryptedSecret, null, null);
                }
                default:
                    return null;
            }
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(e, 280, PREFIX_A + e.getMessage());
        }
    }

    public static void fillKeyData(KeyMaterial km, KeyParamsBase params) {
        if (params.publicKey != null) {
            fromPublicKey(km, params.publicKey);
        }
    }

    public static BigInteger big(byte[] b) {
        return b == null || b.length == 0 ? null : new BigInteger(1, b);
    }

    public static byte[] bytes(BigInteger v) {
        return RandomBytes.toUnsignedBytes(v);
    }

    public static void fromPublicKey(KeyMaterial km, PublicKey key) {
        if (key instanceof RSAPublicKey) {
            km.keyType = 1;
            km.rsaKey.publicExponent = bytes(((RSAPublicKey) key).getModulus());
            km.rsaKey.modulus = bytes(((RSAPublicKey) key).getPublicExponent());
        } else if (key instanceof DSAPublicKey) {
            DSAParams p = ((DSAPublicKey) key).getParams();
            km.keyType = 2;
            km.dhKey.masterSecret = bytes(p.getP());
            km.dhKey.clientWriteKey = bytes(p.getQ());
            km.dhKey.serverWriteKey = bytes(p.getG());
            km.dhKey.clientIv = bytes(((DSAPublicKey) key).getY());
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            km.keyType = 3;
            km.ecdhKey.algorithm = EcParams.curveIdOf(ec.getParams());
            int len = km.ecdhKey.getBitLength();
            km.ecdhKey.publicKey = EdxKey.fitLength(bytes(ec.getW().getAffineX()), len);
            km.ecdhKey.sharedSecret = EdxKey.fitLength(bytes(ec.getW().getAffineY()), len);
        } else if (key instanceof EdECPublicKey) {
            EdECPublicKey ed = (EdECPublicKey) key;
            boolean ed448 = "Ed448".equals(ed.getParams().getName());
            byte[] encoded = new byte[ed448 ? 57 : 32];
            CurveScalarMult.toLittleEndian(ed.getPoint().getY(), encoded, 0, encoded.length);
            if (ed.getPoint().isXOdd()) {
                encoded[encoded.length - 1] |= (byte) 0x80;
            }
            km.keyType = 4;
            km.ecdhPeerKey.algorithm = ed448 ? 4 : 3;
            km.ecdhPeerKey.encryptedKey = encoded;
        }
    }

    public static void fromPrivateKey(KeyMaterial km, PrivateKey key) {
        if (key instanceof RSAPrivateKey) {
            km.keyType = 1;
            km.rsaKey.publicExponent = bytes(((RSAPrivateKey) key).getModulus());
            km.rsaKey.crtCoeff = bytes(((RSAPrivateKey) key).getPrivateExponent());
            if (key instanceof RSAPrivateCrtKey) {
                RSAPrivateCrtKey k = (RSAPrivateCrtKey) key;
                km.rsaKey.modulus = bytes(k.getPublicExponent());
                km.rsaKey.privateExponent = bytes(k.getPrimeP());
                km.rsaKey.primeP = bytes(k.getPrimeQ());
                km.rsaKey.primeQ = bytes(k.getPrimeExponentP());
                km.rsaKey.expP = bytes(k.getPrimeExponentQ());
                km.rsaKey.expQ = bytes(k.getCrtCoefficient());
            }
        } else if (key instanceof DSAPrivateKey) {
            DSAParams p = ((DSAPrivateKey) key).getParams();
            km.keyType = 2;
            km.dhKey.masterSecret = bytes(p.getP());
            km.dhKey.clientWriteKey = bytes(p.getQ());
            km.dhKey.serverWriteKey = bytes(p.getG());
            km.dhKey.serverIv = bytes(((DSAPrivateKey) key).getX());
            km.dhKey.clientIv = bytes(p.getG().modPow(((DSAPrivateKey) key).getX(), p.getP()));
        } else if (key instanceof ECPrivateKey) {
            km.keyType = 3;
            km.ecdhKey.algorithm = EcParams.curveIdOf(((ECPrivateKey) key).getParams());
            km.ecdhKey.privateSeed = EdxKey.fitLength(bytes(((ECPrivateKey) key).getS()), km.ecdhKey.getBitLength());
            km.ecdhKey.derivePublic();
        } else if (key instanceof EdECPrivateKey) {
            km.keyType = 4;
            km.ecdhPeerKey.algorithm = "Ed448".equals(((EdECPrivateKey) key).getParams().getName()) ? 4 : 3;
            km.ecdhPeerKey.encryptedSecret = ((EdECPrivateKey) key).getBytes().orElse(null);
            km.ecdhPeerKey.derivePublic();
        }
    }

    // A PKCS#8 PrivateKeyInfo, or for type 1 also a PKCS#1 RSAPrivateKey and for type 3 a SEC 1 ECPrivateKey.
    public static void loadKeyWithType(KeyMaterial km, int type, byte[] der) {
        String[] algorithms = type == 1 ? new String[] {"RSA"} : type == 2 ? new String[] {"DSA"} : type == 3 ? new String[] {"EC"}
                : type == 4 ? new String[] {"Ed25519", "Ed448"} : new String[] {"RSA", "EC", "DSA", "Ed25519", "Ed448"};
        for (String algorithm : algorithms) {
            try {
                fromPrivateKey(km, KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der)));
                return;
            } catch (Exception e) {
                // not this algorithm
            }
        }
        try {
            if (type == 1 || type == 3) {
                // PKCS#1 RSAPrivateKey or SEC 1 ECPrivateKey (with its named curve) inside a PrivateKeyInfo
                ByteSink info = new ByteSink();
                info.startSequence();
                info.writeInteger(0);
                info.startSequence();
                info.write(type == 1 ? RSA_ALGORITHM : EC_ALGORITHM);
                if (type == 3) {
                    info.write(derChildren(der).get(2));
                }
                info.endSequence();
                info.writeOctetString(der);
                info.endSequence();
                fromPrivateKey(km, KeyFactory.getInstance(type == 1 ? "RSA" : "EC").generatePrivate(new PKCS8EncodedKeySpec(info.output.toByteArray())));
                return;
            }
        } catch (Exception e) {
            throw new CodecException(e, 280, PREFIX_A + e.getMessage());
        }
        throw new CodecException(280, PREFIX_A + "unsupported key encoding");
    }

    public static final byte[] RSA_ALGORITHM = {6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0};
    public static final byte[] EC_ALGORITHM = {6, 7, 42, -122, 72, -50, 61, 2, 1};

    // The first key block of PEM text (RFC 7468) into the key material.
    public static void parsePem(KeyMaterial km, String text) {
        Matcher m = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----([^-]*)-----END").matcher(text);
        while (m.find()) {
            String label = m.group(1);
            byte[] der = Base64.getMimeDecoder().decode(m.group(2).replaceAll("\\s", ""));
            if (label.endsWith("PUBLIC KEY")) {
                try {
                    fromPublicKey(km, toPublicKey(der));
                } catch (Exception e) {
                    throw new CodecException(e, 280, PREFIX_A + e.getMessage());
                }
                return;
            } else if (label.endsWith("PRIVATE KEY")) {
                loadKeyWithType(km, label.startsWith("RSA") ? 1 : label.startsWith("EC") ? 3 : label.startsWith("DSA") ? 2 : 0, der);
                return;
            }
        }
        throw new CodecException(280, PREFIX_A + "no key in the PEM text");
    }

    public static void loadKeyInto(KeyMaterial km, String text) {
        parsePem(km, text);
    }

    // PKCS#8 EncryptedPrivateKeyInfo (RFC 5958) with the password.
    public static void parseEncryptedKeyFile(KeyMaterial km, byte[] der, String password) {
        try {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            String algorithm = info.getAlgParameters() != null ? info.getAlgParameters().toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())), info.getAlgParameters());
            loadKeyWithType(km, 0, info.getKeySpec(cipher).getEncoded());
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(e, 280, PREFIX_A + e.getMessage());
        }
    }

    // An OpenSSL cipher name (AES-128-CBC, DES-EDE3-CBC, ...) as {JCA transformation, key length}.
    public static Object[] cipherOf(String name) {
        String n = name.toUpperCase();
        if (n.startsWith("AES-")) {
            return new Object[] {"AES/CBC/PKCS5Padding", Integer.parseInt(n.substring(4, 7)) / 8};
        } else if (n.startsWith("DES-EDE3")) {
            return new Object[] {"DESede/CBC/PKCS5Padding", 24};
        } else if (n.startsWith("DES")) {
            return new Object[] {"DES/CBC/PKCS5Padding", 8};
        }
        throw new CodecException(280, PREFIX_A + "unsupported cipher " + name);
    }

    // RFC 1421 encrypted PEM (DEK-Info): the key from MD5 over password and salt (OpenSSL EVP_BytesToKey).
    public static byte[] encryptPrivateKey(byte[] data, String password, String cipherName, byte[] iv, boolean encrypt) {
        try {
            Object[] c = cipherOf(cipherName);
            int keyLength = (Integer) c[1];
            byte[] key = new byte[keyLength];
            byte[] block = new byte[0];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (int pos = 0; pos < keyLength; pos += block.length) {
                md5.update(block);
                md5.update(password.getBytes());
                md5.update(iv, 0, 8);
                block = md5.digest();
                System.arraycopy(block, 0, key, pos, Math.min(block.length, keyLength - pos));
            }
            Cipher cipher = Cipher.getInstance((String) c[0]);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, ((String) c[0]).split("/")[0]), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(e, 280, PREFIX_A + e.getMessage());
        }
    }

    // PBES2 (RFC 8018): PBKDF2 with the PRF, then the cipher.
    public static byte[] transform(byte[] data, String password, String cipherName, byte[] salt, boolean encrypt, String prf,
            int iterations, byte[] iv) {
        try {
            Object[] c = cipherOf(cipherName);
            String kdf = prf != null && prf.toUpperCase().contains("256") ? "PBKDF2WithHmacSHA256" : "PBKDF2WithHmacSHA1";
            byte[] key = SecretKeyFactory.getInstance(kdf).generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, (Integer) c[1] * 8)).getEncoded();
            Cipher cipher = Cipher.getInstance((String) c[0]);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, ((String) c[0]).split("/")[0]), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(e, 280, PREFIX_A + e.getMessage());
        }
    }

    // JSON Web Key (RFC 7517/7518/8037) into the key material; its members go to the properties.
    public static void parseJwk(KeyMaterial km, String json) {
        Hashtable members = new Hashtable();
        Matcher m = Pattern.compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        while (m.find()) {
            members.put(m.group(1), m.group(2));
        }
        km.properties.putAll(members);
        String kty = (String) members.get("kty");
        if ("RSA".equals(kty)) {
            km.keyType = 1;
            km.rsaKey.publicExponent = b64url(members, "n");
            km.rsaKey.modulus = b64url(members, "e");
            km.rsaKey.crtCoeff = b64url(members, "d");
            km.rsaKey.privateExponent = b64url(members, "p");
            km.rsaKey.primeP = b64url(members, "q");
            km.rsaKey.primeQ = b64url(members, "dp");
            km.rsaKey.expP = b64url(members, "dq");
            km.rsaKey.expQ = b64url(members, "qi");
        } else if ("EC".equals(kty)) {
            km.keyType = 3;
            km.ecdhKey.algorithm = EdxKey.algorithmIdOf(jwkCurve((String) members.get("crv")));
            km.ecdhKey.publicKey = b64url(members, "x");
            km.ecdhKey.sharedSecret = b64url(members, "y");
            km.ecdhKey.privateSeed = b64url(members, "d");
        } else if ("OKP".equals(kty)) {
            String crv = (String) members.get("crv");
            km.keyType = 4;
            km.ecdhPeerKey.algorithm = "Ed448".equals(crv) ? 4 : "X25519".equals(crv) ? 5 : "X448".equals(crv) ? 6 : 3;
            km.ecdhPeerKey.encryptedKey = b64url(members, "x");
            km.ecdhPeerKey.encryptedSecret = b64url(members, "d");
        } else {
            throw new CodecException(280, PREFIX_A + "unsupported JWK key type " + kty);
        }
    }

    // The store's curve name of a JWK "crv" value.
    public static String jwkCurve(String crv) {
        int id = "P-256".equals(crv) ? 0 : "P-384".equals(crv) ? 1 : "P-521".equals(crv) ? 2 : "secp256k1".equals(crv) ? 10 : -1;
        return EdxKey.algorithmName(id);
    }

    public static byte[] b64url(Hashtable members, String name) {
        String v = (String) members.get(name);
        return v == null ? null : Base64.getUrlDecoder().decode(v);
    }

    // The public part of the key material as a JSON Web Key.
    public static byte[] encodeKey(KeyMaterial km) {
        return jwk(km).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String jwk(KeyMaterial km) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        switch (km.keyType) {
            case 1:
                return "{\"kty\":\"RSA\",\"n\":\"" + e.encodeToString(km.rsaKey.publicExponent) + "\",\"e\":\"" + e.encodeToString(km.rsaKey.modulus) + "\"}";
            case 3: {
                int id = km.ecdhKey.algorithm;
                String crv = id == 0 ? "P-256" : id == 1 ? "P-384" : id == 2 ? "P-521" : "secp256k1";
                return "{\"kty\":\"EC\",\"crv\":\"" + crv + "\",\"x\":\"" + e.encodeToString(km.ecdhKey.publicKey) + "\",\"y\":\"" + e.encodeToString(km.ecdhKey.sharedSecret) + "\"}";
            }
            case 4: {
                int id = km.ecdhPeerKey.algorithm;
                String crv = id == 4 ? "Ed448" : id == 5 ? "X25519" : id == 6 ? "X448" : "Ed25519";
                return "{\"kty\":\"OKP\",\"crv\":\"" + crv + "\",\"x\":\"" + e.encodeToString(km.ecdhPeerKey.encryptedKey) + "\"}";
            }
            default:
                return "";
        }
    }

    // The EC key of the entry (public point, and the private value when the entry has it).
    public static EdxKey encodeEcKey(KeyStoreEntry entry) {
        return entryKey(entry).ecdhKey;
    }

    // The EdDSA key of the entry.
    public static EdxKey encodeEcKeyPair(KeyStoreEntry entry) {
        return entryKey(entry).ecdhPeerKey;
    }

    public static KeyMaterial entryKey(KeyStoreEntry entry) {
        KeyMaterial km = new KeyMaterial();
        PublicKey pub = entry.getPublicKey();
        if (pub != null) {
            fromPublicKey(km, pub);
        }
        PrivateKey priv = entry.getPrivateKey();
        if (priv != null) {
            fromPrivateKey(km, priv);
        }
        return km;
    }

    // PuTTY, Microsoft key blob and SSH key formats are not read.
    public static void parseKeyFile(KeyMaterial km, byte[] data, String password) {
        throw new CodecException(280, PREFIX_A + "PuTTY key files are not supported");
    }

    public static void parseKeyBlob(KeyMaterial km, byte[] data) {
        throw new CodecException(280, PREFIX_A + "key blobs are not supported");
    }

    public static void decodeSection(KeyMaterial km, byte[] data, boolean encrypted, boolean publicOnly, String password) {
        throw new CodecException(280, PREFIX_A + "SSH keys are not supported");
    }

    public static void decryptInto(KeyMaterial km, String text, String password) {
        throw new CodecException(280, PREFIX_A + "PuTTY key files are not supported");
    }

    public static TaggedMessage createMessage(KeyMaterial km, String subject, int serial, int notBefore, int days, Object extensions,
            Object issuer, String algorithm) throws CryptoException {
        throw new CryptoException(PREFIX_A + "creating certificates is not supported");
    }
}
