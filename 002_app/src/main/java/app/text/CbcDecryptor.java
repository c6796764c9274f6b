package app.text;

public class CbcDecryptor extends SessionBase {

  public int roundKeys[] = new int[64];

  public int rounds = 10;

  public CbcDecryptor(byte[] keyBytes, byte[] ivBytes, int paramBlocks,
	int paramRounds, int keyLength) {
    super(ivBytes, 16, 16, paramBlocks, paramRounds, keyLength);
    // expandKey fills roundKeys and returns the round count, replacing the default of 10.
    rounds = AesBlockCipher.expandKey(keyBytes, 0, keyBytes.length, roundKeys, new int[64]);
    finished = true;
  }

  @Override
  public void processBlock() throws Exception {
    AesBlockCipher.decryptBlock(blockBuf, roundKeys, rounds);
  }

}
