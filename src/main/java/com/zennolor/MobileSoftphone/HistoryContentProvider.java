/*
 * Stores call-history rows in an SQLCipher-encrypted database and serves them through a
 * ContentProvider. onCreate opens the database with a password from KeyStoreHelper, and recreates
 * the file if opening fails. delete, insert and update pass the Uri's first path segment to the
 * database as the table name. query copies matching rows, newest first, into a MatrixCursor of at
 * most HIS_MAX rows, and deletes older rows of the last copied row's type through the resolver.
 * call("deleteHis30") trims type 2 rows to the newest HIS_MAX.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/**
 * HistoryContentProvider 
 */
public class HistoryContentProvider extends ContentProvider{
	/**
	 * tag for debug
	 */
	private static final String Tag = "Hist oryContentProvider";

	/**
	 * Uri for accessing the HistoryContentProvider
	 */
	public static final Uri CONTENT_URI =
			Uri.parse("content://com.zennolor.MobileSoftphone.historycontentprovider/HistoryTable");

	/**
	 * constants for the data that the HistoryContentProvider contains
	 */
	private static final int HIS_MAX = 30;
	/**
	 * Column names used by the table definition, query and callers; NAME_NONE matches the
	 * name_cate column default of 0, and AUDIO and VIDEO are the only media_type values the
	 * table's CHECK accepts.
	 */
	public static final String _ID = "_id";
	public static final int NAME_NONE = 0;
	public static final int NAME_APP = 1;
	public static final int NAME_OS = 2;
	public static final int NAME_SIP = 3;
	public static final String TYPE = "type";
	public static final String DATE = "date";
	public static final String DURATION = "duration";
	public static final String NUMBER = "number";
	public static final String NUMBER_PRESENTATION = "presentation";
	public static final String MEDIA_TYPE = "media_type";
	public static final String NAME_CATE = "name_cate";
	public static final String CACHED_NAME = "name";
	public static final String NEW = "new";
	public static final String DIAL_RESULT = "dial_result";
	public static final int AUDIO = 0;
	public static final int VIDEO = 1;

	public static final String DB_PASSWORD = "<db-password>";

	/**
	 * helper class to create and upgrade the data base
	 */
	class HistoryDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * tag for debug
		 */
		private static final String Tag = "HistoryDatabaseHelper";

		/**
		 * name of the database
		 */
		static final String DATABASE_NAME = "historydb";

		/**
		 * version of the database
		 * This value is incremented if the database upgrade is made.
		 */
		private static final int DATABASE_VERSION = 2;

		/**
		 * Must equal the first path segment of CONTENT_URI, because the provider methods use that
		 * segment as the table name.
		 */
		static final String TABLE_NAME = "HistoryTable";

		/**
		 * SQL statement for creating the table
		 */
		private static final String Sql = "CREATE TABLE "+TABLE_NAME+"("
				+_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+DATE+" INTEGER UNIQUE NOT NULL,"
				+MEDIA_TYPE+" INTEGER CHECK( "+MEDIA_TYPE+" = "+AUDIO+" OR "+MEDIA_TYPE+" = "+VIDEO+" ),"
				+TYPE+" INTEGER CHECK("+TYPE+"> 0 AND "+TYPE+"< 4),"
				+DIAL_RESULT+" INTEGER default 0,"
				+NAME_CATE+" INTEGER default 0,"
				+NUMBER_PRESENTATION+" INTEGER default 1,"
				+NUMBER+" TEXT,"
				+CACHED_NAME +" TEXT,"
				+DURATION +" TEXT,"
				+NEW + " INTEGER)";

		/**
		 * constructor
		 * @param context
		 */
		public HistoryDatabaseHelper(Context context) {
			// A null cursor factory selects the default; DATABASE_VERSION is passed here for the
			// helper's create-or-upgrade decision.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			trace("HistoryDatabaseHelper Constructor");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			trace("HistoryDatabaseHelper onCreate() >>");
			try{
				// Besides the key, the table enforces a unique non-null date and a type from 1 to
				// 3, so inserts breaking either rule fail.
				db.execSQL(Sql);
			}
			catch(SQLException sqle){
				Configurations.errorTrace(Tag,"database helper onCreate failed");
				// Rethrown so the open call fails; the provider's onCreate then deletes the file
				// and retries.
				throw sqle;
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			// No schema change is made on upgrade, so an existing table and its rows are kept as
			// they are.
			trace("HistoryDatabaseHelper onUpgrade() >>");
			trace("HistoryDatabaseHelper onUpgrade() <<");
		}

		/**
		 * debug trace; output is disabled
		 * @param msg string for tracing
		 */
		private void trace(final String msg){
		}
	}

	/**
	 * database to operate.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Set in onCreate; query uses it to reach the ContentResolver for pruning.
	 */
	private Context mContext;

	/**
	 * Only query uses this, and it ignores the caller's sortOrder argument.
	 */
	static final String DEFAULT_SORT_ORDER = "date DESC";

	@Override
	public boolean onCreate() {
		trace("onCreate >>");
		mContext=getContext();

		KeyStoreHelper ks = KeyStoreHelper.getInstance(mContext);
		HistoryDatabaseHelper dbHelper = new HistoryDatabaseHelper(mContext);
		// SQLCipher's native libraries are loaded before the first getWritableDatabase call that
		// needs them.
		SQLiteDatabase.loadLibs(mContext);
		try {
			mDatabase = dbHelper.getWritableDatabase(ks.getPassword());
		} catch (Exception e) {
			e.printStackTrace();
			// If the first open throws for any reason, the database file is deleted and a new
			// empty one is created, so all history is lost; an exception from the second open is
			// not caught.
			File db = mContext.getDatabasePath(HistoryDatabaseHelper.DATABASE_NAME);
			db.delete();
			mDatabase = dbHelper.getWritableDatabase(ks.getPassword());
		}
		trace("onCreate <<");
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Only "deleteHis30" triggers work; every call returns null.
		if (method.equals("deleteHis30")) {
			deleteHis();
		}
		return null;
	}
	private void deleteHis() {
		trace("deleteHis >>");
		int deleteRecCount;
		// Only rows of type 2 are trimmed here.
		int type = 2;
		// keep only the newest HIS_MAX records of this type
		StringBuilder sb = new StringBuilder();
		// Builds: delete from HistoryTable where type = 2 and _id not in (select _id from
		// HistoryTable where type = 2 order by date desc limit 30). With 35 type 2 rows, the 5
		// oldest are deleted.
		sb.append("delete from ").append(HistoryDatabaseHelper.TABLE_NAME).append(" where ");
		sb.append(TYPE).append(" = ").append(type).append(" and ");
		sb.append(_ID).append(" not in (select ").append(_ID).append(" from ").append(HistoryDatabaseHelper.TABLE_NAME).append(" where ");
		sb.append(TYPE).append(" = ").append(type).append(" order by ");
		sb.append(DATE).append(" desc limit ").append(HIS_MAX).append(");");
		try {
			SQLiteStatement statement = mDatabase.compileStatement(sb.toString());
			// Failures are caught and printed, and the count is only traced, so callers of call()
			// cannot tell what happened.
			deleteRecCount = statement.executeUpdateDelete();
			trace("deleteHis deleteRecCount=" + deleteRecCount);
		} catch ( Exception e) {
			e.printStackTrace();
		} finally {
			trace("deleteHis <<");
		}
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		// call database delete method
		int deleteRecCount = 0;

		trace("delete >>");
		try {
			String filePath =url.getPathSegments().get(0);
			if (filePath == null ){
				Configurations.errorTrace(Tag, "URI is invalid value");
				return deleteRecCount;
			}
			// Returns the number of deleted rows; a null where deletes every row in the table.
			deleteRecCount = mDatabase.delete(filePath, where, whereArgs);
		} catch (SQLException e) {
			e.printStackTrace();
			Configurations.errorTrace(Tag,"Delete History DataBase Failed");
			// A database failure gives a count of 0 rather than an exception.
			return deleteRecCount;
		}
		trace("delete <<");
		return deleteRecCount;
	}

	@Override
	public String getType(Uri uri) {
		//no default type
		return null;
	}

	@Override
	public Uri insert(Uri url, ContentValues values) {
		// need ret value for return
		long _id = -1;
		trace("insert >>");
		try {
			String filePath =url.getPathSegments().get(0);
			if (filePath == null ){
				return null;
			}
			// insert returns -1 when the row is rejected, for example when a row with the same
			// date already exists.
			_id = mDatabase.insert(filePath, null, values);
		} catch (Exception e) {
			e.printStackTrace();
			Configurations.errorTrace(Tag,"Insert History DataBase Failed");
		}
		trace("insert <<");

		// Success returns the Uri that was passed in, not a Uri for the new row.
		return (_id == -1 ? null : url);
	}

	@Override
	public Cursor query(Uri url, String[] projection,
			String selection,String[] selectionArgs, String sortOrder) {
		Cursor queryCursor = null;
		MatrixCursor matCursor = null;
		try{
			String filePath = url.getPathSegments().get(0);
			if (filePath == null) {
				trace("FilePath is null");
				return matCursor;
			}

			// Specify the columns we want to return in the cursor
			String[] columns = new String[] {
					MEDIA_TYPE,
					DATE,
					_ID,
					DURATION,
					TYPE,
					CACHED_NAME,
					NUMBER,
					NEW,
					DIAL_RESULT,
					NAME_CATE
			};

			// Create the result cursor
			matCursor = new MatrixCursor(columns);
			// The projection and sortOrder arguments are ignored; every column is read, and rows
			// come back newest date first.
			queryCursor = mDatabase.query(filePath, null, selection, selectionArgs, null, null, DEFAULT_SORT_ORDER);
			int rows = 0;
			// A query matching nothing returns null instead of an empty cursor; finally still
			// closes queryCursor.
			if (queryCursor.moveToFirst()) {
				do {
					int call_media = 0;
					long date = 0;
					long id = 0;
					long durationVal = 0;
					int call_type = 0;
					String number = null;
					String name = null;
					int notify = 0;
					int result = 0;
					int name_cate = 0;

					call_media = queryCursor.getInt(queryCursor
							.getColumnIndex(MEDIA_TYPE));
					date = queryCursor.getLong(queryCursor
							.getColumnIndex(DATE));
					id = queryCursor.getLong(queryCursor
							.getColumnIndex(_ID));
					// Duration is stored as TEXT but read as a long.
					durationVal = queryCursor.getLong(queryCursor
							.getColumnIndex(DURATION));
					call_type = queryCursor.getInt(queryCursor
							.getColumnIndex(TYPE));
					number = queryCursor.getString(queryCursor
							.getColumnIndex(NUMBER));

					// map the presentation value to the special number strings
					switch (queryCursor.getInt(queryCursor.getColumnIndex(NUMBER_PRESENTATION))){
						// Presentation 1, the column default, and any other value not listed keep
						// the stored number.
						case 2:
							number = "-2";
							break;
						case 3:
							number = "-1";
							break;
						case 4:
							number = "-3";
							break;
						default:
							break;
					}
					// The cached name is copied only when CallInfo.isNumberDisplayable accepts the
					// possibly replaced number; otherwise the name column is null.
					if (CallInfo.isNumberDisplayable(number)) {
						name = queryCursor.getString(queryCursor
								.getColumnIndex(CACHED_NAME));
					}

					notify = queryCursor.getInt(queryCursor
							.getColumnIndex(NEW));
					result = queryCursor.getInt(queryCursor
							.getColumnIndex(DIAL_RESULT));
					name_cate = queryCursor.getInt(queryCursor
							.getColumnIndex(NAME_CATE));

					// Values must follow the order of the columns array; a media type other than
					// AUDIO or VIDEO is returned as null.
					matCursor.addRow(new Object[] {
							call_media == AUDIO || call_media == VIDEO ? call_media : null,
							date, id, durationVal, call_type, name, number, notify, result, name_cate });
					rows++;
					// Once 30 rows have been copied, rows of the current row's type that match the
					// selection and are dated before this row are deleted through the resolver,
					// and copying stops, so at most
					// HIS_MAX rows are returned. For example, if the 30th row has date 5000, rows
					// of its type with date below 5000 go; that row stays.
					if (rows >= HIS_MAX) {
						final long deprecatedDate = date;
						ContentResolver cr = mContext.getContentResolver();
						if (cr == null){
							trace("contentResolver = null");	
						} else {
							String where = "type = ? and date < ?";
							String[] whereArgs = new String[]{ String.valueOf(call_type), String.valueOf(deprecatedDate) };
							// The caller's selection is ANDed in front and its arguments are
							// placed first so the placeholders line up: selection "number = ?"
							// with {"123"} becomes "(number = ?) and type = ? and date < ?" with
							// {"123", type, date}.
							if (!TextUtils.isEmpty(selection)) {
								where = "(" + selection + ") and " + where;
								if (selectionArgs != null) {
									String[] allArgs = new String[selectionArgs.length + 2];
									System.arraycopy(selectionArgs, 0, allArgs, 0, selectionArgs.length);
									allArgs[selectionArgs.length] = whereArgs[0];
									allArgs[selectionArgs.length + 1] = whereArgs[1];
									whereArgs = allArgs;
								}
							}
							// Sent through the resolver with CONTENT_URI, whose first path segment
							// is the table name delete expects.
							int deleteCount = cr.delete(CONTENT_URI, where, whereArgs);
							trace("result = " + deleteCount + " type = " + call_type);
						}
						// Rows after the HIS_MAX-th are not copied.
						break;
					}
				} while (queryCursor.moveToNext());
			} else {
				// no records
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception discards the partly built cursor, and null is returned.
			if (matCursor != null)
				matCursor.close();
			matCursor = null;
		}finally {
			// Runs on every exit path, including the early returns inside try.
			if (queryCursor != null) {
				try {
					queryCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return matCursor;
	}

	@Override
	public int update(Uri url, ContentValues values,
			String selection, String[] selectionArgs) {
		int updateRecCount = 0;

		trace("update >>");
		try {
			String filePath =url.getPathSegments().get(0);
			if (filePath == null ){
				return updateRecCount;
			}
			// Returns the number of updated rows; any exception gives 0.
			updateRecCount = mDatabase.update(filePath, values, selection, selectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
			return updateRecCount;
		}
		trace("update <<");

		return updateRecCount;
	}

	/**
	 * debug trace; output is disabled
	 * @param msg string for tracing
	 */
	private static void trace(final String msg){
	}
}
