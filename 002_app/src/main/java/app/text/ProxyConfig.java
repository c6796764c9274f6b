/*
 * Holds proxy settings: host, port, type, user, password, auth header, realm, scheme and flags.
 * Each setter throws CodecException 211 once locked is true and turns null strings into "".
 * Setting the user or password rebuilds authHeader from "user:password" through MailCodec. equals
 * compares every setting except locked.
 */
package app.text;

public class ProxyConfig extends BaseCredential {
    public boolean locked = false;
    public String authHeader = "";
    public String host = "";
    public String password = "";
    public int port = 0;
    public int type = 0;
    public String user = "";
    public boolean secure = false;
    public String realm = "";
    public String scheme = "";
    public boolean enabled = true;

    /**
     * A value set here lasts only until the next setUser or setPassword call, which recomputes it.
     */
    public void setAuthHeader(String s) throws CodecException {
        if (!locked) {
            if (s == null) {
                s = "";
            }
            authHeader = s;
        } else {
            throw new CodecException(211, StringPool.joinTripleB(0, 53, 114));
        }
    }

    public void setHost(String s) {
        if (!locked) {
            if (s == null) {
                s = "";
            }
            host = s;
        } else {
            throw new CodecException(211, StringPool.joinTripleB(53, 44, 61));
        }
    }

    public void setPassword(String s) {
        if (!locked) {
            if (s == null) {
                s = "";
            }
            password = s;
            // Recomputed after each change, so the header always reflects the current user and
            // password pair.
            encodeCredentials();
        } else {
            throw new CodecException(211, StringPool.joinTripleB(97, 48, 113));
        }
    }

    public void setPort(int i) {
        if (!locked) {
            port = i;
        } else {
            throw new CodecException(211, StringPool.joinTripleB(145, 44, 53));
        }
    }

    public void setType(int i) {
        if (!locked) {
            type = i;
            // Fills a default only while port is still 0: type 1 gives 80, any other nonzero type
            // gives 1080. setType(2) on a fresh config therefore yields port 1080, while an
            // explicitly set port is kept.
            if (port == 0 && i != 0) {
                port = i != 1 ? 1080 : 80;
            }
        } else {
            throw new CodecException(211, StringPool.joinTripleB(189, 44, 23));
        }
    }

    public void setUser(String s) {
        if (!locked) {
            if (s == null) {
                s = "";
            }
            user = s;
            encodeCredentials();
        } else {
            throw new CodecException(211, StringPool.joinTripleB(233, 44, 96));
        }
    }

    public void setSecure(boolean flag) {
        // Checked before the lock, so a true flag fails with 702 whenever the version string is
        // non-empty, even on a locked config.
        if (flag && !HeaderEncoder.isEmptyString(SystemPropertyReader.versionString)) {
            throw new CodecException(702, StringPool.joinTripleB(277, 71, 93));
        }
        if (!locked) {
            secure = flag;
        } else {
            throw new CodecException(211, StringPool.joinTripleB(348, 50, 45));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProxyConfig)) {
            return false;
        }
        ProxyConfig other = (ProxyConfig) obj;
        return authHeader.equals(other.authHeader) &&
                host.equals(other.host) &&
                password.equals(other.password) &&
                user.equals(other.user) &&
                realm.equals(other.realm) &&
                scheme.equals(other.scheme) &&
                secure == other.secure &&
                port == other.port &&
                type == other.type &&
                enabled == other.enabled;
    }

    /**
     * When both user and password are empty the header is cleared. Otherwise the pair is run
     * through MailCodec with operation 1 and a 65535 line length.
     */
    public final void encodeCredentials() {
        if (user.length() == 0 && password.length() == 0) {
            authHeader = "";
        } else {
            // encodes "user:password" into the header value
            MailCodec codec = new MailCodec(null, new Object());
            codec.operation = 1;
            codec.lineLength = 65535;
            // getBytes() with no argument uses the platform default charset.
            byte[] bytes = (user + ":" + password).getBytes();
            bytes = HeaderEncoder.nullToEmptyArray(bytes);
            codec.setSource(bytes, 0, bytes.length);
            try {
                codec.run(2);
            } catch (CodecException e) {
                // ignored; whatever result the codec holds is used
            }
            // Run errors are swallowed above, so this uses whatever resultBytes holds at that
            // point.
            authHeader = HeaderEncoder.toUtf8String(codec.resultBytes);
        }
    }
}
