/*
 * Resolves the name shown for a call's remote number, keeps one call's timing and answer state,
 * and writes that call to the app's history and recording providers and to the platform call log.
 * Name lookup runs through loadContactInfo. The app's own address-book provider is searched first,
 * then device contacts through PhoneLookup, and last the SIP display name from the CallActivity's
 * controller. Each step writes the shared fields mContactName and mNameCate, and a device-contacts
 * match also sets the photo, contact id and company. The insert methods read that shared state
 * plus the start dates and times, so those must be set first, and resetCallInfo clears the
 * per-call fields between calls. Static helpers turn special caller IDs into the codes -1, -2 and
 * -3 and back into display text.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.Configurations;

public class CallInfo {
	private static final String Tag = CallInfo.class.getSimpleName();

	private static void trace(String message){
		Configurations.trace(Tag,message);
	}

	private String mContactName;
	private String mOrganization;
	private long mStartConnectDate;
	private long mStartRecordDate;
	private int mPhotoId;
	private String mContactId;
	private long mStartTalkTime;
	private long mStartRecordTime;
	private boolean mAnswered;
	private boolean mDenied;
	private String mApplicationName;
	private String mPattern;
	private int mNameCate; // 0:Unregistered, 1:Registered to Local Contact, 2:Registered to Contact
	/**
	 * Last remote display name fetched from the call controller; resetCallInfo leaves it
	 * untouched, and insertHistoryDB writes a name only while this is non-empty.
	 */
	private String sipDisplayName;

	private SettingInfo mSettingInfo;
	/**
	 * Starts true and becomes false only when loadContactInfo falls back to the SIP display name;
	 * resetCallInfo never sets it back.
	 */
	boolean isContactExist = true;


	private final int FixedAmountTime = 1680*1000;


	public int getNameCate(){

		return mNameCate;
	}


	/**
	 * Builds the settings store used for talk-time totals and fixed-amount entries, then puts
	 * every per-call field at its empty or -1 value.
	 */
	CallInfo(Context context,  String applicationName){
		mApplicationName = applicationName;
		mSettingInfo = new SettingInfo(context);
		resetCallInfo();
	}


	/**
	 * Run between calls. A value of -1 marks each date or time as unset, and insertHistoryDB,
	 * insertRecordDB, addTotalTalkTime and getFixedAmountSetTime reject such values through their
	 * <= 0 checks. mPhotoId -1 makes loadContactImage use the default avatar. sipDisplayName,
	 * isContactExist and mFinishTalkTime are not cleared here.
	 */
	public void resetCallInfo(){
		mContactName = "";
		mOrganization = "";
		mStartConnectDate = -1;
		mStartRecordDate = -1;
		mPhotoId = -1;
		mContactId = "";
		mStartTalkTime = -1;
		mStartRecordTime = -1;
		mAnswered = false;
		mDenied = false;
		mNameCate = 0;
	}


	public String getContactName(){
		return mContactName;
	}


	/**
	 * Wall-clock milliseconds: the value becomes the call log date and is formatted into recording
	 * file names.
	 */
	public void setStartConnectDate(long date){
		mStartConnectDate = date;
	}


	public long getStartConnectDate(){
		return mStartConnectDate;
	}


	/**
	 * Must be on the SystemClock.elapsedRealtime clock, since getFixedAmountSetTime subtracts it
	 * from that clock; a value <= 0 stops addTotalTalkTime from adding anything.
	 */
	public void setStartTalkTime(long time){
		mStartTalkTime = time;
	}


	public long getStartTalkTime(){
		return  mStartTalkTime;
	}

	private long mFinishTalkTime;


	public void setFinishTalkTime(long time){
		mFinishTalkTime = time;
	}


	/**
	 * Returns the current elapsedRealtime reading at the moment of the call.
	 */
	public long getFinishTalkTime(){
		return SystemClock.elapsedRealtime();
	}


	/**
	 * Wall-clock start of a manual recording; insertRecordDB uses it for the row date and file
	 * name when recordKind is 0, then sets it back to -1.
	 */
	public void setStartRecordDate(long date){
		mStartRecordDate = date;
	}


	public long getStartRecordDate(){
		return mStartRecordDate;
	}


	/**
	 * elapsedRealtime at which recording began; insertRecordDB subtracts it from the current
	 * elapsedRealtime to get the duration in seconds.
	 */
	public void setStartRecordTime(long time){
		mStartRecordTime = time;
	}


	public long getStartRecordTime(){
		return  mStartRecordTime;
	}


	public void setAnswerd(boolean answered){
		mAnswered = answered;
	}


	public boolean isAnswerd(){
		return mAnswered;
	}


	public void setDenied(boolean denied){
		mDenied = denied;
	}


	public boolean isDenied(){
		return mDenied;
	}


	public String getOrganization(){
		return mOrganization;
	}


	/**
	 * Runs the full lookup and, if it left no name, uses the given display name with its double
	 * quotes removed. displayname must be non-null whenever the lookup ends with an empty name.
	 */
	public void setContactName(Context context, String number, int externalMinLength, boolean isInternal, String displayname){
		trace("setContactName >> number=" + number + ", externalMinLength=" + externalMinLength + ", isInternal=" + isInternal + ", displayname=" + displayname);

		loadContactInfo(context,number, externalMinLength, isInternal);

		if(mContactName.isEmpty()) {
			//レスポンス情報からSIP Display Nameを取得する
			mContactName =displayname.replaceAll("[\"]","");
		}
		trace("setContactName <<");
	}

	/**
	 * Sets mNameCate to the source that supplied mContactName. The value is 1 when the app's own
	 * address book matched and 2 when device contacts matched. It is 0 when neither matched or the
	 * number is null or empty, and then the SIP display name is used. The context must be a
	 * CallActivity whenever that fallback runs. Exceptions are printed and swallowed, and
	 * SUCCESSFUL is returned in every case.
	 */
	public CallConstants.Result loadContactInfo(Context context, String number, int externalMinLength, boolean isInternal) {
		trace("loadContactInfo >> number=" + number + ", externalMinLength=" + externalMinLength + ", isInternal=" + isInternal);

		try {

			mNameCate = 0;
			if(number != null && !number.isEmpty()){
				mNameCate = 1;
				// mNameCate is set before each search so it already holds the right value when
				// that search succeeds.
				if(searchFromLocalContacts(context, number, externalMinLength, isInternal) == false){

					mNameCate = 2;
					//Address AddressBook
					if(searchFromContacts(context, number, isInternal) == false){

						mNameCate = 0;
						//レスポンス情報からSIP Display Nameを取得する
						getSipDiaplayName(context);
						isContactExist = false;
					}
				}
			}else {
				//レスポンス情報からSIP Display Nameを取得する
				getSipDiaplayName(context);

			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}


		trace("loadContactInfo mContactName=" + mContactName);
		trace("loadContactInfo << SUCCESSFUL");

		return CallConstants.Result.SUCCESSFUL;
	}

	/**
	 * Same two-source lookup for history entries, but without the SIP display-name fallback, so an
	 * unmatched number yields an empty name and mNameCate 0. Returns mContactName, or an empty
	 * string if a search threw before it was read.
	 */
	public String loadContactInfo_History(Context context, String number, int externalMinLength, boolean isInternal) {
		trace("loadContactInfo_History() >> number=" + number + ", externalMinLength=" + externalMinLength + ", isInternal=" + isInternal);

		String name = "";

		try {
			mNameCate = 1;
			if(searchFromLocalContacts(context, number, externalMinLength, isInternal) == false){
				//Address AddressBook
				if(searchFromContacts(context, number ,isInternal) == false){
					mNameCate = 0;
				}else{
					mNameCate = 2;
				}
			}
			name=mContactName;
			trace("loadContactInfo_History mContactName=name=" + name);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		trace("loadContactInfo_History() << ");

		return name;
	}


	/**
	 * Casts the context to CallActivity, so any other context throws ClassCastException, which
	 * loadContactInfo's catch absorbs. A null remote name becomes an empty string; otherwise
	 * double quotes are removed.
	 */
	private void getSipDiaplayName(Context context){
		CallActivity callactivity = (CallActivity) context;
		sipDisplayName = callactivity.getCallController().getRemoteDisplayName();
		mContactName = sipDisplayName != null ? sipDisplayName.replaceAll("[\"]","") : "";
	}

	/**
	 * Decides whether number should replace preMatchedNumber as the best partial match. Each is
	 * scored by its length capped at the search number's length, and number wins outright when its
	 * score is higher. Example: search 0312345678 (10), number 12345678 (score 8), preMatched
	 * 2345678 (score 7): the test 8 <= 7 fails, so true is returned.
	 */
	private boolean betterMatchedNumberInSearch(String searchNumber, String number, String preMatchedNumber){

		boolean result = true;


		int indexEqualNumber = 0;
		int indexEqualPreMatched = 0;

		if(searchNumber.length() > number.length()){
			indexEqualNumber = number.length();
		}else{
			indexEqualNumber = searchNumber.length();
		}

		if(searchNumber.length() > preMatchedNumber.length()){
			indexEqualPreMatched = preMatchedNumber.length();
		}else{
			indexEqualPreMatched = searchNumber.length();
		}

		if(indexEqualNumber <= indexEqualPreMatched){

			if(indexEqualNumber == indexEqualPreMatched){

				// On a tie, each side's difference is its length gap to the search number minus
				// its score. Example with a 10-digit search, a 12-digit number and an 11-digit
				// preMatched: both scores are 10 and the differences are 2-10=-8 and 1-10=-9.
				// Since -9 < -8, true is returned; otherwise false.
				int indexDiffNumber = Math.abs(searchNumber.length()-number.length()) - indexEqualNumber;
				int indexDiffPreMatched = Math.abs(searchNumber.length()-preMatchedNumber.length()) - indexEqualPreMatched;

				if(indexDiffPreMatched < indexDiffNumber){
					// 検索対照番号とより同じで、且つ、更に低い差異な場合、true
					return result;
				}
			}
			result = false;
		}

		return result;
	}


	//Search AddressBook
	public boolean searchFromLocalContacts(Context context, String searchNumber, int externalMinLength, boolean isInternal){
		// Looks the number up in the app's own address book, where each entry holds up to three
		// numbers, and leaves the found name in mContactName. Returns true only when that name is
		// non-empty. Internal numbers need an exact match; external numbers are matched on their
		// trailing digits and then ranked.
		trace("searchFromLocalContacts >> searchName=" + searchNumber + ", externalMinLength=" + externalMinLength + ", isInternal=" + isInternal);

		boolean result = false;

		if (TextUtils.isEmpty(searchNumber)) {
			Configurations.errorTrace(Tag, "searchFromLocalContacts: searchNumber is null");
			trace("searchFromLocalContacts << result=" + result);
			return result;
		}

		Cursor cursor = null;

		try{
			Uri uri = LocalContactsContentProvider.CONTENT_URI;

			mContactName = "";

			ContentResolver contentResolver = context.getContentResolver();

			String condition;

			// Internal numbers use an exact match on any of the three columns, and the number is
			// also appended to the provider URI. sqlEscapeString quotes the value so it can sit in
			// the raw where clause.
			if (isInternal) {
				condition = " = " + DatabaseUtils.sqlEscapeString(searchNumber);
				uri = Uri.withAppendedPath(uri, Uri.encode(searchNumber));
			}
			else {
				// External numbers use a LIKE suffix match on the last externalMinLength digits.
				// Example: externalMinLength 8 with search 0312345678 gives like '%12345678'. A
				// search shorter than the minimum, such as 1234, uses all of it: '%1234'.
				int minLength = Math.min(externalMinLength, searchNumber.length());
				condition = " like " + DatabaseUtils.sqlEscapeString("%" + searchNumber.substring(searchNumber.length() - minLength));
			}

			String where = LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER + condition +
					" OR " + LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_2 + condition +
					" OR " + LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_3 + condition;

			trace("searchFromLocalContacts: uri=[" + uri + "]");
			trace("searchFromLocalContacts: where=[" + where + "]");

			cursor = contentResolver.query(uri,
					new String[] {
							LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER,
							LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_2,
							LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_3,
							LocalContactsContentProvider.COLUMN_NAME },
					where,
					null, null);

			if (cursor == null) {
				Configurations.errorTrace(Tag, "searchFromLocalContacts: Cursor read error");
				trace("searchFromLocalContacts << result=" + result);
				return result;
			}

			trace("searchFromLocalContacts: cursor count=" + cursor.getCount());

			if (cursor.moveToFirst()) {
				String tempMatchedNumber = null;
				String tempMatchedName = "";

				do {
					String telnumber = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER));
					String telnumber_2 = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_2));
					String telnumber_3 = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_TELEPHONE_NUMBER_3));
					String name = cursor.getString(cursor.getColumnIndex(LocalContactsContentProvider.COLUMN_NAME));

					trace("searchFromLocalContacts: name=" + name);
					trace("searchFromLocalContacts: telnumber=" + telnumber);
					trace("searchFromLocalContacts: telnumber_2=" + telnumber_2);
					trace("searchFromLocalContacts: telnumber_3=" + telnumber_3);

					// For internal numbers the first row returned is taken, since the query
					// already matched exactly.
					if (isInternal) {
						mContactName = name;

						trace("searchFromLocalContacts: Internal - found=" + telnumber);
						break;
					}

					// Stored numbers are normalised before comparison, so pause, wait and
					// separator characters do not prevent equality with the search number.
					telnumber = conversionNumber(telnumber);
					telnumber_2 = conversionNumber(telnumber_2);
					telnumber_3 = conversionNumber(telnumber_3);

					trace("searchFromLocalContacts: after converting, telnumber=" + telnumber);
					trace("searchFromLocalContacts: after converting, telnumber_2=" + telnumber_2);
					trace("searchFromLocalContacts: after converting, telnumber_3=" + telnumber_3);

					// Rows whose normalised numbers are all null or shorter than externalMinLength
					// are skipped. Otherwise each qualifying number is checked in turn, and an
					// exact equality ends the loop at once. A non-exact number replaces the
					// current candidate when none exists yet or when betterMatchedNumberInSearch
					// prefers it.
					if ((telnumber != null && telnumber.length() >= externalMinLength) ||
							(telnumber_2 != null && telnumber_2.length() >= externalMinLength) ||
							(telnumber_3 != null && telnumber_3.length() >= externalMinLength))
					{
						trace("searchFromLocalContacts: External - Seeking external numbers has best similar and least different from search number.");

						if (telnumber != null && telnumber.length() >= externalMinLength) {
							if (searchNumber.equals(telnumber)) {
								mContactName = name;
								// The exact match's name is already in mContactName; clearing the
								// candidate name keeps the step after the loop from overwriting
								// it.
								tempMatchedName = "";

								trace("searchFromLocalContacts: External - telnumber found=" + telnumber);
								break;
							}
							else if ((tempMatchedNumber == null || betterMatchedNumberInSearch(searchNumber, telnumber, tempMatchedNumber) == true)) {
								tempMatchedNumber = telnumber;
								tempMatchedName = name;

								trace("searchFromLocalContacts: External - telnumber matched=" + telnumber);
							}
						}

						if (telnumber_2 != null && telnumber_2.length() >= externalMinLength) {
							if (searchNumber.equals(telnumber_2)) {
								mContactName = name;
								tempMatchedName = "";

								trace("searchFromLocalContacts: External - telnumber_2 found=" + telnumber_2);
								break;
							}
							else if ((tempMatchedNumber == null || betterMatchedNumberInSearch(searchNumber, telnumber_2, tempMatchedNumber) == true)) {
								tempMatchedNumber = telnumber_2;
								tempMatchedName = name;

								trace("searchFromLocalContacts: External - telnumber_2 matched=" + telnumber_2);
							}
						}

						if (telnumber_3 != null && telnumber_3.length() >= externalMinLength) {
							if (searchNumber.equals(telnumber_3)) {
								mContactName = name;
								tempMatchedName = "";

								trace("searchFromLocalContacts: External - telnumber_3 found=" + telnumber_3);
								break;
							}
							else if ((tempMatchedNumber == null || betterMatchedNumberInSearch(searchNumber, telnumber_3, tempMatchedNumber) == true)) {
								tempMatchedNumber = telnumber_3;
								tempMatchedName = name;

								trace("searchFromLocalContacts: External - telnumber_3 matched=" + telnumber_3);
							}
						}
					}
					else {
						trace("searchFromLocalContacts: External - this contact's numbers are not external number => Skip");
					}
				}
				while (cursor.moveToNext());

				// Without an exact match, the best-ranked candidate's name becomes the result; if
				// no row qualified, mContactName stays empty.
				if (!TextUtils.isEmpty(tempMatchedName)) {
					mContactName = tempMatchedName;
					trace("searchFromLocalContacts: External - tempMatchedNumber found=" + tempMatchedNumber);
				}
			}
		}
		catch(Exception e) {
			Configurations.errorTrace(Tag, "searchFromLocalContacts: Error: " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		trace("searchFromLocalContacts: mContactName=" + mContactName);

		result = (mContactName != null && !mContactName.isEmpty()) ? true : false;

		trace("searchFromLocalContacts << result=" + result);

		return result;
	}


	//Search  Contacts
	private boolean searchFromContacts(Context context, String searchNumber, boolean isInternal){
		// Looks the number up in device contacts through the PhoneLookup filter URI. On a match it
		// fills mContactName, mContactId, mPhotoId and mOrganization, and it returns true only
		// when mContactName ends non-empty. A null cursor returns false, and exceptions from the
		// queries are not caught here, so they reach the caller's catch.
		trace("searchFromContacts >> searchNumber=" + searchNumber + ", isInternal=" + isInternal);

		Cursor cursor = null;

		String condition = " = ?";

		mContactName = "";
		mOrganization = "";
		String telnumber = "";
		ContentResolver contentResolver = context.getContentResolver();

		String where = ContactsContract.CommonDataKinds.Phone.NUMBER + condition;

		Uri uri =
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(searchNumber));

		cursor =
				contentResolver.query(uri,new String[] {
								ContactsContract.PhoneLookup.PHOTO_ID,
								ContactsContract.PhoneLookup._ID,
								ContactsContract.PhoneLookup.DISPLAY_NAME
						},
						where,
						new String[] {
								searchNumber
						},
						null);

		if (cursor == null) {
			Configurations.errorTrace(Tag, "Cursor read error");
			trace("searchFromContacts << ");
			return false;
		}

		trace("searchFromContacts cursor count=" + cursor.getCount());

		try {
			if (cursor.moveToFirst()) {
				do {
					// mContactId keeps the id of the last row examined, which is the matched
					// contact once the loop breaks; loadContactImage parses it as a long.
					mContactId = cursor.getString(cursor.getColumnIndex(PhoneLookup._ID));

					// Reads only the first phone number stored for this contact in the Data table.
					Cursor numberCursor = contentResolver.query(
							ContactsContract.Data.CONTENT_URI,
							new String[] {
									ContactsContract.CommonDataKinds.Phone.NUMBER
							},
							ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
									+ ContactsContract.Data.MIMETYPE + " = ?",
							new String[] {
									mContactId,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							}, null);

					if(numberCursor != null) {
						try {
							if(numberCursor.moveToFirst()) {
								telnumber = numberCursor.getString(numberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

								if (telnumber != null) {
									trace("searchFromContacts: found telnumber");
								}
								else {
									trace("searchFromContacts: not found telnumber");
									telnumber = "";
								}
							}
						}
						finally {
							numberCursor.close();
						}
					}

					String displayName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));

					trace("searchFromContacts: telnumber=" + telnumber);
					trace("searchFromContacts: displayName=" + displayName);

					boolean found = true;

					// Internal numbers accept the first row, and the loop condition also stops
					// after one row for them.
					if (isInternal) {
						trace("searchFromContacts: Internal");
						mContactName = displayName;
					}else{
						trace("searchFromContacts: External");

						// For external numbers, a contact with a stored phone number is accepted
						// directly. Otherwise the normalised number is compared with the search
						// number, first for equality and then against a pattern ending in the
						// search number.
						if (telnumber.length() != 0){
							mContactName = displayName;
						}else {
							String convertedNumber = conversionNumber(telnumber);

							trace("searchFromContacts: convertedNumber=" + convertedNumber);

							if (searchNumber.equals(convertedNumber)) {
								trace("searchFromContacts: searchNumber = convertedNumber => found");

								// 番号指定は末尾のみで行うことから、入力された番号と完全一致
								mContactName = displayName;
							} else {
								// mPattern is built from the search number as given, so 123
								// becomes .*123$, matching any number ending in 123; matchNumber
								// reads it from the field.
								mPattern = ".*" + searchNumber + "$";
								trace("searchFromContacts: mPattern=" + mPattern);

								try {
									found = matchNumber(convertedNumber, displayName);
								} catch (Exception exp) {
									trace("CheckMatchNumberAsynTask " + exp);
								}

								trace("searchFromContacts: found=" + found);
							}
						}
					}

					// found starts true and only matchNumber can turn it false. On a match the
					// photo id and first company entry are read and the loop stops.
					if (found) {
						mPhotoId = cursor.getInt(cursor.getColumnIndex(PhoneLookup.PHOTO_ID));

						Cursor organizationCursor = contentResolver.query(
								ContactsContract.Data.CONTENT_URI,
								new String[] {
										Organization.COMPANY
								},
								ContactsContract.Data.CONTACT_ID + " = ?" + " AND "
										+ ContactsContract.Data.MIMETYPE + " = ?",
								new String[] {
										mContactId,
										Organization.CONTENT_ITEM_TYPE
								}, null);

						if(organizationCursor != null) {
							try {
								if(organizationCursor.moveToFirst()) {
									mOrganization = organizationCursor.getString(organizationCursor.getColumnIndex(Organization.COMPANY));

									if (mOrganization != null) {
										trace("searchFromContacts: mOrganization=" + mOrganization);
									}
									else {
										trace("searchFromContacts: not found mOrganization");
										mOrganization = "";
									}
								}
							}
							finally {
								organizationCursor.close();
							}
						}
						break;
					}
				}
				while (!isInternal && cursor.moveToNext());
			}
		}
		finally {
			cursor.close();
		}

		trace("searchFromContacts: mContactName=" + mContactName);

		boolean result = (mContactName != null && !mContactName.isEmpty()) ? true : false;
		trace("searchFromContacts << result=" + result);
		return result;
	}

	//Search AddressBook Private Function
	public String conversionNumber(String number){
		// Returns null or empty input unchanged. Otherwise keeps only the part before the first P,
		// p, W, w, comma or semicolon, then drops everything except digits, * and #. Example:
		// 03-1234-5678p123 is cut to 03-1234-5678 and becomes 0312345678.
		if (TextUtils.isEmpty(number)) {
			return number;
		}

		Pattern pattern = Pattern.compile("[Pp,Ww;]");
		Matcher m;

		StringBuilder conversionedNumber = new StringBuilder(number);
		try{

			m = pattern.matcher(conversionedNumber);
			if (m.find()) {
				conversionedNumber = new StringBuilder(conversionedNumber.toString().substring(0, m.start()));
			}
		}
		catch(Exception e){
			e.printStackTrace();
			Configurations.errorTrace(Tag, e.getMessage());
		}

		//Delete Sign(Except*#)
		conversionedNumber = new StringBuilder(conversionedNumber.toString().replaceAll("[^\\d*#]", ""));

		number = conversionedNumber.toString();
		return number;
	}

	/**
	 * Returns true and copies apname into mContactName when newNumber matches mPattern in full, so
	 * mPattern must be set beforehand. A null argument returns false without touching the name.
	 */
	private boolean matchNumber(String newNumber, String apname) {
		boolean reBool = false;

		if (newNumber == null || apname == null) {
			return reBool;
		}

		if(newNumber.matches(mPattern)) {
			mContactName = apname;
			reBool = true;
		}

		return reBool;
	}


	/**
	 * Returns the contact photo from the last device-contacts match, scaled down toward width by
	 * height. Falls back to the bundled avatar when there is no photo id above 0 or loading fails.
	 * Either image goes through BitMapHelper.roundBitmap.
	 */
	public Bitmap loadContactImage(Activity activity, int width, int height) {
		trace("loadContactImage >> width=" + width + ", height=" + height);

		Bitmap image = null;

		if (mPhotoId > 0) {
			trace("photoID = " + mPhotoId + ", contactID = " + mContactId);
			InputStream in = null;

			try {
				// A contact id that does not parse as a long throws here and leads to the default
				// avatar.
				Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(mContactId));
				in = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), contentUri);

				if (in != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the image size. Example: a 400x300 photo for a
					// 100x100 target gives ratios 4.0 and 3.0, so inSampleSize is 4, the larger
					// ratio. A photo smaller than the target gives 0, which decodes at full size.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, options);

					float w = (float)options.outWidth / width;
					float h = (float)options.outHeight / height;
					int scale = (int)Math.max(w,h);
					options.inJustDecodeBounds = false;
					options.inSampleSize = scale;

					// The size pass consumed the stream, so it is closed and reopened before the
					// real decode.
					in.close();
					in = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), contentUri);

					image = BitmapFactory.decodeStream(in, null, options);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if (image == null) {
			image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.image_avatar);
		}
		trace("loadContactImage() <<");
		return BitMapHelper.roundBitmap(image);
	}


	//Insert HistoryDB
	public CallConstants.Result insertHistoryDB(Context context,long current,
			boolean isConnected, CallDirection callDirection, String number, MediaType mediaType,int reasoncode, String baseNumber){

		// Writes one call to the app's history provider and then to the platform call log.
		// Requires a resolver and mStartConnectDate above 0; otherwise PROGRAM_ERROR is returned
		// and nothing is written. The number is first encoded so unusable caller IDs become -1, -2
		// or -3.
		trace("insertHistoryDB >>");
		CallConstants.Result result = CallConstants.Result.SUCCESSFUL;

		ContentResolver contentResolver = context.getContentResolver();

		if (contentResolver == null) {
			Configurations.errorTrace(Tag, "ContentResolver not found");
			result = CallConstants.Result.PROGRAM_ERROR;
		}
		else if(mStartConnectDate <= 0) {
			Configurations.errorTrace(Tag, "StartConnectDate invalid value");
			result = CallConstants.Result.PROGRAM_ERROR;
		}
		else {
			ContentValues values = new ContentValues();
			String callnumber = encodeNumber(number);
			// From API 19 the presentation column is filled: 1 for an ordinary number, and the
			// platform values 3 (unknown), 2 (restricted) and 4 (payphone) for the three codes. A
			// fixed text replaces each code as the number.
			if (Build.VERSION.SDK_INT >= 19) {
				int presenttaion = 1;
				if ("-1".equals(callnumber)){
					presenttaion  = 3;
					callnumber = "unknown";
				}
				else if("-2".equals(callnumber)){
					presenttaion  = 2;
					callnumber = "anonymous";
				}
				else if("-3".equals(callnumber)){
					presenttaion  = 4;
					callnumber = "payphone";
				}

				values.put("presentation", presenttaion);
			}

			// A name is stored only when a looked-up or SIP name exists and sipDisplayName is also
			// non-empty; otherwise the name column is null.
			if(!mContactName.isEmpty()) {
				if (!TextUtils.isEmpty(sipDisplayName)) {
					values.put("name", mContactName);
				} else {
					values.putNull("name");
				}
			}else {
				values.putNull("name");
			}
			values.put("name_cate", mNameCate);

			String Duration;

			// Duration is in whole seconds from talk start, so current must be on the same
			// elapsedRealtime clock as mStartTalkTime. Example: current 125000 and start 5000 give
			// 120. Unconnected calls record 0.
			if (isConnected) {
				Duration = String.valueOf((current-getStartTalkTime())/1000);
			}
			else {
				Duration = "0";
			}


			values.put("duration", Duration);

			values.put("new", 1);

			int nMediaType = 0;
			// AUDIO maps to 0 and VIDEO_AUDIO to 1; any other media type is logged and stored as
			// 0.
			switch(mediaType) {
			case AUDIO:
				nMediaType = 0;
				break;
			case VIDEO_AUDIO:
				nMediaType = 1;
				break;
			default:
				trace(String.valueOf(mediaType));
				Configurations.errorTrace(Tag, "mCallType is wrong value.");
				break;
			}

			values.put("date", mStartConnectDate);
			values.put("media_type", nMediaType);
			// Direction picks the type and the number stored. A connected remote call is type 1
			// with the encoded number, and a local call is type 2 with baseNumber. Anything else,
			// including an unconnected remote call, is type 3 with the encoded number.
			if (callDirection == CallConstants.CallDirection.REMOTE && isConnected) {
				values.put("type", 1); //Connect
				number = callnumber;
			} else if(callDirection == CallConstants.CallDirection.LOCAL) {
				values.put("type", 2); //Forward
				number = baseNumber;
			} else {
				values.put("type", 3); //Diffarible
				number = callnumber;
			}
			values.put("number", number);

			// insert result code
			values.put("dial_result", reasoncode);
			try {
				Uri uri = contentResolver.insert(HistoryContentProvider.CONTENT_URI, values);
				// values is cleared after the app insert, so the platform row gets only the
				// columns insertHistoryToOS puts back. Name, presentation, media type and result
				// code are not carried over.
				values.clear();

				if(uri != null) {
					result = CallConstants.Result.SUCCESSFUL;
				}
				else {
					result = CallConstants.Result.INVALID_PARAM;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// The platform insert runs whatever the app insert's outcome, and it does not change
			// the returned result.
			insertHistoryToOS(values,
					context,
					isConnected,
					callDirection,
					mediaType,
					baseNumber,
					callnumber,
					Duration);
			trace("insertHistoryDB <<  (result = " + result + ")");
		}

		return result;
	}

	public void insertHistoryToOS(ContentValues values,
			Context context,
			boolean isConnected,
			CallDirection callDirection,
			MediaType mediaType,
			String baseNumber,
			String callnumber,
			String Duration) {

		// Rebuilds the platform call log row with the same type and number rules as
		// insertHistoryDB; in the platform call log, types 1, 2 and 3 are incoming, outgoing and
		// missed. From API 23 the insert is skipped unless READ_CALL_LOG or WRITE_CALL_LOG is
		// granted; below that it is attempted directly.
		if (callDirection == CallConstants.CallDirection.REMOTE && isConnected) {
			values.put("type", 1); //Connect
			values.put("number", callnumber);
		} else if(callDirection == CallConstants.CallDirection.LOCAL) {
			values.put("type", 2); //Forward
			values.put("number", baseNumber);
		} else {
			values.put("type", 3); //Diffarible
			values.put("number", callnumber);
		}
		values.put("new", 1);

		values.put("date", mStartConnectDate);
		values.put("duration", Duration);
		values.put("numbertype", 0);
		values.put("numberlabel", "");

		if (Build.VERSION.SDK_INT >= 23) {
			if (
					ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED
					)
				context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		} else {
			context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		}
	}

	//Insert RecordDB
	public CallConstants.Result insertRecordDB(Context context, int recordKind, String number){
		// Adds one recording row. recordKind 0 uses mStartRecordDate and the elapsed time since
		// mStartRecordTime. recordKind 1 uses mStartConnectDate and reads the length from the
		// saved file. Any other kind throws inside the try and returns PROGRAM_ERROR, and
		// mStartConnectDate must be above 0 for both kinds.
		trace("insertRecordDB() >> (recKind = " + recordKind + ")");


		CallConstants.Result result;


		if(mStartConnectDate <= 0) {
			Configurations.errorTrace(Tag, "StartConnectDate invalid value");
			result = CallConstants.Result.PROGRAM_ERROR;
		}
		else {
			long strDate = 0;
			String strFilePath = null;
			int recTime = 0;
			try{

				if(recordKind == 0){
					strDate = mStartRecordDate;
					strFilePath = makeFilePath(mStartRecordDate);
					// Example: elapsedRealtime 95000 minus mStartRecordTime 20000 is 75000 ms,
					// stored as 75 seconds. A negative result returns UNSUPPORTED and, for kind 0,
					// clears mStartRecordDate.
					recTime = (int)(SystemClock.elapsedRealtime() - mStartRecordTime) / 1000;

				}else if(recordKind == 1){
					strDate = mStartConnectDate;
					strFilePath = makeFilePath(mStartConnectDate);
					recTime = getRecordTimeAnswered(context, strFilePath);

				}else{
					throw new RuntimeException("RecordKind is Invalid value");
				}

				if(recTime < 0) {
					if(recordKind == 0){
						mStartRecordDate = -1;
					}
					Configurations.errorTrace(Tag, "get Record Time failed");
					result = CallConstants.Result.UNSUPPORTED;
					return result;
				}

			}
			catch(Exception e){
				e.printStackTrace();
				return CallConstants.Result.PROGRAM_ERROR;
			}


			ContentValues values = new ContentValues();
			String callnumber = encodeNumber(number);
			values.put("number", callnumber);
			values.put("new", 1);
			values.put("type", recordKind);
			values.put("date", strDate);
			values.put("duration", recTime);
			values.put("file_path", strFilePath);
			try {
				Uri uri = context.getContentResolver().insert(RecordContentProvider.CONTENT_URI, values);
				if(uri != null) {
					result = CallConstants.Result.SUCCESSFUL;
				}
				else {
					result = CallConstants.Result.INVALID_PARAM;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				result = CallConstants.Result.PROGRAM_ERROR;
			}

			// For kind 0 the manual recording is finished here, so its start date is cleared
			// whether or not the insert succeeded.
			if(recordKind == 0){
				mStartRecordDate = -1;
			}
			trace("insertRecordDB() <<  (result = " + result + ")");
		}


		return result;
	}

	//Make File Name
	String makeFilePath(long date){
		// Builds external storage, then the application name folder, then a yyMMddHHmmss.wav file
		// name from an epoch-millisecond date. The folder is created as one level if missing.
		// Returns null if it cannot be made or an exception occurs. Two recordings starting in the
		// same second get the same path.
		trace("makeFilePath() >> (date = " + date + ")");
		try{
			String folderPath = Environment.getExternalStorageDirectory().getPath() +
					File.separator + mApplicationName;
			File file = new File(folderPath);
			if (!file.exists()) {
				trace("make new directory");
				boolean result = file.mkdir();
				if(!result) {
					Configurations.errorTrace(Tag, "make directory failed");
					return null;
				}
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss",Locale.ENGLISH);

			return folderPath + File.separator + dateFormat.format(date) + ".wav";
		}
		catch(NullPointerException e){
			e.printStackTrace();
			return null;
		}
		catch(RuntimeException e){
			e.printStackTrace();
			return null;
		}
	}

	//Getting Record Time of Answered Calls
	private int getRecordTimeAnswered(Context context, String path){
		// Returns the recording file's length in seconds, rounded up, so 61500 ms gives 62.
		// Returns -1 for a null or empty path, a missing or unreadable file, or a player that
		// cannot be created. The player is released in finally.
		trace("getRecordTimeAnswered >>");
		int duration = -1;
		if(path == null || path.isEmpty()) {
			return duration;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			File file = new File(path);
			if (file == null || !file.exists()) {
				Configurations.errorTrace(Tag, "file doesn't exist");
				return duration;
			}
			if(!file.canRead()) {
				Configurations.errorTrace(Tag, "file can't read");
				return duration;
			}
			mp = MediaPlayer.create(context, Uri.fromFile(file));
			if(mp == null) {
				Configurations.errorTrace(Tag, "MediaPlayer Create failed");
				return duration;
			}

			duration = (int)Math.ceil((double)mp.getDuration() / 1000);

		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(mp != null){
				mp.release();
			}
			trace("getRecordTimeAnswered <<");
		}
		return duration;
	}

	//Add TotalTalkTime
	public void addTotalTalkTime(Context context, long currentTime){
		// Adds the time since mStartTalkTime to the running total stored as a string setting. Both
		// times must be above 0 and on the same clock. A stored value that does not parse as a
		// long throws, which is caught, and nothing is written. Example: stored 600000, current
		// 90000 and start 30000 give 660000.
		try{
			trace("addTotalTalkTime() >>");

			if(mStartTalkTime <= 0 || currentTime <= 0){
				trace("addTotalTalkTime() << not add");
				return;
			}


			long totalTime = 0;

			totalTime = Long.valueOf(mSettingInfo.getString("HIKARI_SETTINGS_TALK_TIME"));
			totalTime += currentTime - mStartTalkTime;

			CallConstants.Result result = mSettingInfo.putString("HIKARI_SETTINGS_TALK_TIME" , String.valueOf(totalTime));
			if(result != CallConstants.Result.SUCCESSFUL){
				Configurations.errorTrace(Tag, "Failure to add talk time to setting.");
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		trace("addTotalTalkTime() <<");

	}


	//getNameFromNumber
	public static String getNameFromNumber(Context context, String number){
		// Turns the codes from encodeNumber back into display text. -1 or empty gives the
		// unavailable-number string, -2 the anonymous string and -3 an empty string; other numbers
		// are returned unchanged. A null number throws inside the try and also yields the
		// unavailable string.
		trace("getNameFromNumber() >>number=" + number);

		try{
			if(number.equals("-1") || number.isEmpty()) {
				trace("Unavailable Number");
				number = context.getString(R.string.unavailable_number);
			}
			else if(number.equals("-2")){
				trace("Anonymous Number");
				number = context.getString(R.string.anonymous_number);
			}
			else if(number.equals("-3")){
				trace("Coin Line");
				number = "";
			}
			trace("getNameFromNumber() <<" + number);
			return number;
		}catch(Exception e){
			e.printStackTrace();
			trace("getNameFromNumber() <<" + (context.getString(R.string.unavailable_number)));
			return context.getString(R.string.unavailable_number);
		}
	}
	/**
	 * False for null, empty and the three special codes; every other value counts as displayable.
	 */
	public static boolean isNumberDisplayable(String phoneNumber){
		if (phoneNumber == null || phoneNumber.isEmpty() || "-1".equals(phoneNumber) ||
				"-2".equals(phoneNumber) || "-3".equals(phoneNumber)) {
			return false;
		}
		return true;
	}
	//encodeNumber
	public static String encodeNumber(String number){
		// Maps caller IDs to the special codes. C or anything containing coin becomes -3, and P or
		// anything containing anonymous becomes -2. Anything with characters outside digits, +, -,
		// *, #, dot and parentheses becomes -1, as does the empty string. Checks run in that
		// order, so Anonymous Coin gives -3, and a null number returns -1.
		trace("encodeNumber() >>number=" + number);
		try{

			if (number.equals("C")  || number.toLowerCase(Locale.ENGLISH).contains("coin")) {
				trace("Coin Line");
				number = "-3";
			}
			else if (number.equals("P") || number.toLowerCase(Locale.ENGLISH).contains("anonymous")) {
				trace("Anonymous Number");
				number = "-2";
			}
			else if(!number.matches("[0-9+\\-*#.()]+")) {
				trace("Unavailable Number");
				number = "-1";
			}

			trace("encodeNumber() <<" + number);
			return number;
		}catch(RuntimeException e){
			e.printStackTrace();
			return "-1";

		}
	}


	//High Amount Number Matching
	public boolean performNumberMutchingFixedAmount(Context context, String number){
		// Returns true when the number exactly equals any of the five fixed-amount settings. Null
		// or empty input returns false, as does any runtime exception, such as one raised if a
		// setting comes back null.
		trace("performNumberMutchingFixedAmount >>");
		boolean result = false;
		if(number == null || number.isEmpty()) {
			return false;
		}

		try {
			String str = "";
			String[] KeyStrings = { "HIKARI_SETTINGS_FIXED_AMOUNT_ONE",
					"HIKARI_SETTINGS_FIXED_AMOUNT_TWO",
					"HIKARI_SETTINGS_FIXED_AMOUNT_THREE",
					"HIKARI_SETTINGS_FIXED_AMOUNT_FOUR",
					"HIKARI_SETTINGS_FIXED_AMOUNT_FIVE"};

			for (int n = 0; n < KeyStrings.length; n++) {
				str = mSettingInfo.getString(KeyStrings[n]);
				if (str.equals(number)) {
					result = true;
					break;
				}
			}
		}
		catch(RuntimeException e){
			e.printStackTrace();
			return false;
		}
		return result;
	}


	//Remove184-186
	public String performToRemoveNumber(String number){
		// Strips a leading 184 or 186, so 1840312345678 becomes 0312345678. Numbers shorter than
		// three characters or without the prefix are unchanged, and null or empty input returns an
		// empty string.
		trace("performToRemoveNumber >>");

		try{
			if(number == null || number.isEmpty()) {
				throw new NullPointerException();
			}

			String headNumber;
			if(3 <= number.length()) {
				headNumber = number.substring(0, 3);
				if("184".equals(headNumber) ||
						"186".equals(headNumber)) {
					number = number.substring((3), number.length());
				}
			}
		}
		catch(NullPointerException e){
			e.printStackTrace();
			return "";
		}
		catch(RuntimeException e){
			e.printStackTrace();
			return "";
		}
		return number;
	}


	//getFixedAmountSetTime
	public int getFixedAmountSetTime(Context context){
		// Returns the fixed-amount setting minus the milliseconds elapsed since talk start, or -1
		// if talk start is unset. Example: a setting of 60000 with 15000 ms elapsed returns 45000;
		// a negative result means the setting has been passed.
		trace("getFixedAmountSetTime >>");

		int setTime = (-1);
		if(mStartTalkTime <= 0) {
			Configurations.errorTrace(Tag, "StartTalkTime is invalid value");
			return (-1);
		}

		setTime = mSettingInfo.getInt("HIKARI_SETTINGS_FIXED_AMOUNT_TIME");

		trace("Fixed Amount Time = " + setTime);

		int time = ((int)(SystemClock.elapsedRealtime() - mStartTalkTime));
		setTime -= time;

		return setTime;
	}
}
