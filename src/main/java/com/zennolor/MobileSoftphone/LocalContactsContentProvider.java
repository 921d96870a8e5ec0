/*
 * Stores local contacts in one SQLCipher-encrypted table and exposes it through the
 * ContentProvider methods plus two helper queries. onCreate must run first. It opens the database
 * through the inner ConstantsDatabaseHelper, which creates the contacts table, and keeps the
 * handle in a static field that every instance shares, so later instances reuse it. insert, query,
 * update and delete each take the first URI path segment as the table name, so CONTENT_URI
 * addresses the contacts table. runQueryContactsCategory flattens each contact's numbers and
 * e-mail into rows, and getRowCountAll counts contacts.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;

import jp.co.brarara.callcontroller.Configurations;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class LocalContactsContentProvider extends ContentProvider {
	private static final String Tag = "LocalConstantsContentP";

	static private void trace (String message) {
	}


	/**
	 * Its only path segment, contacts, is what the CRUD methods read as the table name, and it
	 * matches TABLE_NAME.
	 */
	public static final Uri CONTENT_URI = Uri.parse ("content://com.zennolor.MobileSoftphone.localcontactscontentprovider/contacts");

	/**
	 * Column names come from LocalContacts, so the table definition, the queries and callers share
	 * one spelling.
	 */
	public static final String COLUMN_ID = LocalContacts.ID.physicalColumnName ();
	public static final String COLUMN_NAME = LocalContacts.NAME.physicalColumnName ();
	public static final String COLUMN_DESCRIPTION = LocalContacts.DESCRIPTION.physicalColumnName ();
	public static final String COLUMN_TELEPHONE_NUMBER = LocalContacts.TELEPHONE.physicalColumnName ();
	public static final String COLUMN_GROUP = LocalContacts.GROUP.physicalColumnName ();
	public static final String COLUMN_TELEPHONE_NUMBER_2 = LocalContacts.TELEPHONE2.physicalColumnName ();
	public static final String COLUMN_TYPE_OF_USE_2 = LocalContacts.TYPE2.physicalColumnName ();
	public static final String COLUMN_TELEPHONE_NUMBER_3 = LocalContacts.TELEPHONE3.physicalColumnName ();
	public static final String COLUMN_TYPE_OF_USE_3 = LocalContacts.TYPE3.physicalColumnName ();
	public static final String COLUMN_EMAIL = LocalContacts.EMAIL.physicalColumnName ();
	public static final String COLUMN_DIGITS = LocalContacts.DIGITS_EXTERNAL.physicalColumnName ();
	public static final String COLUMN_EXTRA = LocalContacts.EXTRA_EXTERNAL.physicalColumnName ();
	public static final String COLUMN_PREFIX_NATIONAL = LocalContacts.PREFIX_NATIONAL.physicalColumnName ();
	public static final String COLUMN_REPLACED_NO = LocalContacts.REPLACED_NO.physicalColumnName ();
	public static final String COLUMN_REG_DATE =  LocalContacts.REG_DATE.physicalColumnName ();

	/**
	 * Row ID of the last insert made through this instance. It is -1 before any insert or when the
	 * database reports a failed insert; an exception leaves it unchanged.
	 */
	public long newId = -1;
	private Context mContext;
	/**
	 * Shared by all instances, opened by the first onCreate that has a context, and not closed
	 * anywhere in this class.
	 */
	static private SQLiteDatabase mDatabase;

	/**
	 * Leaves mContext null, so onCreate on such an instance returns false and opens nothing.
	 */
	@Deprecated
	public LocalContactsContentProvider () {
	}


	/**
	 * The pane creates instances this way and then calls onCreate itself before using them.
	 */
	public LocalContactsContentProvider (Context context) {
		this ();
		mContext = context;
	}


	@Override
	public boolean onCreate() {
		trace ("onCreate >>");

		if (mContext == null) {
			return false;
		}

		// Open the encrypted database once, keyed by the password from the key store
		if (mDatabase == null) {
			final KeyStoreHelper ks = KeyStoreHelper.getInstance (mContext);
			ConstantsDatabaseHelper dbHelper = new ConstantsDatabaseHelper (mContext);
			// The SQLCipher native libraries must be loaded before the helper opens the file.
			SQLiteDatabase.loadLibs (mContext);
			mDatabase = dbHelper.getWritableDatabase (ks.getPassword ());
		}

		trace ("onCreate <<");
		return true;
	}


	/**
	 * Deletes from the table named by the first path segment and returns the affected row count,
	 * or 0 when the path is null or an SQLException is caught.
	 */
	public int delete( Uri uri, String selection, String[] selectionArgs) {
		trace ("delete >>");
		int count = 0;

		try {
			String filePath= uri.getPathSegments().get( 0 );
			if( filePath == null ) {
				Configurations.errorTrace (Tag, "URI is invalid value");
				return count;
			}
			count = mDatabase.delete (filePath, selection, selectionArgs);

		} catch (SQLException e){
			e.printStackTrace ();
			Configurations.errorTrace (Tag, "Delete History DataBase Failed");
			return count;
		}

		trace ("delete <<");
		return count;
	}


	public String getType (Uri uri) {
		return null;
	}


	/**
	 * On success returns the same uri it was given, not one carrying the new row ID; newId holds
	 * that instead. Returns null when the path is null, when the insert yields -1, or when an
	 * exception is caught.
	 */
	public Uri insert( Uri uri, ContentValues content) {
		trace ("insert >>");

		long rowId = -1;
		Uri retUri = null;

		try{
			String filePath= uri.getPathSegments().get( 0 );
			if( filePath == null ) {
				return retUri;
			}
			rowId = mDatabase.insert (filePath, null,content);
			newId = rowId;
		} catch (Exception e){
			e.printStackTrace ();
			Configurations.errorTrace (Tag, "Insert History DataBase Failed");
		}

		trace ("insert <<");

		if( rowId == -1 ) {
			return null;
		}

		retUri = uri;
		return retUri;
	}


	/**
	 * Queries the table named by the first path segment with no grouping, and returns null when
	 * the path is null or the query throws.
	 */
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		try {

			String filePath = uri.getPathSegments().get( 0 );
			if( filePath == null ) {
				trace ("FilePath is null");
				return null;
			}
			cursor = mDatabase.query (filePath,	projection, selection, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
			e.printStackTrace ();
			if( cursor != null ){
				cursor.close ();
				cursor = null;
			}
		}
		return cursor;
	}


	// Lists telephone numbers and e-mail of every contact as one row each
	public Cursor runQueryContactsCategory ( String[] projection, String selection, String[] selArgs) {
		Cursor cursor = null;
		// projection must hold exactly three names. Entries 1 and 2 become the aliases of the
		// value and group columns in every branch, and the whole array is then selected from the
		// union.
		if ( projection == null || projection.length != 3){
			trace ("projection does not match");

			return cursor;
		}
		String selectColum = projection [ 1 ];
		String selectGroupColum = projection [ 2 ];

		// Builds a subquery used as the table. Four SELECTs over contacts tag each row's _id with
		// a LocalDataType id and pair TELEPHONE with GROUP, TELEPHONE2 with TYPE2, TELEPHONE3 with
		// TYPE3, and EMAIL with an empty group. For example, contact 5 yields four rows, one per
		// data type, all carrying ID 5; UNION drops rows that match in every column.
		String view_select = "( SELECT "+
		  " '"+ LocalContactCategory.LocalDataType.TELEPHONE.getId() +"' as _id,"+ LocalContacts.TELEPHONE.physicalColumnName() + " as " + selectColum + "," +
		  LocalContacts.GROUP.physicalColumnName() + " as " + selectGroupColum + "," + LocalContacts.ID.physicalColumnName() + " as " + LocalContacts.ID.physicalColumnName() +
		  " FROM contacts UNION"+
		  " SELECT " +
		  " '"+ LocalContactCategory.LocalDataType.TELEPHONE2.getId() +"' as _id,"+ LocalContacts.TELEPHONE2.physicalColumnName() + " as " + selectColum + "," +
		  LocalContacts.TYPE2.physicalColumnName() + " as " + selectGroupColum + "," + LocalContacts.ID.physicalColumnName() + " as " + LocalContacts.ID.physicalColumnName() +
		  " FROM contacts UNION"+
		  " SELECT " +
		  " '"+ LocalContactCategory.LocalDataType.TELEPHONE3.getId() +"' as _id,"+ LocalContacts.TELEPHONE3.physicalColumnName() + " as " + selectColum + "," +
		  LocalContacts.TYPE3.physicalColumnName() + " as " + selectGroupColum + "," + LocalContacts.ID.physicalColumnName() + " as " + LocalContacts.ID.physicalColumnName() +
		  " FROM contacts UNION"+
		  " SELECT " +
		  " '"+ LocalContactCategory.LocalDataType.EMAIL.getId() +"' as _id,"+ LocalContacts.EMAIL.physicalColumnName() + " as " + selectColum +"," +
		  "'' as " + selectGroupColum + "," + LocalContacts.ID.physicalColumnName() + " as " + LocalContacts.ID.physicalColumnName() +
		  " FROM contacts"+
		  ") as contact_record";

		try {
			// Sorting on _id ASC groups the rows by data type id, while selection and selArgs
			// filter the combined rows.
			cursor = mDatabase.query( view_select,projection, selection, selArgs, null, null, "_id ASC");
		} catch (Exception e) {
			e.printStackTrace ();
			if( cursor != null ){
				cursor.close ();
				cursor = null;
			}
		} finally {
			trace ("query <<");
		}
		return cursor;
	}


	/**
	 * Counts every row of contacts and returns -1 if compiling or running the statement fails.
	 */
	public int getRowCountAll() {
		trace ("getRowCountAll >>");
		int count = -1;
		String stCount
			= "select count(*) from "
			+ "contacts"
			+ ";";

		try {

			SQLiteStatement result = mDatabase.compileStatement (stCount);
			count = (int)result.simpleQueryForLong();
			result.close ();

		}catch(Exception e){
			e.printStackTrace ();
		} finally {
			trace ("getRowCountAll <<");
		}
		return count ;
	}


	/**
	 * Returns the number of updated rows. A null path is turned into an exception so it shares the
	 * catch path and yields 0.
	 */
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		trace ("update >>");

		int count = 0;

		// get path
		try {
			String filePath = uri.getPathSegments().get( 0 );
			if (filePath == null) {
				throw new RuntimeException ("unknown table name");
			}

			// update DB
			count = mDatabase.update (filePath, values, selection, selectionArgs);
		} catch( Exception e ) {
			e.printStackTrace ();
			return count;
		}

		trace ("update <<");

		return count;
	}


	/**
	 * Inner helper that names the database file, sets schema version 1 and creates the table on
	 * first open.
	 */
	class ConstantsDatabaseHelper extends SQLiteOpenHelper {
	  private static final String Tag = "ConstantsDatabaseHelper";
	  private static final int DATABASE_VERSION = 1;

	  static final String DATABASE_NAME = "LocalContacts";
		// Table name
	  static final String TABLE_NAME = "contacts";

		public ConstantsDatabaseHelper (Context context) {
			super (context, DATABASE_NAME, null, DATABASE_VERSION);
			trace ("ConstantsDatabaseHelper Constructor");
		}

		private void trace (String message) {
		}

		// SQL define
	  private final String Sql = "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME + " ("+
	      COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"+
	      COLUMN_NAME + " TEXT NOT NULL,"+
	      COLUMN_DESCRIPTION + " TEXT,"+
	      COLUMN_TELEPHONE_NUMBER + " TEXT,"+
	      COLUMN_GROUP + " TEXT,"+
	      COLUMN_TELEPHONE_NUMBER_2 + " TEXT,"+
	      COLUMN_TYPE_OF_USE_2 + " TEXT," +
	      COLUMN_TELEPHONE_NUMBER_3 + " TEXT," +
	      COLUMN_TYPE_OF_USE_3 + " TEXT," +
	      COLUMN_EMAIL + " TEXT," +
	      COLUMN_DIGITS + " TEXT," +
	      COLUMN_EXTRA + " TEXT," +
	      COLUMN_PREFIX_NATIONAL + " TEXT," +
	      COLUMN_REPLACED_NO + " TEXT," +
	      COLUMN_REG_DATE + " TEXT NOT NULL DEFAULT CURRENT_DATE" + ");";

	   /**
	    * Called when the database file is first created; a failing CREATE is logged and swallowed.
	    */
	   public void onCreate (SQLiteDatabase database) {
	      trace ("ConstantsDatabaseHelper onCreate() >>");
	      try {
	        database.execSQL (Sql);
	      }
	      catch (SQLException e) {
	        Configurations.errorTrace (Tag, "database helper onCreate failed");
	      }
	   }

	   /**
	    * No upgrade steps are defined, so a higher version would reach here without changing the
	    * schema.
	    */
	   public void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion) {
	      trace ("ConstantsDatabaseHelper onUpgrade() >>");
	      trace ("ConstantsDatabaseHelper onUpgrade() <<");
	   }
	}
}
