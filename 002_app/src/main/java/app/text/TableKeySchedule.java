package app.text;

/**
 * Rijndael with 128, 192 or 256-bit blocks (the cipher spec CoderRegistry makes for it and
 * the block functions of DualTableCipher and TableCipherStream).
 */
public class TableKeySchedule extends AesCipherSpec {

    public static int expandKey(byte[] key, int blockBytes, int[] forward, int[] inverse) {
        return AesBlockCipher.expandKey(key, 0, key.length, blockBytes / 4, forward, inverse);
    }

    public static void encryptBlock(byte[] block, int[] keys, int rounds, int blockBytes) {
        AesBlockCipher.cipher(block, keys, rounds, blockBytes / 4);
    }

    public static void decryptBlock(byte[] block, int[] keys, int rounds, int blockBytes) {
        AesBlockCipher.invCipher(block, keys, rounds, blockBytes / 4);
    }

    public static void transform(byte[] block, int[] keys, int rounds, int blockBytes) {
        AesBlockCipher.cipher(block, keys, rounds, blockBytes / 4);
    }
}
