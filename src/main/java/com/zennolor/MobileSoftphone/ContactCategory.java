/*
 * Shows one contact's detail screen: a header with photo, name and organization, and a list of
 * that contact's phone and email rows from the contacts Data table. createView builds a
 * ContentProviderList whose selection binds the contact id and the two MIME types, then fills the
 * header from the bundle plus a separate organization query. setViewValue swaps each row's numeric
 * type code for a localized label. Tapping a phone row ends transfer mode, opens the call dialog
 * or dials audio; tapping an email row opens a mail chooser. onConfigurationChanged re-inflates
 * the layout and copies the header values into the new views.
 */
package com.zennolor.MobileSoftphone;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

public class ContactCategory extends Category implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener {

	// Static Parameters
	private static final String Tag = ContactCategory.class.getSimpleName();
	/**
	 * Bundle keys must match the ones ContactsPane.onItemClick writes; the contact id is read with
	 * the literal key "id" in createView.
	 */
	private static final String NAME 	= "name";
	private static final String TYPE	= "data2";
	private static final String DATA	= "data1";
	private static final String LABEL	= "data3";
	private static final String ICON 		= "icon";
	private static final int IconId 		= R.layout.contact_category;
	private static final int ListviewId 	= R.id.contact_listview;
	private static final int LayoutItem		= R.layout.contact_item;
	private static final Uri Uri			= ContactsContract.Data.CONTENT_URI;
	/**
	 * Three placeholders, in order: contact id, phone MIME type, email MIME type; the arguments
	 * array in createView must follow that order.
	 */
	private static final String  Selection	= ContactsContract.Data.CONTACT_ID + "=? AND "
			+ "(" +ContactsContract.Data.MIMETYPE + " = ? OR "
			+ ContactsContract.Data.MIMETYPE + " = ?)";
	/**
	 * SQL CASE ranks phone rows 1 and email rows 2, so numbers list above addresses; the selection
	 * admits only those two types, so rank 3 does not occur here.
	 */
	private static final String orderBy		=
			"CASE " + ContactsContract.Data.MIMETYPE
				+ " WHEN '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' THEN 1 "
				+ "WHEN '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE +"' THEN 2 "
				+ "ELSE 3 END";
	/**
	 * Paired by position with ItemsTo: DATA1 (number or address) goes to contacts_name, DATA2
	 * (type code) goes to contacts_number, where setViewValue replaces the code with its label.
	 */
	private static final String[] ItemsFrom = {
		ContactsContract.Data.DATA1,
		ContactsContract.Data.DATA2,
		};
	private static final int[] ItemsTo = {
		R.id.contacts_name,
		R.id.contacts_number,
		};

	// ** Print Log */
	private void trace(String message) {
		Configurations.trace( Tag, message);
	}

	// ** Active parent reference. */
	private MainActivity mActivity;

	// ** ContentProvider Helper. */
	private ContentProviderList mContentProviderList;

	// ** View data */
	private Bundle mBundle;

	/**
	 * Constructor
	 * @param activity	Acitve parent reference
	 * @param bundle	View data
	 */
	public ContactCategory( MainActivity activity, int id, Bundle bundle) {
		super( activity, id);
		trace( "Constructor >>");

		// mActivity must be assigned before createView runs below, since createView and
		// getOrganization use it.
		mActivity = activity;
		mBundle = bundle;

		createView( bundle);
	}

	/**
	 * Initialize category
	 * @param context	Call back
	 */
	@Override
	protected void initialize( com.zennolor.MobileSoftphone.Category.OnClickListener context) {
		trace( "initialize >>");

		// The list stays null when createView failed before building it, for example with a null
		// bundle, so initialize does nothing then.
		if ( mContentProviderList != null) {
			mContentProviderList.restart( null, this, null);
			mContentProviderList.resetAdapter();
		}

		trace( "initialize <<");
	}

	/**
	 * Create contact view
	 * @param bundle	View data
	 */
	public void createView( Bundle bundle) {
		trace( "createView >>");

		// A RuntimeException is printed and swallowed and a checked exception is ignored, so a
		// failure leaves the header partly filled but the constructor still returns.
		try {
			// Bundle.getInt yields 0 when the key is absent, so the query would then look for
			// contact id 0.
			int id = bundle.getInt( "id");
			String name = bundle.getString( NAME);
			Bitmap iconBitmap = (Bitmap) bundle.getParcelable( ICON);
			// Example: id 42 gives {"42", phone MIME type, email MIME type}, matching the
			// Selection placeholders.
			String[] arguments = {
					Integer.toString( id),
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					CommonDataKinds.Email.CONTENT_ITEM_TYPE
			};

			mContentProviderList = new ContentProviderList( IconId,
					Uri, mActivity,
					ListviewId,
					LayoutItem,
					null,
					Selection,
					arguments,
					ItemsFrom, ItemsTo, orderBy);
			mContentProviderList.initialize( null, this, null);
			mContentProviderList.resetAdapter();

			ImageView icon = (ImageView) mActivity.findViewById( R.id.contact_icon);
			if ( icon == null) {
				// These thrown exceptions are caught by the RuntimeException handler below, which
				// stops the remaining header setup.
				throw new NullPointerException( "userIcon is null.");
			}

			TextView user_name = (TextView) mActivity.findViewById( R.id.contact_name);
			if ( user_name == null) {
				throw new NullPointerException( "userName is null.");
			}

			TextView organization = (TextView) mActivity.findViewById( R.id.contact_organization);
			if ( organization == null) {
				throw new NullPointerException( "userOrganization is null.");
			}

			ListView listView = (ListView) mActivity.findViewById( R.id.contact_listview);
			icon.setImageBitmap( iconBitmap);
			user_name.setText( name);
			// The organization is not in the bundle, so it is fetched by its own query for the
			// same contact id.
			String tmpOrg = getOrganization( id);
			organization.setText( tmpOrg);
			listView.setOnItemClickListener( this);
		} catch ( RuntimeException ex) {
			ex.printStackTrace();
		} catch ( Exception ex) {
		}

		trace( "createView <<");
	}

	/**
	 * Get organisation from specified id
	 * @param id	Specified id
	 * @return Organisation
	 */
	private String getOrganization( int id) {
		trace( "getOrganization >>");

		// Returned as is when the resolver or query is null or the contact has no organization
		// row.
		String iResult = "";

		ContentResolver contentResolver = mActivity.getContentResolver();
		if ( contentResolver == null) {
			Configurations.errorTrace( Tag, "getContentResolver Failed");
			return iResult;
		}

		String[] arguments = {
				Integer.toString( id),
				CommonDataKinds.Organization.CONTENT_ITEM_TYPE
				};
		// A null projection returns every column; only the first matching row is read.
		Cursor cursor = contentResolver.query( ContactsContract.Data.CONTENT_URI,
				null, 
				ContactsContract.Data.CONTACT_ID + "=? AND "
						+ ContactsContract.Data.MIMETYPE + " = ?",
				arguments,
				null);
		if ( cursor == null) {
			Configurations.errorTrace( Tag, "organization query Failed");
				return iResult;
		}

		// The finally block closes the cursor even if getString throws.
		try {
			if ( cursor.moveToFirst()) {
				iResult = cursor.getString(
						cursor.getColumnIndex( CommonDataKinds.Organization.DATA));
			}
		}
		finally {
			cursor.close();
		}
		return iResult;
	}

	// ** Get bundle */
	@Override
	public Bundle getBundle() {
		return mBundle;
	}

	// ** Get pane layout id */
	@Override
	public int getPaneIcon() {
		return R.layout.contact_category;
	}

	/**
	 * Set value to Listview
	 * @param view	Listview component
	 * @param cursor	Phone list
	 * @param columnIndex	Index
	 * @return true ( Completion status )
	 */
	@Override
	public boolean setViewValue( View view, Cursor cursor, int columnIndex) {
		// Returning false lets SimpleCursorAdapter apply its default binding, so DATA1 is shown
		// unchanged and a type code with no label is shown as its raw number.
		boolean iResult = false;

		if ( view instanceof TextView) {
			try {
				// Phone.TYPE and Email.TYPE share the same data2 column, so this branch fires for
				// both row kinds and getTypeLabel picks the formatter by MIME type.
				if ( columnIndex == cursor.getColumnIndex( CommonDataKinds.Phone.TYPE)) {
					CharSequence typeLabel = getTypeLabel( cursor, columnIndex);
					if ( typeLabel != null) {
						TextView numberView = (TextView) view;
						numberView.setText( typeLabel);
						iResult = true;
					}
				}
			} catch ( RuntimeException ex) {
				ex.printStackTrace();
			} catch ( Exception ex) {
				ex.printStackTrace();
			}
		}

		return iResult;
	}

	/**
	 * Get Type label.
	 * @param cursor_from	Phone list
	 * @param columnIndex	Phone index
	 * @return typeLabel
	 */
	private CharSequence getTypeLabel( Cursor cursor_from, int columnIndex) {
		final String mimeType = cursor_from.getString(
				cursor_from.getColumnIndex( ContactsContract.Data.MIMETYPE));
		CharSequence typeLabel = null;
		// String.matches treats the constant as a regular expression and requires the whole string
		// to match; the dots in it match any character.
		if ( mimeType.matches( CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
			// For a custom type the stored LABEL text is used; otherwise the platform returns the
			// localized name for the type code.
			typeLabel = CommonDataKinds.Phone.getTypeLabel( mActivity.getResources(),
					cursor_from.getInt( columnIndex),
					cursor_from.getString( cursor_from.getColumnIndex( CommonDataKinds.Phone.LABEL)));
		} else if ( mimeType.matches( CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
			typeLabel = CommonDataKinds.Email.getTypeLabel( mActivity.getResources(),
					cursor_from.getInt( columnIndex),
					cursor_from.getString( cursor_from.getColumnIndex( CommonDataKinds.Email.LABEL)));
		}
		return typeLabel;
	}

	// ** Called when state change */
	@Override
	public void onResume() {
		trace( "onResume >>");
	}

	// ** Called when state change */
	@Override
	public void onPause() {
		trace( "onPause >>");
	}

	// ** Change component layout if device rotate */
	@Override
	public void onConfigurationChanged() {
		trace( "onConfigurationChanged >>");

		// Header text and drawable are read before setContentView because inflating main_frame
		// replaces these views and their content.
		TextView name = (TextView) mActivity.findViewById( R.id.contact_name);
		CharSequence user_name = name.getText();

		TextView org = (TextView) mActivity.findViewById( R.id.contact_organization);
		CharSequence user_organization = org.getText();

		ImageView imageView = (ImageView) mActivity.findViewById( R.id.contact_icon);
		Drawable user_icon = imageView.getDrawable();

		// setView and initialize(null) rebuild the pane and reload the list in the fresh layout.
		mActivity.setContentView( R.layout.main_frame);
		setView();
		initialize( null);

		name = (TextView) mActivity.findViewById( R.id.contact_name);
		name.setText( user_name);
		org = (TextView) mActivity.findViewById( R.id.contact_organization);
		org.setText( user_organization);
		imageView = (ImageView) mActivity.findViewById( R.id.contact_icon);
		imageView.setImageDrawable( user_icon);

		ListView listView = (ListView) mActivity.findViewById( R.id.contact_listview);
		// The click listener belongs to the old ListView, so it has to be set again on the new
		// one.
		listView.setOnItemClickListener( this);
		trace( "onConfigurationChanged <<");
	}

	// ** Called when leave */
	@Override
	protected void onLeave() {
		trace( "onLeave >>");

		if ( mContentProviderList != null) {
			// The list is stopped before the base class handles leaving.
			mContentProviderList.stop();
		}

		super.onLeave();
	}

	// ** Called when leave */
	@Override
	protected void onPaneLeave() {
		trace( "onPaneLeave >>");
	}

	// ** Called when call-controller state change */
	@Override
	public void onChangeCallControllerState( CallConstants.ControllerState newControllerState, CallConstants.Result rst) {
		// The call-controller callbacks here only trace; this category takes no action on them.
		trace( "onChangeCallControllerState >>");
	}

	// ** Called when call state change */
	@Override
	public void onChangeCallState( CallConstants.CallState newCallState, CallConstants.Result rst) {
		trace( "onChangeCallState >>");
	}

	// ** Called when complete voice playing */
	@Override
	public void onCompletePlayAudioFile( CallConstants.Result rst) {
		trace( "onCompletePlayAudioFile >>");
	}

	// ** Called when complete voice recording */
	@Override
	public void onCompleteRecordingAudio( CallConstants.Result rst) {
		trace( "onCompleteRecordingAudio >>");
	}

	// ** Called when complete license authentication */
	@Override
	public void onCompleteAuthentication( CallConstants.LicenseState licenseState, CallConstants.Result rst) {
		trace( "onCompleteAuthentication >>");
	}

	// ** Called when change camera state */
	@Override
	public void onChangePreview( SurfaceView surfaceView, CallConstants.VideoInputDevice videoInputDevice) {
		trace( "onChangePreview >>");
	}

	// ** Called when error*/
	@Override
	public void onError( CallConstants.Result rst) {
		trace( "onError >>");
	}

	/**
	 * Called when listitem clicked
	 * @param parent	Click selection of listitem
	 * @param view	Listitem
	 * @param position	Index of clicked listitem
	 * @param id	No use
	 */
	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id) {
		trace( "onItemClick >> " + position + " : " + id);
		try {
			// The cursor is positioned at the tapped row, whose MIME type decides between dialing
			// and mailing.
			final Cursor cursor_from = mContentProviderList.getCursorAtPosition( position);
			final String mimeType = cursor_from.getString(
					cursor_from.getColumnIndex( ContactsContract.Data.MIMETYPE));
			if ( mimeType.matches( CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				String number = cursor_from.getString(
						cursor_from.getColumnIndex( CommonDataKinds.Phone.NUMBER));
				// In transfer mode the number completes the transfer instead of starting a new
				// call.
				if ( mActivity.isTransferMode()) {
					mActivity.endTranferMode( number);
				} else {
					Bundle bundle = new Bundle();
					bundle.putString( "number", number);
					if ( mActivity.isVideoCallAvailable()) {
						// ** If video call is available, show dialog and check video call or not */
						mActivity.showDialog( 1, bundle);
					} else {
						// A number rejected by checkNumber returns early, skipping the closing
						// trace.
						if ( mActivity.checkNumber( number) == false) {
							return;
						}
						// ** If video call is not available, make voice call immediately */
						mActivity.connect( number, CallConstants.MediaType.AUDIO);
					}
				}
			} else if ( mimeType.matches( CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
				String email = cursor_from.getString(
						cursor_from.getColumnIndex( CommonDataKinds.Email.DATA));
				// ACTION_SENDTO with a mailto URI restricts the chooser to apps that send mail.
				final Intent intent = new Intent( Intent.ACTION_SENDTO,
						android.net.Uri.parse( "mailto:" + email));
				mActivity.startActivity( Intent.createChooser( intent,
						mActivity.getString( R.string.send_mail)));
			}
		} catch ( RuntimeException ex) {
			// Errors are printed and the handler returns without the closing trace.
			ex.printStackTrace();
			return;
		} catch ( Exception ex) {
			ex.printStackTrace();
			return;
		}
		trace( "onItemClick <<");
	}
}
