/*
 * Loads certificates and private keys from text or binary input into an in-memory store and
 * answers lookups on them. load chooses a parsing path from an integer input type: armored blocks
 * matched by a regex, markup elements walked by collectEntries, JWK-style content, or an envelope
 * read by EnvelopeSelector. Certificates become Cookie2 entries in the entries vector, and a
 * parsed key becomes currentEntry. lookupEntry and the getters then read entries, currentEntry,
 * encodedData and parser, so load must run first. lookupEntry also sets certificateBytes, which
 * getCertificate reads, and when a key arrives without a certificate load builds one so that
 * lookups still find an entry.
 */
package app.text;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class CertificateKeyStore2 extends SdkStreamBase implements KeyStoreAccess {
	public static final  String LABEL = ConfigStringDecryptor.decryptString(0, 14, 66);
	/**
	 * Starts empty and is set only by lookupEntry from the returned ResultInfo data;
	 * getCertificate returns null until then.
	 */
	public byte[]           certificateBytes;
	/**
	 * Replaced wholesale by the properties of a JWK-style key in load, or by the envelope store's
	 * properties in lookupEntry.
	 */
	public Hashtable        attributes   = new Hashtable();
	/**
	 * Non-null only after an input type 20 or 21 load; while set, lookupEntry selects the matched
	 * alias in it and takes currentEntry from its store.
	 */
	public EnvelopeSelector parser = null;
	/**
	 * Overwritten by each key that load parses; a non-null privateKey here makes containsEntry
	 * true and makes load generate a certificate when none was added.
	 */
	public KeyParamsBase currentEntry = null;
	/**
	 * Passed as the keyName argument of parseKeyEntry and as the second argument of decodeKey; it
	 * is the empty string unless set from outside.
	 */
	public String        password     = "";
	/**
	 * Holds Cookie2 entries and is only appended to, so certificates from earlier load calls stay
	 * in the store and take part in later lookups.
	 */
	public Vector        entries      = new Vector();
	/**
	 * Updated by lookupEntry to the subject name of the matched certificate.
	 */
	public String        alias        = "";
	/**
	 * Records the input type of the last load call.
	 */
	public int           type         = 0;
	/**
	 * Holds the keyPass given to load; it is later passed as the password to decryptInto and to
	 * the envelope parser.
	 */
	public String        location     = "";
	/**
	 * When non-empty, lookupEntry returns this key data and its digests instead of certificate
	 * fields.
	 */
	public byte[]        encodedData  = emptyBytes;

	public CertificateKeyStore2() {
		super(new Object());
		certificateBytes = emptyBytes;
	}

	/**
	 * Any failure from parse reaches the caller; load's type 6 to 9 branches catch it and rethrow
	 * it with code 271.
	 */
	public static ASN1AnyCodec parseCertificate(byte[] certData) {
		ASN1AnyCodec parsed = new ASN1AnyCodec();
		parsed.parse(certData);
		return parsed;
	}

	/**
	 * Walks the element tree depth first. A node whose name matches one of three fixed labels is
	 * consumed, and its children are not visited; any other node recurses into all of its
	 * children. A null node adds nothing.
	 */
	public static void collectEntries(ElementNode node, String password, Vector certEntries, Vector keyParamsList) {
		if (node == null) {
			return;
		}
		if (node.matchesName(ConfigStringDecryptor.decryptString(583, 8, 51))) {
			// A certificate element without the expected child element is skipped silently.
			ElementNode body = node.findChild(ConfigStringDecryptor.decryptString(591, 15, 72));
			if (body != null) {
				Cookie2 entry = new Cookie2();
				entry.owner = parseCertificate(HeaderEncoder.encodeString(body.getText()));
				entry.name = getAlias(entry.owner);
				certEntries.add(entry);
			}
			return;
		}
		if (node.matchesName(ConfigStringDecryptor.decryptString(606, 11, 54))) {
			// Only direct children are examined; children with unmatched names are ignored, fields
			// that are absent keep their defaults, and a repeated field name overwrites the
			// earlier value.
			KeyMaterial params = new KeyMaterial();
			params.keyType = 1;
			for (int i = 0; i < node.childCount; ++i) {
				ElementNode field = node.childAt(i);
				if (field.matchesName(ConfigStringDecryptor.decryptString(617, 7, 125))) {
					params.rsaKey.publicExponent = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName(ConfigStringDecryptor.decryptString(624, 8, 13))) {
					params.rsaKey.modulus = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("D")) {
					params.rsaKey.crtCoeff = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("P")) {
					params.rsaKey.privateExponent = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("Q")) {
					params.rsaKey.primeP = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName(ConfigStringDecryptor.decryptString(632, 8, 41))) {
					params.rsaKey.expQ = HeaderEncoder.encodeString(field.getText());
				}
			}
			// keyType 1 here and 2 in the next branch tell decodeKey which set of fields, rsaKey
			// or dhKey, was filled.
			keyParamsList.add(KeyCodec2.decodeKey(params, password));
			return;
		}
		if (node.matchesName(ConfigStringDecryptor.decryptString(640, 11, 26))) {
			KeyMaterial params = new KeyMaterial();
			params.keyType = 2;
			for (int i = 0; i < node.childCount; ++i) {
				ElementNode field = node.childAt(i);
				if (field.matchesName("P")) {
					params.dhKey.masterSecret = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("Q")) {
					params.dhKey.clientWriteKey = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("G")) {
					params.dhKey.serverWriteKey = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("Y")) {
					params.dhKey.clientIv = HeaderEncoder.encodeString(field.getText());
				} else if (field.matchesName("X")) {
					params.dhKey.serverIv = HeaderEncoder.encodeString(field.getText());
				}
			}
			keyParamsList.add(KeyCodec2.decodeKey(params, password));
			return;
		}
		for (int i = 0; i < node.childCount; ++i) {
			collectEntries(node.childAt(i), password, certEntries, keyParamsList);
		}
	}

	public static KeyParamsBase parseKeyEntry(byte[] keyData, String password, String keyHeaders, String format, String keyType, String keyName) {
		// A null format, or any format other than one fixed label, leaves formatMatches false.
		boolean formatMatches = format != null && format.equalsIgnoreCase(ConfigStringDecryptor.decryptString(651, 7, 30));
		String encodingAlgorithm = null;
		byte[] iv = null;
		KeyMaterial keyMaterial = new KeyMaterial();

		if (keyHeaders != null && keyHeaders.length() > 0) {
			int pos = 0;
			// Each pass reads one "key: value" header line. The loop stops when no colon remains
			// after pos, and also when the only colon is at index 0, because indexOf then returns
			// 0.
			while (keyHeaders.indexOf(':', pos) > 0) {
				String key = "";
				String value = "";
				while (keyHeaders.charAt(pos) != ':') {
					key = MessageBuilder.newBuilder(key).append(keyHeaders.charAt(pos)).toString();
					pos++;
				}
				// Runs exactly once, because both exits below break; it only gives the value
				// parsing a block to leave from.
				while (true) {
					// Move to beginning of value (skip colon and spaces)
					pos++;
					// Skips the colon and any further colons or spaces before the value.
					while (keyHeaders.charAt(pos) == ':' || keyHeaders.charAt(pos) == ' ') {
						pos++;
					}

					// Gather value
					while (keyHeaders.charAt(pos) != '\r' && keyHeaders.charAt(pos) != '\n') {
						// Handle line continuation
						if (keyHeaders.charAt(pos) == '\\' && keyHeaders.length() > pos + 1 &&
							(keyHeaders.charAt(pos + 1) == '\n' || keyHeaders.charAt(pos + 1) == '\r')) {
							// Skip to newline and continue
							while (keyHeaders.charAt(pos) != '\n') {
								// A backslash right before a line break joins the lines: the code
								// skips through the '\n' and appends the next character, so
								// "a\\\r\nb" yields "ab".
								pos++;
							}
							pos++;
						}
						value = MessageBuilder.newBuilder(value).append(keyHeaders.charAt(pos)).toString();
						pos++;
					}

					// Advance to next line (skip whitespace and newline)
					for (; ; ) {
						if (keyHeaders.charAt(pos) == ' ' || keyHeaders.charAt(pos) == '\r') {
							pos++;
						} else if (keyHeaders.charAt(pos) == '\n') {
							pos++;
							break;
						} else {
							pos++;
						}
					}

					key.trim();
					value.trim();

					// Only the header whose name equals one fixed label is used; other headers end
					// this pass and the outer loop moves to the next line. If that header appears
					// more than once, the last one wins.
					if (!key.equalsIgnoreCase(ConfigStringDecryptor.decryptString(658, 8, 85))) {
						break;
					}

					// The value holds two comma-separated fields
					String[] fields = HeaderEncoder.splitTrimmed(value, ",", true);
					encodingAlgorithm = fields[0];
					iv = HeaderEncoder.encodeWithMode(8, fields[1].getBytes());
					break;
				}
			}
		}

		KeyParamsBase keyParams = null;

		// Decode according to the key type
		if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(666, 22, 98))) {
			KeyCodec2.parseKeyFile(keyMaterial, keyData, password);
			keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
		} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(688, 11, 64))) {
			KeyCodec2.parseKeyBlob(keyMaterial, keyData);
			keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
		} else if (formatMatches) {
			keyData = KeyCodec2.unwrapIfEncoded(keyData);
			// Because && binds tighter than ||, this branch runs when the header supplied an
			// algorithm or iv, or when keyType equals neither of two labels; only a header-less
			// key of those two types goes to decodeSection below.
			if (encodingAlgorithm != null || iv != null
					|| !keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(699, 17, 15))
					&& !keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(716, 7, 71))) {
				if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(740, 15, 91))) {
					keyMaterial = new KeyMaterial();
					KeyCodec2.parseEncryptedKeyFile(keyMaterial, keyData, password);
					keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
				} else {
					// Without the header, encodingAlgorithm and iv are still null here when
					// keyType equals neither label.
					keyData = KeyCodec2.encryptPrivateKey(keyData, password, encodingAlgorithm, iv, false);
					// keyLabelType stays 0 when keyType matches none of the three labels. A
					// CodecException from loadKeyWithType is replaced by one with code 280 and a
					// fixed message, so the original cause is not kept.
					int keyLabelType = 0;
					if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(755, 11, 98))) {
						keyLabelType = 1;
					} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(766, 11, 75))) {
						keyLabelType = 2;
					} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(777, 10, 52))) {
						keyLabelType = 3;
					}
					try {
						KeyCodec2.loadKeyWithType(keyMaterial, keyLabelType, keyData);
					} catch (CodecException e) {
						throw new CodecException(280, ConfigStringDecryptor.decryptString(787, 43, 19));
					}
					keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
				}
			} else {
				KeyCodec2.decodeSection(keyMaterial, keyData, false,
						keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(723, 17, 80)), password);
				keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
			}
		} else {
			// keyType selects one of four armor labels for wrapping the raw bytes; any other
			// keyType leaves keyString empty for loadKeyInto.
			String keyString = "";
			if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(830, 10, 112))) {
				keyString = HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(keyData, ConfigStringDecryptor.decryptString(840, 14, 81)));
			} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(854, 10, 112))) {
				keyString = HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(keyData, ConfigStringDecryptor.decryptString(864, 14, 55)));
			} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(878, 9, 77))) {
				keyString = HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(keyData, ConfigStringDecryptor.decryptString(887, 13, 49)));
			} else if (keyType.equalsIgnoreCase(ConfigStringDecryptor.decryptString(900, 6, 122))) {
				keyString = HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(keyData, ConfigStringDecryptor.decryptString(906, 10, 22)));
			}
			KeyCodec2.loadKeyInto(keyMaterial, keyString);
			keyParams = KeyCodec2.decodeKey(keyMaterial, keyName);
		}
		// Every path ends in decodeKey, and a null result from it becomes a CodecException with
		// code 271, so callers receive either a key or an exception.
		if (keyParams != null) {
			return keyParams;
		}
		String msg2 = ConfigStringDecryptor.decryptString(916, 65, 59);
		throw new CodecException(271, msg2);
	}

	// Derives key and IV bytes from the password and salt by iterated keyed hashing
	public static void deriveKey(String password, String cipherName, byte[] csCb, int iterations, byte[] keyBuffer, byte[] ivBuffer) throws CryptoException {
		// The inherited static secure flag disables this derivation entirely.
		if (secure) {
			String msg = ConfigStringDecryptor.decryptString(981, 65, 43);
			throw new CryptoException(msg);
		}

		// Any cipher name other than one fixed label returns at once and leaves both buffers
		// untouched.
		if (!cipherName.equalsIgnoreCase(ConfigStringDecryptor.decryptString(1046, 6, 6))) {
			return;
		}

		int reqBytes = 48;
		int stride = 2;
		int blockBytes = 24;

		byte[] derivedKey = new byte[reqBytes];
		byte[] temp = new byte[32];
		byte[] mask = new byte[32];

		// The password is hashed once into prfBytes, which is reused as the key of every prfBlock
		// call below.
		CipherHandle cipherHandle = RandomBytes.newCipherEngine(ConfigStringDecryptor.decryptString(1052, 6, 5));
		byte[] passBytes = password.getBytes();
		cipherHandle.init();
		cipherHandle.doFinal(passBytes, 0, passBytes.length);
		byte[] prfBytes = cipherHandle.output;

		// Generate blocks until enough output bytes are filled
		byte[] csCount = new byte[csCb.length + 4];
		System.arraycopy(csCb, 0, csCount, 0, csCb.length);
		int outputCount = 1;
		int blockLength = blockBytes;
		int bytesNeeded = reqBytes;
		while (bytesNeeded > 0) {
			// Big-endian 32-bit block counter after the salt
			csCount[csCb.length] = (byte) ((outputCount & 0xFF000000) >> 24);
			csCount[csCb.length + 1] = (byte) ((outputCount & 0xFF0000) >> 16);
			csCount[csCb.length + 2] = (byte) ((outputCount & 0xFF00) >> 8);
			csCount[csCb.length + 3] = (byte) (outputCount & 0xFF);

			cipherHandle.init();
			cipherHandle.doFinal(csCount, 0, csCount.length);
			byte[] hashBytes = cipherHandle.output;
			// The first round hashes salt plus counter; each later round hashes the previous mask
			// and XORs the new prfBlock output into temp, so iterations of 1 or less give just
			// this first round.
			KdfHelper.prfBlock(prfBytes, hashBytes, temp);
			System.arraycopy(temp, 0, mask, 0, mask.length);
			for (int iterationCount = 1; iterationCount < iterations; ++iterationCount) {
				cipherHandle.init();
				cipherHandle.doFinal(mask, 0, mask.length);
				hashBytes = cipherHandle.output;
				KdfHelper.prfBlock(prfBytes, hashBytes, mask);

				// XOR it with the current intermediate value.
				for (int xorCount = 0; xorCount < temp.length; xorCount++) {
					temp[xorCount] ^= mask[xorCount];
				}
			}
			// With 48 bytes needed and 24 per block, block 1 writes temp[0..23] to even positions
			// 0, 2, ..., 46, and block 2 writes to odd positions 1, 3, ..., 47. Only 24 of the 32
			// bytes in temp are used.
			int reqBytesForThisIteration = blockLength > bytesNeeded ? bytesNeeded : blockLength;
			// Interleave the block bytes into the output with a stride of two
			int copied = 0;
			while (true) {
				if (copied >= reqBytesForThisIteration) {
					// A full block sets copied to blockLength so that bytesNeeded drops by a whole
					// block; stopping at position 48 leaves copied at the number of bytes actually
					// written.
					copied = blockLength;
					break;
				}
				int position = outputCount - 1 + copied * stride;
				if (position >= reqBytes) {
					break;
				}
				derivedKey[position] = temp[copied];
				copied++;
			}

			bytesNeeded -= copied;
			outputCount++;
			blockLength = reqBytesForThisIteration;
		}

		// The key is read from offset 0 and the IV from offset 32 of the 48 derived bytes, so
		// keyBuffer may hold at most 48 bytes and ivBuffer at most 16, or arraycopy throws.
		System.arraycopy(derivedKey, 0, keyBuffer, 0, keyBuffer.length);
		System.arraycopy(derivedKey, 32, ivBuffer, 0, ivBuffer.length);
	}

	/**
	 * The formatted subject name serves as the Cookie2 name and as the string that alias lookups
	 * compare against.
	 */
	public static String getAlias(ASN1AnyCodec certificate) {
		return KeyCodec2.formatAttributes(
				certificate.sequenceDecoder.headerSection.subject.buffered);
	}

	@Override
	public void load(int inputType, byte[] input, String keyPass) {
		this.location = keyPass;
		type = inputType;
		HeaderEncoder.copyBytes(input);

		// Get string content
		String content = HeaderEncoder.trimNullTerminated(input);

		// For these types the content is a file path; the file's bytes replace input, and their
		// text replaces content.
		if (inputType == 6 || inputType == 8 || inputType == 13 || inputType == 14
				|| inputType == 16 || inputType == 18 || inputType == 20) {
			input = KeyCodec2.readFileBytes2(content);
			content = HeaderEncoder.toStringDefault(input);
		}

		// Empty content returns with only location and type changed.
		if (HeaderEncoder.isEmptyString(content)) {
			return;
		}

		// These types skip the armored-block regex and use an empty cursor instead; each of them
		// has a case in the switch below.
		boolean unencodedInput = (
				(inputType == 18) ||
						(inputType == 19) ||
						(inputType == 16) ||
						(inputType == 17) ||
						(inputType == 14) ||
						(inputType == 15) ||
						(inputType == 20) ||
						(inputType == 21)
		);
		// Content on a single line is handed to normalizePemBlock; an empty result keeps the
		// original text.
		if (!unencodedInput && !content.contains("\n")) {
			String normalized = KeyCodec2.normalizePemBlock(content);
			if (normalized.length() > 0) {
				content = normalized;
			}
		}

		// Remembers the entry count so that the end of the method can tell whether this call added
		// any certificate.
		int oldCount = entries.size();
		MatchCursor matcher;
		if (unencodedInput) {
			matcher = new MatchCursor("", null);
		} else {
			matcher = KeyCodec2.dnFormatFirst.matcher(content);
		}

		// Handles the first match and then each further block found by find(), so one text can
		// carry several certificates and keys.
		if (matcher.matched) {
			do {
				// Group 0 is the whole block, 3 the begin label, 5 the text passed to
				// parseKeyEntry as keyType, 7 the format, 8 the header lines and 9 the encoded
				// body.
				String original = matcher.group(0);
				String begin = matcher.group(3);
				String preKeyHeaders = matcher.group(5);
				String keyFormat = matcher.group(7);
				String postKeyHeaders = matcher.group(8);
				String keyString = matcher.group(9);

				// A block without a begin label is rejected for types 6 to 9. Types 10 and 13
				// prefix keyFormat with a fixed label to form the key type. keyFormat is then
				// replaced by one of two labels, depending on whether keyPass is non-empty.
				if (begin == null || begin.length() == 0) {
					switch (inputType) {
						case 6:
						case 7:
						case 8:
						case 9:
							throw new CodecException(271,
									ConfigStringDecryptor.decryptString(14, 69, 11));
						case 10:
						case 13:
							preKeyHeaders = ConfigStringDecryptor.decryptString(83, 5, 55)
									+ keyFormat;
							break;
						default:
							break;
					}

					if (keyPass != null && keyPass.length() > 0) {
						keyFormat = ConfigStringDecryptor.decryptString(88, 7, 111);
					} else {
						keyFormat = ConfigStringDecryptor.decryptString(95, 6, 14);
					}
				}

				// Certificate blocks are unwrapped and parsed and added under their subject name;
				// every other block is treated as a key.
				if (begin != null && begin.equalsIgnoreCase("CERTIFICATE")) { // RFC 7468 label
					Cookie2 entry = new Cookie2();
					entry.owner = parseCertificate(KeyCodec2.unwrapIfEncoded(keyString.getBytes()));
					entry.name = getAlias(entry.owner);
					entries.add(entry);
				} else {
					// For one format label, the whole matched block, armor included, is kept in
					// encodedData so that lookupEntry reports key data.
					if (keyFormat.equalsIgnoreCase(ConfigStringDecryptor.decryptString(112, 6, 98))) {
						encodedData = original.getBytes();
					}

					// Each key block overwrites currentEntry, so the last key in the text wins.
					currentEntry = parseKeyEntry(HeaderEncoder.getBytesDefault(keyString), keyPass, postKeyHeaders, keyFormat, preKeyHeaders,  password);
				}

			} while (matcher.find());
		} else {
			// With no armored block found, the input type alone decides how the content is read.
			switch (inputType) {
				case 8:
				case 9:

					// The whole input is parsed as one certificate; a failure is rethrown with
					// code 271, and the cause is kept.
					try {
						Cookie2 entry = new Cookie2();
						entry.owner = parseCertificate(KeyCodec2.unwrapIfEncoded(input));
						entry.name = getAlias(entry.owner);
						entries.add(entry);

					} catch (CodecException e) {
						throw new CodecException(e, 271, ConfigStringDecryptor.decryptString(118, 20, 32));
					}
					break;

				case 10:
				case 13: {
					// When the second pattern matches, group 6 supplies the key bytes; otherwise
					// the raw input is used. Both the matched bytes and the raw input are stored
					// in encodedData and parsed with fixed format and key-type labels and no
					// headers.
					MatchCursor keyMatcher = KeyCodec2.dnFormatSecond.matcher(content);
					if (keyMatcher.matched) {
						input = HeaderEncoder.stringToBytes(keyMatcher.group(6));
					}
					encodedData = input;
					currentEntry = parseKeyEntry(input, "", "", ConfigStringDecryptor.decryptString(138, 6, 91),
							ConfigStringDecryptor.decryptString(144, 11, 120), password);
					break;
				}

				case 14:
				case 15: {
					KeyMaterial keyMaterial = new KeyMaterial();
					KeyCodec2.decryptInto(keyMaterial, content, location);
					currentEntry = KeyCodec2.decodeKey(keyMaterial, password);
					break;
				}

				case 16:
				case 17: {
					// The content must contain at least one of three fixed marker strings, or it
					// is rejected before any parsing.
					if (content.indexOf(ConfigStringDecryptor.decryptString(155, 11, 107)) < 0
							&& content.indexOf(ConfigStringDecryptor.decryptString(166, 11, 39)) < 0
							&& content.indexOf(ConfigStringDecryptor.decryptString(177, 8, 122)) < 0) {
						throw new CodecException(271, ConfigStringDecryptor.decryptString(247, 62, 24));
					}

					// Parse the markup and collect certificates and keys from its elements
					HtmlTokenizer tokenizer = new HtmlTokenizer(null, new Object());
					// The tokenizer builds an element tree from the content. collectEntries
					// appends certificates straight into entries and gathers keys in a local
					// vector.
					tokenizer.setAppending(true);
					tokenizer.append2(content);

					Vector keyEntries = new Vector();
					collectEntries(tokenizer.rootNode, password, entries, keyEntries);
					// entries also counts certificates from earlier load calls, so this error
					// fires only when the store is still empty and no key was found.
					if (entries.size() <= 0 && keyEntries.size() <= 0) {
						throw new CodecException(271, ConfigStringDecryptor.decryptString(185, 62, 24));
					}
					if (keyEntries.size() > 0) {
						// Only the first collected key becomes currentEntry; the rest are dropped.
						currentEntry = (KeyParamsBase) keyEntries.get(0);
					}
					break;
				}

				case 18:
				case 19: {
					KeyMaterial params = new KeyMaterial();
					KeyCodec2.parseJwk(params, content);
					attributes = params.properties;
					// When parseJwk yields no valid key, the re-encoded key material is stored as
					// encodedData in a fixed charset, so lookupEntry reports it as key data.
					if (!params.hasValidKey()) {
						encodedData = HeaderEncoder.getBytesWithCharset(HeaderEncoder.toUtf8String(KeyCodec2.encodeKey(params)), ConfigStringDecryptor.decryptString(309, 10, 40));
					}
					currentEntry = KeyCodec2.decodeKey(params, password);
					break;
				}

				case 6:
				case 7:

					try {
						Cookie2 entry = new Cookie2();
						entry.owner = parseCertificate(KeyCodec2.unwrapIfEncoded(input));
						entry.name = getAlias(entry.owner);
						entries.add(entry);

					} catch (CodecException e) {
						String msg = ConfigStringDecryptor.decryptString(319, 57, 65);
						throw new CodecException(271, msg);
					}
					break;

				case 22:
					// Type 22 is always rejected with code 702.
					throw new CodecException(702, ConfigStringDecryptor.decryptString(376, 43, 127));

				case 20:
				case 21:
					try {
						// The CodecException raised for a missing store is caught by the handler
						// below, like any parse failure, and rethrown with code 271 and a
						// different message.
						parser = new EnvelopeSelector();
						parser.load(input, location);
						if (parser.getStore() == null) {
							throw new CodecException(ConfigStringDecryptor.decryptString(419, 30, 93));
						}
						Vector certificates = parser.getCertificates();
						for (int i = 0; i < certificates.size(); i++) {
							CipherContext3 x509Cert = (CipherContext3) certificates.get(i);
							Cookie2 entry = new Cookie2();
							entry.owner = x509Cert.codec;
							entry.name = getAlias(x509Cert.codec);
							entries.add(entry);
						}
					} catch (CodecException e) {
						String msg2 = ConfigStringDecryptor.decryptString(449, 62, 125);
						throw new CodecException(271, msg2);
					}
					break;

				// Any other input type whose content held no armored block is rejected with code
				// 271.
				default:
					String msg1 = ConfigStringDecryptor.decryptString(511, 57, 96);
					throw new CodecException(271, msg1);
			}
		}

		// A private key was loaded without a certificate: create one for it
		if (entries.size() == oldCount && currentEntry != null && currentEntry.privateKey != null) {
			Cookie2 entry = new Cookie2();
			KeyParamsBase keyParams = currentEntry;
			ASN1AnyCodec certificate = new ASN1AnyCodec();
			KeyMaterial pubMaterial = new KeyMaterial();
			// fillKeyData copies the loaded key into pubMaterial, and the certificate body is
			// built from it with a name made of a fixed label and a random UUID. A CryptoException
			// is rethrown as a CodecException.
			KeyCodec2.fillKeyData(pubMaterial, keyParams);

			try {
				certificate.sequenceDecoder = KeyCodec2.createMessage(pubMaterial,
						ConfigStringDecryptor.decryptString(568, 11, 65) + HeaderEncoder.randomUuid(), 1,
						0, 365, null, null,
						ConfigStringDecryptor.decryptString(579, 4, 41));
			} catch (CryptoException e) {
				throw new CodecException(e);
			}

			entry.owner = certificate;
			HeaderEncoder.encodeBase64String(getEncoded(entry.owner));
			entry.name = getAlias(entry.owner);
			entry.secure = true; // Marks the certificate as generated
			entries.add(entry);
		}
	}

	@Override
	public ResultInfo findEntry(String alias, byte[] encoded) {
		return lookupEntry("", "", alias, encoded, null);
	}

	/**
	 * Matching uses, in order of priority, a hex fingerprint, then issuer plus serial, then
	 * subject name. An exact match stops the loop with entry set; otherwise the best candidate is
	 * used. The result then carries key data when encodedData is set, or certificate fields when
	 * an entry was found; otherwise an error is raised unless a key is loaded.
	 */
	public ResultInfo lookupEntry(String issuerName, String serialNumber, String alias0, byte[] encoded, String key) {
		Cookie2 candidate = null;

		if (key != null) {
			// The fingerprint is lowercased, and each computed digest is cached on the entry, in
			// domain, path or comment, so it is computed only once per entry.
			key = key.toLowerCase();
		}
		Cookie2 entry = null;
		int i;
		for (i = 0; i < entries.size(); i++) {
			entry = (Cookie2) entries.get(i);
			String alias1;
			if (key != null && key.length() > 0) {
				// Match by a hex fingerprint; its length selects the digest
				if (key.length() == 32) {
					if (entry.domain.length() == 0 && entry.owner != null) {
						entry.domain = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1679, 3, 33), entry.owner.toBytes());
					}
					alias1 = entry.domain;
				} else if (key.length() == 40) {
					if (entry.path.length() == 0 && entry.owner != null) {
						entry.path = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1682, 4, 110), entry.owner.toBytes());
					}
					alias1 = entry.path;
				} else if (key.length() == 64) {
					if (entry.comment.length() == 0 && entry.owner != null) {
						entry.comment = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1686, 6, 107), entry.owner.toBytes());
					}
					alias1 = entry.comment;
				} else {
					throw new CodecException(272, ConfigStringDecryptor.decryptString(1295, 38, 81));
				}
				// An exact fingerprint match breaks with i below size, which keeps entry as the
				// result.
				if (alias1.equals(key)) {
					break;
				}
			} else if (issuerName.length() > 0 && serialNumber.length() > 0) {
				// Match by serial number and issuer name
				alias1 = getOwner(entry.owner);
				String serialHex = getSerialHex(entry.owner);
				// The issuer must match exactly, while the serial is compared ignoring case; the
				// last matching entry becomes the candidate, and the loop never breaks in this
				// mode.
				if (alias1.equals(issuerName) && serialHex.toUpperCase().equals(serialNumber.toUpperCase())) {
					candidate = entry;
				}
			} else {
				// Match explicitly by subject name
				alias1 = getAlias(entry.owner);
				// "*", a case-insensitive match, or a match after normalizing both names stops the
				// search at once.
				if (alias0.equals("*") || HeaderEncoder.equalsIgnoreCase(alias1, alias0) || KeyCodec2.normalizeAttributes(alias1).equalsIgnoreCase(KeyCodec2.normalizeAttributes(alias0))) {
					break;
				}

				// The first entry whose subject contains alias0 becomes the candidate; alias0
				// "CN=Test" matches the subject "CN=Test User, O=X". A later match on the encoded
				// bytes replaces that candidate.
				if (candidate == null && (alias1.toLowerCase().indexOf(alias0.toLowerCase()) > -1 || KeyCodec2.normalizeAttributes(alias1).toLowerCase().indexOf(KeyCodec2.normalizeAttributes(alias0.toLowerCase())) > -1)) {
					candidate = entry;
				}

				// Match by the encoded certificate
				if (HeaderEncoder.bytesEqual(encoded, getEncoded(entry.owner))) {
					candidate = entry;
				}
			}
		}
		// The loop ran to the end without an exact match, so the candidate, possibly null, is
		// used.
		if (i >= entries.size()) {
			entry = candidate;
		}

		ResultInfo resultInfo = new ResultInfo();
		// Key data takes precedence over any matched certificate. currentEntry must be set
		// whenever encodedData is non-empty, because its keyType is read here. Types 1 to 4 map to
		// labels, and other types leave url unset.
		if (encodedData != null && encodedData.length > 0) {
			resultInfo.setData(encodedData);
			int keyType = currentEntry.keyType;
			if (keyType == 1) {
				resultInfo.url = KeyStoreEntry.KEY_TYPE_ONE;
			} else if (keyType == 2) {
				resultInfo.url = KeyStoreEntry.KEY_TYPE_TWO;
			} else if (keyType == 3) {
				resultInfo.url = KeyStoreEntry.KEY_TYPE_THREE;
			} else if (keyType == 4) {
				resultInfo.url = KeyStoreEntry.KEY_TYPE_FOUR;
			}
			byte[] pemBytes;
			String text = HeaderEncoder.toUtf8String(encodedData);
			// Text that is not an armored block is unwrapped as a whole; otherwise only the body
			// in group 9 is unwrapped.
			if (!new MatchCursor(text, KeyCodec2.dnFormatFirst.p.matcher(text)).matched) {
				pemBytes = KeyCodec2.unwrapIfEncoded(encodedData);
			} else {
				pemBytes = encodedData;
				String pemText = HeaderEncoder.toUtf8String(pemBytes);
				MatchCursor matcher = new MatchCursor(pemText, KeyCodec2.dnFormatFirst.p.matcher(pemText));
				if (matcher.matched) {
					pemBytes = KeyCodec2.unwrapIfEncoded(HeaderEncoder.getUtf8Bytes(matcher.group(9)));
				}
			}

			KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1333, 3, 17), pemBytes);
			// keyId and signer are digests of the unwrapped key bytes under two fixed algorithm
			// labels.
			resultInfo.keyId = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1336, 4, 26), pemBytes);
			resultInfo.signer = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1340, 6, 46), pemBytes);
			if (currentEntry != null) {
				currentEntry.reset();
			}
		} else if (entry != null) {
			// With an envelope loaded, the matched subject is selected in it, and currentEntry and
			// attributes are replaced from that store.
			alias = getAlias(entry.owner);
			if (parser != null) {
				parser.select(alias);
				currentEntry = KeyCodec2.decodeKey(parser.getStore(), password);
				attributes = parser.getStore().properties;
			}
			byte[] certEncoded = getEncoded(entry.owner);
			resultInfo.setData(certEncoded);
			// issuer and subject receive the formatted validity start and end times, serial
			// receives the issuer name, url the rounded key bit length, cert the serial hex and
			// version the alias.
			resultInfo.issuer = getIssuerName(entry.owner);
			resultInfo.subject = getSubjectName(entry.owner);
			resultInfo.chain = getExtensions(entry.owner);
			resultInfo.serial = getOwner(entry.owner);
			resultInfo.signature = KeyCodec2.encodeRsaKey(entry.owner.sequenceDecoder.headerSection.issuer.buffered, true);
			resultInfo.label = entry.name;
			resultInfo.url = getSerialNumber(entry.owner);
			KeyCodec2.getFirstOid(entry.owner.sequenceDecoder.headerSection.publicKey);
			resultInfo.cert = getSerialHex(entry.owner);
			resultInfo.hash = KeyCodec2.mapAlgorithmName(entry.owner.sequenceDecoder.bodySection.tagCodec.oid);
			resultInfo.version = alias;
			resultInfo.keyType = KeyCodec2.encodeRsaKey(entry.owner.sequenceDecoder.headerSection.subject.buffered, true);

			KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1346, 3, 36), certEncoded);
			// The digests are computed over the DER bytes of the certificate rather than over key
			// data.
			resultInfo.keyId = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1349, 4, 12), certEncoded);
			resultInfo.signer = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.decryptString(1353, 6, 90), certEncoded);
			getVersion(entry.owner);
			resultInfo.alias = entry.value;
			resultInfo.ready = entry.secure;

		} else if (currentEntry == null) {
			String msg = ConfigStringDecryptor.decryptString(1359, 34, 65);
			throw new CodecException(272, msg);
		}
		// In the branch with no entry but a loaded key, no data was set, so certificateBytes takes
		// whatever ResultInfo holds by default.
		certificateBytes = resultInfo.data;
		return resultInfo;
	}

	public byte[] getEncoded(ASN1AnyCodec certificate) {
		// Returns a copy made by HeaderEncoder.copyBytes of the certificate's DER encoding.
		return HeaderEncoder.copyBytes(certificate.toBytes());
	}

	public String getIssuerName(ASN1AnyCodec certificate) {
		// Returns the first time of the validity field, formatted with DateTimes.isoPattern,
		// rather than an issuer name.
		UtcTime identityField = certificate.sequenceDecoder.headerSection.validity
				.firstStage;
		return DateTimes.format3(KeyCodec2.parseAsn1Time(
				identityField.type,
				identityField.value
		), DateTimes.isoPattern);
	}

	public String getSubjectName(ASN1AnyCodec certificate) {
		// Returns the second time of the validity field, formatted with DateTimes.isoPattern.
		UtcTime identityField = certificate.sequenceDecoder.headerSection.validity
				.secondStage;
		return DateTimes.format3(KeyCodec2.parseAsn1Time(
				identityField.type,
				identityField.value
		), DateTimes.isoPattern);
	}

	public Vector getExtensions(ASN1AnyCodec certificate) {
		Vector items = new Vector();

		// Returns an empty vector unless this extension's verify flag is set.
		if (certificate.sequenceDecoder.headerSection.extension163.verify) {
			SequenceWriter parent = new SequenceWriter();
			parent.parse(certificate.sequenceDecoder.headerSection.extension163.buffer);
			items = KeyCodec2.parseKeyEntries(parent);
		}
		return items;
	}

	public String getOwner(ASN1AnyCodec certificate) {
		// Formats the issuer name; appendChain compares it with getAlias to find issuer
		// certificates.
		return KeyCodec2.formatAttributes(certificate.sequenceDecoder.headerSection.issuer.buffered);
	}

	public String getSerialNumber(ASN1AnyCodec certificate) {
		// Returns the rounded bit length of the public key, not a serial number.
		return KeyCodec2.roundedBitLength(certificate.sequenceDecoder.headerSection.publicKey);
	}

	public String getSerialHex(ASN1AnyCodec certificate) {
		// The bytes are read as an unsigned magnitude and padded to two hex digits per byte, so 00
		// 0A gives "A" and then "000A".
		byte[] serialBytes = certificate.sequenceDecoder.headerSection.version.buffer;
		BigInteger number = new BigInteger(1, serialBytes);
		String hex = number.toString(16).toUpperCase();

		// Pad the hex to match expected length (2 chars per byte)
		int expectedLength = serialBytes.length * 2;
		while (hex.length() < expectedLength) {
			hex = MessageBuilder.concat("0", hex);
		}

		return hex;
	}


	public String getVersion(ASN1AnyCodec certificate) {
		// The stored values 0, 1 and 2 map to "V1" to "V3"; any other value gives "".
		switch (((AsnInteger) certificate.sequenceDecoder.headerSection.sequence0.taggedValue).value) {
			case 0:
				return "V1";
			case 1:
				return "V2";
			case 2:
				return "V3";
		}
		return "";
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		// The alias is ignored; only the single loaded key is returned.
		return currentEntry != null ? currentEntry.privateKey : null;
	}

	@Override
	public PublicKey getPublicKey(String alias, byte[] encoded) {
		if (currentEntry != null) {
			return currentEntry.publicKey;
		}
		Cookie2 entry = null;
		for (int i = 0; i < entries.size(); i++) {
			Cookie2 current = (Cookie2) entries.get(i);
			if (alias.equals("*") || getAlias(current.owner).equals(alias) || entry == null && getAlias(current.owner).indexOf(alias) > -1) {
				entry = current;
			}

			// Match on the encoded certificate
			if (HeaderEncoder.bytesEqual(encoded, getEncoded(current.owner))) {
				entry = current;
			}
		}
		return toPublicKey(entry != null ? entry.owner : null);
	}

	public PublicKey toPublicKey(ASN1AnyCodec certificate) {
		if (certificate == null) {
			return null;
		}
		return KeyCodec2.getSecondOid(certificate.sequenceDecoder.headerSection.publicKey);
	}

	@Override
	public String getKeyFingerprint(String alias, byte[] encoded) {
		Cookie2 entry = null;
		for (int i = 0; i < this.entries.size(); i++) {
			Cookie2 current = (Cookie2) this.entries.get(i);
			if (alias.equals("*") || getAlias(current.owner).equals(alias) || entry == null && getAlias(current.owner).indexOf(alias) > -1) {
				entry = current;
			}

			// Match on the encoded certificate
			if (HeaderEncoder.bytesEqual(encoded, getEncoded(current.owner))) {
				entry = current;
			}
		}
		byte[] encoded1 = emptyBytes;
		PublicKey publicKey = null;
		if (entry != null && entry.owner != null) {
			publicKey = toPublicKey(entry.owner);
			getSerialNumber(entry.owner);
		} else {
			if (currentEntry != null) {
				publicKey = currentEntry.publicKey;
				String keyType = "";
				int type = currentEntry.keyType;
				if (type == 1) {
					keyType = KeyStoreEntry.KEY_TYPE_ONE;
				} else if (type == 2) {
					keyType = KeyStoreEntry.KEY_TYPE_TWO;
				} else if (type == 3) {
					keyType = KeyStoreEntry.KEY_TYPE_THREE;
				} else if (type == 4) {
					keyType = KeyStoreEntry.KEY_TYPE_FOUR;
				}
			}
		}
		if (publicKey != null) {
			encoded1 = publicKey.getEncoded();
		}
		return HeaderEncoder.toStringDefault(HeaderEncoder.armorWithLabel(encoded1, ConfigStringDecryptor.decryptString(1409, 10, 29)));
	}

	@Override
	public boolean containsEntry(String alias) {
		try {
			if (currentEntry == null) {
				return false;
			}
			return currentEntry.privateKey != null;

		} catch (Exception ignored) {
		}
		return false;
	}

	@Override
	public String getProperty(String alias) {
		return "";
	}

	@Override
	public int size2() {
		if (currentEntry == null) {
			return entries.size() > 0 ? -1 : 0;
		}
		return currentEntry.keyType;
	}

	@Override
	public KeyStoreEntry[] getChain(String alias) {
		Vector chain = new Vector();
		ASN1AnyCodec certificate = null;
		for (int i = 0; i < entries.size(); i++) {
			Cookie2 entry = (Cookie2) entries.get(i);
			if (entry.name.equals(alias)) {
				certificate = entry.owner;
			}
		}
		if (certificate == null && entries.size() > 0) {
			certificate = ((Cookie2) entries.get(0)).owner;
		}

		if (certificate != null) {
			chain.add(new KeyStoreEntry(HeaderEncoder.armorWithLabel(getEncoded(certificate), ConfigStringDecryptor.decryptString(1430, 11, 49))));
			appendChain(certificate, chain);
		}
		return (KeyStoreEntry[]) chain.toArray(new KeyStoreEntry[0]);
	}

	@Override
	public void listEntries(ChainWorker listener) throws Exception {
		for (int i = 0; i < entries.size(); i++) {
			ASN1AnyCodec certificate = ((Cookie2) entries.get(i)).owner;
			listener.accept(HeaderEncoder.armorWithLabel(getEncoded(certificate), ConfigStringDecryptor.decryptString(1452, 11, 105)), KeyCodec2.formatAttributes(certificate.sequenceDecoder.headerSection.subject.buffered), getOwner(certificate), getSerialHex(certificate), false);
		}
	}

	@Override
	public Certificate[] getCertificateChain(String alias) {
		KeyStoreEntry[] key = getChain(alias);
		Certificate[] encoded = new Certificate[key.length];
		for (int i = 0; i < key.length; i++) {
			encoded[i] = KeyCodec2.parseCertificate(key[i].getRawBytes());
		}
		return encoded;
	}

	@Override
	public X509Certificate getCertificate() {
		if (certificateBytes != null && certificateBytes.length > 0) {
			return KeyCodec2.parseCertificate(certificateBytes);
		}
		return null;
	}

	@Override
	public void setCertificate(X509Certificate certificate) {
		// Always throws a CodecException with code 702.
		throw new CodecException(702, ConfigStringDecryptor.decryptString(1652, 27, 5));
	}


	// Appends the issuer certificates whose keys verify each signature, up to a self-issued one
	public final void appendChain(ASN1AnyCodec certificate, Vector chain) {
		// A certificate whose subject equals its issuer ends the chain.
		String issuerName = getOwner(certificate);
		if (KeyCodec2.formatAttributes(certificate.sequenceDecoder.headerSection.subject.buffered).equals(issuerName)) {
			return;
		}

		for (int i = 0; i < entries.size(); i++) {
			Cookie2 entry = (Cookie2) entries.get(i);
			if (issuerName.equals(getAlias(entry.owner))) {
				KeyStoreEntry keyInfo = new KeyStoreEntry(HeaderEncoder.armorWithLabel(getEncoded(entry.owner), ConfigStringDecryptor.decryptString(1441, 11, 125)));

				try {
					// A candidate whose key does not verify this certificate's signature over its
					// header bytes, or that throws a CryptoException, is skipped and the next
					// entry is tried; the first one that verifies is added, and the search
					// recurses from it.
					if (!KeyCodec2.verifyWithKey(certificate.sequenceDecoder.trailerSection.buffer,
							certificate.sequenceDecoder.headerSection.toBytes(),
							certificate.sequenceDecoder.bodySection.tagCodec.oid,
							keyInfo)) {
						continue;
					}
					chain.add(keyInfo);
					appendChain(entry.owner, chain);
					return;
				} catch (CryptoException ignored) {
				}
			}
		}
	}


}
