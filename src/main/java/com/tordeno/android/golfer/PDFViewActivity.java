package com.tordeno.android.golfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.tordeno.android.util.DownloadFileFromURL;

public class PDFViewActivity extends Activity {

    final String TAG = "PDFViewActivity";
    final Context context = this;
    String url;



    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        try { getActionBar().hide(); } catch ( Exception e ) {}
        setContentView(R.layout.activity_pdfview);

        Intent intent = getIntent();
        String url = intent.getExtras().getString( "url" );
        final PDFView pdfView = (PDFView) findViewById(R.id.pdfView);
        // Only paths that do not start with "http" (which covers "https") get the base URL
        // prefixed.
        if (!url.startsWith("http")) {
            url = getString( R.string.api_base_url ) + url;
        }
        try {
            DownloadFileFromURL downloadTask = new DownloadFileFromURL() {
                @Override
                protected void onPostExecute(String filePath) {

                    Uri uri = Uri.parse("file://" + filePath);
                    pdfView.fromUri(uri).load();
                }
            };
            // The second argument is the name the downloaded file is saved under.
            downloadTask.execute(url, "tempfile.pdf");
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e));
            String apologize = "Sorry, something went wrong with the PDF";
            Toast.makeText(context, apologize, Toast.LENGTH_LONG).show();

        }
    }
}
