package app.text;

/**
 * Object identifiers the ASN.1 readers compare with parsed data. Each value is the one the
 * structure its callers parse fixes (RFC 8017, RFC 5480, RFC 8410, RFC 7292, PKCS#9);
 * an empty value matches nothing.
 */
public class StringConstants {
    // key algorithms (RFC 8017, RFC 3279, RFC 5480, RFC 8410)
    public static final String constant01 = "1.2.840.10040.4.1";
    public static final String constant03 = "1.2.840.113549.1.1.1";
    public static final String constant15 = "1.2.840.10045.2.1";
    public static final String constant23 = "1.3.101.112";
    public static final String constant24 = "1.3.101.113";
    // SubjectPublicKeyInfo algorithms (MessageDecoder)
    public static final String CHAIN_TAG = constant03;
    public static final String INTEGER_TAG = constant01;
    public static final String BLOCK_TAG = constant15;
    public static final String BLOCK_TAG_ALT = constant23;
    public static final String BLOCK_TAG_EXTRA = constant24;
    // AlgorithmIdentifier parameters (SuffixStage): RSASSA-PSS, EC named curve, RSAES-OAEP, RC2-CBC
    public static final String PBES2_PARAMETERS = "1.2.840.113549.1.1.10";
    public static final String AES_256_CBC = constant15;
    public static final String OBJECTID_PKIXETC = "1.2.840.113549.1.1.7";
    public static final String PB_WITH_SHA1_AND_RC2_40_CBC = "";
    public static final String PKCS7_DATA = "1.2.840.113549.3.2";
    // OAEP / PSS defaults (RFC 8017 A.2): hash SHA-1, mask generation MGF1
    public static final String UNSET_OID = "1.3.14.3.2.26";
    public static final String unsetOid = UNSET_OID;
    public static final String constant07 = "1.2.840.113549.1.1.8";
    public static final String constant47 = UNSET_OID;
    // PKCS#9 attributes and PKCS#12 certificate type (RFC 2985, RFC 7292)
    public static final String constant31 = "1.2.840.113549.1.9.20";
    public static final String constant32 = "1.2.840.113549.1.9.21";
    public static final String constant33 = "1.2.840.113549.1.9.22.1";
    public static final String TAGGED_OID = constant33;
    public static final String EXTENSIONS_ATTRIBUTE = "1.2.840.113549.1.9.14";
    public static final String VALUE_ATTRIBUTE = "";
    public static final String TEXT_ATTRIBUTE = "";
    public static final String CERT_BITS_ATTRIBUTE = "";
    // PKCS#12 PBE algorithms (RFC 7292 C): RC4-128, RC4-40, 3DES-3KEY, 3DES-2KEY, RC2-128, RC2-40
    public static final String constant34 = "1.2.840.113549.1.12.1.1";
    public static final String constant35 = "1.2.840.113549.1.12.1.2";
    public static final String constant36 = "1.2.840.113549.1.12.1.3";
    public static final String constant37 = "1.2.840.113549.1.12.1.4";
    public static final String constant38 = "1.2.840.113549.1.12.1.5";
    public static final String constant39 = "1.2.840.113549.1.12.1.6";
    // PKCS#12 bag types (RFC 7292 4.2): keyBag, pkcs8ShroudedKeyBag, certBag
    public static final String constant40 = "1.2.840.113549.1.12.10.1.1";
    public static final String constant41 = "1.2.840.113549.1.12.10.1.2";
    public static final String constant42 = "1.2.840.113549.1.12.10.1.3";
    // otherName types (ASN1ChoiceSequenceCodec, NetworkAddressName): not fixed by the callers
    public static final String SIMPLE_CONTENT = "";
    public static final String OCTET_CONTENT = "";
    public static final String constant44 = "";
}
