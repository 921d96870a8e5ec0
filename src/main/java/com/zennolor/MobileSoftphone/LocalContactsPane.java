/*
 * Shows local contacts in a searchable list and lets the user open a contact, add one up to a
 * limit, or confirm a deletion. The pane hands the layout, URI, projection, selection and
 * column-to-view mapping to ContentProviderPane, and acts as the list's filter provider and view
 * binder. Typing in the search field passes the text to the list's filter, while runQuery rebuilds
 * the selection with a LIKE clause and restarts the list. Leaving the pane, as item clicks and the
 * add and delete flows do, first resets the list to the contacts URI and restarts it before the
 * category switches.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import jp.co.brarara.callcontroller.Configurations;

public class LocalContactsPane extends ContentProviderPane implements FilterQueryProvider, SimpleCursorAdapter.ViewBinder {
	private static final String Tag = LocalContactsPane.class.getSimpleName ();
	private Bundle mBundle;


	private static final int LayoutId = R.layout.main_pane;
	private static final int LayoutItem = R.layout.contacts_item;
	private static final int ListViewId = R.id.main_listview;

	/**
	 * Upper bound on stored contacts; the add button opens the add form only while the count is
	 * below it.
	 */
	private static final int MAX_CONTACTS = 200;

	private static final Uri ContactUri = LocalContactsContentProvider.CONTENT_URI;
	private static final String COLUMN_UNDER_ID = "_id";
	/**
	 * Exposes SQLite's rowid as _id, the column name cursor adapters expect.
	 */
	private static final String COLUMN_GET_ID = "rowid as " + COLUMN_UNDER_ID;
	private static final String[] Projection = new String[] { LocalContactsContentProvider.COLUMN_ID, LocalContactsContentProvider.COLUMN_NAME, COLUMN_GET_ID };
	private static final String Selection = getValidColumnQuery (LocalContactsContentProvider.COLUMN_NAME);
	/**
	 * Name fills the text view and ID is routed to the icon view, where setViewValue takes over
	 * the binding.
	 */
	private static final String[] IemsFrom = new String[] { LocalContactsContentProvider.COLUMN_NAME, LocalContactsContentProvider.COLUMN_ID };
	private static final int[] ItemsTo = new int[] { R.id.contacts_name, R.id.contacts_icon };
	private static final String sortOrder = LocalContactsContentProvider.COLUMN_NAME + " ASC";

	// Watcher of the text changing
	private TextWatcher keywordWatcher = new TextWatcher () {

		// Runs after every edit, including the setText in onConfigurationChanged, and hands the
		// full current text to the list's filter.
		@Override
		public void afterTextChanged(Editable s) {
			trace ("afterTextChanged >>");

			String strKeyWord = null;

			if( s != null ) {
				try {
					strKeyWord = s.toString ();
					mContentProviderList.filter( strKeyWord );

				} catch( RuntimeException e ){
					e.printStackTrace ();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	private void trace (String message) {
		Configurations.trace (Tag, message);
	}


	/**
	 * In transfer mode the add button is hidden and gets no listener; otherwise its click handler
	 * is attached. The final runQuery(null) applies the base selection and restarts the list.
	 */
	public LocalContactsPane (Category category, int categoryIcon, Bundle bundle) {
		super (category, categoryIcon, LayoutId, ListViewId, ContactUri, LayoutItem, Projection, Selection, IemsFrom, ItemsTo, sortOrder);
		trace ("constructor >>");

		final EditText edit = getEditText ();
		edit.addTextChangedListener (keywordWatcher);

		if (getActivity ().isTransferMode ()) {
			ImageButton addButton = (ImageButton) category.getMainActivity ().findViewById (R.id.edit_constant);
			if (addButton != null) {
				addButton.setVisibility (View.GONE);
			}
		} else {

			//Add button
			addImageButtonListener (category);
		}

		runQuery(null);

		trace ("constructor <<");
	}


	/**
	 * Returns false for views that are not images, so the adapter binds them itself. Image views
	 * get the photo URI read from the photo_id and _id columns, then a rounded bitmap with the
	 * avatar drawable passed in. It returns true even when loading throws, so the adapter skips
	 * its default binding for the icon.
	 */
	public boolean setViewValue (View view, Cursor cursor, int columnIndex) {
		boolean binded = false;
		if (!(view instanceof ImageView)) {
			return binded;
		}

		ImageView imageView;

		try {
			imageView = (ImageView)view;
			mContentProviderList.getAdapter().setViewImage (imageView, mContentProviderList.getPhotoUri( cursor,"photo_id","_id" ) );
			BitMapHelper.attachRoundedBitmap (imageView, getActivity (), mContentProviderList.getPhotoUri( cursor,"photo_id","_id" ), R.drawable.image_avatar);
		} catch (RuntimeException e) {
			e.printStackTrace ();
		} catch (Exception e) {
			e.printStackTrace ();
		}

		binded = true;
		return binded;
	}


	// Query by keyword
	public Cursor runQuery (CharSequence constraint) {
		// Returns null on every path; the new selection is stored on the list and the list is
		// restarted instead.
		trace ("runQuery >> keyword : " + constraint);

		Cursor cursor = null;
		String strSearch = Selection;
		try {
			// if keyword is not empty or null, create search phrase
			if (constraint != null
					&& constraint.length () > 0) {
				/// Search contacts_name include keyword, quotes escaped for the SQL literal
				String escaped = constraint.toString ().replace ("'", "''");
				// Single quotes are doubled before embedding, so keyword O'Neil becomes the base
				// selection AND (COLUMN_NAME LIKE '%O''Neil%'), a substring match anywhere in the
				// name.
				strSearch = Selection + " AND "
						+ "("
						+ LocalContactsContentProvider.COLUMN_NAME + " LIKE " + "'%" + escaped + "%')" + " ";
			}
			//Set search phrase as selection
			mContentProviderList.setSelection (strSearch);

			mContentProviderList.restart (null, this, this);

		} catch (RuntimeException e) {
			e.printStackTrace ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
		return cursor;
	}


	public void onConfigurationChanged () {
		trace ("onConfigurationChanged >>");

		try {
			// The keyword is read before the superclass call because the field is rebuilt there.
			// Afterwards the add-button choice for transfer mode is reapplied as in the
			// constructor.
			String strKeyWord = "";

			EditText edit = getEditText ();
			if( edit != null ){
				strKeyWord = edit.getText ().toString();
			}

			super.onConfigurationChanged ();

			// The edit text is recreated, so attach the watcher and restore the keyword again
			edit = getEditText ();
			if( edit != null ){
				edit.addTextChangedListener (keywordWatcher);
				edit.setText (strKeyWord);
				edit.requestFocus ();
			}

			if (!mCategory.getMainActivity ().isTransferMode ()) {
				addImageButtonListener (mCategory);
			} else {
				ImageButton addButton = (ImageButton) mCategory.getMainActivity ().findViewById (R.id.edit_constant);
				if (addButton != null) {
					addButton.setVisibility (View.GONE);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace ();
		} catch (Exception e) {
			e.printStackTrace ();
		}

		trace ("onConfigurationChanged <<");
	}


	/**
	 * Points the list back at the contacts URI and restarts it with this pane as filter and binder
	 * before the superclass leave logic.
	 */
	protected void onPaneLeave () {
		trace ("onPaneLeave >>");

		if (mContentProviderList != null) {
			mContentProviderList.setContentUri (ContactUri);
			mContentProviderList.restart (null, this, this);
		}
		super.onPaneLeave ();
	}


	private EditText getEditText () {
		return (EditText)getActivity ().findViewById (R.id.main_edittext);
	}


	/**
	 * Reads the ID and name from the row at position and packs them with the position and a
	 * rounded default avatar into a bundle kept for getBundle. It then leaves the pane and opens
	 * the contact category layout with that bundle.
	 */
	public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
		trace ("onItemClick >> ");

		int iUserID;
		String strName;

		iUserID = mContentProviderList.getIntAtPosition (position, LocalContacts.ID.physicalColumnName ());
		strName = mContentProviderList.getStringAtPosition (position, LocalContactsContentProvider.COLUMN_NAME);

		Bitmap icon = BitmapFactory.decodeResource (getActivity ().getResources (), R.drawable.image_avatar);
		Bundle bundle = new Bundle ();
		bundle.putInt ("id", iUserID);
		bundle.putInt ("position", position);
		bundle.putString ("name", strName);
		bundle.putParcelable ("icon", BitMapHelper.roundBitmap (icon));
		mBundle = bundle;

		onPaneLeave ();
		getActivity ().updateCategory (getIcon (), R.layout.local_contact_category, true, bundle);

		trace ("onItemClick << " + position + " : " + iUserID + " : " + strName);
	}

	protected Bundle getBundle () {
		return mBundle;
	}


	/**
	 * Each click opens a provider instance just to count rows, and onCreate must run first so the
	 * shared database is open. Below 200 the add form opens; at 200 or more a non-cancelable
	 * notice with a no-op OK button appears. A failed count returns -1, which is below the limit
	 * and so opens the form.
	 */
	private void addImageButtonListener (Category category) {
		ImageButton addButton = (ImageButton) category.getMainActivity ().findViewById (R.id.edit_constant);
		if (addButton != null) {
			addButton.setOnClickListener (new View.OnClickListener () {
				public void onClick (View v) {
					LocalContactsContentProvider localContacts = new LocalContactsContentProvider (getActivity ());
					localContacts.onCreate ();
					if( localContacts.getRowCountAll () < MAX_CONTACTS ) {
						onPaneLeave ();
						getActivity ().updateCategory (getIcon (), R.layout.add_local_contact, true, null);
					} else {
						Dialog addcontacts = new AlertDialog.Builder(getActivity ())
							.setMessage (R.string.contacts_message_unable_add_new_contact)
							.setCancelable (false)
							.setPositiveButton (R.string.setting_international_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.create ();
						getActivity ().setShowingDialog (addcontacts, true);
						addcontacts.show ();
					}
				}
			});
		}
	}


	/**
	 * Builds a menu whose single neutral button, labelled with the delete title, opens the delete
	 * confirmation for id.
	 */
	private Dialog createContactsMenuDialog (final long id) {
		trace ("createCantRegisterDialog >>");

		final String title = getActivity ().getString (R.string.contacts_message_delete_contact);
		final String register = title;

		Dialog selectMedia = new AlertDialog.Builder(mCategory.getMainActivity ())
			.setTitle(title)
			.setNeutralButton(register,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					createDeleteDialog(id).show();
				}
			})
			.create();

		trace ("createCantRegisterDialog <<");
		return selectMedia;
	}


	/**
	 * Confirms deletion of the contact whose ID equals id, passed as a bound argument. On OK it
	 * deletes the row, shows a success toast, leaves the pane and returns to the contacts
	 * category.
	 */
	private Dialog createDeleteDialog (final long id) {
		trace ("createDeleteDialog >>");

		final Activity activity = getActivity ();
		final String title = activity.getString (R.string.contacts_message_delete_contact);
		final String message = activity.getString (R.string.local_contacts_delete_selected_message);
		final String register = activity.getString (R.string.setting_international_ok);
		final String cancel = activity.getString (R.string.setting_international_cancel);
		final String where = LocalContacts.ID.physicalColumnName () + "=?";

		Dialog selectMedia = new AlertDialog.Builder(mCategory.getMainActivity ())
				.setTitle(title)
				.setMessage (message)
				.setPositiveButton(register,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LocalContactsContentProvider localContacts = new LocalContactsContentProvider (mCategory.getMainActivity ());
								localContacts.onCreate ();
								localContacts.delete (LocalContactsContentProvider.CONTENT_URI, where, new String[] {String.valueOf (id)});
								Toast.makeText (mCategory.getMainActivity (), activity.getString (R.string.local_contacts_delete_success), Toast.LENGTH_LONG).show();
								onPaneLeave ();
								mCategory.getMainActivity ().updateCategory (R.layout.local_contact_category, R.drawable.mim_local_contacts_all, true, null);
							}
						})
				.setNegativeButton(cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
				.create();

		trace ("createDeleteDialog <<");
		return selectMedia;
	}
}
