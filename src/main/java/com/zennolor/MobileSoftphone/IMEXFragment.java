/*
 * Runs three background jobs for a contacts screen: downloading a file over HTTP into external
 * storage, importing contacts from a CSV file or content URI into the local contacts provider, and
 * exporting that table to a timestamped CSV file. Progress goes to a TaskStatusCallback, which is
 * taken from the host on attach or set directly, and cleared on detach. Each job first reports its
 * transaction type, then counts and progress, and then completion or cancellation. Import checks
 * two header lines against resource prototypes, counts contact lines in a second pass, and then
 * validates and inserts each row while the table holds fewer than 200 contacts. Counters, limits
 * and task references are fields shared between the tasks and the public getters, and retaining
 * the instance keeps them across activity recreation.
 */
package com.zennolor.MobileSoftphone;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.opencsv.CSVWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.Cursor;

public class IMEXFragment extends Fragment {
	/**
	 * The hash code is part of the tag, so log lines from two instances can be told apart.
	 */
	private String Tag = getClass().getSimpleName() + " " + hashCode();

	/**
	 * Lets replace mode wipe the table only once per import run, just before the first valid row
	 * is inserted. doInBackground resets it at the start of each run.
	 */
	boolean isExistContactDeleted = false;
	/**
	 * The number of rows actually inserted by the current import. getImportPassCounter returns it,
	 * and it is passed to onPostExecute.
	 */
	int mImportCounter = 0;
	/**
	 * Incremented once per exported row. The value before the increment is sent as progress, so a
	 * fresh counter reports 0 for the first row.
	 */
	int mExportCounter = 0;
	/**
	 * Rows rejected by isValidContactValue. Import resets it to 0 when it starts.
	 */
	int mInvalidImportCounter = 0;

	/**
	 * Limit on lines read after the headers, counting empty lines.
	 */
	int MAX_COUNT_LINE = 500;
	/**
	 * Limit on non-empty contact lines. It also caps getContactLineNumber. Import resets it to 200
	 * and, in append mode, subtracts the existing row count, so 150 existing contacts leave room
	 * for 50 lines.
	 */
	int MAX_COUNT_NOT_BREAK_LINE = 200;

	/**
	 * Transaction codes passed to onTransactionType and onCancelled, so one callback can tell the
	 * three jobs apart.
	 */
	public static final int DOWNLOAD_FILE = 1;
	public static final int IMPORT_FILE = 2;
	public static final int EXPORT_FILE = 3;

	DownloadFileAsync downloadFileAsync;
	ImportContactAsync importContactAsync;
	ExportContactAsync exportContactAsync;
	TaskStatusCallback mStatusCallback;

	/**
	 * Set by the export task and read again in its onPostExecute to trigger the media refresh.
	 */
	File exportedFile;

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Only hosts that implement the callback are wired up here. Any other host must call
		// setTaskStatusCallback to receive updates.
		if (context instanceof TaskStatusCallback) {
			trace("onAttach");
			mStatusCallback = (TaskStatusCallback) context;
		}
	}

	public void setTaskStatusCallback(TaskStatusCallback statusCallback) {
		mStatusCallback = statusCallback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trace("onCreate");
		// Keeps this instance and its task fields alive across activity recreation. A running task
		// then reports to whichever host attaches next.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		trace("onCreateView");
		// The default Fragment implementation returns no view, so this fragment has no UI and
		// exists only to hold the tasks.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		trace("onViewCreated");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		trace("onActivityCreated");
	}

	public void startImportFileAsync(Context context, File file, Uri uri,
	                                 boolean isReplace, String fileName) {
		importContactAsync = new ImportContactAsync(context, file, uri,
				isReplace, fileName);
		// The Handler binds to the calling thread's looper, so this must be called from a thread
		// that has one. execute then runs there 200 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				importContactAsync.execute();
			}
		}, 200);
	}

	public void startExportFileAsync() {
		exportContactAsync = new ExportContactAsync();
		// execute must be called from the main thread. doInBackground then runs on a worker
		// thread.
		exportContactAsync.execute();
	}

	public void startDownloadFile(String url) {
		downloadFileAsync = new DownloadFileAsync(url);
		downloadFileAsync.execute();
	}

	public void cancelDownloadFileAsync() {
		if (downloadFileAsync != null) {
			// cancel(true) interrupts the worker thread. The callback below is told at once
			// whether or not a task existed. For a download, the task's own onCancelled override
			// reports a second time when its background work returns.
			downloadFileAsync.cancel(true);
		}
		if (mStatusCallback != null) {
			mStatusCallback.onCancelled(DOWNLOAD_FILE);
		}
	}

	public void cancelImportFileAsync() {
		if (importContactAsync != null) {
			// ImportContactAsync has no onCancelled override, so this is its only cancellation
			// report. A cancelled task skips onPostExecute.
			importContactAsync.cancel(true);
		}
		if (mStatusCallback != null) {
			mStatusCallback.onCancelled(IMPORT_FILE);
		}
	}

	public void cancelExportFileAsync() {
		if (exportContactAsync != null) {
			exportContactAsync.cancel(true);
		}
		if (mStatusCallback != null) {
			mStatusCallback.onCancelled(EXPORT_FILE);
		}
	}

	// Delete a file or directory if it exists at a given path
	public void deleteFile(String strPath) {
		File f = new File(strPath);
		// Recurses depth-first so each directory is emptied before its own delete, because
		// File.delete fails on a non-empty directory. Every delete result is ignored.
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File child : files) {
					if (child != null) {
						deleteFile(child.getPath());
					}
				}
			}
		}
		f.delete();
	}

	/**
	 * Returns true only when it creates a new empty file, after creating missing parent folders.
	 * It returns false when the file already exists, when the parents cannot be made, or on
	 * IOException. Callers delete the target folder first, so the file normally does not exist
	 * yet.
	 */
	protected static boolean isFileExisted(File file) {
		boolean isFileExisted = false;
		try {
			File parent = file.getParentFile();
			if (parent.exists() || parent.mkdirs()) {
				isFileExisted = file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isFileExisted;
	}

	public File getDownloadedFile() {
		// Null before any download has started, and also after a failed download, because the task
		// clears the field on error.
		return downloadFileAsync != null ? downloadFileAsync.downloadedFile : null;
	}

	/**
	 * Counts the non-empty lines and subtracts the two header lines to get the number of contact lines
	 *
	 * @return int: n Lines (after validation)
	 * @throws IOException
	 */
	public int getContactLineNumber(Uri uri, File downloadedFile)
			throws IOException {
		int n = 0;
		InputStream inputStream = null;
		BufferedReader bufferedReader;
		// Opens a second, independent reader on the same source, so counting does not consume the
		// reader that import is parsing.
		if (uri != null) {
			inputStream = getActivity().getContentResolver().openInputStream(uri);
			bufferedReader = new BufferedReader(new InputStreamReader(
					inputStream));
		} else if (downloadedFile != null) {
			bufferedReader = new BufferedReader(new FileReader(
					downloadedFile.getAbsoluteFile()));
		} else {
			return n;
		}

		String strLine;
		// Stops after MAX_COUNT_NOT_BREAK_LINE + 2 non-empty lines, which caps the result at
		// MAX_COUNT_NOT_BREAK_LINE. With a limit of 200 and a file of 2 headers plus 500 contacts,
		// n stops at 202 and 200 is returned.
		while ((strLine = bufferedReader.readLine()) != null
				&& n < MAX_COUNT_NOT_BREAK_LINE + 2) {
			if (!strLine.isEmpty()) {
				n++;
			}
		}
		// Close the input stream
		if (inputStream != null) {
			inputStream.close();
		}
		bufferedReader.close();
		// The first two non-empty lines are taken as headers. Fewer than two non-empty lines gives
		// 0.
		return n < 2 ? 0 : (n - 2);
	}

	public int getImportPassCounter() {
		return mImportCounter;
	}

	public int getImportFailCounter() {
		return mInvalidImportCounter;
	}

	/**
	 * The four expected cells of the first header line, compared by position in isHeader1Valid and
	 * written as the first row on export.
	 */
	public String[] getHeader1Proto() {
		String header1_col1 = getString(R.string.share_file_header1_col1);
		String header1_col2 = getString(R.string.share_file_header1_col2);
		String header1_col3 = getString(R.string.share_file_header1_col3);
		String header1_col4 = getString(R.string.share_file_header1_col4);
		return new String[]{header1_col1, header1_col2, header1_col3, header1_col4};
	}

	public String[] getHeader2Proto() {
		String name_header = getString(R.string.share_file_name_header);
		String notes_header = getString(R.string.share_file_notes_header);
		String label1_header = getString(R.string.share_file_label1_header);
		String label2_header = getString(R.string.share_file_label2_header);
		String label3_header = getString(R.string.share_file_label3_header);
		String phoneNumber1_header = getString(R.string.share_file_phoneNumber1_header);
		String phoneNumber2_header = getString(R.string.share_file_phoneNumber2_header);
		String phoneNumber3_header = getString(R.string.share_file_phoneNumber3_header);
		String email_header = getString(R.string.share_file_email_header);
		// Each phone number comes before its label. This order matches the column positions read
		// by ImportCSVContact and the row arrays built by export.
		return new String[]{name_header, notes_header, phoneNumber1_header,
				label1_header, phoneNumber2_header, label2_header,
				phoneNumber3_header, label3_header, email_header};
	}

	public boolean isHeader1Valid(String header1) {
		boolean isHeader1Valid = false;
		int index = 0;
		// Fields are split on every comma with no quote handling, and String.split drops trailing
		// empty fields.
		String[] scannedData = header1.split(",");
		// At least four fields are needed. Each one has its quotes stripped and is compared by
		// position with the prototype, and the first mismatch returns false.
		if (scannedData.length >= 4) {
			for (String data : scannedData) {
				data = convertQuoteString(data);
				scannedData[index] = data;
				if (!data.equals(getHeader1Proto()[index])) {
					trace("Invalid header 1: Imported header = " + data
							+ ", Prototype Header = " + getHeader1Proto()[index]);
					return isHeader1Valid;
				}
				index++;
			}
			isHeader1Valid = true;
		}

		return isHeader1Valid;
	}

	public boolean isHeader2Valid(String header2) {
		boolean isHeader2Valid = false;
		// A missing or empty second header is rejected. Import reaches this when the file ends
		// after a blank line.
		if (header2 == null || header2.isEmpty()) {
			return isHeader2Valid;
		}

		int index = 0;
		// The same positional comparison as isHeader1Valid, but against the nine column names and
		// requiring at least nine fields.
		String[] scannedData = header2.split(",");
		if (scannedData.length >= 9) {
			for (String data : scannedData) {
				data = convertQuoteString(data);
				scannedData[index] = data;
				if (!data.equals(getHeader2Proto()[index])) {
					trace("Invalid header 2: Imported header = " + data
							+ ", Prototype Header = " + getHeader2Proto()[index]);
					return isHeader2Valid;
				}
				index++;
			}
			isHeader2Valid = true;
		}

		return isHeader2Valid;
	}

	public String convertQuoteString(String inputStr) {
		String outputStr;
		int len = inputStr.length();
		// Drops the first and last characters when the string ends with a quote and has at least
		// two characters. For example, "Bob" in quotes becomes Bob. Doubled inner quotes are not
		// unescaped, and a lone quote is returned unchanged.
		if ((len >= 2) && inputStr.endsWith("\"")) {
			outputStr = inputStr.substring(1, len - 1);
		} else {
			outputStr = inputStr;
		}
		return outputStr;
	}

	public int ImportCSVContact(String strLine, boolean isReplace,
	                                LocalContactsContentProvider dbHelper, int counter) throws IOException {
		// Returns counter + 1 when the line is inserted, and counter unchanged when the line is
		// invalid or the table is full.
		ContentValues contentValues = new ContentValues();
		// Bob,,123,Work splits into four fields: name Bob, empty notes, phone 123 and label Work.
		// The later fields stay null.
		String[] row = strLine.split(",");
		for (int i = 0; i < row.length; i++) {
			String data = row[i];
			data = convertQuoteString(data);
			row[i] = data;
		}

		String name = null;
		String notes = null;
		String phoneNumber1 = null;
		String phoneNumber1_label = null;
		String phoneNumber2 = null;
		String phoneNumber2_label = null;
		String phoneNumber3 = null;
		String phoneNumber3_label = null;
		String email = null;
		// Maps each position to a field. Columns past index 8 are ignored, and missing trailing
		// columns leave their fields null.
		for (int index = 0; index < row.length; index++) {
			switch (index) {
				case 0:
					name = row[index];
					break;
				case 1:
					notes = row[index];
					break;
				case 2:
					phoneNumber1 = row[index];
					break;
				case 3:
					phoneNumber1_label = row[index];
					break;
				case 4:
					phoneNumber2 = row[index];
					break;
				case 5:
					phoneNumber2_label = row[index];
					break;
				case 6:
					phoneNumber3 = row[index];
					break;
				case 7:
					phoneNumber3_label = row[index];
					break;
				case 8:
					email = row[index];
					break;
			}
		}

		if (!isValidContactValue(name, notes, phoneNumber1,
				phoneNumber1_label, phoneNumber2, phoneNumber2_label,
				phoneNumber3, phoneNumber3_label, email)) {
			trace("Invalid contact to import");
			mInvalidImportCounter++;
		} else {
			// Visits every LocalContacts constant. Optional values are put only when the line
			// supplied them, so absent fields are left out of the ContentValues instead of being
			// written as null. An empty notes string is still put.
			LocalContacts[] localContacts = LocalContacts.class.getEnumConstants();
			for (LocalContacts contact : localContacts) {
				switch (contact) {
					case NAME:
						contentValues.put(contact.physicalColumnName(), row[0]);
						break;
					case DESCRIPTION:
						if (notes != null) {
							contentValues.put(contact.physicalColumnName(), notes);
						}
						break;
					case TELEPHONE:
						contentValues.put(contact.physicalColumnName(), phoneNumber1);
						break;
					case GROUP:
						if (phoneNumber1_label != null) {
							contentValues.put(contact.physicalColumnName(), phoneNumber1_label);
						}
						break;
					case TELEPHONE2:
						if (phoneNumber2 != null) {
							contentValues.put(contact.physicalColumnName(), phoneNumber2);
						}
						break;
					case TYPE2:
						if (phoneNumber2_label != null) {
							contentValues.put(contact.physicalColumnName(), phoneNumber2_label);
						}
						break;
					case TELEPHONE3:
						if (phoneNumber3 != null) {
							contentValues.put(contact.physicalColumnName(), phoneNumber3);
						}
						break;
					case TYPE3:
						if (phoneNumber3_label != null) {
							contentValues.put(contact.physicalColumnName(), phoneNumber3_label);
						}
						break;
					case EMAIL:
						if (email != null) {
							contentValues.put(contact.physicalColumnName(), email);
						}
						break;
					default:
						break;
				}
			}

			// The table and the app-wide contact map are wiped only when the first valid row
			// arrives. A replace import with no valid rows therefore leaves existing contacts
			// untouched.
			if (isReplace && !isExistContactDeleted) {
				dbHelper.delete(LocalContactsContentProvider.CONTENT_URI, null,
						null);
				isExistContactDeleted = true;
				// clear android contact list in local contact map
				((CoreApplication) getActivity().getApplicationContext())
						.getLocalContactMap().clear();
				trace("delete exist contact for overriding");
			}

			// The row count is queried before each insert. Valid rows beyond 200 are skipped
			// without being counted as invalid.
			if (dbHelper.getRowCountAll() < 200) {
				// Insert only while the table holds fewer than 200 contacts
				dbHelper.insert(LocalContactsContentProvider.CONTENT_URI, contentValues);
				// The helper exposes the new row's id as a field after insert. It becomes the key
				// for the contact's name in the shared map.
				Long newId = dbHelper.newId;
				// Update android contact list in local contact map
				((CoreApplication) getActivity().getApplicationContext()).getLocalContactMap().put(newId
						.toString(), name);
				trace("Add contact " + contentValues);
				counter++;
			}
		}

		return counter;
	}

	private boolean isValidContactValue(String name, String notes,
	                                    String phoneNumber1, String phoneNumber1_label, String phoneNumber2,
	                                    String phoneNumber2_label, String phoneNumber3,
	                                    String phoneNumber3_label, String email) {
		boolean isValidContactValue;
		// Checks run in order and the first failure decides the result. Name and first phone are
		// required, and all other fields may be empty or null.
		final int NAME_MAX_LENGTH = 32;
		final int PHONE_NUMBER_MAX_LENGTH = 32;
		final int NOTES_MAX_LENGTH = 64;
		final int LABEL_MAX_LENGTH = 16;
		final int EMAIL_MAX_LENGTH = 256;
		// A number must be one or more digits, asterisks, hashes, hyphens, plus signs or
		// parentheses. For example, +81(3)1234-5678 passes and 123 456 fails on the space.
		final String NUMBER_REGEX_PATTERN = "^[0-9*#\\-+()]+$";
		// Regex for email addresses
		final String EMAIL_REGEX_PATTERN = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])"
				+ "|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		if (name == null || name.isEmpty()
				|| name.length() > NAME_MAX_LENGTH) {
			isValidContactValue = false;
		} else if (phoneNumber1 == null
				|| phoneNumber1.isEmpty()
				|| (phoneNumber1.length() > PHONE_NUMBER_MAX_LENGTH)
				|| (!phoneNumber1.matches(NUMBER_REGEX_PATTERN))) {
			isValidContactValue = false;
		} else if (phoneNumber2 != null && !phoneNumber2.isEmpty()
				&& (phoneNumber2.length() > PHONE_NUMBER_MAX_LENGTH
				|| !phoneNumber2.matches(NUMBER_REGEX_PATTERN))) {
			isValidContactValue = false;
		} else if (phoneNumber3 != null && !phoneNumber3.isEmpty()
				&& (phoneNumber3.length() > PHONE_NUMBER_MAX_LENGTH
				|| !phoneNumber3.matches(NUMBER_REGEX_PATTERN))) {
			isValidContactValue = false;
		} else if (notes != null && !notes.isEmpty()
				&& notes.length() > NOTES_MAX_LENGTH) {
			isValidContactValue = false;
		} else if (phoneNumber1_label != null
				&& !phoneNumber1_label.isEmpty()
				&& phoneNumber1_label.length() > LABEL_MAX_LENGTH) {
			isValidContactValue = false;
		} else if (phoneNumber2_label != null
				&& !phoneNumber2_label.isEmpty()
				&& phoneNumber2_label.length() > LABEL_MAX_LENGTH) {
			isValidContactValue = false;
		} else if (phoneNumber3_label != null && !phoneNumber3_label.isEmpty()
				&& phoneNumber3_label.length() > LABEL_MAX_LENGTH) {
			isValidContactValue = false;
		} else if (email != null && !email.isEmpty()) {
			if (email.length() > EMAIL_MAX_LENGTH) {
				isValidContactValue = false;
			} else {
				Pattern pattern = Pattern.compile(EMAIL_REGEX_PATTERN);
				// match the given input against this pattern
				Matcher matcher = pattern.matcher(email);
				isValidContactValue = matcher.matches();
			}
		} else {
			isValidContactValue = true;
		}
		return isValidContactValue;
	}

	// Make the file visible: broadcast a media mount if API < 19 (KITKAT), otherwise scan the file
	public static void refreshStorage(Context context, String filePath) {
		if (Build.VERSION.SDK_INT < 19) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
					+ Environment.getExternalStorageDirectory())));
		} else {
			String[] f = new String[]{filePath};
			// The scan result is not used; the listener does nothing.
			MediaScannerConnection.scanFile(context, f, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		}
	}

	/**
	 * Calls made from doInBackground (transaction type, counts, progress, invalid data, exported
	 * file) arrive on the worker thread. onPostExecute and the task's onCancelled arrive on the
	 * main thread, and implementers must handle both.
	 */
	public interface TaskStatusCallback {
		void onNoOfContact(int no);

		void onProgressUpdate(int value);

		void onInvalidData();

		void onTransactionType(int type_transaction);

		void onPostExecute(int counter);

		void onCancelled(int type_transaction);

		void onExportedFile(File exportedFile);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Tasks check for null before each call, so updates sent while no host is attached are
		// dropped.
		mStatusCallback = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		trace("onDestroy");
	}

	/**
	 * Downloads one URL into a fixed Download folder under external storage, deleting the folder
	 * first so only the latest download remains.
	 */
	private class DownloadFileAsync extends AsyncTask<Void, Void, Void> {
		File downloadedFile = null;

		String downloadUrl;

		public DownloadFileAsync(String downloadUrl) {
			this.downloadUrl = downloadUrl;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mStatusCallback != null) {
				mStatusCallback.onTransactionType(IMEXFragment.DOWNLOAD_FILE);
			}
			try {
				URL url = new URL(downloadUrl);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.connect();

				// A non-OK response is only logged. getInputStream then throws for error codes,
				// and the catch below clears downloadedFile.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					trace("DownloadFileAsync" + c.getResponseCode() + " "
							+ c.getResponseMessage());
				}

				String strFolder;

				strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "MobileSoftphone" + File.separator + "Download";

				File fileStorate = new File(strFolder);
				if (fileStorate.exists()) {
					trace("Delete existing download directory");
					deleteFile(strFolder);
				}

				// File is not exist, will create new file to download
				String fileName = URLUtil.guessFileName(downloadUrl, null, null);
				// If external storage is not mounted, nothing is written and downloadedFile stays
				// null.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					downloadedFile = new File(strFolder + File.separator + fileName);
					if (IMEXFragment.isFileExisted(downloadedFile)) {
						FileOutputStream fos;
						trace("Downloading file " + downloadUrl);
						fos = new FileOutputStream(downloadedFile);
						InputStream is = c.getInputStream();
						byte[] buffer = new byte[1024];
						int len1;
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						while ((len1 = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len1);
						}
						fos.close();
						is.close();
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing the field makes getDownloadedFile return null after any failure, even
				// if a partial file was created.
				downloadedFile = null;
				trace(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mStatusCallback != null) {
				mStatusCallback.onCancelled(IMEXFragment.DOWNLOAD_FILE);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (downloadedFile != null) {
				trace("DownloadedFile finish = "
						+ downloadedFile.getAbsolutePath());
				IMEXFragment.refreshStorage(getActivity(), downloadedFile.toString());
			}
			if (mStatusCallback != null) {
				// Completion is reported with a count of 0, because a download has no contact
				// count.
				mStatusCallback.onPostExecute(0);
			}
		}

	}

	/**
	 * Outputs the local contacts table content to the device's external storage
	 * directory as a CSV file.
	 */
	class ExportContactAsync extends AsyncTask<Void, Integer, Void> {
		int noOfContact = 0;

		public ExportContactAsync() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The timestamp prefix gives names that sort in creation order. The folder is deleted
			// first, so only the newest export file is kept.
			SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = new Date();

			String strExportPhonebookFolder = Environment
					.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "MobileSoftphone" + File.separator + "ExportPhonebook";

			File exportPhonebook = new File(strExportPhonebookFolder);

			if (exportPhonebook.exists()) {
				trace("Delete existing export directory");
				IMEXFragment.this.deleteFile(strExportPhonebookFolder);
			}

			String fileName = timestampFormat.format(date)
					+ "_MobileSoftphone_Phonebook" + ".csv";

			if (mStatusCallback != null) {
				mStatusCallback.onTransactionType(IMEXFragment.EXPORT_FILE);
			}

			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					exportedFile = new File(strExportPhonebookFolder
							+ File.separator + fileName);
					if (IMEXFragment.isFileExisted(exportedFile)) {
						if (mStatusCallback != null) {
							// The callback receives the file before any content is written, while
							// it is still empty.
							mStatusCallback.onExportedFile(exportedFile);
						}
						FileOutputStream exportFileOutputStream = new FileOutputStream(exportedFile);
						// Write the UTF-8 byte-order mark (EF BB BF)
						exportFileOutputStream.write(239);
						exportFileOutputStream.write(187);
						exportFileOutputStream.write(191);

						// Uses comma separators, double-quote quoting and a double quote as
						// escape, so embedded quotes are doubled, and rows end in CRLF. The stream
						// uses the platform default charset, which on Android is UTF-8 and matches
						// the byte-order mark.
						CSVWriter writer = new CSVWriter(new OutputStreamWriter(
								exportFileOutputStream), ',',
								'"', '"', "\r\n");
						// All rows are collected in memory and written together by writeAll after
						// the loop. If the loop breaks on cancel, rows gathered so far are still
						// written.
						LinkedList<String[]> contacts = new LinkedList<>();
						contacts.add(getHeader1Proto());
						contacts.add(getHeader2Proto());
						LocalContactsContentProvider dbHelper = new LocalContactsContentProvider(getActivity());
						// onCreate is called by hand on this directly constructed helper before
						// querying it, and import does the same.
						dbHelper.onCreate();

						getActivity().runOnUiThread(new Runnable() {
							public void run() {
							}
						});

						// The total row count is sent before the loop, so the receiver can scale
						// onProgressUpdate values against it.
						noOfContact = dbHelper.getRowCountAll();

						if (mStatusCallback != null) {
							mStatusCallback.onNoOfContact(noOfContact);
						}

						Cursor curCSV = dbHelper.query(LocalContactsContentProvider.CONTENT_URI, null, null, null, null);
						if (curCSV != null && curCSV.moveToFirst()) {
							while (!curCSV.isAfterLast()) {
								if (isCancelled()) {
									trace("ExportContactAsync cancel export file");
									// Clearing the reference lets a later startExportFileAsync
									// create a fresh task. Cancelled tasks never reach
									// onPostExecute.
									exportContactAsync = null;
									break;
								}
								// Which column you want to export
								String name = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_NAME));
								String description = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_DESCRIPTION));
								String phone_number = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER));
								String phone_number2 = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_2));
								String phone_number3 = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_3));
								// Backticks are stripped from the group and email column names
								// before lookup, because the cursor reports the bare identifier.
								String label = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_GROUP.replaceAll("`", "")));
								String label2 = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_TYPE_OF_USE_2));
								String label3 = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_TYPE_OF_USE_3));
								String email = curCSV.getString(curCSV.getColumnIndex(LocalContactsContentProvider.COLUMN_EMAIL.replaceAll("`", "")));
								// The cell order matches getHeader2Proto, so an exported file
								// passes isHeader2Valid on import.
								String arrStr[] = {name, description, phone_number, label, phone_number2, label2, phone_number3, label3, email};
								contacts.add(arrStr);
								trace("Export contact name = " + name);
								if (mStatusCallback != null) {
									mStatusCallback.onProgressUpdate(mExportCounter++);
								}
								try {
									Thread.sleep(0);
								} catch (Exception e) {
								}
								curCSV.moveToNext();
							}
						}
						writer.writeAll(contacts);

						// Close the cursor
						if (curCSV != null) {
							curCSV.close();
						}
						writer.close();
						trace("Number of exported contact : " + mExportCounter);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			trace("ExportContactAsync onPostExecute Finish export "
					+ mExportCounter + " contact accounts");
			// Runs only when the task was not cancelled, then refreshes storage so the file
			// becomes visible to other apps.
			exportContactAsync = null;
			if (exportedFile != null) {
				refreshStorage(getActivity(), exportedFile.toString());
			}
			if (mStatusCallback != null) {
				mStatusCallback.onPostExecute(0);
			}
		}
	}

	/**
	 * An {@code AsyncTask} which reads contacts from a provided CSV file or URI and
	 * inserts them into a supplied {@link LocalContactsContentProvider}
	 */
	class ImportContactAsync extends AsyncTask<Void, Integer, Void> {
		Context mContext;
		File file;
		Uri uri;
		boolean isReplaced;

		String fileName;
		String header1;
		String header2;
		/**
		 * The line count sent through onNoOfContact, capped by the non-empty line limit.
		 */
		int noOfImportContact = 0;
		/**
		 * Counts every line read after the headers, including empty ones, and is checked against
		 * MAX_COUNT_LINE.
		 */
		int maxCountAllLines = 0;
		/**
		 * Counts only non-empty lines and is checked against MAX_COUNT_NOT_BREAK_LINE.
		 */
		int maxCountNotBreakLines = 0;
		int noOfLocalExistedContact = 0;
		/**
		 * Holds any exception from doInBackground, so onPostExecute can show a matching toast on
		 * the main thread.
		 */
		Exception error = null;

		public ImportContactAsync(Context context, File file, Uri uri,
		                          boolean isReplace, String fileName) {
			mContext = context;
			this.file = file;
			this.uri = uri;
			this.isReplaced = isReplace;
			this.fileName = fileName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (mStatusCallback != null) {
				mStatusCallback.onTransactionType(IMEXFragment.IMPORT_FILE);
			}
			LocalContactsContentProvider dbHelper;

			try {
				trace("ImportContactAsync doInBackground >>");
				// The flags and counters are fragment fields shared across runs, so each import
				// resets them first.
				isExistContactDeleted = false;
				mInvalidImportCounter = 0;
				InputStream inputStream = null;
				BufferedReader bufferedReader;
				if (uri != null) {
					trace("ImportContactAsync doInBackground.. uri=" + uri.toString());
					inputStream = getActivity().getContentResolver().openInputStream(uri);
					bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				} else {
					trace("ImportContactAsync doInBackground.. file=" + file);
					// For a missing file, the toast is posted to the UI thread, the task cancels
					// itself and the host activity finishes. Because the task is cancelled,
					// onPostExecute is skipped.
					if (file == null || !file.exists()) {
						Configurations.errorTrace(Tag, "file doesn't exist");
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, getString(R.string.import_file_not_exist), Toast.LENGTH_SHORT).
										show();
							}
						});
						cancel(true);
						getActivity().finish();
						trace("ImportContactAsync doInBackground <<");
						return null;
					}
					bufferedReader = new BufferedReader(new FileReader(file.getAbsoluteFile()));
				}

// ------------------Verify header -------------------------------------
				if ((header1 = bufferedReader.readLine()) != null) {
					// Drops the byte-order mark at the start of the first line, if present. A file
					// made by the export writes one before the headers.
					if (header1.startsWith("\uFEFF")) {
						header1 = header1.substring(1, header1.length());
					}
					// An invalid first header cancels through the shared task field, tells the
					// callback about invalid data, and finishes the host. If the first line is
					// null, this block is skipped and the null second line below ends the run.
					if (!isHeader1Valid(header1)) {
						importContactAsync.cancel(true);
						trace("Invalid header 1");
						if (mStatusCallback != null) {
							mStatusCallback.onInvalidData();
						}
						getActivity().finish();
						trace("ImportContactAsync doInBackground <<");
						return null;
					}
				}

				// A file that ends after the first header finishes the host without any callback.
				if ((header2 = bufferedReader.readLine()) == null) {
					getActivity().finish();
					trace("ImportContactAsync doInBackground <<");
					return null;
				}

				// One blank line between the headers is tolerated. A second blank line leaves
				// header2 empty, and isHeader2Valid then rejects it.
				if (header2.isEmpty()) {
					header2 = bufferedReader.readLine();
				}

				if (!isHeader2Valid(header2)) {
					importContactAsync.cancel(true);
					trace("Invalid header 2");
					if (mStatusCallback != null) {
						mStatusCallback.onInvalidData();
					}
					getActivity().finish();
					trace("ImportContactAsync doInBackground <<");
					return null;
				}

				dbHelper = new LocalContactsContentProvider(
						mContext);
				noOfLocalExistedContact = dbHelper.getRowCountAll();

				// The limit is reset on each run because it is a shared field. In append mode room
				// is kept for existing contacts, so 180 existing rows allow 20 lines, and 200
				// existing rows stop the loop on the first line.
				MAX_COUNT_NOT_BREAK_LINE = 200;
				if (!isReplaced) {
					MAX_COUNT_NOT_BREAK_LINE = MAX_COUNT_NOT_BREAK_LINE
							- noOfLocalExistedContact;
				}

				dbHelper.onCreate();

				mImportCounter = 0;

				String strLine;

				// Counting happens after the limit is set, so the reported total respects it. For
				// a URI, this opens a second stream on the same content.
				noOfImportContact = getContactLineNumber(uri, file);
				if (mStatusCallback != null) {
					mStatusCallback.onNoOfContact(noOfImportContact);
				}

				while ((strLine = bufferedReader.readLine()) != null) {
					if (isCancelled()) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
							}
						});
						importContactAsync = null;
						break;
					} else if (maxCountAllLines == MAX_COUNT_LINE
							|| maxCountNotBreakLines == MAX_COUNT_NOT_BREAK_LINE) {
						break;
					}

					maxCountAllLines++;
					if (strLine.isEmpty())
						continue;
					maxCountNotBreakLines++;

					// The running total goes in and the updated total comes back, so rejected or
					// skipped rows leave it unchanged.
					mImportCounter = ImportCSVContact(strLine, isReplaced, dbHelper, mImportCounter);
					if (mStatusCallback != null) {
						mStatusCallback.onProgressUpdate(mImportCounter);
					}
					// Stops once the table reaches 200 rows in append mode, or in replace mode
					// after the wipe has happened. Before the wipe, a full old table does not stop
					// the loop, because the first valid row will clear it.
					if (!((dbHelper.getRowCountAll() == 200) && (!isReplaced || (isReplaced && isExistContactDeleted)))) {
						try {
							Thread.sleep(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						trace("Exit import contact because of reaching maximum amount of contacts : 200");
						break;
					}
				}

				// Close the input stream
				if (inputStream != null) {
					inputStream.close();
				}
				bufferedReader.close();

				trace("Finish import counter = " + mImportCounter);

			} catch (Exception e) {
				// Failures from opening or reading the source, including a SecurityException for
				// an unreadable URI, end the run and are stored here.
				error = e;
			}

			trace("ImportContactAsync doInBackground <<");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mStatusCallback != null) {
				// The inserted count is always reported first. A toast follows only when an error
				// was stored and a host is still attached.
				mStatusCallback.onPostExecute(mImportCounter);
			}

			if (error != null && error instanceof SecurityException) {
				if (getActivity() != null) {
					Toast.makeText(mContext, getString(R.string.import_file_has_no_permission), Toast.LENGTH_SHORT).show();
				}
			} else if (error != null) {
				if (getActivity() != null) {
					Toast.makeText(mContext, getString(R.string.import_file_error_read_file), Toast.LENGTH_SHORT).show();
				}
			}
			trace("ImportContactAsync onPostExecute");
		}
	}
}
