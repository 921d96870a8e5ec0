/*
 * Shows the members of one contact group as a list of names with photos. It is opened with a
 * bundle carrying the group's "id" and "title", as GroupPane sends it. The constructor builds a
 * selection over contact data rows whose group MIME type matches and whose DATA1 equals that id,
 * then sets the title view and starts the list. The binder fills only the icon view, with the
 * contact's photo, and leaves the names to the adapter. A tap packs the contact's id, name and
 * photo into a bundle and switches the activity to the contact category.
 */
package com.zennolor.MobileSoftphone;

import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import jp.co.brarara.callcontroller.Configurations;

public class GroupContactPane extends ContentProviderPane implements SimpleCursorAdapter.ViewBinder{

	private static final String Tag = GroupContactPane.class.getSimpleName();
	private static final int ListviewId = R.id.group_contact_listview;
	private static final int LayoutId = R.layout.group_contact_pane;
	private static final int IconId = R.layout.group_contact_pane;
	private static final int LayoutItem = R.layout.contacts_item;
	private static final Uri Uri = ContactsContract.Data.CONTENT_URI;
	private String mTitle;
	private Bundle mBundle;

	private static final String [] Projection = {
			ContactsContract.Data._ID,
			ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.Contacts.PHOTO_ID,
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.MIMETYPE,
			ContactsContract.Data.DATA1,
	};


	private static final String [] ItemsFrom = {ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.CONTACT_ID};
	private static final int []    ItemsTo = {R.id.contacts_name, R.id.contacts_icon};

	private void trace(String msg)
	{
		Configurations.trace(Tag, msg);
	}

	/**
	 * Child class is used to change the list which include the members of the specified group 
	 * 
	 * @param category
	 * @param bundle : Should contain optionally
	 * 	  	String("title") : the title of this pane 
	 *    	int("id") : the ID of the group to be listed
	 */
	public GroupContactPane(Category category, Bundle bundle) {
		// The selection is built before any null check, so bundle must be non-null. A missing "id"
		// reads as 0 through getInt, so DATA1 is then compared with "0". The clause helpers are
		// inherited.
		super(category, IconId, LayoutId, ListviewId, Uri, LayoutItem,
				Projection, getValidColumnQuery(ContactsContract.Data.DISPLAY_NAME) + " AND " + GROUP_MIME_SELECTION + " AND " + getCompareQuery(ContactsContract.Data.DATA1, "==", String.valueOf(bundle.getInt("id"))),
				ItemsFrom, ItemsTo);

		trace("Constructor >>");

		try{
			mTitle = bundle.getString("title");
			TextView title = (TextView) getActivity().findViewById(R.id.group_contact_title);

			// A null or empty title clears the view, so no text from an earlier group is left
			// behind.
			if(mTitle != null && !mTitle.isEmpty())
			{
				title.setText(mTitle);
			}else{
				title.setText("");
			}

			// mBundle is set only after restart returns, so if any step above throws
			// NullPointerException, getBundle keeps returning null.
			mContentProviderList.restart(bundle, this, null);
			mBundle = bundle;

		}catch(NullPointerException e)
		{
			e.printStackTrace();
		}

		trace("Constructor <<");
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

		// Text views return false, so the adapter binds DISPLAY_NAME itself.
		if ( !(view instanceof ImageView )){
			return false;
		}

		try{

			ImageView image = (ImageView) view;

			// Show the contact's photo in the icon view
			mContentProviderList.getAdapter().setViewImage(image, mContentProviderList.getPhotoUri(cursor, ContactsContract.Contacts.PHOTO_ID, ContactsContract.Data.CONTACT_ID));
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		trace("setViewValue <<");

		// True is returned even when loading the photo fails, so the raw CONTACT_ID mapped to the
		// icon view is never written as text.
		return true;
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		trace("onCreateLoader >>");
		Loader<Cursor> loader = null;
		// Without arguments no loader is created and null is returned to the caller.
		if(args == null){
			return null;	
		}
		else
		{
			try{
				// The selection argument is read as a String under "groupId", a different key from
				// the int "id" the constructor uses. A failure here is logged, and the loader is
				// still created.
				String groupId[] = {args.getString("groupId")};
				mContentProviderList.setSelectionArgs(groupId);
			}catch(Exception e)
			{
				e.printStackTrace();
			}
			loader = mContentProviderList.onCreateLoader(id, args);
		}

		return loader;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


		trace("onItemClick >> " + position + " : " + id);

		int userId = mContentProviderList.getIntAtPosition(position, ContactsContract.Data.CONTACT_ID);
		String name = mContentProviderList.getStringAtPosition(position, ContactsContract.Data.DISPLAY_NAME);

		Bitmap icon = mContentProviderList.getPhotoAtPosition(position, ContactsContract.Data.CONTACT_ID);

		Bundle bundle = new Bundle();
		bundle.putInt("id", userId);
		bundle.putString("name", name);

		bundle.putParcelable("icon", icon);
		
		// The current pane is left before the activity switches category, and the bundle is handed
		// to the new layout.
		onPaneLeave();
		getActivity().updateCategory(getIcon(), R.layout.contact_category, true, bundle);

		trace("onItemClick << " + position + " : " + userId + " : " + name);
	}

	@Override
	public void onConfigurationChanged() {
		trace("onConfigurationChanged >>");
		super.onConfigurationChanged();
		// The title is set again after the base handling, from the stored mTitle rather than from
		// the bundle.
		TextView title = (TextView) getActivity().findViewById(R.id.group_contact_title);
		title.setText(mTitle);
	}


	@Override
	protected Bundle getBundle(){
		return mBundle;
	}


}
