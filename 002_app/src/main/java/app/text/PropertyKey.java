/*
 * Parses one "key=value" or bare "key" entry. It trims both sides, strips surrounding double
 * quotes from the value and moves any "[...]" part of the key into indexText. Typed getters then
 * convert the stored text on demand. A failed conversion throws CodecException 202, with a message
 * that includes the key and the raw value.
 */
package app.text;

public class PropertyKey {
    public String key = "";
    public String value = "";
    public boolean bare = false;
    /**
     * -1 means not yet parsed; a failed or negative parse leaves it below zero, so getInt retries
     * on each call.
     */
    public int cachedInt = -1;
    public String indexText = "";
    public boolean isQuery = false;

    public PropertyKey(String s) {
        if (s != null && s.length() != 0) {
            int i = s.indexOf("=");
            if (i == -1) {
                // Text without '=' is bare, which also sets isQuery; value stays empty.
                bare = true;
                key = s.trim();
            } else {
                key = s.substring(0, i).trim();
                // "key=" leaves value empty.
                if (i < s.length() - 1) {
                    value = s.substring(i + 1).trim();
                }
                // Strips a leading quote and, if present, a trailing one, so both "\"abc\"" and
                // "\"abc" become abc.
                if (value.startsWith("\"")) {
                    int j = value.length();
                    if (value.charAt(j - 1) == '"') {
                        j--;
                    }
                    value = value.substring(1, j);
                }
            }
            // a "[...]" part of the key is taken out and kept as the index text
            int k = key.indexOf("[");
            // "name[3]=x" gives key "name" and index "3"; "a[2]b" leaves key "ab". Without ']' the
            // rest of the key becomes the index.
            if (k != -1) {
                int l = key.indexOf("]", k);
                if (l < 0) {
                    l = key.length();
                }
                if (l != k) {
                    indexText = key.substring(k + 1, l).trim();
                }
                String s1 = key.substring(0, k) + ((l == key.length()) ? "" : key.substring(l + 1));
                key = s1;
            }
        }
        isQuery = bare;
    }

    /**
     * Parses indexText, not value.
     */
    public int getInt() {
        if (cachedInt < 0) {
            try {
                cachedInt = Integer.parseInt(indexText);
            } catch (Exception e) {
                // not a number; the value stays as it was
            }
        }
        return cachedInt;
    }

    public boolean isBare() {
        return bare;
    }

    public boolean isKey(String s) {
        // Compares against the key with its bracket part already removed.
        return HeaderEncoder.equalsIgnoreCase(key, s);
    }

    public boolean is(String s) {
        return isKey(s);
    }

    /**
     * The short-named getters only delegate, so they throw the same CodecException. It can go
     * undeclared here, so it must be unchecked.
     */
    public boolean boolValue() {
        return getBoolean();
    }

    public int intValue() {
        return getIntValue();
    }

    public long longValue() {
        return getLong();
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getLocalValue() {
        return value;
    }

    public boolean getBoolean() throws CodecException {
        // Lowercases and trims first; "1", "0" and "no" are matched directly, the rest through
        // looked-up labels.
        String s = value.toLowerCase().trim();
        if (s.equals("1") || s.equals(StringTable.resolveLabel(0, 3, 37)) || s.equals(StringTable.resolveLabel(3,4,114))) {
            return true;
        }
        if (s.equals("0") || s.equals("no") || s.equals(StringTable.resolveLabel(7,5,90))) {
            return false;
        }
        throw new CodecException(202, MessageBuilder.appendTwo(new StringBuilder().append(StringTable.resolveLabel(12,29,4)).append(key).append(StringTable.resolveLabel(41,4,109)), value, "]"));
    }

    public int getIntValue() throws CodecException {
        String s = value.toLowerCase().trim();
        if (s.equals("1") || s.equals(StringTable.resolveLabel(45,3,68)) || s.equals(StringTable.resolveLabel(48,4,78))) {
            return 1;
        }
        if (s.equals("0") || s.equals("no") || s.equals(StringTable.resolveLabel(52,5,39))) {
            return 0;
        }
        // Lowercasing lets "0X..." reach the hex branch too; other text is parsed as decimal, so "
        // 42 " gives 42.
        try {
            if (s.startsWith("0x")) {
                return (int) HeaderEncoder.parseHexInt(s.substring(2));
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            throw new CodecException(202, MessageBuilder.appendTwo(new StringBuilder().append(StringTable.resolveLabel(57,29,9)).append(key).append(StringTable.resolveLabel(86,4,31)), value, "]"));
        }
    }

    /**
     * Has no yes/no words, unlike getIntValue; any parse failure becomes CodecException 202.
     */
    public long getLong() throws CodecException {
        String s = value.toLowerCase().trim();
        try {
            if (s.startsWith("0x")) {
                return HeaderEncoder.parseHexLong(s.substring(2));
            }
            return Long.parseLong(s);
        } catch (Exception e) {
            throw new CodecException(202, MessageBuilder.appendTwo(new StringBuilder().append(StringTable.resolveLabel(90,26,65)).append(key).append(StringTable.resolveLabel(116,4,41)), value, "]"));
        }
    }
}
