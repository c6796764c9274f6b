/*
 * Shows an HTML challenge in a WebView, with screenshots blocked by FLAG_SECURE. onCreate loads
 * the HTML source held by the session engine. After onStop sets stopped, the next onResume loads
 * the engine's pending HTML, if there is any, and clears the flag. Each loadHtmlPage call also
 * applies toolbar customization, wires the cancel button and starts the session timeout timer.
 * submitResult passes a response to submitAndVerify.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alrovan.ipworks3ds.sdk.R;

import app.text.ChallengeActivity;
import app.text.ChallengeWebViewClient;
import app.text.StringDecoder;
import app.text.LoggerHolder;
import app.text.SslClient2;

public class ClientWebChallengeListener extends ChallengeActivity {
    public boolean stopped = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE );
        setContentView( R.layout.activity_nsoftwaresdk_html );
        SslClient2 engine = LoggerHolder.INSTANCE.getSession().engine;
        // With no engine in the session, the page is loaded from an empty string.
        String html = engine ==
                null ? "" : engine.engine.htmlSource.getValue();
        loadHtmlPage( html );
    }

    @Override
    public void onResume() {
        super.onResume();
        if( stopped ) {
            SslClient2 engine = LoggerHolder.INSTANCE.getSession().engine;
            String html = engine ==
                    null ? "" : engine.engine.pendingHtml.getValue();

            // With no pending HTML the flag stays set, so every later resume checks again.
            if (html != null && html.length() > 0) {
                WebView webView = findViewById(R.id.htmlWebView);
                // Halts any load still in progress before the pending page replaces it.
                webView.stopLoading();
                loadHtmlPage(html);
                stopped = false;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    public void submitResult( String response ) {
      submitAndVerify( response, this );
    }

    @SuppressWarnings( "deprecation" )
    public final void loadHtmlPage( final String html ) {
        final String mimeType = StringDecoder.decodeStringC(0, 9, 38);
        final String encoding = StringDecoder.decodeStringC(9, 5, 125);
        StringDecoder.applyToolbarCustomization(getWindow(),getIntent());
        setupCancelButton(this);
        WebView myWebView = findViewById(R.id.htmlWebView);
        WebSettings webSettings = myWebView.getSettings();
        // File access, access from file URLs and JavaScript are all turned off for the challenge
        // content.
        webSettings.setAllowFileAccess( false );
        webSettings.setAllowFileAccessFromFileURLs( false );
        webSettings.setAllowUniversalAccessFromFileURLs( false );
        webSettings.setJavaScriptEnabled(false);
        // On API levels from Honeycomb up to, but not including, KitKat, three named JavaScript
        // interfaces are also removed from the WebView.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
          myWebView.removeJavascriptInterface( StringDecoder.decodeStringC(14, 20, 56) );
          myWebView.removeJavascriptInterface( StringDecoder.decodeStringC(34, 13, 125) );
          myWebView.removeJavascriptInterface( StringDecoder.decodeStringC(47, 22, 50) );
        }
        myWebView.setWebViewClient( new ChallengeWebViewClient(this) );
        myWebView.loadDataWithBaseURL( "", html, mimeType, encoding, null );
        // This runs on every page load, including the reload from onResume.
        startTimeoutTimer( this, LoggerHolder.INSTANCE.getSession() );
   }
}
