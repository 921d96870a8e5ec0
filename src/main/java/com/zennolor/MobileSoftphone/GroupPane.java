/*
 * Lists the user's contact groups sorted by title, with the account name under each, and opens a
 * group's member list when one is tapped. Its selection keeps only rows whose title, id and
 * account name pass the inherited column check, that are not deleted and that have no SYSTEM_ID,
 * so system groups are left out. A tap reads the group's id and title and passes them as "id" and
 * "title" to the group_contact_pane layout, which GroupContactPane reads.
 */
package com.zennolor.MobileSoftphone;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import jp.co.brarara.callcontroller.Configurations;

public class GroupPane extends ContentProviderPane implements SimpleCursorAdapter.ViewBinder{

	private static final String Tag = GroupPane.class.getSimpleName();
	private static final int ListviewId = R.id.group_listview;
	private static final int LayoutId = R.layout.group_pane;
	private static final int IconId = R.drawable.mim_contact_group;
	private static final Uri Uri = ContactsContract.Groups.CONTENT_URI;
	private static final int LayoutItem = R.layout.group_item;
	/**
	 * COLLATE LOCALIZED orders titles by the rules of the device locale rather than by raw bytes.
	 */
	private static final String SortOrder = ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC";
	
	
	private static final String [] Projection = {
			ContactsContract.Groups.TITLE,
			ContactsContract.Groups._ID,
			ContactsContract.Groups.GROUP_VISIBLE,
			ContactsContract.Groups.DELETED,
			ContactsContract.Groups.SYSTEM_ID,
			ContactsContract.Groups.ACCOUNT_NAME,
	};

	private static final String Selection = getValidColumnQuery(ContactsContract.Groups.TITLE) + " AND " + getValidColumnQuery(ContactsContract.Groups._ID) + " AND " + getValidColumnQuery(ContactsContract.Groups.ACCOUNT_NAME) + " AND " + getCompareQuery(ContactsContract.Groups.DELETED, "=", "0")
			+ " AND " + "(" + ContactsContract.Groups.SYSTEM_ID + " IS NULL "
			+ ")";

	private static final String [] ItemsFrom = {ContactsContract.Groups.TITLE, ContactsContract.Groups.ACCOUNT_NAME};
	private static final int []    ItemsTo = {R.id.text_group_name, R.id.text_group_account_name};

	private void trace(String msg)
	{
		Configurations.trace(Tag, msg);
	}

	public GroupPane(Category category, Bundle bundle) {
		super(category, IconId, LayoutId, ListviewId, Uri, LayoutItem, Projection, Selection, ItemsFrom, ItemsTo, SortOrder);

		trace("Constructor >>");
		trace("Constructor <<");
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		
		// Always false, so the adapter binds both text columns with its default text handling.
		return false;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		trace("onItemClick >>");

		// Nothing can be read before the list exists, so taps that arrive early are ignored.
		if(mContentProviderList == null)
		{
			return;
		}

		try{

			int groupId = mContentProviderList.getIntAtPosition(position, ContactsContract.Groups._ID);
			String title = mContentProviderList.getStringAtPosition(position, ContactsContract.Groups.TITLE);

			Bundle param = new Bundle();
			param.putInt("id", groupId);
			param.putString("title", title);
			
			trace("onItemClick ID : " + groupId + ", Title : " + title);
			
			onPaneLeave();
			mCategory.updatePane(getIcon(), R.layout.group_contact_pane, true, param);

		}catch(RuntimeException e)
		{
			// Runtime failures are logged and rethrown to the caller, while checked exceptions are
			// only logged and the pane stays where it is.
			e.printStackTrace();
			throw e;
		}catch(Exception e)
		{
			e.printStackTrace();
		}

	}

}
