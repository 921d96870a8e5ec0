/*
 * Shows the call history from HistoryContentProvider, newest first, limited to outgoing rows (type
 * = 2) or to all other rows, depending on the direction flag. setViewValue is the adapter's
 * binder: it routes each column of a row to a helper that sets the avatar, media-type, direction,
 * name or date view. A tap dials the number or ends transfer mode. A long press shows dialog 4
 * (createHistoryDialog), which can lead to delete confirmation (dialog 5, then deleteCallLog) or
 * to the add-to-contacts flow. One Bundle carrying number, name and _id is passed through these
 * dialogs, and an _id of -1 means "delete all".
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/** Call history pane */
public class HistoryPane extends ContentProviderPane implements SimpleCursorAdapter.ViewBinder {
    private static final String Tag = HistoryPane.class.getSimpleName();
    
	private static final int LayoutId = R.layout.history_pane;
	private static final int LayoutItem = R.layout.history_item;
	private static final int ListviewId = R.id.history_listview;
	/**
	 * addContact refuses to create a new local contact once the local contacts row count reaches
	 * this limit.
	 */
	private static final int MAX_CONTACTS = 200;

	/**
	 * Stored as the bundle's _id for "delete all". createDeleteDialog and deleteCallLog treat any
	 * id <= 0 as delete-all for the current direction.
	 */
	private static final long DeleteAll = -1;

	/**
	 * True for the outgoing pane. It picks the query selection, the missed-call icon, the
	 * delete-all filter and the historyOut value passed to the contact screens.
	 */
	private boolean mDirection;
	
	/**
	 * Pairs with ItemsTo by position. The _id column is not shown as text; setViewValue uses it to
	 * trigger the avatar lookup for the row.
	 */
	private static final String[] ItemsFrom = new String[] {
		"_id",
		"media_type",
		"type",
		"name",
		"date" };

	private static final int[] ItemsTo = new int[] {
		R.id.history_icon,
		R.id.history_mediatype,
		R.id.history_direction,
		R.id.history_name,
		R.id.history_date };

    /**
     * Type 2 is outgoing (see setDirection). The incoming selection therefore also covers missed
     * calls (type 3).
     */
    private static final String SelectionIn = "type != 2";
	private static final String SelectionOut = "type = 2";

    private static final String SortOrder = "date DESC";

    private void trace(String function) {
        Configurations.trace(Tag, function);
    }

	/**
	 * The direction flag selects which selection string the inherited list query uses. The
	 * action-bar dial button is visible only while the activity is in transfer mode.
	 */
	public HistoryPane(Category category, int categoryId, boolean direction, Bundle bundle) {
		super(category, categoryId,
                LayoutId, ListviewId, HistoryContentProvider.CONTENT_URI,
                LayoutItem, null,
                direction ? SelectionOut : SelectionIn,
				ItemsFrom, ItemsTo,
                SortOrder);
        trace("Constructor >>");
		mDirection = direction;
		ImageView view = (ImageView)getActivity().findViewById(R.id.actionbar_button_dial);
		if(mCategory.getMainActivity().isTransferMode()) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
		trace("Constructor <<");
	}
	
	/**
	 * Called by SimpleCursorAdapter for each column in ItemsFrom. Returning true means the view
	 * was filled here. False, from an unknown column, a failed helper or a caught exception, lets
	 * the adapter apply its default binding.
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		trace("onItemLongClick >>cursor="+cursor+", columnIndex="+columnIndex);
		boolean ret = false;
		try {
			if (columnIndex == cursor.getColumnIndex("_id")) {
				// getNameFromContacts runs before mNameCate is read. The OS contacts photo is
				// looked up only when mNameCate equals 2.
				getNameFromContacts(nameContactMap, contactTypeMap, cursor,false);
				ret = setIcon(view,cursor,R.id.history_icon,(mNameCate==2));
			} else if (columnIndex == cursor.getColumnIndex("media_type")) {
				ret = setMediaType(view, cursor, columnIndex);
			} else if (columnIndex == cursor.getColumnIndex("type")) {
				ret = setDirection(view, cursor, columnIndex);
			} else if (columnIndex == cursor.getColumnIndex("name")) {
				ret = setName(view,cursor,columnIndex,R.id.history_name);
			} else if (columnIndex == cursor.getColumnIndex("date")) {
				ret = setDate(view, cursor, columnIndex);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Looks up the row's number through ContactsContract.PhoneLookup and takes the photo URI from
	 * the first match. Returns false when the view is not an ImageView, the icon view is missing
	 * or an exception occurs.
	 */
	protected boolean setIcon(View view, Cursor cursor, int viewId, boolean oscontacts) {
		boolean ret = false;
		if (!(view instanceof ImageView)) {
			return ret;
		}
		try {
			ImageView icon = (ImageView) view.findViewById(viewId);
			if (icon == null) {
				return ret;
			}
			String photoUri = null;
			final String number = cursor.getString(cursor.getColumnIndex("number"));
			if (CallInfo.isNumberDisplayable(number) && oscontacts) {
				// Look for the number in the Contacts database.
				final Uri lookupUri
					= Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
				final ContentResolver contentResolver = this.getActivity().getContentResolver();
				final Cursor photoCursor = contentResolver.query(
						lookupUri,
						new String[] { ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup._ID },
						null,
						null,
						null);
				// The lookup cursor is closed in finally so that a failure in getPhotoUri does not
				// leak it.
				if (photoCursor != null) {
					try {
						if (photoCursor.moveToFirst()) {
							photoUri = mContentProviderList.getPhotoUri(photoCursor, ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup._ID);
						}
					} finally {
						photoCursor.close();
					}
				}
			}
			// With no contact photo, the avatar drawable's resource id is passed as a decimal
			// string. The same drawable is also given as the fallback image.
			if ((photoUri == null) || photoUri.isEmpty()) {
				trace("icon is null.");
				photoUri = String.valueOf(R.drawable.image_avatar);
			}
			BitMapHelper.attachRoundedBitmap(icon, mCategory.getMainActivity(), photoUri, R.drawable.image_avatar);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Media type 0 maps to the audio icon and 1 to the video icon. Any other value is logged and
	 * returns false, leaving the view to the adapter's default binding.
	 */
	private boolean setMediaType(View view, Cursor cursor, int columnIndex) {
		boolean ret = false;
		if (!(view instanceof ImageView)) {
			return ret;
		}
		try {
			ImageView mediaType = (ImageView)view.findViewById(R.id.history_mediatype);
			if (mediaType == null) {
				return ret;
			}
			int type = cursor.getInt(columnIndex);
			String icon;
			switch (type) {
			case 0: // audio
				icon = String.valueOf(R.drawable.si_call_audio);
				break;
			case 1: // video
				icon = String.valueOf(R.drawable.si_call_video);
				break;
			default:
				Configurations.errorTrace(Tag, "Failed to get MediaType.");
				return ret;
			}
			// SimpleCursorAdapter.setViewImage treats a numeric string as a resource id, which is
			// why drawable ids are passed as strings here.
			mContentProviderList.getAdapter().setViewImage(mediaType, icon);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Call type 1 is incoming, 2 is outgoing and 3 is missed. Unknown types are logged and return
	 * false.
	 */
	private boolean setDirection(View view, Cursor cursor, int columnIndex) {
		boolean ret = false;
		if (!(view instanceof ImageView)) {
			return ret;
		}
		try {
			ImageView direction = (ImageView)view.findViewById(R.id.history_direction);
			if (direction == null) {
				return ret;
			}
			int type = cursor.getInt(columnIndex);
			String icon;
			switch (type) {
			case 1: // incoming
				icon = String.valueOf(R.drawable.si_incall_established); break;
			case 2: // outgoing
				// For an outgoing call, dial_result 0 gives the established icon and any other
				// value gives the missed icon. If the column cannot be read, the established icon
				// is used.
				try {
					if (cursor.getInt(cursor.getColumnIndex("dial_result")) == 0) {
						icon = String.valueOf(R.drawable.si_outcall_established);
					} else {
						icon = String.valueOf(R.drawable.si_outcall_missed);
					}
				} catch (Exception e) {
					// the dial result column may be unavailable
					icon = String.valueOf(R.drawable.si_outcall_established);
				}
				break;
			case 3: // missed
				// The missed icon follows the pane's direction, not a field of the row.
				if (mDirection == true) {
					icon = String.valueOf(R.drawable.si_outcall_missed);
				} else {
					icon = String.valueOf(R.drawable.si_incall_missed);
				}
				break;
			default:
				Configurations.errorTrace(Tag, "Failed to get Direction.");
				return ret;
			}
			mContentProviderList.getAdapter().setViewImage(direction, icon);
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * DateFormat.format(Object) accepts a Number as epoch milliseconds. The stored long is
	 * rendered in the default locale's date-time style.
	 */
	protected boolean setDate(View view, Cursor cursor, int columnIndex) {
		boolean ret = false;
		if (!(view instanceof TextView)) {
			return ret;
		}
		try {
			TextView date = (TextView)view.findViewById(R.id.history_date);
			if (date == null) {
				return ret;
			}
			long d = cursor.getLong(columnIndex);
			DateFormat dateformat = DateFormat.getDateTimeInstance();
			mContentProviderList.getAdapter().setViewText(date,dateformat.format(d));
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads the number of the tapped row. In transfer mode the number ends the transfer.
	 * Otherwise, dialog 1 is shown with the number when video calls are available; if not, an
	 * audio call is placed directly.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		trace("onItemClick >>");
		try {
			String num = mContentProviderList.getStringAtPosition(position, "number");
			if (getActivity().isTransferMode()) {
				getActivity().endTranferMode(num);
			} else {
				final Bundle bundle = new Bundle();
				bundle.putString("number", num);
				if (getActivity().isVideoCallAvailable()) {
					this.getActivity().showDialog(1, bundle);
				} else {
					getActivity().connect(num, CallConstants.MediaType.AUDIO);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		trace("onItemClick <<");
	}
	
	/**
	 * Returns false (no menu) for a negative position or in transfer mode. Otherwise it fills the
	 * bundle for dialog 4: name stays empty when searchFromLocalContacts finds the number, and
	 * comes from getNameFromContacts when it does not. It also records the number and call-log id
	 * on the activity.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		trace("onItemLongClick >>");
		
		boolean ret;
		if (position < 0) {
			ret = false;
			trace("onItemLongClick <<" + ret);
		} else if (getActivity().isTransferMode()) {
			ret = false;
			trace("onItemLongClick <<isTransferMode " + ret);
		} else {
			try {
				Cursor cursor = mContentProviderList.getCursorAtPosition(position);
				CallInfo cinfo = new CallInfo(getActivity(), getActivity().getString(R.string.app_name));
				String num = cursor.getString(cursor.getColumnIndex("number"));
				String key = "";
	    		if (!cinfo.searchFromLocalContacts(
	    				getActivity(),
	    				num,
	    				getActivity().getSettingExternalNumMinLength(),
	    				true)) {
	    			key = getNameFromContacts(nameContactMap, contactTypeMap, cursor ,true);
	    		}
	    		Long id_l = cursor.getLong(cursor.getColumnIndex("_id"));
	    		final Bundle bundle = new Bundle();
	    		bundle.putString("name", key);
	    		bundle.putString("number", num);
	    		bundle.putLong("_id", id_l);
	    		getActivity().setCurRegNumber(num);
	    		getActivity().setCurRegCallLogId(id_l);
	    		getActivity().showDialog(4, bundle);
	    		ret = true;
	    		trace("onItemLongClick <<" + ret);
			} catch (Exception e) {
				e.printStackTrace();
				ret = false;
				trace("onItemLongClick <<" + ret);
			}
		}
		
		return ret;
	}

	/**
	 * Reloads the list only once it exists. Runtime exceptions are printed and then rethrown, so a
	 * failure still reaches the caller.
	 */
	@Override
	public void onResume() {
		trace("onResume >>");
		try {
            if (mContentProviderList != null) {
                restartLoader();
                mContentProviderList.resetAdapter();
            }
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
		trace("onResume <<");
	}

	/**
	 * Ids 4 and 5 return dialogs. Id 8 returns null and instead pushes the contact-picker pane
	 * directly.
	 */
	@Override
	public Dialog onCreateDialog(int id, final Bundle arg1) {
		Dialog ret = null;
		trace("onCreateDialog >>");
		switch (id) {
		case 4: // history long click menu
			ret = createHistoryDialog(arg1);
			break;
		case 5: // delete confirmation
			ret = createDeleteDialog(arg1);
			break;
		case 8: // retry adding to local contacts
			showAddContactDialogRetry(arg1);
			break;
		default:
			break;
		}
		return ret;
	}

	@Override
	public void onConfigurationChanged() {
		trace("onConfigurationChanged >>");
		try {
			final Category category = (Category)mCategory;
			// The pane is refreshed through its category, using the same icon for both icon
			// arguments, before the superclass handles the change.
			category.updatePane(getIcon(), getIcon(), false, null);

			super.onConfigurationChanged();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		trace("onConfigurationChanged <<");
	};

	/**
	 * Builds the long-press menu with the caller's name as title. With no audio, it offers only
	 * delete, delete all and add-to-contacts; with audio but no video, audio is added; with both,
	 * all five items are shown.
	 */
	private Dialog createHistoryDialog(final Bundle bundle) {
		trace("createHistoryDialog >>");
		final String num = bundle.getString("number");
		final String unknown = CallInfo.getNameFromNumber(getActivity(), num);
		final String audio = getActivity().getString(R.string.contact_audio);
		final String video = getActivity().getString(R.string.contact_video);
		final String d = getActivity().getString(R.string.delete);
		final String d_a = getActivity().getString(R.string.delete_all);
		final String h_c = getActivity().getString(R.string.historyhold_add_to_contacts);
		final String[] unlimited = new String[] {audio, video, d,d_a, h_c};
		final String[] limited_a = new String[] {audio, d, d_a, h_c};
		final String[] limited_b = new String[] {d, d_a, h_c};
		
		final String[] ss;
		boolean audioAvailable = getActivity().isAudioCallAvailable();
		boolean videoAvailable = getActivity().isVideoCallAvailable();
		if (!audioAvailable) {
			ss = limited_b;
		} else if (!videoAvailable) {
			ss = limited_a;
		}
		else {
			ss = unlimited;
		}
		AlertDialog d_base = new AlertDialog.Builder(getActivity())
				.setTitle(unknown)
				.setItems(ss, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						try {
							// Items are matched by label, not by index, because the three arrays
							// differ. For example, index 1 is "video" in unlimited but "delete" in
							// limited_a. If two labels were equal, the first matching branch would
							// win.
							if(ss[item].equals(audio)) {
							    getActivity().connect(this.mNumber, CallConstants.MediaType.AUDIO);
							}else if(ss[item].equals(video)) {
							    getActivity().connect(this.mNumber, CallConstants.MediaType.VIDEO_AUDIO);
							}else if(ss[item].equals(d)) {
								getActivity().showDialog(5, this.mBundle);
							}else if(ss[item].equals(d_a)) {
								// Overwrites _id in the same bundle that came from the long press,
								// so dialog 5 receives -1 and offers to delete every entry for
								// this direction.
								mBundle.putLong("_id", DeleteAll);
								getActivity().showDialog(5, this.mBundle);
							}else if(ss[item].equals(h_c)){
								showAddContactDialog(bundle);
							}
						} catch (NullPointerException e) {
							e.printStackTrace();
							throw e;
						} catch (RuntimeException e) {
							e.printStackTrace();
							throw e;
						}
					}

					// Stores the number and bundle in the anonymous listener and returns it, so it
					// can be created and configured inside the setItems call.
					DialogInterface.OnClickListener setInfo(String number, Bundle bundle) {
                        this.mNumber = number;
                        this.mBundle = bundle;
                        return (this);
                    }
                    
                    String mNumber;

                    Bundle mBundle;

                }.setInfo(num, bundle)).create();
                
        getActivity().setShowingDialog(d_base, true);

		// Activity.showDialog caches dialogs by id. Removing dialog 4 on dismiss makes the next
		// long press build a new menu for the new row instead of reusing the old one.
		d_base.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().removeDialog(4);
			}
		});

        return d_base;
    }
    
    /**
     * A number that is not displayable only produces a toast. With no local contacts there is
     * nothing to add to, so a new contact is created at once; otherwise a two-item dialog is shown
     * whose item index goes to addContact.
     */
    private void showAddContactDialog(final Bundle bundle){
		if (bundle.containsKey("number")
				&& !CallInfo.isNumberDisplayable(bundle.getString("number"))) {
			Toast.makeText(getActivity(),getActivity().getString(R.string.history_to_local_contacts_none_message),
					Toast.LENGTH_LONG).show();
			return;
		}
		final String num = bundle.getString("number");
		final String unknown = CallInfo.getNameFromNumber(getActivity(), num);
		final LocalContactsContentProvider contentProvider =
				 new LocalContactsContentProvider(getActivity());
		// The provider is constructed directly rather than by the system, so onCreate is called by
		// hand before it is queried.
		contentProvider.onCreate();
		final int rowcount = contentProvider.getRowCountAll();
		final String[] items = {
				getActivity().getString(R.string.history_register_create_contact),
				getActivity().getString(R.string.history_register_add_existing_contact)};
		Dialog addcontacts = null;
	    if(rowcount == 0) {
			addContact(0, rowcount, bundle);
		} else {
			addcontacts = new AlertDialog.Builder(getActivity())
				.setTitle(unknown)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						addContact(item, rowcount, bundle);
					}
				}).create();
		getActivity().setShowingDialog(addcontacts, true);
		addcontacts.show();
	    }
	}
	
	/**
	 * Item 0 opens the add-contact screen (fromHistory 10) unless the count has reached
	 * MAX_CONTACTS, in which case an information dialog is shown instead. Item 1 (fromHistory 11)
	 * pushes a contact-picker pane onto the category's pane stack.
	 */
	private void addContact(int item, int rowcount, Bundle bundle) {
		switch (item) {
			case 0: // Create a new Contact
				if (rowcount < MAX_CONTACTS) {
					bundle.putInt("fromHistory", 10);
					bundle.putBoolean("historyOut", mDirection);
					getActivity().updateCategory(R.layout.history_category, R.layout.add_local_contact, false, bundle);
				} else {
					Dialog maxcontacts = new AlertDialog.Builder(getActivity())
					    .setMessage(R.string.contacts_message_unable_add_new_contact)
					    .setCancelable(false)
					    .setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
					    }).create();
					getActivity().setShowingDialog(maxcontacts, true);
					maxcontacts.show();
				}
				break;
				
			case 1:	// Add to Existing Contacts(Phone Contact List)
				bundle.putInt("fromHistory", 11);
				bundle.putBoolean("historyOut", mDirection);
				// The current pane is left before the picker pane is pushed and shown.
				onPaneLeave();
				Pane pane = new LocalContactsPane(mCategory, R.drawable.mim_history, bundle) {
					// Show Add Contact Dialog-Screen
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The picked contact's long id is stored as an int in the same bundle,
						// then the add-contact screen is opened with it.
						bundle.putInt("id", (new Long(id).intValue()));
			            getActivity().updateCategory(R.layout.history_category, R.layout.add_local_contact, false, bundle);
					}
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						return true;
					}
				};
				hideHistoryIcon();
				mCategory.mCurrentPane.push(pane);
				mCategory.mCurrentPane.peek().updatePane();
				break;
			default:
				break;
		}
	};
	
	/**
	 * Does the same as addContact item 1, except that updateCategory is called with true as its
	 * third argument.
	 */
	private void showAddContactDialogRetry(final Bundle bundle){
		bundle.putInt("fromHistory", 11);
		bundle.putBoolean("historyOut", mDirection);
		onPaneLeave();
		Pane pane = new LocalContactsPane(mCategory, R.drawable.mim_history, bundle) {
			// Show Add Contact Dialog-Screen
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bundle.putInt("id", (new Long(id).intValue()));
				getActivity().updateCategory(R.layout.history_category, R.layout.add_local_contact, true, bundle);
			}
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return true;
			}
		};
		hideHistoryIcon();
		mCategory.mCurrentPane.push(pane);
		mCategory.mCurrentPane.peek().updatePane();
	}

	/**
	 * Hides the menu bar and the in/out history toggles while the contact picker pane is on top.
	 */
	private void hideHistoryIcon() {
		LinearLayout qa_layout = (LinearLayout) getActivity().findViewById(R.id.menu);
		ImageView img_out = (ImageView) getActivity().findViewById(R.id.history_out);
		ImageView img_in = (ImageView) getActivity().findViewById(R.id.history_in);
		qa_layout.setVisibility(View.GONE);
		img_out.setVisibility(View.GONE);
		img_in.setVisibility(View.GONE);
	}

    /**
     * An _id greater than 0 gives the single-entry title and message; otherwise the delete-all
     * texts are used. OK deletes the captured id and Cancel only cancels.
     */
    private Dialog createDeleteDialog(Bundle bundle) {
        trace("createDeleteDialog >>");

		final long id = bundle.getLong("_id");
		
		Dialog d_base = new AlertDialog.Builder(getActivity())
				.setTitle( id > 0 ?
						R.string.history_message_delete_entry :
						R.string.history_message_delete_all)
				.setMessage( id > 0 ?
						R.string.history_message_delete_confirm :
						R.string.history_message_delete_all_confirm)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
						long mId;
						
						DialogInterface.OnClickListener setInfo(Long id) {
							this.mId = id;
							return (this);
						}

						public void onClick(DialogInterface dialog, int id) {
							deleteCallLog(this.mId);
							dialog.dismiss();
						}
					}.setInfo(id)
				)
				.setNegativeButton(R.string.setting_international_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
				)
				.create();
		getActivity().setShowingDialog(d_base, true);
		trace("createDeleteDialog <<");
		// Removing dialog 5 on dismiss stops the cached dialog from keeping an old _id, for
		// example a -1 left over from a delete-all.
		d_base.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().removeDialog(5);
			}
		});
        return d_base;
    }
	

	/**
	 * For id > 0, deletes one row using a bound _id argument. Otherwise, deletes every row
	 * matching this pane's selection: the incoming pane removes all type != 2 rows and leaves
	 * outgoing ones. A toast is then shown and the loader restarted.
	 */
	private void deleteCallLog(long id) {
		trace("deleteCallLog >>");

		if (id > 0) {
			getActivity().getContentResolver().delete(
					HistoryContentProvider.CONTENT_URI,
					"_id = ?",
					new String[] { String.valueOf(id) }
			);
			ListView listview = getListView();
			int listcount = listview.getCount();
			// A list count of 1 is taken to mean the deleted row was the last one, so the category
			// refreshes the pane as it does after a delete-all.
			if (listcount == 1) {
				final Category category = (Category)mCategory;
				category.updatePane(getIcon(), getIcon(), false, null);
			}
			
		} else {
			getActivity().getContentResolver().delete(
					HistoryContentProvider.CONTENT_URI,
					mDirection ? SelectionOut : SelectionIn,
					null
			);
			final Category category = (Category)mCategory;
			category.updatePane(getIcon(), getIcon(), false, null);
		}
		Toast.makeText(getActivity(), getActivity().getString(R.string.local_contacts_delete_success),Toast.LENGTH_LONG).show();
		restartLoader();
		
		trace("deleteCallLog <<");
	}

}
