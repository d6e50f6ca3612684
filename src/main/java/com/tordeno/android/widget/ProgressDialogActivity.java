package com.tordeno.android.widget;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.assent.Assent;

/**
 * Base of the app's screens: a modal progress dialog while a request runs, and the hooks that let
 * Assent ask for permissions from the screen in front.
 */
public class ProgressDialogActivity extends AppCompatActivity {
	private ProgressDialog progressDialog;

	public void startProgress(String message) {
		if (isFinishing()) return;
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void endProgress() {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	// Set here too, because screens ask for permissions in their own onCreate, while the screen
	// that started them may already be finishing.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Assent.setActivity(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Assent.setActivity(this, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) Assent.setActivity(this, null);
	}

	@Override
	protected void onDestroy() {
		endProgress();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Assent.handleResult(permissions, grantResults);
	}
}
