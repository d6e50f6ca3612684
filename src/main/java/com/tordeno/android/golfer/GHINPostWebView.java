package com.tordeno.android.golfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the GHIN score-posting page (R.string.ghin_post_url) with the member's GHIN number and
 * last name, as fetched by the side menu's "ghinpost" action.
 */
@SuppressLint("SetJavaScriptEnabled")
public class GHINPostWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String url = Uri.parse(getString(R.string.ghin_post_url)).buildUpon()
                .appendQueryParameter("ghinNumber", getIntent().getStringExtra("ghin"))
                .appendQueryParameter("lastName", getIntent().getStringExtra("lastName"))
                .build().toString();
        webView.loadUrl(url);
    }
}
