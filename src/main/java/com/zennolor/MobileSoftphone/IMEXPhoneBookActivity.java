package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;

import jp.co.brarara.callcontroller.Configurations;

/**
 * Imports the local phone book from a CSV file, URI or download link, or exports it, with the
 * work done by IMEXFragment. Started for a result by MainActivity.startImport ("IMPORT_FILE_PATH",
 * "IMPORT_REPLACE", "IMPORT_URI") and by the settings' export ("SETTINGS_EXPORT_CONTACT_REQUEST";
 * the result holds the file's path as "EXPORTED_FILE"), and by a CSV shared from another app (ACTION_SEND),
 * which it hands to MainActivity. While it exists no call is taken.
 */
public class IMEXPhoneBookActivity extends Activity implements IMEXFragment.TaskStatusCallback {

	private static final String Tag = IMEXPhoneBookActivity.class.getSimpleName();
	private static final String FragmentTag = "IMEXFragment";

	private IMEXFragment mFragment;
	private ProgressDialog mProgressDialog;
	private int mTransactionType;
	private File mExportedFile;
	private boolean mIsReplace;

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trace("onCreate >>");
		((CoreApplication) getApplication()).addExistActivity(this);

		Intent intent = getIntent();
		boolean isExport = intent.getBooleanExtra("SETTINGS_EXPORT_CONTACT_REQUEST", false);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(isExport ? R.string.contacts_export_title : R.string.contacts_import_title);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		// A CSV, or a link to one, shared by another app: the app's MainActivity comes to the front, asks
		// Add or Replace and starts the import (a link is downloaded first).
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Uri shared = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			String link = intent.getStringExtra(Intent.EXTRA_TEXT);
			Intent main = new Intent(this, MainActivity.class);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (shared == null && URLUtil.isNetworkUrl(link)) {
				main.putExtra("SHARED_IMPORT_FILE_NAME", link);
			} else if (shared == null) {
				main.putExtra("SHARED_DATA_IMPORT_INVALID", true);
			} else {
				main.putExtra("SHARED_IMPORT_FILE_NAME", shared.getLastPathSegment());
				main.putExtra("SHARED_IMPORT_FILE_URI", shared.toString());
			}
			startActivity(main);
			finish();
			return;
		}
		mProgressDialog.show();

		mIsReplace = intent.getBooleanExtra("IMPORT_REPLACE", false);
		// The fragment is kept over a restart of this activity and goes on with its task.
		FragmentManager fm = getFragmentManager();
		mFragment = (IMEXFragment) fm.findFragmentByTag(FragmentTag);
		if (mFragment != null) {
			mTransactionType = savedInstanceState.getInt("TRANSACTION_TYPE");
			trace("onCreate << task goes on");
			return;
		}
		mFragment = new IMEXFragment();
		fm.beginTransaction().add(mFragment, FragmentTag).commit();
		fm.executePendingTransactions();

		String path = intent.getStringExtra("IMPORT_FILE_PATH");
		String uri = intent.getStringExtra("IMPORT_URI");
		if (isExport) {
			mFragment.startExportFileAsync();
		} else if (uri != null) {
			mFragment.startImportFileAsync(this, null, Uri.parse(uri), mIsReplace, path);
		} else if (path != null && URLUtil.isNetworkUrl(path)) {
			// The import starts when the download has finished (onPostExecute).
			mFragment.startDownloadFile(path);
		} else if (path != null) {
			File file = new File(path);
			mFragment.startImportFileAsync(this, file, null, mIsReplace, file.getName());
		} else {
			finish();
		}
		trace("onCreate <<");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("TRANSACTION_TYPE", mTransactionType);
	}

	@Override
	protected void onDestroy() {
		trace("onDestroy >>");
		mProgressDialog.dismiss();
		((CoreApplication) getApplication()).removeExistActivity(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mTransactionType == IMEXFragment.DOWNLOAD_FILE) {
			mFragment.cancelDownloadFileAsync();
		} else if (mTransactionType == IMEXFragment.EXPORT_FILE) {
			mFragment.cancelExportFileAsync();
		} else {
			mFragment.cancelImportFileAsync();
		}
	}

	// The callbacks but onPostExecute and onCancelled come on the task's thread.
	@Override
	public void onTransactionType(int type_transaction) {
		mTransactionType = type_transaction;
	}

	@Override
	public void onNoOfContact(final int no) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setMax(no);
			}
		});
	}

	@Override
	public void onProgressUpdate(final int value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.setProgress(value);
			}
		});
	}

	/** IMEXFragment finishes this activity after it. */
	@Override
	public void onInvalidData() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(IMEXPhoneBookActivity.this, R.string.shared_data_err_strings, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onExportedFile(File exportedFile) {
		mExportedFile = exportedFile;
	}

	@Override
	public void onPostExecute(int counter) {
		trace("onPostExecute >> " + mTransactionType + " : " + counter);
		if (mTransactionType == IMEXFragment.DOWNLOAD_FILE) {
			File file = mFragment.getDownloadedFile();
			if (file == null) {
				Toast.makeText(this, R.string.import_file_not_exist, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				mFragment.startImportFileAsync(this, file, null, mIsReplace, file.getName());
			}
			return;
		}
		// MainActivity shows the contacts again only for a result with extras.
		Intent result = new Intent();
		if (mTransactionType != IMEXFragment.EXPORT_FILE) {
			result.putExtra("IMPORTED_COUNT", counter);
		} else if (mExportedFile != null) {
			result.putExtra("EXPORTED_FILE", mExportedFile.getAbsolutePath());
		}
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onCancelled(int type_transaction) {
		trace("onCancelled >> " + type_transaction);
		finish();
	}
}
