/*
 * Reads a PKCS#12-style container and serves its certificates and private keys by alias. load
 * turns the input into raw bytes and calls parseContentInfo, which walks the outer content and its
 * safe-contents list. Each bag list goes to parseSafeBags, which decrypts encrypted contents
 * through decryptWithFallback and decrypt as it goes. Certificates go into the inherited entries
 * list and key bags into entries2. Key bags are kept undecrypted until size2 or getPrivateKey
 * needs them, and all decryption uses the password held in location, so load must run before any
 * lookup.
 */
package app.text;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

public class Pkcs12Store extends CertificateKeyStore2
{
  /**
   * Last key algorithm identifier seen; size2 and getPrivateKey overwrite it each time they read a
   * key.
   */
  public String keyType = "";
  /**
   * Key records from parseSafeBags, in bag order. A record has either left (an encrypted key bag)
   * or right (a plain key bag) set, never both.
   */
  public Vector entries2 = new Vector();
  /**
   * When true, findEntry returns the first key record for any alias that has no exact match.
   * containsEntry is then true for every alias once a key exists.
   */
  public boolean fallbackEnabled = false;

  public Pkcs12Store(boolean fallbackEnabled) {
    this.fallbackEnabled = fallbackEnabled;
  }

  public Pkcs12Store() {
  }

  @Override
  public void load(int kind, byte[] data, String pass) {
    // The password is kept in location, and decrypt reads it from there on every call, including
    // later key lookups.
    this.location = pass;
    HeaderEncoder.copyBytes(data);
    this.type = kind;
    // Kind 2 means data is cut at its terminating NUL and passed to KeyCodec2.readFileBytes, whose
    // result replaces it. A null or empty result leaves the store empty without an error.
    if (kind == 2) {
      data = KeyCodec2.readFileBytes(HeaderEncoder.trimNullTerminated(data));
      if (data == null || data.length == 0)
        return; 
    } else if (data.length == 0) {
      return; 
    }
    // Input with no high byte is converted with encodeWithModeRange mode 1 before parsing; input
    // that has one is parsed as it is.
    if (!HeaderEncoder.containsHighByte(data))
      data = HeaderEncoder.encodeWithModeRange(1, data, 0, data.length); 
    try {
      parseContentInfo(data);
    } catch (CodecException e) {
      // Parse failures are rethrown as a new CodecException that wraps the original as its cause.
      throw new CodecException(e, ConfigStringDecryptor.formatIntTripleAlt2(0, 87, 19));
    } 
  }

  @Override
  public String getKeyFingerprint(String alias, byte[] value) {
    Cookie2 match = null;
    for (int i = 0; i < this.entries.size(); i++) {
      Cookie2 entry = (Cookie2)this.entries.get(i);
      // Both sides are normalized before the substring test, so the comparison ignores whatever
      // normalizeAttributes strips.
      if (alias.equals("*") || KeyCodec2.normalizeAttributes(CertificateKeyStore2.getAlias(entry.owner)).indexOf(KeyCodec2.normalizeAttributes(alias)) > -1)
        match = entry; 
      if (HeaderEncoder.bytesEqual(value, getEncoded(entry.owner)))
        match = entry; 
    } 
    if (match == null)
      return ""; 
    ASN1AnyCodec cert = match.owner;
    return KeyCodec2.normalizeAttributes(getAlias(cert));
  }

  @Override
  public boolean containsEntry(String alias) {
    return (findEntry(alias) != null);
  }

  @Override
  public String getProperty(String alias) {
    AddressRecord record = findEntry(alias);
    return (record == null) ? "" : record.value;
  }

  @Override
  public int size2() {
    if (this.entries2.size() > 0) {
      AddressRecord record = (AddressRecord)this.entries2.get(0);
      LeftStage bag = record.left;
      EncodedMessage keyInfo = record.right;
      if (bag != null) {
        SuffixStage algorithm = bag.suffix;
        String tech = algorithm.tagCodec.oid;
        CodecStage params = algorithm.bodyCodec;
        byte[] decrypted = decryptWithFallback(bag.body.buffer, tech, params);
        keyInfo = new EncodedMessage();
        keyInfo.parse(decrypted);
      }
      this.keyType = keyInfo.body.tagCodec.oid;
      if (this.keyType.equals(StringConstants.constant03)) {
        return 1;
      }
      if (this.keyType.equals(StringConstants.constant01)) {
        return 2;
      }
      if (this.keyType.equals(StringConstants.constant15)) {
        return 3;
      }
      if (this.keyType.equals(StringConstants.constant23) || this
        .keyType.equals(StringConstants.constant24)) {
        return 4;
      }
    } 
    return -1;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {
    AddressRecord record = findEntry(alias);
    if (record != null) {
      byte[] decrypted = null;
      EncodedMessage keyInfo = null;
      try {
        LeftStage bag = record.left;
        if (bag != null) {
          SuffixStage algorithm = bag.suffix;
          String tech = algorithm.tagCodec.oid;
          CodecStage params = algorithm.bodyCodec;
          decrypted = decryptWithFallback(bag.body.buffer, tech, params);
        } else {
          keyInfo = record.right;
          decrypted = keyInfo.toBytes();
        } 
        // keyInfo is still null only for an encrypted bag, whose decrypted bytes must now be
        // parsed. A plain bag reuses its already parsed record.
        if (keyInfo == null) {
          keyInfo = new EncodedMessage();
          keyInfo.parse(decrypted);
        } 
        this.keyType = keyInfo.body.tagCodec.oid;
        if (this.keyType.equals(StringConstants.constant03)) {
          // The key body holds the eight RSA CRT integers in order. Each is read as an unsigned
          // magnitude, so a leading zero byte does not make it negative.
          ExtensionList rsaKey = new ExtensionList();
          rsaKey.parse(keyInfo.trailer.buffer);
          BigInteger modulus = new BigInteger(1, rsaKey.entry1.buffer);
          BigInteger publicExponent = new BigInteger(1, rsaKey.entry2.buffer);
          BigInteger privateExponent = new BigInteger(1, rsaKey.entry3.buffer);
          BigInteger primeP = new BigInteger(1, rsaKey.entry4.buffer);
          BigInteger primeQ = new BigInteger(1, rsaKey.entry5.buffer);
          BigInteger primeExponentP = new BigInteger(1, rsaKey.entry6.buffer);
          BigInteger primeExponentQ = new BigInteger(1, rsaKey.entry7.buffer);
          BigInteger crtCoefficient = new BigInteger(1, rsaKey.entry8.buffer);
          RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient);
          return KeyCodec2.getKeyFactory(ConfigStringDecryptor.formatIntTripleAlt2(682, 3, 101)).generatePrivate(spec);
        }  if (this.keyType.equals(StringConstants.constant01)) {
          // DSA domain parameters p, q and g come from the algorithm identifier's parameters, and
          // only the private value x comes from the key body.
          DsaPrivateKey dsaParams = new DsaPrivateKey();
          dsaParams.parse(keyInfo.body.bodyCodec.toBytes());
          ASN1IntegerCodec privateValue = new ASN1IntegerCodec();
          privateValue.parse(keyInfo.trailer.buffer);
          BigInteger x = new BigInteger(1, privateValue.buffer);
          BigInteger p = new BigInteger(1, dsaParams.prime.buffer);
          BigInteger q = new BigInteger(1, dsaParams.subprime.buffer);
          BigInteger g = new BigInteger(1, dsaParams.generator.buffer);
          DSAPrivateKeySpec spec = new DSAPrivateKeySpec(x, p, q, g);
          return KeyCodec2.getKeyFactory(ConfigStringDecryptor.formatIntTripleAlt2(685, 3, 93)).generatePrivate(spec);
        }  if (this.keyType.equals(StringConstants.constant15)) {
          // Types 3 and 4 are handed whole to KeyCodec2 as type 3 or 4 material and decoded with
          // the password field, not with location.
          KeyMaterial material = new KeyMaterial();
          KeyCodec2.loadKeyWithType(material, 3, decrypted);
          return KeyCodec2.decodeKey(material, this.password).privateKey;
        }  if (this.keyType.equals(StringConstants.constant23) || this.keyType
          .equals(StringConstants.constant24)) {
          KeyMaterial material = new KeyMaterial();
          KeyCodec2.loadKeyWithType(material, 4, decrypted);
          return KeyCodec2.decodeKey(material, this.password).privateKey;
        } 
      } catch (Exception e) {
        throw new CodecException(289, ConfigStringDecryptor.formatIntTripleAlt2(688, 27, 59));
      } 
    } else {
      throw new CodecException(289, ConfigStringDecryptor.formatIntTripleAlt2(655, 27, 45));
    } 
    return null;
  }

  @Override
  public void listEntries(ChainWorker visitor) throws Exception {
    for (int i = 0; i < this.entries.size(); i++) {
      ASN1AnyCodec cert = ((Cookie2)this.entries.get(i)).owner;
      visitor.accept(HeaderEncoder.armorWithLabel(getEncoded(cert), ConfigStringDecryptor.formatIntTripleAlt2(715, 11, 19)), 
          KeyCodec2.normalizeAttributes(getAlias(cert)), 
          getOwner(cert), getSerialHex(cert), 
          containsEntry(((Cookie2)this.entries.get(i)).name));
    } 
  }

  @Override
  public PublicKey getPublicKey(String alias, byte[] value) {
    Cookie2 match = null;
    // Sorts the shared entries list in place, so later listEntries and getKeyFingerprint calls see
    // the sorted order.
    KeyCodec2.sortByKey(this.entries);
    for (int i = 0; i < this.entries.size(); i++) {
      Cookie2 entry = (Cookie2)this.entries.get(i);
      // Unlike getKeyFingerprint, the alias is matched as a raw substring without normalization.
      // As there, the last matching entry wins.
      if (alias.equals("*") || CertificateKeyStore2.getAlias(entry.owner).indexOf(alias) > -1)
        match = entry; 
      if (HeaderEncoder.bytesEqual(value, getEncoded(entry.owner)))
        match = entry; 
    } 
    if (match == null)
      return null; 
    ASN1AnyCodec cert = match.owner;
    return toPublicKey(cert);
  }

  public final void parseContentInfo(byte[] in) throws CodecException {
    FrameEncoder contentInfo = new FrameEncoder();
    contentInfo.parse(in);
    SequenceNode safeContents = new SequenceNode();
    // Only an octet-string content is read as the safe-contents list. Any other content leaves the
    // list empty, so nothing is loaded.
    CodecStage content = contentInfo.body.body.taggedValue;
    if (content instanceof BerOctetStringCodec) {
      safeContents.parse(((BerOctetStringCodec)content).buffer);
    } 
    for (int i = 0; i < safeContents.blockCount(); i++) {
      content = ((TrailerSpec)safeContents.getBlock(i)).body.taggedValue;
      if (content instanceof BerOctetStringCodec) {
        parseSafeBags(((BerOctetStringCodec)content).buffer);
        continue;
      }  if (content instanceof AsnSequence) {
        TaggedSequence encrypted = ((AsnSequence)content).body;
        SuffixStage algorithm = encrypted.identifier;
        String tech = algorithm.tagCodec.oid;
        CodecStage params = algorithm.bodyCodec;
        byte[] decrypted = decryptWithFallback(encrypted.tagged.buffer, tech, params);
        parseSafeBags(decrypted);
      } 
    } 
  }

  public final void parseSafeBags(byte[] in) {
    // Certificates become Cookie2 entries and key bags become AddressRecord entries. Both take
    // their name and value from the bag attributes, and any bag of another kind is skipped.
    CompositeSection bags = new CompositeSection();
    bags.parse(in);
    for (int i = 0; i < bags.blockCount(); i++) {
      RecordDecoder safeBag = (RecordDecoder)bags.getBlock(i);
      CodecStage content = safeBag.buffer2.taggedValue;
      if (content instanceof ExtensionList2) {
        ExtensionList2 certBag = (ExtensionList2)content;
        // Certificate bags whose type identifier is not constant33 are skipped.
        if (certBag.block.oid.equals(StringConstants.constant33)) {
          ASN1AnyCodec cert = new ASN1AnyCodec();
          cert.parse(((ByteBlock)certBag.tagged.taggedValue).buffer);
          Cookie2 entry = new Cookie2();
          entry.name = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant32);
          entry.value = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant31);
          entry.owner = cert;
          this.entries.add(entry);
        } 
        continue;
      }  if (content instanceof LeftStage) {
        LeftStage keyBag = (LeftStage)content;
        AddressRecord record = new AddressRecord();
        record.name = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant32);
        record.value = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant31);
        record.left = keyBag;
        this.entries2.add(record);
        continue;
      }  if (content instanceof SslSessionAdapter) {
        SslSessionAdapter keyBag = (SslSessionAdapter)content;
        AddressRecord record = new AddressRecord();
        record.name = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant32);
        record.value = getAttributeValue(safeBag.sequence.blocks, StringConstants.constant31);
        record.right = keyBag;
        this.entries2.add(record);
      } 
    } 
  }

  /**
   * Returns the value of the first attribute named name whose value has the expected tag: 4 for
   * constant32, 30 for constant31. Other attributes, or a mismatched tag, are passed over, and ""
   * comes back if nothing fits. A bag without a constant32 attribute gets the name "", which
   * findEntry("") then matches.
   */
  public final String getAttributeValue(Vector v, String name) {
    for (int i = 0; i < v.size(); i++) {
      AsnTypedSequence att = (AsnTypedSequence)v.get(i);
      if (att.header.oid.equals(name)) {
        CodecStage attv = att.body.getBlock(0);
        byte[] data = attv.buffer;
        if (name.equals(StringConstants.constant32) && 
          attv.type == 4) {
          // The bytes are read as a big-endian integer and returned as its decimal text.
          return MessageBuilder.newBuilder("").append(HeaderEncoder.readIntBigEndian(data, 0, data.length)).toString();
        } 
        if (name
          .equals(StringConstants.constant31) && 
          attv.type == 30) {
          String value = HeaderEncoder.decodeString(data, ConfigStringDecryptor.formatIntTripleAlt2(87, 8, 74));
          // Trailing NUL characters are removed, so "abc\0\0" becomes "abc".
          while (value.length() > 0 && value
            .charAt(value.length() - 1) == '\000')
            value = value.substring(0, value.length() - 1); 
          return value;
        } 
      } 
    } 
    return "";
  }

  public final byte[] decryptWithFallback(byte[] input, String tech, CodecStage params) {
    byte[] result = decrypt(input, tech, params);
    // The retry runs only when the password is empty or a single NUL and the first result is not
    // well formed. Otherwise the first result is returned even if it fails the check.
    if ((this.location.equals("") || this.location.equals("\000")) && !ByteSink.isWellFormed(result)) {
      // an empty password may be encoded either as "" or as a single NUL; retry with the other form
      String pass = this.location;
      try {
        this.location = this.location.equals("") ? "\000" : "";
        byte[] retry = decrypt(input, tech, params);
        if (ByteSink.isWellFormed(retry))
          result = retry; 
      } catch (Exception e) {
        // keep the result of the first attempt
      } finally {
        // The finally block puts the original password back, so later decryptions are not left on
        // the retry form.
        this.location = pass;
      } 
    }
    return result;
  }

  public final byte[] decrypt(byte[] input, String tech, CodecStage cp) {
    // Two schemes are handled. The first parses nested parameters holding salt, iteration count,
    // PRF identifier, cipher identifier and IV, and decrypts through KeyCodec2.transform. The
    // other, chosen by identifier, derives both key and IV with KeyDerivation. Unsupported PRF or
    // cipher identifiers throw CodecException 271 with the identifier appended.
    int keylen;
    if (tech.equals(ConfigStringDecryptor.formatIntTripleAlt2(95, 21, 110))) {
      ByteSink asn1Parser = new ByteSink(cp.buffer);
      ByteSink kdfParams = asn1Parser.readNestedAfter(0).readNestedAfter(1);
      byte[] salt = kdfParams.readBytes();
      int iterations = kdfParams.readInt();
      String tech2 = kdfParams.readNested().readOid();
      ByteSink encryptionScheme = asn1Parser.readNestedAfter(1);
      String tech3 = encryptionScheme.readOid();
      byte[] iv = encryptionScheme.readBytes();
      // Only one PRF identifier is accepted. Each of the three known cipher identifiers maps to
      // one cipher name passed to transform.
      if (tech2.equals(ConfigStringDecryptor.formatIntTripleAlt2(116, 18, 33))) {
        String cipher;
        if (tech3.equals(ConfigStringDecryptor.formatIntTripleAlt2(236, 23, 66))) {
          cipher = ConfigStringDecryptor.formatIntTripleAlt2(259, 11, 44);
        } else if (tech3.equals(ConfigStringDecryptor.formatIntTripleAlt2(270, 22, 99))) {
          cipher = ConfigStringDecryptor.formatIntTripleAlt2(292, 11, 116);
        } else if (tech3.equals(ConfigStringDecryptor.formatIntTripleAlt2(303, 18, 16))) {
          cipher = ConfigStringDecryptor.formatIntTripleAlt2(321, 12, 6);
        } else {
          throw new CodecException(271, ConfigStringDecryptor.formatIntTripleAlt2(333, 98, 92) + tech3);
        } 
        return KeyCodec2.transform(input, this.location, cipher, salt, false, ConfigStringDecryptor.formatIntTripleAlt2(134, 10, 11), iterations, iv);
      } 
      throw new CodecException(271, ConfigStringDecryptor.formatIntTripleAlt2(144, 92, 13) + tech2);
    } 
    // Key length in bits depends on the scheme identifier, and unknown identifiers get 0. No
    // decrypt branch then matches, so the method returns the shared empty array.
    if (tech.equals(StringConstants.constant34)) {
      keylen = 128;
    } else if (tech.equals(StringConstants.constant35)) {
      keylen = 40;
    } else if (tech.equals(StringConstants.constant36)) {
      keylen = 192;
    } else if (tech.equals(StringConstants.constant37) || tech
      .equals(StringConstants.constant38)) {
      keylen = 128;
    } else if (tech.equals(StringConstants.constant39)) {
      keylen = 40;
    } else {
      keylen = 0;
    } 
    byte[] data = cp.toBytes();
    // first holds the salt, and second holds the value passed to both derivations.
    PairMessage pbeParams = new PairMessage();
    pbeParams.parse(data);
    KeyDerivation derivation = new KeyDerivation();
    derivation.keys = pbeParams.first.buffer;
    derivation.hashName = ConfigStringDecryptor.formatIntTripleAlt2(431, 4, 16);
    derivation.passwd = this.location;
    try {
      // Key bytes are keylen / 8, so 192 bits gives 24 bytes and 40 bits gives 5. The IV is always
      // 8 bytes.
      byte[] key = derivation.deriveKeyOnes(pbeParams.second.value, keylen / 8);
      byte[] iv = derivation.deriveKeyTwos(pbeParams.second.value, 8);
      if (tech.equals(StringConstants.constant34) || tech
        .equals(StringConstants.constant35)) {
        byte[] kb = key;
        // When SdkStreamBase.secure is set, these two schemes are refused. The CryptoException is
        // caught below and rethrown as CodecException 271.
        if (SdkStreamBase.secure)
          throw new CryptoException(ConfigStringDecryptor.formatIntTripleAlt2(435, 63, 106)); 
        return StringDecoder.decryptBlock(input, kb);
      } 
      if (tech.equals(StringConstants.constant36) || tech
        .equals(StringConstants.constant37)) {
        CipherSpec2 spec = RandomBytes.parsePublicKey(ConfigStringDecryptor.formatIntTripleAlt2(498, 4, 80));
        spec.padding = 2;
        spec.mode = 1;
        return spec.newDecryptor(key, iv).doFinal(input, 0, input.length);
      } 
      if (tech.equals(StringConstants.constant38) || tech
        .equals(StringConstants.constant39)) {
        CipherSpec2 spec = RandomBytes.parsePublicKey(ConfigStringDecryptor.formatIntTripleAlt2(502, 3, 76));
        spec.padding = 2;
        spec.mode = 1;
        // These two schemes also pass the key length in bits to the cipher spec through
        // setDataLength.
        spec.setDataLength(keylen);
        return spec.newDecryptor(key, iv).doFinal(input, 0, input.length);
      } 
    } catch (Exception e) {
      throw new CodecException(e, 271, ConfigStringDecryptor.formatIntTripleAlt2(505, 69, 96));
    } 
    return SdkStreamBase.emptyBytes;
  }

  public final AddressRecord findEntry(String alias) {
    // The first record whose name equals alias exactly wins, so duplicate names hide later
    // records.
    for (int i = 0; i < this.entries2.size(); i++) {
      AddressRecord record = (AddressRecord)this.entries2.get(i);
      if (record.name.equals(alias))
        return record; 
    } 
    if (this.fallbackEnabled && 
      this.entries2.size() > 0) {
      AddressRecord record = (AddressRecord)this.entries2.get(0);
      return record;
    } 
    return null;
  }
}
