/*
 * Shows the page named by the vr_url extra in a full-screen WebView with JavaScript and DOM
 * storage on.
 */
package com.tordeno.android.golfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the 360-degree panorama page named by the "vr_url" extra (side menu action "vr").
 */
@SuppressLint("SetJavaScriptEnabled")
public class VRPanoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception from hiding the action bar, such as when there is none, is swallowed so the
        // page still loads.
        try { getActionBar().hide(); } catch (Exception e) { }
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links open in this WebView rather than an outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("vr_url"));
    }
}
