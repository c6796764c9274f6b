package app.text;

import java.util.List;
import java.util.Vector;

/**
 * Registry of the scheme names supported for sessions, keys, signatures,
 * ciphers and digests.
 */
public class ProtocolRegistry extends BaseRegistry {

	/**
	 * Returns the display name for this registry.
	 *
	 * @return the registry name
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/** Display name of this registry. */
	public static final String NAME = StringTable.formatInts(2571, 42, 63);

	/**
	 * Creates a protocol handler for the given scheme.
	 *
	 * @param scheme the scheme name, matched case-insensitively
	 * @return a new protocol handler
	 * @throws CryptoException if the scheme is not supported
	 */
	@Override
	public ProtocolHandler openSession(String scheme) throws CryptoException {
		String schemeLower = scheme.toLowerCase();
		if (!this.schemes.contains(schemeLower)
				&& !schemeLower.equals(StringTable.formatInts(2774, 4, 56))) {
			throw new CryptoException(MessageBuilder.appendFormatted(2818, 16, 118,
					MessageBuilder.appendFormattedThen(2778, 40, 98, new StringBuilder(), scheme)));
		}
		return new AsymmetricCrypto(schemeLower);
	}

	/**
	 * Creates a key factory for the given scheme.
	 *
	 * @param scheme the scheme name, matched case-insensitively
	 * @return a new key factory
	 * @throws CryptoException if the scheme is unsupported
	 */
	@Override
	public CipherHandle getKeyFactory(String scheme) throws CryptoException {
		String schemeLower = scheme.toLowerCase();
		if (this.secureSchemes.contains(schemeLower)) {
			return new DigestCalculator(schemeLower, SCHEME_DEFAULT);
		}
		if (schemeLower.equals(StringTable.formatInts(2834, 3, 125))
				|| schemeLower.equals(StringTable.formatInts(2837, 3, 93))) {
			throw new CryptoException(MessageBuilder.appendFormatted(2856, 43, 0,
					MessageBuilder.appendFormattedThen(2840, 16, 52, new StringBuilder(), scheme)));
		}
		throw new CryptoException(MessageBuilder.appendFormatted(2933, 16, 127,
				MessageBuilder.appendFormattedThen(2899, 34, 4, new StringBuilder(), scheme)));
	}

	/**
	 * Alias for {@link #getKeyFactory(String)}.
	 *
	 * @param scheme the scheme name
	 * @return a new key factory
	 * @throws CryptoException if the scheme is unsupported
	 */
	@Override
	public CipherHandle getCertificateFactory(String scheme) throws CryptoException {
		return getKeyFactory(scheme);
	}

	/**
	 * Creates a signature factory for the given scheme.
	 *
	 * @param scheme the scheme name, matched case-insensitively
	 * @return a new signature factory
	 * @throws CryptoException if the scheme is unsupported
	 */
	@Override
	public CipherHandleB getSignatureFactory(String scheme) throws CryptoException {
		String schemeLower = scheme.toLowerCase();
		if (this.dataSchemes.contains(schemeLower)) {
			return new MacWrapper(schemeLower);
		}
		throw new CryptoException(MessageBuilder.appendFormatted(2989, 16, 81,
				MessageBuilder.appendFormattedThen(2949, 40, 30, new StringBuilder(), scheme)));
	}

	/**
	 * Creates a cipher factory for the given scheme.
	 *
	 * @param scheme the scheme name, matched case-insensitively
	 * @return a new cipher factory
	 * @throws CryptoException if the scheme is unsupported
	 */
	@Override
	public StreamCipherBase getCipherFactory(String scheme) throws CryptoException {
		String schemeLower = scheme.toLowerCase();
		if (schemeLower.equals(StringTable.formatInts(3005, 3, 16))) {
			schemeLower = StringTable.formatInts(3008, 7, 34);
		}
		if (this.sessionSchemes.contains(schemeLower)) {
			return new SecureRandomSource(schemeLower);
		}
		throw new CryptoException(MessageBuilder.appendFormatted(3058, 16, 120,
				MessageBuilder.appendFormattedThen(3015, 43, 57, new StringBuilder(), scheme)));
	}

	/**
	 * Creates a digest factory for the given scheme.
	 *
	 * @param scheme the scheme name, matched case-insensitively
	 * @return a new digest factory
	 * @throws CryptoException if the scheme is unsupported
	 */
	@Override
	public CipherSpec2 getDigestFactory(String scheme) throws CryptoException {
		String schemeLower = scheme.toLowerCase();
		if (schemeLower.equals(StringTable.formatInts(3074, 3, 113))
				|| schemeLower.equals(StringTable.formatInts(3077, 4, 93))
				|| schemeLower.equals(StringTable.formatInts(3081, 9, 113))) {
			return new BlockCipher2(schemeLower, SCHEME_DEFAULT);
		}
		if (schemeLower.equals(StringTable.formatInts(3090, 7, 2))
				|| schemeLower.equals(StringTable.formatInts(3097, 6, 15))
				|| schemeLower.equals(StringTable.formatInts(3103, 7, 3))) {
			return new AeadCipher(schemeLower, SCHEME_DEFAULT);
		}
		throw new CryptoException(MessageBuilder.appendFormatted(3149, 16, 99,
				MessageBuilder.appendFormattedThen(3110, 39, 19, new StringBuilder(), scheme)));
	}

	/** Default scheme identifier passed to the created handlers. */
	public static final String SCHEME_DEFAULT = StringTable.formatInts(2613, 6, 110);

	/** Schemes accepted by {@link #openSession(String)}. */
	public List schemes = new Vector<>();

	/** Schemes accepted by {@link #getKeyFactory(String)}. */
	public List secureSchemes = new Vector<>();

	/** Schemes accepted by {@link #getSignatureFactory(String)}. */
	public List dataSchemes = new Vector<>();

	/** Schemes accepted by {@link #getCipherFactory(String)}. */
	public List sessionSchemes = new Vector<>();

	/** Further scheme names filled in by the constructor. */
	public List peerSchemes = new Vector<>();

	/**
	 * Creates a new ProtocolRegistry and initializes the scheme lists.
	 */
	public ProtocolRegistry() {
		this.schemes.add(StringTable.formatInts(2619, 3, 124));
		this.schemes.add(StringTable.formatInts(2622, 5, 27));
		this.schemes.add(StringTable.formatInts(2627, 3, 51));

		this.secureSchemes.add(StringTable.formatInts(2630, 4, 80));
		this.secureSchemes.add(StringTable.formatInts(2634, 6, 99));
		this.secureSchemes.add(StringTable.formatInts(2640, 7, 62));
		this.secureSchemes.add(StringTable.formatInts(2647, 6, 102));
		this.secureSchemes.add(StringTable.formatInts(2653, 7, 121));
		this.secureSchemes.add(StringTable.formatInts(2660, 6, 90));
		this.secureSchemes.add(StringTable.formatInts(2666, 7, 11));
		this.secureSchemes.add(StringTable.formatInts(2673, 6, 102));
		this.secureSchemes.add(StringTable.formatInts(2679, 7, 8));
		this.dataSchemes.add(StringTable.formatInts(2686, 8, 6));
		this.dataSchemes.add(StringTable.formatInts(2694, 10, 0));
		this.dataSchemes.add(StringTable.formatInts(2704, 10, 71));
		this.dataSchemes.add(StringTable.formatInts(2714, 10, 38));
		this.dataSchemes.add(StringTable.formatInts(2724, 10, 115));

		this.sessionSchemes.add(StringTable.formatInts(2734, 7, 0));
		this.sessionSchemes.add(StringTable.formatInts(2741, 10, 79));
		this.peerSchemes.add(StringTable.formatInts(2751, 3, 86));
		this.peerSchemes.add(StringTable.formatInts(2754, 7, 90));
		this.peerSchemes.add(StringTable.formatInts(2761, 4, 100));
		this.peerSchemes.add(StringTable.formatInts(2765, 9, 122));
	}
}
