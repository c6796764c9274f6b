package app.text;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Works for a TrustStore: run(2) lists the certificates of the store named by data (store type
 * mode) into the trust store; run(3) follows the certificate chain of entry as far as its own
 * certificates reach and hands the top of it to the trust store's matchCertificate, with flag 1
 * when a certificate is out of its validity period and 0x20 (not yet trusted) when the trust
 * store has certificates to match against.
 */
public class ChainWorker {
    public TrustStore owner;
    public TrustStore listener;
    public KeyStoreEntry entry;
    public StringBuffer output = new StringBuffer();
    public byte[] data = LineEndings.EMPTY_BYTES;
    public int mode = 0;

    public ChainWorker(TrustStore owner, TrustStore listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run(int action) {
        try {
            work(action);
        } catch (Exception e) {
            throw new CodecException(e);
        }
    }

    public void work(int action) throws Exception {
        if (action == 2) {
            new KeyStoreEntry(mode, data, "", "*", LineEndings.EMPTY_BYTES).keyStore.listEntries(this);
        } else if (action == 3) {
            X509Certificate cert = KeyCodec2.parseCertificate(entry.getCertBytes());
            Certificate[] pool = null;
            try {
                pool = entry.getCertificateChain();
            } catch (RuntimeException e) {
                // no chain beside the certificate
            }
            int flags = 0;
            int depth = 0;
            while (true) {
                output.append(cert.getSubjectDN().getName()).append('\n');
                try {
                    cert.checkValidity();
                } catch (Exception e) {
                    flags |= 1;
                }
                X509Certificate issuer = null;
                for (int i = 0; pool != null && i < pool.length && issuer == null; i++) {
                    X509Certificate c = (X509Certificate) pool[i];
                    if (!c.equals(cert) && c.getSubjectDN().getName().equals(cert.getIssuerDN().getName())
                            && KeyCodec2.verifyMessage(cert.getEncoded(), c.getEncoded())) {
                        issuer = c;
                    }
                }
                if (issuer == null) {
                    break;
                }
                cert = issuer;
                depth++;
            }
            if (owner.certificates != null) {
                flags |= 0x20;
            }
            listener.matchCertificate(cert.getEncoded(), cert.getSubjectDN().getName(), cert.getIssuerDN().getName(),
                    cert.getSerialNumber().toString(), flags, depth);
        }
    }

    public void process(byte[] certBytes, String subject, String issuer, String serial, boolean hasKey) {
        X509Certificate cert = KeyCodec2.parseCertificate(certBytes);
        if (cert == null) {
            return;
        }
        if (owner.loading) {
            TrustStore.trustedCerts.add(cert);
        }
        owner.lookupTable.put(subject, cert);
        output.append(subject).append('\n');
    }

    public void accept(byte[] certBytes, String subject, String issuer, String serial, boolean hasKey) {
        process(certBytes, subject, issuer, serial, hasKey);
    }
}
