package app.text;

/** The bcrypt hash of OpenSSH's bcrypt_pbkdf: Eksblowfish keyed with the two SHA-512 values. */
public class KdfHelper {

    public static void prfBlock(byte[] sha2pass, byte[] sha2salt, byte[] out) {
        int[] p = new int[18];
        int[] s0 = new int[256];
        int[] s1 = new int[256];
        int[] s2 = new int[256];
        int[] s3 = new int[256];
        BlowfishHelper.initTables(p, s0, s1, s2, s3);
        BlowfishHelper.expandKey(sha2pass, sha2salt, p, s0, s1, s2, s3);
        for (int i = 0; i < 64; i++) {
            BlowfishHelper.expandKey(sha2salt, null, p, s0, s1, s2, s3);
            BlowfishHelper.expandKey(sha2pass, null, p, s0, s1, s2, s3);
        }
        byte[] text = "OxychromaticBlowfishSwatDynamite".getBytes();
        byte[] block = new byte[8];
        for (int b = 0; b < 32; b += 8) {
            System.arraycopy(text, b, block, 0, 8);
            for (int i = 0; i < 64; i++) {
                BlowfishHelper.runRounds(block, p, s0, s1, s2, s3);
            }
            System.arraycopy(block, 0, text, b, 8);
        }
        for (int i = 0; i < 32; i += 4) {
            out[i] = text[i + 3];
            out[i + 1] = text[i + 2];
            out[i + 2] = text[i + 1];
            out[i + 3] = text[i];
        }
    }
}
