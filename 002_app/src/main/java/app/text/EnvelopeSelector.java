package app.text;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a certificate container (a file name or the data: PEM text, PKCS#12, one DER or Base64
 * certificate, PKCS#7 certificates, a JSON Web Key) and selects one of its certificates.
 * resultCode is the key store type found (2/3 PKCS#12, 6/7 PEM, 8/9 certificate, 11/12 PKCS#7,
 * 18/19 JWK; the odd one of each pair for data, the even one for a file).
 */
public class EnvelopeSelector {
    public int resultCode = 99;
    public Vector certificates = new Vector();
    public Vector keys = new Vector();
    public Vector streams = new Vector();
    public TlsParameters entry = new TlsParameters();

    public void load(byte[] data, String password) {
        int file = 0;
        String name = HeaderEncoder.trimNullTerminated(data);
        if (name.length() > 0 && name.length() < 1024 && name.indexOf('\n') < 0 && new File(name).isFile()) {
            data = KeyCodec2.readFileBytes(name);
            file = 1;
        }
        String text = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
        try {
            if (text.contains("-----BEGIN")) {
                Matcher m = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----[^-]*-----END [A-Z0-9 ]+-----").matcher(text);
                while (m.find()) {
                    if (m.group(1).equals("CERTIFICATE")) {
                        add(KeyCodec2.unwrapIfEncoded(m.group().getBytes()), null);
                    } else if (m.group(1).endsWith("KEY")) {
                        streams.add(m.group());
                    }
                }
                resultCode = streams.size() > 0 ? 7 : 9;
            } else if (text.trim().startsWith("{")) {
                KeyMaterial km = new KeyMaterial();
                KeyCodec2.parseJwk(km, text);
                entry.keyMaterial = km;
                resultCode = 19;
            } else if (!loadPkcs12(data, password)) {
                Collection<? extends Certificate> found = CertificateFactory.getInstance("X.509")
                        .generateCertificates(new ByteArrayInputStream(KeyCodec2.unwrapIfEncoded(data)));
                for (Certificate c : found) {
                    add(c.getEncoded(), null);
                }
                resultCode = found.size() == 1 ? 9 : 12;
            }
        } catch (CodecException e) {
            throw e;
        } catch (Exception e) {
            throw new CodecException(e, 271, KeyCodec2.PREFIX_A + e.getMessage());
        }
        resultCode -= file;
        select("*");
    }

    public boolean loadPkcs12(byte[] data, String password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] pass = password == null ? new char[0] : password.toCharArray();
            store.load(new ByteArrayInputStream(data), pass);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Certificate[] chain = store.getCertificateChain(alias);
                if (chain == null && store.getCertificate(alias) != null) {
                    chain = new Certificate[] {store.getCertificate(alias)};
                }
                KeyMaterial km = null;
                if (store.isKeyEntry(alias)) {
                    km = new KeyMaterial();
                    KeyCodec2.fromPrivateKey(km, (PrivateKey) store.getKey(alias, pass));
                }
                for (int i = 0; chain != null && i < chain.length; i++) {
                    add(chain[i].getEncoded(), i == 0 ? km : null);
                }
            }
            resultCode = 3;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void add(byte[] der, KeyMaterial km) {
        certificates.add(new CipherContext3(der));
        keys.add(km);
    }

    public KeyMaterial getStore() {
        return entry.keyMaterial;
    }

    public Vector getCertificates() {
        return certificates;
    }

    public boolean hasCertificate() {
        return entry.cipherContext != null;
    }

    public CipherContext3 getCertificate() {
        return entry.cipherContext;
    }

    // Selects the first certificate whose subject contains the name ("*" or "" for the first one).
    public void select(String name) {
        for (int i = 0; i < certificates.size(); i++) {
            CipherContext3 c = (CipherContext3) certificates.get(i);
            String subject = KeyCodec2.parseCertificate(c.codec.toBytes()).getSubjectX500Principal().toString();
            if (name == null || name.length() == 0 || name.equals("*") || subject.indexOf(name) >= 0) {
                entry.cipherContext = c;
                if (keys.get(i) != null || entry.keyMaterial == null) {
                    entry.keyMaterial = (KeyMaterial) keys.get(i);
                }
                return;
            }
        }
    }

    public TlsParameters currentEntry() {
        return entry;
    }
}
