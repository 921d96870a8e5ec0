/*
 * Shows one locally stored contact: its icon, name and description at the top, with a list of its
 * phone numbers and e-mail address below. The constructor calls createView, which reads the
 * contact id, name and icon from the Bundle, queries that contact's detail rows into mCursor and
 * wraps that cursor in a ContentProviderList adapter. Tapping a row resolves its _id through
 * LocalDataType, then dials, ends a transfer or opens a mail chooser. The edit and delete buttons,
 * hidden in transfer mode, hand control back to the activity. mCursor is shared by createView, the
 * adapter and onLeave, which closes it.
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Acts as its own list click listener and ViewBinder, so the list rows and the header share this
 * object's state.
 */
public class LocalContactCategory extends Category implements SimpleCursorAdapter.ViewBinder, AdapterView.OnItemClickListener {

    private static final int IconId = R.layout.local_contact_category;
    private static final int ListviewId = R.id.local_contact_listview;
    private static final int LayoutItem = R.layout.local_contact_item;
    private static final String ICON = "icon";
    private static final String NAME = "name";
    private static final String _ID = "_id";
    /**
     * These are the projected columns of each detail row. Through ItemsFrom and ItemsTo, DATA
     * fills the local_contacts_name view and LABEL fills the local_contacts_number view.
     */
    private static final String DATA = "column_data";
    private static final String LABEL = "column_desc";

    private static final String TYPE_PHONE = "PHONE";
    private static final String TYPE_EMAIL = "EMAIL";

    private static final String Tag = LocalContactCategory.class.getSimpleName();

    private void trace(String msg) {
        Configurations.trace(Tag, msg);
    }

    private LocalContactsContentProvider mLocalConstants;
    private ContentProviderList mContentProviderList;
    /**
     * Holds the detail rows of the shown contact and is the cursor the adapter displays. It is
     * replaced in createView and closed in onLeave.
     */
    private Cursor mCursor;
    private Bundle mBundle;

    private static final Uri Uri = LocalContactsContentProvider.CONTENT_URI;
    /**
     * Matches rows by contact id alone. The ContentProviderList, the description lookup and the
     * delete all use it.
     */
    private static final String Selection = LocalContacts.ID.physicalColumnName() + "=?";

    private static final String[] ItemsFrom = new String[] { DATA, LABEL };
    private static final int[] ItemsTo = new int[] { R.id.local_contacts_name,
            R.id.local_contacts_number };
    /**
     * No ordering is given, so rows come back in the provider's own order.
     */
    private static final String orderBy = null;
    /**
     * onItemClick reads the _id of each row as a LocalDataType id, not as a contact id.
     */
    private static final String[] projection = new String[]{_ID, DATA, LABEL};


    /************************************************
     * Constructor
     ***********************************************/
    public LocalContactCategory(MainActivity activity, int parentLayout, Bundle bundle) {
        super(activity, parentLayout);
        trace("Constructor >>");
        this.mBundle = bundle;
        createView(bundle);
        // In transfer mode a tap only picks a number, so edit and delete are hidden and never get
        // listeners. The null checks let layouts without these buttons pass.
        if (activity.isTransferMode()) {
            ImageButton btn = (ImageButton)activity.findViewById(R.id.local_contact_delete);
            if (btn != null) {
                btn.setVisibility(View.GONE);
            }
            btn = (ImageButton)activity.findViewById(R.id.local_contact_edit);
            if (btn != null) {
                btn.setVisibility(View.GONE);
            }
        } else {
            addImageButtonListener();
        }
    }

    @Override
    protected void initialize(OnClickListener onClickListener) {
        trace("initialize >>");
        // Does nothing until createView has built the list helper.
        if (mContentProviderList != null) {
            mContentProviderList.restart(null, this, null);
            mContentProviderList.resetAdapter();
        }
        trace("initialize <<");
    }

    public void createView(Bundle bundle) {
        trace("createView >>");
        try {
            // A missing key gives 0 or null, so a bundle with no id queries contact 0.
            int id = bundle.getInt("id");
            String userName = bundle.getString("name");
            Bitmap userIcon = (Bitmap) bundle.getParcelable("icon");
            String[] selectionArgs = { Integer.toString(id) };
            /* Close cursor if it already exists */
            if ((mCursor != null) && (!mCursor.isClosed())) {
                mCursor.close();
                mCursor = null;
            }

            // A fresh provider instance is created and its onCreate is called by hand, so it can
            // be queried directly instead of through a ContentResolver.
            mLocalConstants = new LocalContactsContentProvider(mActivity);
            mLocalConstants.onCreate();
            // Unlike Selection, this also drops rows whose DATA is null, so empty phone or e-mail
            // slots never appear in the list.
            String selection = LocalContacts.ID.physicalColumnName() + "=? AND " + DATA + " IS NOT NULL";
            this.mCursor = mLocalConstants.runQueryContactsCategory(projection, selection, selectionArgs);

            // The helper is given Uri and Selection, but createAdapter builds the adapter over
            // mCursor, so the list shows the rows from the query above.
            mContentProviderList = new ContentProviderList(IconId, Uri,
                    mActivity, ListviewId, LayoutItem, projection, Selection,
                    selectionArgs, ItemsFrom, ItemsTo,
                    orderBy) {
                @Override
                public SimpleCursorAdapter createAdapter() {
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                            getLayoutId(), LocalContactCategory.this.mCursor, getItemsFrom(),
                            getItemsTo(), getFrags());
                    return adapter;
                }
            };

            // create category adapter
            mContentProviderList.initialize(null, this, null);
            mContentProviderList.resetAdapter();

            ImageView userIconImage = (ImageView) mActivity.findViewById(R.id.local_contact_icon);
            // A missing header view throws into the RuntimeException handler below. That handler
            // prints the trace, and the remaining header fields and the list click listener stay
            // unset.
            if (userIconImage == null) {
                throw new NullPointerException("userIcon is null.");
            }
            TextView userNameText = (TextView) mActivity.findViewById(R.id.local_contact_name);
            if (userNameText == null) {
                throw new NullPointerException("userName is null.");
            }
            TextView userOrganizationText = (TextView) mActivity.findViewById(R.id.local_contact_organization);
            if (userOrganizationText == null) {
                throw new NullPointerException("userOrganization is null.");
            }

            ListView listview = (ListView) mActivity.findViewById(R.id.local_contact_listview);

            userIconImage.setImageBitmap(userIcon);

            userNameText.setText(userName);
            // Reuses selectionArgs, so the description comes from the same contact id as the list.
            String userOrganization = getDescription(selectionArgs);
            userOrganizationText.setText(userOrganization);

            listview.setOnItemClickListener(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            /** do nothing */
        }

        trace("createView <<");
    }

    /**
     * Returns the description column of the first matching row, or an empty string when no row
     * matches. The cursor is closed in finally even if the query or the read throws.
     */
    private String getDescription(String[] selectionArgs) {
        trace("getDescription >>");
        String userOrganization = "";
        Cursor c = null;

        String[] projection = {LocalContacts.DESCRIPTION.physicalColumnName()};

        try {
            c = this.mLocalConstants.query(Uri, projection, Selection, selectionArgs, null);
            if (!c.moveToFirst()) {
            } else {
                userOrganization = c.getString(c.getColumnIndex(LocalContacts.DESCRIPTION.physicalColumnName()));
            }
        } finally {
            if ((c != null) && (!c.isClosed())) {
                c.close();
                c = null;
            }
        }

        return userOrganization;
    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public int getPaneIcon() {
        return IconId;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Returns true only for TextViews, so the adapter falls back to its own binding for any
        // other view.
        boolean matchTextView = false;
        if (view instanceof TextView) {
            ((TextView) view).setText(cursor.getString(columnIndex));
            matchTextView = true;
        }
        return matchTextView;
    }

    @Override
    public void onResume() {
        trace("onResume >>");
    }

    @Override
    public void onPause() {
        trace("onPause >>");
    }

    @Override
    public void onConfigurationChanged() {
        trace("onConfigurationChanged >>");

        // The texts and the drawable are read before setContentView replaces the layout, because
        // the old views go away with it.
        TextView nameText = (TextView) mActivity.findViewById(R.id.local_contact_name);
        CharSequence name = nameText.getText();
        TextView organizationText = (TextView) mActivity.findViewById(R.id.local_contact_organization);
        CharSequence organization = organizationText.getText();

        ImageView iconImage = (ImageView) mActivity.findViewById(R.id.local_contact_icon);
        Drawable drawable = iconImage.getDrawable();

        mActivity.setContentView(R.layout.main_frame);

        // setView and initialize rebuild the pane and restart the list on the new layout before
        // the saved values are written back.
        setView();
        /* Initialize new category layout */
        initialize(null);

        TextView newNameText = (TextView) mActivity.findViewById(R.id.local_contact_name);
        newNameText.setText(name);
        TextView newOrganizationText = (TextView) mActivity.findViewById(R.id.local_contact_organization);
        newOrganizationText.setText(organization);
        ImageView newIconImage = (ImageView) mActivity.findViewById(R.id.local_contact_icon);
        newIconImage.setImageDrawable(drawable);

        ListView listview = (ListView) mActivity.findViewById(R.id.local_contact_listview);
        // The new ListView starts without a listener, so this object is attached again.
        listview.setOnItemClickListener(this);

        trace("onConfigurationChanged <<");
    }

    @Override
    protected void onLeave() {
        trace("onLeave >>");
        // The list is stopped before mCursor, which its adapter is built over, is closed.
        mContentProviderList.stop();

        if ((mCursor != null) && (!mCursor.isClosed())) {
            mCursor.close();
            mCursor = null;
        }

        super.onLeave();
        trace("onLeave <<");
    }

    @Override
    protected void onPaneLeave() {
        trace("onPaneLeave >>");
    }

    @Override
    public void onChangeCallControllerState(
            CallConstants.ControllerState controllerState, CallConstants.Result result) {
        trace("onChangeCallControllerState >>");
    }

    @Override
    public void onChangeCallState(CallConstants.CallState callState, CallConstants.Result result) {
        trace("onChangeCallState >>");
    }

    @Override
    public void onCompletePlayAudioFile(CallConstants.Result result) {
        trace("onCompletePlayAudioFile >>");
    }

    @Override
    public void onCompleteRecordingAudio(CallConstants.Result result) {
        trace("onCompleteRecordingAudio >>");
    }

    @Override
    public void onCompleteAuthentication(CallConstants.LicenseState licenseState,
            CallConstants.Result result) {
        trace("onCompleteAuthentication >>");
    }

    @Override
    public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice source) {
        trace("onChangePreview >>");
    }

    @Override
    public void onError(CallConstants.Result result) {
        trace("onError >>");
    }

    /**
     * Maps the string _id of a detail row to its kind: ids "1" to "3" are phone numbers and "4" is
     * e-mail.
     */
    public enum LocalDataType {
        TELEPHONE("1", "PHONE"),
        TELEPHONE2("2", "PHONE"),
        TELEPHONE3("3", "PHONE"),
        EMAIL("4", "EMAIL");

        private final String _id;
        private final String type;

        private LocalDataType(String id, String type) {
            this._id = id;
            this.type = type;
        }

        public String getId() {
            return this._id;
        }

        public String getType() {
            return this.type;
        }

        /**
         * Scans the constants in declaration order and returns the type of the first one with a
         * matching id. For example, "2" gives "PHONE" and "4" gives "EMAIL"; any other value, null
         * included, gives null.
         */
        public static String toLocalDataType(String value) {
            LocalDataType[] _list = LocalDataType.class.getEnumConstants();
            for (LocalDataType v : _list) {
                if (v.getId().equals(value)) {
                    return v.getType();
                }
            }
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {
        trace("onItemClick >> " + position + " : " + id);
        try {
            // The returned cursor sits on the tapped row, so _id and DATA are read from that row.
            Cursor c = mContentProviderList.getCursorAtPosition(position);
            String type = LocalDataType.toLocalDataType(c.getString(c.getColumnIndex(_ID)));
            // matches treats the constant as a regular expression; with no special characters it
            // works as whole-string equality.
            if (type.matches(TYPE_PHONE)) {
                String number = c.getString(c.getColumnIndex(DATA));
                // In transfer mode the number is handed back to end the transfer, and nothing is
                // dialled.
                if (mActivity.isTransferMode()) {
                    mActivity.endTranferMode(number);
                    return;
                }
                Bundle sendTo = new Bundle();
                sendTo.putString("number", number);
                // With the menu open, the number goes to dialog 1 in a Bundle under "number"
                // instead of being dialled.
                if (mActivity.isMenuOpen()) {
                    mActivity.showDialog(1, sendTo);
                } else {
                    // When checkNumber returns false the tap does nothing; otherwise an audio call
                    // is placed.
                    if (!mActivity.checkNumber(number)) {
                        return;
                    }
                    mActivity.connect(number, CallConstants.MediaType.AUDIO);
                }
            } else if (type.matches(TYPE_EMAIL)) {
                String data = c.getString(c.getColumnIndex(DATA));
                // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle e-mail.
                Intent openMailApp = new Intent( Intent.ACTION_SENDTO, android.net.Uri.parse( "mailto:" + data ) );
                mActivity.startActivity(Intent.createChooser(openMailApp, mActivity.getString(R.string.send_mail)));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        trace("onItemClick <<");
    }

    /**
     * Edit swaps in the add_local_contact layout and passes the same bundle, which carries the
     * contact id, name and icon. Delete asks for confirmation first.
     */
    private void addImageButtonListener() {
        ImageButton editBtn = (ImageButton)mActivity.findViewById(R.id.local_contact_edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPaneLeave();
                mActivity.updateCategory(IconId, R.layout.add_local_contact, true, mBundle);
            }
        });

        ImageButton deleteBtn = (ImageButton)mActivity.findViewById(R.id.local_contact_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = createDeleteDialog();
                dialog.show();
            }
        });
    }

    private Dialog createDeleteDialog() {
        trace("createDeleteDialog >>");
        Dialog dialog;
        String dialogTitle = mActivity.getString(R.string.contacts_message_delete_contact);
        String dialogMessage = mActivity.getString(R.string.contacts_message_sure_want_delete);
        String okLabel = mActivity.getString(R.string.setting_international_ok);
        String cancelLabel = mActivity.getString(R.string.setting_international_cancel);

        dialog = new AlertDialog.Builder(mActivity)
                .setTitle(dialogTitle)
                .setMessage(dialogMessage)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is stored as an int in the bundle but used as a string in the
                        // selection and as the local contact map key, so it is converted once for
                        // both.
                        String id = String.valueOf(mBundle.getInt("id"));
                        mLocalConstants.delete(LocalContactsContentProvider.CONTENT_URI, Selection, new String[]{id});
                        if (mActivity.getApplicationContext().getLocalContactMap().containsKey(id)) {
                            mActivity.getApplicationContext().getLocalContactMap().remove(id);
                        }
                        Toast.makeText(mActivity, mActivity.getString(R.string.local_contacts_delete_success), Toast.LENGTH_LONG).show();
                        // After the delete, the pane leaves and the category is popped, so the
                        // deleted contact is no longer shown.
                        onPaneLeave();
                        mActivity.popCategory();
                    }
                })
                .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        // The dialog is registered with the activity before it is returned; the caller shows it.
        mActivity.setShowingDialog(dialog, true);
        trace("createDeleteDialog <<");
        return dialog;
    }

    /**
     * Only the name text is refreshed; the description and icon keep their current values.
     */
    public void updateContactInfo(String name) {
        TextView nameText = (TextView) mActivity.findViewById(R.id.local_contact_name);
        nameText.setText(name);
    }
}
