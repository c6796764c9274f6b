/*
 * Validates license keys written as 128 hex characters and, failing a given key, checks one stored
 * in a key=value license file. checkLicense first tries the given key through checkKeyBytes; on a
 * non-zero code it calls computeKey, which uses loadLicense to locate the file, read the named
 * section and verify the stored key against the machine id and an id entry. Numeric codes carry
 * results between these methods, 0 meaning accepted, and computeKey turns any non-zero code into a
 * RuntimeException carrying a letter code and the machine id. The resolved file location is cached
 * in the static path field, so later calls skip the search while that file still exists.
 */
package app.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

public class LicenseVerifier extends KeyCodec {

	/**
	 * Writes 16 fixed characters into indices 0 to 15, then lets mixBytes transform the table in
	 * place; callers must pass at least 16 bytes, and bytes beyond index 15 are left as they are.
	 */
	public static void initTable(byte table[]) {
		table[0] = 'P';
		table[1] = 'L';
		table[2] = 'A';
		table[3] = 'C';
		table[4] = 'E';
		table[5] = 'H';
		table[6] = 'O';
		table[7] = 'L';
		table[8] = 'D';
		table[9] = 'E';
		table[10] = 'R';
		table[11] = '_';
		table[12] = 'K';
		table[13] = 'E';
		table[14] = 'Y';
		table[15] = '1';
		mixBytes(table, (byte) 'G', (byte) 'V');
	}

	/**
	 * Decodes keyBytes in place, overwriting the caller's array, and returns 0 when accepted.
	 * Otherwise it returns 18 for null or undecodable input, 17 for fewer than 129 bytes, 10 for
	 * an unknown type, 11 for a level mismatch, 20 for a machine mismatch, 21 for the type rule,
	 * or a code from verifyBlocks or validateBlock. It throws when only the expiry check fails.
	 */
	public static int checkKeyBytes(int level, Class client, byte[] keyBytes) {

		byte table[] = new byte[17];
		initTable(table);
		int result = 0;

		if (keyBytes == null) {
			return 18;
		} else if (keyBytes.length < 129) {
			return 17;
		}

		byte hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'A', 'B', 'C', 'D', 'E', 'F' };
		// Decode the hex text in place into binary key bytes.
		for (int i = 0; i < 64; i++) {
			// Each pair at 2i and 2i+1 becomes one byte at i, and since i never exceeds 2i no
			// unread digit is overwritten; "4A" yields (4 << 4) + 10 = 74, and only upper-case A
			// to F are accepted.
			byte b = keyBytes[2 * i];
			if (b >= '0' && b <= '9') {
				keyBytes[i] = (byte) ((b - '0') << 4);
			} else if (b >= 'A' && b <= 'F') {
				keyBytes[i] = (byte) ((b - 'A' + 10) << 4);
			} else {
				// On a bad digit the first 128 bytes are zeroed, so keyBytes[0] is 0 and the test
				// below reports 18.
				for (int j = 0; j < 128; j++) {
					keyBytes[j] = 0;
				}
				break;
			}
			b = keyBytes[2 * i + 1];
			if (b >= '0' && b <= '9') {
				keyBytes[i] += (byte) (b - '0');
			} else if (b >= 'A' && b <= 'F') {
				keyBytes[i] += (byte) (b - 'A' + 10);
			} else {
				for (int j = 0; j < 128; j++) {
					keyBytes[j] = 0;
				}
				break;
			}
		}
		// Terminates the 64 decoded bytes.
		keyBytes[64] = 0;
		if (keyBytes[0] == 0 ? false : true) {

			// Splits the decoded key into bytes 0 to 39 as the auth block and 40 to 48 as the
			// machine block, and copies 50 to 61 into the first 12 of 16 encrypted bytes, leaving
			// the rest zero; byte 49 is not copied.
			byte authBytes[] = new byte[40];
			byte machineBytes[] = new byte[9];
			byte encryptedBytes[] = new byte[16];
			for (int i = 0; i < 40; i++) {
				authBytes[i] = keyBytes[i];
			}
			for (int i = 40; i < 49; i++) {
				machineBytes[i - 40] = keyBytes[i];
			}
			for (int i = 50; i < 62; i++) {
				encryptedBytes[i - 50] = keyBytes[i];
			}

			result = verifyBlocks(authBytes, machineBytes, encryptedBytes,
					table);
			if (result == 0) {
				// The type code at byte 5 selects the extra check; types A, B, D and V need none
				// beyond verifyBlocks.
				int code = fieldCode(keyBytes[5]);
				switch (code) {
				case 'X':

					// Type X binds the key to this machine: the first 8 bytes of machineId must
					// equal decoded bytes 40 to 47, else 20.
					String machineId = machineId();
					byte machineIdBytes[] = machineId.getBytes();
					for (int i = 0; i < 8; i++) {
						if (machineIdBytes[i] != keyBytes[i + 40]) {
							result = 20;
							break;
						}
					}
					if (result == 0) {
						result = validateBlock(keyBytes);
					}
					break;
				case 'Z':
					result = validateBlock(keyBytes);
					break;
				case 'A':
				case 'B':
				case 'D':
				case 'V':
					break;
				case 'F':
				case 'C':
					// Level 0 accepts any key; otherwise the digits at bytes 6 and 7 must form the
					// level, so '0' and '7' give 7.
					if (level != 0) {
						if (level != (10 * (keyBytes[6] - '0') + keyBytes[7] - '0')) {
							result = 11;
						}
					}
					break;
				default:
					result = 10;
					break;
				}
			}
		} else {
			result = 18;
		}
		// An accepted key must be type V or have '2' as the code at byte 3; otherwise 21.
		if (result == 0
				&& ((char) fieldCode(keyBytes[5]) != 'V' && (char) fieldCode(keyBytes[3]) != '2')) {
			result = 21;
		}

		if (result == 0) {
			// Special types whose readExpiry value is below 8277 fail with 13.
			if (isSpecialCode(fieldCode(keyBytes[5]))
					&& (8277 > readExpiry(keyBytes))) {
				result = 13;
			}
			// Reached only through the expiry failure, so result is 13 and the letter code is 'A'
			// + 13 = 'N'.
			if (result != 0) {
				int expiryYear = readExpiry(keyBytes);

				char code = (char) ('A' + result);
				String machineId = machineId();
				String fileSource = ErrorMessages.formatPartSix(48, 25, 48);
				if (client != null) {
					fileSource = MessageBuilder
							.newBuilder(fileSource)
							.append(" (")
							.append(client.getName())
							.append(ErrorMessages.formatPartSix(73, 7, 21))
							.toString();
				}
				throw new RuntimeException(
						MessageBuilder
								.newBuilder(fileSource)
								.append(ErrorMessages.formatPartSix(80, 92, 70))
								.append(expiryYear)
								.append(ErrorMessages.formatPartSix(172, 40, 122))
								.append(8277)
								.append(ErrorMessages.formatPartSix(212, 10, 57))
								.append(ErrorMessages.formatPartSix(222, 86, 24))
								.append(ErrorMessages.formatPartSix(308, 62, 91))
								.append(code)
								.append(ErrorMessages.formatPartSix(370, 9, 36))
								.append(machineId).append("].").toString());
			}
		}
		return result;
	}

	/**
	 * Strips each leading and trailing character found in trimChars and returns the input itself
	 * when nothing is stripped; a string made only of such characters becomes empty, and "\"abc\""
	 * with "\"" gives abc.
	 */
	public static String trimChars(String input, String trimChars) {
		char chars[] = input.toCharArray();
		int start = 0;
		int finish = chars.length;
		while (start < finish && trimChars.indexOf(chars[start]) > -1) {
			start++;
		}
		while (start < finish && trimChars.indexOf(chars[finish - 1]) > -1) {
			finish--;
		}
		String output = input;
		if (start > 0 || finish < chars.length) {
			output = input.substring(start, finish);
		}
		return output;
	}

	/**
	 * Throws a RuntimeException unless the given license or the license file accepts exprLevel; a
	 * null license reaches the file lookup through code 18.
	 */
	public static void checkLicense(int exprLevel, Class client, String license) {

		byte licenseBytes[] = null;
		if (license != null) {
			// The appended zero byte makes a 128-character hex key 129 bytes long, the minimum
			// checkKeyBytes accepts.
			licenseBytes = (license + '\0').getBytes();
		}

		if (checkKeyBytes(exprLevel, client, licenseBytes) != 0) {
			try {
				// The returned key and the code in the scratch array are ignored; only a thrown
				// exception matters, and just its message is rethrown, without the original cause.
				computeKey(exprLevel, client, new int[1]);
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	/**
	 * Absolute path of the license file, set by loadLicense and reused while that file exists;
	 * null makes loadLicense read a class loader resource instead.
	 */
	public static String path;

	/**
	 * Loads and checks the stored license for level, leaving the final code in result[0] and
	 * throwing a RuntimeException whose message depends on a non-zero code. On success it returns
	 * null for exempt types and for types outside Z, D, C, B, A, V and F, and otherwise a hex
	 * string built from the stored reference, the machine id and an encrypted block.
	 */
	public static String computeKey(int level, Class client, int result[])
			throws Exception {

		String licenseRef[] = new String[1];

		String ref = ErrorMessages.formatPartSix(514, 25, 28);
		if (client != null) {
			ref = MessageBuilder
					.newBuilder(ref)
					.append(" (")
					.append(client.getName())
					.append(ErrorMessages.formatPartSix(539, 11, 90))
					.toString();
		}
		ref = ref + ". ";

		// This second fixed table, mixed like initTable's, is the one loadLicense verifies the
		// stored key with.
		byte section[] = new byte[16];
		section[0] = 'P';
		section[1] = 'L';
		section[2] = 'A';
		section[3] = 'C';
		section[4] = 'E';
		section[5] = 'H';
		section[6] = 'O';
		section[7] = 'L';
		section[8] = 'D';
		section[9] = 'E';
		section[10] = 'R';
		section[11] = '_';
		section[12] = 'K';
		section[13] = 'E';
		section[14] = 'Y';
		section[15] = '2';
		mixBytes(section, (byte) 'G', (byte) 'V');

		byte keyBytes[][] = new byte[1][];
		// Level -1 loads the main section without any level comparison.
		if (level == -1) {
			result[0] = loadLicense(sectionName, section, level, licenseRef,
					keyBytes);
		} else {
			result[0] = loadLicense(sectionName, section, level, licenseRef,
					keyBytes);

			if (result[0] == 0) {
				if (keyBytes[0] != null) {
					// When an allowed type's level digits disagree with level, a subsection named
					// sectionName, a backslash and the level is tried; not finding it (6) is
					// reported as a level mismatch, 11.
					if (isAllowedCode(keyBytes[0][5])
							&& level != 10 * (keyBytes[0][6] - '0')
									+ keyBytes[0][7] - '0') {

						result[0] = loadLicense(sectionName + "\\" + level,
								section, level, licenseRef, keyBytes);
						if (result[0] != 0) {
							if (result[0] == 6) {
								result[0] = 11;
							}
						} else {
							if (!isAllowedCode(keyBytes[0][5])) {
								result[0] = 10;
							} else {
								if (level != 10 * (keyBytes[0][6] - '0')
										+ keyBytes[0][7] - '0') {
									result[0] = 11;
								}
							}
						}
					}
				}
			}
		}

		if (result[0] != 0) {
			String s = "";
			switch (result[0]) {
			case 8:
				s = MessageBuilder.newBuilder(ref)
						.append(ErrorMessages.formatPartSix(550, 171, 47))
						.toString();
				break;
			case 9:
				s = MessageBuilder
						.newBuilder(ref)
						.append(ErrorMessages.formatPartSix(721, 211, 66))
						.toString();
				break;
			case 14:
				int expiryYear = readExpiry(keyBytes[0]);
				s = MessageBuilder
						.newBuilder(ref)
						.append(ErrorMessages
								.formatPartSix(932, 100, 53))
						.append(expiryYear)
						.append(ErrorMessages
								.formatPartSix(1032, 39, 97))
						.append(8277)
						.append(ErrorMessages
								.formatPartSix(1071, 84, 52)).toString();
				break;
			default:
				s = MessageBuilder.newBuilder(ref)
						.append(ErrorMessages.formatPartSix(1155, 172, 25))
						.toString();
				break;
			}

			// The letter code is 'A' shifted by the result, so 8 gives 'I' and 14 gives 'O'.
			char code = (char) ('A' + result[0]);
			String machineId = machineId();
			ref = MessageBuilder
					.newBuilder(s)
					.append(ErrorMessages.formatPartSix(1327, 8, 114))
					.append(code)
					.append(ErrorMessages.formatPartSix(1335, 10, 65))
					.append(machineId).append("].").toString();

			throw new RuntimeException(ref);
		}

		if (isExemptCode(keyBytes[0][5])) {
			return null;
		}

		char ci = (char) keyBytes[0][5];
		boolean zz = (ci == 'Z');
		zz = zz || (ci == 'D');
		zz = zz || (ci == 'C');
		zz = zz || (ci == 'B');
		zz = zz || (ci == 'A');
		zz = zz || (ci == 'V');
		zz = zz || (ci == 'F');
		if (zz) {

			byte table[] = new byte[16];
			initTable(table);
			byte buffer[] = new byte[129];
			// The stored reference plus a fixed suffix is decoded, and buffer is filled only when
			// the first decoded byte is non-zero; otherwise it stays all zero.
			byte licenseBytes[] = (licenseRef[0] + ErrorMessages.formatPartSix(1372, 44, 109))
					.getBytes();
			byte machineBytes[] = machineId().getBytes();
			buffer[0] = 0;
			decodeInPlace(licenseBytes, 0);
			if (licenseBytes[0] != 0) {

				// The layout matches what checkKeyBytes splits: bytes 0 to 39, 8 machine bytes at
				// 40 to 47, and 12 encrypted bytes at 50 to 61.
				byte encryptedBytes[] = encryptBlock(licenseBytes,
						machineBytes, table);

				for (int i = 0; i < 40; i++) {
					buffer[i] = licenseBytes[i];
				}
				for (int i = 40; i < 48; i++) {
					buffer[i] = machineBytes[i - 40];
				}
				for (int i = 50; i < 62; i++) {
					buffer[i] = encryptedBytes[i - 50];
				}
				byte bytes[] = new byte[16];
				bytes[0] = '0';
				bytes[1] = '1';
				bytes[2] = '2';
				bytes[3] = '3';
				bytes[4] = '4';
				bytes[5] = '5';
				bytes[6] = '6';
				bytes[7] = '7';
				bytes[8] = '8';
				bytes[9] = '9';
				bytes[10] = 'A';
				bytes[11] = 'B';
				bytes[12] = 'C';
				bytes[13] = 'D';
				bytes[14] = 'E';
				bytes[15] = 'F';
				// Encode the key bytes back to hex text, from the end so nothing is overwritten early.
				for (int i = 63; i >= 0; i--) {
					// Going from 63 down, each byte at i is read before the writes at 2i and 2i+1,
					// both at or above i, can reach it.
					int j = buffer[i];
					buffer[2 * i + 1] = bytes[j & 0x0f];
					j = (j >> 4);
					buffer[2 * i] = bytes[j];
				}
				int limit = 64;
				// Byte 128 terminates the 128 hex characters.
				buffer[2 * limit] = 0;
			}
			return bytesToString(buffer, 0, 128);
		} else {
			return null;
		}
	}

	/**
	 * Reads the key=value lines after the section header and checks the '@' key, filling
	 * licenseRef[0] with its text and licenseBytes[0] with its decoded bytes. Returns 0 on
	 * success, 6 when the file, section or '@' entry is missing, 7 when the first decoded byte is
	 * zero, 10 for an unknown type, 8 for a missing id entry or failed block check, 21 and 14 as
	 * in checkKeyBytes, or validateBlock's code.
	 */
	public static int loadLicense(String section, byte table[], int level,
			String licenseRef[], byte licenseBytes[][]) throws IOException {

		byte unrecoginizedBytes[] = new byte[20];
		unrecoginizedBytes[0] = '*';
		unrecoginizedBytes[1] = 0;

		// Searches only when no cached path exists on disk: it takes the URL of a resource beside
		// this class, drops a 5-character prefix if present and anything from the first '!', backs
		// up to a directory and appends a file name; failing that, it tries a fixed subfolder of a
		// directory taken from a system property.
		if (path == null || new File(path).exists() == false) {
			String className = LicenseVerifier.class.getName();
			className = className.replace('.', '/');
			String resource = "/" + className + ErrorMessages.formatPartSix(388, 6, 29);
			URL url = LicenseVerifier.class.getResource(resource);
			if (url == null) {
				path = null;
			} else {
				String s = url.getFile();
				int i0 = 0;
				int i2 = 5;
				if (s.startsWith(ErrorMessages.formatPartSix(394, 5, 120))) {
					i0 = i2;
				}
				i2 = s.indexOf("!");
				if (i2 < 0) {
					i2 = s.length();
				}
				i2 = s.lastIndexOf(ErrorMessages.formatPartSix(399, 14, 23), i2);
				if (i2 < 0) {
					i2 = s.lastIndexOf(ErrorMessages.formatPartSix(413, 10, 36), s.length());
				}
				if (i2 < 0) {
					i2 = s.lastIndexOf(resource, s.length());
				}
				if (i2 < 0) {
					i2 = s.length();
				}
				i2 = s.lastIndexOf("/", i2);
				if (i2 < 0) {
					path = null;
				} else {
					s = s.substring(i0, i2);
					s = s + ErrorMessages.formatPartSix(423, 10, 82);
					File file = new File(URLDecoder.decode(s));
					if (file.exists()) {
						path = file.getAbsolutePath();
					} else {
						s = System.getProperty(ErrorMessages.formatPartSix(433, 9, 64));
						if (s == null) {
							path = null;
						} else {
							if (s.endsWith(File.separator) == false) {
								s = s + File.separator;
							}
							s = s + ErrorMessages.formatPartSix(442, 10, 18)
									+ File.separator + ErrorMessages.formatPartSix(452, 9, 101);
							file = new File(URLDecoder.decode(s));
							if (file.exists()) {
								path = file.getAbsolutePath();
							} else {
								path = null;
							}
						}
					}
				}
			}
		}

		// Without a file path a class loader resource is read instead; a missing loader or
		// resource gives 6.
		Reader rdr = null;
		if (path == null) {

			ClassLoader loader = LicenseVerifier.class.getClassLoader();
			if (loader != null) {
				InputStream in = loader
						.getResourceAsStream(ErrorMessages.formatPartSix(379, 9, 114));
				if (in != null) {
					rdr = new InputStreamReader(in);
				}
			}
		} else {
			rdr = new FileReader(path);
		}
		if (rdr == null) {
			return 6;
		}

		Hashtable hashtable = new Hashtable();

		BufferedReader in = new BufferedReader(rdr);
		try {

			String header = ErrorMessages.formatPartSix(461, 20, 42) + section + "]";

			String line = null;
			String l = in.readLine();
			// Lines are skipped until one equals the header exactly, so added spaces leave it
			// unmatched.
			while ((l != null) && !(l.equals(header))) {
				l = in.readLine();
			}
			if (l == null) {
				return 6;
			}

			String trimChars = "\"";

			line = in.readLine();
			// Entries run until a blank line or end of file; each splits at its first '=', both
			// sides lose surrounding quotes, and a repeated key keeps its last value.
			while (line != null && line.length() != 0) {
				int i = line.indexOf("=");
				String key = line.substring(0, i);
				String value = line.substring(i + 1);
				key = trimChars(key, trimChars);
				value = trimChars(value, trimChars);
				hashtable.put(key, value);
				line = in.readLine();
			}

		} finally {
			in.close();
		}

		if (!hashtable.containsKey("@")) {
			return 6;
		}

		licenseRef[0] = (String) hashtable.get("@");
		// The zero byte terminates the text before decodeInPlace turns it into key bytes.
		licenseBytes[0] = (licenseRef[0] + "\0")
				.getBytes();
		decodeInPlace(licenseBytes[0], 0);
		if (licenseBytes[0][0] == 0) {
			return 7;
		}

		// Only these 14 type codes at byte 5 are accepted; any other yields 10.
		char c = (char) licenseBytes[0][5];
		boolean zz =(c == 'G' ? true : false);
		zz = zz || (c == 'E' ? true : false);
		zz = zz || (c == 'D' ? true : false);
		zz = zz || (c == 'C' ? true : false);
		zz = zz || (c == 'B' ? true : false);
		zz = zz || (c == 'A' ? true : false);
		zz = zz || (c == 'S' ? true : false);
		zz = zz || (c == 'T' ? true : false);
		zz = zz || (c == 'P' ? true : false);
		zz = zz || (c == 'M' ? true : false);
		zz = zz || (c == 'F' ? true : false);
		zz = zz || (c == 'V' ? true : false);
		zz = zz || (c == 'X' ? true : false);
		zz = zz || (c == 'Z' ? true : false);

		if (zz == false) {
			return 10;
		}

		// If a separate key entry is present and passes checkKeyBytes with no client, the section
		// is accepted at once, skipping the machine and id checks; checkKeyBytes may also throw
		// here on the expiry rule.
		if (hashtable.containsKey(ErrorMessages.formatPartSix(481, 3, 106))) {

			Class demoClient = null;

			String demoLicense = (String) hashtable
					.get(ErrorMessages.formatPartSix(484, 3, 115));
			byte demoLicenseBytes[] = null;
			if (demoLicense != null) {
				demoLicenseBytes = (demoLicense + '\0').getBytes();
			}

			if (checkKeyBytes(level, demoClient, demoLicenseBytes) == 0) {

				return 0;
			}
		}

		c = (char) licenseBytes[0][5];
		zz = (c == 'Z' ? true : false);
		zz = zz || (c == 'B' ? true : false);
		// Types Z and B are not tied to a machine: they look up the '*' entry and pass no machine
		// block to verifyBlocks, while other types look up the entry named by the first 8 bytes of
		// machineId.
		byte mBytes[] = (zz ? unrecoginizedBytes : machineId().getBytes());
		byte idBytes[] = null;
		try {
			String mid = bytesToString(mBytes, 0, 8);
			if (mid.charAt(0) == '*') {
				mid = "*";
			}
			String id = (String) hashtable.get(mid);
			if (id == null) {
				return 8;
			}
			idBytes = (id + "\0").getBytes();
		} catch (Exception e) {
			return 8;
		}

		int result = 0;
		if (mBytes[0] == '*') {

			result = verifyBlocks(licenseBytes[0], null,idBytes, table);
		} else {
			result = verifyBlocks(licenseBytes[0], mBytes, idBytes, table);
		}
		if (result == 0) {

			int code = fieldCode(licenseBytes[0][5]);
			if (!((char) code == 'V' || (char) fieldCode(licenseBytes[0][3]) == '2')) {
				return 21;
			}
		}
		if (result == 0) {

			if (isSpecialCode(fieldCode(licenseBytes[0][5]))
					&& (8277 > readExpiry(licenseBytes[0]))) {
				return 14;
			}
		}

		// Any code from verifyBlocks is reported as 8.
		if (result != 0) {
			return 8;
		}

		return validateBlock(licenseBytes[0]);
	}

	public static final String sectionName = ErrorMessages.formatPartSix(487, 27, 22);
}
