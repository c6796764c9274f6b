/*
 * Keeps the state for a digest-style authentication exchange. parseHeader reads parameters from a
 * challenge header, and buildHeader combines them with the stored user, password and key fields
 * into a response header that carries a computed value. clearValues resets only the per-challenge
 * fields, while reset also clears the credentials and key data, so user info set before
 * parseHeader survives it. digestField passes text through the HeaderEncoder mode given by a flag
 * and then through mode 8.
 */
package app.text;

public class DigestAuthHeader {
    public String nonce;
    public String qop;
    public String clientNonce;
    public String opaque;
    public String algorithm;
    public String sessionKey;
    public int nonceCount;
    public String username;
    public String password;
    public String keyLabel;
    public String keyId;
    public byte[] keyData;
    public DigestAuthHeader() {
        nonce = "";
        qop = "";
        clientNonce = "";
        opaque = "";
        algorithm = "";
        sessionKey = "";
        nonceCount = 0;
        username = "";
        password = "";
        keyLabel = "";
        keyId = "";
        keyData = new byte[0];
        // reset runs after the field defaults, so algorithm ends up with the clearValues default
        // and not an empty string.
        reset();
    }
    // Returns the value of name=value or name="value" from a comma-separated header
    public static String extractParam(String input, String paramName) {
        int nameIndex = input.indexOf(paramName + "=");
        if (nameIndex == -1) {
            return "";
        }
        int start = nameIndex + paramName.length() + 1;
        boolean inQuoted = input.charAt(start) == '\"';
        if (inQuoted) {
            start++;
        }
        // quoting counts open quotes, so a comma ends the value only outside quotes. For example,
        // for realm in 'realm="a,b", qop=auth' the first comma is skipped and the value is a,b,
        // while qop yields auth.
        int quoting = inQuoted ? 1 : 0;
        int end = -1;
        for (int i = start; end == -1 && i < input.length(); ++i) {
            char ch = input.charAt(i);
            if (ch == '\"') {
                --quoting;
                continue;
            }
            if (ch == ',') {
                if (quoting == 0) {
                    end = i;
                }
                // The closing quote just before the ending comma is left out of the value.
                if (end > 0 && input.charAt(end - 1) == '\"') {
                    --end;
                }
            }
        }
        if (end == -1) {
            // With no ending comma the value runs to the end of the input, minus the trailing
            // quote if the value started quoted.
            end = inQuoted ? input.length() - 1 : input.length();
        }
        return input.substring(start, end);
    }
    public static String digestField(int hexFlag, String input) {
        byte[] raw = HeaderEncoder.getBytesDefault(input);
        byte[] digested = HeaderEncoder.encodeBytesWithMode(hexFlag, raw);
        byte[] hexBytes = HeaderEncoder.encodeBytesWithMode(8, digested);
        return HeaderEncoder.toStringDefault(hexBytes);
    }
    public void clearValues() {
        nonce = "";
        qop = "";
        clientNonce = "";
        opaque = "";
        algorithm = ConfigStringDecryptor.formatIntTriple(4578, 3, 127);
        sessionKey = "";
        nonceCount = 0;
    }
    public void reset() {
        clearValues();
        username = "";
        password = "";
        keyLabel = "";
        keyId = "";
        keyData = new byte[0];
    }
    public void setUserInfo(String user, String pass) {
        username = user;
        password = pass;
    }
    public void setKeyData(String id, String label, byte[] data) {
        keyId = id;
        keyLabel = label;
        keyData = data;
        // A null array is stored as an empty one, so later conversions always get an array.
        if (keyData == null) {
            keyData = new byte[0];
        }
    }
    public void parseHeader(String header) {
        clearValues();
        qop = extractParam(header, ConfigStringDecryptor.formatIntTriple(4581, 3, 4));
        algorithm = extractParam(header, ConfigStringDecryptor.formatIntTriple(4584, 9, 20));
        // A missing algorithm parameter falls back to a fixed default.
        if (algorithm.length() == 0) {
            algorithm = ConfigStringDecryptor.formatIntTriple(4593, 3, 81);
        }
        nonce = extractParam(header, ConfigStringDecryptor.formatIntTriple(4596, 5, 36));
        clientNonce = extractParam(header, ConfigStringDecryptor.formatIntTriple(4601, 5, 36));
        opaque = extractParam(header, ConfigStringDecryptor.formatIntTriple(4606, 6, 84));
        // qop may list several options. The first option equal to either of the two accepted
        // values is kept, and if none match, qop becomes empty.
        if (qop.length() > 0) {
            String[] parts = HeaderEncoder.splitTrimmed(qop, ",", true);
            qop = "";
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].equals(ConfigStringDecryptor.formatIntTriple(4612, 4, 67))
                        || parts[i].equals(ConfigStringDecryptor.formatIntTriple(4616, 8, 17))) {
                    qop = parts[i];
                    break;
                }
            }
        }
        if (qop.length() > 0 && !sessionKey.startsWith("*")) {
            // The session key combines the challenge fields with the current time in milliseconds,
            // so it changes on every parse, and the nonce count restarts at 0.
            sessionKey = qop + algorithm + nonce + clientNonce + opaque + System.currentTimeMillis();
            sessionKey = digestField(6, sessionKey);
            nonceCount = 0;
        }
    }
    public String buildHeader() {
        // No header is built until both a user name and a client nonce are set.
        if (username.length() == 0 || clientNonce.length() == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer(MessageBuilder.appendTwo(
                new StringBuilder().append(ConfigStringDecryptor.formatIntTriple(4643, 17, 70)), username, "\""));
        buf.append(ConfigStringDecryptor.formatIntTriple(4660, 9, 5) + nonce + "\"");
        if (qop.length() > 0) {
            buf.append(ConfigStringDecryptor.formatIntTriple(4669, 7, 115) + qop + "\"");
        }
        buf.append(ConfigStringDecryptor.formatIntTriple(4676, 13, 99) + algorithm + "\"");
        buf.append(ConfigStringDecryptor.formatIntTriple(4689, 7, 92) + keyLabel + "\"");
        buf.append(ConfigStringDecryptor.formatIntTriple(4696, 9, 124) + clientNonce + "\"");
        // The count is incremented before use, so the first response after a parse sends 1, as a
        // 4-byte value rendered through mode 8.
        ++nonceCount;
        byte[] counter = HeaderEncoder.intToBytes(nonceCount, 4);
        int counterLen = counter.length;
        byte[] scratch = HeaderEncoder.encodeBytesWithModeFlag(8, counter, 0, counterLen, false);
        String counterHex = HeaderEncoder.toStringDefault(scratch);
        buf.append(ConfigStringDecryptor.formatIntTriple(4705, 5, 92) + counterHex);
        String sk = sessionKey;
        // A leading '*' on the session key is removed before the key is sent or used in the
        // computed value.
        if (sk.startsWith("*")) {
            sk = sk.substring(1);
        }
        buf.append(ConfigStringDecryptor.formatIntTriple(4710, 10, 125) + sk + "\"");
        StringBuilder sb = new StringBuilder().append(ConfigStringDecryptor.formatIntTriple(4720, 12, 111));
        String sessionField = sessionKey;
        if (sessionField.startsWith("*")) {
            sessionField = sessionField.substring(1);
        }
        // When the algorithm lacks the recognised prefix, ha1 stays empty and the mode passed to
        // digestField stays -1.
        int hexFlag = -1;
        String ha1 = "";
        if (algorithm.startsWith(ConfigStringDecryptor.formatIntTriple(4624, 3, 68))) {
            hexFlag = 6;
            ha1 = username + ":" + nonce + ":" + password;
            // For the second algorithm value, ha1 is replaced by its own digestField result joined
            // with the client nonce and the session field.
            if (algorithm.equals(ConfigStringDecryptor.formatIntTriple(4627, 8, 45))) {
                ha1 = digestField(hexFlag, ha1) + ":" + clientNonce + ":" + sessionField;
            }
        }
        String ha2 = keyId + ":" + keyLabel;
        // For one qop value, ha2 also includes the digestField result of the key data read as a
        // string.
        if (qop.equalsIgnoreCase(ConfigStringDecryptor.formatIntTriple(4635, 8, 98))) {
            String encodedKey = HeaderEncoder.toStringDefault(keyData);
            ha2 = MessageBuilder.newBuilderWith(ha2, ":").append(digestField(hexFlag, encodedKey)).toString();
        }
        String prefix = MessageBuilder.appendTwo(new StringBuilder(), clientNonce, ":");
        // With a qop the prefix becomes clientNonce:count:sessionField:qop:, and the same count
        // string is computed again. Without a qop it is only clientNonce:.
        if (qop.length() > 0) {
            counter = HeaderEncoder.intToBytes(nonceCount, 4);
            counterLen = counter.length;
            scratch = HeaderEncoder.encodeBytesWithModeFlag(8, counter, 0, counterLen, false);
            counterHex = HeaderEncoder.toStringDefault(scratch);
            prefix += counterHex + ":" + sessionField + ":";
            prefix = MessageBuilder.appendTwo(new StringBuilder().append(prefix), qop, ":");
        }
        String kd = MessageBuilder.newBuilder(prefix).append(digestField(hexFlag, ha2)).toString();
        // The response is digestField(digestField(ha1) + ":" + prefix + digestField(ha2)), with
        // one mode used throughout.
        String responseHash = digestField(hexFlag, digestField(hexFlag, ha1) + ":" + kd);
        buf.append(sb.append(responseHash).append("\"").toString());
        if (opaque.length() > 0) {
            buf.append(ConfigStringDecryptor.formatIntTriple(4732, 10, 63) + opaque + "\"");
        }
        return buf.toString();
    }
}
