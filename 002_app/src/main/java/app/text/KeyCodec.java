package app.text;

import java.security.GeneralSecurityException;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Licence text helpers under LicenseVerifier. A decoded licence holds 40 characters of [0-9A-Z]: char 3 the
 * key version, char 5 the licence type, chars 6-7 the product level, chars 8-11 the expiry code, char 39 a
 * check character over chars 0-38. A runtime key binds a licence to a machine id with a 12-byte
 * HMAC-SHA256 tag keyed by the mixed key table.
 */
public class KeyCodec {
    public static final String CHECK_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static void mixBytes(byte[] table, byte a, byte b) {
        for (int i = 0; i < 16; i++) {
            table[i] = (byte) ((table[i] ^ a) + i * b);
        }
    }

    public static int textLength(byte[] bytes, int max) {
        int n = 0;
        while (n < max && n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return n;
    }

    public static byte[] encryptBlock(byte[] license, byte[] machine, byte[] table) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(table, 0, 16, "HmacSHA256"));
            mac.update(license, 0, textLength(license, 40));
            if (machine != null) {
                mac.update(machine, 0, textLength(machine, 8));
            }
            byte[] tag = new byte[16];
            System.arraycopy(mac.doFinal(), 0, tag, 0, 12);
            return tag;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    // 0 when the signature (12 bytes, or their 24 hex digits as in a licence file) is the licence's tag.
    public static int verifyBlocks(byte[] license, byte[] machine, byte[] signature, byte[] table) {
        byte[] expected = signature;
        if (textLength(signature, signature.length) == 24) {
            expected = new byte[12];
            for (int i = 0; i < 12; i++) {
                int high = Character.digit(signature[2 * i], 16), low = Character.digit(signature[2 * i + 1], 16);
                if (high < 0 || low < 0) {
                    return 9;
                }
                expected[i] = (byte) (high << 4 | low);
            }
        }
        if (expected.length < 12) {
            return 9;
        }
        byte[] tag = encryptBlock(license, machine, table);
        for (int i = 0; i < 12; i++) {
            if (tag[i] != expected[i]) {
                return 9;
            }
        }
        return 0;
    }

    public static int fieldCode(byte b) {
        return Character.toUpperCase((char) (b & 0xff));
    }

    // Licence types bound to one product level.
    public static boolean isAllowedCode(byte b) {
        int code = fieldCode(b);
        return code == 'F' || code == 'C';
    }

    // Licence types that need no runtime key.
    public static boolean isExemptCode(byte b) {
        return "GESTPM".indexOf(fieldCode(b)) >= 0;
    }

    // Licence types that expire.
    public static boolean isSpecialCode(int code) {
        return code == 'E' || code == 'T' || code == 'V';
    }

    public static int readExpiry(byte[] license) {
        int expiry = 0;
        for (int i = 8; i < 12; i++) {
            int digit = Character.digit(license[i], 10);
            if (digit < 0) {
                return 0;
            }
            expiry = expiry * 10 + digit;
        }
        return expiry;
    }

    // 0 when char 39 is the check character of chars 0-38, 7 otherwise.
    public static int validateBlock(byte[] license) {
        int sum = 0;
        for (int i = 0; i < 39; i++) {
            sum += license[i] & 0xff;
        }
        return license[39] == CHECK_CHARS.charAt(sum % 36) ? 0 : 7;
    }

    // Drops dashes and blanks and upper-cases in place; an invalid or short licence leaves 0 at offset.
    public static void decodeInPlace(byte[] text, int offset) {
        int out = offset;
        for (int i = offset; i < text.length && text[i] != 0; i++) {
            char c = Character.toUpperCase((char) (text[i] & 0xff));
            if (c == '-' || c == ' ') {
                continue;
            }
            if (CHECK_CHARS.indexOf(c) < 0) {
                text[offset] = 0;
                return;
            }
            text[out++] = (byte) c;
        }
        if (out < text.length) {
            text[out] = 0;
        }
        if (out - offset < 40) {
            text[offset] = 0;
        }
    }

    public static String machineId() {
        CRC32 crc = new CRC32();
        crc.update((System.getProperty("user.name", "") + System.getProperty("os.name", "") + System.getProperty("os.arch", "")).getBytes());
        return String.format("%08X", crc.getValue());
    }

    public static String bytesToString(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset);
    }
}
