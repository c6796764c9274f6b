/*
 * Serves the HTML step of an EMV 3DS challenge inside a WebView, where the page must load no
 * outside content. Both shouldInterceptRequest overloads go through interceptUri, so every
 * resource load gets an empty reply instead of going to the network. A page navigation is checked
 * by shouldOverrideUrlLoading: if it goes to the fixed challenge URI, its query string is passed
 * to the listener given at construction. Any other navigation is only logged.
 */
package app.text;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alrovan.ipworks3ds.sdk.core.ClientWebChallengeListener;

import java.io.ByteArrayInputStream;

public class ChallengeWebViewClient extends WebViewClient {
    public ClientWebChallengeListener listener;

    public ChallengeWebViewClient(ClientWebChallengeListener clientWebChallengeListenerParam) {
        this.listener = clientWebChallengeListenerParam;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This overload receives a parsed Uri, so it can go straight to interceptUri.
        return this.interceptUri(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    /**
     * True when the path is null or equals a fixed decoded string. interceptUri uses this so such
     * requests are not logged.
     */
    public final boolean isRootPath(Uri uri) {
        return (uri.getPath() == null
                || uri.getPath().equals(StringDecoder.decodeStringC(148, 12, 35)));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The String overload can receive null. Returning null here lets the WebView handle the
        // request itself, which it does not do for any non-null URL.
        return (url == null ? null : this.interceptUri(Uri.parse(url)));
    }

    public boolean isTargetUri(Uri uri) {
        // EMV 3DS fixes the HTML challenge's form target: HTTPS://EMV3DS/challenge
        return ("emv3ds".equalsIgnoreCase(uri.getHost())
                && "https".equalsIgnoreCase(uri.getScheme())
                && "/challenge".equalsIgnoreCase(uri.getPath()));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String string) {
        if (string != null && string.length() != 0) {
            Uri uri = Uri.parse(string);
            if (isTargetUri(uri)) {
                String queryString = uri.getQuery();

                // A missing or empty query submits nothing, but the navigation is still cancelled
                // by the return below.
                if (queryString != null && queryString.length() > 0) {
                    listener.submitResult(queryString);
                }
            } else {
                LoggerHolder.INSTANCE.logInfo(StringDecoder.decodeStringC(160, 34, 36) + string);

            }
        }

        // Returning true cancels the WebView's own navigation for every URL, including non-target
        // and empty ones.
        return true;
    }

    // Every request is answered with an empty response; unexpected URIs are logged.
    public final WebResourceResponse interceptUri(Uri uri) {
        if (!isTargetUri(uri) && !isRootPath(uri)) {
            LoggerHolder.INSTANCE.logInfo(StringDecoder.decodeStringC(69, 34, 16) + uri.toString());
        }

        // The MIME type comes from a decoded constant, the charset is UTF-8, and the body is a
        // zero-length stream.
        return new WebResourceResponse(StringDecoder.decodeStringC(103, 24, 44),
                LoggerHolder.UTF8.toString(),
                new ByteArrayInputStream(new byte[0]));
    }
}
