/*
 * Opens the URL from the "url" extra, prefixing relative paths with the API base URL, in a WebView
 * with JavaScript and DOM storage on; from Lollipop, third-party cookies and mixed content are
 * also allowed. GolferWebViewClient routes URLs: those ending in "pdf" are downloaded and shown in
 * a PDFView with the WebView hidden, and others load in the WebView with zoom controls. The first
 * load goes through the client's shouldOverrideUrlLoading called directly, so the PDF check covers
 * the starting URL as well. The shared progress bar follows WebChromeClient progress and is shown
 * on page start and hidden on page finish.
 */
package com.tordeno.android.golfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.tordeno.android.util.DownloadFileFromURL;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class GolferWebView extends Activity {
	final String TAG = "GolferWebView";
	/**
	 * Shared by the chrome client, which sets its progress, and the view client, which toggles its
	 * visibility.
	 */
	ProgressBar progressBar;
	String url;
	final Context context = this;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		try { getActionBar().hide(); } catch ( Exception e ) {}
		setContentView( R.layout.activity_golfer_webview );
	
		Intent intent = getIntent();
		String url = intent.getExtras().getString( "url" );
	    // "http" also matches "https", so only relative paths such as "rounds/5" get the base URL
	    // prefixed.
	    if (!url.startsWith("http"))
	    	url = getString( R.string.api_base_url ) + url;
	    
	    progressBar = (ProgressBar)findViewById( R.id.progress_bar );
		final WebView webView = (WebView)findViewById( R.id.mWebView );

	    webView.getSettings().setJavaScriptEnabled( true );
	    webView.getSettings().setJavaScriptEnabled( true );
	    webView.getSettings().setLoadWithOverviewMode( true );
	    webView.getSettings().setUseWideViewPort( true );
	    webView.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
	    webView.setScrollbarFadingEnabled( false );
	    // Both calls need Lollipop APIs, hence the version guard.
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
	    	CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
	    	// Compatibility mode lets some insecure content load inside a secure page.
	    	webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
	    }

	    WebSettings webSettings = webView.getSettings();
	    webSettings.setJavaScriptEnabled( true );
	    webSettings.setDomStorageEnabled( true ); 

	    webView.setWebChromeClient( new WebChromeClient() {
	        @Override
	        public void onProgressChanged( WebView view, int progress ) {
	            progressBar.setProgress( progress );
	        }
	    } );
	 
	    GolferWebViewClient webViewClient = new GolferWebViewClient();
	    webView.setWebViewClient( webViewClient );
	    // Called directly rather than loadUrl so a PDF link given as the starting URL is also
	    // routed to the PDF viewer.
	    webViewClient.shouldOverrideUrlLoading(webView, url);
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		return false;
	}
	
    private class GolferWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(TAG, "url: " + url);
			//the below attempts to detect whether the url is a pdf redirect
			if (url.endsWith("pdf")) {
				Log.d(TAG, "sam here");
				// Hides the WebView and progress bar so the PDFView in the same layout is what the
				// user sees.
				view.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				final PDFView pdfView = (PDFView) findViewById(R.id.pdfWebView);

				try {
					DownloadFileFromURL downloadTask = new DownloadFileFromURL() {

						@Override
						protected void onPostExecute(String filePath) {

							File f = new File(filePath);
							// The authority is the package name plus a fixed suffix and must match
							// a FileProvider declared in the manifest, or getUriForFile throws
							// IllegalArgumentException.
							Uri uri = FileProvider.getUriForFile(
									context,
									context.getApplicationContext().getPackageName()
											+ ".com.tordeno.android.golfer.provider", f);
							Log.d(TAG, String.format("File size: %s", f.length()));
							Log.d(TAG, String.format("File path: %s", filePath));
							Log.d(TAG, String.format("File uri: %s", uri));
							pdfView.fromUri(uri).
									onRender(new OnRenderListener() {
										@Override
										public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
											// After the first render, the view fits page 0 to the
											// screen width.
											pdfView.fitToWidth(0);
										}
									}).
									onError(new OnErrorListener() {

										@Override
										public void onError(Throwable t) {
											Log.d(TAG, "onError: " + t.getMessage());
											Toast.makeText(context, "Sorry, something went wrong with the PDF", Toast.LENGTH_LONG).show();
										}
									}).
								load();
						}
					};
					// The arguments are the source URL and the name to save the file under; the
					// saved path reaches onPostExecute above.
					downloadTask.execute(url, "tempfile.pdf");
				} catch (Exception e) {
					Log.d(TAG, String.valueOf(e));
					String apologize = "Sorry, something went wrong with the PDF";
					Toast.makeText(context, apologize, Toast.LENGTH_LONG).show();
				}

			} else {
				view.getSettings().setBuiltInZoomControls(true);
				view.loadUrl(url);
			}
			// Returning true keeps the WebView from loading the URL on its own; each branch above
			// has already handled the loading.
			return true;

		}

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted( view, url, favicon );
            // The bar is shown again for each new page, since it may have been hidden when the
            // last one finished.
            progressBar.setVisibility( View.VISIBLE );
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished( view, url );
            progressBar.setVisibility( View.GONE );
        }
    }
}
