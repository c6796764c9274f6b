package app.text;

/**
 * プロクシ設定情報を保持するクラス。
 * モード、認証情報、バイパスリストの判定などを扱う。
 */
public class ProxySettings extends BaseCredential {

    /** モード0の名称。 */
    public static final String MODE_NAME_0 = ConfigStringDecryptor.describeIntTriple(0, 5, 23);

    /** モード1の名称。 */
    public static final String MODE_NAME_1 = ConfigStringDecryptor.describeIntTriple(5, 6, 101);

    /** モード2の名称。 */
    public static final String MODE_NAME_2 = ConfigStringDecryptor.describeIntTriple(11, 11, 114);

    /** モード3の名称。 */
    public static final String MODE_NAME_3 = ConfigStringDecryptor.describeIntTriple(22, 4, 85);

    /** モード4の名称。 */
    public static final String MODE_NAME_4 = ConfigStringDecryptor.describeIntTriple(26, 4, 85);

    /** モード5の名称。 */
    public static final String MODE_NAME_5 = ConfigStringDecryptor.describeIntTriple(30, 9, 83);

    /** モード6の名称。 */
    public static final String MODE_NAME_6 = ConfigStringDecryptor.describeIntTriple(39, 9, 108);
/**
 * 条件を満たす環境で設定値を読み取り、その値が "1" かどうかを返す。
 * <p>strictがtrueの場合、取得時の例外を再スローする。</p>
 *
 * @param strict 例外を再スローするかどうか
 * @return 設定値が "1" の場合はtrue
 * @throws CodecException strictがtrueで例外発生時
 */
public static boolean readBoolProperty(boolean strict) throws CodecException {
    if (SystemPropertyReader.osMatches(ConfigStringDecryptor.describeIntTriple(116, 7, 75))) {
        try {
            return StringDecoder.lookupGuarded(ConfigStringDecryptor.describeIntTriple(123, 59, 29), ConfigStringDecryptor.describeIntTriple(182, 11, 47)).equals("1");
        } catch (Exception ex) {
            if (strict) {
                throw new CodecException(0, CodecException.messageOf(ex));
            }
        }
    }

    return false;
}

/**
 * 条件を満たす環境で設定値を読み取る。
 * <p>strictがtrueの場合、取得時の例外を再スローする。</p>
 *
 * @param strict 例外を再スローするかどうか
 * @return 設定値（取得できない場合は空文字列）
 * @throws CodecException strictがtrueで例外発生時
 */
public static String readStringProperty(boolean strict) throws CodecException {
    String result = "";

    if (SystemPropertyReader.osMatches(ConfigStringDecryptor.describeIntTriple(193, 7, 117))) {
        try {
            result = StringDecoder.lookupGuarded(ConfigStringDecryptor.describeIntTriple(200, 59, 62), ConfigStringDecryptor.describeIntTriple(259, 11, 45));
        } catch (Exception ex) {
            if (strict) {
                throw new CodecException(0, CodecException.messageOf(ex));
            }
        }
    }

    return result;
}

    /**
     * 設定値から読み取ったリストに対して {@link #matchesHostList} を行う。
     * 例外発生時はfalseを返す。
     */
    public static boolean matchesPort(String userAgent, int port,
                                   String proxyHost) {
boolean result = false;

if (SystemPropertyReader.osMatches(ConfigStringDecryptor.describeIntTriple(270, 7, 75))) {
    try {
        result = matchesHostList(StringDecoder.lookupGuarded(ConfigStringDecryptor.describeIntTriple(277, 59, 73),
                                  ConfigStringDecryptor.describeIntTriple(336, 13, 28)), userAgent, port,
                          proxyHost);
    } catch (Exception ex) {
        return result;
    }
}

return result;
    }

/**
 * 対象がホストリストのいずれかの項目に一致するかどうかを判定する。
 * <p>ワイルドカード "*" を含むマッチング処理を行う。</p>
 *
 * @param hostList   ";"区切りのリスト
 * @param host       判定対象ホスト
 * @param timeout    一致を調べる番号（0以下なら無視）
 * @param defaultVal 末尾を補って比較する文字列
 * @return いずれかの項目に一致する場合はtrue
 */
public static boolean matchesHostList(String hostList, String host, int timeout,
                               String defaultVal) {
boolean isMatch = false;

try {
    if ((hostList != null) &&
            (hostList.trim().length() != 0)) {
        String[] bypassHosts = hostList.split(";");
        int i = 0;

        while (i < bypassHosts.length) {
            bypassHosts[i] = bypassHosts[i].trim().toLowerCase();
            i++;
        }

        if (bypassHosts.length == 0) {
            return isMatch;
        }

        if ((defaultVal != null) && (defaultVal.trim().length() > 0)) {
            String proxyMatch = defaultVal.trim().toLowerCase();

            if (!proxyMatch.endsWith(ConfigStringDecryptor.describeIntTriple(349, 3, 31))) {
                proxyMatch = proxyMatch + ConfigStringDecryptor.describeIntTriple(352, 3, 61);
            }

            i = 0;

            while (i < bypassHosts.length) {
                if (bypassHosts[i].equals(proxyMatch)) {
                    return true;
                }

                i++;
            }
        }

        if (timeout > 0) {
            i = 0;

            while (i < bypassHosts.length) {
                if (bypassHosts[i].equals(timeout + "")) {
                    return true;
                }

                i++;
            }
        }

        if ((host != null) && (host.trim().length() > 0)) {
            String hostMatch = host.trim().toLowerCase();
            i = 0;

            while (i < bypassHosts.length) {
                if (bypassHosts[i].toLowerCase().equals(hostMatch)) {
                    return true;
                }

                if (bypassHosts[i].contains("*")) {
                    boolean matched = false;
                    String pattern = bypassHosts[i];
                    String remaining = hostMatch;

                    while ((remaining.length() > 0) &&
                            (pattern.length() > 0)) {
                        if (pattern == "*") {
                            matched = true;

                            break;
                        }

                        if (pattern.charAt(0) == '*') {
                            while ((pattern.length() > 0) &&
                                    (pattern.charAt(0) == '*')) {
                                pattern = pattern.substring(1);
                            }

                            if (pattern.length() == 0) {
                                matched = true;

                                break;
                            }

                            int nextWildcard = pattern.indexOf("*");

                            int idx;
                            String part;

                            if (nextWildcard >= 0) {
                                idx = nextWildcard;
                                part = pattern.substring(0, idx);
                            } else {
                                part = pattern;
                            }

                            idx = remaining.indexOf(part);

                            if (idx < 0) {
                                break;
                            }

                            remaining = remaining.substring(idx);
                        } else {
                            int nextWildcard = pattern.indexOf("*");

                            if (nextWildcard < 0) {
                                matched = pattern.equals(remaining);

                                break;
                            }

                            int idx = nextWildcard;

                            if (remaining.substring(0, idx)
                                             .equals(pattern.substring(0, idx))) {
                                remaining = remaining.substring(idx);
                                pattern = pattern.substring(idx);
                            } else {
                                break;
                            }
                        }
                    }

                    if (matched) {
                        return true;
                    }
                }

                i++;
            }
        }
    }
} catch (Exception ex) {
    return isMatch;
}

return isMatch;
    }

/**
 * モードの名称を取得する。
 *
 * @return モード名（未知のモードでは空文字列）
 */
public String getModeName() {
    switch (mode) {
        case 0:
            return MODE_NAME_0;

        case 1:
            return MODE_NAME_1;

        case 2:
            return MODE_NAME_2;

        case 3:
            return MODE_NAME_3;

        case 4:
            return MODE_NAME_4;

        case 5:
            return MODE_NAME_5;

        case 6:
            return MODE_NAME_6;
    }

    return "";
}

/** 現在のモード。 */
public int mode = 0;

/** setHost または rebuildHeader が設定する値。 */
public String host = "";

/** rebuildHeader で使う資格情報の一部。 */
public String bypassList = "";

/** プロクシのポート番号。 */
public int port = 80;

/** プロクシのユーザ名。 */
public String user = "";

/** 認証種別。 */
public int authType = 0;

/** rebuildHeader で使う資格情報の一部。 */
public String pass = "";

/** スキーム情報。 */
public String scheme = "";

/** 有効かどうかを示すフラグ。 */
public boolean enabled = false;

/** PAC情報。 */
public String pac = "";

/** エージェント情報。 */
public String agent = "";

/** レルム情報。 */
public String realm = "";

/** 設定が変更されたかどうかを示す。 */
public boolean dirty = false;

/**
 * モードを返す。
 *
 * @return モード
 */
public int getMode() {
    return mode;
}

/**
 * host の値を返す。
 *
 * @return host の値
 */
public String getHost() {
    return host;
}

/**
 * bypassList の値を返す。
 *
 * @return bypassList の値
 */
public String getBypassList() {
    return bypassList;
}

/**
 * プロクシのポート番号を返す。
 *
 * @return ポート番号
 */
public int getPort() {
    return port;
}

/**
 * プロクシのユーザ名を返す。
 *
 * @return ユーザ名
 */
public String getUser() {
    return user;
}

/**
 * 認証種別を返す。
 *
 * @return 認証種別
 */
public int getAuthType() {
    return authType;
}

/**
 * 認証種別を返す。未設定（0）でuseBasicがtrueの場合は3を返す。
 *
 * @param useBasic 未設定時に3を使うかどうか
 * @return 認証種別
 */
public int resolveAuthType(boolean useBasic) {
    return ((authType == 0) && useBasic) ? 3 : authType;
}

/**
 * pass の値を返す。
 *
 * @return pass の値
 */
public String getPass() {
    return pass;
}

/**
 * モードを設定する。
 * <p>モード変更時に host を、モード3では bypassList と pass もリセットする。</p>
 *
 * @param v モード
 */
public void setMode(int v) {
    if (mode != v) {
        host = "";

        if (v == 3) {
            bypassList = "";
            pass = "";
        }
    }

    mode = v;
}

/**
 * host の値を設定し、モードを2にする。
 *
 * @param v 設定する値
 */
public void setHost(String v) {
    host = (v == null) ? "" : v;

    mode = 2;
}

/**
 * bypassList の値を設定し、host を組み立て直す。
 *
 * @param v 設定する値
 */
public void setBypassList(String v) {
    bypassList = HeaderEncoder.nullToEmptyString(v);

    rebuildHeader();
}

/**
 * プロクシのポート番号を設定する。
 *
 * @param v ポート番号
 */
public void setPort(int v) {
    port = v;
}

/**
 * プロクシ接続先のユーザ名を設定する。
 *
 * @param v プロクシのユーザ名
 */
public void setUser(String v) {
    user = (v == null) ? "" : v;
}

/**
 * 認証種別を設定する。
 *
 * @param v 認証種別
 */
public void setAuthType(int v) {
    authType = v;
}

/**
 * pass の値を設定し、host を組み立て直す。
 *
 * @param v 設定する値
 */
public void setPass(String v) {
    pass = HeaderEncoder.nullToEmptyString(v);
    rebuildHeader();
}

/**
 * スキーム情報を設定する。
 *
 * @param v スキーム
 */
public void setScheme(String v) {
    scheme = v;
}

/**
 * スキーム情報を返す。
 *
 * @return スキーム
 */
public String getScheme() {
    return scheme;
}

/**
 * PAC情報を設定する。
 *
 * @param v PAC情報
 */
public void setPac(String v) {
    pac = v;
}

/**
 * PAC情報を返す。
 *
 * @return PAC情報
 */
public String getPac() {
    return pac;
}

/**
 * エージェント情報を設定する。
 *
 * @param v エージェント情報
 */
public void setAgent(String v) {
    agent = v;
}

/**
 * エージェント情報を返す。
 *
 * @return エージェント情報
 */
public String getAgent() {
    return agent;
}

/**
 * レルム情報を設定する。
 *
 * @param v レルム情報
 */
public void setRealm(String v) {
    realm = v;
}

/**
 * レルム情報を返す。
 *
 * @return レルム情報
 */
public String getRealm() {
    return realm;
}

/**
 * 設定変更フラグを設定する。
 *
 * @param v 設定が変更されたかどうか
 */
public void setDirty(boolean v) {
    dirty = v;
}

/**
 * 設定が変更されたかどうかを返す。
 *
 * @return 設定が変更された場合はtrue
 */
public boolean isDirty() {
    return dirty;
}

/**
 * 設定情報のクローンを返す。
 *
 * @return クローンしたProxySettingsインスタンス
 * @throws CloneNotSupportedException クローンがサポートされていない場合
 */
@Override
public Object clone() throws CloneNotSupportedException {
    return super.clone();
}

/**
 * pass と bypassList から host の値を組み立てる。
 */
public final void rebuildHeader() {
    if ((pass.length() == 0) ||
            (bypassList.length() == 0)) {
        host = "";
    }

    if (mode == 0) {
        host = ConfigStringDecryptor.describeIntTriple(355, 6, 105) +
               HeaderEncoder.encodeStringWithMode(1,
                                               pass + ":" +
                                               bypassList);
    }
}
}
