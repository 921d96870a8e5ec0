/*
 * Stores the softphone's call settings in an encrypted SQLCipher table, created with one default
 * row, and exposes it through a ContentProvider. onCreate opens the database through the inner
 * helper, using the password from KeyStoreHelper. The helper creates the version 1 table and its
 * row, then replays the same numbered version steps that an upgrade runs. insert, query and update
 * take the URI's first path segment as the table name and pass it straight to the shared
 * mDatabase. The three getdata overloads format a key and value as text from a cursor, a
 * ContentValues or a one-column query.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Every data call works on whatever table the URI's first path segment names, so nothing here
 * restricts callers to CallControllerTable.
 */
public class CallSettingContentProvider extends ContentProvider
{
    private static final String Tag = "CallSettingContentProv";
    /**
     * Opened once in onCreate and shared by insert, query, update and getdata, which all assume
     * onCreate has already run.
     */
    private SQLiteDatabase mDatabase;
    /**
     * Must be set before CallSettingDatabaseHelper is constructed, because the helper's
     * CreateTableSql initializer reads it.
     */
    private Context mContext;

    private static void trace(final String msg) {Configurations.trace(Tag, msg);}

    /**
     * Owns schema creation and migration. It is an inner class so that updateDbDefaultResolution
     * can reach the provider's context.
     */
    class CallSettingDatabaseHelper extends SQLiteOpenHelper
    {
        private final String Tag = CallSettingDatabaseHelper.class.getSimpleName();

        /**
         * The same name is used by the helper and by onCreate's delete-and-retry path, so both act
         * on one file.
         */
        static final String DATABASE_NAME = "callcontrollertabledb";
        static final String TABLE_NAME = "CallControllerTable";

        /**
         * Raising this number makes onUpgrade run internalUpgrade for each new step, and every new
         * value needs a matching case there because the default branch does nothing.
         */
        private static final int DATABASE_VERSION = 4;

        /**
         * Built when the helper is constructed, not when the table is created, so the resolution
         * default, notification name and icon id are fixed from CoreApplication and mContext at
         * that moment. The CHECK clauses limit the flag columns to 0 or 1 and ProductType to 0
         * through 2, so a write outside those ranges fails with a constraint error.
         */
        private final String CreateTableSql =
                "CREATE TABLE "+ TABLE_NAME + "("
                + "server TEXT DEFAULT '', "
                + "server2 TEXT DEFAULT '', "
                + "ServiceType INTEGER DEFAULT "+ CallConstants.GenericSipServiceType.GENERIC_SIP_UDP.toValue() + ", "
                + "UriScheme INTEGER DEFAULT " + CallConstants.UriScheme.SUPREE_SIPURISCHEME_SIPS.toValue() + ", "
                + "IsNgn INTEGER CHECK( IsNgn = 0 OR IsNgn = 1 ) DEFAULT " + 0 + ", "
                + "PushServerURL TEXT DEFAULT '" + "https://mobile-server.example/mobile/device" +"', "
                + "AuthenticationServerURL TEXT DEFAULT '" + "https://mobile-server.example/mobile/auth" +"', "
                + "NgnExtension TEXT DEFAULT '', "
                + "UseMobileNetwork INTEGER CHECK( UseMobileNetwork = 0 OR UseMobileNetwork = 1 ) DEFAULT " + 1 + ", "
                + "SipExtension TEXT DEFAULT '', "
                + "SipDomain TEXT DEFAULT '', "
                + "SipUser TEXT DEFAULT '', "
                + "SipPassword TEXT DEFAULT '', "
                + "SipLocalPort INTEGER DEFAULT " + 51060 + ", "
                + "SipLocalPort2 INTEGER DEFAULT " + 5060 + ", "
                + "SipServerPort INTEGER DEFAULT " + 5060 + ", "
                + "SipServerPort2 INTEGER DEFAULT " + 5060 + ", "
                + "SipRegisterExpireTimer INTEGER DEFAULT " + 3600 + ", "
                + "TlsCertFileName TEXT DEFAULT '', "
                + "TlsCertPass TEXT DEFAULT '', "
                + "TlsCertFormatType INTEGER DEFAULT " + CallConstants.CertFormatType.SYSTEM.toValue() + ", "
                + "isCheckedG722 INTEGER CHECK( isCheckedG722 = 0 OR isCheckedG722 = 1 ) DEFAULT " + 1 + ", "
                + "isCheckedG729 INTEGER CHECK( isCheckedG729 = 0 OR isCheckedG729 = 1 ) DEFAULT " + 1 + ", "
                + "updateCodecFlag INTEGER CHECK( updateCodecFlag = 0 OR updateCodecFlag = 1 ) DEFAULT " + 0 + ", "
                + "updateDTMFFlag INTEGER CHECK( updateDTMFFlag = 0 OR updateDTMFFlag = 1 ) DEFAULT " + 0 + ", "
                + "DTMFType INTEGER DEFAULT " + 0 + ", "
                + "UseVideoCall INTEGER CHECK( UseVideoCall = 0 OR UseVideoCall = 1 ) DEFAULT " + 1 + ", "
                + "bitrate INTEGER DEFAULT " + 512 + ", "
                + "frameRate INTEGER DEFAULT " + 15 + ", "
                + "resolution TEXT DEFAULT '" + CoreApplication.getCallSettingResolution(CoreApplication.DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[0]) + "', "
                + "MediaTransport INTEGER DEFAULT " + CallConstants.MediaTransport.RTP.toValue() + ", "
                + "MediaCrypto INTEGER DEFAULT " + CallConstants.MediaCrypto.AES_CM_128_HMAC_SHA1_80.toValue() + ", "
                + "IsQvgaOnly INTEGER CHECK( IsQvgaOnly = 0 OR IsQvgaOnly = 1 ) DEFAULT " + 0 + ", "
                + "VideoFilePath TEXT DEFAULT '', "
                + "VideoResourceId INTEGER DEFAULT " + -1 + ", "
                + "AnsweringRecordTerm INTEGER DEFAULT " + 15000 + ", "
                + "RingingTerm INTEGER DEFAULT " + 30000 + ", "
                + "EchoCancellerAvailable INTEGER CHECK( EchoCancellerAvailable = 0 OR EchoCancellerAvailable = 1 ) DEFAULT " + 1 + ", "
                + "EchoCancellerType INTEGER DEFAULT " + CallConstants.EchoCancellerType.HANDSET.toValue() + ", "
                + "EchoCancellerLevel INTEGER DEFAULT " + 1 + ", "
                + "AnsweringMode INTEGER CHECK( AnsweringMode = 0 OR AnsweringMode = 1 ) DEFAULT " + 0 + ", "
                + "MacAddress TEXT DEFAULT '', "
                + "Udid TEXT DEFAULT '', "
                + "RetryCountAfter3G INTEGER DEFAULT " + 5 + ", "
                + "RetryIntervalAfter3G INTEGER DEFAULT " + 100 + ", "
                + "BusyToneInterval INTEGER DEFAULT " + 2000 + ", "
                + "ReinitializeInterval INTEGER DEFAULT " + 300000 + ", "
                + "ReinitializeIntervalRange INTEGER DEFAULT " + 300000 + ", "
                + "RingTonePath TEXT DEFAULT '', "
                + "VibrationCount INTEGER DEFAULT " + 10 + ", "
                + "PromotionCode TEXT DEFAULT '', "
                + "AnsweringGuidanceAudioPath TEXT DEFAULT '" + "announce_start.wav" + "', "
                + "AnsweringSuccessAudioPath TEXT DEFAULT '" + "announce_end.wav" + "', "
                + "AnsweringFailureAudioPath TEXT DEFAULT '" + "announce_fail.wav" + "', "
                + "MediaCapability TEXT DEFAULT '', "
                + "DefaultNotificationName TEXT DEFAULT '" + mContext.getString(mContext.getApplicationInfo().descriptionRes) + "', "
                + "DefaultNotificationIconId INTEGER DEFAULT " + mContext.getApplicationInfo().icon + ", "
                + "ServiceState TEXT DEFAULT '', "
                + "ClientKeepAliveInterval INTEGER DEFAULT " + 10000 + ", "
                + "PanaMprId TEXT DEFAULT '', "
                + "PanaHash TEXT DEFAULT '', "
                + "PushNotifyOnOff INTEGER CHECK( PushNotifyOnOff = 0 OR PushNotifyOnOff = 1 ) DEFAULT " + 0 + ", "
                + "StartAppByPushIncoming INTEGER CHECK( StartAppByPushIncoming = 0 OR StartAppByPushIncoming = 1 ) DEFAULT " + 0 + ", "
                + "AppInForeground INTEGER CHECK( AppInForeground = 0 OR AppInForeground = 1 ) DEFAULT " + 0 + ", "
                + "LastServer TEXT DEFAULT '', "
                + "LastServerPort INTEGER DEFAULT " + 5060 + ", "
                + "LicenseDate TEXT DEFAULT '', "
                + "LastConnectivityType TEXT DEFAULT '', "
                + "Lang TEXT DEFAULT '', "
                + "MajorVersion TEXT DEFAULT '', "
                + "MinorVersion TEXT DEFAULT '', "
                + "DeviceToken TEXT DEFAULT '', "
                + "AuthServerMessage TEXT DEFAULT '', "
                + "WifiInterfaceNameList TEXT DEFAULT '', "
                + "SipLogCollect INTEGER CHECK( SipLogCollect = 0 OR SipLogCollect = 1 ) DEFAULT " + 0 + ", "
                + "ProductType INTEGER CHECK(ProductType>= 0 AND ProductType <= " + 2 + " )  DEFAULT " + 0 + ")";
        /**
         * Adds the single row that the rest of the settings code reads and updates, and every
         * column takes its DEFAULT.
         */
        private final String InsertTableSql =
                "INSERT INTO " + TABLE_NAME + " DEFAULT VALUES";
        /**
         * These five ALTER statements make up version step 3. Freshly created tables get them as
         * well, because onCreate replays every step after 1.
         */
        private final String AddPrivatePolicyServerUrlColumnSql =
        		"ALTER TABLE " + TABLE_NAME + " ADD PrivatePolicyServerURL TEXT DEFAULT 'https://mobile-server.example/mobile/gdpr'";
        private final String AddIsPrivatePolicyAcceptedValueSentColumnSql =
        		"ALTER TABLE " + TABLE_NAME + " ADD IsPpAcceptedValueSent INTEGER DEFAULT 0";
        private final String AddPrivatePolicyAcceptedTimeColumnSql =
        		"ALTER TABLE " + TABLE_NAME + " ADD PpAcceptedTime TEXT DEFAULT ''";
        private final String AddAppVersionColumnSql =
        		"ALTER TABLE " + TABLE_NAME + " ADD AppVersion TEXT DEFAULT ''";
        private final String AddServiceDomainColumnSql =
        		"ALTER TABLE " + TABLE_NAME + " ADD ServiceDomain TEXT DEFAULT ''";


        public CallSettingDatabaseHelper(Context context)
        {
            // Passing DATABASE_VERSION lets SQLiteOpenHelper choose between onCreate and onUpgrade
            // the first time the database is opened.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            trace("Constructor");
        }

        private void trace(String msg) {
            Configurations.trace(Tag, msg);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            trace("onCreate >>");
            trace("onCreate: process for Database Version 1");
            try {
            	trace("onCreate: " + CreateTableSql);
            	db.execSQL(CreateTableSql);
            	trace("onCreate: " + InsertTableSql);
            	db.execSQL(InsertTableSql);
            } catch(SQLException e) {
                Configurations.errorTrace(Tag, "onCreate: failed, error=" + e.getMessage());
                throw e;
            }
            // Update for upgrade
            trace("onCreate: update for upgrade versions");
            // The CREATE statement describes version 1 only, so a new database reaches
            // DATABASE_VERSION by the same steps an upgrade uses. With version 4 this runs steps
            // 2, 3 and 4.
            internalUpgrade(db, 1, DATABASE_VERSION);
            trace("onCreate >>");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            trace("onUpgrade >>oldVersion="+oldVersion+" newVersion="+newVersion);
            internalUpgrade(db, oldVersion, newVersion);
            trace("onUpgrade <<");
        }

        /**
         * Runs each step after oldVersion up to newVersion, in order. For example, oldVersion 2
         * and newVersion 4 runs step 3 (new columns) and then step 4 (resolution check). If
         * newVersion is not above oldVersion, the loop body never runs.
         */
        private void internalUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            trace("internalUpgrade >>");
            for(int i=(oldVersion+1); i<=newVersion; i++){
                trace("internalUpgrade: Update DB version " + i);
                switch(i){
                case 1: // No need to handle because included in the CREATE in onCreate()
                    break;
                case 2: // Skip
                    trace("internalUpgrade: do nothing (Skip from the old version)");
                    break;
                case 3: // Add columns for supporting Private Policy - EULA
                    trace("internalUpgrade: Add columns for supporting Private Policy - EULA");
                    // Errors are logged and swallowed, so the ALTERs after a failing one are
                    // skipped while later steps and the version bump still go ahead.
                    try {
                    	trace("internalUpgrade: " + AddPrivatePolicyServerUrlColumnSql);
                    	db.execSQL(AddPrivatePolicyServerUrlColumnSql);
                    	trace("internalUpgrade: " + AddIsPrivatePolicyAcceptedValueSentColumnSql);
                    	db.execSQL(AddIsPrivatePolicyAcceptedValueSentColumnSql);
                    	trace("internalUpgrade: " + AddPrivatePolicyAcceptedTimeColumnSql);
                    	db.execSQL(AddPrivatePolicyAcceptedTimeColumnSql);
                    	trace("internalUpgrade: " + AddAppVersionColumnSql);
                    	db.execSQL(AddAppVersionColumnSql);
                    	trace("internalUpgrade: " + AddServiceDomainColumnSql);
                    	db.execSQL(AddServiceDomainColumnSql);
                    } catch(Exception e) {
                        Configurations.errorTrace(Tag, "internalUpgrade: failed, error=" + e.getMessage());
                    }
                    break;
                case 4: // Update default resolution of Video Quality Setting
                    trace("internalUpgrade: Update default of Video Resolution Setting Configurations.resolution");
                    updateDbDefaultResolution(db);
                    break;
                default:
                    break;
                }
            }
            trace("internalUpgrade <<");
        }

        /**
         * Replaces the stored resolution when it is not among the positions CoreApplication
         * reports as saved. It reads the first row's resolution, maps it to a position and scans
         * the saved positions. Only a miss at the last index writes the value from
         * getDbDefaultCallSettingResolution.
         */
        private void updateDbDefaultResolution(SQLiteDatabase db) {
            trace("updateDbDefaultResolution >>");

            int[] savedVideoResolutionPositions = ((CoreApplication)CallSettingContentProvider.this.getContext().getApplicationContext()).loadSavedResolutionPositions();

            // An empty saved list leaves nothing to compare against, so the stored value is kept.
            if(savedVideoResolutionPositions.length == 0) {
                Configurations.errorTrace(Tag, "updateDbDefaultResolution: Default Video Resolutions are not supported -> Skip update");
            } else {
                Cursor cursor = null;
                try {
                    String selectColumns = "resolution";
                    cursor = db.query(TABLE_NAME, new String[]{selectColumns}, null, null, null, null, null);
                    if(cursor == null) {
                        Configurations.errorTrace(Tag, "updateDbDefaultResolution: Data is null -> Skip update");
                    } else if(cursor.moveToFirst()) {
                        String resolutionStr = cursor.getString(cursor.getColumnIndex(selectColumns));
                        trace("updateDbDefaultResolution: resolutionStr=" + resolutionStr);
                        int dbDefaultPosition = CoreApplication.getCallSettingResolutionPosition(resolutionStr);
                        trace("updateDbDefaultResolution: dbDefaultPosition=" + dbDefaultPosition);

                        // Worked example: with saved {2, 5} and stored position 3, i=0 misses and
                        // i=1 misses at the last index, so the update runs. With saved {3, 5}, the
                        // loop breaks at i=0 and nothing changes.
                        for(int i = 0; i < savedVideoResolutionPositions.length; i++) {
                            if(savedVideoResolutionPositions[i] == dbDefaultPosition) {
                                trace("updateDbDefaultResolution: DB Default resolution is OK -> Skip");
                                break;
                            } else {
                                if(i == (savedVideoResolutionPositions.length - 1)) {
                                    trace("updateDbDefaultResolution: Change the DB default resolution...");
                                    ContentValues values = new ContentValues();
                                    values.put("resolution",
                                            CoreApplication.getDbDefaultCallSettingResolution(savedVideoResolutionPositions));
                                    trace("updateDbDefaultResolution: update DB with " + values);
                                    // A null where clause updates every row in the table, not just
                                    // the row that was read.
                                    db.update(TABLE_NAME, values, null, null);
                                    trace("updateDbDefaultResolution: OK");
                                }
                            }
                        }
                    } else {
                        trace("updateDbDefaultResolution: Data is empty -> Skip update");
                    }
                } catch (Throwable e) {
                    if(Configurations.LogTrace) {
                        e.printStackTrace();
                    }
                    Configurations.errorTrace(Tag, "updateDbDefaultResolution: Error of reading database -> Skip update");
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
            trace("updateDbDefaultResolution <<");
        }
    }

    @Override
    public boolean onCreate() {
        // This has to come before the helper is constructed, since the helper's field initializer
        // dereferences mContext.
        mContext = getContext();

        CoreApplication.configLog();

        trace("onCreate >>");
        KeyStoreHelper ks = KeyStoreHelper.getInstance(mContext);

        CallSettingDatabaseHelper setting_db_helper = new CallSettingDatabaseHelper(mContext);
        // SQLCipher's native libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(mContext);

        try {
            // The helper's onCreate or onUpgrade runs inside this call, so schema creation and
            // migration errors surface here.
            mDatabase = setting_db_helper.getWritableDatabase(ks.getPassword());
        }catch (Exception e){
            e.printStackTrace();

            // If the file cannot be opened with the password, it is deleted and recreated from
            // defaults, which discards every saved setting. An exception from this second attempt
            // is not caught and leaves onCreate.
            File database = null;
            database = mContext.getDatabasePath(CallSettingDatabaseHelper.DATABASE_NAME);
            database.delete();
            mDatabase = setting_db_helper.getWritableDatabase(ks.getPassword());
        }
        trace("onCreate <<");
        return true;
    }

    @Override
    public String getType(Uri uri) { return null;}

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long row = -1;
        Uri result_uri = null;
        trace("insert >>");
        try {
            // The first path segment is the table name. A URI with no path segments throws here,
            // and the catch turns that into a null result.
            String path = uri.getPathSegments().get(0);
            if (path == null) return result_uri;
            row = mDatabase.insert(path, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            Configurations.errorTrace(Tag, "Insert Setting DataBase Failed");
        }
        trace("insert <<");
        // Success returns the caller's own URI rather than a row-specific one. A row of -1 means
        // the insert failed or threw.
        return (row == -1) ? null : uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is removed, and -1 is always returned.
        return -1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean fCloseCursor = false;
        Cursor curr_cursor = null;
        try {
            String file_path = uri.getPathSegments().get(0);
            if (file_path == null) {
                trace("FilePath is null");
                return null;
            }
            // The caller owns the returned cursor and must close it. Any exception, including a
            // missing path segment, yields null.
            curr_cursor = mDatabase.query(file_path, projection, selection, selectionArgs, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            if (fCloseCursor)
                curr_cursor.close();
            return null;
        }
        return curr_cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        trace("update >>");
        try {
            String table_name = uri.getPathSegments().get(0);
            if (table_name == null) {
                throw new RuntimeException("unknown table name");
            }
            // selection and selectionArgs are passed through unchanged, so a null selection
            // updates every row of the named table.
            count = mDatabase.update(table_name, values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the returned count is still 0, which callers cannot tell apart from a
            // match of no rows.
            return count;
        }
        trace("update <<");
        return count;
    }

    /**
     * Walks every row and keeps the first column of the last one, returning "***" when the cursor
     * is empty. It then moves back to the first row so the caller can read the cursor again.
     */
    private String getdata(Cursor cursor){
        String ret = "***";
        for(boolean b=cursor.moveToFirst(); b==true; b=cursor.moveToNext()){
            ret = cursor.getString(0);
        }
        cursor.moveToFirst();
        return ret;
    }

    /**
     * Only the entry visited last is kept, so several values produce a single pair such as
     * "key:server value:x". An empty set gives "key: value:", and a null value prints as "null".
     */
    private String getdata(ContentValues cv){
        String kt="";
        String kv="";
        Set<Map.Entry<String, Object>> valset = cv.valueSet();

        for (Map.Entry<String, Object> val : valset) {
            kt = val.getKey();
            Object val_obj = val.getValue();
            if(val_obj != null) {
                kv = val_obj.toString();
            }
            else {
                kv = "null";
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("key:").append(kt).append(" value:").append(kv);
        return sb.toString();
    }

    /**
     * Queries table for the single column named by the last key in where_cv and reads its last row
     * through getdata(Cursor). It formats the result as a key and value and closes the cursor
     * before returning.
     */
    private String getdata(String table, ContentValues where_cv, String selection, String[] selectionArgs){
        String retval="";

        String[] where = {""};
        Set<Map.Entry<String, Object>> valset = where_cv.valueSet();
        Iterator<Map.Entry<String, Object>> iterator = valset.iterator();
        while (iterator.hasNext()) {
            where[0] = iterator.next().getKey();
        }

        Cursor cursor = mDatabase.query(table, where, selection, selectionArgs, null, null, null);
        retval = getdata(cursor);
        if(cursor != null )
            cursor.close();

        StringBuilder sb = new StringBuilder();
        sb.append("key:" ).append( where[0] );
        sb.append(" value:" ).append( retval );
        return sb.toString();
    }
}
