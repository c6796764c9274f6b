/*
 * Mutable holder for a socket factory, a key store entry and an enabled flag, defaulting to null,
 * null and false.
 */
package app.text;

import javax.net.ssl.SSLSocketFactory;

public class SslSettings {
    public SSLSocketFactory socketFactory = null;
    public KeyStoreEntry settings = null;
    public boolean enabled = false;
}
