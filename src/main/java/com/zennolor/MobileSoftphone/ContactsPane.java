/*
 * Lists contacts from the Contacts table, each row a display name and a rounded avatar, and opens
 * the contact detail category on a tap. Every edit of the search field passes the whole text to
 * mContentProviderList.filter; runQuery, the FilterQueryProvider hook, sets a display-name
 * condition and restarts the list instead of returning a cursor. A tap packs id, position, name
 * and rounded photo into a bundle, calls onPaneLeave to reset the list's URI, then asks the
 * activity to show the contact category with that bundle. onConfigurationChanged keeps the typed
 * keyword across re-inflation and reattaches the watcher.
 */
package com.zennolor.MobileSoftphone;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import jp.co.brarara.callcontroller.Configurations;

//====================================================================
// ** ContactsPane */
public class ContactsPane extends ContentProviderPane implements FilterQueryProvider, SimpleCursorAdapter.ViewBinder {

	// ** Static Parameters */
	private static final String Tag = ContactsPane.class.getSimpleName();
	private static final int LayoutId		= R.layout.main_pane;
	private static final int LayoutItem		= R.layout.contacts_item;
	private static final int ListViewId		= R.id.main_listview;
	private static final Uri ContactUri 	= ContactsContract.Contacts.CONTENT_URI;
	private static final String[] Projection = {
		ContactsContract.Contacts._ID,
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts.LOOKUP_KEY,
		ContactsContract.Contacts.PHOTO_ID,
	};
	private static final String Selection = getValidColumnQuery( ContactsContract.Contacts.DISPLAY_NAME);
	/**
	 * _ID is bound to the icon view so setViewValue receives an ImageView for it; the name reaches
	 * its TextView through default binding.
	 */
	private static final String[] IemsFrom = {
		ContactsContract.Contacts.DISPLAY_NAME,
		ContactsContract.Contacts._ID,
		};
	private static final int[] ItemsTo = {
		R.id.contacts_name,
		R.id.contacts_icon,
		};
	/**
	 * These keys are read by ContactCategory, which uses the same "id", "name" and "icon" strings.
	 */
	private static final String ID		= "id";
	private static final String NAME	= "name";
	private static final String ICON	= "icon";

	// ** Print Log */
	private void trace( String message) {
		Configurations.trace( Tag, message);
	}

	// ** View data */
	private Bundle mBundle;

	// ** Text watcher */
	private TextWatcher keywordWatcher = new TextWatcher() {
		// ** Called when text change */
		@Override
		public void onTextChanged( CharSequence s, int start, int before, int count) {}

		// ** Called before text change */
		@Override
		public void beforeTextChanged( CharSequence s, int start, int count,
				int after) {}

		// ** Search start when text change */
		@Override
		public void afterTextChanged( Editable s) {
			trace( "afterTextChanged >>");

			if ( s == null) {
				return;
			}

			try {
				String keyword = s.toString();
				mContentProviderList.filter( keyword);
			} catch ( RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Constructor
	 * @param parent	Parent category
	 * @param id	Icon id
	 * @param bundle	Bundle data
	 */
	public ContactsPane( Category parent, int id, Bundle bundle) {
		super( parent, id,
				LayoutId, ListViewId, ContactUri, LayoutItem, Projection, Selection,
				IemsFrom, ItemsTo);
		trace( "constructor >>");

		// ** Add watcher */
		EditText editText = getEditText();
		// getEditText searches the activity's current view tree; a null result would throw here
		// before the watcher is attached.
		editText.addTextChangedListener( keywordWatcher);

		trace( "constructor <<");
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
		boolean iResult = false;

		// Returns true even when loading fails, so the default binding never handles the icon
		// column.
		if ( view instanceof ImageView) {
			try {
				ImageView iconView = (ImageView) view;
				// The photo URI comes from PHOTO_ID and _ID; image_avatar is passed as the default
				// image.
				BitMapHelper.attachRoundedBitmap( iconView, mCategory.getMainActivity(),
						mContentProviderList.getPhotoUri( cursor, ContactsContract.Contacts.PHOTO_ID,
								ContactsContract.Contacts._ID), R.drawable.image_avatar);
			} catch ( RuntimeException ex) {
				ex.printStackTrace();
			} catch ( Exception ex) {
				ex.printStackTrace();
			}
			iResult = true;
		} else {
			iResult = false;
		}

		return iResult;
	}

	/**
	 * Search keyword
	 * @param keyword	Keyword typed in edit text
	 * @return Cursor
	 */
	@Override
	public Cursor runQuery( CharSequence keyword) {
		trace( "runQuery >> keyword : " + keyword);

		try {
			Uri uri = ContactsContract.Contacts.CONTENT_URI;
			// The typed keyword becomes a condition on DISPLAY_NAME before the list is restarted.
			mContentProviderList.setConditionalColumnQuery( ContactsContract.Contacts.DISPLAY_NAME,
					keyword);
			mContentProviderList.setContentUri( uri);
			mContentProviderList.restart( null, this, this);
		} catch ( RuntimeException ex) {
			ex.printStackTrace();
		} catch ( Exception ex) {
			ex.printStackTrace();
		}

		// Returns null instead of a cursor; the list is reloaded through restart above.
		return null;
	}

	// ** Change component layout if device rotate */
	@Override
	public void onConfigurationChanged() {
		trace( "onConfigurationChanged >>");

		try {
			// ** Remember last keyword */
			String keyword = "";
			EditText editText = getEditText();
			if ( editText != null) {
				keyword = editText.getText().toString();
			}

			super.onConfigurationChanged();

			editText = getEditText();
			if ( editText != null) {
				// The watcher is attached before setText, so restoring the keyword also reapplies
				// the filter.
				editText.addTextChangedListener( keywordWatcher);
				// ** Set last keyword to edit text */
				editText.setText( keyword);
				editText.requestFocus();
			}

			ImageButton addButton = (ImageButton) mCategory.getMainActivity().findViewById( R.id.edit_constant);
			if ( addButton != null) {
				// The edit_constant button is hidden on this pane after the new layout is shown.
				addButton.setVisibility( View.GONE);
			}
		} catch ( RuntimeException ex) {
			ex.printStackTrace();
		} catch ( Exception ex) {
			ex.printStackTrace();
		}

		trace( "onConfigurationChanged <<");
	}

	// ** Called when leave: reset content uri and reload list */
	@Override
	protected void onPaneLeave() {
		trace( "onPaneLeave >>");

		if ( mContentProviderList != null) {
			// Restores the plain contacts URI in case runQuery changed it, then reloads the list.
			mContentProviderList.setContentUri( ContactUri);
			mContentProviderList.restart( null, this, this);
		}
		super.onPaneLeave();
	}

	/**
	 * Get EditText
	 * @return EditText view
	 */
	private EditText getEditText() {
		return (EditText) getActivity().findViewById( R.id.main_edittext);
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
		trace( "onItemClick >> ");

		int userId = mContentProviderList.getIntAtPosition( position, ContactsContract.Contacts._ID);
		String name = mContentProviderList.getStringAtPosition( position, ContactsContract.Contacts.DISPLAY_NAME);
		// The photo is looked up by contact _ID and rounded before it goes into the bundle.
		Bitmap iconBitmap = mContentProviderList.getPhotoAtPosition( position, ContactsContract.Contacts._ID); 

		Bundle bundle = new Bundle();
		bundle.putInt( ID, userId);
		bundle.putInt( "position", position);
		bundle.putString( NAME, name);
		bundle.putParcelable( ICON, BitMapHelper.roundBitmap( iconBitmap));
		mBundle = bundle;
		// The list is reset before the activity switches to the detail category.
		onPaneLeave();
		getActivity().updateCategory( getIcon(), R.layout.contact_category, true, bundle);

		trace( "onItemClick << " + position + " : " + userId + " : " + name);
	}

	/**
	 * Get bundle
	 * @return Bundle
	 */
	@Override
	protected Bundle getBundle() {
		// Stays null until a contact has been tapped.
		return mBundle;
	}
}
