/*
 * Wraps either a loaded java.security.KeyStore or a single cached X509Certificate for store types
 * 2 to 5. For type 6 and above, every overridden method hands off to CertificateKeyStore2. load
 * opens the store from a file path or from in-memory bytes and only then records type, keyData and
 * location. findEntry and findCertificate locate a certificate by issuer and serial, by subject
 * text or by encoded bytes; the other lookups read keyStore or the cached certificate.
 * notifyChanged(true) drops both caches, so getCertificate parses certificateBytes again.
 */
package app.text;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

public class CertificateKeyStore extends CertificateKeyStore2 implements KeyStoreAccess {
    /**
     * Cached certificate, set by findEntry and setCertificate and parsed lazily by getCertificate.
     */
    public X509Certificate certificate = null;
    /**
     * Null until load builds a store; most lookups below test it or rely on the catch to absorb a
     * null.
     */
    public KeyStore keyStore = null;
    /**
     * Key password used only by getPrivateKey; the store password comes from the inherited
     * password field.
     */
    public String password2 = "";
    /**
     * Bytes last passed to load, either a file path or store contents, copied into every
     * KeyStoreEntry this class creates.
     */
    public byte[] keyData = SdkStreamBase.emptyBytes;

    public CertificateKeyStore() {
        new Vector<>();
    }

    @Override
    public void notifyChanged(boolean z) {
        // Only a true argument clears the caches; false leaves keyStore and certificate as they
        // are.
        if (z) {
            this.keyStore = null;
            this.certificate = null;
        }
    }

    @Override
    public X509Certificate getCertificate() {
        // Parses only when nothing is cached and certificateBytes is non-empty, then reuses the
        // result until notifyChanged(true) or setCertificate replaces it.
        if (this.certificate == null && this.certificateBytes != null && this.certificateBytes.length > 0) {
            this.certificate = KeyCodec2.parseCertificate(this.certificateBytes);
        }
        return this.certificate;
    }

    @Override
    public void setCertificate(X509Certificate x509Certificate) {
        this.certificate = x509Certificate;
    }

    @Override
    public int size2() {
        if (this.type >= 6) {
            return super.size2();
        }
        // Below type 6 the count reflects only the cached certificate: -1 when one is held and 0
        // otherwise.
        if (this.certificate != null) {
            return -1;
        }
        return 0;
    }

    @Override
    public KeyStoreEntry[] getChain(String str) {
        if (this.type >= 6) {
            return super.getChain(str);
        }
        Vector vector = new Vector();
        Certificate[] certificateChain = getCertificateChain(str);
        // A null chain gives an empty array; only X509 members become entries, each named by its
        // subject DN and tagged with this store's type, keyData and location.
        for (int i = 0; certificateChain != null && i < certificateChain.length; i++) {
            if (certificateChain[i] instanceof X509Certificate) {
                vector.add(new KeyStoreEntry(this.type, this.keyData, this.location, ((X509Certificate) certificateChain[i]).getSubjectDN().getName(), LineEndings.EMPTY_BYTES));
            }
        }
        return (KeyStoreEntry[]) vector.toArray(new KeyStoreEntry[0]);
    }

    @Override
    public void load(int i, byte[] bArr, String str) {
        if (i >= 6) {
            super.load(i, bArr, str);
            return;
        }
        // Caches are cleared before validation, so a rejected type still leaves no previous
        // certificate cached.
        this.keyStore = null;
        this.certificate = null;
        if (i < 2) {
            throw new CodecException(702, ConfigStringDecryptor.intsToString(24, 65, 74) + i + ConfigStringDecryptor.intsToString(89, 10, 63));
        }
        InputStream inputStream = null;
        // Types 2 and 4 treat bArr as a null-terminated file path, and types 3 and 5 treat it as
        // the store contents.
        if (i != 2 && i != 4) {
            if (i == 3 || i == 5) {
                // Content made only of printable ASCII is first converted by encodeWithModeRange
                // in mode 1 before it is read.
                if (HeaderEncoder.isPrintableAscii(bArr)) {
                    bArr = HeaderEncoder.encodeWithModeRange(1, bArr, 0, bArr.length);
                }
                inputStream = new ByteArrayInputStream(bArr);
            }
        } else {
            try {
                inputStream = new FileInputStream(HeaderEncoder.trimNullTerminated(bArr));
            } catch (Exception e) {
                throw new CodecException(271, ConfigStringDecryptor.intsToString(99, 31, 46) + CodecException.messageOf(e));
            }
        }
        try {
            try {
                this.keyStore = KeyCodec2.getKeyStore(i, this.password);
                // A null or empty password becomes a null char array, and types 2 and 3 refuse to
                // go on without one.
                char[] charArray = (str == null || str.length() <= 0) ? null : str.toCharArray();
                if (charArray == null && (i == 2 || i == 3)) {
                    throw new CodecException(271, ConfigStringDecryptor.intsToString(130, 113, 115));
                }
                this.keyStore.load(inputStream, charArray);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException unused) {
                    }
                }
                // Type, keyData and location change only after KeyStore.load succeeds.
                this.type = i;
                this.keyData = bArr;
                this.location = str;
                this.password = this.password;
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException unused2) {
                    }
                }
                throw th;
            }
        } catch (Exception e2) {
            throw new CodecException(271, ConfigStringDecryptor.intsToString(243, 31, 67) + CodecException.messageOf(e2));
        }
    }

    @Override
    public ResultInfo findEntry(String str, byte[] bArr) {
        // The alias and a copy of the bytes are kept, so a later getCertificate can parse them
        // after a cache reset.
        this.alias = str;
        this.certificateBytes = HeaderEncoder.copyBytes(bArr);
        if (this.type >= 6) {
            return lookupEntry("", "", str, bArr, null);
        }
        // Below type 6 the lookup uses only the subject text and encoded bytes; issuer and serial
        // are passed empty.
        X509Certificate findCertificate = findCertificate("", "", str, bArr);
        this.certificate = findCertificate;
        ResultInfo resultInfo = new ResultInfo();
        if (findCertificate != null) {
            byte[] bArr2 = SdkStreamBase.emptyBytes;
            // If encoding fails, the empty array is kept and the encoder calls below receive no
            // bytes.
            try {
                bArr2 = findCertificate.getEncoded();
            } catch (Exception unused) {
            }
            resultInfo.setData(bArr2);
            KeyCodec2.encryptAndEncode(ConfigStringDecryptor.intsToString(343, 3, 86), bArr2);
            resultInfo.keyId = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.intsToString(346, 4, 31), bArr2);
            resultInfo.signer = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.intsToString(350, 6, 16), bArr2);
            // Here subject receives the notBefore date and issuer the notAfter date, both
            // formatted with the ISO pattern.
            resultInfo.subject = DateTimes.format3(findCertificate.getNotBefore(), DateTimes.isoPattern);
            resultInfo.issuer = DateTimes.format3(findCertificate.getNotAfter(), DateTimes.isoPattern);
            Vector vector = new Vector();
            Set<String> criticalExtensionOIDs = findCertificate.getCriticalExtensionOIDs();
            if (criticalExtensionOIDs != null) {
                // Critical extensions are added first, flagged true, and non-critical ones follow
                // flagged false, each carrying its raw extension value.
                for (String str2 : criticalExtensionOIDs) {
                    vector.add(new KeyMaterial3(str2, findCertificate.getExtensionValue(str2), true));
                }
            }
            Set<String> nonCriticalExtensionOIDs = findCertificate.getNonCriticalExtensionOIDs();
            if (nonCriticalExtensionOIDs != null) {
                for (String str3 : nonCriticalExtensionOIDs) {
                    vector.add(new KeyMaterial3(str3, findCertificate.getExtensionValue(str3), false));
                }
            }
            resultInfo.chain = vector;
            // serial holds the issuer DN text and signature holds the issuer X500 name in a format
            // chosen by a decoded string.
            resultInfo.serial = findCertificate.getIssuerDN().toString();
            resultInfo.signature = findCertificate.getIssuerX500Principal().getName(ConfigStringDecryptor.intsToString(356, 7, 115));
            try {
                if (this.keyStore != null) {
                    resultInfo.label = this.keyStore.getCertificateAlias(findCertificate);
                    if (this.keyStore.getProvider() != null && "".equals(this.keyStore.getProvider().getName())) {
                        Enumeration<String> aliases = this.keyStore.aliases();
                        if (aliases.hasMoreElements()) {
                            resultInfo.label = aliases.nextElement();
                        }
                    }
                }
            } catch (Exception unused2) {
            }
            PublicKey publicKey = findCertificate.getPublicKey();
            if (publicKey != null) {
                publicKey.getEncoded();
            }
            // url holds the public key's algorithm name, or an empty string when the certificate
            // has no key.
            resultInfo.url = publicKey == null ? "" : publicKey.getAlgorithm();
            PublicKey publicKey2 = findCertificate.getPublicKey();
            if (publicKey2 instanceof RSAPublicKey) {
                ((RSAPublicKey) publicKey2).getModulus().bitLength();
            } else if (publicKey2 instanceof DSAPublicKey) {
                ((DSAPublicKey) publicKey2).getY().bitLength();
            }
            // A negative serial is reread as an unsigned magnitude, so serial -1 has toByteArray
            // {0xFF} and becomes "ff" rather than "-1".
            if (findCertificate.getSerialNumber().signum() < 0) {
                resultInfo.cert = new BigInteger(1, findCertificate.getSerialNumber().toByteArray()).toString(16);
            } else {
                resultInfo.cert = findCertificate.getSerialNumber().toString(16);
            }
            // hash gets the signature algorithm name, version gets the subject DN text and keyType
            // gets the subject X500 name.
            resultInfo.hash = findCertificate.getSigAlgName();
            resultInfo.version = findCertificate.getSubjectDN().toString();
            resultInfo.keyType = findCertificate.getSubjectX500Principal().getName(ConfigStringDecryptor.intsToString(363, 7, 19));
            Integer.toString(findCertificate.getVersion());
        }
        return resultInfo;
    }

    public X509Certificate findCertificate(String str, String str2, String str3, byte[] bArr) {
        if (this.keyStore == null) {
            X509Certificate x509Certificate = this.certificate;
            // Without a store, only the cached certificate can match, and only when issuer, serial
            // and bytes are all empty and its subject DN name equals str3 exactly.
            if (x509Certificate == null || !x509Certificate.getSubjectDN().getName().equals(str3) || str.length() != 0 || str2.length() != 0 || bArr.length != 0) {
                return null;
            }
            return this.certificate;
        }
        // A search runs when both issuer and serial are given, or the subject text is non-empty,
        // or the bytes are non-empty; otherwise the result is null.
        if (str != null && str.length() != 0 && str2 != null && str2.length() != 0 || str3 != null && str3.length() != 0 || bArr != null && bArr.length != 0) {
            if (str3 != null) {
                // The subject text is normalized and lowercased once, so each certificate's
                // subject is matched case-insensitively as a substring.
                str3 = KeyCodec2.normalizeAttributes(str3).toLowerCase();
            }
            try {
                Enumeration<String> aliases = this.keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String nextElement = aliases.nextElement();
                    // Aliases holding neither a key nor a certificate, and non-X509 certificates,
                    // are passed over.
                    if (this.keyStore.isKeyEntry(nextElement) || this.keyStore.isCertificateEntry(nextElement)) {
                        Certificate certificate = this.keyStore.getCertificate(nextElement);
                        if (certificate != null) {
                            if (!(certificate instanceof X509Certificate)) {
                                continue;
                            }
                            X509Certificate x509Certificate2 = (X509Certificate) certificate;
                            // Match by issuer and serial, or by subject text; the encoded bytes are always compared too
                            if (str != null && (str.length() > 0 && str2 != null && str2.length() > 0)) {
                                // The serial must be given in BigInteger.toString(16) form, for
                                // example 255 as "ff", and the issuer must equal the DN's toString
                                // text.
                                if (str.equals(x509Certificate2.getIssuerDN().toString()) && str2.equals(x509Certificate2.getSerialNumber().toString(16))) {
                                    return x509Certificate2;
                                }
                            } else if (str3 != null && str3.length() > 0) {
                                // The subject "*" returns the first X509 certificate in alias
                                // order.
                                if (str3.equals("*")) {
                                    return x509Certificate2;
                                }
                                if (KeyCodec2.normalizeAttributes(x509Certificate2.getSubjectDN().toString()).toLowerCase().indexOf(str3) >= 0) {
                                    return x509Certificate2;
                                }
                            }
                            if (HeaderEncoder.compareEncodedBytes(x509Certificate2.getEncoded(), bArr)) {
                                return x509Certificate2;
                            }
                            if (ByteAccumulator.matches(x509Certificate2.getEncoded(), bArr)) {
                                return x509Certificate2;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors during enumeration or encoding are wrapped as code 272.
                throw new CodecException(272, ConfigStringDecryptor.intsToString(274, 35, 69) + CodecException.messageOf(e));
            }
            // With a store loaded, an unsuccessful search throws code 272 instead of returning
            // null; callers get null only in the no-store case.
            throw new CodecException(272, ConfigStringDecryptor.intsToString(309, 34, 109));
        }
        return null;
    }

    @Override
    public String getKeyFingerprint(String str, byte[] bArr) {
        if (this.type >= 6) {
            return super.getKeyFingerprint(str, bArr);
        }
        // If nothing matches, the label is applied to an empty byte array instead of key bytes.
        X509Certificate findCertificate = findCertificate("", "", str, bArr);
        byte[] bArr2 = SdkStreamBase.emptyBytes;
        PublicKey publicKey = findCertificate != null ? findCertificate.getPublicKey() : null;
        if (publicKey != null) {
            bArr2 = publicKey.getEncoded();
        }
        return HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(bArr2, ConfigStringDecryptor.intsToString(370, 10, 6)));
    }

    @Override
    public String getProperty(String str) {
        if (this.type >= 6) {
            return super.getProperty(str);
        }
        try {
            if (this.keyStore == null) {
                return null;
            }
            // This returns the first alias the store reports for the certificate held under str,
            // which may differ from str when the same certificate is stored twice.
            return this.keyStore.getCertificateAlias(this.keyStore.getCertificate(str));
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public boolean containsEntry(String str) {
        if (this.type >= 6) {
            return super.containsEntry(str);
        }
        try {
            // Only key entries count; a null keyStore falls into the catch and gives false.
            return this.keyStore.isKeyEntry(str);
        } catch (Exception unused) {
            return false;
        }
    }

    @Override
    public PrivateKey getPrivateKey(String str) {
        if (this.type >= 6) {
            return super.getPrivateKey(str);
        }
        if (str != null) {
            try {
                if (!this.keyStore.isKeyEntry(str)) {
                    return null;
                }
                // Without password2 an empty char array is passed rather than null.
                char[] cArr = SdkStreamBase.emptyChars;
                if (this.password2 != null && this.password2.length() > 0) {
                    cArr = this.password2.toCharArray();
                }
                return (PrivateKey) this.keyStore.getKey(str, cArr);
            } catch (UnrecoverableKeyException e) {
                // A wrong key password raises code 289 only for types 4 and 5; types 2 and 3 just
                // return null.
                int i = this.type;
                if (i != 4 && i != 5) {
                    return null;
                }
                throw new CodecException(289, KeyCodec2.PREFIX_A + ConfigStringDecryptor.intsToString(380, 25, 115) + e.getMessage());
            } catch (Exception unused) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void listEntries(ChainWorker chainWorker) throws Exception {
        if (this.type >= 6) {
            super.listEntries(chainWorker);
            return;
        }
        Enumeration enumeration;
        // With a store, the enumeration yields alias strings; without one it yields the cached
        // certificate itself. The cast below depends on which case applies.
        if (this.keyStore != null) {
            enumeration = this.keyStore.aliases();
        } else {
            Vector vector = new Vector();
            X509Certificate x509Certificate = this.certificate;
            if (x509Certificate != null) {
                vector.addElement(x509Certificate);
            }
            enumeration = vector.elements();
        }
        while (enumeration.hasMoreElements()) {
            Object nextElement = enumeration.nextElement();
            Certificate certificate = this.keyStore != null ? this.keyStore.getCertificate((String) nextElement) : (Certificate) nextElement;
            if (certificate instanceof X509Certificate) {
                KeyStoreEntry keyStoreEntry = new KeyStoreEntry(this.type, this.keyData, this.location, ((X509Certificate) certificate).getSubjectDN().getName(), LineEndings.EMPTY_BYTES);
                // The worker receives cert bytes, subject and issuer names, the certInfo cert text
                // (empty when certInfo is null) and whether a chain exists.
                chainWorker.process(keyStoreEntry.getCertBytes(), keyStoreEntry.getSubjectName(), keyStoreEntry.getIssuerName(), keyStoreEntry.certInfo == null ? "" : keyStoreEntry.certInfo.cert, keyStoreEntry.hasCertificateChain());
            }
        }
    }

    @Override
    public Certificate[] getCertificateChain(String str) {
        if (this.type >= 6) {
            return super.getCertificateChain(str);
        }
        try {
            // Any failure, including a store that was never loaded, gives null.
            return this.keyStore.getCertificateChain(str);
        } catch (Exception unused) {
            return null;
        }
    }

    @Override
    public PublicKey getPublicKey(String str, byte[] bArr) {
        if (this.type >= 6) {
            return super.getPublicKey(str, bArr);
        }
        // Below type 6 both arguments are ignored and only the cached certificate supplies the
        // key.
        if (this.certificate != null) {
            return this.certificate.getPublicKey();
        }
        return null;
    }
}
