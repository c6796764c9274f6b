/*
 * Decides whether a certificate reported for a key-store entry leads to a trusted root. validate
 * runs a ChainWorker on the entry and then reads the fields that matchCertificate sets: flags,
 * subject, issuer, issuedCertificate and matched. If no certificate was matched locally,
 * addIssuerChain follows issuer names through a copy of the caller's certificates or of the shared
 * trustedCerts. getTrustedCerts fills the static trustedCerts from the platform's default trust
 * managers when SdkStreamBase.restricted is set, and otherwise through a ChainWorker in mode 4.
 * Only trustedCerts is shared across instances; addIssuerChain reads it inside lock.
 */
package app.text;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustStore implements Flag {
	public static final String commonNameKey = ConfigStringDecryptor.joinIntTriple(0, 7, 71);
	public static final String uniqueIdKey = ConfigStringDecryptor.joinIntTriple(7, 7, 95);
	public static final String countryKey = ConfigStringDecryptor.joinIntTriple(14, 7, 82);
	public static final String localityKey = ConfigStringDecryptor.joinIntTriple(21, 7, 40);
	public static final String stateKey = ConfigStringDecryptor.joinIntTriple(28, 7, 31);
	public static final String streetKey = ConfigStringDecryptor.joinIntTriple(35, 7, 16);
	public static final String organizationKey = ConfigStringDecryptor.joinIntTriple(42, 8, 28);
	public static final String orgUnitKey = ConfigStringDecryptor.joinIntTriple(50, 8, 35);
	public static final String titleKey = ConfigStringDecryptor.joinIntTriple(58, 8, 59);
	public static final String givenNameKey = ConfigStringDecryptor.joinIntTriple(66, 8, 52);

	static {
		// decoded but the result is not kept
		ConfigStringDecryptor.joinIntTriple(74, 25, 19);
	}

	public static final String unmappedKey = ConfigStringDecryptor.joinIntTriple(99, 25, 100);
	public static final String emailKey = ConfigStringDecryptor.joinIntTriple(124, 20, 26);
	public static final String domainComponentKey = ConfigStringDecryptor.joinIntTriple(144, 28, 20);
	public static final String surnameKey = ConfigStringDecryptor.joinIntTriple(172, 20, 36);
	public static final String unmappedLabel = ConfigStringDecryptor.joinIntTriple(192, 20, 120);
	/**
	 * Monitor held by addIssuerChain while it loads and copies the shared trustedCerts.
	 */
	public static Object lock = new Object();
	/**
	 * Shared by every instance and null until getTrustedCerts creates it; addIssuerChain works on
	 * a copy, never on this vector directly.
	 */
	public static Vector trustedCerts = null;
	/**
	 * Bit field that validate returns; matchCertificate may clear bits 0x20 and 1, and
	 * addIssuerChain sets it to 32 when no verifying issuer is found.
	 */
	public int flags = 0;
	/**
	 * Set on the first getTrustedCerts call, which makes later calls on this instance skip the
	 * load; its values are what getTrustedCerts returns.
	 */
	public Hashtable lookupTable = null;
	public Hashtable attributeMap;
	/**
	 * Copied from validate's level: bit 0x10 lets a self-signed subject pass, and bit 1 clears
	 * flag bit 1.
	 */
	public int options = 0;
	/**
	 * Checked first by matchCertificate and walked by addIssuerChain; when null, addIssuerChain
	 * falls back to trustedCerts.
	 */
	public Vector certificates = null;
	/**
	 * Once true, matchCertificate ignores further calls, so the first accepted certificate wins.
	 */
	public boolean matched = false;
	public boolean loading = false;
	public String subject = "";
	public String issuer = "";
	/**
	 * The certificate whose signature addIssuerChain checks; it moves up one level each time an
	 * issuer verifies it.
	 */
	public X509Certificate issuedCertificate = null;

	public int validate(KeyStoreEntry info, String description, int level) {
		options = level;

		ChainWorker loader = new ChainWorker(this, this);
		// Clearing these keeps values from an earlier call out of this one; if the run records no
		// issuer, addIssuerChain gets an empty name and throws CodecException.
		subject = "";
		issuer = "";
		loader.entry = info;
		loader.output = new StringBuffer();
		loader.run(3);
		loader.output.toString();

		// Flags of 0 are not enough on their own: unless a certificate was already matched, the
		// issuer must still chain to a trusted one.
		if (flags == 0 && !matched) {
			addIssuerChain(issuer, certificates);
		}

		return flags;
	}

	/**
	 * Ignores every code and message it receives.
	 */
	public void onEvent(int code, String message, String text) {
	}

	/**
	 * The returned vector holds the values of lookupTable, not trustedCerts, which is filled as a
	 * side effect.
	 */
	public Vector getTrustedCerts() {
		if (lookupTable == null) {
			attributeMap = new Hashtable();

			attributeMap.put("E", emailKey);
			attributeMap.put("DC", domainComponentKey);
			attributeMap.put("CN", commonNameKey);
			attributeMap.put("C", countryKey);
			attributeMap.put("L", localityKey);
			attributeMap.put("S", stateKey);
			attributeMap.put(ConfigStringDecryptor.joinIntTriple(265, 6, 123), streetKey);
			attributeMap.put("O", organizationKey);
			attributeMap.put("OU", orgUnitKey);
			attributeMap.put("T", titleKey);
			attributeMap.put(ConfigStringDecryptor.joinIntTriple(271, 10, 77), givenNameKey);
			attributeMap.put(ConfigStringDecryptor.joinIntTriple(281, 12, 73), uniqueIdKey);
			attributeMap.put(ConfigStringDecryptor.joinIntTriple(293, 16, 118), surnameKey);
			attributeMap.put(ConfigStringDecryptor.joinIntTriple(309, 19, 53), surnameKey);

			ChainWorker loader = new ChainWorker(this, this);
			lookupTable = new Hashtable();

			// Outside restricted mode, the path comes from one system property, or else from
			// another property normalized with a fixed suffix, and is handed to the worker as
			// UTF-8 bytes.
			if (!SdkStreamBase.restricted) {
				if (trustedCerts == null) {
					loading = true;
					trustedCerts = new Vector();
				}

				try {
					String caPath = System.getProperty(ConfigStringDecryptor.joinIntTriple(212, 24, 46));

					if (HeaderEncoder.isEmptyString(caPath)) {
						caPath = StringDecoder.normalizePath(System.getProperty(ConfigStringDecryptor.joinIntTriple(236, 9, 24)),
								ConfigStringDecryptor.joinIntTriple(245, 20, 111));
					}

					byte[] caPathBytes = HeaderEncoder.getUtf8Bytes(caPath);
					loader.data = HeaderEncoder.copyRange(caPathBytes, 0, caPathBytes.length);
					loader.mode = 4;
					loader.output = new StringBuffer();
					loader.run(2);
					loader.output.toString();
				} catch (Exception e) {
					// lookupTable is already set, so a failed load returns an empty vector and is
					// not retried by this instance; finally still clears loading.
					return new Vector();
				} finally {
					loading = false;
				}
			} else {
				if (trustedCerts == null) {
					trustedCerts = new Vector();
				}

				try {
					// With a null KeyStore the factory uses the platform's default trust store;
					// only the first trust manager's accepted issuers are kept.
					TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					tmf.init((KeyStore) null);

					TrustManager[] trustManagers = tmf.getTrustManagers();

					if (trustManagers.length > 0) {
						X509TrustManager x509TrustManager = (X509TrustManager) trustManagers[0];
						X509Certificate[] issuers = x509TrustManager.getAcceptedIssuers();

						for (int i = 0; i < issuers.length; i++) {
							trustedCerts.add(issuers[i]);
						}
					}
				} catch (Exception e) {
					return new Vector();
				}
			}
		}

		Vector certs = new Vector();
		IteratorWrapper itr = HttpUtils.keyIterator(lookupTable);

		while (itr.advance()) {
			certs.add(lookupTable.get(itr.current));
		}

		return certs;
	}

	/**
	 * Example: options 0x11, flags 0x21, subject equal to issuer: 0x21 & ~0x20 = 1, then 1 & ~1 =
	 * 0.
	 */
	public void matchCertificate(byte[] subjectIDPublicKeyInfo, String subjectName, String issuerName, String serialNumber, int flags, int relationship) {
		if (matched) {
			return;
		}

		this.flags = flags;
		issuer = issuerName;
		subject = subjectName;
		issuedCertificate = KeyCodec2.parseCertificate(subjectIDPublicKeyInfo);

		if ((options & 0x10) == 16) {
			if (subjectName.equals(issuerName)) {
				this.flags = (this.flags & ~0x20);
			}
		}

		if ((options & 1) == 1) {
			this.flags = (this.flags & ~1);
		}

		// A candidate counts if it equals the reported certificate in subject, issuer, serial
		// number and encoding, or if it is the named issuer and verifies it; an exception on one
		// candidate moves on to the next.
		if (certificates != null && !matched) {
			for (int i = 0; i < certificates.size(); i++) {
				X509Certificate certificate = (X509Certificate) certificates.get(i);

				try {
					String certSubject = certificate.getSubjectDN().getName();
					String certIssuer = certificate.getIssuerDN().getName();
					String certSerial = certificate.getSerialNumber().toString();

					boolean identityMatch = subjectName.equals(certSubject) && issuerName.equals(certIssuer)
							&& serialNumber.equals(certSerial) && HeaderEncoder.bytesEqual(subjectIDPublicKeyInfo, certificate.getEncoded());

					if (identityMatch) {
						matched = true;
						this.flags = (this.flags & ~0x20);
						break;
					} else if (certificate.getSubjectDN().getName().equals(issuerName) && KeyCodec2.verifyMessage(subjectIDPublicKeyInfo, certificate.getEncoded())) {
						boolean verified = true;

						// a self-signed issuer must also verify its own signature
						if (certificate.getSubjectDN().getName().equals(certificate.getIssuerDN().getName())) {
							verified = KeyCodec2.verifyMessage(certificate.getEncoded(), certificate.getEncoded());
						}

						if (verified) {
							matched = true;
							this.flags = (this.flags & ~0x20);
						}

						// Once an issuer has verified the reported certificate the loop stops,
						// even when a self-signed issuer then fails its own check and leaves
						// matched false.
						break;
					}
				} catch (Exception ignore) {
				}
			}
		}
	}

	public final void addIssuerChain(String issuerDN, Vector v) {
		if (issuerDN.length() == 0) {
			throw new CodecException(32, ConfigStringDecryptor.joinIntTriple(328, 30, 10));
		}

		// Working on a copy lets used certificates be removed without changing the caller's
		// vector.
		Vector certs = v == null ? null : new Vector(v);

		if (certs == null) {
			synchronized (lock) {
				if (trustedCerts == null) {
					try {
						getTrustedCerts();
					} catch (Exception ignore) {
					}
				}

				certs = new Vector();
				certs.addAll(trustedCerts);
			}
		}

		for (int i = 0; i < certs.size(); i++) {
			X509Certificate sc = (X509Certificate) certs.get(i);
			String subDN = sc.getSubjectDN().getName();

			// Names are compared ignoring case; a same-named certificate whose key does not verify
			// is skipped, and the search goes on.
			if (subDN.equalsIgnoreCase(issuerDN)) {
				// the trusted certificate must also have signed the certificate below it
				try {
					issuedCertificate.verify(sc.getPublicKey());
				} catch (Exception e) {
					continue;
				}
				String issDN = sc.getIssuerDN().getName();

				// A self-signed issuer ends the walk with flags untouched.
				if (issDN.equalsIgnoreCase(subDN)) {
					return;
				} else {
					// Removing the used issuer stops it from matching again higher up, which
					// prevents cycles.
					certs.remove(i);
					issuedCertificate = sc;
					addIssuerChain(issDN, certs);
				}

				return;
			}
		}

		// No verifying issuer was found at this level. The subject and issuer tested here are
		// those matchCertificate recorded, not the current level's.
		if ((options & 0x10) == 16) {
			if (subject.equals(issuer)) {
				flags = 0;
			} else {
				flags = 32;
			}
		} else {
			flags = 32;
		}

		return;
	}
}
