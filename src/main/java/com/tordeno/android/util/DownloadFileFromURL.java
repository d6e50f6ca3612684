package com.tordeno.android.util;

import android.os.AsyncTask;
import android.util.Log;

import com.tordeno.android.golfer.R;
import com.tordeno.android.location.ApplicationPS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads params[0] (a URL, or a path relative to api_base_url) into the app's external cache
 * as the file named params[1] and hands its absolute path to onPostExecute, which callers
 * override. The path is returned even when the download failed, so the file may then be missing
 * or partial.
 */
public class DownloadFileFromURL extends AsyncTask<String, String, String> {

    @Override
    protected String doInBackground(String... params) {
        File file = new File(ApplicationPS.getInstance().getExternalCacheDir(), params[1]);
        String url = params[0].startsWith("http") ? params[0] : ApplicationPS.getInstance().getString(R.string.api_base_url) + params[0];
        OutputStream out = null;
        try {
            InputStream in = new URL(url).openStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            in.close();
        } catch (Exception e) {
            Log.e("DownloadFileFromURL", "Download failed: " + e);
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e) { }
            }
        }
        return file.getAbsolutePath();
    }
}
