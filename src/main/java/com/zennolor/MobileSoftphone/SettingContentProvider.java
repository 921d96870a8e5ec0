/*
 * Stores the softphone's settings in one SQLCipher-encrypted table and exposes that table through
 * the ContentProvider interface. onCreate opens the database with the key from KeyStoreHelper. On
 * first open, the nested helper creates the table with one row of column defaults and then runs
 * the versioned upgrade steps, which may rewrite the stored video resolution or switch video
 * calling off. query, insert and update take the table name from the first URI path segment and
 * pass straight through to the shared mDatabase. SettingInfo reads and writes single columns of
 * the lone row with no selection.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class SettingContentProvider extends ContentProvider{

	/** 相手先コンテンツプロバイダー */
	public final static Uri CLIENT_URI = Uri.parse("content://com.zennolor.MobileSoftphone.settingcontentprovider/ClientTable");

	private static final String Tag = "SettingContentProvider";
	private static void trace(String msg){
	}

	private Context mContext;
	/** データベースオブジェクト */
	private SQLiteDatabase mDatabase;
	public static final String DB_PASSWORD = "<DB_PASSWORD>";

	/**
	 * Each constant below is both a column name in the table and a key SettingInfo accepts, and
	 * the trailing default matches the DEFAULT in CreateTableSql. A new key must also be added to
	 * SettingInfo.checkValueType, or it is read back as a string.
	 */
	public static final String APP_VERSION = "APP_VERSION"; // Default: -1
	public static final String VIDEO_CALL = "key_121"; // Default: 1
	public static final String PUSH_NOTIFICATION = "key_122"; // Default: 0
	public static final String AG722 = "key_126";  // Default: 1
	public static final String AG729a = "key_127"; // Default: 1
	public static final String ADTMF_TYPE = "key_128"; // Default: 0
	public static final String VUSE_VIDEO_ON_MOBILE_NETWORK = "key_129"; // Default: 1
	public static final String VBitrate = "key_130"; // Default: 2
	public static final String VFrameRate = "key_131"; // Default: 1
	public static final String VResolution = "key_132"; // Default: CoreApplication.DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[0]
	public static final String DC_EXTENTIONAL_NUM_MIN_LENGTH = "key_133"; // Default: 3
	public static final String DC_ZERO_DELETION = "key_134"; // Default: 1
	public static final String DC_SPECIAL_NUMBER = "key_135"; // Default: ''
	public static final String DC_NO_SETTING = "key_137"; // Default: ''
	public static final String SHOWN_SETTING_MESSAGE = "key_140"; // Default: 0
	public static final String CONVERSION = "CONVERSION"; // Default: '{}'
	public static final String KEY_VIDEO_UNAVAILABLE = "KEY_VIDEO_UNAVAILABLE"; // Default: 0
	public static final String KEY_AUDIO_CONNECT_FOR_VIDEO = "KEY_AUDIO_CONNECT_FOR_VIDEO"; // Default: 0
	public static final String HIKARI_SETTINGS_AUTO_ANSWER = "HIKARI_SETTINGS_AUTO_ANSWER"; // Default: 0
	public static final String KEY_PUSH = "KEY_PUSH"; // Default: 0
	public static final String KEY_PROMOTION_CODE_FOR_SAVING = "PROMOITON_CODE_FOR_SAVING"; // Default: ''
	public static final String HIKARI_LICENSE_CHECK = "HIKARI_LICENSE_CHECK"; // Default: 0
	public static final String HIKARI_SETTINGS_TALK_TIME = "HIKARI_SETTINGS_TALK_TIME"; // Default: "0"
	public static final String HIKARI_SETTINGS_FIXED_AMOUNT_TIME = "HIKARI_SETTINGS_FIXED_AMOUNT_TIME"; // Default: 1680000
	public static final String PREF_TOKEN_ID = "PREF_TOKEN_ID";
	public static final String MISSED_CALLEXISTED = "MISSED_CALLEXISTED"; // Default: 0

	/**
	 * データベース最初生成、アップグレードヘルパー
	 */
	class SettingDatabaseHelper extends SQLiteOpenHelper {
		/** データベースバージョン */
		private static final int DATABASE_VERSION = 3;
		/** データベス名称 */
		static final String DATABASE_NAME = "clienttabledb";
		/** テーブル名称 */
		static final String TABLE_NAME = "ClientTable";

		/** Tag */
		private final String Tag = SettingDatabaseHelper.class.getSimpleName();
		private void trace(String msg){
		}

		/**
		 * Passing version 3 makes the first open run onCreate when the file is missing, or
		 * onUpgrade with the stored version when that version is older.
		 */
		public SettingDatabaseHelper(Context context){
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
			trace("Constructor");
		}

		/**
		 * テーブル生成SQL定義文
		 */
		private final String CreateTableSql =
				"CREATE TABLE " + TABLE_NAME + "("
			+   APP_VERSION + " INTEGER DEFAULT -1, "
			+   VIDEO_CALL + " INTEGER CHECK( key_121 = 0 OR key_121 = 1 ) DEFAULT 1, "
			+   PUSH_NOTIFICATION + " INTEGER CHECK( key_122 = 0 OR key_122 = 1 ) DEFAULT 0, "
			+   AG722 + " INTEGER CHECK( key_126 = 0 OR key_126 = 1 ) DEFAULT 1, "
			+   AG729a + " INTEGER CHECK( key_127 = 0 OR key_127 = 1 ) DEFAULT 1, "
			+   ADTMF_TYPE + " INTEGER DEFAULT 0, "
			+   VUSE_VIDEO_ON_MOBILE_NETWORK + " INTEGER CHECK( key_129 = 0 OR key_129 = 1 ) DEFAULT 1, "
			+   VBitrate + " INTEGER DEFAULT 2, "
			+   VFrameRate + " INTEGER DEFAULT 1, "
			+   VResolution + " INTEGER DEFAULT " + CoreApplication.DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[0] + ", "
			+   DC_EXTENTIONAL_NUM_MIN_LENGTH + " INTEGER DEFAULT 3, "
			+   DC_ZERO_DELETION + " INTEGER CHECK( key_134 = 0 OR key_134 = 1 ) DEFAULT 1, "
			+   DC_SPECIAL_NUMBER + " TEXT DEFAULT '', "
			+   DC_NO_SETTING + " TEXT DEFAULT '', "
			+   SHOWN_SETTING_MESSAGE + " INTEGER CHECK( key_140 = 0 OR key_140 = 1 ) DEFAULT 0, "
			+   CONVERSION + " TEXT DEFAULT '{}', "
			+   KEY_VIDEO_UNAVAILABLE + " INTEGER CHECK( KEY_VIDEO_UNAVAILABLE = 0 OR KEY_VIDEO_UNAVAILABLE = 1 ) DEFAULT 0, "
			+   KEY_AUDIO_CONNECT_FOR_VIDEO + " INTEGER CHECK( KEY_AUDIO_CONNECT_FOR_VIDEO = 0 OR KEY_AUDIO_CONNECT_FOR_VIDEO = 1 ) DEFAULT 0, "
			+   HIKARI_SETTINGS_AUTO_ANSWER + " INTEGER CHECK( HIKARI_SETTINGS_AUTO_ANSWER = 0 OR HIKARI_SETTINGS_AUTO_ANSWER = 1 ) DEFAULT 0, "
			+   KEY_PUSH + " INTEGER CHECK( KEY_PUSH = 0 OR KEY_PUSH = 1 ) DEFAULT 0, "
			+   KEY_PROMOTION_CODE_FOR_SAVING + " TEXT DEFAULT '', "
		    +   HIKARI_LICENSE_CHECK + " INTEGER CHECK( HIKARI_LICENSE_CHECK = 0 OR HIKARI_LICENSE_CHECK = 1 ) DEFAULT 0, "
			+   HIKARI_SETTINGS_TALK_TIME + " TEXT DEFAULT '0', "
			+   HIKARI_SETTINGS_FIXED_AMOUNT_TIME + " INTEGER DEFAULT 1680000, "
		    +   PREF_TOKEN_ID + " TEXT DEFAULT '', "
			+   MISSED_CALLEXISTED + " INTEGER CHECK( MISSED_CALLEXISTED = 0 OR MISSED_CALLEXISTED = 1 ) DEFAULT 0"
			+ ")";

		/**
		 * テーブル挿入定義文
		 */
		private static final String InsertTableSql = "INSERT INTO "+ TABLE_NAME +" DEFAULT VALUES";

		@Override
		public void onCreate(SQLiteDatabase db) {
			trace("onCreate() >>");
			try{
				// The flag columns carry CHECK constraints limiting them to 0 or 1, so writes of
				// other values fail. The INSERT then adds the single row, filled with column
				// defaults, that every later query and update works on.
				db.execSQL(CreateTableSql);
				db.execSQL(InsertTableSql);
			} catch(SQLException e){
				Configurations.errorTrace(Tag, "database helper onCreate failed");
				// Rethrown so the open fails rather than leaving a table without its row;
				// SettingContentProvider.onCreate then deletes the file and tries once more.
				throw e;
			}
			// Set initial db settings by upgrading from version 1
			trace("onCreate: update for upgrade versions");
			// A fresh table gets the same steps as a version-1 database, so versions 2 and 3 both
			// run and the resolution default is checked against this device before first use.
			internalUpgrade(db, 1, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			trace("onUpgrade >>oldVersion=" + oldVersion + " newVersion=" + newVersion);
			internalUpgrade(db, oldVersion, newVersion);
			trace("onUpgrade() <<");
		}

		private void internalUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			trace("internalUpgrade >>");
			// Applies each step above oldVersion up to newVersion in order; from 2 to 3, only case
			// 3 runs. A later version needs its own case here and a higher DATABASE_VERSION.
			for (int version = oldVersion + 1; version <= newVersion; version++) {
				trace("internalUpgrade: Update DB version " + version);
				switch (version) {
					case 2:
						trace("internalUpgrade: do nothing (Skip from the old version)");
						break;
					case 3:
						trace("internalUpgrade: Update default of Video Resolution Setting VResolution");
						updateDbDefaultResolutionPosition(db);
						break;
					default:
						// Do nothing
						break;
				}
			}
			trace("internalUpgrade <<");
		}

		/**
		 * Re-expresses the stored VResolution as an index into the resolution positions the
		 * application has saved for this device. When none are saved, video calling is switched
		 * off instead and the application is asked to show a dialog.
		 */
		private void updateDbDefaultResolutionPosition(SQLiteDatabase db) {
			trace("updateDbDefaultResolutionPosition >>");
			int[] savedVideoResolutionPositions
					= ((CoreApplication)SettingContentProvider.this.getContext().getApplicationContext()).loadSavedResolutionPositions();
			if (savedVideoResolutionPositions.length == 0) {
				trace("updateDbDefaultResolutionPosition: Default Video Resolutions are not supported" +
						" -> Disable video");
				ContentValues contentValue = new ContentValues();
				contentValue.put(VIDEO_CALL, 0);
				trace("updateDbDefaultResolutionPosition: update DB with " + contentValue);
				// A null where clause matches every row, which here is the single row created in
				// onCreate.
				db.update(TABLE_NAME, contentValue,null, null);
				((CoreApplication)SettingContentProvider.this.getContext().getApplicationContext()).postShowingUnsupportedResolutionDialog();
				trace("updateDbDefaultResolutionPosition: OK");
			} else {
				Cursor cursor = null;
				try {
					cursor = db.query(
							TABLE_NAME,
							new String[] {
									VResolution
							},
							null, null, null, null, null);
					if (cursor == null) {
						Configurations.errorTrace(Tag, "updateDbDefaultResolutionPosition: Data is null -> Skip update");
					} else if (cursor.moveToFirst()) {
						// The value -1 means the stored resolution is left unchanged.
						int newPositionForDb = -1;
						int columnIndex = cursor.getColumnIndex(VResolution);
						int resolutionPosition = cursor.getInt(columnIndex);
						trace("updateDbDefaultResolutionPosition: resolutionPosition=" + resolutionPosition);
						// Example with saved positions {0, 2, 5}: a stored 0 matches at i = 0 and
						// stays; a stored 5 matches at i = 2 and becomes 2; a stored 3 matches
						// nothing, so at the last index getDbDefaultResolutionIndex supplies the
						// value. The match test runs first, so a match on the last element breaks
						// before the fallback applies.
						for (int i = 0; i < savedVideoResolutionPositions.length; i++) {
							if (savedVideoResolutionPositions[i] == resolutionPosition) {
								if (i == resolutionPosition) {
									trace("updateDbDefaultResolutionPosition: DB Default resolution is OK -> Skip");
									break;
								} else {
									trace("updateDbDefaultResolutionPosition: Need update old position with new logic" +
											" -> Change: " + resolutionPosition + " to " + i);
									newPositionForDb = i;
									break;
								}
							}
							if (i == savedVideoResolutionPositions.length - 1) {
								newPositionForDb = CoreApplication.getDbDefaultResolutionIndex(savedVideoResolutionPositions);
								trace("updateDbDefaultResolutionPosition: Add the index with new logic -> " + newPositionForDb);
							}
						}
						if (newPositionForDb != -1) {
							trace("updateDbDefaultResolutionPosition: Change the DB default resolution...");
							ContentValues contentValue = new ContentValues();
							contentValue.put(VResolution, newPositionForDb);
							trace("updateDbDefaultResolutionPosition: update DB with " + contentValue);
							db.update(TABLE_NAME, contentValue,null, null);
							trace("updateDbDefaultResolutionPosition: OK");
						}
					} else {
						trace("updateDbDefaultResolutionPosition: Data is empty -> Skip update");
					}
				} catch (Throwable th) {
					if (Configurations.LogTrace) th.printStackTrace();
					Configurations.errorTrace(Tag,
							"updateDbDefaultResolutionPosition: Error of reading database -> Skip update");
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			trace("updateDbDefaultResolutionPosition <<");
		}

	}

	@Override
	public boolean onCreate() {
		CoreApplication.configLog();
		trace("onCreate >>");
		mContext = getContext();
		KeyStoreHelper ks = KeyStoreHelper.getInstance(mContext);
		SettingDatabaseHelper clientController = new SettingDatabaseHelper(mContext);
		// SQLCipher's native libraries must be loaded before any database is opened, so this call
		// precedes getWritableDatabase.
		SQLiteDatabase.loadLibs(mContext);

		try {
			// The password from KeyStoreHelper is the encryption key, and the same key must be
			// supplied on every open.
			mDatabase = clientController.getWritableDatabase(ks.getPassword());
		} catch (Exception e) {
			e.printStackTrace();
			// On any open failure, the database file (DATABASE_NAME) is deleted and recreated, so
			// every setting returns to its column default. A failure on the retry propagates out
			// of onCreate.
			File file = mContext.getDatabasePath("clienttabledb");
			file.delete();
			mDatabase = clientController.getWritableDatabase(ks.getPassword());
		}
		trace("onCreate <<");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		trace("insert >>");
		long rowId = -1;
		try {
			// The table name is the first path segment. A URI without segments throws
			// IndexOutOfBoundsException, which the catch turns into a null result.
			List<String> list = uri.getPathSegments();
			String insertTableName = list.get(0);
			if(insertTableName == null){
				return null;
			}
			rowId = mDatabase.insert(insertTableName, null, values);
		} catch (Exception e){
			e.printStackTrace();
			Configurations.errorTrace(Tag,"Insert Setting DataBase Failed");
		}
		trace("insert <<");
		// Success is signalled by returning the request URI itself, not a URI for the new row. A
		// rowId of -1, from a failed insert or a caught exception, gives null.
		return rowId == -1 ? null : uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing is removed, and -1 is returned for every call.
		return -1;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// existsCursor set to false marks the failure paths, on which the finally block closes any
		// cursor and returns null. sortOrder is not applied, and the caller owns any cursor
		// returned and must close it.
		boolean existsCursor = true;
		Cursor settingCursor = null;
		try{
			List<String> list = uri.getPathSegments();
			String filePath = list.get(0);
			if(filePath == null){
				trace("FilePath is null");
				existsCursor = false;
			} else {
				settingCursor = mDatabase.query(filePath, projection, selection, selectionArgs, null, null, null);
			}

		} catch(Exception e){
			e.printStackTrace();
			existsCursor = false;

		} finally{
			if(!existsCursor){
				if(settingCursor != null){
					settingCursor.close();
				}
				settingCursor = null;
			}
		}

		return settingCursor;
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		trace("update >>");
		// Stays 0 when the update throws, for example on a CHECK violation from a flag other than
		// 0 or 1, so callers see zero rows changed rather than an exception.
		int updateCounter = 0;
		try{
			List<String> list = uri.getPathSegments();
			String updateTableName = list.get(0);
			if(updateTableName == null){
				throw new RuntimeException("unknown table name");
			} else {

				updateCounter = mDatabase.update(updateTableName, values, selection, selectionArgs);

			}
		} catch (Exception e){
			e.printStackTrace();
			return updateCounter;
		}
		trace("update <<");

		return updateCounter;
	}


	/**
	 * Walks every row and keeps column 0 of the last one, or "***" for an empty cursor, then
	 * rewinds to the first row. A null cursor throws NullPointerException.
	 */
	private String getdata(Cursor cursor){
		boolean readFlag = cursor.moveToFirst();
		String value = "***";

		while(readFlag){
			value = cursor.getString(0);
			readFlag = cursor.moveToNext();
		}
		cursor.moveToFirst();
		return value;
	}


	/**
	 * Formats the last entry in the set's iteration order as "key:… value:…", showing a null value
	 * as "null". Empty values give an empty key and value.
	 */
	private String getdata(ContentValues values){
		String key = "";
		String value = "";

		Set<Map.Entry<String, Object>> valset = values.valueSet();
		for(Map.Entry<String, Object> e : valset){
			key = e.getKey();
			Object valobj = e.getValue();
			if(valobj != null){
				value = valobj.toString();

			} else {
				value = "null";
			}
		}
		return "key:" + key + " value:" + value;
	}


	/**
	 * Queries only the column named by the last key iterated in values, under the given selection,
	 * and formats its value through getdata(Cursor). When values holds several keys, only that one
	 * column is read.
	 */
	private String getdata(String filePath,ContentValues values ,String selection, String[] selectionArgs){
		String[] keys = {""};
		Cursor settingCursor = null;
		String value = "";
		Set<Map.Entry<String, Object>> valset = values.valueSet();
		String key = "";
		for(Iterator<Map.Entry<String, Object>> it = valset.iterator();it.hasNext();){
			Map.Entry<String, Object> e = (Map.Entry<String, Object>)it.next();
			key = e.getKey();
			keys[0] = key;
		}
		settingCursor = mDatabase.query(filePath, keys, selection, selectionArgs, null, null, null);
		value = getdata(settingCursor);
		if(settingCursor != null){
			settingCursor.close();
		}
		return "key:" + key + " value:" + value;
	}

}
