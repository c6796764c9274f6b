/*
 * Implements RSA encryption, decryption, signing and signature checking over BigInteger key fields
 * kept on the instance. encodeBlock and decodeBlock wrap the raw public and private
 * exponentiations either in an OAEP-style layout masked through Mgf1 and a chosen digest, or in a
 * type-2 block with non-zero random filler. encodeSignature and verifySignature build and check a
 * type-1 block that carries a DigestInfo prefix. oaepEncode and oaepMatches produce and check a
 * salted, masked encoding ending in 0xbc. setKey must fill the key fields first, and the padding
 * methods size their blocks from modulus as (bitLength + 7) / 8 bytes.
 */
package app.text;

import java.math.BigInteger;

/**
 * keyGroups and keySize are not declared here, so they are inherited from ProtocolHandler. The
 * constructor and setKey write them, and publicKeyOperation reads keySize.
 */
public class RsaEngine
extends ProtocolHandler {


   /**
    * These five tables are used as the label hash when encodeBlock or decodeBlock gets a null or
    * empty label. They are picked by digest size, and their lengths are 20, 28, 32, 48 and 64
    * bytes, matching the sizes that select them.
    */
   public static final byte[] DEFAULT_LABEL_HASH_SHA1 = {
      (byte)0xda, 0x39, (byte)0xa3, (byte)0xee, 
      0x5e, 0x6b, 0x4b, 0x0d,
      0x32, 0x55, (byte)0xbf, (byte)0xef, 
      (byte)0x95, 0x60, 0x18, (byte)0x90,
      (byte)0xaf, (byte)0xd8, 0x07, 0x09
   };

   public static final byte[] DEFAULT_LABEL_HASH_SHA224 = {
      (byte)0xd1, (byte)0x4a, 0x02, (byte)0x8c, 
      0x2a, 0x3a, 0x2b, (byte)0xc9,
      0x47, 0x61, 0x02, (byte)0xbb, 
      0x28, (byte)0x82, 0x34, (byte)0xc4,
      0x15, (byte)0xa2, (byte)0xb0, 0x1f, (byte)0x82, 
      (byte)0x8e, (byte)0xa6, 0x2a, (byte)0xc5, (byte)0xb3, (byte)0xe4, 0x2f
   };

   public static final byte[] DEFAULT_LABEL_HASH_SHA256 = {
      (byte)0xe3, (byte)0xb0, (byte)0xc4, (byte)0x42, 
      (byte)0x98, (byte)0xfc, 0x1c, 0x14,
      (byte)0x9a, (byte)0xfb, (byte)0xf4, (byte)0xc8, 
      (byte)0x99, 0x6f, (byte)0xb9, 0x24,
      0x27, (byte)0xae, 0x41, (byte)0xe4, 0x64, (byte)0x9b, (byte)0x93, 
      0x4c,
      (byte)0xa4, (byte)0x95, (byte)0x99, 0x1b, 0x78, 0x52, (byte)0xb8, 
      0x55
   };

   public static final byte[] DEFAULT_LABEL_HASH_SHA384 = {
      0x38, (byte)0xb0, 0x60, (byte)0xa7, 0x51, (byte)0xac, (byte)0x96, 
      0x38,
      0x4c, (byte)0xd9, 0x32, 0x7e, (byte)0xb1, (byte)0xb1, (byte)0xe3, 
      0x6a,
      0x21, (byte)0xfd, (byte)0xb7, 0x11, 0x14, (byte)0xbe, 0x07, 0x43, 
      0x4c,
      0x0c, (byte)0xc7, (byte)0xbf, 0x63, (byte)0xf6, (byte)0xe1, (byte)0xda, 
      0x27,
      0x4e, (byte)0xde, (byte)0xbf, (byte)0xe7, 0x6f, 0x65, (byte)0xfb, 
      (byte)0xd5,
      0x1a, (byte)0xd2, (byte)0xf1, 0x48, (byte)0x98, (byte)0xb9, 0x5b
   };

   public static final byte[] DEFAULT_LABEL_HASH_SHA512 = {
      (byte)0xcf, (byte)0x83, (byte)0xe1, 0x35, 0x7e, (byte)0xef, (byte)0xb8, 
      (byte)0xbd,
      (byte)0xf1, 0x54, 0x28, 0x50, (byte)0xd6, 0x6d, (byte)0x80, 0x07, 
      (byte)0xd6,
      0x20, (byte)0xe4, 0x05, 0x0b, 0x57, 0x15, (byte)0xdc, (byte)0x83, 
      (byte)0xf4,
      (byte)0xa9, 0x21, (byte)0xd3, 0x6c, (byte)0xe9, (byte)0xce, 0x47, 
      (byte)0xd0,
      (byte)0xd1, 0x3c, 0x5d, (byte)0x85, (byte)0xf2, (byte)0xb0, (byte)0xff, 
      (byte)0x83,
      0x18, (byte)0xd2, (byte)0x87, 0x7e, (byte)0xec, 0x2f, 0x63, (byte)0xb9, 
      0x31,
      (byte)0xbd, 0x47, 0x41, 0x7a, (byte)0x81, (byte)0xa5, 0x38, 0x32, 0x7a, 
      (byte)0xf9,
      0x27, (byte)0xda, 0x3e
   };

   /**
    * getDigestInfo returns these DigestInfo prefixes as shared arrays, so callers must not write
    * into them. encodeSignature and verifySignature read the last byte of a prefix as the required
    * message length.
    */
   public static final byte[] MD2_DIGEST_INFO_PREFIX = {
      0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, 
      (byte)0x86,
      (byte)0xF7, 0x0D, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10 };

   public static final byte[] MD5_DIGEST_INFO_PREFIX = {
      0x30, 0x20, 0x30, 0x0C, 0x06, 0x08, 0x2A, (byte)0x86, 0x48, 
      (byte)0x86,
      (byte)0xF7, 0x0D, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10 };

   public static final byte[] SHA1_DIGEST_INFO_PREFIX = {
      0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 
      0x02,
      0x1A, 0x05, 0x00, 0x04, 0x14 };

   public static final byte[] SHA256_DIGEST_INFO_PREFIX = {
      0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 
      0x48,
      0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

   public static final byte[] SHA384_DIGEST_INFO_PREFIX = {
      0x30, 0x41, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 
      0x48,
      0x01, 0x65, 0x03, 0x04, 0x02, 0x02, 0x05, 0x00, 0x04, 0x30 };

   public static final byte[] SHA512_DIGEST_INFO_PREFIX = {
      0x30, 0x51, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 
      0x48,
      0x01, 0x65, 0x03, 0x04, 0x02, 0x03, 0x05, 0x00, 0x04, 0x40 };

   public static final byte[] SHA224_DIGEST_INFO_PREFIX = {
      0x30, 0x2d, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 
      0x48,
      0x01, 0x65, 0x03, 0x04, 0x02, 0x04, 0x05, 0x00, 0x04, 0x1c };

   public static final byte[] RIPEMD160_DIGEST_INFO_PREFIX = {
      0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x24, 0x03, 
      0x02,
      0x01, 0x05, 0x00, 0x04, 0x14 };

   /**
    * The signature code compares this array by reference, so only this exact instance selects the
    * no-prefix layout. In encodeSignature its single byte still takes part in the message-length
    * check.
    */
   public static final byte[] NO_HASH_MARKER = { 0x24 };

   /**
    * This is the shared empty result that decodeBlock starts from.
    */
   public static final byte[] EMPTY_BYTES = {};

   /**
    * Both non-OAEP rejections in decodeBlock use this one message, so a bad block type, short
    * padding and a missing separator all give the same text.
    */
   public static final String decodeErrorMessage = StringDecoder.
      decodeText(0, 126, 89);

   /**
    * Key components are written by setKey, and null means absent. publicKeyOperation needs modulus
    * and publicExponent. privateKeyOperation needs either privateExponent with modulus, or the CRT
    * fields.
    */
   public BigInteger modulus = null;

   public BigInteger publicExponent = null;

   public BigInteger privateExponent = null;

   public BigInteger primeP = null;

   public BigInteger primeQ = null;

   public BigInteger crtCoefficient = null;

   public BigInteger primeExponentP = null;

   public BigInteger primeExponentQ = null;

   /**
    * When true, setKey checks the new key's bit length against keyGroups before storing anything.
    */
   public boolean enforceKeySize = false;


   /**
    * Maps a digest name to its DigestInfo prefix, ignoring case because the name is upper-cased
    * first. A null name returns the same prefix as the first name tested. An unknown name throws
    * CryptoException.
    */
   public static byte[] getDigestInfo(String name)
      throws CryptoException {
      if (name != null)
         name = name.toUpperCase();
      if (name == null ||
      name.equals(StringDecoder.decodeText(143, 4, 62))) {
         return SHA1_DIGEST_INFO_PREFIX;
      }
      else {
         if (name.equals(StringDecoder.
            decodeText(147, 3, 109))) {
            return MD5_DIGEST_INFO_PREFIX;
         }
         else {
            if (name.equals(StringDecoder.
               decodeText(150, 3, 47))) {
               return MD2_DIGEST_INFO_PREFIX;
            }
            else {
               if (name.equals(StringDecoder.
                  decodeText(153, 6, 24))) {
                  return SHA256_DIGEST_INFO_PREFIX;
               }
               else {
                  if (name.equals(StringDecoder.
                     decodeText(159, 6, 50))) {
                     return SHA384_DIGEST_INFO_PREFIX;
                  }
                  else {
                     if (name.equals(StringDecoder.
                        decodeText(165, 6, 60))) {
                        return SHA512_DIGEST_INFO_PREFIX;
                     }
                     else {
                        if (name.equals(StringDecoder.
                           decodeText(171, 6, 2))) {
                           return SHA224_DIGEST_INFO_PREFIX;
                        }
                        else {
                           // Two different names both select the same prefix.
                           if (name.equals(StringDecoder.
                              decodeText(177, 9, 12)) ||
                           name.equals(StringDecoder.
                              decodeText(186, 10, 126))) {
                              return RIPEMD160_DIGEST_INFO_PREFIX;
                           }
                           else {
                              // This name returns NO_HASH_MARKER, which sends encodeSignature and
                              // verifySignature down their no-prefix path.
                              if (name.equals(StringDecoder.
                                 decodeText(196, 7, 98))) {
                                 return NO_HASH_MARKER;
                              }
                              else {
                                 throw new CryptoException(StringDecoder.
                                    decodeText(203, 17, 116));
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Resolves a digest given as a name, through RandomBytes.newCipherEngine, or as a CipherHandle,
    * which is returned as the very same object so its state stays shared with the caller. Null
    * throws NullArgumentException, and any other type throws IllegalArgumentException.
    */
   public static CipherHandle toDigest(Object obj)
      throws CryptoException {
      CipherHandle result = null;
      if (obj == null) {
         throw new NullArgumentException(StringDecoder.
            decodeText(220, 4, 57));
      }
      if (obj instanceof String) {
         result = RandomBytes.newCipherEngine((String) obj);
      }
      else {
         if (obj instanceof CipherHandle) {
            result = (CipherHandle) obj;
         }
         else {
            throw new IllegalArgumentException(StringDecoder.
               decodeText(224, 20, 25));
         }
      }
      return result;
   }

   /**
    * Starts with a single KeySizeRange and a keySize of 1024. setKey replaces keySize with the bit
    * length of the loaded key.
    */
   public RsaEngine() {
      super();
      keyGroups = new KeySizeRange[1];
      keyGroups[0] = new KeySizeRange(384, 4096, 8);
      enforceKeySize = false;
      keySize = 1024;
   }

   /**
    * Undoes encodeBlock: runs the private-key operation, then strips either the OAEP layout or the
    * type-2 layout. With no digest, digestSize stays 20 and a non-empty label is hashed with
    * Sha1Digest. Every malformed block throws CryptoException rather than returning.
    */
   public byte[] decodeBlock(byte[] input, boolean oaepPadding, byte[] label, Object digest, String mgfDigest)
      throws CryptoException {
      byte[] result = EMPTY_BYTES;
      CipherHandle digestEngine = null;
      int digestSize = 20;
      if (oaepPadding) {
         if (input == null) {
            throw new NullArgumentException(StringDecoder.
               decodeText(393, 3, 104));
         }
         if (modulus == null) {
            throw new CryptoException(StringDecoder.
               decodeText(396, 23, 58));
         }
         if (digest != null) {
            digestEngine = toDigest(digest);
            // getBlockLength is divided by 8 to turn it into a byte count.
            digestSize = RandomBytes.getBlockLength(digestEngine) / 8;
         }
         // This rounds the bit length up to whole bytes, so 1023 and 1024 bits both give 128 bytes
         // and 1025 bits gives 129.
         int blockLength = (modulus.bitLength() + 7) / 8;
         // The block needs room for a leading byte, the seed, the label hash and the 0x01
         // separator; with a 20-byte digest that is at least 42 bytes.
         if (blockLength < 2 * digestSize + 2) {
            throw new CryptoException(StringDecoder.
               decodeText(419, 18, 18));
         }
         // privateKeyOperation drops leading zero bytes, so the result is right-aligned into a
         // full-length block, which restores the leading zero byte.
         byte[] rem = privateKeyOperation(input);
         if (rem.length > blockLength) {
            throw new CryptoException(StringDecoder.
               decodeText(437, 27, 17));
         }
         byte[] block = new byte[blockLength];
         System.arraycopy(rem, 0, block, blockLength - rem.length,
            rem.length);
         Mgf1 kdf = new Mgf1();
         // When mgfDigest is empty, Mgf1 keeps its own default. A failure while setting it is
         // rethrown as CryptoException with the same message.
         if (!HeaderEncoder.isEmptyString(mgfDigest)) {
            try {
               kdf.setAlgorithm(mgfDigest);
            }
            catch (Exception ex) {
               throw new CryptoException(ex.getMessage());
            }
         }
         // After the leading byte and the seed, the rest of the block is the masked data block;
         // for a 128-byte block and a 20-byte digest that is 107 bytes.
         byte[] maskedDB = new byte[blockLength - digestSize - 1];
         System.arraycopy(block, digestSize + 1, maskedDB, 0,
            maskedDB.length);

         // The masks are removed in the reverse of encodeBlock's order: the seed mask comes from
         // maskedDB, and the recovered seed then yields the data-block mask.
         byte[] seedMask = kdf.derive(maskedDB, digestSize);
         byte[] seed = new byte[digestSize];
         for (int i = 0; i < digestSize; ++i) {
            seed[i] = (byte) (block[i + 1] ^ seedMask[i]);
         }

         byte[] db = kdf.derive(seed, maskedDB.length);
         for (int i = 0; i < maskedDB.length; ++i) {
            maskedDB[i] ^= db[i];
         }
         // t gathers every failure as a non-zero bit: a non-zero leading byte, any label-hash
         // mismatch and a wrong separator. It is tested once at the end, so all checks run before
         // any exception.
         int t = block[0];
         byte[] labelHash = null;

         // The default table is chosen by digest size, and any size other than 28, 32, 48 or 64
         // takes the 20-byte table.
         if (label == null || label.length <= 0) {
            if (digestSize == 20) {
               labelHash = DEFAULT_LABEL_HASH_SHA1;
            }
            else {
               if (digestSize == 28) {
                  labelHash = DEFAULT_LABEL_HASH_SHA224;
               }
               else {
                  if (digestSize == 32) {
                     labelHash = DEFAULT_LABEL_HASH_SHA256;
                  }
                  else {
                     if (digestSize == 48) {
                        labelHash = DEFAULT_LABEL_HASH_SHA384;
                     }
                     else {
                        if (digestSize == 64) {
                           labelHash =
                           DEFAULT_LABEL_HASH_SHA512;
                        }
                        else {
                           labelHash =
                           DEFAULT_LABEL_HASH_SHA1;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (digestEngine != null) {
               labelHash = digestEngine.processAll(label);
            }
            else {
               labelHash = new Sha1Digest().processAll(label);
            }
         }

         for (int i = 0; i < digestSize; ++i) {
            t |= labelHash[i] ^ maskedDB[i];
         }

         // This skips the zero padding after the label hash, stopping at the last index so start
         // stays inside the array.
         int start = digestSize;
         while ((start < maskedDB.length - 1) &&
         (maskedDB[start] == 0)) {
            ++start;
         }
         // The byte at start must be 0x01, since XOR with 1 gives zero only for that value.
         t |= maskedDB[start] ^ 1;
         if (t != 0) {
            throw new CryptoException(StringDecoder.
               decodeText(464, 27, 4));
         }
         // The message is everything after the separator; with 107 bytes of data and start at 50
         // it is 56 bytes.
         result = new byte[maskedDB.length - start - 1];
         System.arraycopy(maskedDB, start + 1, result, 0, result.length);
      }
      else {
         if (input == null) {
            throw new NullArgumentException(StringDecoder.
               decodeText(491, 3, 32));
         }
         if (modulus == null) {
            throw new CryptoException(StringDecoder.
               decodeText(494, 23, 32));
         }
         int blockLength = (modulus.bitLength() + 7) / 8;
         // A type-2 block needs at least 11 bytes: the type byte, at least eight padding bytes,
         // the zero separator and the leading zero.
         if (blockLength < 11) {
            throw new CryptoException(StringDecoder.
               decodeText(517, 37, 3));
         }
         // The leading zero of the block is stripped by privateKeyOperation, so rem[0] is the
         // block type byte.
         byte[] rem = privateKeyOperation(input);
         if (rem.length > blockLength) {
            throw new CryptoException(StringDecoder.
               decodeText(554, 27, 86));
         }
         byte badType = 0;
         if ((rem[0] & 0xFF) > 2) {
            badType = 1;
         }
         // This scans for the zero separator after the type byte. For example, a type byte, eight
         // non-zero bytes and a zero at index 9 gives start 9, the smallest accepted value.
         int start = 1;
         while ((start < rem.length) && (rem[start] != 0)) {
            ++start;
         }
         if ((badType != 0) || (start < 9)) {
            throw new CryptoException(decodeErrorMessage);
         }
         // If no zero byte is found, start equals rem.length, so there is no message boundary.
         if (start == rem.length) {
            throw new CryptoException(decodeErrorMessage);
         }
         result = new byte[rem.length - start - 1];
         System.arraycopy(rem, start + 1, result,
            0, result.length);
      }
      return result;
   }

   /**
    * Builds either an OAEP-style block or a type-2 block at the modulus byte length and runs the
    * public-key operation on it. With no digest, digestSize defaults to 20 and a non-empty label
    * is hashed with Sha1Digest.
    */
   public byte[] encodeBlock(byte[] input, boolean oaepPadding, byte[] label, Object digest, String mgfDigest)
      throws CryptoException {

      byte[] result = null;
      CipherHandle digestEngine = null;
      int digestSize = 20;
      if (oaepPadding) {
         if (input == null) {
            throw new NullArgumentException(StringDecoder.
               decodeText(581, 3, 53));
         }
         if (modulus == null) {
            throw new CryptoException(StringDecoder.
               decodeText(584, 23, 1));
         }
         if (digest != null) {
            digestEngine = toDigest(digest);
            digestSize = RandomBytes.getBlockLength(digestEngine) / 8;
         }
         int blockLength = (modulus.bitLength() + 7) / 8;
         // The longest message allowed is blockLength - 2 * digestSize - 2 bytes; for a 128-byte
         // block and a 20-byte digest that is 86 bytes.
         if (input.length > blockLength - 2 * digestSize - 2) {
            throw new CryptoException(StringDecoder.
               decodeText(607, 17, 105));
         }
         byte[] db = new byte[blockLength - digestSize - 1];
         byte[] labelHash = null;
         if (label == null || label.length <= 0) {
            if (digestSize == 20) {
               labelHash = DEFAULT_LABEL_HASH_SHA1;
            }
            else {
               if (digestSize == 28) {
                  labelHash = DEFAULT_LABEL_HASH_SHA224;
               }
               else {
                  if (digestSize == 32) {
                     labelHash = DEFAULT_LABEL_HASH_SHA256;
                  }
                  else {
                     if (digestSize == 48) {
                        labelHash = DEFAULT_LABEL_HASH_SHA384;
                     }
                     else {
                        if (digestSize == 64) {
                           labelHash =
                           DEFAULT_LABEL_HASH_SHA512;
                        }
                        else {
                           labelHash =
                           DEFAULT_LABEL_HASH_SHA1;
                        }
                     }
                  }
               }
            }
         }
         else {
            if (digestEngine != null) {
               labelHash = digestEngine.processAll(label);
            }
            else {
               labelHash = new Sha1Digest().processAll(label);
            }
         }
         System.arraycopy(labelHash, 0, db, 0,
            labelHash.length);
         // start is the index of the 0x01 separator: the label hash comes first, then zeros, then
         // the separator, with the message ending exactly at the end of db. For a 128-byte block,
         // a 20-byte digest and a 10-byte input, start = 20 + 76 = 96, and the message fills
         // indices 97 to 106 of the 107-byte db.
         int start =
            digestSize +
            (blockLength - input.length - 2 * digestSize - 2);
         db[start] = 1;
         System.arraycopy(input, 0, db, start + 1,
            input.length);
         Mgf1 kdf = new Mgf1();
         if (!HeaderEncoder.isEmptyString(mgfDigest)) {
            try {
               kdf.setAlgorithm(mgfDigest);
            }
            catch (Exception ex) {
               throw new CryptoException(ex.getMessage());
            }
         }
         // The random seed masks db, and then the masked db masks the seed; decodeBlock depends on
         // this order.
         byte[] seed = RandomBytes.randomBytes(digestSize);
         byte[] seedMask = kdf.derive(seed, db.length);
         for (int i = 0; i < db.length; ++i) {
            db[i] ^= seedMask[i];
         }
         byte[] dbMask = kdf.derive(db, digestSize);
         for (int i = 0; i < digestSize; ++i) {
            seed[i] ^= dbMask[i];
         }
         // rem[0] stays zero, so the integer is below 2^(8*(blockLength-1)) and therefore below
         // the modulus.
         byte[] rem = new byte[blockLength];
         System.arraycopy(seed, 0, rem, 1, digestSize);
         System.arraycopy(db, 0, rem, digestSize + 1, db.length);
         result = publicKeyOperation(rem);
      }
      else {
         if (input == null) {
            throw new NullArgumentException(StringDecoder.
               decodeText(624, 3, 116));
         }
         if (modulus == null) {
            throw new CryptoException(StringDecoder.
               decodeText(627, 23, 47));
         }
         int blockLength = (modulus.bitLength() + 7) / 8;
         if (input.length > blockLength - 11) {
            throw new CryptoException(StringDecoder.
               decodeText(650, 17, 106));
         }
         // The type-2 layout is 0x00 0x02, then non-zero random filler, then 0x00 and the message.
         // For a 128-byte block and a 20-byte input, the filler is indices 2 to 106, the zero is
         // at 107 and the message fills 108 to 127.
         byte[] rem = new byte[blockLength];
         rem[1] = 2;
         RandomBytes.fillNonZeroRandom(rem, 2,
            blockLength - input.length - 3);
         // Any zero left in the filler is changed to 1, so the only zero after the type byte is
         // the separator.
         for (int i = 2; i < blockLength - input.length - 1; ++i) {
            if (rem[i] == 0) {
               rem[i] = 1;
            }
         }
         System.arraycopy(input, 0, rem, blockLength - input.length,
            input.length);
         result = publicKeyOperation(rem);
      }
      return result;
   }

   /**
    * Loads key material from keyParts after these checks, in order: the first value is present and
    * non-zero, at least one of two further values is present, and each value present is non-zero.
    * Fields assigned only when a part is supplied keep their earlier values if it is not supplied.
    * Missing CRT exponents are derived as privateExponent mod (prime - 1), and the coefficient as
    * primeQ.modInverse(primeP), which throws ArithmeticException if no inverse exists.
    */
   public void setKey(RsaKeyParts keyParts)
      throws CryptoException {
      BigInteger mod = null;
      BigInteger pub = null;
      BigInteger key = null;
      if (keyParts.publicExponent != null) {
         if (!(mod = new BigInteger(1,
            keyParts.publicExponent)).equals(BigInteger.ZERO)) {
            if (keyParts.modulus != null ||
            keyParts.crtCoeff != null) {
               if (keyParts.modulus != null) {
                  if ((pub = new BigInteger(1, keyParts.modulus)).
                     equals(BigInteger.ZERO)) {
                     throw new CryptoException(StringDecoder.
                        decodeText(811, 47, 46));
                  }

               }
               if (keyParts.crtCoeff != null) {
                  if ((key = new BigInteger(1,
                     keyParts.crtCoeff)).equals(BigInteger.ZERO)) {
                     throw new CryptoException(StringDecoder.
                        decodeText(858, 39, 13));
                  }
               }
               if (enforceKeySize &&
               !RandomBytes.isValidKeyLength(keyGroups, mod.
                  bitLength())) {
                  RandomBytes.throwKeySizeError(keyGroups);
                  // the key size is rejected either way
                  throw null;
               }
               // keySize becomes the bit length of the value stored into modulus, and
               // publicKeyOperation pads to keySize / 8 bytes.
               keySize = mod.bitLength();
               modulus = mod;
               publicExponent = pub;
               privateExponent = key;
               if (keyParts.privateExponent != null &&
               keyParts.privateExponent.length > 0) {
                  primeP =
                     new BigInteger(1,
                     keyParts.privateExponent);
               }
               if (keyParts.primeP != null &&
               keyParts.primeP.length > 0) {
                  primeQ = new BigInteger(1, keyParts.primeP);
               }
               if (keyParts.primeQ != null &&
               keyParts.primeQ.length > 0) {
                  primeExponentP =
                     new BigInteger(1, keyParts.primeQ);
               }
               else {
                  // This derivation reads fields assigned just above, so it only runs when both
                  // are set at this point.
                  if (privateExponent != null &&
                  primeP != null) {
                     primeExponentP =
                        privateExponent.
                           mod(primeP.subtract(BigInteger.ONE));
                  }
               }
               if (keyParts.expQ != null &&
               keyParts.expQ.length > 0) {
                  primeExponentQ = new BigInteger(1, keyParts.expQ);
               }
               else {
                  if (privateExponent != null &&
                  primeQ != null) {
                     primeExponentQ =
                        privateExponent.
                           mod(primeQ.subtract(BigInteger.ONE));
                  }
               }
               if (keyParts.expP != null &&
               keyParts.expP.length > 0) {
                  crtCoefficient = new BigInteger(1, keyParts.expP);
               }
               else {
                  if (primeP != null && primeQ != null) {
                     crtCoefficient = primeQ.modInverse(primeP);
                  }
               }
            }
            else {
               throw new CryptoException(StringDecoder.
                  decodeText(744, 67, 1));
            }
         }
         else {
            throw new CryptoException(StringDecoder.
               decodeText(698, 46, 52));
         }
      }
      else {
         throw new CryptoException(StringDecoder.
            decodeText(667, 31, 53));
      }
   }

   /**
    * With oaepPadding, this hands over to oaepMatches, passing digestName as the digest and
    * digestSize as the salt length. Otherwise it checks a type-1 block and returns false on any
    * mismatch. Missing input, a wrong message length or a short modulus throw instead.
    */
   public boolean verifySignature(byte[] message, String digestName, byte[] signature, boolean oaepPadding, String mgfDigest, int digestSize, boolean checkDigestInfo)
      throws CryptoException {
      if (oaepPadding == true) {
         return oaepMatches(message, digestName, mgfDigest, signature,
            digestSize);
      }
      else {
         // The digest name is resolved before the null checks, so an unknown name throws first.
         byte[] digestInfoPrefix = getDigestInfo(digestName);
         if (message == null)
            throw new NullArgumentException(StringDecoder.
               decodeText(1155, 7, 82));
         if (signature == null)
            throw new NullArgumentException(StringDecoder.
               decodeText(1162, 12, 33));
         if (message.length !=
         digestInfoPrefix[digestInfoPrefix.length - 1])
            throw new CryptoException(StringDecoder.
               decodeText(1174, 18, 101));
         if (modulus == null)
            throw new CryptoException(StringDecoder.
               decodeText(1192, 23, 61));
         int blockLength = (modulus.bitLength() + 7) / 8;
         if (blockLength < digestInfoPrefix.length +
         message.length + 11)
            throw new CryptoException(StringDecoder.
               decodeText(1215, 37, 84));
         // publicKeyOperation pads only to keySize / 8 bytes, so the result is padded again to the
         // full block length before bytes are indexed.
         byte[] em = padToLength(publicKeyOperation(signature),
            blockLength);
         if (em[0] != 0 || em[1] != 1) {
            return false;
         }
         // This is the index of the zero byte that ends the 0xff run. For a 128-byte block, a
         // 15-byte prefix and a 20-byte message it is 92: 0xff at 2 to 91, zero at 92, the prefix
         // at 93 to 107 and the message at 108 to 127.
         int nullOffset = blockLength - digestInfoPrefix.length -
            message.length - 1;
         for (int i = 2; i < nullOffset; ++i) {
            if (em[i] != (byte) 0xff) {
               return false;
            }
         }
         // When checkDigestInfo is false or the no-hash marker was chosen, the separator and
         // prefix bytes are not compared, and the offset still steps past them to reach the
         // message.
         if (checkDigestInfo &&
         digestInfoPrefix != NO_HASH_MARKER) {
            if (em[nullOffset] != 0)
               return false;
            nullOffset++;
            for (int i = 0; i < digestInfoPrefix.length; ++i) {
               if (digestInfoPrefix[i] !=
               em[nullOffset + i]) {
                  return false;
               }
            }
         }
         else { ++nullOffset;
         }
         int start = nullOffset + digestInfoPrefix.length;
         for (int i = 0; i < message.length; ++i) {
            if (em[start + i] != message[i]) {
               return false;
            }
         }
         return true;
      }
   }

   /**
    * Raises the input, read as an unsigned integer, to publicExponent mod modulus. A shorter
    * result is left-padded with zeros to keySize / 8 bytes, and a longer one is returned as it is.
    * Because of integer division, a 1023-bit keySize pads to 127 bytes, so block-based callers pad
    * again.
    */
   public final byte[] publicKeyOperation(byte[] input)
      throws CryptoException {
      if (modulus == null || publicExponent == null) {
         throw new CryptoException(StringDecoder.
            decodeText(244, 49, 44));
      }
      BigInteger src = new BigInteger(1, input);
      BigInteger result = src.modPow(publicExponent, modulus);
      byte[] data = RandomBytes.toUnsignedBytes(result);
      byte[] dst;
      if (data.length < keySize / 8) {
         dst = new byte[keySize / 8];
         System.arraycopy(data, 0, dst,
            dst.length - data.length, data.length);
      }
      else {
         dst = data;
      }
      return dst;
   }

   /**
    * Applies the private exponent, choosing the CRT path when both prime exponents, both primes
    * and the coefficient are all set, and plain modPow otherwise. The first check only requires
    * one of the two groups to be partly complete, so the later throw catches, for example, primes
    * and coefficient present but exponents and privateExponent missing.
    */
   public final byte[] privateKeyOperation(byte[] input)
      throws CryptoException {
      if (((privateExponent == null || modulus == null) &&
      (primeP == null || primeQ == null || crtCoefficient == null))) {
         throw new CryptoException(StringDecoder.
            decodeText(293, 50, 97));
      }
      BigInteger src = new BigInteger(1, input);
      BigInteger result = null;
      if (primeExponentP != null && primeExponentQ != null &&
      primeP != null && primeQ != null && crtCoefficient != null) {
         BigInteger vp = src.modPow(primeExponentP, primeP);
         BigInteger vq =
            src.modPow(primeExponentQ, primeQ);
         // CRT recombination is ((vp - vq) * coefficient mod primeP) * primeQ + vq. BigInteger.mod
         // gives a non-negative value even when vp - vq is negative.
         BigInteger value = vp.subtract(vq);
         value = value.multiply(crtCoefficient);
         value = value.mod(primeP);
         value = value.multiply(primeQ);
         value = value.add(vq);
         result = value;
      }
      else {
         if (privateExponent != null && modulus != null) {
            result = src.modPow(privateExponent, modulus);
         }
         else {
            throw new CryptoException(StringDecoder.
               decodeText(343, 50, 70));
         }
      }
      // toByteArray can add one leading zero sign byte, and removing it gives the minimal unsigned
      // form, so results can be shorter than a block and a zero result becomes an empty array.
      byte[] rem = result.toByteArray();
      if (rem[0] == 0) {
         byte[] tmp = new byte[rem.length - 1];
         System.arraycopy(rem, 1, tmp, 0, tmp.length);
         rem = tmp;
      }
      return rem;
   }

   /**
    * Builds a type-1 block, 0x00 0x01, then 0xff bytes, a zero, the prefix and the message, and
    * returns the private-key result padded to the block length. An empty prefix skips the length
    * check but still uses the prefix layout.
    */
   public final byte[] encodeSignature(byte[] message, byte[] digestInfoPrefix)
      throws CryptoException {
      if (message == null) {
         throw new NullArgumentException(StringDecoder.
            decodeText(897, 7, 93));
      }
      if (digestInfoPrefix.length > 0 &&
      message.length != digestInfoPrefix[digestInfoPrefix.length - 1]) {
         throw new CryptoException(StringDecoder.
         decodeText(904, 18, 77));
      }
      if (modulus == null)
         throw new CryptoException(StringDecoder.
            decodeText(922, 23, 73));
      int blockLength = (modulus.bitLength() + 7) / 8;
      if (blockLength < digestInfoPrefix.length +
      message.length + 11) {
         throw new CryptoException(StringDecoder.
            decodeText(945, 34, 5));
      }
      byte[] rem = new byte[blockLength];
      rem[1] = 1;
      if (digestInfoPrefix != NO_HASH_MARKER) {
         // With a prefix, the 0xff run ends one byte before nullOffset, leaving a zero there. For
         // 128 bytes, a 15-byte prefix and a 20-byte message, nullOffset is 93: 0xff at 2 to 91,
         // zero at 92. This is the same layout that verifySignature checks.
         int nullOffset = blockLength - digestInfoPrefix.length -
            message.length;
         for (int i = 2; i < nullOffset - 1; ++i) {
            rem[i] = (byte) 0xff;
         }
         System.arraycopy(digestInfoPrefix, 0, rem, nullOffset,
            digestInfoPrefix.length);
         System.arraycopy(message, 0, rem,
            nullOffset + digestInfoPrefix.length, message.length);
      }
      else {
         // Without a prefix, the message sits right after the zero. For 128 bytes and a 36-byte
         // message, nullOffset is 89: 0xff at 2 to 90, zero at 91, message at 92 to 127.
         int nullOffset = blockLength - message.length - 3;
         for (int i = 2; i < nullOffset + 2; ++i) {
            rem[i] = (byte) 0xff;
         }
         System.arraycopy(message, 0, rem,
            nullOffset + 3, message.length);
      }
      return padToLength(privateKeyOperation(rem), blockLength);
   }

   /**
    * Left-pads with zeros up to length. It never truncates, and returns the same array when it is
    * already long enough.
    */
   public final byte[] padToLength(byte[] input, int length) {
      if (input.length < length) {
         byte[] temp = new byte[length];
         System.arraycopy(input, 0, temp,
            length - input.length, input.length);
         return temp;
      }
      return input;
   }

   /**
    * Hashes eight zero bytes, m and a random salt together, then builds db as zeros, 0x01 and the
    * salt, masked by Mgf1 output derived from that hash. The encoding is the masked db, the hash
    * and 0xbc, and it is signed with privateKeyOperation. A null or empty mgf or a null m throws
    * NullArgumentException.
    */
   public final byte[] oaepEncode(byte[] m, Object mdf, String mgf, int sLen)
      throws CryptoException {
      if (mgf == null || mgf.length() == 0) {
         throw new NullArgumentException(StringDecoder.
            decodeText(979, 11, 107));
      }
      if (m == null) {
         throw new NullArgumentException(StringDecoder.
            decodeText(990, 7, 51));
      }
      if (modulus == null) {
         throw new CryptoException(StringDecoder.
            decodeText(997, 23, 62));
      }
      // The encoding covers one bit fewer than the modulus: a 1024-bit modulus gives 1023 bits and
      // 128 bytes, and a 1025-bit modulus gives 1024 bits and still 128 bytes.
      int modBits = modulus.bitLength() - 1;
      CipherHandle digest = toDigest(mdf);
      int emLen = (modBits + 7) / 8;
      // A negative sLen means the salt length equals the digest's byte length.
      if (sLen < 0) {
         sLen = RandomBytes.getBlockLength(digest) / 8;
      }
      if (emLen < m.length + sLen + 2) {
         throw new CryptoException(StringDecoder.
            decodeText(1020, 34, 23));
      }
      byte[] salt = new byte[0];
      if (sLen > 0) {
         salt = RandomBytes.randomBytes(sLen);
      }
      byte[] H = new byte[m.length];
      byte[] M2 =
      { 0, 0, 0, 0, 0, 0, 0, 0 };
      digest.update(M2, 0, M2.length);
      System.arraycopy(M2, 0, H, 0, M2.length);
      digest.update(m, 0, m.length);
      System.arraycopy(m, 0, H, 0, m.length);
      digest.doFinal(salt, 0, salt.length);
      byte[] H_ = digest.output;
      int maskLen = emLen - m.length - 1;
      Mgf1 kdf = new Mgf1();
      try {
         kdf.setAlgorithm(mgf);
      }
      catch (Exception ex) {
         throw new CryptoException(ex.getMessage());
      }
      byte[] dbMask = kdf.derive(H_, maskLen);
      byte[] db = new byte[maskLen];
      // The 0x01 marker sits just before the salt, which fills the last sLen bytes of db.
      db[maskLen - sLen - 1] = 1;
      System.arraycopy(salt, 0, db, maskLen - sLen, sLen);
      for (int i = 0; i != maskLen; i++) {
         db[i] ^= dbMask[i];
      }
      // clear the bits above the top bit of the modulus
      int off = modulus.bitLength() - 1 & 7;
      if (off > 0) {
         db[0] &= (byte) (255 >> 8 - off);
      }

      byte[] EM = new byte[maskLen + H_.length + 1];
      System.arraycopy(db, 0, EM, 0, maskLen);
      System.arraycopy(H_, 0, EM, maskLen, H_.length);
      EM[EM.length - 1] = (byte) 0xbc;
      return padToLength(privateKeyOperation(EM),
         (modulus.bitLength() + 7) / 8);
   }

   /**
    * Checks a signature produced by oaepEncode. A null argument, an empty mgfDigest, a missing
    * modulus or a wrong signature length throw, while every later mismatch returns false. A
    * negative sLen again means the digest's byte length.
    */
   public final boolean oaepMatches(byte[] m, Object mdf, String mgfDigest, byte[] signature, int sLen)
      throws CryptoException {
      if (m == null) {
         throw new NullArgumentException(StringDecoder.
            decodeText(1084, 7, 95));
      }
      if (signature == null) {
         throw new NullArgumentException(StringDecoder.
            decodeText(1091, 12, 89));
      }
      if (mgfDigest == null || mgfDigest.length() == 0) {
         throw new NullArgumentException(StringDecoder.
            decodeText(1103, 11, 30));
      }
      if (modulus == null) {
         throw new CryptoException(StringDecoder.
            decodeText(1114, 23, 22));
      }
      int emLen = (modulus.bitLength() + 7) / 8;
      // The signature must be exactly the modulus byte length; any other length throws instead of
      // returning false.
      if (signature.length != emLen) {
         throw new CryptoException(StringDecoder.
            decodeText(1137, 18, 89));
      }
      byte[] em = publicKeyOperation(signature);
      em = padToLength(em, emLen);
      int emBits = modulus.bitLength() - 1;
      CipherHandle digest = toDigest(mdf);
      int hLen = m.length;
      int encodedLen = (emBits + 7) / 8;
      if (sLen < 0) {
         sLen = RandomBytes.getBlockLength(digest) / 8;
      }

      if (encodedLen < m.length + sLen + 2) {
         return false;
      }
      // The encoding must end with the 0xbc trailer that oaepEncode writes.
      if (em[em.length - 1] != (byte) 0xbc) {
         return false;
      }
      int maskLen = encodedLen - hLen - 1;
      byte[] maskedDB = new byte[maskLen];
      byte[] H = new byte[hLen];
      System.arraycopy(em, 0, maskedDB, 0, maskedDB.length);
      System.arraycopy(em, maskedDB.length, H, 0, H.length);
      int off = modulus.bitLength() - 1 & 7;
      // Any bit of the first byte at or above position off must be zero; when off is 0, the whole
      // first byte must be zero.
      if ((em[0] & 255 << off) != 0) {
         return false;
      }

      Mgf1 kdf = new Mgf1();
      try {
         kdf.setAlgorithm(mgfDigest);
      }
      catch (Exception ex) {
         throw new CryptoException(ex.getMessage());
      }

      byte[] dbMask = kdf.derive(H, maskedDB.length);
      byte[] db = new byte[maskedDB.length];
      for (int i = 0; i != db.length; i++) {
         db[i] = (byte) (maskedDB[i] ^ dbMask[i]);
      }

      if (off > 0) {
         db[0] &= (byte) (255 >> 8 - off);
      }

      // Everything before the 0x01 marker must be zero. The loop stops at the last index, and the
      // check below then requires that byte to be the marker.
      int start = 0;
      for (; start < db.length - 1; ++start) {
         if (db[start] == 1) {
            break;
         }
         if (db[start] != 0) {
            return false;
         }
      }

      if (db[start] != 1) {
         return false;
      }
      // With a positive sLen, exactly sLen bytes must follow the marker; the salt is then read
      // from the end of db.
      if (sLen > 0 && db.length - (start + 1) != sLen) {
         return false;
      }

      byte[] salt = new byte[sLen];
      System.arraycopy(db, db.length - sLen,
         salt, 0, salt.length);
      byte[] M2 = {
         0, 0, 0, 0, 0, 0, 0, 0
      };
      byte[] mDash = new byte[m.length];
      // The digest is reset before hashing the zeros, m and the salt, so earlier use of a shared
      // CipherHandle does not affect the result.
      digest.init();
      digest.update(M2, 0, M2.length);
      System.arraycopy(M2, 0, mDash, 0, M2.length);
      digest.update(m, 0, m.length);
      System.arraycopy(m, 0, mDash, 0, m.length);
      digest.doFinal(salt, 0, salt.length);
      byte[] H_ = digest.output;

      // The loop does not break on a mismatch, so every byte of the stored hash is compared with
      // the recomputed one.
      boolean ok = true;
      for (int i = 0; i != H.length; i++) {
         if (H[i] != H_[i]) {
            ok = false;
         }
      }
      return ok;
   }

}
